/*
 * Drives the sauna check-in screen under Robolectric against a test hub that is started before
 * each test and stopped after it. sellSauna writes a sale straight through CashierRepository and
 * reads back the ticket code and PIN it produced. Most tests then push that sale to the hub with
 * Sales.sync before opening the screen. open and lookUp block on Hub.await until the board or the
 * look-up button shows the background work has finished, so every assertion reads settled views.
 * The tests cover look-up by code, PIN and camera scan, offline look-up, recording a check-in with
 * linen, the day board, opening linen stock, locker return and the business-day cutoff.
 */
package com.briralor.cashier;

import static com.briralor.cashier.testing.BackOffice.find;
import static com.briralor.cashier.testing.BackOffice.press;
import static com.briralor.cashier.testing.BackOffice.q;
import static com.briralor.cashier.testing.BackOffice.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.briralor.cashier.db.CashierDbHelper;
import com.briralor.cashier.db.CashierRepository;
import com.briralor.cashier.sync.Prefs;
import com.briralor.cashier.sync.SyncManager;
import com.briralor.cashier.testing.BackOffice;
import com.briralor.cashier.testing.Hub;
import com.briralor.cashier.testing.Sales;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Locale;

/** Sauna checkpoint: ticket look-up (code, PIN, scan, offline), check-in, today's board, linen, lockers. */
@RunWith(RobolectricTestRunner.class)
public class SaunaCheckinActivityTest {

    /**
     * Application context used by the helpers to log in, open the database and run the q queries.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * The hub must be running before any activity opens, because both the board and the look-ups
     * ask it for data.
     */
    @Before public void startHub() { Hub.start(); }

    @After public void stopHub() { Hub.stop(); }

    /** A sauna session sold here on table T4 with locker 3 (the receptionist sells and checks in); returns {code, PIN}. */
    private String[] sellSauna() {
        // This login must come first, because the Prefs reads below return the tenant and user ids
        // of whoever is logged in.
        Hub.loggedIn(app, Hub.RECEPTIONIST);
        Prefs prefs = new Prefs(app);
        SQLiteDatabase db = new CashierDbHelper(app).getWritableDatabase();
        // Opens a local tab on table T4 that is not yet synced; later tests read its hub id from
        // sync_state once it has been synced.
        long tab = CashierRepository.openTab(db, prefs.getLoggedInTenantId(), "T4", prefs.getLoggedInUserId(), false, null);
        // Adds one line of quantity 1 with locker "3". The unfiltered queries on the next line
        // both read the one ticket row this sale leaves in sauna_tickets.
        CashierRepository.addItem(db, tab, prefs.getLoggedInTenantId(), CashierRepository.getProduct(db, 110), 1, false, false, "3");
        // Index 0 holds the ticket code and index 1 holds the PIN; the tests rely on this order
        // throughout.
        return new String[] {q(app, "SELECT code FROM sauna_tickets"), q(app, "SELECT pin FROM sauna_tickets")};
    }

    /**
     * When online, the helper waits until the summary says "(all devices)", which only the hub's
     * board shows. Offline it skips the wait, because the summary then reads "on this device" and
     * would never match.
     */
    private static Activity open(boolean online) {
        // setup() runs the activity through create, start and resume, so its first loads are
        // already started when this returns.
        Activity a = Robolectric.buildActivity(SaunaCheckinActivity.class).setup().get();
        if (online) {
            TextView summary = a.findViewById(R.id.todaySummaryText);
            Hub.await("the hub's board", () -> summary.getText().toString().contains("(all devices)"));
        }
        return a;
    }

    /**
     * The look-up button stays disabled while a look-up runs, so waiting for it to be enabled
     * again means the ticket card has been filled in.
     */
    private static void awaitLookup(Activity a) {
        View button = a.findViewById(R.id.lookupButton);
        Hub.await("the look-up", button::isEnabled);
    }

    /**
     * Types the text, taps the look-up button and waits for the look-up to finish. The same input
     * field takes a code or a PIN.
     */
    private static void lookUp(Activity a, String text) {
        ((EditText) a.findViewById(R.id.lookupInput)).setText(text);
        tap(a.findViewById(R.id.lookupButton));
        awaitLookup(a);
    }

