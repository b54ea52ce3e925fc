/*
 * Exercises the payment screen for a tab of two items totalling 10,000, opened through
 * Sales.openTab and reached with Checkout.charge while one hub serves the whole class. Each test
 * chooses modes, amounts, discounts, tags or a date on the screen and confirms. It then reads the
 * tabs and payments rows locally through q and, where the hub matters, syncs and checks the hub's
 * reports. Discounts and closing on the house go through the supervisor/manager prompt, answered
 * by approve. The last two tests show that a supervisor can book a left-over tab on the day it was
 * opened, and that a cashier is not offered this.
 */
package com.briralor.cashier;

import static com.briralor.cashier.testing.Checkout.approve;
import static com.briralor.cashier.testing.Checkout.click;
import static com.briralor.cashier.testing.Checkout.cloudId;
import static com.briralor.cashier.testing.Checkout.dialog;
import static com.briralor.cashier.testing.Checkout.exec;
import static com.briralor.cashier.testing.Checkout.field;
import static com.briralor.cashier.testing.Checkout.find;
import static com.briralor.cashier.testing.Checkout.hubTab;
import static com.briralor.cashier.testing.Checkout.pick;
import static com.briralor.cashier.testing.Checkout.press;
import static com.briralor.cashier.testing.Checkout.q;
import static com.briralor.cashier.testing.Checkout.report;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.briralor.cashier.testing.Checkout;
import com.briralor.cashier.testing.Hub;
import com.briralor.cashier.testing.Sales;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** Jobs 38-45: taking payment, split, credit, discount, on the house, tags and back-dating. */
@RunWith(RobolectricTestRunner.class)
public class CloseTabActivityTest {

    /**
     * The Robolectric application context, used by every database and hub helper below.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @BeforeClass public static void startHub() { Hub.start(); }

    @AfterClass public static void stopHub() { Hub.stop(); }

    /** A tab of two Nile Special (10,000) and its payment screen, reached from the tab screen. */
    private ActivityController<CloseTabActivity> tenThousandTab(String[] who) {
        Hub.loggedIn(app, who);
        // Logging in first makes the chosen account both opener and payer; product 101 at quantity
        // 2 gives the 10,000 total asserted in the tests.
        return Checkout.charge(Sales.openTab(app, 101, 2, null));
    }

    /**
     * Returns -1 when the intent carries no tab_id.
     */
    private static long tabOf(CloseTabActivity pay) { return pay.getIntent().getLongExtra("tab_id", -1); }

    private static String text(CloseTabActivity pay, int id) { return ((TextView) pay.findViewById(id)).getText().toString(); }

    private static void amount(CloseTabActivity pay, String v) { ((EditText) pay.findViewById(R.id.amountPaidInput)).setText(v); }

    private static void confirm(CloseTabActivity pay) { click(pay.findViewById(R.id.confirmButton)); }

