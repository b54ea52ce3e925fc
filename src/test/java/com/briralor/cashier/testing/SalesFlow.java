/*
 * Test helpers for the tab screens (jobs 17-37): open a sale the way the tabs grid does, tap
 * product tiles and cart buttons as a finger would, and compare a tab with the hub's copy of it.
 */
package com.briralor.cashier.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.briralor.cashier.ProductTileAdapter;
import com.briralor.cashier.R;
import com.briralor.cashier.TabDetailActivity;
import com.briralor.cashier.TabsActivity;
import com.briralor.cashier.db.CashierDbHelper;
import com.briralor.cashier.sync.SyncManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.Locale;

public final class SalesFlow {

    private SalesFlow() {}

    /** The open-tabs screen, once its sync pass on resume is over. */
    public static TabsActivity tabs() {
        TabsActivity a = Robolectric.buildActivity(TabsActivity.class).setup().get();
        Hub.awaitSyncIdle();
        ShadowLooper.idleMainLooper();
        return a;
    }

    /** The New Sale card's dialog, opened from the grid. */
    public static AlertDialog newSaleDialog(TabsActivity tabs) {
        Users.tapItem((GridView) tabs.findViewById(R.id.tabsGrid), 0);
        return Checkout.dialog();
    }

    /** A new sale from the grid's dialog (table may be ""); returns the tab screen it opens. */
    public static TabDetailActivity newSale(TabsActivity tabs, String table, boolean takeaway) {
        AlertDialog d = newSaleDialog(tabs);
        ((EditText) d.findViewById(R.id.tableNumberInput)).setText(table);
        if (takeaway) d.findViewById(R.id.takeawayCheckbox).performClick();
        Checkout.press(d, AlertDialog.BUTTON_POSITIVE);
        TabDetailActivity detail = Users.follow(tabs, TabDetailActivity.class);
        Hub.awaitSyncIdle();
        return detail;
    }

    public static long tabId(TabDetailActivity a) {
        return a.getIntent().getLongExtra("tab_id", -1);
    }

    /** Types in the till's product search box. */
    public static void search(TabDetailActivity a, String text) {
        ((EditText) a.findViewById(R.id.productSearchInput)).setText(text);
    }

