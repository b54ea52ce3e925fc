/*
 * Test helpers for the screens that read sales back from the hub stand-in: a sale made through
 * the app's own repository calls (as the tab screens make it), one full sync pass, and the text a
 * screen shows.
 */
package com.briralor.cashier.testing;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.briralor.cashier.db.CashierDbHelper;
import com.briralor.cashier.db.CashierRepository;
import com.briralor.cashier.sync.Prefs;
import com.briralor.cashier.sync.SyncManager;

public final class Sales {

    private Sales() {}

    /** Opens a tab as the logged-in user with one product line; returns the local tab id. */
    public static long openTab(Context ctx, long productId, double qty, Long customerId) {
        Prefs prefs = new Prefs(ctx);
        SQLiteDatabase db = new CashierDbHelper(ctx).getWritableDatabase();
        long tab = CashierRepository.openTab(db, prefs.getLoggedInTenantId(), null,
                prefs.getLoggedInUserId(), false, customerId);
        CashierRepository.addItem(db, tab, prefs.getLoggedInTenantId(),
                CashierRepository.getProduct(db, productId), qty, false, false, null);
        return tab;
    }

    /** A tab of one product line, closed paid in full in one mode; returns the local tab id. */
    public static long sell(Context ctx, long productId, double qty, String mode) {
        Prefs prefs = new Prefs(ctx);
        long tab = openTab(ctx, productId, qty, null);
        SQLiteDatabase db = new CashierDbHelper(ctx).getWritableDatabase();
        double total;
        try (Cursor c = db.rawQuery("SELECT total_amount FROM tabs WHERE id = ?",
                new String[] {String.valueOf(tab)})) {
            c.moveToFirst();
            total = c.getDouble(0);
        }
        CashierRepository.closeTab(db, tab, prefs.getLoggedInTenantId(), total, false, mode, null,
                prefs.getLoggedInUserId());
        return tab;
    }

    /** One whole background sync pass, started after any pass already running. */
    public static void sync(Context ctx) {
        Hub.awaitSyncIdle();
        SyncManager.triggerBackgroundSync(ctx.getApplicationContext());
        Hub.awaitSyncIdle();
    }

    /** The texts of every TextView under a view, one per line. */
    public static String text(View v) {
        StringBuilder out = new StringBuilder();
        collect(v, out);
        return out.toString();
    }

    /** The texts of every row an adapter view's adapter makes, laid out or not. */
    public static String rows(AdapterView<?> list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            collect(list.getAdapter().getView(i, null, list), out);
        }
        return out.toString();
    }

    private static void collect(View v, StringBuilder out) {
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
