/*
 * Tests the closed-tabs screen against a fresh hub: the paid receipts list with its day chips, the
 * unpaid ledger, taking a credit payment online and offline, and opening a bill's receipt. Each
 * test logs in and seeds sales on this tablet, on the hub as another device's, or as credit bills
 * that are still owed. It then opens the activity and waits on the summary line with `await`. It
 * picks rows with `tap` and checks the started intent, the toast, the local tables or a hub
 * report. The hub must be running before any seeding, so `startHub` runs before every test and
 * `stopHub` after it.
 */
package com.briralor.cashier;

import static com.briralor.cashier.testing.Checkout.click;
import static com.briralor.cashier.testing.Checkout.cloudId;
import static com.briralor.cashier.testing.Checkout.dialog;
import static com.briralor.cashier.testing.Checkout.exec;
import static com.briralor.cashier.testing.Checkout.field;
import static com.briralor.cashier.testing.Checkout.pick;
import static com.briralor.cashier.testing.Checkout.press;
import static com.briralor.cashier.testing.Checkout.q;
import static com.briralor.cashier.testing.Checkout.report;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.briralor.cashier.db.CashierDbHelper;
import com.briralor.cashier.db.CashierRepository;
import com.briralor.cashier.sync.Prefs;
import com.briralor.cashier.testing.Checkout;
import com.briralor.cashier.testing.Hub;
import com.briralor.cashier.testing.Sales;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** Jobs 50-53: the receipts list with its date chips, the unpaid ledger, credit payments, the bill. */
@RunWith(RobolectricTestRunner.class)
public class ClosedTabsActivityTest {

    /**
     * Shared by the business-day helpers, `creditBill` and the seeding calls, which all read prefs
     * and the database through it.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** A fresh hub per test: the lists count every bill the hub holds. */
    @Before public void startHub() { Hub.start(); }

    /**
     * Runs even when a test fails, so the next test's `Hub.start` begins from a stopped hub.
     */
    @After public void stopHub() { Hub.stop(); }

    /** yyyy-MM-dd of the business day {@code back} days before today's. */
    private String day(int back) {
        // Starts from the app's business day rather than the wall-clock date, so `day(0)` still
        // means the current shift in the small hours.
        Calendar c = BusinessDay.todayCalendar(app);
        // Adding a negative day count lets `Calendar` roll back across month and year boundaries.
        c.add(Calendar.DAY_OF_MONTH, -back);
        return BusinessDay.format(c.getTime());
    }

    /** The calendar date after a business day: its small hours still belong to that day. */
    private String nextDate(String day) {
        // Only the date fields are set below; the time of day is left as it is, and `format` keeps
        // only the date.
        Calendar c = Calendar.getInstance();
        // The month is cut from characters 5-7 and reduced by one because `Calendar` months count
        // from zero.
        c.set(Integer.parseInt(day.substring(0, 4)), Integer.parseInt(day.substring(5, 7)) - 1,
                Integer.parseInt(day.substring(8, 10)));
        // Rolls over month ends, so the last day of a month gives the first of the next.
        c.add(Calendar.DAY_OF_MONTH, 1);
        return BusinessDay.format(c.getTime());
    }

    /**
     * Reads the line that the assertions match by prefix, e.g. "2 receipts · UGX 35,000".
     */
    private static String summary(ClosedTabsActivity list) {
        return ((TextView) list.findViewById(R.id.receiptsSummary)).getText().toString();
    }

    /**
     * Loading is asynchronous, so tests wait on a prefix of the summary instead of reading it
     * once.
     */
    private static void await(ClosedTabsActivity list, String summaryStart) {
        try {
            Hub.await("\"" + summaryStart + "\"", () -> summary(list).startsWith(summaryStart));
        } catch (AssertionError e) {
            // Rethrown with the summary and the rendered rows, so a timeout shows what the list
            // held instead of only the awaited text.
            throw new AssertionError(e.getMessage() + "; the list says \"" + summary(list) + "\"\n" + Sales.rows(grid(list)));
        }
    }

    private static ListView grid(ClosedTabsActivity list) { return list.findViewById(R.id.closedTabsGrid); }

