/*
 * Checks the four report screens against two sales made by a cashier, synced, and then read by a
 * manager. Each report is opened the way the drawer opens it and awaited until its status leaves
 * Loading.... Its title and result lines are then matched as text. Separate tests cover a range
 * with no sales and a rerun while offline, which shows a saved copy.
 */
package com.briralor.cashier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briralor.cashier.testing.Hub;
import com.briralor.cashier.testing.Sales;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 14: the period, sales, profit and trial balance reports. */
@RunWith(RobolectricTestRunner.class)
public class ReportsActivityTest {

    private Application app;

    /** Two sales made through the app and synced, read back by a manager. */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Hub.start();
        Hub.loggedIn(app, Hub.CASHIER);
        Sales.sell(app, 101, 2, "cash");      // 2 x Nile Special = 10,000 (cost 3,200 each)
        Sales.sell(app, 106, 1, "momo");      // 1 x Rolex = 6,000 (cost 2,500)
        Sales.sync(app);
        // Login returns null on success.
        assertEquals(null, Hub.login(app, Hub.MANAGER[0], Hub.MANAGER[1]));
    }

    @After
    public void stopHub() {
        Hub.stop();
    }

    @Test
    public void eachReportShowsTheFiguresOfTheSales() {
        String today = BusinessDay.today(app);
        // With no extra the screen opens the sales report.
        assertShows(open(null), "Sales report",
                "Net sales\nUGX 16,000", "Tabs closed\n2", "Items sold\n3",
                "2 × Nile Special\n10,000", "1 × Rolex\n6,000");
        // Profit is revenue less cost: 16,000 − (2 × 3,200 + 2,500) = 16,000 − 8,900 = 7,100. Per
        // line that is 10,000 − 6,400 = 3,600 and 6,000 − 2,500 = 3,500.
        assertShows(open("profit"), "Profit report",
                "Profit\nUGX 7,100", "Revenue\n16,000", "− Cost\n8,900",
                "2 × Nile Special\n3,600  (sold 10,000, cost 6,400)", "1 × Rolex\n3,500  (sold 6,000, cost 2,500)");
        // The debits by payment method, 10,000 cash and 6,000 mobile money, balance the 16,000
        // credited to sales.
        assertShows(open("trial_balance"), "Trial balance",
                "Cash\n10,000  /  0", "MTN MoMo\n6,000  /  0", "Sales\n0  /  16,000", "Total\n16,000  /  16,000");
        assertShows(open("period"), "Period summary",
                "Sales\nUGX 16,000", "Money collected\nUGX 16,000", "Tabs closed\n2",
                today + "  ·  2 tabs\n16,000  (collected 16,000)");
    }

    @Test
    public void rangeWithoutSalesIsEmptyNotAnError() {
        for (String report : new String[] {"sales", "profit", "trial_balance", "period"}) {
            Activity screen = open(report);
            ((ViewGroup) screen.findViewById(R.id.periodChips)).getChildAt(1).performClick();   // Yesterday
            // The chip reruns the report, so the test waits again until the status leaves
            // Loading....
            TextView status = screen.findViewById(R.id.reportStatusText);
            Hub.await(report, () -> !status.getText().toString().equals("Loading..."));
            assertEquals(report, "No sales in this range.", status.getText().toString());
            // An empty range gives a status message and no result rows, the same for every report.
            assertEquals(report, 0, ((ViewGroup) screen.findViewById(R.id.reportResultsContainer)).getChildCount());
        }
    }

    @Test
    public void offlineShowsTheSavedCopy() {
        Activity screen = open("sales");
        // With the hub stopped after the first load, the rerun must fall back to the copy the
        // screen saved earlier.
        Hub.stop();
        screen.findViewById(R.id.runReportButton).performClick();
        TextView status = screen.findViewById(R.id.reportStatusText);
        Hub.await("the saved copy", () -> !status.getText().toString().equals("Loading..."));
        assertTrue(status.getText().toString(), status.getText().toString().startsWith("Offline - showing the copy saved "));
        assertShows(screen, "Sales report", "Net sales\nUGX 16,000");
    }

    /** Opens a report as the drawer does (null = no extra) and waits for its first answer. */
    private Activity open(String report) {
        Intent intent = new Intent(app, ReportsActivity.class);
        if (report != null) intent.putExtra("report", report);
        Activity screen = Robolectric.buildActivity(ReportsActivity.class, intent).setup().get();
        TextView status = screen.findViewById(R.id.reportStatusText);
        Hub.await("the report", () -> !status.getText().toString().equals("Loading..."));
        return screen;
    }

    private static void assertShows(Activity screen, String title, String... lines) {
        assertEquals(title, ((TextView) screen.findViewById(R.id.reportTitleText)).getText().toString());
        String shown = Sales.text(screen.findViewById(R.id.reportResultsContainer));
        for (String line : lines) assertTrue(shown, shown.contains(line));
        // A visible status line is allowed only when it carries the offline note.
        if (screen.findViewById(R.id.reportStatusText).getVisibility() == View.VISIBLE) {
            assertTrue(((TextView) screen.findViewById(R.id.reportStatusText)).getText().toString()
                    .startsWith("Offline"));
        }
    }
}