    @Test
    public void completeSaleGivesChangeAndReachesTheHub() throws Exception {
        CloseTabActivity pay = tenThousandTab(Hub.CASHIER).get();
        long tab = tabOf(pay);
        String today = BusinessDay.today(app);
        // The hub's collected total is read before the sale, so the later check adds exactly
        // 10,000 whatever other tests already booked today.
        double collectedBefore = report(app, "cashier", today, today).getDouble("collected");

        // Uganda's modes
        for (String m : new String[]{"Cash", "MTN MoMo", "Airtel Money", "Card"}) find(pay, m);
        // Only the configured modes appear; a mode that is not configured for this venue is
        // absent.
        assertNull(Checkout.find(pay.getWindow().getDecorView(), "M-Pesa"));
        assertEquals("UGX 10,000", text(pay, R.id.totalDueText));

        click(find(pay, "Card"));
        ((EditText) pay.findViewById(R.id.referenceInput)).setText("CRD-991");
        // Switching from card to cash drops the card reference, so the payment row stores none and
        // the query prints '-'.
        click(find(pay, "Cash"));     // cash takes no reference: the one typed for the card is not kept
        // The quick-cash button sets 20,000 received; 20,000 − 10,000 = 10,000 change.
        click(find(pay, "20,000"));   // quick cash
        assertEquals("Change to give: UGX 10,000", text(pay, R.id.changeText));
        confirm(pay);

        assertEquals("Sale complete - give UGX 10,000 change.", ShadowToast.getTextOfLatestToast());
        assertEquals("closed", q(app, "SELECT status FROM tabs WHERE id = ?", tab));
        // group_concat joins every payment of the tab into one string; the amount column prints as
        // 10000.0.
        assertEquals("cash 10000.0 -", q(app, "SELECT group_concat(mode || ' ' || amount || ' ' || COALESCE(reference, '-')) FROM payments WHERE tab_id = ?", tab));
        // A fully paid tab gets credit_settled_at set.
        assertNotNull(q(app, "SELECT credit_settled_at FROM tabs WHERE id = ?", tab));
        // Started activities come back most recent first: the receipt, then the tabs list it
        // returns to.
        Intent receipt = shadowOf(pay).getNextStartedActivity();   // the latest first: the receipt over the tabs list
        assertEquals(ReceiptActivity.class.getName(), receipt.getComponent().getClassName());
        assertEquals(tab, receipt.getLongExtra("tab_id", -1));
        assertEquals(TabsActivity.class.getName(), shadowOf(pay).getNextStartedActivity().getComponent().getClassName());

        Sales.sync(app);
        // cloudId maps the local tab id to the id the hub gave it during sync.
        long cloud = cloudId(app, "tabs", tab);
        JSONObject listed = Checkout.row(report(app, "closed_tabs", today, today).getJSONArray("tabs"), "id", cloud);
        assertEquals(10000, listed.getDouble("paid"), 0.001);
        // The collected total grows by exactly the 10,000 received, not by the 20,000 handed over.
        assertEquals(collectedBefore + 10000, report(app, "cashier", today, today).getDouble("collected"), 0.001);
    }

    @Test
    public void paymentErrorsStopTheSale() {
        CloseTabActivity pay = tenThousandTab(Hub.CASHIER).get();
        long tab = tabOf(pay);

        // An empty amount stops the sale with a toast before anything is saved.
        amount(pay, "");
        confirm(pay);
        assertEquals("Enter the amount received.", ShadowToast.getTextOfLatestToast());

        click(find(pay, "Card"));
        amount(pay, "10000");
        confirm(pay);
        // Card requires a reference before it can be confirmed.
        assertEquals("Enter the Card transaction reference.", ShadowToast.getTextOfLatestToast());

        ((EditText) pay.findViewById(R.id.referenceInput)).setText("C-1");
        amount(pay, "12000");
        // With a card, the excess shows as more than the bill rather than as change, and
        // confirming is refused.
        assertEquals("UGX 2,000 more than the bill", text(pay, R.id.changeText));
        confirm(pay);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("That adds up to UGX 2,000 more than the bill."));

