/*
 * Keeps a local SQLite database and a cloud service in step through blocking HTTP calls. The two
 * trigger methods each start one background thread, guarded by a shared volatile flag. That thread
 * checks reachability, pushes the pending rows of each queue recorded in the sync_state ledger,
 * and then pulls open tabs and reference data back. Push paths read a row, build a JSON body, POST
 * it with the tenant slug and device secret in the query string, and mark the ledger row synced or
 * failed. A transport error stops that queue, and the next pass retries it. Pull paths merge the
 * cloud's answer inside transactions, mapping cloud ids to local ids through sync_state. Report
 * calls cache successful answers in a table so they can be served offline.
 */
package com.briralor.cashier.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.briralor.cashier.BusinessDay;
import com.briralor.cashier.db.CashierDbHelper;
import com.briralor.cashier.db.CashierRepository;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pushes pending offline activity to the cloud and pulls tabs and reference
 * data back, using plain HttpURLConnection. All network calls block, so they
 * run off the UI thread.
 *
 * Endpoints (bodies/responses are JSON, auth in the query string):
 *   /hub_pair.php    GET  → pairing
 *   /hub_import.php  POST → pushing local tables
 *   /hub_export.php  GET  → pulling tenant/products/users
 *   /hub_product_save.php POST → pushing device-added and edited products
 */
public class SyncManager {

    /**
     * One shared formatter for local wall-clock timestamps; SimpleDateFormat keeps internal state
     * between calls, so every use goes through now(), which locks on it. Locale.US keeps the
     * digits and separators fixed whatever the device language.
     */
    private static final SimpleDateFormat SQL_DATETIME =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /** Result of a pairing attempt. */
    public static class PairResult {
        /**
         * ok is true only when the cloud's JSON said so; secret is filled only in that case and
         * error only otherwise, so callers test ok before reading either field.
         */
        public boolean ok;
        public String secret;
        public String error;
    }

    /** Result of a report or hub call: the decoded body, or an error message. */
    public static class ReportResult {
        public boolean ok;
        /**
         * data is the whole decoded response object, including its own ok key, not a nested part
         * of it; it stays null whenever ok is false.
         */
        public JSONObject data;
        public String error;
        /** True when this is a saved copy served while offline; {@link #cachedAt}
         *  holds when it was fetched ("yyyy-MM-dd HH:mm:ss"). */
        public boolean fromCache;
        public String cachedAt;
    }

    /** The current local time as {@code yyyy-MM-dd HH:mm:ss}. */
    private static String now() {
        // The sync thread and report fetches on screen threads share the formatter.
        synchronized (SQL_DATETIME) { return SQL_DATETIME.format(new Date()); }
    }

    /** True while a sync pass is running, so repeated triggers don't start
     *  parallel passes. */
    private static volatile boolean syncInFlight = false;

    /** Whether the last reachability check succeeded; failures are only logged
     *  on the transition from reachable to unreachable. */
    private static volatile boolean wasReachableLastTime = true;

