/*
 * Walks the old-tab removal screen in one test: the role check, picking a day, refusing tabs that
 * carry a payment, requiring a reason, and carrying the removal to the hub. Two open tabs are
 * first made and synced, one with a cash advance. The unpaid tab's cloud id is kept so the hub can
 * be asked about it once the removal has synced.
 */
package com.briralor.cashier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.briralor.cashier.db.CashierDbHelper;
import com.briralor.cashier.db.CashierRepository;
import com.briralor.cashier.sync.Prefs;
import com.briralor.cashier.sync.SyncManager;
import com.briralor.cashier.testing.Hub;
import com.briralor.cashier.testing.Sales;
import com.briralor.cashier.testing.Users;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 64: remove old open tabs (supervisor / manager; a reason; tabs with a payment refused). */
@RunWith(RobolectricTestRunner.class)
public class RemoveOldTabsActivityTest {

    @BeforeClass public static void hub() { Hub.start(); }
    @AfterClass public static void stopHub() { Hub.stop(); }

    @Test
    public void removesTicketedTabsWithAReasonButNeverOnesWithAPayment() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A cashier is sent back to her home screen.
        Hub.loggedIn(app, Hub.CASHIER);
        // For a cashier the screen starts the tabs screen and finishes itself.
        RemoveOldTabsActivity refused = Robolectric.buildActivity(RemoveOldTabsActivity.class).setup().get();
        Users.started(refused, TabsActivity.class);
        assertTrue(refused.isFinishing());

        // Sarah left two tabs open; one has a cash advance on it. Both reached the hub.
        assertNull(Hub.login(app, Hub.SUPERVISOR[0], Hub.SUPERVISOR[1]));
        SQLiteDatabase db = new CashierDbHelper(app).getWritableDatabase();
        long forgotten = Sales.openTab(app, 101, 1, null);
        long advanced = Sales.openTab(app, 102, 1, null);
        // This 2,000 advance is the payment that later blocks the second tab from removal.
        CashierRepository.addCashAdvance(db, advanced, new Prefs(app).getLoggedInTenantId(), 2000, "taxi", 11);
        Sales.sync(app);
        long cloudId;
        // Only a sync_state row marked synced is read, so the test fails here if the first tab
        // never reached the hub.
        try (android.database.Cursor c = db.rawQuery("SELECT cloud_id FROM sync_state WHERE local_table = 'tabs'"
                + " AND local_id = ? AND status = 'synced'", new String[] {String.valueOf(forgotten)})) {
            assertTrue(c.moveToFirst());
            cloudId = c.getLong(0);
        }

        CashHandoverActivity from = Robolectric.buildActivity(CashHandoverActivity.class).setup().get();
        from.findViewById(R.id.navRemoveOldTabs).performClick();
        RemoveOldTabsActivity screen = Users.follow(from, RemoveOldTabsActivity.class);
        TextView summary = screen.findViewById(R.id.summaryText);
        Button remove = screen.findViewById(R.id.removeButton);
        ListView list = screen.findViewById(R.id.tabsList);
        // Yesterday and before: nothing.
        assertEquals("No open tabs from that day or before.", summary.getText().toString());
        // Picking today's business day brings both new tabs into range.
        screen.findViewById(R.id.dateButton).performClick();
        Users.pickDate(BusinessDay.todayCalendar(app));
        assertEquals("2 open tabs (1 with a payment).", summary.getText().toString());
        String rows = Sales.rows(list);
        // The unpaid row shows its number, time, item count and total. The paid row ends with the
        // note to close it instead.
        assertTrue(rows, rows.matches("Walk-in #" + forgotten + "  \u00B7  \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d  \u00B7  1 item  \u00B7  UGX 5,000\n"
                + "Walk-in #" + advanced + " .*  \u00B7  has a payment - close it instead\n"));

        // Tapping the paid tab only shows a toast and selects nothing, so Remove stays disabled.
        // Select all then picks up the unpaid tab alone, at its 5,000 total.
        Users.tapItem(list, 1);
        assertEquals("This tab has a payment - close it instead of removing it.", ShadowToast.getTextOfLatestToast());
        assertFalse(remove.isEnabled());
        screen.findViewById(R.id.selectAllButton).performClick();
        assertEquals("Remove 1 tab (UGX 5,000)", remove.getText().toString());

        // A two-letter reason is refused on the field and the dialog stays open; the longer reason
        // goes through.
        remove.performClick();
        EditText reason = Users.fields().get(0);
        reason.setText("no");
        Users.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Say why these are being removed", reason.getError().toString());
        assertTrue(Users.dialog().isShowing());
        reason.setText("left open by mistake");
        Users.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("1 tab removed.", ShadowToast.getTextOfLatestToast());
        // The paid tab is still open, so the summary now counts one tab.
        assertEquals("1 open tab (1 with a payment).", summary.getText().toString());
        // The tab_removed event holds the reason and who removed the tab.
        assertTrue(Users.events(app, "tab_removed").get(0).endsWith(" with its items - left open by mistake (by Sarah Supervisor)"));
        // The repository refuses the paid tab even when asked directly.
        assertFalse(CashierRepository.removeOldTab(db, new Prefs(app).getLoggedInTenantId(), advanced, "gone"));

        // The removal reaches the hub: the tab is gone there too.
        Sales.sync(app);
        // The hub lists the removed tab's cloud id as missing, which shows its copy is gone there
        // too.
        JSONArray missing = SyncManager.hubPost(app, "hub_tabs_sync.php",
                new JSONObject().put("known", new JSONArray().put(cloudId))).data.getJSONArray("missing");
        assertEquals(cloudId, missing.getLong(0));
    }
}
