/*
 * Drives the tab screen end to end: each test opens a fresh sale from the tabs grid through
 * SalesFlow, sells through its tiles, dialogs and buttons, then checks the cart lines, local
 * SQLite rows and the hub's copy of the tab. The hub runs once for the class; before each test the
 * cashier signs in again, and after it the test waits for sync to go idle so pending uploads do
 * not carry into the next test. Work another tablet would do is simulated with
 * SalesFlow.otherDevice calls to hub endpoints, followed by a sync that pulls the changes in. Most
 * selling tests end with SalesFlow.assertRoundTrip on the tab's id.
 */
package com.briralor.cashier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.briralor.cashier.db.CashierDbHelper;
import com.briralor.cashier.sync.Prefs;
import com.briralor.cashier.sync.SyncManager;
import com.briralor.cashier.testing.Checkout;
import com.briralor.cashier.testing.Hub;
import com.briralor.cashier.testing.Sales;
import com.briralor.cashier.testing.SalesFlow;
import com.briralor.cashier.testing.Users;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Jobs 20-37: selling on a tab's screen, reached from the tabs grid, as a cashier (SUP where said). */
@RunWith(RobolectricTestRunner.class)
public class TabDetailActivityTest {

    /**
     * Tile names as the test catalogue shows them; lookups by these strings fail if a product is
     * renamed.
     */
    private static final String NILE = "Nile Special", CLUB = "Club Pilsener", COKE = "Coca-Cola 500ml",
            MASSAGE = "Full body massage (60 min)", SAUNA = "Sauna session";

    private Context ctx;

    @BeforeClass public static void startHub() { Hub.start(); }
    @AfterClass public static void stopHub() { Hub.stop(); }

    @Before public void login() {
        ctx = RuntimeEnvironment.getApplication();
        Hub.loggedIn(ctx, Hub.CASHIER);
    }

    /**
     * Waiting here lets the last test's uploads finish before the next test signs in.
     */
    @After public void idle() { Hub.awaitSyncIdle(); }

