/*
 * Drives the cash handover screen, opened from the tabs drawer as the cashier. It then checks the
 * row saved in cash_handovers, the on-screen list of today's handovers, and the hub's cashier
 * report after a sync. The denomination grid has fixed children: index 0 is the date text, 1 the
 * total-only checkbox, 2 the total field, and then one row per UGX denomination. The first test
 * records a total-only banking handover for today. The second counts notes for safekeeping and
 * backdates them to yesterday, which keeps the record off today's list.
 */
package com.briralor.cashier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briralor.cashier.db.CashierDbHelper;
import com.briralor.cashier.sync.SyncManager;
import com.briralor.cashier.testing.Hub;
import com.briralor.cashier.testing.Sales;
import com.briralor.cashier.testing.Users;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** Jobs 57 and 58: record a cash handover (total or note counts, backfilled) and today's list. */
@RunWith(RobolectricTestRunner.class)
public class CashHandoverActivityTest {

    private Application app;
    private CashHandoverActivity screen;
    private LinearLayout grid;

    @BeforeClass public static void hub() { Hub.start(); }
    @AfterClass public static void stopHub() { Hub.stop(); }

    /** Carol opens Cash handover from the drawer. */
    @Before
    public void carolOpensCashHandover() {
        app = RuntimeEnvironment.getApplication();
        // The cashier session is set before the tabs screen starts, so every handover below is by
        // user 14.
        Hub.loggedIn(app, Hub.CASHIER);
        TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class).setup().get();
        tabs.findViewById(R.id.navCashHandover).performClick();
        // Users.follow picks up the activity that the drawer click started.
        screen = Users.follow(tabs, CashHandoverActivity.class);
        grid = screen.findViewById(R.id.denominationGrid);
        // Lets any sync that was started while the screens opened finish before the test begins.
        Hub.awaitSyncIdle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The count field of a denomination row (rows follow the date, checkbox and total field). */
    private EditText countOf(int denomination) {
        int[] all = CashHandoverActivity.denominations("UGX");
        for (int i = 0; i < all.length; i++) {
            // A denomination's row sits at index 3 plus its position in denominations("UGX"), and
            // the count field is that row's third child; for example, the first denomination is
            // child 3.
            if (all[i] == denomination) return (EditText) ((LinearLayout) grid.getChildAt(3 + i)).getChildAt(2);
        }
        // A value missing from the UGX list fails the test, with the value as the message.
        throw new AssertionError(denomination);
    }

    private JSONObject hubDay(String day) {
        // Asks the hub for one day's cashier report for user 14; a failed fetch fails the test
        // with its error text.
        SyncManager.ReportResult r = SyncManager.fetchReport(app, "cashier", day, day, 14L);
        assertTrue(r.error, r.ok);
        return r.data;
    }

    @Test
    public void totalOnlyHandoverIsListedAndReachesTheHub() throws Exception {
        assertEquals("No handovers recorded on this tablet today.\n",
                Sales.text(screen.findViewById(R.id.todayHandoversContainer)));
        // Total-only is the starting mode, and Save stays disabled until an amount is entered.
        assertTrue(((CheckBox) grid.getChildAt(1)).isChecked());
        assertFalse(screen.findViewById(R.id.saveHandoverButton).isEnabled());
        ((EditText) grid.getChildAt(2)).setText("150000");
        // The total is shown with the currency code and thousands separators.
        assertEquals("Total: UGX 150,000", text(R.id.handoverTotalText));
        ((EditText) screen.findViewById(R.id.handedToInput)).setText("Sarah");
        screen.findViewById(R.id.saveHandoverButton).performClick();
        assertEquals("UGX 150,000 handed over for banking?",
                ((TextView) Users.dialog().findViewById(android.R.id.message)).getText().toString());
        Users.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Handover of UGX 150,000 recorded.", ShadowToast.getTextOfLatestToast());

        String list = Sales.text(screen.findViewById(R.id.todayHandoversContainer));
        // The status may read waiting or synced, because saving starts a sync that may already
        // have finished; the line starts with an HH:MM time.
        assertTrue(list, list.matches("\\d\\d:\\d\\d  \uD83C\uDFE6 Banking  UGX 150,000  by Carol Cashier  to Sarah\n"
                + "Total only  (\u23F3 waiting to sync|\u2713 synced)\n")); // the save starts a sync
        try (Cursor c = new CashierDbHelper(app).getReadableDatabase().rawQuery(
                "SELECT purpose, total, counts_json, handed_by FROM cash_handovers", null)) {
            assertTrue(c.moveToFirst());
            // A total-only handover stores an empty counts object, and handed_by is the session
            // user, 14.
            assertEquals("banking|150000|{}|14", c.getString(0) + "|" + c.getLong(1) + "|" + c.getString(2) + "|" + c.getLong(3));
        }

        Sales.sync(app);
        JSONObject day = hubDay(BusinessDay.today(app));
        // The hub's report sums amounts per purpose under handed_over.
        assertEquals(150000, day.getJSONObject("handed_over").getDouble("banking"), 0.001);
        assertEquals("Total only", day.getJSONArray("handovers").getJSONObject(0).getString("count"));
        // A fresh screen rebuilds the list from the database and now shows the synced state.
        CashHandoverActivity again = Robolectric.buildActivity(CashHandoverActivity.class).setup().get();
        assertTrue(Sales.text(again.findViewById(R.id.todayHandoversContainer)).contains("Total only  \u2713 synced"));
    }

