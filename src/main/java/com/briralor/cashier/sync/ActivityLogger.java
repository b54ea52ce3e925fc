/*
 * Records audit events as rows in the local activity_events table, and later uploads the unsynced
 * ones to the cloud import endpoint in pages. init must run first: log reads the logged-in user
 * from Prefs through the stored application context, and logAs uses that context when no database
 * is passed. Rows start with synced_at unset. push marks only the rows the server lists as
 * accepted, so rejected rows are sent again on the next push. After the upload loop it deletes
 * rows that were synced more than fourteen days earlier. The static muted flag and appContext are
 * shared by every caller.
 */
package com.briralor.cashier.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.briralor.cashier.db.CashierDbHelper;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes timestamped, attributed business events to the local activity_events
 * ledger, and pushes them to the cloud (hub_activity_import).
 *
 * logAs() can attribute an event to someone other than the logged-in user.
 * While muted, nothing is appended to the ledger.
 */
public final class ActivityLogger {

    /**
     * Set only by init. While it is null, log writes nothing, and logAs has no context for opening
     * its own database.
     */
    private static Context appContext;

    private ActivityLogger() {}

    /** Keeps the application context used for later logging. */
    public static void init(Context context) {
        // The application context is stored rather than the caller's own component.
        appContext = context.getApplicationContext();
    }

    /**
     * Formats occurred_at and synced_at in local time, in SQLite's datetime text form, so the
     * purge can compare synced_at as text against datetime('now','localtime',...). Logging and the
     * push run on different threads, so each use holds the formatter's lock.
     */
    private static final SimpleDateFormat SQL_DATETIME =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /** Rows per push POST. */
    private static final int BATCH_SIZE = 100;
    /** Synced rows older than this roll off the local device. */
    private static final String PURGE_SYNCED_OLDER_THAN = "-14 days";

    /** Suppresses all logging while set. */
    private static boolean muted = false;
    /**
     * Checked at the start of every write. Events logged while this is true are dropped, not
     * queued for later.
     */
    public static void setMuted(boolean m) { muted = m; }

    // ── logging ──────────────────────────────────────────────────────────

    /** Log an event by the currently logged-in user. Success outcome. */
    public static void log(SQLiteDatabase db, String action, String description) {
        // Delegates with the outcome "success".
        log(db, action, description, "success");
    }

    /** Log an event by the currently logged-in user with an explicit outcome. */
    public static void log(SQLiteDatabase db, String action, String description, String outcome) {
        // Without a context the logged-in user can't be read, so the event is dropped without any
        // error.
        if (appContext == null || muted) return;
        Prefs prefs = new Prefs(appContext);
        // A user id of zero or less counts as no user and is passed on as null, so no user_id is
        // stored.
        long userId = prefs.getLoggedInUserId();
        logAs(db, action, description, outcome,
                userId > 0 ? userId : null,
                prefs.getLoggedInUserName(),
                prefs.getLoggedInUserRole(),
                null);
    }

    /**
     * Fully explicit attribution, for when the actor is not (or no longer)
     * the logged-in user.
     *
     * @param userId            null when the actor can't be tied to a user row
     * @param usernameAttempted any name the actor typed/was known by
     */
    public static void logAs(SQLiteDatabase db, String action, String description,
                             String outcome, Long userId, String userName,
                             String userRole, String usernameAttempted) {
        // logAs checks muted itself because callers may reach it directly, not only through log.
        if (muted) return;
        try {
            // A null db opens one through CashierDbHelper with the stored context, so callers
            // without a handle, such as the licence unlock, can still log.
            if (db == null) db = new CashierDbHelper(appContext).getWritableDatabase();
            ContentValues cv = new ContentValues();
            // tenant_id comes from the first tenants row. When there is no tenant it is stored as
            // null.
            cv.put("tenant_id", tenantId(db));
            // When userId is null the key is left out, so the row gets the column default.
            if (userId != null) cv.put("user_id", userId);
            cv.put("user_name", userName);
            cv.put("user_role", userRole);
            cv.put("username_attempted", usernameAttempted);
            cv.put("action", action);
            cv.put("outcome", outcome);
            cv.put("description", description);
            // The timestamp comes from the device clock at insert time, not from when the action
            // happened upstream.
            synchronized (SQL_DATETIME) { cv.put("occurred_at", SQL_DATETIME.format(new Date())); }
            // insert returns -1 on failure rather than throwing. That result is not checked, so a
            // failed insert goes unnoticed just like a caught exception.
            db.insert("activity_events", null, cv);
        } catch (Exception ignored) {
            // Auditing must never break the sale it is auditing.
        }
    }