    /**
     * Every test starts from a new sale on the tabs screen, and takeaway true opens it as a
     * takeaway tab.
     */
    private static TabDetailActivity sale(boolean takeaway) {
        return SalesFlow.newSale(SalesFlow.tabs(), "", takeaway);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Department and category chips are matched by their view tag, not by visible label, and a
     * missing tag fails the test.
     */
    private static void clickTag(LinearLayout strip, String tag) {
        for (int i = 0; i < strip.getChildCount(); i++) {
            if (tag.equals(strip.getChildAt(i).getTag())) { Checkout.click(strip.getChildAt(i)); return; }
        }
        throw new AssertionError("no tab " + tag);
    }

    /**
     * Picks the option with this label in the latest dialog, then waits for the sync the choice
     * starts so the line is on the hub before the next step.
     */
    private static void choose(String label) {
        AlertDialog d = Checkout.dialog();
        Checkout.click(Checkout.find(d.getWindow().getDecorView(), label));
        Hub.awaitSyncIdle();
    }

    /** Job 20: departments, categories and the search box (name or barcode) scope the tiles. */
    @Test
    public void browseByDepartmentCategoryAndSearch() {
        TabDetailActivity a = sale(false);
        LinearLayout depts = a.findViewById(R.id.deptTabsContainer);
        // Eight department chips, and the unfiltered grid begins with the two beers, a spirit and
        // COKE in that order.
        assertEquals(8, depts.getChildCount());
        assertTrue(SalesFlow.tiles(a).startsWith("Club Pilsener, Nile Special, Waragi tot, Coca-Cola 500ml"));
        clickTag(a.findViewById(R.id.categoryTabsContainer), "Soft drinks");
        assertEquals(COKE, SalesFlow.tiles(a));
        clickTag(depts, "wellness");
        assertEquals(MASSAGE + ", " + SAUNA, SalesFlow.tiles(a));
        // Search matches a full barcode, and it matches names without regard to case, since "WATER
        // 1l" finds the 1L product.
        SalesFlow.search(a, "6001067000012");
        assertEquals("Toothpaste", SalesFlow.tiles(a));
        SalesFlow.search(a, "WATER 1l");
        assertEquals("Mineral water 1L", SalesFlow.tiles(a));
    }

    /** Job 21: a tap on a takeaway tab adds the item with its packaging; the tile counts it. */
    @Test
    public void tapAddsWithTakeawayPackaging() throws Exception {
        TabDetailActivity a = sale(true);
        SalesFlow.tap(a, "Rolex");             // a shop till asks quantity and price on each tap
        SalesFlow.add("1", "");
        assertEquals("Rolex x1 = UGX 6,500\n", SalesFlow.lines(a));
        assertEquals("UGX 6,500", text(a, R.id.totalText));
        android.widget.GridView grid = a.findViewById(R.id.productGrid);
        // Building the first tile from the grid's adapter reads its quantity badge, which shows 1
        // after one add.
        assertEquals("1", ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.tileQtyBadge)).getText().toString());
        SalesFlow.assertRoundTrip(ctx, SalesFlow.tabId(a));
    }

    /** Job 22: the options dialog takes a quantity, an agreed price and a bucket; bad input adds nothing. */
    @Test
    public void addWithOptionsAndItsErrors() throws Exception {
        TabDetailActivity a = sale(false);
        SalesFlow.hold(a, NILE);
        // For NILE the options dialog offers the bucket box and hides the exchange box.
        assertEquals(View.VISIBLE, Checkout.dialog().findViewById(R.id.dialogBucketCheckbox).getVisibility());
        assertEquals(View.GONE, Checkout.dialog().findViewById(R.id.dialogExchangeCheckbox).getVisibility());
        // An empty quantity and a price of 0 are each refused with a toast and add no line; an
        // empty price means the list price.
        SalesFlow.add("", "");
        assertEquals("Enter a quantity.", ShadowToast.getTextOfLatestToast());
        SalesFlow.hold(a, NILE);
        SalesFlow.add("2", "0");
        assertEquals("Enter a valid price, or leave it empty for the list price.", ShadowToast.getTextOfLatestToast());
        assertEquals("", SalesFlow.lines(a));

        SalesFlow.hold(a, NILE);
        // 2 at an agreed 4500 makes UGX 9,000 and logs item_price_changed against the list price
        // of 5000; the bucket line is priced at 22,000 for one bucket.
        SalesFlow.add("2", "4500");
        SalesFlow.hold(a, NILE);
        Checkout.dialog().findViewById(R.id.dialogBucketCheckbox).performClick();
        SalesFlow.add("1", "");
        assertEquals("Nile Special x2 = UGX 9,000\nNile Special (Bucket) x1 = UGX 22,000\n", SalesFlow.lines(a));
        assertTrue(Users.events(ctx, "item_price_changed").get(0).contains("Sold 2 x Nile Special at 4500 each (price 5000)"));
        SalesFlow.assertRoundTrip(ctx, SalesFlow.tabId(a));
    }

    /** Job 23: a bucket or refill product asks Single / Bucket of N / Exchange, priced for the tab. */
    @Test
    public void pickerOffersSingleBucketAndExchange() throws Exception {
        TabDetailActivity a = sale(true);
        SalesFlow.tap(a, COKE);
        String offered = Sales.text(Checkout.dialog().getWindow().getDecorView());
        // Each picker row shows the option and its price; for COKE on this takeaway tab the
        // exchange costs 1,700 against 2,200 for a single.
        assertTrue(offered, offered.contains("Single   \u00b7   UGX 2,200") && offered.contains("Exchange (empty returned)   \u00b7   UGX 1,700"));
        choose("Exchange");
        SalesFlow.tap(a, NILE);
        assertTrue(Sales.text(Checkout.dialog().getWindow().getDecorView()).contains("Bucket of 5   \u00b7   UGX 22,000"));
        choose("Single");
        SalesFlow.tap(a, NILE);
        // More options opens the quantity dialog, and the 3 added there join the single chosen
        // before in one line: 4 x 5,000 = 20,000.
        choose("More options");
        SalesFlow.add("3", "");
        assertEquals("Coca-Cola 500ml (Exchange) x1 = UGX 1,700\nNile Special x4 = UGX 20,000\n", SalesFlow.lines(a));
        SalesFlow.assertRoundTrip(ctx, SalesFlow.tabId(a));
    }

    /** Job 24: a massage asks who does it; the line carries the masseuse to the hub. */
    @Test
    public void massageTakesTheMasseuse() throws Exception {
        TabDetailActivity a = sale(false);
        SalesFlow.tap(a, MASSAGE);
        assertEquals("Who is doing this massage?", shadowOf(Checkout.dialog()).getTitle().toString());
        // Picking the masseuse adds the line at once, and order_items.performed_by stores 17, the
        // id of the chosen user.
        Checkout.pick(Checkout.dialog(), "Maya");
        Hub.awaitSyncIdle();
        assertEquals(MASSAGE + " (\ud83d\udc86 Maya Masseuse) x1 = UGX 60,000\n", SalesFlow.lines(a));
        SalesFlow.assertRoundTrip(ctx, SalesFlow.tabId(a));
        assertEquals("17", Checkout.q(ctx, "SELECT performed_by FROM order_items WHERE tab_id = ?", SalesFlow.tabId(a)));
    }

    /** Job 25: a sauna sale takes a free locker and gets a ticket (code + PIN) the hub can look up. */
    @Test
    public void saunaSaleTakesLockerAndTicket() throws Exception {
        TabDetailActivity a = sale(false);
        SalesFlow.tap(a, SAUNA);
        AlertDialog d = Checkout.dialog();
        assertEquals(View.GONE, d.findViewById(R.id.dialogPriceInput).getVisibility());
        Spinner lockers = d.findViewById(R.id.dialogLockerSpinner);
        // substring(7) strips the seven characters "Locker " from the chosen entry, leaving the
        // locker label the line and the hub show.
        lockers.setSelection(1);
        String locker = ((String) lockers.getSelectedItem()).substring(7);
        SalesFlow.add("1", "");
        assertEquals(SAUNA + " (Locker " + locker + " - out) x1 = UGX 15,000\n", SalesFlow.lines(a));
        // The ticket is found through its order item; the code is 16 lowercase hex characters and
        // the PIN 4 digits, so substring(17) skips the code and the bar and the lookup is made
        // with the PIN alone.
        String code = Checkout.q(ctx, "SELECT code || '|' || pin FROM sauna_tickets t JOIN order_items oi"
                + " ON oi.id = t.order_item_id WHERE oi.tab_id = ?", SalesFlow.tabId(a));
        assertTrue(code, code.matches("[0-9a-f]{16}\\|\\d{4}"));
        SalesFlow.assertRoundTrip(ctx, SalesFlow.tabId(a));
        SyncManager.ReportResult r = SyncManager.lookupSaunaTicket(ctx, code.substring(17));
        assertTrue(r.data.getBoolean("valid"));
        assertEquals(locker, r.data.getJSONObject("ticket").getString("locker"));

        SalesFlow.tap(a, SAUNA);
        Spinner next = Checkout.dialog().findViewById(R.id.dialogLockerSpinner);
        // The locker just sold is now out, so the next sauna sale's spinner must not offer it.
        for (int i = 0; i < next.getAdapter().getCount(); i++) assertFalse(("Locker " + locker).equals(next.getAdapter().getItem(i)));
    }

    /** Job 26: a scanned barcode sells the product and reopens the scanner; an unknown one says so. */
    @Test
    public void scanToSell() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        TabDetailActivity a = sale(false);
        Checkout.click(a.findViewById(R.id.scanItemButton));
        Intent scanner = shadowOf(a).getNextStartedActivityForResult().intent;
        // The scanner is asked for with the SCAN action, and its answer comes back in the
        // SCAN_RESULT extra.
        assertEquals("com.google.zxing.client.android.SCAN", scanner.getAction());
        shadowOf(a).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "6009800000017"));
        Hub.awaitSyncIdle();
        assertEquals("+1 Mineral water 1L", ShadowToast.getTextOfLatestToast());
        assertEquals("Mineral water 1L x1 = UGX 2,500\n", SalesFlow.lines(a));

        // Advancing the main clock by 300 ms lets the screen start the scanner again; the code
        // "123 456" is reported as 123456, so the space is dropped before the lookup.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        scanner = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "123 456"));
        AlertDialog unknown = Checkout.dialog();
        assertEquals("Unknown barcode", shadowOf(unknown).getTitle().toString());
        assertTrue(shadowOf(unknown).getMessage().toString().startsWith("No product has barcode 123456."));
    }

    /** Job 27: a supervisor makes a product at the till; it goes on the tab and reaches the hub. */
    @Test
    public void newItemFromTheTill() throws Exception {
        TabDetailActivity a = sale(false);
        assertEquals(View.GONE, a.findViewById(R.id.newItemButton).getVisibility());   // not for cashiers
        // Signing in as the supervisor and opening a new sale makes the New item button visible.
        Hub.login(ctx, Hub.SUPERVISOR[0], Hub.SUPERVISOR[1]);
        a = sale(false);
        Checkout.click(a.findViewById(R.id.newItemButton));
        AlertDialog form = Checkout.dialog();
        ((TextView) form.findViewById(R.id.productNameInput)).setText("Passion juice");
        ((TextView) form.findViewById(R.id.productPriceInput)).setText("3000");
        Checkout.press(form, AlertDialog.BUTTON_POSITIVE);
        Hub.awaitSyncIdle();                   // the hub gives the product its id while the quantity dialog is open
        SalesFlow.add("1", "");
        assertEquals("Passion juice x1 = UGX 3,000\n", SalesFlow.lines(a));
        SalesFlow.assertRoundTrip(ctx, SalesFlow.tabId(a));
        // A product_id above 0 confirms that the stored line points at the product the hub
        // created.
        assertTrue(Long.parseLong(Checkout.q(ctx, "SELECT product_id FROM order_items WHERE tab_id = ?", SalesFlow.tabId(a))) > 0);
    }

    /** Job 28: "+" adds one more of the line. */
    @Test
    public void plusAddsOneMore() throws Exception {
        TabDetailActivity a = sale(false);
        SalesFlow.tap(a, NILE);
        choose("Single");
        // Plus inserts a second order_items row instead of raising a quantity, so a line shown as
        // x2 is two rows.
        SalesFlow.press(a, NILE, R.id.cartPlus);
        Hub.awaitSyncIdle();
        assertEquals("Nile Special x2 = UGX 10,000\n", SalesFlow.lines(a));
        assertEquals("2", Checkout.q(ctx, "SELECT COUNT(*) FROM order_items WHERE tab_id = ?", SalesFlow.tabId(a)));
        SalesFlow.assertRoundTrip(ctx, SalesFlow.tabId(a));
    }

    /** Job 29: "−" needs a supervisor; a synced line is taken off the hub too. */
    @Test
    public void minusNeedsApprovalAndQueuesTheHubDeletion() throws Exception {
        TabDetailActivity a = sale(false);
        SalesFlow.hold(a, NILE);
        SalesFlow.add("3", "4000");   // an agreed price, which the rest keeps
        Sales.sync(ctx);
        // A wrong password refuses the removal, logs approval_refused and leaves all three items.
        SalesFlow.press(a, NILE, R.id.cartMinus);
        Checkout.approve(new String[] {"sarah", "wrong"});
        assertEquals("That supervisor/manager username or password is wrong.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, Users.events(ctx, "approval_refused").size());

        SalesFlow.press(a, NILE, R.id.cartMinus);
        Checkout.approve(Hub.SUPERVISOR);
        // With approval one of the three goes: 2 x 4000 = 8,000 at the kept agreed price, and
        // since the line was synced an order_item_deletions row is queued for the hub.
        assertEquals("Nile Special x2 = UGX 8,000\n", SalesFlow.lines(a));
        assertEquals("1", Checkout.q(ctx, "SELECT COUNT(*) FROM order_item_deletions"));
        String removed = Users.events(ctx, "order_item_removed").get(0);
        assertTrue(removed, removed.endsWith("; approved by Sarah Supervisor, asked by Carol Cashier"));
        SalesFlow.assertRoundTrip(ctx, SalesFlow.tabId(a));
    }

    /** GAPS item 2: taking one massage off a line of two keeps the masseuse on the rest. */
    @Test
    public void minusOnAMassageKeepsTheMasseuse() throws Exception {
        TabDetailActivity a = sale(false);
        Sales.sync(ctx);
        // Another device puts 2 of product 111 with performer 17 on this tab's cloud copy, and the
        // next sync pulls the line into the open screen.
        SalesFlow.otherDeviceItem(ctx, Checkout.cloudId(ctx, "tabs", SalesFlow.tabId(a)), 111, 2, 17L);
        Sales.sync(ctx);
        assertEquals(MASSAGE + " (\ud83d\udc86 Maya Masseuse) x2 = UGX 120,000\n", SalesFlow.lines(a));
        SalesFlow.press(a, MASSAGE, R.id.cartMinus);
        Checkout.approve(Hub.SUPERVISOR);
        // Removing one of the two keeps the masseuse on the one left, and the total falls from
        // 120,000 to 60,000.
        assertEquals(MASSAGE + " (\ud83d\udc86 Maya Masseuse) x1 = UGX 60,000\n", SalesFlow.lines(a));
        SalesFlow.assertRoundTrip(ctx, SalesFlow.tabId(a));
    }

    /** Job 30: enough loose beers offer a bucket; one tap converts them. */
    @Test
    public void bucketNudgeConverts() throws Exception {
        TabDetailActivity a = sale(false);
        SalesFlow.hold(a, NILE);
        SalesFlow.add("3", "");
        SalesFlow.hold(a, CLUB);
        SalesFlow.add("2", "");
        Sales.sync(ctx);
        // The nudge is found by its text prefix: 3 + 2 = 5 beers fill one bucket, priced at 22,000
        // instead of 5 x 5,000 = 25,000 loose.
        TextView offer = Checkout.find(a, "\ud83e\udea3 Beer");
        assertEquals("\ud83e\udea3 Beer: 3x Nile Special, 2x Club Pilsener qualifies for 1 bucket \u2014 UGX 22,000 instead of UGX 25,000.",
                offer.getText().toString());
        Checkout.click(Checkout.find(a, "Flag as bucket"));
        Checkout.press(Checkout.dialog(), AlertDialog.BUTTON_POSITIVE);
        Hub.awaitSyncIdle();
        // Confirming replaces both loose lines with one bucket line, and each of the two synced
        // lines queues a hub deletion, hence the count of 2.
        assertEquals("Beer: 3x Nile Special, 2x Club Pilsener (Bucket) x1 = UGX 22,000\n", SalesFlow.lines(a));
        assertEquals("2", Checkout.q(ctx, "SELECT COUNT(*) FROM order_item_deletions"));
        SalesFlow.assertRoundTrip(ctx, SalesFlow.tabId(a));
    }

    /** Job 31: cash handed out goes on the tab as a negative payment and onto the charge. */
    @Test
    public void giveACashAdvance() throws Exception {
        TabDetailActivity a = sale(false);
        SalesFlow.tap(a, NILE);
        choose("Single");
        Checkout.click(a.findViewById(R.id.cashAdvanceButton));
        AlertDialog d = Checkout.dialog();
        // The form checks the amount first and the reason second, shows each as a field error and
        // stays open until both are given.
        Checkout.press(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Enter the amount", Checkout.field(d, 0).getError().toString());
        // A thousands comma is accepted, and the amount is stored as -20000.0: an advance is a
        // negative cash payment, so the charge becomes 5,000 + 20,000.
        Checkout.field(d, 0).setText("20,000");
        Checkout.press(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Say what it's for", Checkout.field(d, 1).getError().toString());
        Checkout.field(d, 1).setText("boda home");
        Checkout.press(d, AlertDialog.BUTTON_POSITIVE);
        Hub.awaitSyncIdle();

        assertFalse(d.isShowing());
        assertEquals("UGX 5,000 + UGX 20,000 cash", text(a, R.id.totalText));
        assertEquals("Charge UGX 25,000", text(a, R.id.closeTabButton));
        assertEquals("-20000.0|cash|Cash advance - boda home", Checkout.q(ctx,
                "SELECT amount || '|' || mode || '|' || reference FROM payments WHERE tab_id = ?", SalesFlow.tabId(a)));
        SalesFlow.assertRoundTrip(ctx, SalesFlow.tabId(a));
    }

    private static void giveAdvance(TabDetailActivity a, String amount, String reason) {
        Checkout.click(a.findViewById(R.id.cashAdvanceButton));
        AlertDialog d = Checkout.dialog();
        // With no advance on the tab the entry form opens straight away; once the tab has one, a
        // list opens first and Give more cash leads to the form, which the title check tells
        // apart.
        if (!"\ud83d\udcb5 Cash advance".equals(shadowOf(d).getTitle().toString())) Checkout.pick(d, "Give more cash");
        d = Checkout.dialog();
        Checkout.field(d, 0).setText(amount);
        Checkout.field(d, 1).setText(reason);
        Checkout.press(d, AlertDialog.BUTTON_POSITIVE);
        Hub.awaitSyncIdle();
    }

    /** Job 32: changing or removing an advance needs a supervisor; a synced one goes through the hub. */
    @Test
    public void changeAndRemoveCashAdvances() throws Exception {
        TabDetailActivity a = sale(false);
        long tab = SalesFlow.tabId(a);
        Prefs prefs = new Prefs(ctx);
        giveAdvance(a, "20000", "boda home");
        Sales.sync(ctx);
        prefs.setAutoSyncEnabled(false);        // Settings: this one stays on the till for now
        giveAdvance(a, "5000", "airtime");
        Checkout.click(a.findViewById(R.id.cashAdvanceButton));
        Checkout.pick(Checkout.dialog(), "airtime");
        // On the chosen advance, the neutral button removes it, and supervisor approval is asked
        // even though this one never reached the hub.
        Checkout.press(Checkout.dialog(), AlertDialog.BUTTON_NEUTRAL);
        Checkout.approve(Hub.SUPERVISOR);
        assertEquals("Cash advance removed.", ShadowToast.getTextOfLatestToast());
        assertTrue(Users.events(ctx, "tab_cash_advance_removed").get(0).endsWith("; approved by Sarah Supervisor"));
        prefs.setAutoSyncEnabled(true);

        Checkout.click(a.findViewById(R.id.cashAdvanceButton));
        Checkout.pick(Checkout.dialog(), "boda home");
        AlertDialog edit = Checkout.dialog();
        Checkout.field(edit, 0).setText("15000");
        Checkout.field(edit, 1).setText("boda to Ntinda");
        Checkout.press(edit, AlertDialog.BUTTON_POSITIVE);
        Checkout.approve(Hub.SUPERVISOR);
        // The synced advance is changed through the hub, so the test waits for the toast; with no
        // items on the tab the total then reads UGX 0 goods plus 15,000 cash.
        Hub.await("the hub's answer", () -> "Cash advance changed.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("UGX 0 + UGX 15,000 cash", text(a, R.id.totalText));
        SalesFlow.assertRoundTrip(ctx, tab);

        Checkout.click(a.findViewById(R.id.cashAdvanceButton));
        Checkout.pick(Checkout.dialog(), "boda to Ntinda");
        Checkout.press(Checkout.dialog(), AlertDialog.BUTTON_NEUTRAL);
        Checkout.approve(Hub.SUPERVISOR);
        Hub.await("the hub's answer", () -> "0".equals(Checkout.q(ctx, "SELECT COUNT(*) FROM payments WHERE tab_id = ?", tab)));
        // Removing the synced advance empties the payments array of the hub's copy of the tab as
        // well.
        assertEquals(0, SalesFlow.hubTab(ctx, tab).getJSONArray("payments").length());
    }

    /** Job 33: Print bill opens the receipt, whose print button reaches the printer picker. */
    @Test
    public void printBillReachesThePrinterPicker() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        TabDetailActivity a = sale(false);
        SalesFlow.tap(a, NILE);
        choose("Single");
        Checkout.click(a.findViewById(R.id.printBillButton));
        ReceiptActivity receipt = Users.follow(a, ReceiptActivity.class);
        // The receipt screen gets the tab's id in the tab_id extra.
        assertEquals(SalesFlow.tabId(a), receipt.getIntent().getLongExtra("tab_id", -1));
        Checkout.click(receipt.findViewById(R.id.printButton));
        AlertDialog picker = Checkout.dialog();
        assertEquals("Choose the receipt printer", shadowOf(picker).getTitle().toString());
        Checkout.pick(picker, "Android print dialog");
    }

    /** Job 34: Charge carries the amount and opens the payment screen; an empty tab can't be charged. */
    @Test
    public void chargeOpensThePaymentScreen() {
        TabDetailActivity a = sale(false);
        // Charge stays disabled until the tab has a line, and is then labelled with the total.
        assertFalse(a.findViewById(R.id.closeTabButton).isEnabled());
        SalesFlow.tap(a, NILE);
        choose("Single");
        assertEquals("Charge UGX 5,000", text(a, R.id.closeTabButton));
        Checkout.click(a.findViewById(R.id.closeTabButton));
        assertEquals(SalesFlow.tabId(a), Users.started(a, CloseTabActivity.class).getLongExtra("tab_id", -1));
    }

    /** Job 35: an empty tab can be deleted (on the hub too); one that got an item meanwhile can't. */
    @Test
    public void deleteAnEmptyTab() throws Exception {
        TabDetailActivity a = sale(false);
        long tab = SalesFlow.tabId(a);
        Sales.sync(ctx);
        long cloud = Checkout.cloudId(ctx, "tabs", tab);
        Checkout.click(a.findViewById(R.id.deleteTabButton));
        // The empty, synced tab is deleted locally, and after the next sync another device asking
        // about its cloud id is told it is missing.
        Checkout.press(Checkout.dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Tab deleted.", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        assertNull(Checkout.q(ctx, "SELECT id FROM tabs WHERE id = ?", tab));
        Sales.sync(ctx);
        JSONObject poll = SalesFlow.otherDevice(ctx, "hub_tabs_sync.php",
                new JSONObject().put("known", new org.json.JSONArray().put(cloud)));
        assertEquals(cloud, poll.getJSONArray("missing").getLong(0));

        TabDetailActivity b = sale(false);
        Sales.sync(ctx);
        Checkout.click(b.findViewById(R.id.deleteTabButton));
        AlertDialog confirm = Checkout.dialog();
        // An item is added on another device while the confirm dialog is open and is pulled in
        // before confirming, so the emptiness rule is checked again at confirm time and refuses
        // the delete.
        SalesFlow.otherDeviceItem(ctx, Checkout.cloudId(ctx, "tabs", SalesFlow.tabId(b)), 101, 1, null);
        SyncManager.pullTabs(ctx, new CashierDbHelper(ctx).getWritableDatabase());
        Checkout.press(confirm, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Only an open tab with no items or payments can be deleted.", ShadowToast.getTextOfLatestToast());
        assertFalse(b.isFinishing());
    }

    /** Job 36: leaving a tab with an unprinted sauna asks to print the bill; a drinks tab just leaves. */
    @Test
    public void leavingWithASaunaAsksForThePass() {
        TabDetailActivity a = sale(false);
        SalesFlow.tap(a, SAUNA);
        SalesFlow.add("1", "");
        // Back with an unprinted sauna line asks to print, and yes opens the receipt with
        // auto_print set before the screen finishes.
        a.onBackPressed();
        AlertDialog ask = Checkout.dialog();
        assertEquals("Print the bill for the sauna?", shadowOf(ask).getTitle().toString());
        Checkout.press(ask, AlertDialog.BUTTON_POSITIVE);
        Intent receipt = Users.started(a, ReceiptActivity.class);
        assertTrue(receipt.getBooleanExtra("auto_print", false));
        assertTrue(a.isFinishing());

        TabDetailActivity b = sale(false);
        SalesFlow.tap(b, NILE);
        choose("Single");
        b.onBackPressed();
        assertTrue(b.isFinishing());
    }

    /** Job 37: changes made on another tablet show at once; a close or delete there leaves the screen. */
    @Test
    public void liveRefreshAndClosedElsewhere() throws Exception {
        TabDetailActivity a = sale(false);
        TabDetailActivity b = sale(false);
        Sales.sync(ctx);
        long cloudA = Checkout.cloudId(ctx, "tabs", SalesFlow.tabId(a));
        // An item added elsewhere shows on the open screen after a sync, without reopening it.
        SalesFlow.otherDeviceItem(ctx, cloudA, 102, 2, null);
        Sales.sync(ctx);
        assertEquals("Club Pilsener x2 = UGX 10,000\n", SalesFlow.lines(a));

        SalesFlow.otherDevice(ctx, "hub_tab_update.php", new JSONObject().put("tab_id", cloudA)
                .put("status", "closed").put("closed_at", "2030-01-01 12:00:00").put("credit_due_at", "2030-01-01 12:00:00"));
        SalesFlow.otherDevice(ctx, "hub_tab_delete.php", new JSONObject()
                .put("tab_id", Checkout.cloudId(ctx, "tabs", SalesFlow.tabId(b))));
        // One tab was closed and the other deleted on the hub; this sync finishes both screens and
        // shows a toast for each.
        Sales.sync(ctx);
        assertTrue(a.isFinishing());
        assertTrue(b.isFinishing());
        assertTrue(ShadowToast.showedToast("This tab was closed on another device."));
        assertTrue(ShadowToast.showedToast("This tab was deleted on another device."));
    }
}
