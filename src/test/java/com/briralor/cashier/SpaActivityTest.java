/*
 * Runs the spa screen under Robolectric against a test hub. Sales are written through
 * CashierRepository as the cashier and synced, and then the user under test logs in. open waits
 * until the session status no longer starts with "Loading", so the session list, the lockers and
 * the totals come from the hub's report. The locker tests confirm a return and then check the
 * hub's spa_sessions report: online the return goes straight to the hub and a bill offer follows,
 * while offline it waits in locker_returns until the next sync.
 */
package com.briralor.cashier;

import static com.briralor.cashier.testing.BackOffice.dialog;
import static com.briralor.cashier.testing.BackOffice.find;
import static com.briralor.cashier.testing.BackOffice.message;
import static com.briralor.cashier.testing.BackOffice.press;
import static com.briralor.cashier.testing.BackOffice.q;
import static com.briralor.cashier.testing.BackOffice.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briralor.cashier.db.CashierDbHelper;
import com.briralor.cashier.db.CashierRepository;
import com.briralor.cashier.sync.Prefs;
import com.briralor.cashier.sync.SyncManager;
import com.briralor.cashier.testing.BackOffice;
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

/** Spa: the session report (own sessions without locker rights), lockers in use and their return, masseuse performance. */
@RunWith(RobolectricTestRunner.class)
public class SpaActivityTest {

    /**
     * Application context used for login, the database and report calls.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before public void startHub() { Hub.start(); }

    @After public void stopHub() { Hub.stop(); }

    /** The cashier sells one line on a new tab; returns the local tab id. */
    private long sell(long productId, String locker, Long masseuse) {
        Prefs prefs = new Prefs(app);
        SQLiteDatabase db = new CashierDbHelper(app).getWritableDatabase();
        long tab = CashierRepository.openTab(db, prefs.getLoggedInTenantId(), "T9", prefs.getLoggedInUserId(), false, null);
        CashierRepository.addItem(db, tab, prefs.getLoggedInTenantId(), CashierRepository.getProduct(db, productId),
                1, false, false, locker, masseuse);
        return tab;
    }

    /** Two massages, one by Maya (17) and one not tagged, synced to the hub. */
    private void sellMassages() {
        // The massages are sold by the cashier, so the masseuse logging in later did not sell them
        // herself.
        Hub.loggedIn(app, Hub.CASHIER);
        sell(111, null, 17L);
        sell(111, null, null);
        Sales.sync(app);
    }

    /**
     * Waits for the status to leave its "Loading" text, so the lists below are filled from the
     * hub's report.
     */
    private static Activity open() {
        Activity a = Robolectric.buildActivity(SpaActivity.class).setup().get();
        TextView status = a.findViewById(R.id.sessionStatusText);
        Hub.await("the spa report", () -> !status.getText().toString().startsWith("Loading"));
        return a;
    }

    @Test
    public void masseuseSeesOnlyHerOwnSessions() {
        sellMassages();
        // Hub.login takes the user name and the secret from the MASSEUSE pair, in that order.
        Hub.login(app, Hub.MASSEUSE[0], Hub.MASSEUSE[1]);
        Activity a = open();

        assertEquals("My sessions", ((TextView) a.findViewById(R.id.sessionLogTitle)).getText().toString());
        // Without locker rights, the lockers card is hidden rather than left empty.
        assertEquals(View.GONE, a.findViewById(R.id.lockersCard).getVisibility());
        LinearLayout sessions = a.findViewById(R.id.sessionsContainer);
        // Only one of the two massages was tagged to this masseuse, so the list holds exactly one
        // row, worth 60,000.
        assertEquals(1, sessions.getChildCount());
        assertNotNull(find(sessions, "Full body massage (60 min)"));
        assertEquals("60,000", ((TextView) a.findViewById(R.id.totalEarningsText)).getText().toString());
    }

    @Test
    public void supervisorSeesMasseusePerformance() {
        sellMassages();
        Hub.login(app, Hub.SUPERVISOR[0], Hub.SUPERVISOR[1]);
        Activity a = open();

        View perf = a.findViewById(R.id.masseusePerformanceContainer);
        assertNotNull(find(perf, "Masseuse performance"));
        assertNotNull(find(perf, "Maya Masseuse"));
        assertNotNull(find(perf, "1 massage  \u00b7  earned 18,000"));   // 30 % of 60,000
        assertNotNull(find(perf, "Not tagged (sold with a room)"));
        // The supervisor sees both massages, so the total is 2 × 60,000 = 120,000.
        assertEquals(2, ((LinearLayout) a.findViewById(R.id.sessionsContainer)).getChildCount());
        assertEquals("120,000", ((TextView) a.findViewById(R.id.totalEarningsText)).getText().toString());
    }

    @Test
    public void lockerReturnedOnTheHubThenOffersTheBill() throws Exception {
        Hub.loggedIn(app, Hub.CASHIER);
        // The sale has locker "5" and no masseuse; the local tab id is kept to compare with the
        // receipt intent later.
        long tab = sell(110, "5", null);
        Sales.sync(app);
        Activity a = open();
        View lockers = a.findViewById(R.id.lockersContainer);
        // The locker row shows the hub's tab id, read from sync_state, not the local one.
        assertNotNull(find(lockers, "Locker 5 \u00b7 Tab #" + q(app, "SELECT cloud_id FROM sync_state WHERE local_table = 'tabs'") + " \u00b7 Table T9"));

        tap(find(lockers, "Mark returned"));
        press(AlertDialog.BUTTON_POSITIVE);
        // The bill offer only appears once the return has reached the hub, so the test waits for
        // it.
        Hub.await("the bill offer", () -> message(dialog()).startsWith("Print the customer's bill"));
        assertEquals(0, SyncManager.fetchReport(app, "spa_sessions", null, null).data.getJSONArray("lockers_in_use").length());
        assertNull(q(app, "SELECT id FROM locker_returns"));   // sent directly, nothing queued

        // Accepting the offer opens ReceiptActivity with the local tab id under the "tab_id"
        // extra.
        press(AlertDialog.BUTTON_POSITIVE);
        Intent receipt = shadowOf(a).getNextStartedActivity();
        assertEquals(ReceiptActivity.class.getName(), receipt.getComponent().getClassName());
        assertEquals(tab, receipt.getLongExtra("tab_id", 0));
    }

    @Test
    public void lockerReturnedOfflineIsQueuedAndSentLater() throws Exception {
        Hub.loggedIn(app, Hub.CASHIER);
        sell(110, "5", null);
        Sales.sync(app);
        Activity a = open();
        // Going offline after the screen has loaded keeps the locker row on screen, ready to be
        // tapped.
        BackOffice.goOffline(app);

        tap(find(a.findViewById(R.id.lockersContainer), "Mark returned"));
        press(AlertDialog.BUTTON_POSITIVE);
        Hub.await("the offline note", () -> ShadowToast.showedToast("Saved on this tablet - it will sync when online."));
        // Waiting for sync to go idle shows the return stays pending while offline, rather than
        // not having been tried yet.
        Hub.awaitSyncIdle();
        assertEquals("pending", q(app, "SELECT status FROM sync_state WHERE local_table = 'locker_returns'"));

        BackOffice.goOnline(app);
        Sales.sync(app);
        // Back online, a sync sends the queued return, and the hub no longer lists the locker as
        // in use.
        assertEquals("synced", q(app, "SELECT status FROM sync_state WHERE local_table = 'locker_returns'"));
        assertEquals(0, SyncManager.fetchReport(app, "spa_sessions", null, null).data.getJSONArray("lockers_in_use").length());
    }
}