        // None of the refused attempts changed the tab or wrote a payment.
        assertEquals("open", q(app, "SELECT status FROM tabs WHERE id = ?", tab));
        assertEquals("0", q(app, "SELECT COUNT(*) FROM payments WHERE tab_id = ?", tab));
        // The Up arrow leaves the payment screen without paying.
        assertTrue(shadowOf(pay).clickMenuItem(android.R.id.home));
        // The home item finishes the screen, leaving the tab open.
        assertTrue(pay.isFinishing());
    }

    @Test
    public void partPaymentLeavesTheRestOnCredit() {
        CloseTabActivity pay = tenThousandTab(Hub.CASHIER).get();
        long tab = tabOf(pay);
        // The reference is optional for this mobile-money mode, so confirming with none works.
        click(find(pay, "MTN MoMo"));   // the reference is optional for MoMo
        amount(pay, "4000");
        // 10,000 − 4,000 leaves 6,000 on credit.
        assertEquals("UGX 6,000 left on credit", text(pay, R.id.changeText));
        confirm(pay);

        assertEquals("momo 4000.0", q(app, "SELECT group_concat(mode || ' ' || amount) FROM payments WHERE tab_id = ?", tab));
        // credit_due_at set and credit_settled_at empty mark the tab as owing.
        assertNotNull(q(app, "SELECT credit_due_at FROM tabs WHERE id = ?", tab));
        assertNull(q(app, "SELECT credit_settled_at FROM tabs WHERE id = ?", tab));
    }

    @Test
    public void splitPaymentTakesTheChangeOffTheCash() {
        CloseTabActivity pay = tenThousandTab(Hub.CASHIER).get();
        long tab = tabOf(pay);
        click(find(pay, "Airtel Money"));
        amount(pay, "6000");
        click(pay.findViewById(R.id.addSplitButton));

        android.view.ViewGroup split = pay.findViewById(R.id.splitContainer);
        // The new split line is found by its prefilled text: 10,000 − 6,000 = 4,000 still owed.
        EditText splitAmount = (EditText) Checkout.find(split, "4000");   // pre-filled with what is left
        assertNotNull(splitAmount);
        // The split row's mode spinner is its first child.
        Spinner splitMode = (Spinner) ((android.view.ViewGroup) splitAmount.getParent()).getChildAt(0);
        assertEquals("Cash", splitMode.getSelectedItem());   // the first mode not used yet
        splitAmount.setText("5000");
        // 6,000 + 5,000 = 11,000 received, so 1,000 change; it comes off the cash line, which is
        // stored as 4,000.
        assertEquals("Change to give: UGX 1,000", text(pay, R.id.changeText));
        confirm(pay);

        assertEquals("airtel 6000.0, cash 4000.0", q(app,
                "SELECT group_concat(mode || ' ' || amount, ', ') FROM (SELECT * FROM payments WHERE tab_id = ? ORDER BY id)", tab));
        assertNotNull(q(app, "SELECT credit_settled_at FROM tabs WHERE id = ?", tab));
    }

    @Test
    public void closeOnCreditTakesNoPayment() throws Exception {
        CloseTabActivity pay = tenThousandTab(Hub.CASHIER).get();
        long tab = tabOf(pay);
        // Ticking the credit box relabels the confirm button.
        click(pay.findViewById(R.id.isDebtCheckbox));
        assertEquals("Close tab on credit", text(pay, R.id.confirmButton));
        confirm(pay);

        assertEquals("0", q(app, "SELECT COUNT(*) FROM payments WHERE tab_id = ?", tab));
        assertNotNull(q(app, "SELECT credit_due_at FROM tabs WHERE id = ?", tab));
        Sales.sync(app);
        // After sync, the tab is listed among the hub's unpaid bills under its hub id.
        assertNotNull(Checkout.row(report(app, "unpaid", null, null).getJSONArray("bills"), "tab_id",
                cloudId(app, "tabs", tab)));
    }

    @Test
    public void discountNeedsApprovalAndCanBeRemoved() throws Exception {
        ActivityController<CloseTabActivity> screen = tenThousandTab(Hub.CASHIER);
        long tab = tabOf(screen.get());
        // The tab already has a hub id because it was pushed while the tab screen was open.
        long cloud = cloudId(app, "tabs", tab);   // pushed while the tab screen was open

        click(screen.get().findViewById(R.id.discountButton));
        AlertDialog sheet = dialog();
        click(Checkout.find(sheet.getWindow().getDecorView(), "10%"));
        // 10% of 10,000 is 1,000, which leaves a new total of 9,000.
        assertNotNull(Checkout.find(sheet.getWindow().getDecorView(), "UGX 1,000 off  \u2192  new total UGX 9,000"));
        // Field 1 of the discount sheet is the reason and field 0 the value.
        field(sheet, 1).setText("Regular customer");
        press(sheet, AlertDialog.BUTTON_POSITIVE);
        // The supervisor (id 11) approves, and the tab records that id as discount_by.
        approve(Hub.SUPERVISOR);

        CloseTabActivity pay = screen.get();
        assertEquals("UGX 9,000", text(pay, R.id.totalDueText));
        // The amount received is refilled with the new total owed.
        assertEquals("9000", text(pay, R.id.amountPaidInput));   // the amount received follows what is owed
        assertEquals("\uD83C\uDFF7\uFE0F 10% off (-UGX 1,000) \u00B7 Regular customer", text(pay, R.id.discountInfoText));
        assertEquals("percent 10.0 11", q(app, "SELECT discount_type || ' ' || discount_value || ' ' || discount_by FROM tabs WHERE id = ?", tab));

        click(pay.findViewById(R.id.discountButton));
        // The neutral button removes the discount; removal also needs approval, given here by the
        // manager.
        press(dialog(), AlertDialog.BUTTON_NEUTRAL);   // Remove discount
        approve(Hub.MANAGER);
        assertEquals("UGX 10,000", text(screen.get(), R.id.totalDueText));
        assertNull(q(app, "SELECT discount_type FROM tabs WHERE id = ?", tab));

        click(screen.get().findViewById(R.id.discountButton));
        AlertDialog again = dialog();
        // Switches the sheet to a fixed amount; 2,500 off leaves 7,500, which becomes the
        // prefilled amount.
        click(Checkout.find(again.getWindow().getDecorView(), "Amount"));
        field(again, 0).setText("2500");
        field(again, 1).setText("Complaint");
        press(again, AlertDialog.BUTTON_POSITIVE);
        approve(Hub.SUPERVISOR);
        confirm(screen.get());   // pre-filled with the 7,500 now due
        assertEquals("cash 7500.0", q(app, "SELECT group_concat(mode || ' ' || amount) FROM payments WHERE tab_id = ?", tab));

        Sales.sync(app);
        JSONObject onHub = hubTab(app, cloud);
        // The hub gets both the discount and the reduced total.
        assertEquals(2500, onHub.getDouble("discount_amount"), 0.001);
        assertEquals(7500, onHub.getDouble("total_amount"), 0.001);
        assertEquals("closed", onHub.getString("status"));
    }

    @Test
    public void discountIsRefusedWhenOutOfBoundsOrNotApproved() {
        CloseTabActivity pay = tenThousandTab(Hub.CASHIER).get();
        long tab = tabOf(pay);
        click(pay.findViewById(R.id.discountButton));
        AlertDialog sheet = dialog();
        EditText value = field(sheet, 0), reason = field(sheet, 1);

        value.setText("150");
        press(sheet, AlertDialog.BUTTON_POSITIVE);
        // A percentage above 100 is refused on the value field.
        assertEquals("At most 100%", value.getError());
        click(Checkout.find(sheet.getWindow().getDecorView(), "Amount"));
        value.setText("10001");
        press(sheet, AlertDialog.BUTTON_POSITIVE);
        // An amount above the 10,000 item total is refused, but 10,000 itself passes this check.
        assertEquals("More than the items", value.getError());
        value.setText("10000");
        press(sheet, AlertDialog.BUTTON_POSITIVE);
        // A reason is required.
        assertEquals("Say why", reason.getError());
        reason.setText("Owner's friend");
        press(sheet, AlertDialog.BUTTON_POSITIVE);
        // The supervisor's username with a wrong password is refused.
        approve(new String[]{Hub.SUPERVISOR[0], "wrong"});

        assertEquals("That supervisor/manager username or password is wrong.", ShadowToast.getTextOfLatestToast());
        assertNull(q(app, "SELECT discount_type FROM tabs WHERE id = ?", tab));
        // After the refusal the tab has no discount and its total is unchanged.
        assertEquals("10000", q(app, "SELECT total_amount FROM tabs WHERE id = ?", tab));
    }

    @Test
    public void onTheHouseClosesWithoutPaymentAfterApproval() throws Exception {
        CloseTabActivity pay = tenThousandTab(Hub.CASHIER).get();
        long tab = tabOf(pay);
        click(pay.findViewById(R.id.onTheHouseButton));
        AlertDialog ask = dialog();
        field(ask, 0).setText("Owner, entertaining suppliers");
        press(ask, AlertDialog.BUTTON_POSITIVE);
        // Closing on the house needs a reason and then supervisor approval.
        approve(Hub.SUPERVISOR);

        assertEquals("Closed on the house.", ShadowToast.getTextOfLatestToast());
        // The tab is closed with the reason and the approver's id 11.
        assertEquals("closed Owner, entertaining suppliers 11", q(app,
                "SELECT status || ' ' || complimentary_reason || ' ' || complimentary_by FROM tabs WHERE id = ?", tab));
        // No payment rows are written for a complimentary close.
        assertEquals("0", q(app, "SELECT COUNT(*) FROM payments WHERE tab_id = ?", tab));
        Intent receipt = shadowOf(pay).getNextStartedActivity();
        assertEquals(ReceiptActivity.class.getName(), receipt.getComponent().getClassName());
        assertEquals(tab, receipt.getLongExtra("tab_id", -1));

        Sales.sync(app);
        String today = BusinessDay.today(app);
        JSONObject comp = report(app, "cashier", today, today).getJSONObject("complimentary");
        // After sync, the tab appears in the complimentary section of the hub's cashier report.
        assertNotNull(Checkout.row(comp.getJSONArray("tabs"), "id", cloudId(app, "tabs", tab)));
    }

    @Test
    public void tagsTheWaiterAndWasher() throws Exception {
        CloseTabActivity pay = tenThousandTab(Hub.CASHIER).get();
        long tab = tabOf(pay);
        TextView waiter = pay.findViewById(R.id.waiterPickText), washer = pay.findViewById(R.id.washerPickText);
        assertEquals("Waiter: tap to choose", waiter.getText().toString());

        click(waiter);
        // pick chooses a staff name from the list dialog.
        pick(dialog(), "Grace");
        click(washer);
        pick(dialog(), "Peter");
        assertEquals("Waiter: Grace", waiter.getText().toString());
        assertEquals("Washed by: Peter", washer.getText().toString());
        // The chosen staff ids, 2 for the waiter and 1 for the washer, are stored on the tab.
        assertEquals("2 1", q(app, "SELECT tagged_waiter_id || ' ' || tagged_washer_id FROM tabs WHERE id = ?", tab));

        confirm(pay);
        Sales.sync(app);
        // Posting the tab's hub id as known returns that tab, so its tags can be read back from
        // the hub.
        JSONObject poll = com.briralor.cashier.sync.SyncManager.hubPost(app, "hub_tabs_sync.php",
                new JSONObject().put("known", new org.json.JSONArray().put(cloudId(app, "tabs", tab)))).data;
        JSONObject onHub = Checkout.row(poll.getJSONArray("tabs"), "id", cloudId(app, "tabs", tab));
        assertEquals(2, onHub.getLong("tagged_waiter_id"));
        assertEquals(1, onHub.getLong("tagged_washer_id"));
    }

    @Test
    public void supervisorBooksALeftOverTabOnTheDayItWasOpened() throws Exception {
        // Only a supervisor session is offered the record-on date.
        Hub.loggedIn(app, Hub.SUPERVISOR);
        long tab = Sales.openTab(app, 101, 2, null);
        Calendar yesterday = BusinessDay.todayCalendar(app);
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        String day = BusinessDay.format(yesterday.getTime());
        // The opening time is moved to 21:15 on the previous business day, as for a tab left open
        // overnight.
        exec(app, "UPDATE tabs SET opened_at = ? WHERE id = ?", day + " 21:15:00", tab);   // left open overnight

        CloseTabActivity pay = Checkout.charge(tab).get();
        // The opened-on notice appears because opened_at falls on an earlier business day.
        find(pay, "This tab was opened on ");
        click(find(pay, "\uD83D\uDCC5 Record this sale on: today"));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The date picker is set to yesterday and confirmed.
        picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        press(picker, DatePickerDialog.BUTTON_POSITIVE);
        find(pay, "\uD83D\uDCC5 Record this sale on: " + new java.text.SimpleDateFormat("EEE d MMM yyyy",
                java.util.Locale.US).format(yesterday.getTime()));
        confirm(pay);

        String closedAt = q(app, "SELECT closed_at FROM tabs WHERE id = ?", tab);
        // The same SQL expression puts closed_at on yesterday's business day.
        assertEquals(day, q(app, "SELECT " + BusinessDay.sqlDate(app, "?"), closedAt));
        // The close is not stamped before the 21:15 opening.
        assertTrue(closedAt.compareTo(day + " 21:15:00") >= 0);
        // The payment carries the same backdated stamp as the close.
        assertEquals(closedAt, q(app, "SELECT paid_at FROM payments WHERE tab_id = ?", tab));
        // Backdating is logged as a tab_backdated activity event.
        assertNotNull(q(app, "SELECT 1 FROM activity_events WHERE action = 'tab_backdated'"));

        Sales.sync(app);
        JSONObject listed = Checkout.row(report(app, "closed_tabs", day, day).getJSONArray("tabs"), "id",
                cloudId(app, "tabs", tab));
        assertEquals(closedAt, listed.getString("closed_at"));
        // At least 10,000, since other sales may also be booked on that day on the hub.
        assertTrue(report(app, "cashier", day, day).getDouble("collected") >= 10000);
    }

    @Test
    public void cashiersCannotBackdate() {
        CloseTabActivity pay = tenThousandTab(Hub.CASHIER).get();
        // A cashier's screen has no record-on date control at all.
        assertNull(Checkout.find(pay.getWindow().getDecorView(), "\uD83D\uDCC5 Record this sale on"));
    }
}
