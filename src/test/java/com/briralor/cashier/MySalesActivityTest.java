/*
 * Exercises the sales summary screen against a hub that is started before each test, after Carol's
 * two cash Nile Specials and one MoMo Club Pilsener are synced. The tests cover figures from the
 * hub, from local records when offline, and under another tenant's currency. They also cover
 * changing the day and refreshing, dropping a late reply for an earlier choice, the supervisor's
 * staff picker, the handover drill-down, and the till count with its balance tolerance. The
 * helpers open the screen, wait until the status text leaves Loading... and read the figures as
 * plain text.
 */
package com.briralor.cashier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.briralor.cashier.db.CashierDbHelper;
import com.briralor.cashier.sync.Prefs;
import com.briralor.cashier.sync.SyncManager;
import com.briralor.cashier.testing.Hub;
import com.briralor.cashier.testing.Sales;
import com.briralor.cashier.testing.Users;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Calendar;
import java.util.List;

/** Jobs 59-63: my sales day summary (and offline), change day / refresh, staff picker, handovers, till count. */
@RunWith(RobolectricTestRunner.class)
public class MySalesActivityTest {

    /**
     * Both fields are reassigned for each test, and open() replaces screen whenever the activity
     * is rebuilt.
     */
    private Application app;
    private MySalesActivity screen;

    /**
     * Each Before call starts the hub again, so this only stops the hub still running after the
     * last test.
     */
    @AfterClass public static void stopHub() { Hub.stop(); }

    /** A fresh hub; Carol sold 2 Nile Special for cash and a Club Pilsener by MoMo, synced. */
    @Before
    public void carolSold() {
        Hub.start();
        app = RuntimeEnvironment.getApplication();
        Hub.loggedIn(app, Hub.CASHIER);
        Sales.sell(app, 101, 2, "cash");
        Sales.sell(app, 102, 1, "momo");
        Sales.sync(app);
    }

    /**
     * Building the activity starts a load, and open returns only once that load has left the
     * Loading... state.
     */
    private void open() {
        screen = Robolectric.buildActivity(MySalesActivity.class).setup().get();
        awaitLoad();
    }

    /**
     * The wait ends as soon as the status text is anything other than Loading..., including the
     * offline notice.
     */
    private void awaitLoad() {
        Hub.await("the figures", () -> !status().equals("Loading..."));
    }

    private String status() {
        return ((TextView) screen.findViewById(R.id.mySalesStatus)).getText().toString();
    }

    private String figures() {
        return Sales.text(screen.findViewById(R.id.mySalesContent));
    }

    /**
     * The matched text's parent is clicked, so the text must sit directly inside the clickable
     * row. Idling the main looper then runs what the click posted.
     */
    private void tap(String prefix) {
        View v = Users.find(screen.findViewById(R.id.mySalesContent), prefix);
        ((View) v.getParent()).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void daySummaryFromTheHub() {
        // The screen is reached through the navigation button, so the intent TabsActivity builds
        // is used rather than a bare launch.
        TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class).setup().get();
        tabs.findViewById(R.id.navMySales).performClick();
        screen = Users.follow(tabs, MySalesActivity.class);
        awaitLoad();
        assertEquals("My sales \u00B7 Carol Cashier", ((TextView) screen.findViewById(R.id.mySalesTitle)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.mySalesStatus).getVisibility());
        // Two Nile Specials for cash make 10,000 and one Club Pilsener by MoMo makes 5,000.
        // Collected is 15,000 from 2 tabs, but the cash to hold is only the 10,000 cash.
        String hub = figures();
        assertTrue(hub, hub.startsWith("Cash you should have\nUGX 10,000\nMoney collected\nUGX 15,000\n"
                + "Tabs closed\n2  \u00B7  UGX 15,000\nLeft on credit\nUGX 0\n"
                + "Money collected, by method\nCash  (1)\n10,000\nMTN MoMo  (1)\n5,000\n"));
        assertTrue(hub, hub.endsWith("Items sold\n2 \u00d7 Nile Special\n10,000\n1 \u00d7 Club Pilsener\n5,000\n"));

        // The tablet later serves another venue, which counts in Kenyan shillings.
        new CashierDbHelper(app).getWritableDatabase().execSQL("UPDATE tenants SET id = 99, currency_code = 'KES'");
        // The tenant row becomes id 99 with KES, and the login moves to tenant 99 under the same
        // user 14. The reopened screen must then prefix amounts with the tenant's currency_code.
        new Prefs(app).setLoggedIn(14, 99, "Carol Cashier", "cashier");
        open();
        assertTrue(figures(), figures().startsWith("Cash you should have\nKES 10,000\n"));
    }

