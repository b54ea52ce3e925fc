/*
 * Runs the product management screen under Robolectric against a hub started for each test. Each
 * test logs a manager in, opens the screen after the first sync settles, and then works either the
 * list filters or the add/edit dialog. Small helpers pick spinner entries, fill dialog fields and
 * press Save, which returns either the form's error line or null once the form closes. Results are
 * checked on screen, in the local database, and in the hub's product export after a sync pass.
 */
package com.briralor.cashier;

import static com.briralor.cashier.testing.BackOffice.dialog;
import static com.briralor.cashier.testing.BackOffice.q;
import static com.briralor.cashier.testing.BackOffice.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.briralor.cashier.db.CashierRepository.ProductListRow;
import com.briralor.cashier.sync.SyncManager;
import com.briralor.cashier.testing.BackOffice;
import com.briralor.cashier.testing.Hub;
import com.briralor.cashier.testing.Sales;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Products list and filters, the add/edit form with its errors, and a barcode scanned into it. */
@RunWith(RobolectricTestRunner.class)
public class ProductsActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before public void startHub() { Hub.start(); }

    @After public void stopHub() { Hub.stop(); }

    /**
     * Logs in before the activity is built and waits for sync to go idle afterwards, so the list
     * is read after any start-up sync rather than during one.
     */
    private ProductsActivity open() {
        Hub.loggedIn(app, Hub.MANAGER);
        ProductsActivity a = Robolectric.buildActivity(ProductsActivity.class).setup().get();
        Hub.awaitSyncIdle();
        return a;
    }

    /**
     * Selects the entry whose label equals the text, and fails the test if no entry matches. The
     * listener is called by hand with the found position and the main looper is then idled, so the
     * filtered list is rebuilt before the caller counts its rows.
     */
    private static void select(Spinner s, String label) {
        for (int i = 0; i < s.getCount(); i++) {
            if (label.equals(s.getItemAtPosition(i))) {
                s.setSelection(i);
                s.getOnItemSelectedListener().onItemSelected(s, null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no " + label + " in the spinner");
    }

    private static void fill(AlertDialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    /** Presses Save and returns the form's error line (null when the form closed). */
    private static String save(AlertDialog d) {
        // The error view is looked up even if the dialog has closed, but its text is returned only
        // while the dialog still shows. So null means the save was accepted.
        tap(d.getButton(AlertDialog.BUTTON_POSITIVE));
        TextView err = d.findViewById(R.id.productFormError);
        return d.isShowing() ? err.getText().toString() : null;
    }

    /**
     * Fetches the whole hub export and scans its products for the id, returning null when the hub
     * has no such product.
     */
    private static JSONObject hubProduct(Context ctx, long id) throws Exception {
        JSONArray products = SyncManager.hubGet(ctx, "hub_export.php", "").data.getJSONArray("products");
        for (int i = 0; i < products.length(); i++) if (products.getJSONObject(i).getLong("id") == id) return products.getJSONObject(i);
        return null;
    }

    @Test
    public void listFiltersByDepartmentCategoryAndSearch() {
        ProductsActivity a = open();
        ListView list = a.findViewById(R.id.productsList);
        assertEquals(15, list.getCount());   // the seed's 16 products less the ingredient

        // The drink department narrows the 15 rows to 4 and a category inside it narrows them to
        // 2. The search then still finds its one row when typed in capitals, so matching ignores
        // case.
        select(a.findViewById(R.id.productsDeptSpinner), ProductCatalog.typeLabel("drink"));
        assertEquals(4, list.getCount());    // Nile, Club, Coca-Cola, Waragi tot
        select(a.findViewById(R.id.productsCategorySpinner), "Beer");
        assertEquals(2, list.getCount());
        ((EditText) a.findViewById(R.id.productsSearchInput)).setText("NILE");
        assertEquals(1, list.getCount());
        assertEquals("Nile Special", ((ProductListRow) list.getItemAtPosition(0)).name);
        ((EditText) a.findViewById(R.id.productsSearchInput)).setText("tusker");
        // A search that matches nothing shows the empty-state text.
        assertEquals(View.VISIBLE, a.findViewById(R.id.productsEmptyText).getVisibility());
    }

    @Test
    public void newProductIsRefusedUntilValidThenKeepsItsCloudId() throws Exception {
        ProductsActivity a = open();
        tap(a.findViewById(R.id.addProductButton));
        AlertDialog form = dialog();
        // Each save below fixes one thing and meets the next refusal: the blank form, then the
        // negative cost, then a barcode already in use.
        assertEquals("Product name and a price above 0 are required.", save(form));
        fill(form, R.id.productNameInput, "Tusker Lite");
        fill(form, R.id.productPriceInput, "5500");
        fill(form, R.id.productCostInput, "-1");
        assertEquals("Cost price cannot be negative.", save(form));
        fill(form, R.id.productCostInput, "3500");
        fill(form, R.id.productBarcodeInput, "5449 0000 00996");
        // The barcode is typed with spaces but reported without them, so spaces are removed before
        // it is compared with other products.
        assertEquals("Barcode 5449000000996 is already on \"Coca-Cola 500ml\".", save(form));
        fill(form, R.id.productBarcodeInput, "6001234500001");
        // A barcode no other product uses lets the form close.
        assertNull(save(form));
        assertEquals("Product added.", ShadowToast.getTextOfLatestToast());

        Sales.sync(app);
        // After sync the row's id must be above 116 and equal the cloud_id recorded for its
        // product_creates entry, so the local product carries the hub's id. The hub copy keeps the
        // barcode and cost that were entered.
        long id = Long.parseLong(q(app, "SELECT id FROM products WHERE name = 'Tusker Lite'"));
        assertTrue("no cloud id: " + id, id > 116);
        assertEquals(String.valueOf(id), q(app, "SELECT cloud_id FROM sync_state WHERE local_table = 'product_creates'"));
        JSONObject onHub = hubProduct(app, id);
        assertEquals("6001234500001", onHub.getString("barcode"));
        assertEquals(3500, onHub.getDouble("cost_price"), 0.001);

        Sales.sync(app);   // a later pass and its reference pull keep the same id, active
        assertEquals("1", q(app, "SELECT is_active FROM products WHERE id = ?", id));
        // One row by this name shows the second pass did not add a copy of the product.
        assertEquals("1", q(app, "SELECT COUNT(*) FROM products WHERE name = 'Tusker Lite'"));
    }

    @Test
    public void editedProductReachesTheHub() throws Exception {
        ProductsActivity a = open();
        ((EditText) a.findViewById(R.id.productsSearchInput)).setText("toothpaste");
        ListView list = a.findViewById(R.id.productsList);
        // The search leaves one row, so position 0 is the product to edit, and its form opens
        // prefilled.
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        ShadowLooper.idleMainLooper();
        AlertDialog form = dialog();
        assertEquals("Toothpaste", ((EditText) form.findViewById(R.id.productNameInput)).getText().toString());
        fill(form, R.id.productPriceInput, "4500");
        assertNull(save(form));
        assertEquals("Product updated.", ShadowToast.getTextOfLatestToast());

        Sales.sync(app);
        // The new price must be on product 109 both on the hub and locally.
        assertEquals(4500, hubProduct(app, 109).getDouble("price"), 0.001);
        assertEquals(4500, Double.parseDouble(q(app, "SELECT price FROM products WHERE id = 109")), 0.001);
    }

    @Test
    public void scannedBarcodeFillsTheForm() {
        ProductsActivity a = open();
        tap(a.findViewById(R.id.addProductButton));
        AlertDialog form = dialog();
        // The scanned text has a leading space, inner spaces and a trailing newline; the field
        // must end up with only the 13 digits.
        BackOffice.scan(a, form.findViewById(R.id.productBarcodeScanButton), " 6009 8000 00048\n");
        assertEquals("6009800000048", ((EditText) form.findViewById(R.id.productBarcodeInput)).getText().toString());
        fill(form, R.id.productNameInput, "Hand soap");
        fill(form, R.id.productPriceInput, "3000");
        assertNull(save(form));
        // The scanned barcode is stored with the product, not only shown in the form.
        assertEquals("6009800000048", q(app, "SELECT barcode FROM products WHERE name = 'Hand soap'"));
    }
}
