/*
 * Sends print jobs through the app's screens and checks what arrives. Each test starts the Printer
 * helper, which listens on a local port, and signs in a supervisor; tearDown waits for sync and
 * then stops the printer. Most tests save the Printer's address with useTheStandIn, act on a
 * screen, then read the first job with printed, which first waits for the "Sent to Network
 * printer." toast. Other tests drive the picker and failure dialogs through ShadowAlertDialog,
 * read the bytes written to a shadowed Bluetooth socket, or record jobs handed to Android's
 * PrintManager through a shadow class.
 */
package com.briralor.cashier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.briralor.cashier.db.CashierDbHelper;
import com.briralor.cashier.db.CashierRepository;
import com.briralor.cashier.sync.Prefs;
import com.briralor.cashier.testing.BackOffice;
import com.briralor.cashier.testing.Hub;
import com.briralor.cashier.testing.Printer;
import com.briralor.cashier.testing.Sales;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

/** Every print job through the screens, to the network printer stand-in (Bluetooth on Robolectric's shadows). */
@RunWith(RobolectricTestRunner.class)
public class PrintingTest {

    /**
     * Shared by every test for Prefs, the database and the intents built here.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * The hub runs once for the whole class; only the printer is restarted per test.
     */
    @BeforeClass public static void startHub() { Hub.start(); }
    @AfterClass public static void stopHub() { Hub.stop(); }

    /** A fresh printer stand-in per test, and a signed-in supervisor on a paired tablet. */
    @Before public void setUp() {
        // A new printer per test makes Printer.received(1) return this test's first job, not one
        // left from an earlier test.
        Printer.start();
        Hub.loggedIn(app, Hub.SUPERVISOR);
    }
    @After public void tearDown() {
        // Sync work started by this test's sales finishes before the printer stops and the next
        // test begins.
        Hub.awaitSyncIdle();
        Printer.stop();
    }

    // -- helpers ----------------------------------------------------------------

    private static AlertDialog latest() { return ShadowAlertDialog.getLatestAlertDialog(); }

