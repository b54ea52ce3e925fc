/*
 * Checks the receipt screen, which renders a tab as HTML in a WebView, for three cases: a local
 * open tab printed as a bill, the same tab after part payment, and a tab that exists only on the
 * hub and is opened by its cloud id. It also drives the reversal dialog, which needs a reason, a
 * supervisor's or manager's credentials and a sale that has been synced. One hub serves every test
 * in the class, and each test logs a cashier in and makes its own sales.
 */
package com.briralor.cashier;

import static com.briralor.cashier.testing.Checkout.click;
import static com.briralor.cashier.testing.Checkout.cloudId;
import static com.briralor.cashier.testing.Checkout.dialog;
import static com.briralor.cashier.testing.Checkout.field;
import static com.briralor.cashier.testing.Checkout.hubTab;
import static com.briralor.cashier.testing.Checkout.press;
import static com.briralor.cashier.testing.Checkout.q;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.briralor.cashier.testing.Checkout;
import com.briralor.cashier.testing.Hub;
import com.briralor.cashier.testing.Sales;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 46 and 49: the receipt / bill of a local and of a cloud-only tab, and reversing a sale. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @BeforeClass public static void startHub() { Hub.start(); }

    @AfterClass public static void stopHub() { Hub.stop(); }

    /**
     * Reads the HTML last passed to the WebView through loadDataWithBaseURL, which is how page
     * content is checked.
     */
    private static String html(Activity receipt) {
        return shadowOf((WebView) receipt.findViewById(R.id.receiptWebView)).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Asserts the intent targets the receipt screen before building from it, so a wrong navigation
     * fails here.
     */
    private static ReceiptActivity open(Intent started) {
        assertEquals(ReceiptActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(ReceiptActivity.class, started).setup().get();
    }

    @Test
    public void billOfAnOpenTabThenReceiptOfThePartPaidSale() {
        Hub.loggedIn(app, Hub.CASHIER);
        long tab = Sales.openTab(app, 101, 2, null);
        // The tab screen is opened by tab_id, and its start-up sync is left to finish before print
        // is pressed.
        Activity detail = Robolectric.buildActivity(TabDetailActivity.class, new Intent().putExtra("tab_id", tab)).setup().get();
        Hub.awaitSyncIdle();
        click(detail.findViewById(R.id.printBillButton));
        ReceiptActivity bill = open(shadowOf(detail).getNextStartedActivity());
        assertTrue(html(bill).contains("UNPAID &mdash; BILL, NOT A RECEIPT"));
        assertTrue(html(bill).contains("Bill / Tab #</span><span>#" + tab));
        // A bill of an unpaid tab has no sale to reverse, so the reverse button is hidden.
        assertEquals(View.GONE, bill.findViewById(R.id.reverseButton).getVisibility());

        // Paying 4,000 against the 10,000 for two items leaves 6,000, shown as a credit balance;
        // amounts print with thousands separators.
        CloseTabActivity pay = Checkout.charge(tab).get();
        ((EditText) pay.findViewById(R.id.amountPaidInput)).setText("4000");
        click(pay.findViewById(R.id.confirmButton));
        String receipt = html(open(shadowOf(pay).getNextStartedActivity()));
        assertTrue(receipt.contains("Receipt / Tab #"));
        assertTrue(receipt.contains("<td>Nile Special</td><td class='num'>2</td><td class='num'>10,000</td>"));
        assertTrue(receipt.contains("<span>Cash</span><span>4,000</span>"));
        assertTrue(receipt.contains("<span>Balance (credit)</span><span>6,000</span>"));
    }

    @Test
    public void receiptOfATabOnlyOnTheHub() throws Exception {
        Hub.loggedIn(app, Hub.CASHIER);
        long cloud = Checkout.otherDeviceSale(app, "O1", 107, 1, 25000, BusinessDay.today(app) + " 13:05:00", 25000);
        ReceiptActivity receipt = open(new Intent(app, ReceiptActivity.class).putExtra("cloud_tab_id", cloud));
        // The hub tab loads in the background, and the print button becoming enabled is the sign
        // the test waits for before reading the page.
        Hub.await("the tab detail", () -> receipt.findViewById(R.id.printButton).isEnabled());
        String page = html(receipt);
        assertTrue(page.contains("Receipt / Tab #</span><span>#" + cloud));
        assertTrue(page.contains("<td>Grilled tilapia</td><td class='num'>1</td><td class='num'>25,000</td>"));
        assertTrue(page.contains("Thank you for your business!"));
        // Unlike the bill, the receipt of a paid hub tab offers reversal.
        assertEquals(View.VISIBLE, receipt.findViewById(R.id.reverseButton).getVisibility());

        // An id the hub does not know makes the screen show a toast and finish.
        ReceiptActivity missing = open(new Intent(app, ReceiptActivity.class).putExtra("cloud_tab_id", 999999L));
        Hub.await("the refusal", missing::isFinishing);
        assertEquals("Tab #999999 is not on the hub.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Fills the dialog's three fields in order: the reason, then the approver's two credentials in
     * the same order that login takes them. It then presses the positive button.
     */
    private static void reverse(ReceiptActivity receipt, String reason, String[] approver) {
        click(receipt.findViewById(R.id.reverseButton));
        AlertDialog form = dialog();
        field(form, 0).setText(reason);
        field(form, 1).setText(approver[0]);
        field(form, 2).setText(approver[1]);
        press(form, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void supervisorReversesASyncedSale() throws Exception {
        Hub.loggedIn(app, Hub.CASHIER);
        long tab = Sales.sell(app, 101, 2, "cash");
        Sales.sync(app);
        long cloud = cloudId(app, "tabs", tab);
        ReceiptActivity receipt = open(new Intent(app, ReceiptActivity.class).putExtra("tab_id", tab));

        // The cashier's own credentials are refused. The reverse button turning enabled again
        // marks the end of the attempt, and a dialog then holds the refusal.
        reverse(receipt, "Rang 2 Nile instead of 1", new String[]{Hub.CASHIER[0], Hub.CASHIER[1]});
        Hub.await("the refusal", () -> receipt.findViewById(R.id.reverseButton).isEnabled());
        assertEquals("Only a supervisor or manager can approve a reversal.",
                shadowOf(dialog()).getMessage().toString());

        // With supervisor approval the screen moves on to the tab's detail. The local tab is open
        // again and its payments are gone.
        reverse(receipt, "Rang 2 Nile instead of 1", Hub.SUPERVISOR);
        Hub.await("the tab screen", () -> shadowOf(receipt).peekNextStartedActivity() != null);
        Intent next = shadowOf(receipt).getNextStartedActivity();
        assertEquals(TabDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(tab, next.getLongExtra("tab_id", -1));
        assertEquals("open", q(app, "SELECT status FROM tabs WHERE id = ?", tab));
        assertEquals("0", q(app, "SELECT COUNT(*) FROM payments WHERE tab_id = ?", tab));

        // The hub copy is reopened too, with an empty payments list.
        JSONObject onHub = hubTab(app, cloud);
        assertEquals("open", onHub.getString("status"));
        assertEquals(0, com.briralor.cashier.sync.SyncManager.fetchTabDetail(app, cloud).data
                .getJSONArray("payments").length());
    }

    @Test
    public void aSaleNotYetSyncedCannotBeReversed() {
        Hub.loggedIn(app, Hub.CASHIER);
        long tab = Sales.sell(app, 101, 1, "cash");
        // This sale was never synced, so the reverse button only shows a notice and the tab stays
        // closed.
        ReceiptActivity receipt = open(new Intent(app, ReceiptActivity.class).putExtra("tab_id", tab));
        click(receipt.findViewById(R.id.reverseButton));
        assertEquals("Not synced yet", shadowOf(dialog()).getTitle().toString());
        assertEquals("closed", q(app, "SELECT status FROM tabs WHERE id = ?", tab));
        assertTrue(shadowOf(receipt).clickMenuItem(android.R.id.home));   // Up closes the receipt
        assertTrue(receipt.isFinishing());
    }
}
