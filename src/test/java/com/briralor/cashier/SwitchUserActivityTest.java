/*
 * Covers the switch-user screen, opened from the drawer of the tabs screen while a cashier is
 * signed in. Each test starts from the grid of staff tiles: a tap on a tile shows the PIN pad, and
 * digits are entered by clicking the pad's keys one by one. Results are read from the screen's
 * error text, the activity started next, and the identity held in Prefs, with audit entries
 * checked through Users.events. The hub is started once for the whole class.
 */
package com.briralor.cashier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.briralor.cashier.db.CashierDbHelper;
import com.briralor.cashier.sync.Prefs;
import com.briralor.cashier.testing.Hub;
import com.briralor.cashier.testing.Sales;
import com.briralor.cashier.testing.Users;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 12 and 13: switch user by PIN from the drawer, and "use a password instead". */
@RunWith(RobolectricTestRunner.class)
public class SwitchUserActivityTest {

    private Application app;
    private SwitchUserActivity screen;
    private GridView grid;

    @BeforeClass public static void hub() { Hub.start(); }
    @AfterClass public static void stopHub() { Hub.stop(); }

    /** Carol (cashier) is at the till; the drawer's Switch user opens the tiles. */
    @Before
    public void carolAtTheTill() {
        app = RuntimeEnvironment.getApplication();
        Hub.loggedIn(app, Hub.CASHIER);
        TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class).setup().get();
        tabs.findViewById(R.id.navSwitchUser).performClick();
        // screen is the activity the drawer click opened, and grid is its tile list.
        screen = Users.follow(tabs, SwitchUserActivity.class);
        grid = screen.findViewById(R.id.userGrid);
        Hub.awaitSyncIdle(); // the sync the tabs screen started
    }

    private void tile(String name) {
        Users.tapItem(grid, Users.position(grid, name));
    }

    private void type(String digits) {
        int[] keys = {R.id.pinDigit0, R.id.pinDigit1, R.id.pinDigit2, R.id.pinDigit3, R.id.pinDigit4,
                R.id.pinDigit5, R.id.pinDigit6, R.id.pinDigit7, R.id.pinDigit8, R.id.pinDigit9};
        // Each digit indexes the key array by d - '0', so only the characters 0 to 9 are valid;
        // the looper is idled once after the last key so the PIN check it triggers has run.
        for (char d : digits.toCharArray()) screen.findViewById(keys[d - '0']).performClick();
        ShadowLooper.idleMainLooper();
    }

    private String pinError() {
        return ((TextView) screen.findViewById(R.id.pinError)).getText().toString();
    }

    @Test
    public void switchesInByPinAfterAWrongOne() {
        String tiles = Sales.rows(grid);
        // Tiles show name and role on two lines, which Sales.rows joins with a newline.
        assertTrue(tiles, tiles.contains("Sarah Supervisor\nSupervisor"));
        assertTrue(tiles, tiles.contains("Lenny Linen\nLinen attendant"));
        // Directors, masseuses and inactive staff are not offered.
        assertFalse(tiles, tiles.contains("Diana") || tiles.contains("Maya") || tiles.contains("Olive"));

        tile("Sarah Supervisor");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pinPadSection).getVisibility());
        assertEquals("Sarah Supervisor", ((TextView) screen.findViewById(R.id.pinUserName)).getText().toString());
        // A wrong PIN is shown on screen and also logged as a user_switch_failed event that
        // carries the target user's id, 11.
        type("1234");
        assertEquals("Incorrect PIN.", pinError());
        assertEquals("failure|11|null|Incorrect PIN while trying to switch to Sarah Supervisor on the Stratum app",
                Users.events(app, "user_switch_failed").get(0));

        // Index 2 of the fixture holds the PIN; a match starts the dashboard as a new, cleared
        // task and finishes this screen, so Back cannot return to the previous user's screens.
        type(Hub.SUPERVISOR[2]);
        Intent home = Users.started(screen, DashboardActivity.class);
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
        assertTrue(screen.isFinishing());
        Prefs prefs = new Prefs(app);
        assertEquals(11, prefs.getLoggedInUserId());
        assertEquals("supervisor", prefs.getLoggedInUserRole());
        assertTrue(Users.events(app, "user_switch").get(0)
                .endsWith("taking over from Carol Cashier"));
    }

    @Test
    public void fiveWrongPinsLockThatUserOut() {
        tile("Colin Cashier");
        // Five wrong tries each show the ordinary error; the lock shows only on the next attempt,
        // even with the right PIN.
        for (int i = 0; i < 5; i++) type("0000");
        assertEquals("Incorrect PIN.", pinError());
        // Locked: even his right PIN is turned away, and nobody switched.
        type("4545");
        assertEquals("Too many attempts. Try again in a few seconds.", pinError());
        assertEquals("Carol Cashier", new Prefs(app).getLoggedInUserName());
        // Leaving and reopening the screen keeps the lock.
        screen = Robolectric.buildActivity(SwitchUserActivity.class).setup().get();
        grid = screen.findViewById(R.id.userGrid);
        tile("Colin Cashier");
        type("4545");
        assertEquals("Too many attempts. Try again in a few seconds.", pinError());

        // The lock is per user: another tile still switches.
        screen.findViewById(R.id.pinCancelLink).performClick();
        // Cancel goes back from the PIN pad to the tile grid.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.userGridSection).getVisibility());
        tile("Martin Manager");
        type(Hub.MANAGER[2]);
        Users.started(screen, DashboardActivity.class);
        assertEquals("Martin Manager", new Prefs(app).getLoggedInUserName());
    }

    @Test
    public void upLeavesThenNoPinSetThenUsePasswordInstead() {
        // The Up arrow goes back to the screen the drawer was opened on.
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        assertTrue(screen.isFinishing());

        // Rita has no PIN on this tablet yet.
        new CashierDbHelper(app).getWritableDatabase()
                .execSQL("UPDATE users SET pin_hash = NULL WHERE username = ?", new Object[] {Hub.RECEPTIONIST[0]});
        // The earlier screen finished through Up, so a new one is built after the PIN is cleared.
        screen = Robolectric.buildActivity(SwitchUserActivity.class).setup().get();
        grid = screen.findViewById(R.id.userGrid);
        tile("Rita Reception");
        // A tile whose user has no PIN hash shows this message instead of accepting digits.
        assertEquals("No PIN set for this user yet - ask a supervisor, or use password instead.", pinError());

        // The password link signs the current user out before opening login, which is why the
        // stored user id becomes -1 and a logout event is recorded for user 14.
        screen.findViewById(R.id.usePasswordLink).performClick();
        Intent login = Users.started(screen, LoginActivity.class);
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
        assertEquals(-1, new Prefs(app).getLoggedInUserId());
        assertEquals("success|14|null|Signed out on the Stratum app (to sign in with a password)",
                Users.events(app, "logout").get(0));
        // The login form shows (nobody is signed in any more) and takes Rita's password.
        LoginActivity form = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        assertFalse(form.isFinishing());
    }
}
