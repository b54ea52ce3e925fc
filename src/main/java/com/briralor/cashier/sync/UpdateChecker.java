package com.briralor.cashier.sync;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks the cloud for a newer app build (app_latest.php).
 * Background checks are limited to one successful check per 3 hours.
 * Network or parse failures are silent. A version code of 0 means
 * "no update available".
 */
public final class UpdateChecker {

    private static final String PREFS = "stratum_update";
    private static final long CHECK_EVERY_MS = 3L * 60 * 60 * 1000;

    private UpdateChecker() {}

    /** The server's current verdict (remembered between checks). */
    public static final class Latest {
        public int versionCode;
        public String versionName;
        public String pageUrl;   // download page
        public String apkUrl;    // APK URL (may be empty)
        public String notes;     // changelog line (may be empty)
    }

    /** Background check, at most once per 3 hours after a successful check. */
    public static void checkIfDue(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A missing timestamp reads as 0, so the first call always checks. A clock set backwards
        // makes the difference negative and suppresses checks until the clock passes the stored
        // time again.
        if (System.currentTimeMillis() - prefs.getLong("checked_at", 0) < CHECK_EVERY_MS) return;
        checkNow(context);
    }

    /** Ask the server now and remember its verdict; null when the check failed.
     * Only a successful check updates "last checked". */
    public static Latest checkNow(Context context) {
        Prefs p = new Prefs(context);
        if (p.getCloudUrl() == null) return null;   // app not set up yet
        try {
            JSONObject o = new JSONObject(SyncManager.httpGetPublic(
                    p.getCloudUrl() + "/app_latest.php", 10000));
            // A reply without ok=true leaves the previous verdict and timestamp in place, so the
            // next background call retries.
            if (!o.optBoolean("ok", false)) return null;
            // All fields are written in one edit, so a remembered verdict never mixes fields from
            // two replies.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putLong("checked_at", System.currentTimeMillis())
                    .putInt("version_code", o.optInt("version_code", 0))
                    .putString("version_name", o.optString("version_name", ""))
                    .putString("page", o.optString("page", p.getCloudUrl() + "/download"))
                    .putString("url", o.optString("url", ""))
                    .putString("notes", o.optString("notes", ""))
                    .apply();
            // Reads back from preferences, so a version_code of 0 or less yields null even though
            // the check succeeded.
            return remembered(context);
        } catch (IOException | JSONException e) {
            return null; // silent by design
        }
    }

    /** The remembered verdict from the last successful check, or null. */
    public static Latest remembered(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A version code of 0 or less, or none stored yet, means there is no verdict to report.
        if (prefs.getInt("version_code", 0) <= 0) return null;
        Latest l = new Latest();
        l.versionCode = prefs.getInt("version_code", 0);
        l.versionName = prefs.getString("version_name", "");
        l.pageUrl = prefs.getString("page", null);
        l.apkUrl = prefs.getString("url", null);
        l.notes = prefs.getString("notes", "");
        return l;
    }

    /** The remembered verdict, when it is NEWER than the installed build, else null. */
    public static Latest availableUpdate(Context context) {
        Latest l = remembered(context);
        // Strictly greater, so an equal build is not offered. Because of the MAX_VALUE fallback
        // below, an unreadable installed version never shows an update.
        return (l != null && l.versionCode > installedVersionCode(context)) ? l : null;
    }

    /**
     * Reads the deprecated int versionCode field of PackageInfo.
     */
    public static int installedVersionCode(Context context) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return Integer.MAX_VALUE; // unknown → never claim an update exists
        }
    }
}