    /** Searches a product's name and returns the position of its tile. */
    public static int find(TabDetailActivity a, String name) {
        search(a, name);
        GridView grid = a.findViewById(R.id.productGrid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((ProductTileAdapter.Item) grid.getAdapter().getItem(i)).name.equals(name)) return i;
        }
        throw new AssertionError("no tile \"" + name + "\"");
    }

    /** Taps a product's tile. */
    public static void tap(TabDetailActivity a, String name) {
        Users.tapItem((GridView) a.findViewById(R.id.productGrid), find(a, name));
        Hub.awaitSyncIdle();
    }

    /** Long-presses a product's tile (the options dialog). */
    public static void hold(TabDetailActivity a, String name) {
        GridView grid = a.findViewById(R.id.productGrid);
        int pos = find(a, name);
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getAdapter().getView(pos, null, grid),
                pos, grid.getAdapter().getItemId(pos));
        ShadowLooper.idleMainLooper();
    }

    /** The options dialog showing now: sets the quantity and agreed price ("" = list), presses Add. */
    public static void add(String qty, String price) {
        AlertDialog d = Checkout.dialog();
        ((EditText) d.findViewById(R.id.dialogQtyInput)).setText(qty);
        ((EditText) d.findViewById(R.id.dialogPriceInput)).setText(price);
        Checkout.press(d, AlertDialog.BUTTON_POSITIVE);
        Hub.awaitSyncIdle();
    }

    /** The cart as "name (detail) xQty = total" lines, as the cashier reads it. */
    public static String lines(TabDetailActivity a) {
        ListView list = a.findViewById(R.id.itemsList);
        StringBuilder out = new StringBuilder();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView detail = row.findViewById(R.id.cartDetail);
            out.append(((TextView) row.findViewById(R.id.cartName)).getText())
                    .append(detail.getVisibility() == View.VISIBLE ? " (" + detail.getText() + ")" : "")
                    .append(" x").append(((TextView) row.findViewById(R.id.cartQty)).getText())
                    .append(" = ").append(((TextView) row.findViewById(R.id.cartTotal)).getText()).append('\n');
        }
        return out.toString();
    }

    /** Names of the product tiles the grid shows now, in order. */
    public static String tiles(TabDetailActivity a) {
        GridView grid = a.findViewById(R.id.productGrid);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (i > 0) out.append(", ");
            out.append(((ProductTileAdapter.Item) grid.getAdapter().getItem(i)).name);
        }
        return out.toString();
    }

    /** Presses + or − (cartPlus / cartMinus) on the cart row whose text contains {@code text}. */
    public static void press(TabDetailActivity a, String text, int button) {
        ListView list = a.findViewById(R.id.itemsList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (Sales.text(row).contains(text)) {
                row.findViewById(button).performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no cart row with \"" + text + "\" in:\n" + lines(a));
    }

    /** The hub's copy of a local tab, as the tabs poll (hub_tabs_sync) hands it out. */
    public static JSONObject hubTab(Context ctx, long localTabId) throws JSONException {
        long cloud = Checkout.cloudId(ctx, "tabs", localTabId);
        SyncManager.ReportResult r = SyncManager.hubPost(ctx, "hub_tabs_sync.php",
                new JSONObject().put("known", new JSONArray().put(cloud)));
        if (!r.ok) throw new AssertionError(r.error);
        JSONArray tabs = r.data.getJSONArray("tabs");
        JSONObject tab = Checkout.row(tabs, "id", cloud);
        if (tab == null) throw new AssertionError("tab " + cloud + " is not in the tabs poll");
        return tab;
    }

    private static int otherRefs;

    /**
     * An open tab rung up on another tablet: its tab and one product line pushed to hub_import as
     * that tablet's sync does. Returns the cloud tab id.
     */
    public static long otherDeviceTab(Context ctx, String table, long productId, double qty) throws JSONException {
        String ref = Hub.SLUG + ":dtill2:";
        int n = ++otherRefs;
        long tab = hubImport(ctx, new JSONObject().put("table", "tabs").put("local_ref", ref + "tabs:" + n)
                .put("status", "open").put("opened_at", now()).put("waiter_id", 15).put("table_number", table)
                .put("receipt_token", "till2-" + n + "-" + System.nanoTime()));
        otherDeviceItem(ctx, tab, productId, qty, null);
        return tab;
    }

    /** One more product line (performedBy: a massage's masseuse) put on a hub tab by the other tablet. */
    public static long otherDeviceItem(Context ctx, long cloudTabId, long productId, double qty, Long performedBy)
            throws JSONException {
        double price = Double.parseDouble(Checkout.q(ctx, "SELECT price FROM products WHERE id = ?", productId));
        return hubImport(ctx, new JSONObject().put("table", "order_items")
                .put("local_ref", Hub.SLUG + ":dtill2:order_items:" + (++otherRefs))
                .put("tab_id", cloudTabId).put("product_id", productId)
                .put("idempotency_key", java.util.UUID.randomUUID().toString())
                .put("product_name_snapshot", Checkout.q(ctx, "SELECT name FROM products WHERE id = ?", productId))
                .put("qty", qty).put("unit_price_snapshot", price).put("line_total", qty * price).put("created_at", now())
                .putOpt("performed_by", performedBy));
    }

    /** A post of the other tablet to a hub page; the reply must be ok. */
    public static JSONObject otherDevice(Context ctx, String page, JSONObject body) {
        SyncManager.ReportResult r = SyncManager.hubPost(ctx, page, body);
        if (!r.ok) throw new AssertionError(page + ": " + r.error);
        return r.data;
    }

    private static long hubImport(Context ctx, JSONObject row) throws JSONException {
        return otherDevice(ctx, "hub_import.php", row).getLong("cloud_id");
    }

    private static String now() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new java.util.Date());
    }

    private static final String TAB_COLS = "status, table_number, is_takeaway, tagged_waiter_id, tagged_washer_id, total_amount";
    private static final String ITEM_COLS = "idempotency_key, product_id, product_name_snapshot, qty, unit_price_snapshot, "
            + "line_total, is_bucket, is_exchange, performed_by, service_slot_label";
    private static final String PAY_COLS = "amount, mode, reference, paid_at";

    /**
     * After one sync pass the hub holds the tab as it is here (items by idempotency key, payments,
     * total), and a tabs poll then leaves every local row of it as it was.
     */
    public static void assertRoundTrip(Context ctx, long tabId) throws JSONException {
        Sales.sync(ctx);
        JSONObject hub = hubTab(ctx, tabId);
        StringBuilder theirs = new StringBuilder(cells(hub, TAB_COLS)).append('\n');
        JSONArray items = sorted(hub.getJSONArray("items"), "idempotency_key");
        for (int i = 0; i < items.length(); i++) theirs.append(cells(items.getJSONObject(i), ITEM_COLS)).append('\n');
        JSONArray pays = sorted(hub.getJSONArray("payments"), "paid_at");
        for (int i = 0; i < pays.length(); i++) theirs.append(cells(pays.getJSONObject(i), PAY_COLS)).append('\n');
        String before = local(ctx, tabId);
        assertEquals(before, theirs.toString());

        SyncManager.pullTabs(ctx, new CashierDbHelper(ctx).getWritableDatabase());
        ShadowLooper.idleMainLooper();
        assertEquals(before, local(ctx, tabId));
        assertTrue(Checkout.q(ctx, "SELECT COUNT(*) FROM sync_state WHERE status <> 'synced'"
                + " AND local_table IN ('tabs', 'order_items', 'payments')").equals("0"));
    }

    /** The tab's own row, its items (by idempotency key) and payments, as comparable text. */
    private static String local(Context ctx, long tabId) {
        SQLiteDatabase db = new CashierDbHelper(ctx).getReadableDatabase();
        String id = String.valueOf(tabId);
        StringBuilder out = new StringBuilder();
        rows(db, "SELECT " + TAB_COLS + " FROM tabs WHERE id = ?", id, out);
        rows(db, "SELECT " + ITEM_COLS + " FROM order_items WHERE tab_id = ? ORDER BY idempotency_key", id, out);
        rows(db, "SELECT " + PAY_COLS + " FROM payments WHERE tab_id = ? ORDER BY paid_at", id, out);
        return out.toString();
    }

    private static void rows(SQLiteDatabase db, String sql, String arg, StringBuilder out) {
        try (Cursor c = db.rawQuery(sql, new String[] {arg})) {
            while (c.moveToNext()) {
                StringBuilder line = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    if (i > 0) line.append('|');
                    switch (c.getType(i)) {
                        case Cursor.FIELD_TYPE_NULL: line.append("null"); break;
                        case Cursor.FIELD_TYPE_INTEGER:
                        case Cursor.FIELD_TYPE_FLOAT: line.append(num(c.getDouble(i))); break;
                        default: line.append(c.getString(i));
                    }
                }
                out.append(line).append('\n');
            }
        }
    }

    private static String cells(JSONObject o, String cols) {
        StringBuilder line = new StringBuilder();
        for (String col : cols.split(",\\s*")) {
            if (line.length() > 0) line.append('|');
            Object v = o.opt(col);
            if (v == null || v == JSONObject.NULL) line.append("null");
            else if (v instanceof Boolean) line.append(num((Boolean) v ? 1 : 0));
            else if (v instanceof Number) line.append(num(((Number) v).doubleValue()));
            else line.append(v);
        }
        return line.toString();
    }

    private static String num(double d) {
        return String.format(Locale.US, "%.2f", d);
    }

    private static JSONArray sorted(JSONArray rows, String key) throws JSONException {
        java.util.List<JSONObject> list = new java.util.ArrayList<>();
        for (int i = 0; i < rows.length(); i++) list.add(rows.getJSONObject(i));
        list.sort((x, y) -> x.optString(key).compareTo(y.optString(key)));
        return new JSONArray(list);
    }
}
