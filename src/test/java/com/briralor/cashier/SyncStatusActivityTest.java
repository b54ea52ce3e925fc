/*
 * Exercises the sync status screen with a supervisor signed in and a hub started and stopped
 * around each test. Each test first puts rows into the queue, either through CashierRepository or
 * through raw SQL followed by markPending, then builds the activity and reads its summary,
 * failed-item list and logs. Buttons that talk to the hub run in the background, so tests wait
 * until the button is enabled again before reading results, and use q to check sync_state and
 * sync_log directly.
 */
package com.briralor.cashier;

import static com.briralor.cashier.testing.BackOffice.find;
import static com.briralor.cashier.testing.BackOffice.q;
import static com.briralor.cashier.testing.BackOffice.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briralor.cashier.db.CashierDbHelper;
import com.briralor.cashier.db.CashierRepository;
import com.briralor.cashier.sync.Prefs;
import com.briralor.cashier.testing.Hub;
import com.briralor.cashier.testing.Sales;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Sync status: queue counts, failed items with Retry, the logs, Sync now and the cloud check of tabs. */
@RunWith(RobolectricTestRunner.class)
public class SyncStatusActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before public void startHub() { Hub.start(); }

    @After public void stopHub() { Hub.stop(); }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Opens table 5 for the signed-in user in the local database only; the tab stays pending until
     * a sync sends it.
     */
    private long openTab() {
        Prefs prefs = new Prefs(app);
        return CashierRepository.openTab(new CashierDbHelper(app).getWritableDatabase(), prefs.getLoggedInTenantId(),
                "5", prefs.getLoggedInUserId(), false, null);
    }

    @Test
    public void queuesAndAFailureWithRetryAndTheLog() {
        Hub.loggedIn(app, Hub.SUPERVISOR);
        Prefs prefs = new Prefs(app);
        // A check-in of a code no ticket has (allowed offline): the hub refuses it.
        CashierRepository.recordSaunaCheckinScan(new CashierDbHelper(app).getWritableDatabase(),
                prefs.getLoggedInTenantId(), "0000", true, true, true, prefs.getLoggedInUserId());
        // This sync makes the hub refuse the scan, so it moves to the failed list; the tab opened
        // afterwards is only waiting, which gives one line of each in the summary.
        Sales.sync(app);
        openTab();

        Activity a = Robolectric.buildActivity(SyncStatusActivity.class).setup().get();
        assertEquals("Waiting to sync: 1 tabs\nFailed (needs review): 1 sauna_checkpoint_scans", text(a, R.id.summaryText));
        LinearLayout failed = a.findViewById(R.id.failedItemsContainer);
        assertEquals(1, failed.getChildCount());
        assertNotNull(find(failed, "sauna_checkpoint_scans #1: No sauna ticket has the code 0000."));
        LinearLayout log = a.findViewById(R.id.logContainer);
        // The sync above is logged as 0 synced and 1 failed; the entry's text doubles as the
        // assertion message, so a mismatch prints it.
        assertNotNull(find(log, "").getText().toString(), find(log, "").getText().toString().endsWith("  -  synced 0, failed 1"));

        // Retry queues the scan again and starts a pass that sends it along with the waiting tab;
        // the hub refuses the scan a second time, so two log rows have failed_count 1 while the
        // tab ends up synced.
        tap(find(failed, "Retry"));
        assertEquals("Queued for retry.", ShadowToast.getTextOfLatestToast());
        Hub.awaitSyncIdle();   // the retry pass sends it again (and the tab); the hub refuses it again
        assertEquals("2", q(app, "SELECT COUNT(*) FROM sync_log WHERE failed_count = 1"));
        assertEquals("synced", q(app, "SELECT status FROM sync_state WHERE local_table = 'tabs'"));
    }

    @Test
    public void syncNowSendsTheQueueAndLogsIt() {
        Hub.loggedIn(app, Hub.SUPERVISOR);
        Sales.openTab(app, 101, 2, null);   // a tab and its line
        // A till count saved while offline waits in its own queue.
        SQLiteDatabase db = new CashierDbHelper(app).getWritableDatabase();
        // A raw insert bypasses the repository, so markPending queues row 1 by hand, which is the
        // row's id in an empty table.
        db.execSQL("INSERT INTO till_counts (tenant_id, user_id, count_date, counted, expected, variance, counted_at)"
                + " VALUES (?, ?, date('now'), 0, 0, 0, datetime('now'))",
                new Object[]{new Prefs(app).getLoggedInTenantId(), new Prefs(app).getLoggedInUserId()});
        CashierRepository.markPending(db, "till_counts", 1);
        Activity a = Robolectric.buildActivity(SyncStatusActivity.class).setup().get();
        // Sales.openTab queued a tab and its one line; with the till count that makes three items,
        // the number the manual sync later reports.
        assertEquals("Waiting to sync: 1 order_items, 1 tabs, 1 till_counts", text(a, R.id.summaryText));

        View button = a.findViewById(R.id.syncNowButton);
        tap(button);
        // The button stays disabled while the manual sync runs, so its re-enabling marks the end,
        // after which the toast, summary and debug log are final.
        Hub.await("the manual sync", button::isEnabled);
        assertEquals("Synced 3, failed 0", ShadowToast.getTextOfLatestToast());
        assertEquals("Everything is synced.", text(a, R.id.summaryText));
        assertTrue(text(a, R.id.debugLogText), text(a, R.id.debugLogText).contains("  manual sync: synced 3, failed 0"));
    }

    @Test
    public void verifyTabsConfirmsThemThenReportsAStatusOnlyThisDeviceHas() {
        Hub.loggedIn(app, Hub.SUPERVISOR);
        long tab = openTab();
        Sales.sync(app);
        // The hub assigns the tab's cloud id on sync, and the later mismatch line quotes it.
        String cloudId = q(app, "SELECT cloud_id FROM sync_state WHERE local_table = 'tabs'");
        Activity a = Robolectric.buildActivity(SyncStatusActivity.class).setup().get();
        View button = a.findViewById(R.id.reconcileButton);
        tap(button);
        Hub.await("the check", button::isEnabled);
        assertEquals("1 tab(s) marked synced on this device - all confirmed in the cloud database with matching status.",
                text(a, R.id.reconcileResultText));

        SQLiteDatabase db = new CashierDbHelper(app).getWritableDatabase();   // closed here, not sent yet
        // Closing the tab only locally leaves it marked synced here while the hub still has it
        // open, and the second check reports that difference line by line.
        CashierRepository.closeTab(db, tab, new Prefs(app).getLoggedInTenantId(), 0, false, "cash", null, new Prefs(app).getLoggedInUserId());
        tap(button);
        Hub.await("the check", button::isEnabled);
        assertTrue(text(a, R.id.reconcileResultText), text(a, R.id.reconcileResultText).endsWith(
                "tabs #" + tab + " (cloud id " + cloudId + "): this device says closed, cloud says open\n"));
    }
}