    /**
     * Reads a TextView's current text as a String, so assertions compare plain strings rather than
     * CharSequences.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void ticketIsFoundByCodeByPinAndByScan() {
        String[] ticket = sellSauna();
        Sales.sync(app);
        // The hub's id for the tab, which the card shows as "Tab #"; the local row id would not
        // match it.
        String cloudTab = q(app, "SELECT cloud_id FROM sync_state WHERE local_table = 'tabs'");
        Activity a = open(true);

        lookUp(a, ticket[0]);
        // The title shows the PIN even when the ticket was found by its code.
        assertEquals("\uD83C\uDFAB Ticket found \u00b7 PIN " + ticket[1], text(a, R.id.ticketTitle));
        assertEquals("Sauna session \u00b7 Locker 3", text(a, R.id.ticketProductText));
        assertEquals("Tab #" + cloudTab + " (T4) \u00b7 Bill total: UGX 15,000", text(a, R.id.ticketTabText));
        // While online the card hides the offline note entirely (GONE), rather than showing it
        // empty.
        assertEquals(View.GONE, a.findViewById(R.id.ticketOfflineNote).getVisibility());

        // Cancelling clears the card first, so the title checked next can only come from the PIN
        // look-up.
        tap(a.findViewById(R.id.cancelTicketButton));
        lookUp(a, ticket[1]);
        assertEquals("\uD83C\uDFAB Ticket found \u00b7 PIN " + ticket[1], text(a, R.id.ticketTitle));

        tap(a.findViewById(R.id.cancelTicketButton));
        // A scan fills lookupInput with the scanned code (checked below) and starts the look-up
        // itself, so only the wait is needed afterwards.
        BackOffice.scan(a, a.findViewById(R.id.cameraScanButton), ticket[0]);
        awaitLookup(a);
        assertEquals(ticket[0], text(a, R.id.lookupInput));
        assertEquals("\uD83C\uDFAB Ticket found \u00b7 PIN " + ticket[1], text(a, R.id.ticketTitle));
    }

    @Test
    public void offlineLookUpShowsThisDevicesCopy() {
        // The device goes offline before the screen opens, so open(false) must not wait for the
        // hub's board.
        String[] ticket = sellSauna();   // not synced: only this device knows it
        BackOffice.goOffline(app);
        Activity a = open(false);

        // The PIN is found in this device's own database, and the title is marked "(offline)".
        lookUp(a, ticket[1]);
        assertEquals("\uD83C\uDFAB Ticket found (offline) \u00b7 PIN " + ticket[1], text(a, R.id.ticketTitle));
        assertEquals("Sauna session \u00b7 Locker 3", text(a, R.id.ticketProductText));
        assertTrue(text(a, R.id.ticketOfflineNote).startsWith("No connection - showing this device's own copy."));

        // An unknown PIN cannot be checked against the hub while offline, so the screen shows a
        // warning instead of "Not valid" and hides the tab line.
        lookUp(a, "9876");
        assertEquals("\u26a0 Can't check this ticket offline", text(a, R.id.ticketTitle));
        assertEquals(View.GONE, a.findViewById(R.id.ticketTabText).getVisibility());
    }

    @Test
    public void checkInRecordsTheLinenAndUsesUpTheTicket() {
        String[] ticket = sellSauna();
        Sales.sync(app);
        Activity a = open(true);
        lookUp(a, ticket[0]);
        ((CheckBox) a.findViewById(R.id.wrapperCheckbox)).setChecked(false);
        tap(a.findViewById(R.id.recordButton));

        // The result names the product and tells staff to hand over the key for locker 3.
        assertEquals("\u2705 Issued\nSauna session\nLocker 3 - hand over the key", text(a, R.id.resultText));
        assertEquals(View.GONE, a.findViewById(R.id.ticketCard).getVisibility());
        // One scan row stores the three linen flags in towel, slippers, wrapper order, plus the
        // code that was used for the look-up.
        assertEquals("1|1|0|" + ticket[0], q(app, "SELECT towel_issued || '|' || slippers_issued || '|' || wrapper_issued"
                + " || '|' || scanned_code FROM sauna_checkpoint_scans"));

        Sales.sync(app);
        lookUp(a, ticket[1]);   // the hub now holds the check-in: the ticket is used
        assertTrue(text(a, R.id.resultText), text(a, R.id.resultText).startsWith("\u274c Not valid\nAlready used at "));
        assertEquals(View.GONE, a.findViewById(R.id.ticketCard).getVisibility());
        // A code that matches no ticket is echoed back in the "No sauna ticket matches" message.
        lookUp(a, "0123456789abcdef");
        assertEquals("\u274c Not valid\nNo sauna ticket matches 0123456789abcdef.", text(a, R.id.resultText));
    }

    @Test
    public void todaysBoardListsTheHubsCheckIns() {
        String[] ticket = sellSauna();
        Prefs prefs = new Prefs(app);
        // The check-in is written straight to the database with towel and wrapper ticked and
        // slippers not, matching the "Towel Wrapper" shown on the row below.
        CashierRepository.recordSaunaCheckinScan(new CashierDbHelper(app).getWritableDatabase(),
                prefs.getLoggedInTenantId(), ticket[0], true, false, true, prefs.getLoggedInUserId());
        Sales.sync(app);
        String cloudTab = q(app, "SELECT cloud_id FROM sync_state WHERE local_table = 'tabs'");
        Activity a = open(true);

        // The hub's board counts one check-in and one sauna sale across all devices.
        assertEquals("Checked in today: 1 (all devices) \u00b7 Sauna sold today: 1", text(a, R.id.todaySummaryText));
        TextView row = find(a.findViewById(R.id.issuedTodayContainer), "");
        // Only the end of the row is compared; the hub tab id and the locker appear in it
        // alongside the PIN.
        assertTrue(row.getText().toString(), row.getText().toString().endsWith("  \u00b7  PIN " + ticket[1] + "  \u00b7  Tab #"
                + cloudTab + " (T4)  \u00b7  Sauna session  \u00b7  Locker 3  \u00b7  Towel Wrapper  \u00b7  Rita Reception"));
        // With no opening stock saved, remaining is opening minus issued, so towels read 0 - 1 =
        // -1.
        assertTrue(text(a, R.id.linenSummaryText).startsWith("Towels: 0 opening, 1 issued, -1 remaining\nSlippers: 0 opening, 0 issued"));
    }

    @Test
    public void linenOpeningStockIsSavedForTheBusinessDay() throws Exception {
        Hub.loggedIn(app, Hub.LINEN);
        Activity a = open(true);
        ((EditText) a.findViewById(R.id.towelOpeningInput)).setText("40");
        ((EditText) a.findViewById(R.id.slippersOpeningInput)).setText("30");
        ((EditText) a.findViewById(R.id.wrapperOpeningInput)).setText("-2");
        tap(a.findViewById(R.id.saveLinenButton));

        assertEquals("Saved today's linen count.", ShadowToast.getTextOfLatestToast());
        // Each line reads remaining = opening - issued; for example towels are 40 - 0 = 40.
        assertEquals("Towels: 40 opening, 0 issued, 40 remaining\nSlippers: 30 opening, 0 issued, 30 remaining\n"
                + "Wrappers: 0 opening, 0 issued, 0 remaining", text(a, R.id.linenSummaryText));
        Sales.sync(app);
        // After the sync, the hub's sauna_checkpoint report holds the saved counts under
        // linen_opening.
        JSONObject onHub = SyncManager.fetchReport(app, "sauna_checkpoint", null, null).data.getJSONObject("linen_opening");
        assertEquals(40, onHub.getInt("towel"));
        assertEquals(30, onHub.getInt("slippers"));
    }

    @Test
    public void lockerMarkedReturnedLeavesTheBoardAndTheHub() throws Exception {
        sellSauna();
        Sales.sync(app);
        Activity a = open(true);
        View lockers = a.findViewById(R.id.lockersContainer);
        // A locker row is labelled with the locker, the product and the table of the sale.
        assertNotNull(find(lockers, "Locker 3 \u00b7 Sauna session \u00b7 Table T4"));

        tap(find(lockers, "Mark returned"));
        // Marking a locker returned asks for confirmation first; the positive button confirms it.
        press(AlertDialog.BUTTON_POSITIVE);
        // The row leaves the board as soon as the return is confirmed, before any sync.
        assertEquals(null, find(lockers, "Locker 3"));
        Sales.sync(app);
        // After the sync, the hub's report lists no lockers at all.
        assertEquals(0, SyncManager.fetchReport(app, "sauna_checkpoint", null, null).data.getJSONArray("lockers").length());
    }

    @Test
    public void checkInBetweenMidnightAndTheCutoffCountsOnToday() {
        Hub.loggedIn(app, Hub.LINEN);
        // Move the cutoff to just after the clock: the device is now between midnight and the
        // cutoff, so the business day is yesterday's date while scans carry today's.
        Calendar now = Calendar.getInstance();
        // Minutes since midnight plus two. At 13:45 this gives 827, so the cutoff becomes
        // 13:47:00, just ahead of the clock.
        int minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) + 2;
        // From 23:58 onwards the sum reaches 1440 or more and would not be a time of day, so the
        // test is skipped.
        assumeTrue(minutes < 24 * 60);
        new CashierDbHelper(app).getWritableDatabase().execSQL("UPDATE tenants SET day_cutoff = ?",
                new Object[] {String.format(Locale.US, "%02d:%02d:00", minutes / 60, minutes % 60)});
        // BusinessDay.reset runs after the cutoff change and before the screen opens; the test
        // depends on that order.
        BusinessDay.reset();
        BackOffice.goOffline(app);
        Activity a = open(false);

        // The unknown PIN 4321 is looked up offline, and a check-in is still recorded for it.
        lookUp(a, "4321");
        tap(a.findViewById(R.id.recordButton));
        // Although the scan carries a different date from the business day, it still counts on
        // today's board.
        assertTrue(text(a, R.id.todaySummaryText), text(a, R.id.todaySummaryText).startsWith("Checked in today: 1 on this device"));
        // No box was changed here, so all three linen items are recorded as the screen sets them.
        assertTrue(Sales.text(a.findViewById(R.id.issuedTodayContainer)).contains("  \u00b7  PIN 4321  \u00b7  Towel Slippers Wrapper"));
    }
}
