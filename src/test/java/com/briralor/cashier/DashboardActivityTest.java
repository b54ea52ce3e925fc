/*
 * Checks the dashboard screen in three cases. A supervisor who logs in after a cashier's sales
 * have synced lands on the dashboard and sees today's figures. Each gated screen sends a user with
 * no login or the wrong role to another screen. With the hub down and nothing saved, the dashboard
 * shows a notice instead of figures. Hub.stop runs after every test, including
 * screensSendOthersAway, which never starts the hub.
 */
package com.briralor.cashier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briralor.cashier.sync.Prefs;
import com.briralor.cashier.testing.Hub;
import com.briralor.cashier.testing.Sales;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 8: the dashboard, home of directors, supervisors and managers. */
@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

    @After
    public void stopHub() {
        Hub.stop();
    }

    @Test
    public void supervisorLandsOnTodaysFiguresOfSyncedSales() {
        Application app = RuntimeEnvironment.getApplication();
        Hub.start();
        // The sales are made and synced as the cashier, then the login is cleared so that the
        // supervisor below logs in from nothing.
        Hub.loggedIn(app, Hub.CASHIER);
        Sales.sell(app, 101, 2, "cash");      // 2 x Nile Special = 10,000
        Sales.sell(app, 106, 1, "momo");      // 1 x Rolex = 6,000
        Sales.sync(app);
        new Prefs(app).clearLogin();

        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.usernameInput)).setText(Hub.SUPERVISOR[0]);
        ((EditText) login.findViewById(R.id.passwordInput)).setText(Hub.SUPERVISOR[1]);
        login.findViewById(R.id.loginButton).performClick();
        // The login answer arrives asynchronously, so the test polls until the login screen has
        // started another activity.
        Hub.await("the login", () -> shadowOf(login).peekNextStartedActivity() != null);
        Intent home = shadowOf(login).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), home.getComponent().getClassName());

        // The dashboard is built from the intent that the login produced, so it receives whatever
        // extras the login set.
        Activity dash = Robolectric.buildActivity(DashboardActivity.class, home).setup().get();
        LinearLayout content = dash.findViewById(R.id.dashboardContent);
        // Figures load asynchronously, and the first child added to the content layout signals
        // that they arrived.
        Hub.await("the figures", () -> content.getChildCount() > 0);
        String shown = Sales.text(content);
        // The totals follow from the two sales above: 10,000 in cash plus 6,000 by mobile money
        // gives 16,000 over two closed tabs, with a count of one per method.
        assertTrue(shown, shown.contains("Money collected\nUGX 16,000"));
        assertTrue(shown, shown.contains("Tabs closed\n2  ·  UGX 16,000"));
        assertTrue(shown, shown.contains("Cash  (1)\n10,000"));
        assertTrue(shown, shown.contains("MTN MoMo  (1)\n6,000"));
        assertTrue(shown, shown.contains("Carol"));
        // The summary line must contain today's business-day label as BusinessDay.today gives it.
        assertTrue(((TextView) dash.findViewById(R.id.todaySummaryText)).getText().toString()
                .contains(BusinessDay.today(dash)));
    }

    /** The gates of the screens written with the dashboard: no login, and a role refused. */
    @Test
    public void screensSendOthersAway() {
        Prefs prefs = new Prefs(RuntimeEnvironment.getApplication());
        // Each check runs under the Prefs state set just before it. With no login the dashboard
        // sends the user to login, a cashier is sent from the dashboard and from reports to tabs,
        // and a director is sent from both customer screens to the dashboard.
        assertEquals(LoginActivity.class, firstStartedBy(DashboardActivity.class));
        prefs.setLoggedIn(4, 1, "Carol Cashier", "cashier");
        assertEquals(TabsActivity.class, firstStartedBy(DashboardActivity.class));
        assertEquals(TabsActivity.class, firstStartedBy(ReportsActivity.class));
        prefs.setLoggedIn(3, 1, "Diana Director", "director");
        assertEquals(DashboardActivity.class, firstStartedBy(CustomersActivity.class));
        assertEquals(DashboardActivity.class, firstStartedBy(CustomerAccountsActivity.class));
    }

    /**
     * Builds the screen and requires that it finished itself during setup. The started activity's
     * class name is turned back into a Class so the tests can compare classes.
     */
    private static Class<?> firstStartedBy(Class<? extends Activity> screen) {
        Activity a = Robolectric.buildActivity(screen).setup().get();
        assertTrue(a.isFinishing());
        try {
            return Class.forName(shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void offlineWithoutSavedCopySaysSo() {
        Application app = RuntimeEnvironment.getApplication();
        // The manager is logged in while the hub runs and the hub is then stopped, so the
        // dashboard opens logged in but offline, with no saved copy of its figures.
        Hub.start();
        Hub.loggedIn(app, Hub.MANAGER);
        Hub.stop();

        Activity dash = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        TextView status = dash.findViewById(R.id.dashboardStatusText);
        // The notice is polled for, and the content must still hold no children afterwards.
        Hub.await("the offline notice", () -> status.getText().toString().contains("No saved copy"));
        assertEquals(0, ((LinearLayout) dash.findViewById(R.id.dashboardContent)).getChildCount());
    }
}
