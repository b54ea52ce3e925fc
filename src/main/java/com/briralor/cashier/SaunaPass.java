package com.briralor.cashier;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashSet;
import java.util.Set;

/**
 * The Sauna Pass: a customer shows the printed bill to collect linen, so a tab that got a sauna
 * line should have its bill printed before the cashier leaves it. The newest sauna line printed
 * is remembered per tab; drinks added later don't ask again, another sauna line does.
 *
 * The marker lives in its own preference file, keyed by the tab's receipt_token rather than its
 * local id: local ids start again after a device reset, a token never repeats.
 */
public final class SaunaPass {

    private static final String PREFS = "sauna_pass";

    private SaunaPass() {}

    /** True when the tab has a sauna line newer than the last one printed. */
    public static boolean printDue(Context ctx, SQLiteDatabase db, long localTabId) {
        long newest = newestSaunaLine(db, localTabId);
        if (newest <= 0) return false;
        return newest > prefs(ctx).getLong(key(db, localTabId), 0L);
    }

    /** Record the tab's newest sauna line as printed. Reads only, so a readable db will do. */
    public static void markPrinted(Context ctx, SQLiteDatabase db, long localTabId) {
        long newest = newestSaunaLine(db, localTabId);
        if (newest <= 0) return;
        SharedPreferences sp = prefs(ctx);
        SharedPreferences.Editor edit = sp.edit();
        // Markers of tabs that are no longer open are never asked for again; dropping them here
        // keeps the file from growing with every sauna sale.
        Set<String> open = new HashSet<>();
        Cursor c = db.rawQuery("SELECT id, receipt_token FROM tabs WHERE status = 'open'", null);
        try {
            while (c.moveToNext()) open.add(c.isNull(1) ? "tab:" + c.getLong(0) : c.getString(1));
        } finally {
            c.close();
        }
        for (String k : sp.getAll().keySet()) {
            if (!open.contains(k)) edit.remove(k);
        }
        edit.putLong(key(db, localTabId), newest).apply();
    }

    /**
     * Local id of the tab's newest sauna line: a sauna product, or any line that carries a sauna
     * ticket. 0 when there is none. Local ids only grow, so a larger id is a later line.
     */
    private static long newestSaunaLine(SQLiteDatabase db, long localTabId) {
        Cursor c = db.rawQuery(
                "SELECT MAX(oi.id) FROM order_items oi LEFT JOIN products p ON p.id = oi.product_id "
                        + "WHERE oi.tab_id = ? AND (p.type = 'sauna' "
                        + "OR EXISTS (SELECT 1 FROM sauna_tickets st WHERE st.order_item_id = oi.id))",
                new String[]{String.valueOf(localTabId)});
        try {
            return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : 0L;
        } finally {
            c.close();
        }
    }

    /** The tab's receipt_token; a tab without one falls back to its local id. */
    private static String key(SQLiteDatabase db, long localTabId) {
        Cursor c = db.rawQuery("SELECT receipt_token FROM tabs WHERE id = ?",
                new String[]{String.valueOf(localTabId)});
        try {
            if (c.moveToFirst() && !c.isNull(0)) return c.getString(0);
        } finally {
            c.close();
        }
        return "tab:" + localTabId;
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