    // ── description phrasing helpers ─────────────────────────────────────

    /**
     * Reference for a tab: the cloud tab id when the tab has been pushed,
     * else a local description ("new tab (table 4) opened 14:32:05"),
     * else "a tab".
     */
    public static String tabLabel(SQLiteDatabase db, long localTabId) {
        // Pushed tabs are named by the cloud id recorded in sync_state.
        try {
            Cursor c = db.rawQuery(
                    "SELECT cloud_id FROM sync_state WHERE local_table = 'tabs' "
                            + "AND local_id = ? AND cloud_id IS NOT NULL",
                    new String[]{String.valueOf(localTabId)});
            try {
                // For example, a sync_state row with cloud_id 812 gives "tab #812".
                if (c.moveToFirst()) return "tab #" + c.getLong(0);
            } finally { c.close(); }

            // If the tab has not been pushed, it is described from its local tabs row instead.
            c = db.rawQuery(
                    "SELECT table_number, opened_at FROM tabs WHERE id = ?",
                    new String[]{String.valueOf(localTabId)});
            try {
                if (c.moveToFirst()) {
                    String table = c.getString(0);
                    // A null or empty table_number drops the parenthesis, giving "new tab opened "
                    // followed by opened_at as stored.
                    return "new tab"
                            + (table == null || table.isEmpty() ? "" : " (table " + table + ")")
                            + " opened " + c.getString(1);
                }
            } finally { c.close(); }
        } catch (Exception ignored) { /* fall through */ }
        // Reached when neither query finds a row, or when either one throws.
        return "a tab";
    }

    /** Amount phrasing used across the log, e.g. 50000 → "50,000". */
    public static String money(double amount) {
        // Rounds to whole units with US grouping, for example 1234.56 becomes "1,235".
        return String.format(Locale.US, "%,.0f", amount);
    }

    /** Quantity phrasing: whole quantities drop the decimals. */
    public static String qty(double q) {
        // Comparing with rint detects whole values: 3.0 becomes "3" and 2.5 stays "2.5".
        return q == Math.rint(q) ? String.valueOf((long) q) : String.valueOf(q);
    }

    // ── push ─────────────────────────────────────────────────────────────

