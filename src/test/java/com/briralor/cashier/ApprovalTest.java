/*
 * Tests the supervisor/manager approval prompt against a hub shared by the class, recording each
 * approval callback in a list. ask() opens the prompt over a handover screen. answer() types a
 * username and password into the dialog's two fields and presses OK. The first test shows that a
 * cashier session needs another person's login: wrong or cashier credentials are toasted and
 * logged as approval_refused events, and a supervisor login is accepted. The second test shows
 * that a manager session approves without a dialog, and that a tenant flag lets a cashier's
 * removal through unasked.
 */
package com.briralor.cashier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;

import com.briralor.cashier.db.CashierDbHelper;
import com.briralor.cashier.testing.Hub;
import com.briralor.cashier.testing.Users;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Job 16: supervisor/manager approval. */
@RunWith(RobolectricTestRunner.class)
public class ApprovalTest {

    private Application app;
    /**
     * Each approval adds "id name"; the list belongs to the test instance, so every test starts
     * with it empty.
     */
    private final List<String> approved = new ArrayList<>();

    @BeforeClass public static void hub() { Hub.start(); }
    @AfterClass public static void stopHub() { Hub.stop(); }

    @Before public void setUp() { app = RuntimeEnvironment.getApplication(); }

    private Activity screen() {
        return Robolectric.buildActivity(CashHandoverActivity.class).setup().get();
    }

    private void ask(Activity a) {
        // The callback receives the approver's id and display name, which are joined for the
        // assertions.
        Approval.request(a, "Remove 1 x Nile Special", (id, name) -> approved.add(id + " " + name));
    }

    private void answer(String username, String password) {
        Users.fields().get(0).setText(username);
        Users.fields().get(1).setText(password);
        Users.press(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void cashierNeedsASupervisorOrManagerLogin() {
        Hub.loggedIn(app, Hub.CASHIER);
        Activity a = screen();
        ask(a);
        assertTrue(Users.dialog().isShowing());
        answer(Hub.SUPERVISOR[0], "wrong");
        assertTrue(approved.isEmpty());
        assertEquals("That supervisor/manager username or password is wrong.", ShadowToast.getTextOfLatestToast());
        // The refusal row carries failure, the session user's id 14, the typed username, and a
        // message that quotes the action being approved.
        assertEquals("failure|14|sarah|Wrong supervisor/manager login \"sarah\" while approving: "
                + "Remove 1 x Nile Special (Stratum app)", Users.events(app, "approval_refused").get(0));

        // A cashier's own right password is no approval either.
        ask(a);
        answer("colin", "cash456");
        assertTrue(approved.isEmpty());
        // A second refusal row is added and no approval is recorded.
        assertEquals(2, Users.events(app, "approval_refused").size());

        ask(a);
        // The username is matched despite surrounding spaces and a capital letter, and the
        // approver recorded is the supervisor with id 11.
        answer(" Sarah ", Hub.SUPERVISOR[1]);
        assertEquals("[11 Sarah Supervisor]", approved.toString());
    }

    @Test
    public void managersApproveThemselvesAndATenantMayWaiveRemovalApproval() {
        Hub.loggedIn(app, Hub.MANAGER);
        ask(screen());
        // No dialog was shown, because a manager's own session counts as the approval.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("[12 Martin Manager]", approved.toString());

        assertNull(Hub.login(app, Hub.CASHIER[0], Hub.CASHIER[1]));
        // With remove_needs_approval cleared, requestRemoval calls back at once and credits the
        // cashier (id 14) as the approver.
        new CashierDbHelper(app).getWritableDatabase().execSQL("UPDATE tenants SET remove_needs_approval = 0");
        Approval.requestRemoval(screen(), "Remove 1 x Nile Special", (id, name) -> approved.add(id + " " + name));
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("[12 Martin Manager, 14 Carol Cashier]", approved.toString());
    }
}
