/*
 * Keeps the cashier app's settings in one private SharedPreferences file: the cloud connection,
 * the login session, shop data stored as CSV or JSON text, the printer choice and a rolling debug
 * log. Each getter falls back to a default (null, false, 0, -1 or "") that stands for "unset".
 * Most writes use apply(), which returns before the value reaches disk; crash reports use commit()
 * instead. Related keys are written or removed together in a single edit, so the group is saved as
 * one unit.
 */
package com.briralor.cashier.sync;

import android.content.Context;
import android.content.SharedPreferences;

/** Small wrapper around SharedPreferences for the app's settings. */
public class Prefs {

    /**
     * Every key lives in this one file, so renaming it leaves values already saved under the old
     * name unread.
     */
    private static final String FILE = "stratum_cashier_prefs";
    /**
     * Caps the number of lines kept in the "debug_log" key by appendDebugLog.
     */
    private static final int DEBUG_LOG_MAX_LINES = 60;
    private final SharedPreferences sp;

    public Prefs(Context context) {
        sp = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public String getCloudUrl()  { return sp.getString("cloud_url", null); }
    public String getTenantSlug() { return sp.getString("tenant_slug", null); }
    public String getSecret()     { return sp.getString("secret", null); }
    public boolean isSetupComplete() { return sp.getBoolean("setup_complete", false); }

    /** CSV of the product types; null when unset. */
    public String getProductTypes() { return sp.getString("product_types", null); }
    public void setProductTypes(String csv) { sp.edit().putString("product_types", csv).apply(); }

    /** Waiter / washer registers as JSON. */
    public String getTabWaiters() { return sp.getString("tab_waiters", null); }
    public void setTabWaiters(String json) { sp.edit().putString("tab_waiters", json).apply(); }
    public String getTabWashers() { return sp.getString("tab_washers", null); }
    public void setTabWashers(String json) { sp.edit().putString("tab_washers", json).apply(); }

    /** The shop's categories (null = not stored; passing null removes them). */
    public String getShopCategories() { return sp.getString("shop_categories", null); }

    /**
     * Removing the key, rather than storing a value, lets getShopCategories fall back to its null
     * default.
     */
    public void setShopCategories(String lines) {
        SharedPreferences.Editor e = sp.edit();
        (lines == null ? e.remove("shop_categories") : e.putString("shop_categories", lines)).apply();
    }

    /** Whether queued orders are synced automatically (on by default). */
    public boolean isAutoSyncEnabled() { return sp.getBoolean("auto_sync_enabled", true); }

    /** The shop uses the stock screen (latches once set). */
    public boolean usesStockScreen() { return sp.getBoolean("uses_stock_screen", false); }
    /**
     * Only sets the flag to true; nothing here resets it except clearAll.
     */
    public void setUsesStockScreen() { sp.edit().putBoolean("uses_stock_screen", true).apply(); }

    /** Time of the stock copy in millis (0 = never). */
    public long getStockCopyAt() { return sp.getLong("stock_copy_at", 0); }
    public void setStockCopyAt(long millis) { sp.edit().putLong("stock_copy_at", millis).apply(); }

    public void setAutoSyncEnabled(boolean enabled) {
        sp.edit().putBoolean("auto_sync_enabled", enabled).apply();
    }

    /** Count of this device's pending online orders. */
    public int getPendingOnlineOrders() { return sp.getInt("pending_online_orders", 0); }
    public void setPendingOnlineOrders(int count) { sp.edit().putInt("pending_online_orders", count).apply(); }

    /**
     * All three values go into one edit, so they are saved together.
     */
    public void saveConnectionDetails(String cloudUrl, String tenantSlug, String secret) {
        sp.edit()
                .putString("cloud_url", cloudUrl)
                .putString("tenant_slug", tenantSlug)
                .putString("secret", secret)
                .apply();
    }

    public void markSetupComplete() {
        sp.edit().putBoolean("setup_complete", true).apply();
    }

    /**
     * -1 is the default when no user is stored, which is also the state after clearLogin removes
     * the keys.
     */
    public long getLoggedInUserId() { return sp.getLong("logged_in_user_id", -1); }
    public long getLoggedInTenantId() { return sp.getLong("logged_in_tenant_id", -1); }
    public String getLoggedInUserName() { return sp.getString("logged_in_user_name", null); }
    public String getLoggedInUserRole() { return sp.getString("logged_in_user_role", null); }

    public void setLoggedIn(long userId, long tenantId, String name, String role) {
        sp.edit()
                .putLong("logged_in_user_id", userId)
                .putLong("logged_in_tenant_id", tenantId)
                .putString("logged_in_user_name", name)
                .putString("logged_in_user_role", role)
                .apply();
    }

    public void clearLogin() {
        sp.edit()
                .remove("logged_in_user_id")
                .remove("logged_in_tenant_id")
                .remove("logged_in_user_name")
                .remove("logged_in_user_role")
                .apply();
    }

    /** Prepend a line to the rolling debug log (kept to the newest 60 lines). */
    public void appendDebugLog(String line) {
        // The "" default means the first entry is stored alone, with no trailing newline.
        String existing = sp.getString("debug_log", "");
        // Newest first: with existing "b\na" and line "c", this gives "c\nb\na". A line that
        // itself contains "\n" counts as several log lines.
        String combined = line + (existing.isEmpty() ? "" : "\n" + existing);

        String[] lines = combined.split("\n", DEBUG_LOG_MAX_LINES + 1);
        // More than 60 pieces means the log overflowed; copying only the first 60 drops the 61st
        // piece, and with it every older line.
        if (lines.length > DEBUG_LOG_MAX_LINES) {
            StringBuilder trimmed = new StringBuilder();
            for (int i = 0; i < DEBUG_LOG_MAX_LINES; i++) {
                if (i > 0) trimmed.append("\n");
                trimmed.append(lines[i]);
            }
            combined = trimmed.toString();
        }

        sp.edit().putString("debug_log", combined).apply();
    }

    /** Save a crash report, written synchronously. */
    public void saveLastCrash(String report) {
        // commit() writes to disk before it returns, so the report is stored even if the process
        // ends right after this call.
        sp.edit().putString("last_crash", report).commit();
    }

    /** Take (and clear) the saved crash report, or null if none. */
    public String takeLastCrash() {
        String report = sp.getString("last_crash", null);
        // The report is removed once it has been read, so a second call returns null until another
        // crash is saved.
        if (report != null) sp.edit().remove("last_crash").commit();
        return report;
    }

    public String getDebugLog() { return sp.getString("debug_log", ""); }

    public void clearDebugLog() { sp.edit().remove("debug_log").apply(); }

    // Printer
    public String getPrinterAddress() { return sp.getString("printer_address", null); }
    public String getPrinterName()    { return sp.getString("printer_name", null); }
    public void setPrinter(String address, String name) {
        sp.edit().putString("printer_address", address).putString("printer_name", name).apply();
    }
    public boolean isAutoPrintOnClose() { return sp.getBoolean("auto_print_on_close", false); }
    public void setAutoPrintOnClose(boolean on) { sp.edit().putBoolean("auto_print_on_close", on).apply(); }
    /** Thermal paper width in mm: 58 (narrow, default) or 80 (wide). */
    public int getPaperMm() { return sp.getInt("paper_mm", 58); }
    /**
     * Only 58 or 80 is stored: any value below 80 becomes 58 and any other value becomes 80. For
     * example, 76 is stored as 58 and 112 as 80.
     */
    public void setPaperMm(int mm) { sp.edit().putInt("paper_mm", mm < 80 ? 58 : 80).apply(); }
    /**
     * Leaves the paper width and the auto-print setting as they are.
     */
    public void clearPrinter() {
        sp.edit().remove("printer_address").remove("printer_name").apply();
    }

    /**
     * Removes every key in the file, including the setup flag, the connection details and the
     * login, so each getter falls back to its default.
     */
    public void clearAll() {
        sp.edit().clear().apply();
    }
}
