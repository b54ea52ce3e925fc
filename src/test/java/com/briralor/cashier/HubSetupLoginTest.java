/*
 * Checks pairing from the setup screen and logging in afterwards, with the hub started before each
 * test and stopped after it. connect fills in the setup form for the "Other" server and presses
 * connect, and login fills in and submits the login form. started waits for the next activity a
 * screen launches and returns its class name. The tests pair with the right code and log in every
 * listed user, show the refusal of a wrong code, and log in with a wrong password after
 * Hub.pairAndPull.
 */
package com.briralor.cashier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.briralor.cashier.sync.Prefs;
import com.briralor.cashier.testing.Hub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** Pairing through Setup's "Other" server and logging in, against the hub stand-in (issue 3). */
@RunWith(RobolectricTestRunner.class)
public class HubSetupLoginTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before public void startHub() { Hub.start(); }

    @After public void stopHub() { Hub.stop(); }

    private Activity connect(String code) {
        Activity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        // The "Other" server choice is clicked first, before the URL, slug and code fields are
        // filled. The hub URL is entered with a trailing slash.
        setup.findViewById(R.id.serverOther).performClick();
        ((EditText) setup.findViewById(R.id.cloudUrlInput)).setText(Hub.url() + "/");
        ((EditText) setup.findViewById(R.id.tenantSlugInput)).setText(Hub.SLUG);
        ((EditText) setup.findViewById(R.id.pairingCodeInput)).setText(code);
        setup.findViewById(R.id.connectButton).performClick();
        return setup;
    }

    private static String started(Activity a) {
        // Polls until the screen has started an activity, then takes that intent off the queue and
        // returns its class name.
        Hub.await("the next screen", () -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    private static Activity login(String username, String password) {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.usernameInput)).setText(username);
        ((EditText) login.findViewById(R.id.passwordInput)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        return login;
    }

    @Test
    public void pairPullAndLoginLandEachRoleOnItsHome() {
        // A correct code leads from setup to the login screen.
        assertEquals(LoginActivity.class.getName(), started(connect(Hub.CODE)));
        // Maps each role to its home screen. In each Hub.LOGINS entry the first two fields are the
        // username and password and the fourth is the role.
        Map<String, Class<?>> home = Map.of("supervisor", DashboardActivity.class, "manager", DashboardActivity.class,
                "director", DashboardActivity.class, "cashier", TabsActivity.class, "receptionist", TabsActivity.class,
                "masseuse", TabsActivity.class, "linen_attendant", SaunaCheckinActivity.class);
        for (String[] who : Hub.LOGINS) {
            // The login is cleared before each user so that every login starts signed out.
            new Prefs(app).clearLogin();
            Activity login = login(who[0], who[1]);
            // The subtitle and the logo are already set on the login screen, before any user signs
            // in.
            assertEquals("Demo Lounge & Spa staff login",
                    ((TextView) login.findViewById(R.id.subtitleText)).getText().toString());
            assertEquals(View.VISIBLE, login.findViewById(R.id.tenantLogo).getVisibility());   // the pulled logo
            // The username is the failure message, which names the user who reached the wrong
            // screen.
            assertEquals(who[0], home.get(who[3]).getName(), started(login));
            // The stored role must be the role of the user who just logged in.
            assertEquals(who[3], new Prefs(app).getLoggedInUserRole());
        }
    }

    @Test
    public void refusedPairingCodeShowsTheHubsRefusal() {
        Activity setup = connect("11111");
        TextView status = setup.findViewById(R.id.statusText);
        // Waits until the status leaves "Pairing...", then requires the refusal text and leaves
        // setup incomplete.
        Hub.await("the refusal", () -> !status.getText().toString().equals("Pairing..."));
        assertEquals("That pairing code is wrong or has expired - check Business Settings.", status.getText().toString());
        assertFalse(new Prefs(app).isSetupComplete());
    }

    @Test
    public void wrongPasswordIsRefused() {
        Hub.pairAndPull(app);
        Activity login = login(Hub.CASHIER[0], "not-" + Hub.CASHIER[1]);
        TextView error = login.findViewById(R.id.errorText);
        // The login button is enabled again once the answer is in, which is the signal to read the
        // error.
        Hub.await("the login answer", () -> login.findViewById(R.id.loginButton).isEnabled());
        assertEquals("Invalid username or password.", error.getText().toString());
        // After the refusal, Prefs reports -1 as the logged-in user id.
        assertEquals(-1, new Prefs(app).getLoggedInUserId());
    }
}
