/*
 * Drives the stock screen with a signed-in cashier and a hub that is started before each test and
 * stopped after it. Tests seed the local database through CashierRepository or through the
 * screen's own dialogs, and SyncManager pushes the data. Each test then compares the same figures
 * in three places: the row text on screen, raw counts from SQLite tables, and the hub's stock
 * report read by hubRow. open() waits for the sync that resume starts and for the status text to
 * hide, so every check after it sees the hub's figures. Rows and buttons are found by walking the
 * view tree for their text, not by id.
 */
package com.briralor.cashier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briralor.cashier.db.CashierDbHelper;
import com.briralor.cashier.db.CashierRepository;
import com.briralor.cashier.sync.Prefs;
import com.briralor.cashier.sync.SyncManager;
import com.briralor.cashier.testing.Hub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Stock screen: figures from the hub plus local entries, deliveries, deletions, counts, scans. */
@RunWith(RobolectricTestRunner.class)
public class StockActivityTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before public void startHub() { Hub.start(); }
    @After public void stopHub() { Hub.stop(); }

    @Test
    public void deliveryRaisesAddedAndReachesTheHub() throws Exception {
        Hub.loggedIn(ctx, Hub.CASHIER);
        StockActivity a = open();
        assertTrue(rowText(a, "Nile Special").contains("Added 0"));

        // The delivery form is read by child position: child 0 is the quantity, child 1 the price
        // and child 4 the error line, so reordering the dialog's layout breaks these indexes.
        button(row(a, "Nile Special"), "+ Delivery").performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout form = (LinearLayout) shadowOf(d).getView();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();   // quantity left empty
        // A refused entry must leave the dialog open and write nothing, which the daily_stock
        // count of 0 confirms.
        assertTrue(d.isShowing());
        assertEquals("Enter the quantity delivered (more than 0).", ((TextView) form.getChildAt(4)).getText().toString());
        assertEquals(0, count("SELECT COUNT(*) FROM daily_stock"));

        ((EditText) form.getChildAt(0)).setText("24");
        ((EditText) form.getChildAt(1)).setText("3200");
        // A delivery of 24 at 3200 passes validation, so the dialog closes with a toast and the
        // row is redrawn with the new entry.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Delivery recorded.", ShadowToast.getTextOfLatestToast());
        assertTrue(rowText(a, "Nile Special").contains("Added 24"));

        // The entry reaches the hub through the sync that follows; with nothing sold, the hub then
        // reports added 24 and remaining 24 - 0 = 24.
        Hub.awaitSyncIdle();
        JSONObject hub = hubRow(101);
        assertEquals(24, hub.getDouble("added"), 0.001);
        assertEquals(24, hub.getDouble("remaining"), 0.001);
    }

    @Test
    public void deletingASyncedEntryQueuesItsDeletion() throws Exception {
        Hub.loggedIn(ctx, Hub.CASHIER);
        Prefs prefs = new Prefs(ctx);
        // The entry for product 102 on today's business day is written straight to the database
        // and pushed before the screen opens, so it already has a cloud id when it is deleted.
        CashierRepository.addStockEntry(db(), prefs.getLoggedInTenantId(), 102, BusinessDay.today(ctx), 12,
                null, prefs.getLoggedInUserId());
        SyncManager.triggerBackgroundSync(ctx);
        Hub.awaitSyncIdle();
        assertEquals(12, hubRow(102).getDouble("added"), 0.001);

        StockActivity a = open();
        // Deleting a synced entry removes its local row but leaves a daily_stock_deletions row
        // that carries the cloud entry id and has its own sync_state row; the join requires both.
        button(entryRow(a, "Club Pilsener"), "Delete").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, count("SELECT COUNT(*) FROM daily_stock"));
        assertEquals(1, count("SELECT COUNT(*) FROM daily_stock_deletions d JOIN sync_state s "
                + "ON s.local_table = 'daily_stock_deletions' AND s.local_id = d.id WHERE d.cloud_stock_entry_id > 0"));

        // Once that deletion has synced, the hub's added figure for product 102 falls from 12 back
        // to 0.
        Hub.awaitSyncIdle();
        assertEquals(0, hubRow(102).getDouble("added"), 0.001);
    }

    @Test
    public void countGivesTheVarianceAgainstSales() throws Exception {
        Hub.loggedIn(ctx, Hub.CASHIER);
        Prefs prefs = new Prefs(ctx);
        long tenant = prefs.getLoggedInTenantId();
        SQLiteDatabase db = db();
        // 24 added and a tab that sold 2 of product 101 give an expected figure of 24 - 2 = 22.
        CashierRepository.addStockEntry(db, tenant, 101, BusinessDay.today(ctx), 24, null, prefs.getLoggedInUserId());
        long tab = CashierRepository.openTab(db, tenant, "4", prefs.getLoggedInUserId(), false, null);
        CashierRepository.addItem(db, tab, tenant, CashierRepository.getProduct(db, 101), 2, false, false, null);
        SyncManager.triggerBackgroundSync(ctx);
        Hub.awaitSyncIdle();

        StockActivity a = open();
        assertTrue(rowText(a, "Nile Special").contains("Added 24  \u00b7  Sold 2"));
        // Ticking a row's checkbox makes its count field usable, prefilled with that expected
        // figure.
        checkBox(row(a, "Nile Special")).setChecked(true);
        EditText counted = editText(row(a, "Nile Special"));
        assertEquals("22", counted.getText().toString());   // starts from the expected figure

        // An emptied field on a ticked row blocks the whole save with a toast naming the product,
        // and stock_counts stays empty.
        counted.setText("");
        a.findViewById(R.id.stockConfirmCountButton).performClick();
        assertEquals("Enter the counted quantity for Nile Special.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, count("SELECT COUNT(*) FROM stock_counts"));

        // Counting 20 against the expected 22 gives a variance of 20 - 22 = -2, shown on the row
        // and later reported by the hub.
        counted.setText("20");
        a.findViewById(R.id.stockConfirmCountButton).performClick();
        assertEquals("Count saved for 1 product.", ShadowToast.getTextOfLatestToast());
        assertTrue(rowText(a, "Nile Special").contains("Counted 20  \u00b7  Variance -2"));

        Hub.awaitSyncIdle();
        JSONObject hub = hubRow(101);
        assertEquals(20, hub.getDouble("counted"), 0.001);
        assertEquals(-2, hub.getDouble("variance"), 0.001);
    }

    @Test
    public void scanFindsAProductAndSaysSoForAnUnknownBarcode() throws Exception {
        Hub.loggedIn(ctx, Hub.CASHIER);
        // Granted before the screen opens so that scan() finds a scanner activity started for a
        // result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        StockActivity a = open();

        // An unknown barcode only raises a toast; a known one puts the product's name into the
        // search box, which narrows the summary list to that single row.
        scan(a, "4006381333931");
        assertEquals("No product has the barcode 4006381333931.", ShadowToast.getTextOfLatestToast());

        scan(a, "6009800000017");
        assertEquals("Mineral water 1L", ((EditText) a.findViewById(R.id.stockSearchInput)).getText().toString());
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.stockSummaryContainer)).getChildCount());
        assertNotNull(row(a, "Mineral water 1L"));
    }

    /**
     * Plays the scanner app's part: clicks scan, takes the intent started for a result and answers
     * it with a SCAN_RESULT extra; idling the main looper lets the work the result handler posts
     * finish.
     */
    private void scan(Activity a, String code) {
        a.findViewById(R.id.stockScanButton).performClick();
        Intent scanner = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        ShadowLooper.idleMainLooper();
    }

    /** Opens the screen once the sync its resume starts is done and the hub's figures are in. */
    private StockActivity open() {
        StockActivity a = Robolectric.buildActivity(StockActivity.class).setup().get();
        Hub.awaitSyncIdle();
        // Row lookups on a list that is still loading would throw "no row with", so the helper
        // waits until the status text is gone.
        Hub.await("stock figures", () -> a.findViewById(R.id.stockStatusText).getVisibility() == View.GONE);
        return a;
    }

    private JSONObject hubRow(long productId) throws Exception {
        // Asks the hub for its stock report with no date bounds and fails with the hub's error
        // text if the call did not succeed; a product without a row is an assertion failure, never
        // a null.
        SyncManager.ReportResult r = SyncManager.fetchReport(ctx, "stock", null, null);
        assertTrue(r.error, r.ok);
        JSONArray rows = r.data.getJSONArray("rows");
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getLong("product_id") == productId) return rows.getJSONObject(i);
        }
        throw new AssertionError("no stock row for " + productId);
    }

    /**
     * Each call opens a new helper on the same database file the activity uses.
     */
    private SQLiteDatabase db() { return new CashierDbHelper(ctx).getWritableDatabase(); }

    private int count(String sql) {
        // Meant for single-value aggregate queries: only the first column of the first row is
        // read.
        try (Cursor c = db().rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    private static View row(Activity a, String name) { return childWith(a.findViewById(R.id.stockSummaryContainer), name); }

    private static View entryRow(Activity a, String name) { return childWith(a.findViewById(R.id.stockEntriesContainer), name); }

    private static String rowText(Activity a, String name) { return allText(row(a, name)); }

    /**
     * Matches on the joined text of a whole row, so the name may sit in any label of it; the first
     * matching child wins.
     */
    private static View childWith(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (allText(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row with " + text);
    }

    private static String allText(View v) {
        // Field contents are left out, so typing a count does not change a row's text; each label
        // adds a trailing newline.
        if (v instanceof EditText) return "";
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(allText(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    private static View button(View root, String label) {
        // Matches any TextView whose entire text equals the label, which includes Buttons because
        // Button extends TextView.
        View found = find(root, v -> v instanceof TextView && label.equals(((TextView) v).getText().toString()));
        if (found == null) throw new AssertionError("no button " + label);
        return found;
    }

    /**
     * Both return the first match in depth-first order, or null when the row holds no view of that
     * type.
     */
    private static CheckBox checkBox(View root) { return (CheckBox) find(root, v -> v instanceof CheckBox); }

    private static EditText editText(View root) { return (EditText) find(root, v -> v instanceof EditText); }

    /**
     * Depth-first, parent before children; it returns null instead of throwing, so each caller
     * chooses its own failure.
     */
    private static View find(View v, java.util.function.Predicate<View> p) {
        if (p.test(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), p);
                if (f != null) return f;
            }
        }
        return null;
    }
}