    @Test
    public void withoutTheHubTheDayComesFromThisTablet() {
        // No hub and no saved copy: the same day from this tablet's own records, with a notice.
        Hub.stop();
        // With the hub stopped before the screen opens, the figures must come from this tablet's
        // own records, with the offline notice shown.
        open();
        assertEquals("Offline - showing this tablet's own records only.", status());
        String local = figures();
        assertTrue(local, local.startsWith("Cash you should have\nUGX 10,000\nMoney collected\nUGX 15,000\n"
                + "Tabs closed\n2  \u00B7  UGX 15,000\n"));
        assertTrue(local, local.endsWith("Items sold\n2 \u00d7 Nile Special\n10,000\n1 \u00d7 Club Pilsener\n5,000\n"));
    }

    @Test
    public void changeDayAndRefresh() {
        open();
        TextView date = screen.findViewById(R.id.mySalesDate);
        // The date label shows the business day followed by a tap hint.
        assertEquals("\uD83D\uDCC5 " + BusinessDay.today(app) + "  (tap to change)", date.getText().toString());

        Calendar yesterday = BusinessDay.todayCalendar(app);
        yesterday.add(Calendar.DATE, -1);
        date.performClick();
        Users.pickDate(yesterday);
        awaitLoad();
        assertEquals("\uD83D\uDCC5 " + BusinessDay.format(yesterday.getTime()) + "  (tap to change)", date.getText().toString());
        // All sales in setup are today's, so yesterday collects UGX 0.
        assertTrue(figures(), figures().contains("Money collected\nUGX 0\n"));

        date.performClick();
        Users.pickDate(BusinessDay.todayCalendar(app));
        awaitLoad();
        // One cash sale of product 105 adds 3,000, giving cash 10,000 + 3,000 = 13,000 and
        // collected 15,000 + 3,000 = 18,000.
        Sales.sell(app, 105, 1, "cash");
        Sales.sync(app);
        screen.findViewById(R.id.mySalesRefresh).performClick();
        awaitLoad();
        assertTrue(figures(), figures().startsWith("Cash you should have\nUGX 13,000\nMoney collected\nUGX 18,000\n"));
    }