    @Test
    public void noteCountsBackfilledToYesterday() throws Exception {
        ((CheckBox) grid.getChildAt(1)).setChecked(false);
        // Unchecking total-only hides the total field, so the amount comes from the note counts.
        assertEquals(View.GONE, grid.getChildAt(2).getVisibility());
        countOf(50000).setText("2");
        countOf(1000).setText("3");
        // 2 × 50,000 + 3 × 1,000 = 103,000.
        assertEquals("Total: UGX 103,000", text(R.id.handoverTotalText));
        screen.findViewById(R.id.purposeKeeping).performClick();

        // Yesterday is counted back from the business day rather than the calendar date, so it
        // matches the day the hub files the record under.
        Calendar yesterday = BusinessDay.todayCalendar(app);
        yesterday.add(Calendar.DATE, -1);
        TextView when = (TextView) grid.getChildAt(0);
        when.performClick();
        Users.pickDate(yesterday);
        assertEquals("\uD83D\uDCC5 Handed over on: "
                + new SimpleDateFormat("EEE d MMM yyyy", Locale.US).format(yesterday.getTime()), when.getText().toString());

        screen.findViewById(R.id.saveHandoverButton).performClick();
        assertEquals("UGX 103,000 handed over for safekeeping on "
                        + new SimpleDateFormat("EEE d MMM", Locale.US).format(yesterday.getTime()) + "?",
                ((TextView) Users.dialog().findViewById(android.R.id.message)).getText().toString());
        Users.press(AlertDialog.BUTTON_POSITIVE);
        String y = BusinessDay.format(yesterday.getTime());
        try (Cursor c = new CashierDbHelper(app).getReadableDatabase().rawQuery(
                "SELECT total, counts_json, handed_over_at FROM cash_handovers", null)) {
            assertTrue(c.moveToFirst());
            // Mid-day of that business day: the 06:00 cutoff plus twelve hours.
            assertEquals("103000|{\"50000\":2,\"1000\":3}|" + y + " 18:00:00",
                    c.getLong(0) + "|" + c.getString(1) + "|" + c.getString(2));
        }
        // Not today's: the list stays empty and the next handover is for today again.
        assertEquals("No handovers recorded on this tablet today.\n",
                Sales.text(screen.findViewById(R.id.todayHandoversContainer)));
        // After saving, the date choice returns to today.
        assertTrue(when.getText().toString().endsWith("today (tap to change)"));

        Sales.sync(app);
        // The hub files the handover under yesterday's business day, so the report is asked for
        // that day.
        JSONObject day = hubDay(y);
        assertEquals(103000, day.getJSONObject("handed_over").getDouble("safekeeping"), 0.001);
        // The hub's count text lists each denomination as count x value, with thousands
        // separators.
        assertEquals("2 x 50,000, 3 x 1,000", day.getJSONArray("handovers").getJSONObject(0).getString("count"));
    }
}