    /**
     * Ships locally-logged events to the cloud and purges long-synced ones.
     * Performs network I/O.
     */
    public static SyncManager.PushResult push(Context context, SQLiteDatabase db) {
        // The counters start at zero. They are returned unchanged when no cloud URL or secret is
        // configured, in which case nothing is sent or purged.
        SyncManager.PushResult result = new SyncManager.PushResult();
        Prefs prefs = new Prefs(context);
        if (prefs.getCloudUrl() == null || prefs.getSecret() == null) return result;

        // The page being sent, counted as failed if it never gets an answer; the last id sent, so
        // rows the server turned down are not sent again on the next page.
        int sending = 0;
        long lastId = 0;
        try {
            // Page through the backlog so it always drains, however many
            // events piled up while offline.
            while (true) {
                // ids and events are filled in step, so index i in one matches index i in the
                // other when the response is matched below.
                List<Long> ids = new ArrayList<>();
                JSONArray events = new JSONArray();
                // Selects only unsynced rows after the previous page, oldest id first, at most
                // BATCH_SIZE of them.
                Cursor c = db.rawQuery(
                        "SELECT id, user_id, user_name, user_role, username_attempted, "
                                + "action, outcome, description, occurred_at "
                                + "FROM activity_events WHERE synced_at IS NULL AND id > ? "
                                + "ORDER BY id LIMIT " + BATCH_SIZE, new String[]{String.valueOf(lastId)});
                try {
                    while (c.moveToNext()) {
                        long id = c.getLong(0);
                        JSONObject e = new JSONObject();
                        // The server echoes these refs back in accepted, and that echo is the only
                        // way a row becomes synced.
                        e.put("local_ref", SyncManager.localRef(db, prefs, "activity_events",
                                Long.MAX_VALUE, id));
                        // A null user_id is left out of the JSON rather than sent as 0.
                        if (!c.isNull(1)) e.put("user_id", c.getLong(1));
                        e.put("user_name", c.getString(2));
                        e.put("user_role", c.getString(3));
                        e.put("username_attempted", c.getString(4));
                        e.put("action", c.getString(5));
                        e.put("outcome", c.getString(6));
                        e.put("description", c.getString(7));
                        e.put("occurred_at", c.getString(8));
                        events.put(e);
                        ids.add(id);
                        lastId = id;
                    }
                } finally { c.close(); }

                // An empty page means the backlog is drained.
                if (ids.isEmpty()) break;
                sending = ids.size();

                JSONObject payload = new JSONObject();
                payload.put("device", deviceDescription(context));
                payload.put("events", events);

                String url = prefs.getCloudUrl() + "/hub_activity_import.php"
                        + "?biz=" + SyncManager.urlEncode(prefs.getTenantSlug())
                        + "&secret=" + SyncManager.urlEncode(prefs.getSecret());
                // A network failure throws IOException, which ends the whole push and skips the
                // purge.
                JSONObject resp = new JSONObject(
                        SyncManager.httpPostJson(url, payload.toString(), 20000));
                // A response without ok true counts the whole page as failed and returns at once,
                // also skipping the purge. Its rows stay unsynced.
                if (!resp.optBoolean("ok", false)) {
                    result.failed += ids.size();
                    return result;
                }

                // A missing accepted array is treated as nothing accepted.
                JSONArray accepted = resp.optJSONArray("accepted");
                Set<String> acceptedRefs = new HashSet<>();
                if (accepted != null) {
                    for (int i = 0; i < accepted.length(); i++) acceptedRefs.add(accepted.optString(i));
                }
                // Every row marked on this page gets the same timestamp.
                String now;
                synchronized (SQL_DATETIME) { now = SQL_DATETIME.format(new Date()); }
                int synced = 0;
                for (int i = 0; i < ids.size(); i++) {
                    JSONObject ev = events.optJSONObject(i);
                    String ref = ev.optString("local_ref");
                    // Example: on a page of 100 where the server accepts 97 refs, those 97 rows
                    // get synced_at. synced grows by 97 and failed by 3, and the 3 wait for the
                    // next push.
                    if (acceptedRefs.contains(ref)) {
                        ContentValues cv = new ContentValues();
                        cv.put("synced_at", now);
                        db.update("activity_events", cv, "id = ?",
                                new String[]{String.valueOf(ids.get(i))});
                        synced++;
                    }
                }
                result.synced += synced;
                result.failed += ids.size() - synced;
                sending = 0;
                // A page with synced events may mean more is queued behind it;
                // a page with none accepted stops the push until the next pass
                if (synced == 0) break;
            }

            // Keep the device lean: synced rows older than two weeks roll off
            try {
                // Compares synced_at as text with SQLite's local time fourteen days back. Both use
                // the yyyy-MM-dd HH:mm:ss form, so text order matches time order.
                db.execSQL("DELETE FROM activity_events WHERE synced_at IS NOT NULL "
                        + "AND synced_at < datetime('now', 'localtime', '"
                        + PURGE_SYNCED_OLDER_THAN + "')");
            } catch (Exception ignored) { /* cleanup is best-effort */ }
        } catch (IOException | JSONException e) {
            // Unsynced rows stay queued for the next push; the page that got no answer counts as
            // failed.
            result.failed += sending;
        }
        return result;
    }

    /** App version, manufacturer, model and Android version of this device. */
    static String deviceDescription(Context context) {
        // "?" remains when the package lookup throws.
        String appVersion = "?";
        try {
            appVersion = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ignored) { /* keep placeholder */ }
        // Sent as the device field of every page's payload.
        return "Stratum app " + appVersion
                + " on " + Build.MANUFACTURER + " " + Build.MODEL
                + ", Android " + Build.VERSION.RELEASE;
    }

    /**
     * Takes the first tenants row as the device's tenant, and returns null when the table is
     * empty.
     */
    private static Long tenantId(SQLiteDatabase db) {
        Cursor c = db.rawQuery("SELECT id FROM tenants LIMIT 1", null);
        try {
            return c.moveToFirst() ? c.getLong(0) : null;
        } finally { c.close(); }
    }
}