    @Test
    public void aLateAnswerForAnEarlierChoiceIsDropped() throws Exception {
        open();
        Prefs prefs = new Prefs(app);
        String hub = prefs.getCloudUrl();
        List<Thread> refresh;
        // The loopback server gets a free port and a backlog of 1 and never answers. The 20-second
        // timeout stops accept from waiting forever if no request arrives.
        try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            slow.setSoTimeout(20_000);
            // Today's refresh waits on a hub that has not answered yet...
            prefs.saveConnectionDetails("http://127.0.0.1:" + slow.getLocalPort(), Hub.SLUG, prefs.getSecret());
            // The threads started by the refresh click are collected so that they can be joined
            // later. Accepting the connection keeps that request hanging.
            refresh = Hub.threadsStartedBy(() -> screen.findViewById(R.id.mySalesRefresh).performClick());
            Socket held = slow.accept();
            // ...while yesterday is picked and shown.
            prefs.saveConnectionDetails(hub, Hub.SLUG, prefs.getSecret());
            Calendar yesterday = BusinessDay.todayCalendar(app);
            yesterday.add(Calendar.DATE, -1);
            screen.findViewById(R.id.mySalesDate).performClick();
            Users.pickDate(yesterday);
            awaitLoad();
            assertTrue(figures(), figures().contains("Money collected\nUGX 0\n"));
            // Then today's answer comes (the saved copy, as that hub is gone).
            slow.close();
            held.close();
        }
        // Joining the refresh threads and idling the looper lets the late reply for today be
        // delivered. Yesterday's UGX 0 must still show, proving the stale reply was dropped.
        Hub.join(refresh);
        ShadowLooper.idleMainLooper();
        assertTrue(figures(), figures().contains("Money collected\nUGX 0\n"));
    }

    @Test
    public void supervisorPicksStaffMembers() {
        // The test expects Hub.login to return null for the supervisor's credentials, and then
        // sells two of product 105 as that supervisor.
        assertNull(Hub.login(app, Hub.SUPERVISOR[0], Hub.SUPERVISOR[1]));
        Sales.sell(app, 105, 2, "cash");
        Sales.sync(app);
        open();
        assertEquals("Sales \u00B7 All staff", ((TextView) screen.findViewById(R.id.mySalesTitle)).getText().toString());
        String all = figures();
        // The supervisor's 2 × 3,000 = 6,000 plus Carol's 15,000 makes 21,000 for all staff. The
        // per-staff lines split it as 15,000 (10,000 cash) and 6,000 (all cash).
        assertTrue(all, all.contains("Money collected\nUGX 21,000\n"));
        assertTrue(all, all.contains("By staff member\nCarol Cashier  \u203A\n15,000  (cash 10,000)\n"
                + "Sarah Supervisor  \u203A\n6,000  (cash 6,000)\n"));
        // The all-staff view offers no cash-count button.
        assertNull(Users.find(screen.findViewById(R.id.mySalesContent), "\uD83D\uDCB5 Count cash in hand"));

        TextView picker = Users.find(screen.getWindow().getDecorView(), "\uD83D\uDC65 All staff");
        picker.performClick();
        ListView names = Users.dialog().getListView();
        String offered = Sales.rows(names);
        // The picker lists All staff first and then names with their roles, and it must not offer
        // Diana.
        assertTrue(offered, offered.startsWith("All staff\n"));
        assertTrue(offered, offered.contains("Carol Cashier (cashier)\n"));
        assertFalse(offered, offered.contains("Diana"));
        Users.tapItem(names, Users.position(names, "Carol Cashier"));
        awaitLoad();
        assertEquals("Sales \u00B7 Carol Cashier", ((TextView) screen.findViewById(R.id.mySalesTitle)).getText().toString());
        assertEquals("\uD83D\uDC65 Carol Cashier  \u25BE  (tap to change)", picker.getText().toString());
        assertTrue(figures(), figures().contains("Money collected\nUGX 15,000\n"));

        // Back to everyone, then a staff row narrows the same way.
        picker.performClick();
        // Item 0 is All staff, which returns to the combined view before a staff row is tapped.
        Users.tapItem(Users.dialog().getListView(), 0);
        awaitLoad();
        tap("Sarah Supervisor");
        awaitLoad();
        // Tapping a staff row narrows the view to that person, with the My sales title and 6,000
        // collected.
        assertEquals("My sales \u00B7 Sarah Supervisor", ((TextView) screen.findViewById(R.id.mySalesTitle)).getText().toString());
        assertTrue(figures(), figures().contains("Money collected\nUGX 6,000\n"));
    }

    @Test
    public void handoversDrillDown() throws Exception {
        // The third child of the denomination grid gets 4000, with a recipient and a note. Saving
        // asks for confirmation, and sync pushes the handover.
        CashHandoverActivity handover = Robolectric.buildActivity(CashHandoverActivity.class).setup().get();
        LinearLayout grid = handover.findViewById(R.id.denominationGrid);
        ((EditText) grid.getChildAt(2)).setText("4000");
        ((EditText) handover.findViewById(R.id.handedToInput)).setText("Sarah");
        ((EditText) handover.findViewById(R.id.handoverNotesInput)).setText("float top-up");
        handover.findViewById(R.id.saveHandoverButton).performClick();
        Users.press(AlertDialog.BUTTON_POSITIVE);
        Sales.sync(app);

        open();
        // Cash in hand is 10,000 collected − 4,000 handed over for banking = 6,000.
        assertTrue(figures(), figures().contains("Cash drawer check\nCash collected\n10,000\n"
                + "\u2212 Handed over for banking  (1) \u203A\n4,000\n\u2212 Handed over for safekeeping\n0\n"
                + "= Cash that should be in hand\n6,000\n"));
        tap("\u2212 Handed over for banking");
        assertEquals("Handed over for banking", shadowOf(Users.dialog()).getTitle().toString());
        String lines = ((TextView) Users.dialog().findViewById(android.R.id.message)).getText().toString();
        // The drill-down dialog lists each handover with its time, amount, recipient and note,
        // then the total.
        assertTrue(lines, lines.matches("\\d\\d:\\d\\d   UGX 4,000   to Sarah\n   Total only  \u00B7  float top-up\n\nTotal: UGX 4,000"));
    }

    @Test
    public void countCashInHandAsksWhyWhenItDoesNotBalance() throws Exception {
        open();
        // Before any count the section says Not counted yet.
        assertTrue(figures(), figures().contains("Cash count\nNot counted yet."));
        Users.find(screen.findViewById(R.id.mySalesContent), "\uD83D\uDCB5 Count cash in hand").performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = Users.dialog();
        java.util.List<EditText> fields = Users.fields();
        // The first field is the float, the second is the total and the last is the reason. The
        // total-only checkbox is ticked so that the total field is what gets counted.
        EditText floatIn = fields.get(0), total = fields.get(1), reason = fields.get(fields.size() - 1);
        ((CheckBox) Users.find(dialog.getWindow().getDecorView(), "Enter the total only")).setChecked(true);
        floatIn.setText("5000");
        // Expected: the 10,000 cash of the day plus the 5,000 float. 300 short is outside 250.
        total.setText("14700");
        // Expected is 10,000 day cash + 5,000 float = 15,000. Counted 14,700 is 300 short, so the
        // summary shows the shortfall and the reason field appears.
        TextView summary = Users.find(dialog.getWindow().getDecorView(), "Expected");
        assertEquals("Expected UGX 15,000\nCounted UGX 14,700\nShort by UGX 300", summary.getText().toString());
        assertEquals(View.VISIBLE, reason.getVisibility());
        // With the reason empty, the positive button keeps the dialog open and puts an error on
        // the reason field.
        Users.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(dialog.isShowing());
        assertEquals("Say why it doesn't balance", reason.getError().toString());

        // 200 short is within tolerance: no reason needed.
        total.setText("14800");
        // Counted 14,800 is 200 short, inside the tolerance, so the count is marked balanced and
        // the reason field is hidden again.
        assertEquals("Expected UGX 15,000\nCounted UGX 14,800\n\u2713 Balanced", summary.getText().toString());
        assertEquals(View.GONE, reason.getVisibility());
        Users.press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        assertEquals("Cash count saved: \u2713 Balanced", ShadowToast.getTextOfLatestToast());
        // The saved row holds float 5000, null counts_json (total only), counted 14800, expected
        // 15000, variance −200, user 14 and today's date.
        try (Cursor c = new CashierDbHelper(app).getReadableDatabase().rawQuery(
                "SELECT float_amount, counts_json, counted, expected, variance, user_id, count_date FROM till_counts", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("5000|null|14800|15000|-200|14|" + BusinessDay.today(app), (long) c.getDouble(0) + "|" + c.getString(1)
                    + "|" + (long) c.getDouble(2) + "|" + (long) c.getDouble(3) + "|" + (long) c.getDouble(4)
                    + "|" + c.getLong(5) + "|" + c.getString(6));
        }

        // The hub recomputes the expected cash from its own figures and lists the count.
        Sales.sync(app);
        // The hub's report for user 14 today must show the same expected 15,000 and variance −200,
        // worked out from its own figures.
        SyncManager.ReportResult r = SyncManager.fetchReport(app, "cashier", BusinessDay.today(app), BusinessDay.today(app), 14L);
        JSONObject counted = r.data.getJSONArray("till_counts").getJSONObject(0);
        assertEquals(15000, counted.getDouble("expected"), 0.001);
        assertEquals(-200, counted.getDouble("variance"), 0.001);
        // After a refresh, the count appears with its time, the counted and expected amounts and
        // the balanced mark.
        screen.findViewById(R.id.mySalesRefresh).performClick();
        awaitLoad();
        assertTrue(figures(), figures().matches("(?s).*Cash count\n\\d\\d:\\d\\d  Counted UGX 14,800  \u00B7  expected UGX 15,000\n\u2713 Balanced\n.*"));
    }
}