    /** Sync in the background, off the UI thread, then refresh reference data. */
    public static void triggerBackgroundSync(final Context appContext) {
        // The auto-sync preference is read on the caller's thread, so a disabled device never
        // starts a thread at all.
        final Prefs prefs = new Prefs(appContext);
        if (!prefs.isAutoSyncEnabled()) return;
        if (syncInFlight) return;
        // The flag is raised before the thread exists, so a trigger arriving while this thread is
        // still starting returns early at the check above. The finally block below clears it on
        // every exit path, including the early return when the cloud is unreachable and any crash.
        syncInFlight = true;
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                  // An unreachable cloud ends the pass without a log line of its own;
                  // isCloudReachable logs only the first failure after a success.
                  if (!isCloudReachable(appContext)) return;

                  // Each pass opens the database through a fresh helper instance, and every push
                  // and pull step below shares this one handle.
                  SQLiteDatabase db = new CashierDbHelper(appContext).getWritableDatabase();
                  // Create locally-added products on the cloud first, so rows
                  // referencing them can resolve their product_id in the same pass.
                  PushResult total = pushProductCreates(appContext, db);
                  addResult(total, push(appContext, db));          // customers, tabs, items, payments, tickets, stock
                  // Product edits are sent after the creates, because rekeyProduct has by then
                  // rewritten the product_id of any product_updates row that pointed at a locally
                  // added product.
                  addResult(total, pushProductUpdates(appContext, db)); // product edits
                  addResult(total, pushProductPhotos(appContext, db));  // product photos
                  addResult(total, pushTabDeletions(appContext, db));   // tab removals
                  addResult(total, pushCustomerUpdates(appContext, db)); // customer detail edits
                  addResult(total, pushSaunaCheckinScans(appContext, db)); // ticket scans
                  addResult(total, pushOrderItemDeletions(appContext, db));  // item removals
                  addResult(total, pushLockerReturns(appContext, db));       // locker hand-backs
                  addResult(total, pushLinenStockSaves(appContext, db));     // linen openings
                  addResult(total, pushStockCountSaves(appContext, db));     // stock counts
                  addResult(total, pushStockEntryDeletions(appContext, db)); // stock entry reversals
                  addResult(total, pushTabUpdates(appContext, db));  // tab status changes
                  addResult(total, pushCashHandovers(appContext, db)); // cash handovers
                  addResult(total, pushTillCounts(appContext, db));   // till counts
                  ActivityLogger.push(appContext, db);             // activity log
                  UpdateChecker.checkIfDue(appContext);
                  // This first tab pull brings open tabs up to date with what was just pushed. Its
                  // result is not kept; only the reference pull's outcome reaches the debug log.
                  pullTabs(appContext, db);
                  boolean pulled = pullReferenceData(appContext, db);  // reference data (products, customers…)
                  pullTabs(appContext, db);                        // again, after a possibly-long reference pull
                  // At most one call every 30 minutes.
                  refreshStockCopyIfDue(appContext);

                  // A debug entry is written only when something moved or the reference pull
                  // failed. For example, synced 0, failed 0 and pulled true writes nothing, while
                  // synced 0, failed 2 and pulled true writes one line.
                  if (total.synced > 0 || total.failed > 0 || !pulled) {
                      prefs.appendDebugLog(now() + "  auto-sync: synced " + total.synced
                              + ", failed " + total.failed
                              + ", pull " + (pulled ? "ok" : "failed"));
                  }
                } catch (Throwable t) {
                  // Catching Throwable covers SQLite errors and runtime exceptions from any step,
                  // so a bad row is recorded in the debug log instead of ending the app's process
                  // from this thread.
                  prefs.appendDebugLog(now() + "  auto-sync CRASHED: " + t);
                } finally {
                  syncInFlight = false;
                }
            }
        }).start();
    }

    /**
     * Push pending tab activity and pull open tabs on a background thread.
     * Shares {@link #syncInFlight} with the background sync so the two never
     * run in parallel.
     */
    public static void triggerTabsSync(final Context appContext) {
        final Prefs prefs = new Prefs(appContext);
        // Unlike the full background sync, this path also waits until setup is complete.
        if (!prefs.isAutoSyncEnabled() || !prefs.isSetupComplete()) return;
        if (syncInFlight) return;
        syncInFlight = true;
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    if (!isCloudReachable(appContext)) return;
                    SQLiteDatabase db = new CashierDbHelper(appContext).getWritableDatabase();
                    // Products created on this device go first, so tab rows
                    // referencing them can be sent.
                    PushResult p = pushProductCreates(appContext, db);
                    addResult(p, push(appContext, db));
                    addResult(p, pushProductPhotos(appContext, db));
                    addResult(p, pushOrderItemDeletions(appContext, db));
                    addResult(p, pushTabDeletions(appContext, db));
                    addResult(p, pushTabUpdates(appContext, db));
                    ActivityLogger.push(appContext, db);
                    // The tab pull runs once; its result appears in the debug log only when
                    // something was pushed. For example, nothing pushed and a failed pull write no
                    // entry.
                    boolean ok = pullTabs(appContext, db);
                    if (p.synced > 0 || p.failed > 0) {
                        prefs.appendDebugLog(now() + "  tab sync: synced " + p.synced
                                + ", failed " + p.failed + ", tabs " + (ok ? "ok" : "failed"));
                    }
                } catch (Throwable t) {
                    prefs.appendDebugLog(now() + "  tab sync CRASHED: " + t);
                } finally {
                    syncInFlight = false;
                }
            }
        }).start();
    }

    /** Add a part's counts into the running total. */
    private static void addResult(PushResult total, PushResult part) {
        // Each push step's counts are folded into the first step's result object, which is the one
        // logged at the end of the pass.
        total.synced += part.synced;
        total.failed += part.failed;
    }

    /**
     * On Android 5.1 (API 22) and below, gives the HTTPS connection a socket
     * factory from a fresh TLS context that uses the platform's default trust
     * managers, so the older TLS stack can connect; the default host name
     * verifier stays in place. No-op on newer devices and on plain HTTP
     * connections.
     */
    public static void allowLegacyAndroidTls(URLConnection conn) {
        // LOLLIPOP_MR1 is API 22, so any device on API 23 or later returns here untouched.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) return;
        if (!(conn instanceof HttpsURLConnection)) return;
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            // Null key managers and null trust managers make init fall back to the platform
            // defaults; only the socket factory changes, so certificate checks still apply.
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection https = (HttpsURLConnection) conn;
            https.setSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            // Best-effort only; the connection keeps its default setup.
        }
    }

    /**
     * Checks whether the cloud itself answers: a HEAD request against its
     * login page. Any HTTP status from 200 to 499 counts as reachable.
     */
    public static boolean isCloudReachable(Context context) {
        Prefs prefs = new Prefs(context);
        String cloudUrl = prefs.getCloudUrl();
        // With no cloud URL saved the cloud counts as unreachable, and no request is made.
        if (cloudUrl == null || cloudUrl.isEmpty()) return false;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(cloudUrl + "/auth/login").openConnection();
            allowLegacyAndroidTls(conn);
            // Connect and read each time out after 5 seconds, so a silent host holds the sync
            // thread for roughly 10 seconds at most before it gives up.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestMethod("HEAD");
            int status = conn.getResponseCode();
            conn.disconnect();
            // Any answer from the server counts, even an error page. For example, 401 or 404 mean
            // reachable; 500 to 599, and anything under 200, do not.
            boolean ok = status >= 200 && status < 500;
            // The log entry is written only on the change from reachable to unreachable. Repeated
            // failures stay quiet until a success sets the static flag back to true; the flag is
            // shared by every thread that calls this method.
            if (!ok && wasReachableLastTime) {
                prefs.appendDebugLog(now() + "  reachability check: HTTP " + status
                        + " from " + cloudUrl);
            }
            wasReachableLastTime = ok;
            return ok;
        } catch (Exception e) {
            // The same transition rule applies to connection exceptions such as timeouts or
            // unknown hosts.
            if (wasReachableLastTime) {
                prefs.appendDebugLog(now() + "  reachability check FAILED against " + cloudUrl + ": " + e);
            }
            wasReachableLastTime = false;
            return false;
        }
    }

    /**
     * Pair this device: exchange the tenant slug + pairing code for a device
     * secret. Blocking — run off the UI thread.
     */
    public static PairResult pairDevice(String cloudUrl, String tenantSlug, String pairingCode) {
        PairResult result = new PairResult();
        // The slug and code are URL-encoded, but cloudUrl is used as given and the endpoint path
        // is appended after a slash.
        String url = cloudUrl + "/hub_pair.php?biz=" + urlEncode(tenantSlug)
                + "&code=" + urlEncode(pairingCode);
        String body;
        try {
            // httpGet reads the error stream for non-2xx statuses, so a server-side refusal comes
            // back as a body and goes through the JSON parsing below. Only a failed connection
            // lands in this IOException branch.
            body = httpGet(url, 15000);
        } catch (IOException e) {
            result.ok = false;
            result.error = "Couldn't reach the cloud - check the URL and your connection.";
            return result;
        }
        try {
            JSONObject resp = new JSONObject(body);
            result.ok = resp.optBoolean("ok", false);
            if (result.ok) {
                // getString throws when ok is true but no secret key is present; the catch below
                // then resets ok to false.
                result.secret = resp.getString("secret");
            } else {
                result.error = resp.optString("error", "Pairing failed.");
            }
        } catch (JSONException e) {
            result.ok = false;
            result.error = "Unexpected response from the cloud.";
        }
        return result;
    }

    /**
     * Refresh the saved copy of the stock report, at most every half hour, on
     * devices that use the stock screen.
     */
    private static void refreshStockCopyIfDue(Context context) {
        Prefs prefs = new Prefs(context);
        if (!prefs.usesStockScreen()) return;
        // 30 * 60_000L is 1,800,000 ms. For example, a copy saved 29 minutes ago skips the fetch,
        // and one saved 31 minutes ago triggers it.
        if (System.currentTimeMillis() - prefs.getStockCopyAt() < 30 * 60_000L) return;

        // An answer served from the cache is not a refresh.
        ReportResult r = fetchReport(context, "stock", null, null);
        // A cached answer means the network failed. Not stamping the time lets the next sync pass
        // try again, instead of waiting another half hour.
        if (r.ok && !r.fromCache) prefs.setStockCopyAt(System.currentTimeMillis());
    }

    /** Fetch a read-only report from the cloud. Blocking; returns the decoded
     *  body or an error message. */
    public static ReportResult fetchReport(Context context, String report, String from, String to) {
        return fetchReport(context, report, from, to, null);
    }

    /** Variant carrying an optional {@code performed_by} staff filter. */
    public static ReportResult fetchReport(Context context, String report,
                                           String from, String to, Long staffId) {
        ReportResult result = new ReportResult();
        Prefs prefs = new Prefs(context);
        // The secret travels in the query string on every report call, the same way as on the push
        // endpoints.
        String url = prefs.getCloudUrl() + "/hub_reports.php?biz=" + urlEncode(prefs.getTenantSlug())
                + "&secret=" + urlEncode(prefs.getSecret()) + "&report=" + urlEncode(report);
        if (from != null) url += "&from=" + urlEncode(from);
        if (to != null) url += "&to=" + urlEncode(to);
        // staffId is a number, so it is appended without encoding.
        if (staffId != null) url += "&performed_by=" + staffId;
        // The cache key mirrors exactly what was asked for.
        String cacheKey = report + "|" + (from != null ? from : "") + "|" + (to != null ? to : "")
                + "|" + (staffId != null ? staffId : "");

        // The cache key is built from the report name and the three filters with absent ones left
        // empty. For example, the stock report with no filters gives "stock|||", which is the key
        // cachedReport reads back.
        String body;
        try {
            body = httpGet(url, 15000);
        } catch (IOException e) {
            // No connection — serve the last saved answer for this exact request.
            String[] cached = readReportCache(context, cacheKey);
            if (cached != null) {
                try {
                    result.data = new JSONObject(cached[0]);
                    result.ok = true;
                    result.fromCache = true;
                    result.cachedAt = cached[1];
                    // Every caller that ends up with a cached answer triggers the toast, including
                    // the background stock refresh.
                    showOfflineNotice(context, cached[1]);
                    return result;
                } catch (JSONException ignored) {
                    // corrupt row — fall through to the connection error
                }
            }
            result.ok = false;
            result.error = "Couldn't reach the cloud - check your connection.";
            return result;
        }
        try {
            JSONObject resp = new JSONObject(body);
            result.ok = resp.optBoolean("ok", false);
            if (result.ok) {
                result.data = resp;
                // Only successful answers are cached, and the raw body text is stored, not the
                // parsed object.
                writeReportCache(context, cacheKey, body);
            } else {
                result.error = resp.optString("error", "Couldn't load this report.");
            }
        } catch (JSONException e) {
            result.ok = false;
            result.error = "Unexpected response from the cloud.";
        }
        return result;
    }

    /** Create the offline report cache table if it doesn't exist yet. */
    private static void ensureReportCacheTable(SQLiteDatabase db) {
        // Both cache paths call this before touching the table. CREATE TABLE IF NOT EXISTS makes
        // repeated calls harmless.
        db.execSQL("CREATE TABLE IF NOT EXISTS report_cache ("
                + "cache_key TEXT PRIMARY KEY, body TEXT NOT NULL, fetched_at TEXT NOT NULL)");
    }

    private static void writeReportCache(Context context, String key, String body) {
        try {
            // Every exception is swallowed: a cache write never turns a successful fetch into a
            // failure.
            SQLiteDatabase db = new CashierDbHelper(context).getWritableDatabase();
            ensureReportCacheTable(db);
            ContentValues cv = new ContentValues();
            cv.put("cache_key", key);
            cv.put("body", body);
            cv.put("fetched_at", now());
            // Because cache_key is the primary key, CONFLICT_REPLACE keeps one row per distinct
            // request, holding the newest body. The pruning delete that follows compares
            // fetched_at as text, which works because the yyyy-MM-dd HH:mm:ss layout sorts in time
            // order.
            db.insertWithOnConflict("report_cache", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            // Drop entries older than 60 days.
            db.delete("report_cache", "fetched_at < datetime('now', '-60 days')", null);
        } catch (Exception ignored) {}
    }

    /** @return {cached body JSON, fetched_at} or null. */
    private static String[] readReportCache(Context context, String key) {
        try {
            // A writable handle is needed even for this read, because ensureReportCacheTable may
            // have to create the table first.
            SQLiteDatabase db = new CashierDbHelper(context).getWritableDatabase();
            ensureReportCacheTable(db);
            Cursor cur = db.rawQuery("SELECT body, fetched_at FROM report_cache WHERE cache_key = ?",
                    new String[] {key});
            try {
                // cache_key is the primary key, so there is at most one row. The array order is
                // {body, fetched_at}, which is what fetchReport and cachedReport index into.
                return cur.moveToFirst()
                        ? new String[] {cur.getString(0), cur.getString(1)} : null;
            } finally {
                cur.close();
            }
        } catch (Exception e) {
            // Any failure here reads as "nothing cached", and the caller then reports the
            // connection error.
            return null;
        }
    }

    /** Show a toast about the saved figures, posted to the main thread since
     *  callers may be on a background thread. */
    private static void showOfflineNotice(Context context, String fetchedAt) {
        // If the stored time can't be parsed, the toast shows the raw stored text.
        String when = fetchedAt;
        try {  // "yyyy-MM-dd HH:mm:ss" -> "d MMM, HH:mm"
            // Local formatters are created here instead of using SQL_DATETIME, so no lock is
            // needed.
            SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            SimpleDateFormat out = new SimpleDateFormat("d MMM, HH:mm", Locale.US);
            when = out.format(in.parse(fetchedAt));
        } catch (ParseException ignored) {}
        final String msg = "No connection - showing figures saved " + when
                + ". They refresh when you're back online.";
        // Toasts must be shown from a thread with a looper, so the message is posted to the main
        // looper. The application context is used because it outlives any screen.
        new Handler(Looper.getMainLooper()).post(() ->
                Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_LONG).show());
    }

    /** Look a sauna ticket up on the cloud. */
    public static ReportResult lookupSaunaTicket(Context context, String lookup) {
        ReportResult r = new ReportResult();
        Prefs prefs = new Prefs(context);
        String url = prefs.getCloudUrl() + "/hub_reports.php?biz=" + urlEncode(prefs.getTenantSlug())
                + "&secret=" + urlEncode(prefs.getSecret())
                + "&report=sauna_ticket&lookup=" + urlEncode(lookup);
        try {
            // This lookup uses a shorter 8-second timeout than the other report calls, and its
            // answers are never cached.
            JSONObject resp = new JSONObject(httpGet(url, 8000));
            // Success needs both the ok flag and a "valid" key. A reply with ok true but no valid
            // key becomes an error, using the server's error text or the default message.
            r.ok = resp.optBoolean("ok", false) && resp.has("valid");
            if (r.ok) r.data = resp;
            else r.error = resp.optString("error", "Couldn't look this ticket up.");
        } catch (IOException e) {
            r.error = "Couldn't reach the cloud.";
        } catch (JSONException e) {
            r.error = "Unexpected response from the cloud.";
        }
        return r;
    }

    /** Fetch one tab's full receipt content from the cloud. */
    public static ReportResult fetchTabDetail(Context context, long cloudTabId) {
        ReportResult result = new ReportResult();
        Prefs prefs = new Prefs(context);
        // cloudTabId is a number and goes into the URL unencoded; answers from this call are not
        // cached.
        String url = prefs.getCloudUrl() + "/hub_reports.php?biz=" + urlEncode(prefs.getTenantSlug())
                + "&secret=" + urlEncode(prefs.getSecret())
                + "&report=tab_detail&tab_id=" + cloudTabId;
        String body;
        try {
            body = httpGet(url, 15000);
        } catch (IOException e) {
            result.ok = false;
            result.error = "Couldn't reach the cloud - check your connection.";
            return result;
        }
        try {
            JSONObject resp = new JSONObject(body);
            result.ok = resp.optBoolean("ok", false);
            if (result.ok) result.data = resp;
            else result.error = resp.optString("error", "Couldn't load this receipt.");
        } catch (JSONException e) {
            result.ok = false;
            result.error = "Unexpected response from the cloud.";
        }
        return result;
    }

    /** Result of a {@link #reconcile} call. */
    public static class ReconcileResult {
        public boolean ok;
        public String error;
        /** How many synced rows were checked. */
        public int checked;
        /** (localId, cloudId) rows the cloud no longer has. */
        public List<long[]> missing = new ArrayList<>();
        /** Rows in both places whose status differs. */
        public List<StatusMismatch> statusMismatches = new ArrayList<>();
    }

    /** One row whose status differs between this device and the cloud. */
    public static class StatusMismatch {
        public long localId;
        public long cloudId;
        public String localStatus;
        public String cloudStatus;
    }

    /**
     * Ask the cloud which of this table's synced rows it still holds, and for
     * tabs, whether their status matches. Blocking — run off the UI thread.
     */
    public static ReconcileResult reconcile(Context context, SQLiteDatabase db, String localTable) {
        ReconcileResult result = new ReconcileResult();

        // The map is keyed by cloud id so the ids returned by the cloud can be looked up directly.
        // If two synced ledger rows share a cloud id, only the last one read is kept.
        Map<Long, Long> cloudToLocal = new HashMap<>();
        Map<Long, String> localStatus = new HashMap<>();
        Cursor cur = db.rawQuery("SELECT local_id, cloud_id FROM sync_state "
                + "WHERE local_table = ? AND status = 'synced' AND cloud_id IS NOT NULL",
                new String[] {localTable});
        try {
            while (cur.moveToNext()) cloudToLocal.put(cur.getLong(1), cur.getLong(0));
        } finally {
            cur.close();
        }
        // checked counts distinct cloud ids, not ledger rows.
        result.checked = cloudToLocal.size();
        // With nothing synced there is nothing to compare: the result is ok, with empty lists, and
        // no request is sent.
        if (cloudToLocal.isEmpty()) { result.ok = true; return result; }

        // Only tabs have a status to compare.
        if ("tabs".equals(localTable)) {
            // Every tab's status is loaded, synced or not; it is looked up later by local id. For
            // other tables this map stays empty, so no status mismatch can be recorded for them.
            Cursor sc = db.rawQuery("SELECT id, status FROM tabs", null);
            try {
                while (sc.moveToNext()) localStatus.put(sc.getLong(0), sc.getString(1));
            } finally {
                sc.close();
            }
        }

        // All cloud ids are joined into one query value in HashMap iteration order; for example,
        // cloud ids 12 and 40 give "12,40".
        StringBuilder ids = new StringBuilder();
        for (Long cid : cloudToLocal.keySet()) {
            if (ids.length() > 0) ids.append(',');
            ids.append(cid.longValue());
        }
        Prefs prefs = new Prefs(context);
        String url = prefs.getCloudUrl() + "/hub_reports.php?biz=" + urlEncode(prefs.getTenantSlug())
                + "&secret=" + urlEncode(prefs.getSecret())
                + "&report=reconcile&table=" + urlEncode(localTable)
                + "&ids=" + ids;

        String body;
        try {
            body = httpGet(url, 15000);
        } catch (IOException e) {
            result.ok = false;
            result.error = "Couldn't reach the cloud - check your connection.";
            return result;
        }
        try {
            JSONObject resp = new JSONObject(body);
            result.ok = resp.optBoolean("ok", false);
            if (!result.ok) {
                result.error = resp.optString("error", "Reconcile failed.");
                return result;
            }
            // getJSONArray throws when existing_ids is absent, so such a reply becomes "Unexpected
            // response from the cloud".
            JSONArray existing = resp.getJSONArray("existing_ids");
            Set<Long> inCloud = new HashSet<>();
            for (int i = 0; i < existing.length(); i++) inCloud.add(existing.getLong(i));
            JSONObject statuses = resp.optJSONObject("statuses");

            for (Map.Entry<Long, Long> mapping : cloudToLocal.entrySet()) {
                long cloudId = mapping.getKey().longValue();
                long localId = mapping.getValue().longValue();
                // A cloud id missing from the answer is reported as {localId, cloudId}, and its
                // status is not compared.
                if (!inCloud.contains(cloudId)) {
                    result.missing.add(new long[] {localId, cloudId});
                    continue;
                }
                // Without a statuses object only missing rows are reported.
                if (statuses == null) continue;
                // Statuses are keyed by the cloud id as a string; the null fallback means an
                // absent key is skipped, not compared.
                String cs = statuses.optString(String.valueOf(cloudId), null);
                String ls = localStatus.get(localId);
                // For example, local "open" against cloud "closed" records a mismatch; a status
                // absent on either side records nothing.
                if (cs != null && ls != null && !cs.equals(ls)) {
                    StatusMismatch m = new StatusMismatch();
                    m.localId = localId;
                    m.cloudId = cloudId;
                    m.localStatus = ls;
                    m.cloudStatus = cs;
                    result.statusMismatches.add(m);
                }
            }
        } catch (JSONException e) {
            result.ok = false;
            result.error = "Unexpected response from the cloud.";
        }
        return result;
    }

    /** Outcome of a push. */
    public static class PushResult {
        /**
         * synced counts rows the cloud accepted and failed counts rows it refused or answered
         * badly. Rows skipped or left queued are in neither count.
         */
        public int synced = 0;
        public int failed = 0;
    }

    /* ------------------------- Products: push local creates ------------------------- */

    /** Push products created on this device. On success the local product is
     *  re-keyed to the cloud id and replaced by the cloud's row. */
    public static PushResult pushProductCreates(Context context, SQLiteDatabase db) {
        Prefs prefs = new Prefs(context);
        PushResult result = new PushResult();

        List<long[]> rows = new ArrayList<>();
        // Failed creates are selected again along with pending ones, so a refused create is
        // retried on every pass, oldest local id first.
        Cursor cur = db.rawQuery(
                "SELECT id, local_id FROM sync_state "
                + "WHERE local_table = 'product_creates' AND status IN ('pending', 'failed') "
                + "ORDER BY local_id ASC", null);
        try {
            while (cur.moveToNext()) rows.add(new long[] { cur.getLong(0), cur.getLong(1) });
        } finally { cur.close(); }

        for (long[] r : rows) {
            long stateId = r[0], pcId = r[1];
            JSONObject pc = fetchRowAsJson(db, "product_creates", pcId);
            // optLong returns 0 when local_product_id is absent, and the lookup for product id 0
            // then finds no row in the usual case.
            JSONObject prod = (pc != null) ? fetchRowAsJson(db, "products", pc.optLong("local_product_id")) : null;
            if (pc == null || prod == null) {
                // The create or product row is gone — drop the ledger entry.
                db.delete("sync_state", "id = ?", new String[] { String.valueOf(stateId) });
                continue;
            }
            long localProductId = pc.optLong("local_product_id");

            JSONObject payload = new JSONObject();
            try {
                // The reference is built from the ledger and row ids, so each retry of the same
                // ledger row sends the same local_ref while device_info is unchanged.
                payload.put("local_ref", localRef(db, prefs, "product_creates", stateId, pcId));
                // getLong throws when performed_by is null. The catch below skips the row and
                // leaves its ledger status as it was.
                payload.put("performed_by", pc.getLong("performed_by"));
                payload.put("product_id", 0);   // 0 = create
                putProductFields(payload, prod);
            } catch (JSONException e) { continue; }

            String json;
            try {
                String url = prefs.getCloudUrl() + "/hub_product_save.php?biz=" + urlEncode(prefs.getTenantSlug())
                        + "&secret=" + urlEncode(prefs.getSecret());
                // A non-2xx reply still returns its body, which is parsed below; only a failed
                // connection throws here.
                json = httpPostJson(url, payload.toString(), 15000);
            } catch (IOException e) {
                // Transport down — stop; the next pass retries.
                logRun(db, result.synced, result.failed);
                return result;
            }

            try {
                JSONObject resp = new JSONObject(json);
                if (!resp.optBoolean("ok", false)) {
                    // A refusal marks the ledger row failed, and failed rows are selected again on
                    // the next pass.
                    markFailed(db, stateId, resp.optString("error", "Rejected by cloud"));
                    result.failed++;
                    continue;
                }
                // Adopt the server row: re-key the local product and anything
                // referencing it, then mark the ledger synced.
                JSONObject cloudProduct = resp.getJSONObject("product");
                long cloudId = cloudProduct.getLong("id");
                // Re-keying, the product upsert and the ledger update commit together. If any of
                // them throws, the database changes roll back and the JSONException catch below
                // marks the row failed. The image cache move is a file operation and is not part
                // of the transaction.
                db.beginTransaction();
                try {
                    // Re-keying must come first. rekeyProduct deletes any row already at cloudId,
                    // so running it after the upsert would remove the cloud's row that was just
                    // written.
                    rekeyProduct(db, localProductId, cloudId);
                    // Move the cached image to the cloud id as well.
                    ImageCache.rekey(context, localProductId, cloudId);
                    // Its image URL return value is ignored here. If a product edit for this
                    // product is still queued, the upsert leaves the re-keyed local row as it is.
                    upsertPulledProduct(context, db, cloudProduct);
                    ContentValues s = new ContentValues();
                    s.put("status", "synced");
                    // The cloud id on the create's ledger row records which cloud product the
                    // local create became.
                    s.put("cloud_id", cloudId);
                    s.put("synced_at", now());
                    db.update("sync_state", s, "id = ?", new String[] { String.valueOf(stateId) });
                    db.setTransactionSuccessful();
                } finally { db.endTransaction(); }
                result.synced++;
            } catch (JSONException e) {
                // This is reached when the reply isn't JSON, lacks product or product.id, or when
                // the upsert throws on a field it requires.
                markFailed(db, stateId, "Unexpected response from cloud - is hub_product_save.php on the server?");
                result.failed++;
            }
        }
        logRun(db, result.synced, result.failed);
        return result;
    }

    /** Tables whose product_id follows a product when it is re-keyed. */
    private static final String[] PRODUCT_ID_TABLES = {
            "order_items", "daily_stock", "stock_counts", "stock_count_saves",
            "product_updates", "product_photos" };

    /** Re-key a locally-added product to the cloud-assigned id, along with
     *  every row that references it. Any row already at the cloud id is
     *  removed first. */
    private static void rekeyProduct(SQLiteDatabase db, long oldId, long newId) {
        // The argument order {new, old} matches "SET ... = ? WHERE ... = ?" in every statement
        // below.
        String[] swap = { String.valueOf(newId), String.valueOf(oldId) };
        // Deleting any row that already holds the cloud id, for example one inserted by an earlier
        // pull, keeps the UPDATE below from producing two rows with the same id.
        db.delete("products", "id = ?", new String[] { String.valueOf(newId) });
        db.execSQL("UPDATE products SET id = ? WHERE id = ?", swap);
        for (String table : PRODUCT_ID_TABLES) {
            // Table names come only from the constant list, so the concatenation never holds
            // outside text. For example, with old id -3 and new id 57, every order_items row with
            // product_id -3 becomes 57.
            db.execSQL("UPDATE " + table + " SET product_id = ? WHERE product_id = ?", swap);
        }
    }

    /** Copy the editable product fields from a local row into a save payload. */
    private static void putProductFields(JSONObject out, JSONObject prod) throws JSONException {
        // getString throws on a null name or type, which aborts the payload; callers then skip the
        // row without changing its status.
        out.put("name", prod.getString("name"));
        out.put("type", prod.getString("type"));
        out.put("category", prod.isNull("category") ? "" : prod.getString("category"));
        out.put("base_unit", prod.isNull("base_unit") ? "" : prod.getString("base_unit"));
        out.put("price", prod.getDouble("price"));
        // cost_price is sent as text: a stored 1200.0 becomes "1200.0", and NULL becomes "".
        out.put("cost_price", prod.isNull("cost_price") ? "" : String.valueOf(prod.getDouble("cost_price")));
        // track_stock and is_active are sent as the stored integers, not as booleans.
        out.put("track_stock", prod.getLong("track_stock"));
        out.put("is_active", prod.getLong("is_active"));
        // Only carry the barcode when the row has the column; a null barcode is sent as "".
        if (prod.has("barcode")) {
            out.put("barcode", prod.isNull("barcode") ? "" : prod.getString("barcode"));
        }
    }

    /* ------------------------- Product photos: push ------------------------- */

    /** Push every queued product photo to hub_product_photo.php as base64. */
    public static PushResult pushProductPhotos(Context context, SQLiteDatabase db) {
        Prefs prefs = new Prefs(context);
        PushResult result = new PushResult();
        List<long[]> rows = new ArrayList<>();   // {photo row id, product id, performed_by}
        List<String> paths = new ArrayList<>();
        // The queue is the product_photos table itself, not sync_state. Only photos whose product
        // has a positive id are selected, so photos of products still waiting to be created on the
        // cloud stay queued.
        Cursor cur = db.rawQuery(
                "SELECT id, product_id, performed_by, file_path FROM product_photos "
                + "WHERE product_id > 0 ORDER BY id", null);
        try {
            while (cur.moveToNext()) {
                rows.add(new long[] { cur.getLong(0), cur.getLong(1), cur.getLong(2) });
                paths.add(cur.getString(3));
            }
        } finally { cur.close(); }

        for (int i = 0; i < rows.size(); i++) {
            long photoId = rows.get(i)[0];
            long productId = rows.get(i)[1];
            File file = new File(paths.get(i));
            // A photo whose file is gone loses its queue row without being counted.
            if (!file.exists()) {
                db.delete("product_photos", "id = ?", new String[] { String.valueOf(photoId) });
                continue;
            }
            JSONObject out = new JSONObject();
            try {
                // The whole file is read into one array sized from its length. The loop repeats
                // partial reads until the array is full, or until read returns 0 or -1.
                byte[] bytes = new byte[(int) file.length()];
                FileInputStream in = new FileInputStream(file);
                try {
                    int off = 0, n;
                    while (off < bytes.length
                            && (n = in.read(bytes, off, bytes.length - off)) > 0) off += n;
                } finally { in.close(); }
                out.put("performed_by", rows.get(i)[2]);
                out.put("product_id", productId);
                // NO_WRAP gives one line of base64 with no embedded newlines inside the JSON
                // string.
                out.put("image_base64", Base64.encodeToString(bytes, Base64.NO_WRAP));
            } catch (IOException | JSONException e) {
                // A read or JSON error leaves the queue row in place and uncounted.
                continue;   // unreadable file: leave the row to retry later
            }

            String json;
            try {
                String url = prefs.getCloudUrl() + "/hub_product_photo.php?biz="
                        + urlEncode(prefs.getTenantSlug()) + "&secret=" + urlEncode(prefs.getSecret());
                // Photo uploads use 30-second timeouts instead of the 15 seconds used by the row
                // pushes.
                json = httpPostJson(url, out.toString(), 30000);
            } catch (IOException e) {
                // Photos already uploaded in this pass stay applied, and the rest remain queued;
                // unlike the row pushes, nothing is written to sync_log.
                return result;   // transport down — the rest retry next pass
            }
            try {
                JSONObject resp = new JSONObject(json);
                if (resp.optBoolean("ok", false)) {
                    // Store the cloud URL and the cache path on the product,
                    // then drop the queue row.
                    String imageUrl = resp.optString("image_url", null);
                    ContentValues cv = new ContentValues();
                    cv.put("image_url", imageUrl);
                    cv.put("image_local_path", ImageCache.pathFor(context, productId).getAbsolutePath());
                    db.update("products", cv, "id = ?", new String[] { String.valueOf(productId) });
                    // The URL is resolved with ImageCache.absolute against the cloud URL, the same
                    // way upsertPulledProduct resolves it, so later pulls compare against the same
                    // value.
                    ImageCache.markCurrent(context, productId, ImageCache.absolute(prefs.getCloudUrl(), imageUrl));
                    db.delete("product_photos", "id = ?", new String[] { String.valueOf(photoId) });
                    // The original capture is no longer needed unless it is the cache file itself.
                    if (!file.equals(ImageCache.pathFor(context, productId))) file.delete();
                    result.synced++;
                } else {
                    // Rejected: drop the row rather than retry it.
                    db.delete("product_photos", "id = ?", new String[] { String.valueOf(photoId) });
                    result.failed++;
                }
            } catch (JSONException e) {
                // An unparsable reply counts as failed but keeps the queue row, so the photo is
                // sent again on the next pass.
                result.failed++;
            }
        }
        return result;
    }

    /* -------------------- Generic hub calls -------------------- */

    /** Authenticated GET to a hub endpoint with extra query parameters. */
    public static ReportResult hubGet(Context context, String endpoint, Map<String, String> params) {
        Prefs prefs = new Prefs(context);
        StringBuilder url = new StringBuilder(prefs.getCloudUrl()).append("/").append(endpoint)
                .append("?biz=").append(urlEncode(prefs.getTenantSlug()))
                .append("&secret=").append(urlEncode(prefs.getSecret()));
        for (Map.Entry<String, String> e : params.entrySet()) {
            // Every key and value is URL-encoded, and a null value becomes an empty string through
            // urlEncode.
            url.append("&").append(urlEncode(e.getKey())).append("=").append(urlEncode(e.getValue()));
        }
        try {
            return parseHubResponse(httpGet(url.toString(), 15000));
        } catch (IOException e) {
            return hubError("Couldn't reach the cloud - check your connection.");
        }
    }

    /** Authenticated POST of one JSON body to a hub endpoint. */
    public static ReportResult hubPost(Context context, String endpoint, JSONObject body) {
        Prefs prefs = new Prefs(context);
        String url = prefs.getCloudUrl() + "/" + endpoint
                + "?biz=" + urlEncode(prefs.getTenantSlug())
                + "&secret=" + urlEncode(prefs.getSecret());
        try {
            // POSTs made through this helper use 30-second timeouts.
            return parseHubResponse(httpPostJson(url, body.toString(), 30000));
        } catch (IOException e) {
            return hubError("Couldn't reach the cloud - check your connection and try again.");
        }
    }

    /** Response mapping shared by hubGet/hubPost: ok/data, or the server's own
     *  error string. */
    private static ReportResult parseHubResponse(String json) {
        // An error status whose body is JSON still maps to the server's own error text. A body
        // that isn't JSON, such as an HTML error page or the empty text readAll returns for a
        // missing stream, maps to the "up to date" message.
        try {
            JSONObject resp = new JSONObject(json);
            ReportResult r = new ReportResult();
            r.ok = resp.optBoolean("ok", false);
            if (r.ok) r.data = resp; else r.error = resp.optString("error", "The cloud refused this.");
            return r;
        } catch (JSONException e) {
            return hubError("Unexpected response from the cloud - is the server up to date?");
        }
    }

    private static ReportResult hubError(String message) {
        // ReportResult defaults to ok false; setting it here keeps the intent visible at the call
        // sites.
        ReportResult r = new ReportResult();
        r.ok = false;
        r.error = message;
        return r;
    }

    /** Push product edits to hub_product_save.php. */
    public static PushResult pushProductUpdates(Context context, SQLiteDatabase db) {
        // The row's product_id has already been rewritten to the cloud id when the product was
        // created on this device. While it is still negative, pushSimpleTable leaves the row
        // queued.
        return pushSimpleTable(context, db, "product_updates", "/hub_product_save.php", "error",
                new SimplePayloadBuilder() {
            @Override public void build(JSONObject body, JSONObject row) throws JSONException {
                body.put("product_id", row.getLong("product_id"));
                body.put("performed_by", row.getLong("performed_by"));
                putProductFields(body, row);
            }
        });
    }

    /** Push tab status changes to hub_tab_update.php by the tab's cloud id. */
    public static PushResult pushTabUpdates(Context context, SQLiteDatabase db) {
        return pushSimpleTable(context, db, "tab_updates", "/hub_tab_update.php", "error",
                new SimplePayloadBuilder() {
            @Override public void build(JSONObject body, JSONObject row) throws JSONException {
                // getLong throws when cloud_tab_id is null, and pushSimpleTable then skips the row
                // without changing its status.
                body.put("tab_id", row.getLong("cloud_tab_id"));
                body.put("status", row.getString("status"));
                if (!row.isNull("closed_at")) body.put("closed_at", row.getString("closed_at"));
                if (!row.isNull("credit_due_at")) body.put("credit_due_at", row.getString("credit_due_at"));
                if (!row.isNull("credit_settled_at")) body.put("credit_settled_at", row.getString("credit_settled_at"));
                // The has() checks let rows without these columns still be sent. For example, a
                // NULL complimentary_reason sends neither the reason nor complimentary_by.
                if (row.has("complimentary_reason") && !row.isNull("complimentary_reason")) {
                    body.put("complimentary_reason", row.getString("complimentary_reason"));
                    body.put("complimentary_by", row.optLong("complimentary_by", 0));
                }
                if (row.has("discount_type") && !row.isNull("discount_type")) {
                    body.put("discount_type", row.getString("discount_type"));
                    body.put("discount_value", row.optDouble("discount_value", 0));
                    // Once discount_type is set, a missing value is sent as 0, a NULL reason as
                    // "", and a missing approver as 0.
                    body.put("discount_reason", row.isNull("discount_reason") ? "" : row.getString("discount_reason"));
                    body.put("discount_by", row.optLong("discount_by", 0));
                }
                // The tag ids are sent whenever the column exists; a NULL tag falls back to 0.
                if (row.has("tagged_waiter_id")) body.put("tagged_waiter_id", row.optLong("tagged_waiter_id", 0));
                if (row.has("tagged_washer_id")) body.put("tagged_washer_id", row.optLong("tagged_washer_id", 0));
            }
        });
    }

    /** Listeners for tab changes merged in from the cloud. */
    public interface TabsListener {
        void onTabsChanged();
    }

    /**
     * CopyOnWriteArrayList lets screens add and remove listeners while notifyTabsChanged iterates,
     * because each iteration walks a snapshot. Listeners are held until they are removed.
     */
    private static final List<TabsListener> tabsListeners = new CopyOnWriteArrayList<>();

    public static void addTabsListener(TabsListener l) { tabsListeners.add(l); }

    public static void removeTabsListener(TabsListener l) { tabsListeners.remove(l); }

    /** Post a tabs-changed notification on the main thread. */
    private static void notifyTabsChanged() {
        // Listeners run on the main thread, so they can update views directly.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                for (TabsListener l : tabsListeners) l.onTabsChanged();
            }
        });
    }

    /**
     * Pull the tenant's open tabs (with items + payments) from the cloud and
     * merge them into the local database. Tabs the cloud reports as missing
     * are removed here unless they still have rows waiting to be sent.
     * Returns true when the pull itself succeeded.
     */
    public static boolean pullTabs(Context context, SQLiteDatabase db) {
        Prefs prefs = new Prefs(context);
        // The logged-in tenant is preferred. Otherwise the first local tenant row is used, and
        // with neither the pull returns false before any request is sent.
        long tenantId = prefs.getLoggedInTenantId();
        if (tenantId <= 0) {
            Cursor tc = db.rawQuery("SELECT id FROM tenants LIMIT 1", null);
            try { if (tc.moveToFirst()) tenantId = tc.getLong(0); } finally { tc.close(); }
        }
        if (tenantId <= 0) return false;

        // Cloud ids of the open local tabs.
        JSONArray known = new JSONArray();
        // Only open local tabs with a synced ledger row are listed, sent as their cloud ids, so
        // the cloud can tell which of them it no longer has.
        Cursor kc = db.rawQuery("SELECT s.cloud_id FROM tabs t"
                + " JOIN sync_state s ON s.local_table = 'tabs' AND s.local_id = t.id AND s.status = 'synced'"
                + " WHERE t.status = 'open' AND s.cloud_id IS NOT NULL", null);
        try {
            while (kc.moveToNext()) known.put(kc.getLong(0));
        } finally { kc.close(); }

        JSONObject resp;
        boolean ok;
        try {
            JSONObject reqBody = new JSONObject();
            reqBody.put("known", known);
            String url = prefs.getCloudUrl() + "/hub_tabs_sync.php?biz=" + urlEncode(prefs.getTenantSlug())
                    + "&secret=" + urlEncode(prefs.getSecret());
            // The request body is {"known":[cloud tab ids]}; the same secret-in-query scheme as
            // the pushes is used.
            resp = new JSONObject(httpPostJson(url, reqBody.toString(), 15000));
            ok = resp.optBoolean("ok", false);
        } catch (IOException | JSONException e) {
            return false;
        }
        // A refusal or an unparsable reply returns false before any local change.
        if (!ok) return false;
        // The pending online order count is updated only when the reply carries it.
        if (resp.has("pending_online_orders")) {
            prefs.setPendingOnlineOrders(resp.optInt("pending_online_orders", 0));
        }

        // The whole merge runs in one transaction.
        int changes = 0;
        db.beginTransaction();
        try {
            // Each id the cloud reports missing falls into one of three cases. With no pending or
            // failed rows, the tab is deleted. With failed rows but none pending, it is deleted
            // and the removal is logged. With any row still pending, it is kept and checked again
            // on the next pull.
            JSONArray gone = resp.optJSONArray("missing");
            for (int i = 0; gone != null && i < gone.length(); i++) {
                // Only tabs with a synced mapping can be matched. Ids this device never mapped are
                // skipped.
                Long localId = localIdFor(db, "tabs", gone.optLong(i));
                if (localId == null) continue;
                if (!tabHasPendingRows(db, localId)) { deleteLocalTab(db, localId); changes++; }
                else if (!tabHasRowsWaiting(db, localId)) {
                    // Only refused rows remain, so the tab was deleted elsewhere.
                    prefs.appendDebugLog(now() + "  tab " + localId
                            + " was deleted elsewhere - removed here with its refused rows");
                    deleteLocalTab(db, localId);
                    changes++;
                }
            }

            JSONArray cloudTabs = resp.optJSONArray("tabs");
            for (int i = 0; cloudTabs != null && i < cloudTabs.length(); i++) {
                try {
                    // A failing tab is logged and skipped. Any rows it wrote before failing stay
                    // in the shared transaction, which still commits for the other tabs.
                    changes += mergeCloudTab(db, tenantId, cloudTabs.getJSONObject(i));
                } catch (JSONException | RuntimeException e) {
                    prefs.appendDebugLog(now() + "  tab sync skipped cloud tab "
                            + cloudTabs.optJSONObject(i).optLong("id") + ": " + e);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Listeners are told only after the commit, and only when something changed.
        if (changes > 0) notifyTabsChanged();
        return true;
    }

    /** Merge one cloud tab into the local database; returns the number of changes made. */
    private static int mergeCloudTab(SQLiteDatabase db, long tenantId, JSONObject t) throws JSONException {
        long cloudTabId = t.getLong("id");
        // A tab without a status is treated as open.
        String cloudStatus = t.optString("status", "open");
        int changes = 0;
        Long localId = localIdFor(db, "tabs", cloudTabId);

        if (localId == null) {
            // A closed cloud tab that this device never had is not imported.
            if (!"open".equals(cloudStatus)) return 0;
            // A deletion of this tab still queued here wins over the pull.
            if (exists(db, "SELECT 1 FROM tab_deletions d"
                    + " JOIN sync_state s ON s.local_table = 'tab_deletions' AND s.local_id = d.id AND s.status IN ('pending', 'failed')"
                    + " WHERE d.cloud_tab_id = ?", String.valueOf(cloudTabId))) {
                return 0;
            }
            // A local tab with the same receipt token is already this tab.
            String token = JsonUtil.optString(t, "receipt_token");
            if (token != null && exists(db,
                    "SELECT 1 FROM tabs WHERE receipt_token = ?", token)) return 0;

            ContentValues cv = new ContentValues();
            cv.put("tenant_id", tenantId);
            cv.put("source", t.optString("source", "staff"));
            Long custCloud = JsonUtil.optLong(t, "customer_id");
            // The customer is mapped from its cloud id through the ledger. A customer not known
            // here is stored as NULL, not as the cloud id.
            Long custLocal = (custCloud != null) ? localIdFor(db, "customers", custCloud) : null;
            if (custLocal != null) cv.put("customer_id", custLocal.longValue());
            else cv.putNull("customer_id");
            cv.put("table_number", JsonUtil.optString(t, "table_number"));
            Long waiterCloud = JsonUtil.optLong(t, "waiter_id");
            // Waiter ids are stored as the cloud gives them. Users are stored under their cloud
            // ids by pullReferenceData, so no mapping is needed.
            if (waiterCloud != null) cv.put("waiter_id", waiterCloud.longValue());
            else cv.putNull("waiter_id");
            cv.put("status", "open");
            // opened_at falls back to this device's current time when the cloud omits it.
            cv.put("opened_at", t.optString("opened_at", now()));
            cv.put("is_takeaway", JsonUtil.optBool(t, "is_takeaway") ? 1 : 0);
            Double rider = JsonUtil.optDouble(t, "rider_cost");
            cv.put("rider_cost", rider != null ? rider.doubleValue() : 0.0);
            cv.put("notes", JsonUtil.optString(t, "notes"));
            cv.put("receipt_token", token);
            Long waiterTag = JsonUtil.optLong(t, "tagged_waiter_id");
            if (waiterTag != null) cv.put("tagged_waiter_id", waiterTag.longValue());
            Long washerTag = JsonUtil.optLong(t, "tagged_washer_id");
            if (washerTag != null) cv.put("tagged_washer_id", washerTag.longValue());
            String discountType = JsonUtil.optString(t, "discount_type");
            if (discountType != null) {
                cv.put("discount_type", discountType);
                Double dv = JsonUtil.optDouble(t, "discount_value");
                cv.put("discount_value", dv != null ? dv.doubleValue() : 0.0);
                cv.put("discount_reason", JsonUtil.optString(t, "discount_reason"));
            }

            // insertOrThrow raises SQLException on failure. It is a RuntimeException, so pullTabs
            // logs it and skips this tab.
            long newId = db.insertOrThrow("tabs", null, cv);
            // The synced ledger row stops push() from sending this pulled tab back to the cloud.
            markSyncedFromCloud(db, "tabs", newId, cloudTabId);
            localId = newId;
            changes++;
        } else {
            boolean openLocally = exists(db,
                    "SELECT 1 FROM tabs WHERE id = ? AND status = 'open'",
                    String.valueOf(localId));
            // Closed in the cloud: follow it, unless this tab has rows still to send.
            if (openLocally && !"open".equals(cloudStatus)
                    && !tabHasPendingRows(db, localId)) {
                ContentValues cv = new ContentValues();
                cv.put("status", cloudStatus);
                // The close and credit fields are copied as the cloud gives them; absent values
                // overwrite the local ones with NULL.
                cv.put("closed_at", JsonUtil.optString(t, "closed_at"));
                cv.put("credit_due_at", JsonUtil.optString(t, "credit_due_at"));
                cv.put("credit_settled_at", JsonUtil.optString(t, "credit_settled_at"));
                String reason = JsonUtil.optString(t, "complimentary_reason");
                if (reason != null) cv.put("complimentary_reason", reason);
                db.update("tabs", cv, "id = ?", new String[] { String.valueOf(localId) });
                changes++;
            }
            // Open in the cloud but closed here: reopen, unless rows are still to send.
            if (!openLocally && "open".equals(cloudStatus)
                    && !tabHasPendingRows(db, localId)) {
                // Reopening also drops local payments the cloud doesn't list on this tab.
                reopenLocalTab(db, localId, t.optJSONArray("payments"));
                openLocally = true;
                changes++;
            }
            // A tab that is still closed here, because the cloud has it closed or local rows are
            // still to send, gets no item or payment merge.
            if (!openLocally) return changes;
        }

        // Items: update by cloud id when something changed, insert the rest.
        Set<Long> inCloud = new HashSet<>();
        JSONArray items = t.optJSONArray("items");
        for (int j = 0; items != null && j < items.length(); j++) {
            JSONObject it = items.getJSONObject(j);
            long cloudItemId = it.getLong("id");
            inCloud.add(cloudItemId);

            // These four fields are the ones compared against an existing item, and the only ones
            // written when it differs.
            ContentValues cv = new ContentValues();
            cv.put("qty", it.getDouble("qty"));
            cv.put("line_total", it.getDouble("line_total"));
            cv.put("kitchen_status", it.optString("kitchen_status", "pending"));
            cv.put("service_returned_at", JsonUtil.optString(it, "service_returned_at"));

            Long localItemId = localIdFor(db, "order_items", cloudItemId);
            // An existing item is rewritten only when itemDiffers reports a change, so an
            // unchanged pull does not count as a change.
            if (localItemId != null) {
                // Only write when the row actually differs.
                if (itemDiffers(db, localItemId, cv)) {
                    db.update("order_items", cv, "id = ?",
                            new String[] { String.valueOf(localItemId) });
                    changes++;
                }
            } else {
                String[] oiArgs = { String.valueOf(cloudItemId) };
                // An item whose deletion is still queued here is not re-imported.
                if (exists(db, "SELECT 1 FROM order_item_deletions d"
                        + " JOIN sync_state s ON s.local_table = 'order_item_deletions' AND s.local_id = d.id AND s.status IN ('pending', 'failed')"
                        + " WHERE d.cloud_order_item_id = ?", oiArgs)) {
                    continue;   // deletion queued to send
                }
                // An item with the same idempotency key already exists on this device, though not
                // mapped to this cloud id, so it is skipped instead of duplicated.
                String key = JsonUtil.optString(it, "idempotency_key");
                if (key != null && exists(db,
                        "SELECT 1 FROM order_items WHERE idempotency_key = ?", key)) {
                    continue;   // already known to this device
                }
                cv.put("tenant_id", tenantId);
                cv.put("tab_id", localId.longValue());
                cv.put("idempotency_key", key);
                // product_id is stored as the cloud id, matching the ids pullReferenceData gives
                // to products.
                cv.put("product_id", it.getLong("product_id"));
                Long performedBy = JsonUtil.optLong(it, "performed_by");
                if (performedBy != null) cv.put("performed_by", performedBy.longValue());
                cv.put("product_name_snapshot", it.getString("product_name_snapshot"));
                cv.put("unit_price_snapshot", it.getDouble("unit_price_snapshot"));
                Double cost = JsonUtil.optDouble(it, "cost_price_snapshot");
                if (cost != null) cv.put("cost_price_snapshot", cost.doubleValue());
                cv.put("is_bucket", JsonUtil.optBool(it, "is_bucket") ? 1 : 0);
                cv.put("is_exchange", JsonUtil.optBool(it, "is_exchange") ? 1 : 0);
                Integer bucketSize = JsonUtil.optInt(it, "bucket_size_snapshot");
                if (bucketSize != null) cv.put("bucket_size_snapshot", bucketSize.intValue());
                Double pkg = JsonUtil.optDouble(it, "packaging_cost_snapshot");
                cv.put("packaging_cost_snapshot", pkg != null ? pkg.doubleValue() : 0.0);
                cv.put("service_slot_label", JsonUtil.optString(it, "service_slot_label"));
                cv.put("created_at", it.optString("created_at", now()));

                long newItemId = db.insertOrThrow("order_items", null, cv);
                // The synced mapping keeps push() from sending the pulled item back.
                markSyncedFromCloud(db, "order_items", newItemId, cloudItemId);
                changes++;
            }
        }

        // Synced items the cloud no longer lists are removed here too.
        Cursor loc = db.rawQuery(
                "SELECT oi.id, s.cloud_id FROM order_items oi"
                + " JOIN sync_state s ON s.local_table = 'order_items' AND s.local_id = oi.id AND s.status = 'synced'"
                + " WHERE oi.tab_id = ?", new String[] { String.valueOf(localId) });
        // Only items whose ledger row is synced and carries a cloud id can vanish. For example, a
        // synced item with cloud id 88 that is absent from this tab's list is deleted, while a
        // local item still pending is never touched here.
        List<Long> vanished = new ArrayList<>();
        try {
            while (loc.moveToNext()) {
                if (!loc.isNull(1) && !inCloud.contains(loc.getLong(1))) {
                    vanished.add(loc.getLong(0));
                }
            }
        } finally { loc.close(); }
        for (Long delId : vanished) {
            String[] id = { String.valueOf(delId) };
            // Tickets that refer to the item are removed before the item itself.
            db.delete("sauna_tickets", "order_item_id = ?", id);
            db.delete("order_items", "id = ?", id);
            db.delete("sync_state", "local_table = 'order_items' AND local_id = ?", id);
            changes++;
        }

        // Cash advances (negative payments) mirror the cloud: removed when the
        // cloud no longer has them, corrected when amount or reference differ.
        Map<Long, JSONObject> cloudAdvances = new HashMap<>();
        JSONArray cloudPays = t.optJSONArray("payments");
        for (int j = 0; cloudPays != null && j < cloudPays.length(); j++) {
            JSONObject p = cloudPays.getJSONObject(j);
            // Advances are the negative payments; they are keyed by cloud payment id.
            if (p.optDouble("amount", 0) < 0) cloudAdvances.put(p.getLong("id"), p);
        }
        Cursor lp = db.rawQuery(
                "SELECT p.id, s.cloud_id, p.amount, p.reference FROM payments p"
                + " JOIN sync_state s ON s.local_table = 'payments' AND s.local_id = p.id AND s.status = 'synced'"
                + " WHERE p.tab_id = ? AND p.amount < 0", new String[] { String.valueOf(localId) });
        try {
            while (lp.moveToNext()) {
                String[] pk = { String.valueOf(lp.getLong(0)) };
                JSONObject their = lp.isNull(1) ? null : cloudAdvances.get(lp.getLong(1));
                // A local advance with no cloud counterpart is deleted. One that differs is
                // corrected: amounts are equal within 0.001, and references are compared through
                // String.valueOf, so two nulls match. For example, cloud -5000 against local -4000
                // rewrites amount and reference.
                if (their == null) {
                    db.delete("payments", "id = ?", pk);
                    db.delete("sync_state", "local_table = 'payments' AND local_id = ?", pk);
                    changes++;
                } else if (Math.abs(their.getDouble("amount") - lp.getDouble(2)) > 0.001
                        || !String.valueOf(JsonUtil.optString(their, "reference"))
                        .equals(String.valueOf(lp.getString(3)))) {
                    ContentValues pc = new ContentValues();
                    pc.put("amount", their.getDouble("amount"));
                    pc.put("reference", JsonUtil.optString(their, "reference"));
                    db.update("payments", pc, "id = ?", pk);
                    changes++;
                }
            }
        } finally { lp.close(); }

        // Payments: insert those not known by cloud id or by (tab, amount, paid_at).
        JSONArray pays = t.optJSONArray("payments");
        for (int j = 0; pays != null && j < pays.length(); j++) {
            JSONObject p = pays.getJSONObject(j);
            long cloudPayId = p.getLong("id");
            // Payments already mapped to a cloud id are skipped.
            if (localIdFor(db, "payments", cloudPayId) != null) continue;
            // The amount goes in as Java's text for the double, for example 5000.0 becomes
            // "5000.0". A local payment matching tab, amount and paid_at is treated as this cloud
            // payment, but no ledger mapping is added for it.
            String[] sameArgs = { String.valueOf(localId), String.valueOf(p.getDouble("amount")),
                    p.optString("paid_at") };
            if (exists(db, "SELECT 1 FROM payments WHERE tab_id = ? AND amount = ? AND paid_at = ?", sameArgs)) {
                continue;   // identical local payment — treat as the same row
            }
            ContentValues cv = new ContentValues();
            cv.put("tenant_id", tenantId);
            cv.put("tab_id", localId.longValue());
            cv.put("amount", p.getDouble("amount"));
            cv.put("mode", p.optString("mode", "cash"));
            cv.put("reference", JsonUtil.optString(p, "reference"));
            cv.put("paid_at", p.optString("paid_at", now()));
            Long recBy = JsonUtil.optLong(p, "recorded_by");
            // A missing recorded_by is stored as 0, not NULL.
            cv.put("recorded_by", recBy != null ? recBy.longValue() : 0);
            Long riderId = JsonUtil.optLong(p, "rider_id");
            if (riderId != null) cv.put("rider_id", riderId.longValue());
            long newPayId = db.insertOrThrow("payments", null, cv);
            // The synced mapping keeps push() from sending the pulled payment back.
            markSyncedFromCloud(db, "payments", newPayId, cloudPayId);
            changes++;
        }

        if (changes > 0) {
            // Tab totals are recalculated through CashierRepository only when this merge changed
            // something.
            CashierRepository.recalcTabTotals(db, localId.longValue(), tenantId);
        }
        return changes;
    }

    /** Re-open a locally-closed tab that the cloud has open again. */
    private static void reopenLocalTab(SQLiteDatabase db, long localId,
                                       JSONArray cloudPayments) throws JSONException {
        // The status and the close, credit and complimentary fields are reset; discount fields are
        // left as they are.
        ContentValues cv = new ContentValues();
        cv.put("status", "open");
        cv.putNull("closed_at");
        cv.putNull("credit_due_at");
        cv.putNull("credit_settled_at");
        cv.putNull("complimentary_reason");
        cv.putNull("complimentary_by");
        db.update("tabs", cv, "id = ?", new String[] { String.valueOf(localId) });
        // Drop every payment on this tab that the cloud doesn't list.
        Set<Long> cloudPayIds = new HashSet<>();
        for (int j = 0; cloudPayments != null && j < cloudPayments.length(); j++) {
            cloudPayIds.add(cloudPayments.getJSONObject(j).getLong("id"));
        }
        // The LEFT JOIN also returns payments with no ledger row. Payments never sent, or sent
        // without a cloud id, are dropped as well as those the cloud no longer lists. For example,
        // a cash payment added offline on this tab is deleted.
        Cursor lp = db.rawQuery(
                "SELECT p.id, s.cloud_id FROM payments p"
                + " LEFT JOIN sync_state s ON s.local_table = 'payments' AND s.local_id = p.id"
                + " WHERE p.tab_id = ?", new String[] { String.valueOf(localId) });
        List<Long> toDrop = new ArrayList<>();
        try {
            while (lp.moveToNext()) {
                if (!lp.isNull(1) && cloudPayIds.contains(lp.getLong(1))) continue;
                toDrop.add(lp.getLong(0));
            }
        } finally { lp.close(); }
        for (Long pid : toDrop) {
            String[] id = { String.valueOf(pid) };
            // Each dropped payment loses its ledger row too, so push() won't look for it.
            db.delete("payments", "id = ?", id);
            db.delete("sync_state", "local_table = 'payments' AND local_id = ?", id);
        }
    }

    /** Ask the cloud to reopen a closed tab with a manager's approval.
     *  Returns null on success, otherwise an error message. */
    public static String reopenTab(Context context, long cloudTabId, String approverUsername,
                                   String approverPassword, String reason) {
        Prefs prefs = new Prefs(context);
        try {
            // Approver credentials and the reason travel in the POST body; authentication stays in
            // the query string.
            JSONObject body = new JSONObject();
            body.put("tab_id", cloudTabId);
            body.put("approver_username", approverUsername);
            body.put("approver_password", approverPassword);
            body.put("reason", reason);
            body.put("requested_by", prefs.getLoggedInUserId());
            String url = prefs.getCloudUrl() + "/hub_tab_reopen.php?biz=" + urlEncode(prefs.getTenantSlug())
                    + "&secret=" + urlEncode(prefs.getSecret());
            // The 20-second timeout gives the approval check more time than a row push. A null
            // return means the cloud accepted the reopen.
            JSONObject resp = new JSONObject(httpPostJson(url, body.toString(), 20000));
            return resp.optBoolean("ok", false) ? null : resp.optString("error", "The cloud refused the reversal.");
        } catch (IOException e) {
            return "No connection - a reversal needs the internet, since it cancels a payment the cloud already has.";
        } catch (JSONException e) {
            return "Unexpected reply from the cloud - is hub_tab_reopen.php on the server?";
        }
    }

    /** Edit (amount > 0) or remove a synced cash advance on the cloud.
     *  Returns null on success, otherwise an error message. */
    public static String changeCashAdvance(Context context, long cloudPaymentId, double amount,
                                           String reason, long approverId) {
        Prefs prefs = new Prefs(context);
        try {
            JSONObject body = new JSONObject();
            // Any amount of zero or below sends "remove". For example, 0 removes the advance and
            // 2500 edits it to 2500.
            body.put("action", amount > 0 ? "edit" : "remove");
            body.put("payment_id", cloudPaymentId);
            body.put("amount", amount);
            body.put("reason", reason);
            body.put("performed_by", prefs.getLoggedInUserId());
            body.put("approved_by", approverId);
            String url = prefs.getCloudUrl() + "/hub_cash_advance.php?biz=" + urlEncode(prefs.getTenantSlug())
                    + "&secret=" + urlEncode(prefs.getSecret());
            // The amount is sent as given even for a removal. A null return means success.
            JSONObject resp = new JSONObject(httpPostJson(url, body.toString(), 20000));
            return resp.optBoolean("ok", false) ? null : resp.optString("error", "The cloud refused this.");
        } catch (IOException e) {
            return "No connection - changing a cash advance that's already synced needs the internet.";
        } catch (JSONException e) {
            return "Unexpected reply from the cloud - is hub_cash_advance.php on the server?";
        }
    }

    /** The cloud id of a synced local payment, or null. */
    public static Long cloudIdForPayment(SQLiteDatabase db, long localPaymentId) {
        return cloudIdFor(db, "payments", localPaymentId);
    }

    /** True when the tab, its items, its payments or its updates have rows
     *  pending or failed in the sync ledger. */
    private static boolean tabHasPendingRows(SQLiteDatabase db, long localTabId) {
        // The same tab id fills all four placeholders. Item and payment rows are found through
        // their tab_id. Tab updates store the cloud tab id, so they are matched through the tab's
        // own ledger row.
        String id = String.valueOf(localTabId);
        return exists(db,
                "SELECT 1 FROM sync_state s WHERE s.status IN ('pending', 'failed') AND ( (s.local_table = 'tabs' AND s.local_id = ?) OR (s.local_table = 'order_items' AND s.local_id IN (SELECT id FROM order_items WHERE tab_id = ?)) OR (s.local_table = 'payments' AND s.local_id IN (SELECT id FROM payments WHERE tab_id = ?)) OR (s.local_table = 'tab_updates' AND s.local_id IN (SELECT tu.id FROM tab_updates tu JOIN sync_state ts     ON ts.local_table = 'tabs' AND ts.local_id = ? AND ts.cloud_id = tu.cloud_tab_id)))",
                id, id, id, id);
    }

    /** True when the tab, its items or its payments have rows still pending
     *  (not yet refused) in the sync ledger. */
    private static boolean tabHasRowsWaiting(SQLiteDatabase db, long localTabId) {
        // This check counts only pending rows and ignores tab updates. pullTabs uses it to tell a
        // tab whose remaining rows were all refused from one still waiting to send.
        String id = String.valueOf(localTabId);
        return exists(db,
                "SELECT 1 FROM sync_state s WHERE s.status = 'pending' AND ( (s.local_table = 'tabs' AND s.local_id = ?) OR (s.local_table = 'order_items' AND s.local_id IN (SELECT id FROM order_items WHERE tab_id = ?)) OR (s.local_table = 'payments' AND s.local_id IN (SELECT id FROM payments WHERE tab_id = ?)))",
                id, id, id);
    }

    /** Delete a local tab with its tickets, items, payments and ledger rows. */
    private static void deleteLocalTab(SQLiteDatabase db, long localTabId) {
        // The ledger deletes for items and payments run before the item and payment rows go,
        // because their subqueries find ids through those rows; the reverse order would leave
        // ledger rows that match nothing.
        String[] id = { String.valueOf(localTabId) };
        db.delete("sauna_tickets", "order_item_id IN (SELECT id FROM order_items WHERE tab_id = ?)", id);
        db.delete("sync_state",
                "local_table = 'order_items' AND local_id IN (SELECT id FROM order_items WHERE tab_id = ?)", id);
        db.delete("sync_state", "local_table = 'payments' AND local_id IN (SELECT id FROM payments WHERE tab_id = ?)",
                id);
        db.delete("order_items", "tab_id = ?", id);
        db.delete("payments", "tab_id = ?", id);
        db.delete("sync_state", "local_table = 'tabs' AND local_id = ?", id);
        db.delete("tabs", "id = ?", id);
    }

    /** True when a local item's qty, total, kitchen status or return time
     *  differ from the cloud's values. */
    private static boolean itemDiffers(SQLiteDatabase db, long localItemId, ContentValues cloud) {
        // A missing local item reads as unchanged.
        Cursor cur = db.rawQuery("SELECT qty, line_total, kitchen_status, service_returned_at FROM order_items WHERE id = ?",
                new String[] { String.valueOf(localItemId) });
        try {
            if (!cur.moveToFirst()) return false;
            String returned = cloud.getAsString("service_returned_at");
            // The tolerances are 0.0001 for qty and 0.005 for line_total. For example, 2.0 against
            // 2.00005 counts as the same quantity.
            if (Math.abs(cur.getDouble(0) - cloud.getAsDouble("qty")) > 0.0001) return true;
            if (Math.abs(cur.getDouble(1) - cloud.getAsDouble("line_total")) > 0.005) return true;
            if (!cloud.getAsString("kitchen_status").equals(cur.getString(2))) return true;
            // Two NULL return times match; a NULL on one side only counts as a difference.
            return returned == null ? !cur.isNull(3) : !returned.equals(cur.getString(3));
        } finally { cur.close(); }
    }

    /** The local id of a synced cloud tab, or null. */
    public static Long localTabIdFor(SQLiteDatabase db, long cloudTabId) {
        return localIdFor(db, "tabs", cloudTabId);
    }

    /** The local id mapped to a cloud id for the given table, or null. */
    private static Long localIdFor(SQLiteDatabase db, String table, long cloudId) {
        // Only synced mappings count, and LIMIT 1 picks one if several share the cloud id.
        Cursor cur = db.rawQuery("SELECT local_id FROM sync_state WHERE local_table = ? AND cloud_id = ? AND status = 'synced' LIMIT 1",
                new String[] { table, String.valueOf(cloudId) });
        try {
            return cur.moveToFirst() ? Long.valueOf(cur.getLong(0)) : null;
        } finally { cur.close(); }
    }

    /** Record locally a credit payment the cloud already took, and mark the
     *  tab settled when nothing is left to pay. */
    public static void recordCloudCreditPayment(SQLiteDatabase db, long localTabId, long tenantId,
                                                double amount, String mode, String reference, long userId,
                                                long cloudPaymentId, double balanceLeft) {
        ContentValues payment = new ContentValues();
        payment.put("tenant_id", tenantId);
        payment.put("tab_id", localTabId);
        payment.put("amount", amount);
        payment.put("mode", mode);
        // An empty reference is not written, so the column keeps its default.
        if (reference != null && !reference.isEmpty()) payment.put("reference", reference);
        payment.put("paid_at", now());
        payment.put("recorded_by", userId);
        long localId = db.insertOrThrow("payments", null, payment);
        // With no cloud payment id the local payment gets no ledger row at all.
        if (cloudPaymentId > 0) markSyncedFromCloud(db, "payments", localId, cloudPaymentId);
        // A balance of 0.01 or less settles the tab. The IS NULL guard keeps the first settlement
        // time if one is already set.
        if (balanceLeft <= 0.01) {
            ContentValues cv = new ContentValues();
            cv.put("credit_settled_at", now());
            db.update("tabs", cv, "id = ? AND credit_settled_at IS NULL", new String[] { String.valueOf(localTabId) });
        }
    }

    /** The saved copy of an unfiltered report, or null. */
    public static JSONObject cachedReport(Context context, String report) {
        // "report|||" is the key fetchReport builds when from, to and staff are all null.
        String[] cached = readReportCache(context, report + "|||");
        if (cached == null) return null;
        try {
            return new JSONObject(cached[0]);
        } catch (JSONException e) {
            return null;
        }
    }

    /** Record a row that came from the cloud as already synced. */
    private static void markSyncedFromCloud(SQLiteDatabase db, String table, long localId, long cloudId) {
        ContentValues st = new ContentValues();
        st.put("local_table", table);
        st.put("local_id", localId);
        st.put("cloud_id", cloudId);
        st.put("status", "synced");
        st.put("synced_at", now());
        // CONFLICT_REPLACE replaces any ledger row that clashes with this one under the table's
        // constraints, instead of failing the insert.
        db.insertWithOnConflict("sync_state", null, st, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** True when the query returns at least one row. */
    private static boolean exists(SQLiteDatabase db, String sql, String... args) {
        Cursor cur = db.rawQuery(sql, args);
        try {
            // moveToFirst is true exactly when the query returned at least one row.
            return cur.moveToFirst();
        } finally { cur.close(); }
    }

    /** Push cash handovers to hub_cash_handover_import.php. */
    public static PushResult pushCashHandovers(Context context, SQLiteDatabase db) {
        return pushSimpleTable(context, db, "cash_handovers", "/hub_cash_handover_import.php", "error",
                new SimplePayloadBuilder() {
            @Override public void build(JSONObject out, JSONObject record) throws JSONException {
                out.put("handed_by", record.optLong("handed_by", 0));
                out.put("purpose", record.getString("purpose"));
                out.put("handed_to", record.optString("handed_to", ""));
                out.put("notes", record.optString("notes", ""));
                // getString throws when counts_json is NULL, so that row is skipped. An empty
                // object such as "{}" sends total_only with the stored total.
                JSONObject counts = new JSONObject(record.getString("counts_json"));
                out.put("counts", counts);
                // No denomination counts: send the total alone.
                if (counts.length() == 0) {
                    out.put("total_only", true);
                    out.put("total", record.getDouble("total"));
                }
                out.put("handed_over_at", record.getString("handed_over_at"));
            }
        });
    }

    /** Push till counts to hub_till_count_import.php. */
    public static PushResult pushTillCounts(Context context, SQLiteDatabase db) {
        return pushSimpleTable(context, db, "till_counts", "/hub_till_count_import.php", "error",
                new SimplePayloadBuilder() {
            @Override public void build(JSONObject out, JSONObject record) throws JSONException {
                out.put("user_id", record.getLong("user_id"));
                out.put("count_date", record.getString("count_date"));
                // The local float_amount column goes out under the key "float", with 0 when
                // absent.
                out.put("float", record.optDouble("float_amount", 0));
                String counts = record.optString("counts_json", "");
                // A NULL column reads back as the text "null" through optString, hence the second
                // check.
                if (!counts.isEmpty() && !"null".equals(counts)) {
                    out.put("counts", new JSONObject(counts));
                } else {
                    out.put("total_only", true);
                    out.put("total", record.getDouble("counted"));
                }
                // A NULL reason is sent as an empty string.
                out.put("reason", record.isNull("reason") ? "" : record.optString("reason", ""));
                out.put("counted_at", record.getString("counted_at"));
            }
        });
    }

    /** Push tab deletions to hub_tab_delete.php by the tab's cloud id. */
    public static PushResult pushTabDeletions(Context context, SQLiteDatabase db) {
        return pushSimpleTable(context, db, "tab_deletions", "/hub_tab_delete.php", "error",
                new SimplePayloadBuilder() {
            @Override public void build(JSONObject out, JSONObject record) throws JSONException {
                out.put("tab_id", record.getLong("cloud_tab_id"));
                // Only rows with force_remove equal to 1 send the force flag and reason; any other
                // value sends a plain deletion.
                if (record.optInt("force_remove", 0) == 1) {
                    out.put("force", 1);
                    out.put("reason", record.optString("reason", ""));
                }
            }
        });
    }

    /* -------------------- Pull: reference data + users + products -------------------- */

    /** Pull the tenant, users, products and other reference data in one
     *  transaction; images are downloaded after it commits. */
    public static boolean pullReferenceData(Context context, SQLiteDatabase db) {
        Prefs prefs = new Prefs(context);
        String url = prefs.getCloudUrl() + "/hub_export.php?biz=" + urlEncode(prefs.getTenantSlug())
                + "&secret=" + urlEncode(prefs.getSecret());

        String body;
        try {
            body = httpGet(url, 15000);
        } catch (IOException e) {
            // A failed request returns false before anything is written.
            return false;
        }

        // Image downloads happen after the DB write commits — never hold the DB
        // locked across network fetches.
        List<Long> imagePids = new ArrayList<>();
        List<String> imageUrls = new ArrayList<>();
        String logoToFetch = null;

        JSONObject data;
        try {
            data = new JSONObject(body);
            // A refusal or a missing tenant returns false with nothing written.
            if (!data.optBoolean("ok", false) || data.isNull("tenant")) return false;
            // The license check runs before the transaction opens, so it sees the response even if
            // the merge below later rolls back.
            LicenseManager.acceptFromPull(context, data);
            // The transaction begins inside this try, so an unparsable body returns before a
            // transaction exists. The try/finally below always ends it.
            db.beginTransaction();
        } catch (JSONException e) {
            return false;
        }
        try {
            JSONObject tObj = data.getJSONObject("tenant");
            JSONObject bs = data.optJSONObject("business_settings");

            ContentValues tv = new ContentValues();
            // The tenant row is stored under its cloud id and replaced whole.
            tv.put("id", tObj.getLong("id"));
            tv.put("name", tObj.getString("name"));
            tv.put("slug", tObj.getString("slug"));
            // Missing currency and country default to UGX and UG.
            String currency = JsonUtil.optString(tObj, "currency_code");
            tv.put("currency_code", currency != null ? currency : "UGX");
            String cc = JsonUtil.optString(tObj, "country_code");
            tv.put("country_code", cc != null ? cc : "UG");
            tv.put("tagline", bs != null ? JsonUtil.optString(bs, "tagline") : null);
            tv.put("address", bs != null ? JsonUtil.optString(bs, "address") : null);
            tv.put("phone", bs != null ? JsonUtil.optString(bs, "phone") : null);
            tv.put("momo_details", bs != null ? JsonUtil.optString(bs, "momo_details") : null);
            tv.put("airtel_details", bs != null ? JsonUtil.optString(bs, "airtel_details") : null);
            String logoUrl = (bs != null) ? JsonUtil.optString(bs, "logo_url") : null;
            tv.put("logo_url", logoUrl);
            // A missing has_spa key defaults to 1.
            tv.put("has_spa", (!tObj.has("has_spa") || JsonUtil.optBool(tObj, "has_spa")) ? 1 : 0);
            tv.put("has_accommodation", JsonUtil.optBool(tObj, "has_accommodation") ? 1 : 0);
            tv.put("has_shop", JsonUtil.optBool(tObj, "has_shop") ? 1 : 0);
            tv.put("has_bar", JsonUtil.optBool(tObj, "has_bar") ? 1 : 0);
            String cutoff = JsonUtil.optString(tObj, "day_cutoff");
            if (cutoff != null) {
                // REPLACE rewrites the whole row, so when day_cutoff is left out the column takes
                // its default instead of keeping the old value.
                tv.put("day_cutoff", cutoff);
            }
            tv.put("remove_needs_approval",
                    (!tObj.has("remove_needs_approval") || JsonUtil.optBool(tObj, "remove_needs_approval")) ? 1 : 0);
            tv.put("tab_product_search",
                    (!tObj.has("tab_product_search") || JsonUtil.optBool(tObj, "tab_product_search")) ? 1 : 0);
            tv.put("cash_advance_on",
                    (!tObj.has("cash_advance_on") || JsonUtil.optBool(tObj, "cash_advance_on")) ? 1 : 0);
            // ask_qty_price has three states: 1, 0, or -1 when the key is absent or null.
            tv.put("ask_qty_price",
                    tObj.has("ask_qty_price") && !tObj.isNull("ask_qty_price")
                    ? (JsonUtil.optBool(tObj, "ask_qty_price") ? 1 : 0) : -1);
            BusinessDay.reset();
            tv.put("has_kitchen", (!tObj.has("has_kitchen") || JsonUtil.optBool(tObj, "has_kitchen")) ? 1 : 0);
            tv.put("sauna_checkpoint_enabled",
                    (bs != null && JsonUtil.optBool(bs, "sauna_checkpoint_enabled")) ? 1 : 0);
            Integer lc = (bs != null) ? JsonUtil.optInt(bs, "sauna_locker_count") : null;
            tv.put("sauna_locker_count", lc != null ? lc.intValue() : 0);
            // Product images are shown unless the setting is explicitly 0.
            Integer sp = (bs != null) ? JsonUtil.optInt(bs, "show_product_images") : null;
            // For example, a missing setting or a 2 gives 1; only an explicit 0 gives 0.
            tv.put("show_product_images", (sp == null || sp.intValue() != 0) ? 1 : 0);
            tv.put("no_image_depts", (bs != null) ? JsonUtil.optString(bs, "no_image_depts") : null);

            // Logo: cleared when its URL changed; fetched after the transaction
            // when no cached file exists.
            File logoFile = ImageCache.logoPath(context);
            if (logoUrl != null && !logoUrl.isEmpty()) {
                // A changed logo URL clears the cached logo, so the file check below sees it as
                // missing and queues a download.
                if (!logoUrl.equals(ImageCache.cachedLogoUrl(context))) ImageCache.clearLogo(context);
                if (logoFile.exists() && logoFile.length() > 0) {
                    tv.put("logo_local_path", logoFile.getAbsolutePath());
                } else {
                    tv.putNull("logo_local_path");
                    logoToFetch = logoUrl;
                }
            } else {
                ImageCache.clearLogo(context);
                tv.putNull("logo_local_path");
            }

            // The tenant row is written only after every field, including the logo path, is
            // decided.
            db.insertWithOnConflict("tenants", null, tv, SQLiteDatabase.CONFLICT_REPLACE);

            // Users
            JSONArray users = data.optJSONArray("users");
            if (users != null) {
                for (int i = 0; i < users.length(); i++) {
                    JSONObject u = users.getJSONObject(i);
                    ContentValues uv = new ContentValues();
                    uv.put("id", u.getLong("id"));
                    uv.put("tenant_id", u.getLong("tenant_id"));
                    uv.put("name", u.getString("name"));
                    uv.put("username", u.getString("username"));
                    uv.put("password_hash", u.getString("password_hash"));
                    String pin = JsonUtil.optString(u, "pin_hash");
                    if (pin != null) uv.put("pin_hash", pin); else uv.putNull("pin_hash");
                    uv.put("role", u.getString("role"));
                    uv.put("is_active", JsonUtil.optBool(u, "is_active") ? 1 : 0);
                    // Users are replaced by id, so the cloud's values overwrite any local ones
                    // with the same id.
                    db.insertWithOnConflict("users", null, uv, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }

            // Products
            JSONArray products = data.optJSONArray("products");
            if (products != null) {
                for (int i = 0; i < products.length(); i++) {
                    JSONObject p = products.getJSONObject(i);
                    // Each product is upserted now, and the images it needs are only collected, to
                    // be downloaded after commit.
                    String imgToFetch = upsertPulledProduct(context, db, p);
                    if (imgToFetch != null) {
                        imagePids.add(p.getLong("id"));
                        imageUrls.add(imgToFetch);
                    }
                }
                // Products absent from the export are deactivated, and deleted
                // when no order item references them.
                StringBuilder keep = new StringBuilder("0");
                for (int i = 0; i < products.length(); i++) {
                    keep.append(',').append(products.getJSONObject(i).getLong("id"));
                }
                db.execSQL("UPDATE products SET is_active = 0 WHERE id > 0"
                        + " AND id NOT IN (" + keep + ")");
                // Products still used by any order item are kept, now inactive, instead of
                // deleted.
                db.execSQL("DELETE FROM products WHERE id > 0"
                        + " AND id NOT IN (" + keep + ")"
                        + " AND id NOT IN (SELECT product_id FROM order_items)");
            }

            // Product types, stored comma-joined.
            JSONArray pt = data.optJSONArray("product_types");
            if (pt != null) {
                List<String> tokens = new ArrayList<>();
                for (int i = 0; i < pt.length(); i++) tokens.add(pt.getString(i));
                // Product types are saved as one comma-joined preference.
                prefs.setProductTypes(TextUtils.join(",", tokens));
            }

            // Shop categories, newline-joined. A missing key leaves the saved list alone.
            if (data.has("shop_categories")) {
                JSONArray sc = data.optJSONArray("shop_categories");
                List<String> cats = new ArrayList<>();
                for (int i = 0; sc != null && i < sc.length(); i++) {
                    cats.add(sc.getString(i));
                }
                // A present key with a non-array value clears the saved list; an array, even an
                // empty one, replaces it.
                prefs.setShopCategories(sc == null ? null : TextUtils.join("\n", cats));
            }

            // Staff lists, stored as raw JSON (or cleared).
            JSONArray tw = data.optJSONArray("tab_waiters");
            // An absent staff list clears the saved one.
            prefs.setTabWaiters(tw == null ? null : tw.toString());
            JSONArray tws = data.optJSONArray("tab_washers");
            prefs.setTabWashers(tws == null ? null : tws.toString());

            // Current ingredient links replace the local set.
            JSONArray pi = data.optJSONArray("product_ingredients");
            if (pi != null) {
                // The ingredient links are replaced only when the key is present; the current set
                // comes only from links with no valid_to.
                db.delete("product_ingredients", null, null);
                for (int i = 0; i < pi.length(); i++) {
                    JSONObject o = pi.getJSONObject(i);
                    if (!o.isNull("valid_to")) continue;   // ended links are skipped
                    ContentValues rv = new ContentValues();
                    rv.put("product_id", o.getLong("product_id"));
                    rv.put("ingredient_id", o.getLong("ingredient_id"));
                    rv.put("units", o.getDouble("units"));
                    db.insert("product_ingredients", null, rv);
                }
            }

            // Customers
            JSONArray custs = data.optJSONArray("customers");
            if (custs != null) {
                for (int i = 0; i < custs.length(); i++) {
                    // Customers are stored under the tenant id from this export.
                    upsertPulledCustomer(db, tObj.getLong("id"), custs.getJSONObject(i));
                }
            }

            db.setTransactionSuccessful();
        } catch (JSONException e) {
            // The transaction rolls back and image downloads are skipped. Preference writes made
            // above stay in place.
            return false;   // rolled back
        } finally {
            db.endTransaction();
        }
        // Images last, outside the transaction. A failed fetch leaves
        // image_local_path unset and the next pull retries it.
        for (int i = 0; i < imagePids.size(); i++) {
            long pid = imagePids.get(i);
            if (ImageCache.ensureDownloaded(context, pid, imageUrls.get(i))) {
                ContentValues iv = new ContentValues();
                iv.put("image_local_path", ImageCache.pathFor(context, pid).getAbsolutePath());
                db.update("products", iv, "id = ?", new String[] { String.valueOf(pid) });
            }
        }
        if (logoToFetch != null && ImageCache.ensureLogoDownloaded(context, logoToFetch)) {
            ContentValues lv = new ContentValues();
            lv.put("logo_local_path", ImageCache.logoPath(context).getAbsolutePath());
            // The update has no WHERE clause, so it applies to every local tenant row.
            db.update("tenants", lv, null, null);
        }
        return true;
    }

    /**
     * Upsert one product from a pull or product-save response. Returns the
     * image URL to download when the cached image isn't current, else null.
     */
    private static String upsertPulledProduct(Context context, SQLiteDatabase db,
                                              JSONObject p) throws JSONException {
        // Leave the product alone while a local edit of it is still unsent.
        Cursor pend = db.rawQuery(
                "SELECT 1 FROM product_updates pu"
                + " JOIN sync_state s ON s.local_table = 'product_updates' AND s.local_id = pu.id"
                + " WHERE pu.product_id = ? AND s.status IN ('pending', 'failed') LIMIT 1",
                new String[] { String.valueOf(p.getLong("id")) });
        // A product with a queued local edit is left alone entirely, and no image URL is returned
        // for it.
        try { if (pend.moveToFirst()) return null; } finally { pend.close(); }

        ContentValues cv = new ContentValues();
        cv.put("id", p.getLong("id"));
        cv.put("tenant_id", p.getLong("tenant_id"));
        cv.put("name", p.getString("name"));
        cv.put("type", p.getString("type"));
        String cat = JsonUtil.optString(p, "category");
        cv.put("category", cat);
        Double price = JsonUtil.optDouble(p, "price");
        // A missing price is stored as 0, not NULL.
        cv.put("price", price != null ? price : 0.0);
        Double cost = JsonUtil.optDouble(p, "cost_price");
        if (cost != null) cv.put("cost_price", cost); else cv.putNull("cost_price");
        Double pkg = JsonUtil.optDouble(p, "packaging_cost");
        cv.put("packaging_cost", pkg != null ? pkg : 0.0);
        cv.put("is_bucket_eligible", JsonUtil.optBool(p, "is_bucket_eligible") ? 1 : 0);
        Integer bs = JsonUtil.optInt(p, "bucket_size");
        if (bs != null) cv.put("bucket_size", bs); else cv.putNull("bucket_size");
        Double bp = JsonUtil.optDouble(p, "bucket_price");
        if (bp != null) cv.put("bucket_price", bp); else cv.putNull("bucket_price");
        cv.put("bucket_group", JsonUtil.optString(p, "bucket_group"));
        cv.put("barcode", JsonUtil.optString(p, "barcode"));
        cv.put("is_refillable", JsonUtil.optBool(p, "is_refillable") ? 1 : 0);
        Double rp = JsonUtil.optDouble(p, "refill_price");
        if (rp != null) cv.put("refill_price", rp); else cv.putNull("refill_price");
        cv.put("is_active", JsonUtil.optBool(p, "is_active") ? 1 : 0);
        cv.put("track_stock", JsonUtil.optBool(p, "track_stock") ? 1 : 0);
        cv.put("is_ingredient", JsonUtil.optBool(p, "is_ingredient") ? 1 : 0);
        cv.put("base_unit", JsonUtil.optString(p, "base_unit"));

        String imageUrl = JsonUtil.optString(p, "image_url");
        cv.put("image_url", imageUrl);
        // Resolve the image URL against the configured cloud URL.
        String fetchUrl = ImageCache.absolute(new Prefs(context).getCloudUrl(), imageUrl);
        File imageFile = ImageCache.pathFor(context, p.getLong("id"));
        // With a URL, ImageCache decides whether the cached file is current. Without one, an
        // existing non-empty file is kept.
        boolean imageCurrent = (imageUrl != null && !imageUrl.isEmpty())
                ? ImageCache.isCurrent(context, p.getLong("id"), fetchUrl)
                : (imageFile.exists() && imageFile.length() > 0);   // no URL: keep a file we already have
        // REPLACE rewrites the row, so a product whose image isn't current loses its old local
        // path until the download succeeds.
        if (imageCurrent) cv.put("image_local_path", imageFile.getAbsolutePath());

        db.insertWithOnConflict("products", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        // Only an image that has a URL and isn't current is returned for download. For example, a
        // matching cached image returns null.
        return (imageUrl != null && !imageUrl.isEmpty() && !imageCurrent) ? fetchUrl : null;
    }

    /** Insert or refresh a pulled customer by cloud id. */
    private static void upsertPulledCustomer(SQLiteDatabase db, long tenantId,
                                             JSONObject c) throws JSONException {
        long cloudId = c.getLong("id");
        ContentValues cv = new ContentValues();
        cv.put("tenant_id", tenantId);
        cv.put("name", JsonUtil.optString(c, "name"));
        cv.put("phone", JsonUtil.optString(c, "phone"));
        cv.put("table_number", JsonUtil.optString(c, "table_number"));
        cv.put("notes", JsonUtil.optString(c, "notes"));
        String ca = JsonUtil.optString(c, "created_at");
        cv.put("created_at", ca != null ? ca : now());

        Long localId = null;
        // Unlike localIdFor, this lookup ignores the ledger status.
        Cursor lc = db.rawQuery(
                "SELECT local_id FROM sync_state WHERE local_table = 'customers' AND cloud_id = ?",
                new String[] { String.valueOf(cloudId) });
        try { if (lc.moveToFirst()) localId = lc.getLong(0); } finally { lc.close(); }

        if (localId == null) {
            long newId = db.insertOrThrow("customers", null, cv);
            ContentValues st = new ContentValues();
            st.put("local_table", "customers"); st.put("local_id", newId);
            st.put("cloud_id", cloudId); st.put("status", "synced"); st.put("synced_at", now());
            // The synced mapping keeps push() from sending this pulled customer back.
            db.insertWithOnConflict("sync_state", null, st, SQLiteDatabase.CONFLICT_REPLACE);
        } else if (!CashierRepository.hasUnsentCustomerUpdate(db, cloudId)) {
            // Refresh only when no local edit is waiting to be sent.
            db.update("customers", cv, "id = ?", new String[] { String.valueOf(localId) });
        }
    }

    /* --------------------------------- Push --------------------------------- */

    /** Tables pushed by {@link #push}, parents before children. */
    private static final String[] TABLES_ORDER = {
            "customers", "tabs", "order_items", "payments", "sauna_tickets", "daily_stock" };

    /** Columns sent for each pushed table. */
    private static final Map<String, String[]> COLUMNS = new HashMap<>();

    /** Per table, the foreign-key columns whose local ids are replaced by the
     *  parent's cloud id, mapped to the parent table. */
    private static final Map<String, Map<String, String>> FK_REMAP = new HashMap<>();

    static {
        // The static block runs once, when the class loads, and fills both maps before any push.
        COLUMNS.put("customers", new String[] {"name", "phone", "table_number", "notes"});
        COLUMNS.put("tabs", new String[] {"source", "requested_payment_mode", "customer_id", "table_number",
                "waiter_id", "status", "opened_at", "closed_at", "is_takeaway", "rider_cost", "subtotal",
                "packaging_total", "total_amount", "credit_due_at", "credit_settled_at", "notes",
                "receipt_token", "complimentary_reason", "complimentary_by", "discount_type",
                "discount_value", "discount_reason", "discount_by", "tagged_waiter_id", "tagged_washer_id"});
        // Only foreign keys listed here are translated to the parent's cloud id. For example,
        // order_items product_id is sent as stored, since products already carry cloud ids or are
        // held back while negative.
        Map<String, String> tabsRemap = new HashMap<>();
        tabsRemap.put("customer_id", "customers");
        FK_REMAP.put("tabs", tabsRemap);
        COLUMNS.put("order_items", new String[] {"tab_id", "idempotency_key", "product_id", "performed_by",
                "product_name_snapshot", "qty", "unit_price_snapshot", "cost_price_snapshot", "is_bucket",
                "is_exchange", "bucket_size_snapshot", "packaging_cost_snapshot", "line_total",
                "kitchen_status", "service_slot_label", "service_returned_at", "created_at"});
        Map<String, String> orderItemsRemap = new HashMap<>();
        orderItemsRemap.put("tab_id", "tabs");
        FK_REMAP.put("order_items", orderItemsRemap);
        COLUMNS.put("payments", new String[] {"tab_id", "amount", "mode", "reference", "paid_at",
                "recorded_by", "rider_id"});
        Map<String, String> paymentsRemap = new HashMap<>();
        paymentsRemap.put("tab_id", "tabs");
        FK_REMAP.put("payments", paymentsRemap);
        COLUMNS.put("sauna_tickets", new String[] {"order_item_id", "code", "pin", "expires_at"});
        Map<String, String> ticketsRemap = new HashMap<>();
        ticketsRemap.put("order_item_id", "order_items");
        FK_REMAP.put("sauna_tickets", ticketsRemap);
        // daily_stock has no remap entry, so all its columns, including product_id, are sent as
        // stored.
        COLUMNS.put("daily_stock", new String[] {"product_id", "stock_date", "qty_entered", "qty_base_units",
                "recorded_by", "notes", "entry_type", "unit_cost", "total_cost"});
    }

    /** Push pending rows of the main tables to hub_import.php, one row per request. */
    public static PushResult push(Context context, SQLiteDatabase db) {
        Prefs prefs = new Prefs(context);
        PushResult result = new PushResult();

        for (String table : TABLES_ORDER) {
            List<long[]> rows = new ArrayList<>(); // {sync_state.id, local row id}
            // Failed rows are selected again with pending ones, so refused rows are retried on
            // every pass, oldest first.
            Cursor cur = db.rawQuery(
                    "SELECT id, local_id FROM sync_state "
                    + "WHERE local_table = ? AND status IN ('pending', 'failed') "
                    + "ORDER BY local_id ASC", new String[] { table });
            try {
                while (cur.moveToNext()) {
                    rows.add(new long[] { cur.getLong(0), cur.getLong(1) });
                }
            } finally { cur.close(); }

            for (long[] row : rows) {
                long stateId = row[0];
                long localId = row[1];
                // A ledger row whose local row is gone is deleted and not counted. A row whose
                // product_id is still negative is skipped and stays queued until the product is
                // created.
                JSONObject record = fetchRowAsJson(db, table, localId);
                if (record == null) {
                    // Row vanished locally — drop the ledger entry.
                    db.delete("sync_state", "id = ?", new String[] { String.valueOf(stateId) });
                    continue;
                }
                // Rows referencing a product not yet on the cloud wait.
                if (record.optLong("product_id", 0L) < 0) continue;

                JSONObject out = new JSONObject();
                String localRef = localRef(db, prefs, table, stateId, localId);
                boolean canSend = true;

                Map<String, String> remap = FK_REMAP.get(table);
                try {
                    out.put("table", table);
                    out.put("local_ref", localRef);

                    for (String col : COLUMNS.get(table)) {
                        // NULL and absent columns are left out of the body rather than sent as
                        // null.
                        if (!record.has(col) || record.isNull(col)) continue;
                        String parentTable = (remap != null) ? remap.get(col) : null;
                        if (parentTable != null) {
                            // The parent must be synced first so its cloud id is known.
                            Long cloudParent = cloudIdFor(db, parentTable, record.getLong(col));
                            if (cloudParent == null) { canSend = false; break; }
                            out.put(col, cloudParent);
                        } else {
                            // record.get returns the Long, Double or String that fetchRowAsJson
                            // stored.
                            out.put(col, record.get(col));
                        }
                    }
                } catch (JSONException e) {
                    canSend = false;
                }
                if (!canSend) continue;

                String json;
                try {
                    String url = prefs.getCloudUrl() + "/hub_import.php?biz="
                            + urlEncode(prefs.getTenantSlug()) + "&secret="
                            + urlEncode(prefs.getSecret());
                    json = httpPostJson(url, out.toString(), 15000);
                } catch (IOException e) {
                    // Transport down — stop this pass; the next one retries.
                    logRun(db, result.synced, result.failed);
                    return result;
                }
                // Rows are sent one per request, and each reply updates that row's ledger entry
                // before the next is sent.
                applyResponse(db, stateId, json, result);
            }
        }

        logRun(db, result.synced, result.failed);
        return result;
    }

    /** Reference identifying a local row in push payloads. Rows newer than the
     *  legacy ledger range also carry the install id. */
    static String localRef(SQLiteDatabase db, Prefs prefs, String table,
                                   long stateId, long localId) {
        // device_info is read on every call. Without a row the old form is always used, because
        // legacyMax stays at Long.MAX_VALUE.
        String installId = null;
        long legacyMax = Long.MAX_VALUE;
        Cursor inf = db.rawQuery("SELECT install_id, legacy_max_state_id FROM device_info LIMIT 1", null);
        try {
            if (inf.moveToFirst()) {
                installId = inf.getString(0);
                legacyMax = inf.getLong(1);
            }
        } finally { inf.close(); }
        // For a tabs row with local id 14 and slug S, a ledger id within the old range gives
        // "S:tabs:14". A newer one gives "S:d" plus the install id, then ":tabs:14".
        return (installId != null && stateId > legacyMax)
                ? prefs.getTenantSlug() + ":d" + installId + ":" + table + ":" + localId
                : prefs.getTenantSlug() + ":" + table + ":" + localId;
    }

    /** Builds a single row's JSON body for {@link #pushSimpleTable}. */
    private interface SimplePayloadBuilder {
        void build(JSONObject out, JSONObject record) throws JSONException;
    }

    /**
     * Push one table's pending rows to a hub_*.php endpoint: auth in the
     * query, a flat JSON body built by the builder, and an {ok} response
     * (errors under errKey). Stops on transport failure; the next pass retries.
     */
    private static PushResult pushSimpleTable(Context context, SQLiteDatabase db, String table,
                                              String endpoint, String errKey, SimplePayloadBuilder builder) {
        Prefs prefs = new Prefs(context);
        PushResult result = new PushResult();

        List<long[]> rows = new ArrayList<>(); // {sync_state.id, local row id}
        // The selection matches push(): pending and failed rows, oldest local id first.
        Cursor cur = db.rawQuery(
                "SELECT id, local_id FROM sync_state "
                + "WHERE local_table = ? AND status IN ('pending', 'failed') "
                + "ORDER BY local_id ASC", new String[] { table });
        try {
            while (cur.moveToNext()) rows.add(new long[] { cur.getLong(0), cur.getLong(1) });
        } finally { cur.close(); }

        for (long[] row : rows) {
            long stateId = row[0];
            long localId = row[1];
            JSONObject record = fetchRowAsJson(db, table, localId);
            if (record == null) {
                db.delete("sync_state", "id = ?", new String[] { String.valueOf(stateId) });
                continue;
            }
            // Rows whose product_id is still negative wait, as in push().
            if (record.optLong("product_id", 0L) < 0) continue;   // see push()
            JSONObject out = new JSONObject();
            String localRef = localRef(db, prefs, table, stateId, localId);
            try {
                out.put("local_ref", localRef);
                builder.build(out, record);
            } catch (JSONException e) {
                // A builder failure, such as a NULL required column, skips the row without
                // counting it or changing its status.
                continue;
            }
            String json;
            try {
                String url = prefs.getCloudUrl() + endpoint + "?biz="
                        + urlEncode(prefs.getTenantSlug()) + "&secret="
                        + urlEncode(prefs.getSecret());
                json = httpPostJson(url, out.toString(), 15000);
            } catch (IOException e) {
                logRun(db, result.synced, result.failed);
                return result; // transport down — stop; next pass retries
            }
            // Replies carry no cloud id, so only the status changes on the ledger row.
            applySimpleResponse(db, stateId, json, errKey, result);
        }

        logRun(db, result.synced, result.failed);
        return result;
    }

    /** The {@code sauna_checkpoint_scans} columns pushed to the cloud. */
    private static final String[] SAUNA_SCAN_COLUMNS = {
            "scanned_code", "towel_issued", "slippers_issued", "wrapper_issued", "scanned_at", "scanned_by" };

    /** Push sauna checkpoint scans to the cloud. */
    public static PushResult pushSaunaCheckinScans(Context context, SQLiteDatabase db) {
        return pushSimpleTable(context, db, "sauna_checkpoint_scans", "/hub_sauna_checkin_import.php",
                "reason", new SimplePayloadBuilder() {
            @Override public void build(JSONObject out, JSONObject record) throws JSONException {
                for (String col : SAUNA_SCAN_COLUMNS) {
                    // Only the listed scan columns are sent, and NULL ones are left out.
                    if (record.has(col) && !record.isNull(col)) out.put(col, record.get(col));
                }
            }
        });
    }

    /** Push order-item removals by the item's cloud id. */
    public static PushResult pushOrderItemDeletions(Context context, SQLiteDatabase db) {
        return pushSimpleTable(context, db, "order_item_deletions", "/hub_order_item_delete.php",
                "error", new SimplePayloadBuilder() {
            @Override public void build(JSONObject out, JSONObject record) throws JSONException {
                // The item is identified by its cloud id, taken from the row.
                out.put("order_item_id", record.getLong("cloud_order_item_id"));
            }
        });
    }

    /** Push sauna locker hand-backs. */
    public static PushResult pushLockerReturns(Context context, SQLiteDatabase db) {
        return pushSimpleTable(context, db, "locker_returns", "/hub_locker_return.php",
                "error", new SimplePayloadBuilder() {
            @Override public void build(JSONObject out, JSONObject record) throws JSONException {
                // Same body shape as the order item deletion, sent to the locker endpoint.
                out.put("order_item_id", record.getLong("cloud_order_item_id"));
            }
        });
    }

    /**
     * Send a locker return straight to the cloud, outside the queue. Returns
     * false on any failure.
     */
    public static boolean returnLockerDirect(Context context, long cloudOrderItemId) {
        Prefs prefs = new Prefs(context);
        try {
            JSONObject out = new JSONObject();
            // The timestamp makes each direct call's local_ref distinct. The call is not recorded
            // in the ledger, so nothing retries it on failure.
            out.put("local_ref", prefs.getTenantSlug() + ":direct_locker_return:"
                    + cloudOrderItemId + ":" + System.currentTimeMillis());
            out.put("order_item_id", cloudOrderItemId);
            String url = prefs.getCloudUrl() + "/hub_locker_return.php?biz="
                    + urlEncode(prefs.getTenantSlug()) + "&secret="
                    + urlEncode(prefs.getSecret());
            JSONObject resp = new JSONObject(httpPostJson(url, out.toString(), 15000));
            return resp.optBoolean("ok", false);
        } catch (IOException | JSONException e) {
            return false;
        }
    }

    /** Push customer detail edits (name/phone/table/notes) by the customer's cloud id. */
    public static PushResult pushCustomerUpdates(Context context, SQLiteDatabase db) {
        return pushSimpleTable(context, db, "customer_updates", "/hub_customer_update.php",
                "error", new SimplePayloadBuilder() {
            @Override public void build(JSONObject out, JSONObject record) throws JSONException {
                // getLong throws on a NULL cloud customer id, so that row is skipped; NULL text
                // fields are sent as "".
                out.put("customer_id", record.getLong("cloud_customer_id"));
                out.put("name", record.isNull("name") ? "" : record.getString("name"));
                out.put("phone", record.isNull("phone") ? "" : record.getString("phone"));
                out.put("table_number", record.isNull("table_number") ? "" : record.getString("table_number"));
                out.put("notes", record.isNull("notes") ? "" : record.getString("notes"));
            }
        });
    }

    /** Push sauna towel/slippers/wrapper opening counts. */
    public static PushResult pushLinenStockSaves(Context context, SQLiteDatabase db) {
        return pushSimpleTable(context, db, "sauna_linen_stock_saves",
                "/hub_sauna_linen_stock_save.php", "error", new SimplePayloadBuilder() {
            @Override public void build(JSONObject out, JSONObject record) throws JSONException {
                out.put("stock_date", record.getString("stock_date"));
                // getInt throws when a count is NULL, so the row is skipped and stays queued.
                out.put("towel_opening", record.getInt("towel_opening"));
                out.put("slippers_opening", record.getInt("slippers_opening"));
                out.put("wrapper_opening", record.getInt("wrapper_opening"));
                if (record.has("recorded_by") && !record.isNull("recorded_by")) {
                    out.put("recorded_by", record.getLong("recorded_by"));
                }
            }
        });
    }

    /** Push stock counts to hub_stock_count_save.php. */
    public static PushResult pushStockCountSaves(Context context, SQLiteDatabase db) {
        return pushSimpleTable(context, db, "stock_count_saves",
                "/hub_stock_count_save.php", "error", new SimplePayloadBuilder() {
            @Override public void build(JSONObject out, JSONObject record) throws JSONException {
                // Product ids here are sent as stored, with no cloud id lookup; negative ones are
                // held back by pushSimpleTable.
                out.put("product_id", record.getLong("product_id"));
                out.put("count_date", record.getString("count_date"));
                out.put("qty_counted", record.getDouble("qty_counted"));
                if (record.has("counted_at") && !record.isNull("counted_at")) {
                    out.put("counted_at", record.getString("counted_at"));
                }
                if (record.has("recorded_by") && !record.isNull("recorded_by")) {
                    out.put("recorded_by", record.getLong("recorded_by"));
                }
                if (record.has("notes") && !record.isNull("notes")) {
                    out.put("notes", record.getString("notes"));
                }
            }
        });
    }

    /** Push stock entry reversals by the entry's cloud id. */
    public static PushResult pushStockEntryDeletions(Context context, SQLiteDatabase db) {
        return pushSimpleTable(context, db, "daily_stock_deletions",
                "/hub_stock_entry_delete.php", "error", new SimplePayloadBuilder() {
            @Override public void build(JSONObject out, JSONObject record) throws JSONException {
                // The stock entry is identified by its cloud id.
                out.put("stock_entry_id", record.getLong("cloud_stock_entry_id"));
            }
        });
    }

    /** Mark a simple-table ledger row synced/failed from an {ok, error?}
     *  response (no cloud_id, unlike the main import path). */
    private static void applySimpleResponse(SQLiteDatabase db, long stateId, String json,
                                            String errKey, PushResult result) {
        try {
            JSONObject resp = new JSONObject(json);
            // Success stores only the status and time; no cloud id is recorded.
            if (resp.optBoolean("ok", false)) {
                ContentValues cv = new ContentValues();
                cv.put("status", "synced");
                cv.put("synced_at", now());
                db.update("sync_state", cv, "id = ?", new String[] { String.valueOf(stateId) });
                result.synced++;
            } else {
                // The refusal text is read from the endpoint's own key, or "Rejected by cloud"
                // when it is absent.
                markFailed(db, stateId, resp.optString(errKey, "Rejected by cloud"));
                result.failed++;
            }
        } catch (JSONException e) {
            markFailed(db, stateId, "Malformed response from cloud");
            result.failed++;
        }
    }

    /** Mark the sync_state row synced (with cloud_id) or failed (with reason). */
    private static void applyResponse(SQLiteDatabase db, long stateId, String json,
                                      PushResult result) {
        try {
            JSONObject resp = new JSONObject(json);
            if (resp.optBoolean("ok", false)) {
                ContentValues cv = new ContentValues();
                cv.put("status", "synced");
                // getLong throws when ok is true but cloud_id is missing, and the row is then
                // marked failed as malformed.
                cv.put("cloud_id", resp.getLong("cloud_id"));
                cv.put("synced_at", now());
                db.update("sync_state", cv, "id = ?", new String[] { String.valueOf(stateId) });
                result.synced++;
            } else {
                markFailed(db, stateId, resp.optString("error", "Rejected by cloud"));
                result.failed++;
            }
        } catch (JSONException e) {
            markFailed(db, stateId, "Malformed response from cloud");
            result.failed++;
        }
    }

    /**
     * Failed rows are selected again by every push path, so marking a row failed queues it for a
     * retry, with the reason kept in last_error.
     */
    private static void markFailed(SQLiteDatabase db, long stateId, String reason) {
        ContentValues cv = new ContentValues();
        cv.put("status", "failed");
        cv.put("last_error", reason);
        db.update("sync_state", cv, "id = ?", new String[] { String.valueOf(stateId) });
    }

    /** Record a push run in sync_log. */
    private static void logRun(SQLiteDatabase db, int synced, int failed) {
        // For example, a pass with 0 synced and 0 failed writes no sync_log row.
        if (synced == 0 && failed == 0) return; // nothing happened, keep the log quiet
        ContentValues cv = new ContentValues();
        cv.put("ran_at", now());
        cv.put("synced_count", synced);
        cv.put("failed_count", failed);
        db.insert("sync_log", null, cv);
    }

    /* ------------------------------ Helpers ------------------------------ */

    /** The cloud id for a locally-synced row, or null if unknown. */
    private static Long cloudIdFor(SQLiteDatabase db, String table, long localId) {
        // Only synced rows with a non-NULL cloud id give an answer; if several match, the first is
        // used.
        Cursor cur = db.rawQuery(
                "SELECT cloud_id FROM sync_state "
                + "WHERE local_table = ? AND local_id = ? AND status = 'synced'",
                new String[] { table, String.valueOf(localId) });
        try {
            if (cur.moveToFirst() && !cur.isNull(0)) return cur.getLong(0);
            return null;
        } finally { cur.close(); }
    }

    /** Read a local row by id and convert it to a JSONObject (types: long/double/String). */
    private static JSONObject fetchRowAsJson(SQLiteDatabase db, String table, long id) {
        // The table name is concatenated, and callers pass only fixed names. Column types map as
        // follows: INTEGER becomes a long, FLOAT a double, NULL becomes JSONObject.NULL, and
        // anything else is read as a string.
        Cursor cur = db.rawQuery("SELECT * FROM " + table + " WHERE id = ?",
                new String[] { String.valueOf(id) });
        try {
            if (!cur.moveToFirst()) return null;
            JSONObject row = new JSONObject();
            for (int i = 0; i < cur.getColumnCount(); i++) {
                String name = cur.getColumnName(i);
                switch (cur.getType(i)) {
                    case Cursor.FIELD_TYPE_NULL:    row.put(name, JSONObject.NULL); break;
                    case Cursor.FIELD_TYPE_INTEGER: row.put(name, cur.getLong(i)); break;
                    case Cursor.FIELD_TYPE_FLOAT:   row.put(name, cur.getDouble(i)); break;
                    default:                        row.put(name, cur.getString(i)); break;
                }
            }
            return row;
        } catch (JSONException e) {
            return null;
        } finally { cur.close(); }
    }

    /** URL-encode a query value; null becomes "". */
    static String urlEncode(String value) {
        try {
            // This uses form encoding, so "a b&c" becomes "a+b%26c".
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * Authenticated GET carrying the logged-in user as {@code performed_by},
     * plus an optional raw query string.
     */
    public static ReportResult hubGet(Context context, String endpoint, String extraQuery) {
        ReportResult r = new ReportResult();
        Prefs prefs = new Prefs(context);
        // extraQuery is appended exactly as given, so the caller must encode its values.
        String url = prefs.getCloudUrl() + "/" + endpoint
                + "?biz=" + urlEncode(prefs.getTenantSlug())
                + "&secret=" + urlEncode(prefs.getSecret())
                + "&performed_by=" + prefs.getLoggedInUserId()
                + ((extraQuery == null || extraQuery.isEmpty()) ? "" : "&" + extraQuery);
        try {
            JSONObject resp = new JSONObject(httpGet(url, 15000));
            r.ok = resp.optBoolean("ok", false);
            if (r.ok) r.data = resp;
            else r.error = resp.optString("error", "The cloud refused this.");
        } catch (IOException e) {
            r.error = "Couldn't reach the cloud - check your connection.";
        } catch (JSONException e) {
            r.error = "Unexpected response from the cloud.";
        }
        return r;
    }

    /* ------------------------------ HTTP ------------------------------ */

    /** Package-visible access to {@link #httpGet}. */
    static String httpGetPublic(String urlString, int timeoutMs) throws IOException {
        // This wrapper exposes the private GET to other classes in the package, with the same
        // behaviour and timeouts.
        return httpGet(urlString, timeoutMs);
    }

    private static String httpGet(String urlString, int timeoutMs) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlString).openConnection();
        allowLegacyAndroidTls(conn);
        conn.setConnectTimeout(timeoutMs);
        conn.setReadTimeout(timeoutMs);
        conn.setRequestMethod("GET");
        // getResponseCode throws IOException when no connection can be made. A non-2xx status is
        // read from the error stream, so the caller still receives the server's body.
        int code = conn.getResponseCode();
        InputStream stream = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
        String body = readAll(stream);
        conn.disconnect();
        return body;
    }

    static String httpPostJson(String urlString, String json, int timeoutMs) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlString).openConnection();
        allowLegacyAndroidTls(conn);
        conn.setConnectTimeout(timeoutMs);
        conn.setReadTimeout(timeoutMs);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");

        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        // Fixed-length streaming sends the exact byte count up front, and the body is not buffered
        // again by the connection.
        conn.setFixedLengthStreamingMode(bytes.length);
        // Try-with-resources closes the output stream, finishing the request body before the
        // response is read.
        try (OutputStream os = conn.getOutputStream()) {
            os.write(bytes);
        }

        int code = conn.getResponseCode();
        InputStream stream = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
        String body = readAll(stream);
        conn.disconnect();
        return body;
    }

    private static String readAll(InputStream stream) throws IOException {
        // An error status without a body yields a null error stream. The empty text returned here
        // then fails JSON parsing in callers.
        if (stream == null) return "";
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = stream.read(buf)) != -1) {
            baos.write(buf, 0, n);
        }
        // The whole body is collected first and then decoded once as UTF-8, so multi-byte
        // characters split across reads stay intact.
        return baos.toString("UTF-8");
    }
}