    /** Taps a button of the latest dialog; its listener runs through the main looper. */
    private static void tap(int button) {
        // Idling the main looper runs the work the click posted, so a dialog it opens is in place
        // when the caller next reads latest().
        latest().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String title(AlertDialog d) {
        // A missing dialog gives null, so polling lambdas can compare titles without a null check;
        // a dialog with a null title gives the string "null".
        return d == null ? null : String.valueOf(shadowOf(d).getTitle());
    }

    /** Taps the entry of the open list dialog that starts with label. */
    private static void pick(String label) {
        // Entries are matched by prefix, so labels with extra text after them still match, and the
        // first match wins. If nothing matches, the failure lists every offered entry.
        ShadowAlertDialog d = shadowOf(latest());
        CharSequence[] items = d.getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().startsWith(label)) {
                d.clickOnItem(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        fail(label + " not offered: " + Arrays.toString(items));
    }

    /** The cashier refuses the Nearby devices request the printer picker makes. */
    private static void refuseNearbyDevices(Activity a) {
        // The picker's request must ask first for BLUETOOTH_CONNECT. Answering it with
        // PERMISSION_DENIED leaves the picker with its non-Bluetooth choices.
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, r.requestedPermissions[0]);
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
    }

    /** Picks "Network printer…" and saves the stand-in's host:port. */
    private static void chooseTheStandIn() {
        pick("Network printer");
        AlertDialog ask = latest();
        ((EditText) shadowOf(ask).getView()).setText("127.0.0.1:" + Printer.port());
        tap(AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * Saves the address straight to Prefs, skipping the picker and its permission request.
     */
    private void useTheStandIn() { new Prefs(app).setPrinter(Printer.address(), "Network printer"); }

    /** The text of the first job, once the screen has heard it was sent. */
    private static String printed() {
        // Polls for the toast the screen shows once sending ends, and only then reads the first
        // job the Printer received.
        Hub.await("the print to finish", () -> "Sent to Network printer.".equals(ShadowToast.getTextOfLatestToast()));
        return Printer.received(1);
    }

    private SQLiteDatabase db() { return new CashierDbHelper(app).getWritableDatabase(); }

    /**
     * Adds one unit of the product to the tab for the signed-in tenant and user. The locker label
     * is passed through; the spa test uses "7".
     */
    private void add(long tab, long productId, String locker) {
        Prefs p = new Prefs(app);
        CashierRepository.addItem(db(), tab, p.getLoggedInTenantId(), CashierRepository.getProduct(db(), productId),
                1, false, false, locker, p.getLoggedInUserId(), null);
    }

    private String saunaPin(long tab) {
        // Finds the PIN by joining each sauna ticket to its order item on the tab, and asserts
        // that a ticket exists.
        try (Cursor c = db().rawQuery("SELECT st.pin FROM sauna_tickets st JOIN order_items oi ON oi.id = st.order_item_id"
                + " WHERE oi.tab_id = ?", new String[] {String.valueOf(tab)})) {
            assertTrue("no sauna ticket", c.moveToFirst());
            return c.getString(0);
        }
    }

    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup takes the screen through create, start and resume, so its views and listeners are
        // ready for clicks.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private ReceiptActivity receipt(long tab) {
        return open(ReceiptActivity.class, new Intent(app, ReceiptActivity.class).putExtra("tab_id", tab));
    }

    private TabDetailActivity tabDetail(long tab) {
        return open(TabDetailActivity.class, new Intent(app, TabDetailActivity.class).putExtra("tab_id", tab));
    }

    private static String status(Activity a) { return ((TextView) a.findViewById(R.id.printerStatusText)).getText().toString(); }

    // -- Settings -----------------------------------------------------------------

    @Test
    public void settingsChoosesTheNetworkPrinterTestPrintsAndForgetsIt() {
        SettingsActivity s = open(SettingsActivity.class, new Intent(app, SettingsActivity.class));
        // With nothing saved, printing falls back to the Android print dialog, as the status line
        // says.
        assertEquals("No printer chosen - receipts use the Android print dialog.", status(s));

        s.findViewById(R.id.choosePrinterButton).performClick();
        refuseNearbyDevices(s);   // without Bluetooth the list still offers the network printer
        chooseTheStandIn();
        // The status names the network address and shows the default paper width of 58 mm.
        assertTrue(status(s), status(s).startsWith("Printing to: Network printer (network 127.0.0.1:"
                + Printer.port() + ") \u00b7 58 mm paper"));

        s.findViewById(R.id.testPrintButton).performClick();
        Hub.await("the test page", () -> "Test page sent".equals(title(latest())));
        String page = Printer.received(1);
        assertTrue(page, page.contains("Printer test") && page.contains("Demo Lounge & Spa")
                && page.contains("\n12345678901234567890123456789012\n"));   // 32 columns on 58 mm
        assertEquals("Check the printer - all 32 digits should fit on one line.", String.valueOf(shadowOf(latest()).getMessage()));
        // The first dialog is kept so the wait below can tell when the second test print has
        // replaced it.
        AlertDialog first = latest();
        s.findViewById(R.id.printerStatusText).performClick();   // 58 -> 80 mm: 48 digits, and the message says so
        s.findViewById(R.id.testPrintButton).performClick();
        Hub.await("the 80 mm test page", () -> latest() != first);
        assertEquals("Check the printer - all 48 digits should fit on one line.", String.valueOf(shadowOf(latest()).getMessage()));

        // Forgetting clears the saved printer, which returns the status to the fallback text and
        // disables Test print.
        s.findViewById(R.id.forgetPrinterButton).performClick();
        assertEquals("No printer chosen - receipts use the Android print dialog.", status(s));
        assertFalse(s.findViewById(R.id.testPrintButton).isEnabled());

        // Left while a test page is sent: no dialog opens over the closed screen.
        useTheStandIn();
        SettingsActivity again = open(SettingsActivity.class, new Intent(app, SettingsActivity.class));
        BackOffice.assertNoDialogAfterLeaving(again, R.id.testPrintButton);
    }

    @Test
    public void settingsAutoDetectsTheOnlyBondedPrinterAndTestPrintsOverBluetooth() throws Exception {
        // Granting the permission up front means no request is made, so the screen can read the
        // bonded devices on open.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Two bonded devices are set up, and the status must name only the first, so detection has
        // to choose one of them.
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("MTP-II");
        BluetoothDevice speaker = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
        shadowOf(speaker).setName("JBL Flip 5");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(printer, speaker)));

        SettingsActivity s = open(SettingsActivity.class, new Intent(app, SettingsActivity.class));
        assertTrue(status(s), status(s).startsWith("Printing to: MTP-II (Bluetooth)"));

        // What the app writes down the printer's RFCOMM socket.
        BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        // A StringBuffer because the reader thread appends while the test thread calls indexOf.
        StringBuffer sent = new StringBuffer();
        // read blocks until data or end of stream, so draining runs on its own thread; it stops
        // when the stream ends or the app closes the link.
        Thread reader = new Thread(() -> {
            try (InputStream in = shadowOf(socket).getOutputStreamSink()) {
                for (int b; (b = in.read()) != -1; ) sent.append((char) b);
            } catch (java.io.IOException ignored) {
                // the app closed the link
            }
        });
        // As a daemon, a reader still blocked at the end of the test does not keep the JVM
        // running.
        reader.setDaemon(true);
        reader.start();
        s.findViewById(R.id.testPrintButton).performClick();
        // The dialog can appear before every byte has been read, so the wait needs both the title
        // and the text.
        Hub.await("the Bluetooth test page", () -> "Test page sent".equals(title(latest()))
                && sent.indexOf("Printing works!") >= 0);
        // The test page includes the printer's own name.
        assertTrue(sent.toString(), sent.indexOf("MTP-II") >= 0);
    }

