/*
 * Test helpers for the payment and receipt screens (jobs 38-53): reach the payment screen as the
 * tab screen does, find views and dialogs by their text, read the local database and the hub.
 */
package com.briralor.cashier.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.briralor.cashier.CloseTabActivity;
import com.briralor.cashier.R;
import com.briralor.cashier.TabDetailActivity;
import com.briralor.cashier.db.CashierDbHelper;
import com.briralor.cashier.sync.SyncManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

public final class Checkout {

    private Checkout() {}

    /** The payment screen of a tab, reached through the tab screen's charge button. */
    public static ActivityController<CloseTabActivity> charge(long tabId) {
        ActivityController<TabDetailActivity> detail = Robolectric.buildActivity(TabDetailActivity.class,
                new Intent().putExtra("tab_id", tabId)).setup();
        Hub.awaitSyncIdle();
        detail.get().findViewById(R.id.closeTabButton).performClick();
        Intent next = shadowOf(detail.get()).getNextStartedActivity();
        detail.pause().stop().destroy();
        return Robolectric.buildActivity(CloseTabActivity.class, next).setup();
    }

    /** The first TextView (button, tile, label) under root whose text starts with prefix, or null. */
    public static TextView find(View root, String prefix) {
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(prefix)) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = find(((ViewGroup) root).getChildAt(i), prefix);
                if (t != null) return t;
            }
        }
        return null;
    }

    public static TextView find(Activity a, String prefix) {
        TextView t = find(a.getWindow().getDecorView(), prefix);
        if (t == null) throw new AssertionError("nothing on screen starts with \"" + prefix + "\"");
        return t;
    }

    public static void click(View v) {
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The EditTexts of a dialog's form, in order. */
    public static EditText field(AlertDialog d, int index) {
        int[] seen = {0};
        EditText[] out = {null};
        walk(d.getWindow().getDecorView(), v -> {
            if (v instanceof EditText && seen[0]++ == index) out[0] = (EditText) v;
        });
        if (out[0] == null) throw new AssertionError("the dialog has no field " + index);
        return out[0];
    }

    private interface Visit { void on(View v); }

    private static void walk(View v, Visit visit) {
        visit.on(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) walk(((ViewGroup) v).getChildAt(i), visit);
    }

    public static AlertDialog dialog() {
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    public static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Picks a row of a list dialog (setItems) by its text. */
    public static void pick(AlertDialog d, String text) {
        ListView list = d.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (String.valueOf(list.getAdapter().getItem(i)).contains(text)) {
                shadowOf(list).performItemClick(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no \"" + text + "\" in the list");
    }

    /** Supervisor approval in Approval's dialog: username, password, Approve. */
    public static void approve(String[] who) {
        AlertDialog d = dialog();
        field(d, 0).setText(who[0]);
        field(d, 1).setText(who[1]);
        press(d, AlertDialog.BUTTON_POSITIVE);
    }

    /** First column of the first row, as text (null when no row or a null value). */
    public static String q(Context ctx, String sql, Object... args) {
        String[] a = new String[args.length];
        for (int i = 0; i < args.length; i++) a[i] = String.valueOf(args[i]);
        try (Cursor c = new CashierDbHelper(ctx).getReadableDatabase().rawQuery(sql, a)) {
            return c.moveToFirst() && !c.isNull(0) ? c.getString(0) : null;
        }
    }

    public static void exec(Context ctx, String sql, Object... args) {
        new CashierDbHelper(ctx).getWritableDatabase().execSQL(sql, args);
    }

    public static long cloudId(Context ctx, String table, long localId) {
        String id = q(ctx, "SELECT cloud_id FROM sync_state WHERE local_table = ? AND local_id = ? AND status = 'synced'",
                table, localId);
        if (id == null) throw new AssertionError(table + " #" + localId + " is not on the hub");
        return Long.parseLong(id);
    }

    /** A hub report (hub_reports.php) through the app's own call. */
    public static JSONObject report(Context ctx, String name, String from, String to) {
        SyncManager.ReportResult r = SyncManager.fetchReport(ctx, name, from, to, 0L);
        if (!r.ok) throw new AssertionError(name + ": " + r.error);
        return r.data;
    }

    /** The hub's copy of a tab (tab_detail's "tab"). */
    public static JSONObject hubTab(Context ctx, long cloudTabId) throws JSONException {
        SyncManager.ReportResult r = SyncManager.fetchTabDetail(ctx, cloudTabId);
        if (!r.ok) throw new AssertionError(r.error);
        return r.data.getJSONObject("tab");
    }

    /** The row of a list of hub rows whose key equals id, or null. */
    public static JSONObject row(JSONArray rows, String key, long id) throws JSONException {
        for (int i = 0; i < rows.length(); i++) if (rows.getJSONObject(i).getLong(key) == id) return rows.getJSONObject(i);
        return null;
    }

    private static int otherRefs;

    /**
     * A sale rung up on another tablet of the business: its tab (at a table, one product line) and payment pushed
     * to hub_import as that tablet's sync does. paid 0 leaves it on credit. Returns the cloud tab id.
     */
    public static long otherDeviceSale(Context ctx, String table, long productId, double qty, double price, String closedAt,
                                       double paid) throws JSONException {
        String ref = Hub.SLUG + ":dother:";
        int n = ++otherRefs;
        JSONObject tab = new JSONObject().put("table", "tabs").put("local_ref", ref + "tabs:" + n)
                .put("status", "closed").put("opened_at", closedAt).put("closed_at", closedAt).put("waiter_id", 15)
                .put("table_number", table).put("receipt_token", "other-" + n + "-" + System.nanoTime())
                .put(paid < qty * price ? "credit_due_at" : "credit_settled_at", closedAt);
        long tabId = hub(ctx, tab);
        hub(ctx, new JSONObject().put("table", "order_items").put("local_ref", ref + "order_items:" + n)
                .put("tab_id", tabId).put("product_id", productId)
                .put("product_name_snapshot", q(ctx, "SELECT name FROM products WHERE id = ?", productId))
                .put("qty", qty).put("unit_price_snapshot", price).put("line_total", qty * price).put("created_at", closedAt));
        if (paid > 0) {
            hub(ctx, new JSONObject().put("table", "payments").put("local_ref", ref + "payments:" + n)
                    .put("tab_id", tabId).put("amount", paid).put("mode", "cash").put("paid_at", closedAt).put("recorded_by", 15));
        }
        return tabId;
    }

    private static long hub(Context ctx, JSONObject row) throws JSONException {
        SyncManager.ReportResult r = SyncManager.hubPost(ctx, "hub_import.php", row);
        if (!r.ok) throw new AssertionError(r.error);
        return r.data.getLong("cloud_id");
    }
}