    /** Taps the row whose number is #id. */
    private static void tap(ClosedTabsActivity list, long id) {
        // Works for both local and hub rows: the first test passes a hub id for one row and a
        // local id for the other, and each is found through the adapter's item id.
        ListView grid = grid(list);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (grid.getAdapter().getItemId(i) == id) {
                // Drains the main looper after the click, so the started activity or the row's
                // action dialog exists when the caller checks it.
                shadowOf(grid).performItemClick(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Fails loudly with the visible rows instead of returning quietly.
        throw new AssertionError("no row #" + id + " in\n" + Sales.rows(grid));
    }

    /** Taps the row showing text. */
    private static void tap(ClosedTabsActivity list, String text) {
        // The first row whose rendered text contains the fragment wins, so fragments such as
        // "Table 4" must be unique in the list.
        ListView grid = grid(list);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Each row is rendered afresh with no recycled view, so the text matches what the
            // adapter would show.
            if (Sales.text(grid.getAdapter().getView(i, null, grid)).contains(text)) {
                shadowOf(grid).performItemClick(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row shows \"" + text + "\" in\n" + Sales.rows(grid));
    }

    /**
     * Chips are found by their label text; the lists then reload, so callers follow this with
     * `await`.
     */
    private static void chip(ClosedTabsActivity list, String label) {
        click(Checkout.find(list, label));
    }

    /** A tab of one product line at a table, closed on credit as the payment screen does; its local id. */
    private long creditBill(long productId, double qty, String table) {
        // Takes the tenant and user from the logged-in prefs, so it must run after `Hub.loggedIn`.
        Prefs prefs = new Prefs(app);
        long tab = Sales.openTab(app, productId, qty, null);
        // Sets the table number with SQL so the tests can tap the bill by a known label such as
        // "Table 4".
        exec(app, "UPDATE tabs SET table_number = ? WHERE id = ?", table, tab);
        // The payments list is empty, so the whole total stays owed; for product 101 at qty 2 that
        // is 10,000.
        CashierRepository.closeTab(new CashierDbHelper(app).getWritableDatabase(), tab, prefs.getLoggedInTenantId(),
                new java.util.ArrayList<>(), prefs.getLoggedInUserId(), null);
        return tab;
    }

    /**
     * Opens the screen, switches to the Unpaid chip and waits on the given summary prefix before
     * handing the list back.
     */
    private ClosedTabsActivity unpaidList(String summaryStart) {
        ClosedTabsActivity list = Robolectric.buildActivity(ClosedTabsActivity.class).setup().get();
        chip(list, "\u23F3 Unpaid");
        await(list, summaryStart);
        return list;
    }

    /**
     * Local 101 x2 = 10,000 plus the hub sale of 25,000 gives 35,000 over 2 receipts; the credit
     * bill is counted in neither.
     */
    @Test
    public void receiptsListMergesThisTabletsAndTheHubsSales() throws Exception {
        Hub.loggedIn(app, Hub.CASHIER);
        long local = Sales.sell(app, 101, 2, "cash");
        long other = Checkout.otherDeviceSale(app, "O1", 107, 1, 25000, day(0) + " 13:05:00", 25000);
        creditBill(103, 1, "9");   // still owed: no receipt here, nor through its hub copy
        Sales.sync(app);
        ClosedTabsActivity list = Robolectric.buildActivity(ClosedTabsActivity.class).setup().get();
        await(list, "2 receipts \u00b7 UGX 35,000");

        tap(list, other);
        // A hub row opens its receipt by `cloud_tab_id`, while a local row below uses `tab_id`.
        assertEquals(other, shadowOf(list).getNextStartedActivity().getLongExtra("cloud_tab_id", -1));
        tap(list, local);
        assertEquals(local, shadowOf(list).getNextStartedActivity().getLongExtra("tab_id", -1));

        // Both sales are today's, so Yesterday is empty and shows the empty-state text; Last 7
        // days includes today and finds both again.
        chip(list, "Yesterday");
        await(list, "0 receipts");
        assertEquals("No paid receipts for this day.", ((TextView) list.findViewById(R.id.emptyText)).getText().toString());
        chip(list, "Last 7 days");
        await(list, "2 receipts");
    }

    /**
     * Both sales fall in the small hours after yesterday's date, so both belong to yesterday's
     * business day: 103 x2 = 4,000 plus 101 x1 = 5,000 gives 9,000.
     */
    @Test
    public void receiptsAreListedOnTheirBusinessDay() throws Exception {
        Hub.loggedIn(app, Hub.SUPERVISOR);
        String yesterday = day(1), smallHours = nextDate(yesterday);
        Checkout.otherDeviceSale(app, "O1", 103, 2, 2000, smallHours + " 02:10:00", 4000);   // the night shift, on the hub
        long local = Sales.openTab(app, 101, 1, null);
        // Backdates the opening so this bill's clock time also lies in the next calendar day's
        // small hours.
        exec(app, "UPDATE tabs SET opened_at = ? WHERE id = ?", smallHours + " 01:30:00", local);
        CloseTabActivity pay = Checkout.charge(local).get();
        click(Checkout.find(pay, "\uD83D\uDCC5 Record this sale on"));   // booked on the day it belongs to
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker also takes a zero-based month, hence the minus one.
        picker.updateDate(Integer.parseInt(yesterday.substring(0, 4)), Integer.parseInt(yesterday.substring(5, 7)) - 1,
                Integer.parseInt(yesterday.substring(8, 10)));
        press(picker, DatePickerDialog.BUTTON_POSITIVE);
        click(pay.findViewById(R.id.confirmButton));
        // The stored `closed_at` is the backdated opening time, not the clock at confirmation.
        assertEquals(smallHours + " 01:30:00", q(app, "SELECT closed_at FROM tabs WHERE id = ?", local));

        ClosedTabsActivity list = Robolectric.buildActivity(ClosedTabsActivity.class).setup().get();
        await(list, "0 receipts");   // today
        chip(list, "Yesterday");
        await(list, "2 receipts \u00b7 UGX 9,000");
    }

    /**
     * Three bills from three sources: a synced credit bill of 10,000, an unsynced one of 2,000 and
     * a hub-only one of 25,000 with nothing paid, which sums to 37,000.
     */
    @Test
    public void unpaidLedgerListsEveryBillStillOwed() throws Exception {
        Hub.loggedIn(app, Hub.CASHIER);
        creditBill(101, 2, "4");
        Sales.sync(app);
        creditBill(103, 1, "9");   // not synced yet
        Checkout.otherDeviceSale(app, "O1", 107, 1, 25000, day(10) + " 20:00:00", 0);

        ClosedTabsActivity list = Robolectric.buildActivity(ClosedTabsActivity.class).setup().get();
        chip(list, "\u23F3 Unpaid");
        await(list, "3 unpaid bills \u00b7 owing UGX 37,000  \u00b7");
        String rows = Sales.rows(grid(list));
        // The hub bill dated ten business days back shows the warning prefix and its age in days.
        assertTrue(rows, rows.contains("\u26A0 Table O1\n"));
        assertTrue(rows, rows.contains("10 days owing"));
        // The bill that has not synced is still listed, so the ledger reads this tablet's own
        // bills as well as the hub's.
        assertTrue(rows, rows.contains("Table 9\n"));
    }

    /**
     * The ledger starts at 10,000 owed on the synced bill; the payment must pass through the hub.
     */
    @Test
    public void creditPaymentGoesThroughTheHub() throws Exception {
        Hub.loggedIn(app, Hub.CASHIER);
        long tab = creditBill(101, 2, "4");
        Sales.sync(app);
        long cloud = cloudId(app, "tabs", tab);
        ClosedTabsActivity list = unpaidList("1 unpaid bill \u00b7 owing UGX 10,000  \u00b7");

        tap(list, "Table 4");
        pick(dialog(), "Receive payment");
        AlertDialog form = dialog();
        // The amount field is prefilled with the full balance.
        assertEquals("10000", field(form, 0).getText().toString());
        // 12,000 is more than the 10,000 owed, so it is refused with a toast and the form stays
        // open.
        field(form, 0).setText("12000");
        press(form, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Enter an amount up to UGX 10,000.", ShadowToast.getTextOfLatestToast());
        field(form, 0).setText("4000");
        // The mode spinner is taken as the second child of the amount field's parent, so this
        // depends on the form's layout.
        Spinner mode = (Spinner) ((android.view.ViewGroup) field(form, 0).getParent()).getChildAt(1);
        mode.setSelection(3);   // Card
        press(form, AlertDialog.BUTTON_POSITIVE);
        // A card payment needs a reference; switching back to cash with the same 4,000 is
        // accepted.
        assertEquals("Enter the transaction reference.", ShadowToast.getTextOfLatestToast());
        mode.setSelection(0);   // Cash
        press(form, AlertDialog.BUTTON_POSITIVE);

        // 10,000 - 4,000 leaves 6,000, and the list reloads to show it.
        await(list, "1 unpaid bill \u00b7 owing UGX 6,000  \u00b7");
        assertEquals("Received UGX 4,000 - still owes UGX 6,000.", ShadowToast.getTextOfLatestToast());
        assertEquals("4000.0 synced", q(app, "SELECT p.amount || ' ' || s.status FROM payments p JOIN sync_state s"
                + " ON s.local_table = 'payments' AND s.local_id = p.id WHERE p.tab_id = ?", tab));
        // The hub's unpaid report agrees, finding the bill by its hub id and reading a balance of
        // 6,000.
        assertEquals(6000, Checkout.row(report(app, "unpaid", null, null).getJSONArray("bills"), "tab_id", cloud)
                .getDouble("balance"), 0.001);
    }

    /**
     * Points the prefs at a dead port while paying, then restores the URL and syncs.
     */
    @Test
    public void creditPaymentOfflineIsKeptAndSentOnTheNextSync() throws Exception {
        Hub.loggedIn(app, Hub.CASHIER);
        long tab = creditBill(101, 2, "4");
        Sales.sync(app);
        long cloud = cloudId(app, "tabs", tab);
        ClosedTabsActivity list = unpaidList("1 unpaid bill");

        Prefs prefs = new Prefs(app);
        String url = prefs.getCloudUrl();
        // Binding port 0 gets a free port; closing the socket leaves nothing listening there, so
        // connections are refused.
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        closed.close();
        prefs.saveConnectionDetails("http://127.0.0.1:" + closed.getLocalPort(), prefs.getTenantSlug(), prefs.getSecret());
        tap(list, "Table 4");
        pick(dialog(), "Receive payment");
        press(dialog(), AlertDialog.BUTTON_POSITIVE);   // the whole 10,000 in cash
        // The toast shows even though the hub could not be reached.
        Hub.await("the local payment", () -> ShadowToast.showedToast("Received UGX 10,000 - fully paid."));
        // The payment is stored locally with its sync state still pending.
        assertEquals("10000.0 pending", q(app, "SELECT p.amount || ' ' || s.status FROM payments p JOIN sync_state s"
                + " ON s.local_table = 'payments' AND s.local_id = p.id WHERE p.tab_id = ?", tab));
        // The ledger already counts the bill as paid from the local payment.
        assertTrue(summary(list), summary(list).startsWith("0 unpaid bills"));

        prefs.saveConnectionDetails(url, prefs.getTenantSlug(), prefs.getSecret());
        Sales.sync(app);
        // After the sync the bill has left the hub's unpaid report, and today's closed-tabs report
        // shows the full 10,000 paid.
        assertNull(Checkout.row(report(app, "unpaid", null, null).getJSONArray("bills"), "tab_id", cloud));
        assertEquals(10000, Checkout.row(report(app, "closed_tabs", day(0), day(0)).getJSONArray("tabs"), "id", cloud)
                .getDouble("paid"), 0.001);
    }

    /**
     * A local bill of 10,000 and a hub bill of 25,000, two days old, are listed together as 35,000
     * owed.
     */
    @Test
    public void unpaidBillOpensItsReceipt() throws Exception {
        Hub.loggedIn(app, Hub.CASHIER);
        long tab = creditBill(101, 2, "4");
        long other = Checkout.otherDeviceSale(app, "O1", 107, 1, 25000, day(2) + " 20:00:00", 0);
        ClosedTabsActivity list = unpaidList("2 unpaid bills \u00b7 owing UGX 35,000  \u00b7");

        tap(list, "Table 4");
        pick(dialog(), "View the bill");
        assertEquals(tab, shadowOf(list).getNextStartedActivity().getLongExtra("tab_id", -1));
        tap(list, "Table O1");
        pick(dialog(), "View the bill");
        Intent cloudBill = shadowOf(list).getNextStartedActivity();
        assertEquals(other, cloudBill.getLongExtra("cloud_tab_id", -1));
        // Builds the receipt screen from the captured intent, so it loads the hub bill by its hub
        // id.
        ReceiptActivity receipt = Robolectric.buildActivity(ReceiptActivity.class, cloudBill).setup().get();
        // The print button is enabled once the bill has loaded, so the wait is on that before the
        // page content is checked.
        Hub.await("the bill", () -> receipt.findViewById(R.id.printButton).isEnabled());
        assertTrue(shadowOf((android.webkit.WebView) receipt.findViewById(R.id.receiptWebView))
                .getLastLoadDataWithBaseURL().data.contains("Grilled tilapia"));
    }
}