    @Test
    public void autoPrintOnClosePrintsTheReceiptAtTheChosenPaperWidth() {
        useTheStandIn();
        SettingsActivity s = open(SettingsActivity.class, new Intent(app, SettingsActivity.class));
        // Turns auto print on; tapping the status text switches the paper width, as in the first
        // settings test.
        s.findViewById(R.id.autoPrintCheckbox).performClick();
        s.findViewById(R.id.printerStatusText).performClick();   // 58 -> 80 mm
        assertTrue(status(s), status(s).contains("80 mm paper - tap here to switch to 58 mm"));

        // With auto print on, opening the receipt for the closed sale prints it without a tap.
        open(ReceiptActivity.class, closeSale(Sales.openTab(app, 101, 2, null)));
        String receipt = printed();
        assertTrue(receipt, receipt.contains("Demo Lounge & Spa") && receipt.contains("Nile Special")
                && receipt.contains("Thank you for your business!"));
        // At 48 columns, "Subtotal" (8 characters) and "10,000" (6 characters) are separated by 48
        // - 8 - 6 = 34 spaces; 10,000 is 2 × product 101 at 5,000 each.
        assertTrue(receipt, receipt.contains("\nSubtotal" + " ".repeat(48 - 8 - 6) + "10,000\n"));   // 48 columns

        // Off again: the next receipt opens without printing.
        s.findViewById(R.id.autoPrintCheckbox).performClick();
        ReceiptActivity next = open(ReceiptActivity.class, closeSale(Sales.openTab(app, 103, 1, null)));
        // The receipt opens unprinted and offers its print button labelled with the chosen
        // printer.
        assertEquals("Print to Network printer", ((Button) next.findViewById(R.id.printButton)).getText().toString());
    }

    /** Completes the sale in cash on the Take payment screen; returns the receipt it opens. */
    private Intent closeSale(long tab) {
        // Confirming with the screen's defaults completes the cash payment, and the receipt screen
        // is the next one started.
        CloseTabActivity c = open(CloseTabActivity.class, new Intent(app, CloseTabActivity.class).putExtra("tab_id", tab));
        c.findViewById(R.id.confirmButton).performClick();
        Intent receipt = shadowOf(c).getNextStartedActivity();   // above the tabs list
        assertEquals(ReceiptActivity.class.getName(), receipt.getComponent().getClassName());
        return receipt;
    }

    // -- Bills and receipts ---------------------------------------------------------

    @Test
    public void printBillSendsTheOpenTabWithItsSaunaPin() {
        useTheStandIn();
        // Opens a tab with product 110, the sauna session, then adds product 103; the tab total
        // comes to 17,000.
        long tab = Sales.openTab(app, 110, 1, null);
        add(tab, 103, null);
        TabDetailActivity t = tabDetail(tab);
        t.findViewById(R.id.printBillButton).performClick();
        // Print bill opens the receipt screen for the still-open tab, whose printout carries the
        // unpaid heading.
        ReceiptActivity r = open(ReceiptActivity.class, shadowOf(t).getNextStartedActivity());
        r.findViewById(R.id.printButton).performClick();

        String bill = printed();
        for (String part : new String[] {"Demo Lounge & Spa", "** UNPAID - BILL, NOT RECEIPT **", "Sauna session",
                "Coca-Cola 500ml", "17,000", "SAUNA ENTRY TICKET", "PIN: " + saunaPin(tab)}) {
            assertTrue(part + " missing from:\n" + bill, bill.contains(part));
        }
    }

    @Test
    public void leavingATabWithAnUnprintedSaunaPrintsThePassAndAsksOnlyOnce() {
        useTheStandIn();
        // A tab holding only the sauna session, whose pass has not been printed yet.
        long tab = Sales.openTab(app, 110, 1, null);
        TabDetailActivity t = tabDetail(tab);
        // Leaving with an unprinted pass asks to print; accepting finishes the tab screen and
        // starts the receipt screen.
        t.onBackPressed();
        assertEquals("Print the bill for the sauna?", title(latest()));
        tap(AlertDialog.BUTTON_POSITIVE);
        assertTrue(t.isFinishing());

        open(ReceiptActivity.class, shadowOf(t).getNextStartedActivity());   // auto_print
        assertTrue(printed().contains("PIN: " + saunaPin(tab)));

        TabDetailActivity again = tabDetail(tab);
        // The dialog shown before the second visit; the check below requires that no new dialog
        // replaces it.
        AlertDialog before = latest();
        again.onBackPressed();
        assertTrue("asked again", again.isFinishing() && latest() == before);
    }

    @Test
    public void aStoppedPrinterOffersTryAgainAndAnotherPrinter() {
        useTheStandIn();
        // The port is read before stopping, because the failure message must name the address that
        // no longer answers.
        int stoppedPort = Printer.port();
        Printer.stop();
        // Sales.sell gives a tab id, and receipt opens the receipt screen for that tab.
        ReceiptActivity r = receipt(Sales.sell(app, 101, 1, "cash"));
        r.findViewById(R.id.printButton).performClick();
        Hub.await("the failure", () -> "Couldn't print".equals(title(latest())));
        AlertDialog failed = latest();
        assertTrue(String.valueOf(shadowOf(failed).getMessage()).contains("127.0.0.1:" + stoppedPort));

        tap(AlertDialog.BUTTON_POSITIVE);   // Try again: still off
        // Try again must fail again and open a new dialog instance, not leave the first one
        // showing.
        Hub.await("the second failure", () -> latest() != failed && "Couldn't print".equals(title(latest())));

        // chooseTheStandIn types Printer.port() again, so the saved address matches the restarted
        // printer.
        Printer.start();
        tap(AlertDialog.BUTTON_NEUTRAL);   // Other printer
        refuseNearbyDevices(r);
        chooseTheStandIn();
        String receipt = printed();
        assertTrue(receipt, receipt.contains("Receipt / Tab") && receipt.contains("Nile Special"));
    }

    /** Records what reaches the Android print framework (Robolectric's PrintManager has no print service). */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        /**
         * Static, so the test can read the job names after the framework calls the shadow; it is
         * cleared at the start of the test that uses it.
         */
        static final List<String> jobs = new ArrayList<>();

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            // Only the job name is recorded, since the test checks the name given to the print
            // framework.
            jobs.add(name);
            return null;
        }
    }

    @Test
    @Config(shadows = RecordingPrintManager.class)
    public void withoutAPrinterTheAndroidPrintDialogTakesTheReceipt() {
        // Cleared first so only this test's jobs are compared.
        RecordingPrintManager.jobs.clear();
        long tab = Sales.openTab(app, 110, 1, null);
        ReceiptActivity r = receipt(tab);
        r.findViewById(R.id.printButton).performClick();
        // No printer is saved and Bluetooth is refused, so the picker's remaining choices include
        // the Android print dialog.
        refuseNearbyDevices(r);
        pick("Android print dialog (PDF / other printers)");
        // The job is named "Receipt-" followed by the tab id.
        assertEquals(Arrays.asList("Receipt-" + tab), RecordingPrintManager.jobs);
        // Printing through the Android dialog leaves the sauna pass still due.
        assertFalse("sauna pass not marked", SaunaPass.printDue(app, db(), tab));
    }

    // -- Spa --------------------------------------------------------------------------

    @Test
    public void returningALockerPrintsTheCustomersBill() {
        useTheStandIn();
        // A tab with product 103, then product 110 added on locker "7".
        long tab = Sales.openTab(app, 103, 1, null);
        add(tab, 110, "7");
        // Syncing the sale lets locker 7 reach the spa board, which loads asynchronously and is
        // polled below.
        Sales.sync(app);
        SpaActivity spa = open(SpaActivity.class, new Intent(app, SpaActivity.class));
        ViewGroup board = spa.findViewById(R.id.lockersContainer);
        Hub.await("locker 7 on the board", () -> Sales.text(board).contains("Locker 7"));
        for (int i = 0; i < board.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) board.getChildAt(i);
            // In locker 7's row, the second child (index 1) is the button clicked to start the
            // return.
            if (Sales.text(row).contains("Locker 7")) row.getChildAt(1).performClick();
        }
        tap(AlertDialog.BUTTON_POSITIVE);   // Mark returned
        Hub.await("the print offer", () -> "Locker returned".equals(title(latest())));
        tap(AlertDialog.BUTTON_POSITIVE);   // Print

        // The print choice starts the receipt screen for the locker's tab; opening it prints the
        // bill.
        Intent i = shadowOf(spa).getNextStartedActivity();
        assertEquals(tab, i.getLongExtra("tab_id", -1));
        open(ReceiptActivity.class, i);
        String bill = printed();
        assertTrue(bill, bill.contains("Sauna session") && bill.contains("Coca-Cola 500ml"));
    }
}
