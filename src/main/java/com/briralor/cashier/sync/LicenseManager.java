/*
 * Decides whether this device may make new sales by passing LicenseCore a signed licence token, an
 * optional renewal-code expiry and a clock watermark, all kept in SharedPreferences. Tokens arrive
 * through acceptToken, from a live fetch, a sync pull or a caller-supplied token. The verified
 * payload is cached in static fields and re-verified only when the stored token text changes.
 * status advances last_seen_ms as time moves forward, so a clock set backwards is detected, and
 * blocksSales and describe report the outcome. shouldPopUp uses last_reminder so that each
 * reminder is shown only once.
 */
package com.briralor.cashier.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.briralor.cashier.db.CashierDbHelper;
import com.briralor.cashier.logic.LicenseCore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Device-side subscription licences.
 *
 * State lives in the app-private prefs file "stratum_license":
 *  - token          a signed licence token from the hub
 *  - code_paid_until expiry date unlocked with a renewal code
 *  - last_seen_ms   monotonic anti-clock-tamper watermark
 *  - last_reminder  key of the last popup shown
 */
public final class LicenseManager {

    private static final String PREFS = "stratum_license";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_CODE_UNTIL = "code_paid_until";
    private static final String KEY_LAST_SEEN = "last_seen_ms";
    private static final String KEY_LAST_REMINDER = "last_reminder";

    /**
     * cachedPayload always belongs to cachedToken. Both are written only in synchronized payload
     * and are cleared together by clear.
     */
    private static LicenseCore.Payload cachedPayload = null;
    private static String cachedToken = null;

    private LicenseManager() {}

    private static SharedPreferences sp(Context ctx) {
        // The application context means every caller reaches the same prefs file.
        return ctx.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The verified payload of the stored token, or null without a valid one. */
    private static synchronized LicenseCore.Payload payload(Context ctx) {
        String token = sp(ctx).getString(KEY_TOKEN, null);
        if (token == null) return null;
        // Comparing with the stored text picks up a new token from acceptToken without an explicit
        // invalidation. A token that fails verification is cached as a null payload, so it isn't
        // re-verified on every call.
        if (!token.equals(cachedToken)) {
            cachedToken = token;
            cachedPayload = LicenseCore.verifyToken(token);
        }
        return cachedPayload;
    }

    /** Current status. No/invalid token or no paid-until date: gating off (see LicenseCore). */
    public static LicenseCore.Status status(Context ctx) {
        LicenseCore.Payload p = payload(ctx);
        // With no verified payload or no paid-until date, LicenseCore gets a null expiry and no
        // tamper flag, and the watermark is not touched.
        if (p == null || p.paidUntil == null) return LicenseCore.status(null, 5, today(), false);

        SharedPreferences prefs = sp(ctx);
        long now = System.currentTimeMillis();
        // The watermark is at least the token's issue time, converted from seconds to
        // milliseconds, so a clock set before issuance counts as behind even on first use.
        long lastSeen = Math.max(prefs.getLong(KEY_LAST_SEEN, 0),
                p.issuedAt * 1000L);
        boolean tampered = LicenseCore.clockTampered(now, lastSeen);
        // The stored watermark only ever moves forward, and not while tampering is detected.
        if (!tampered && now > prefs.getLong(KEY_LAST_SEEN, 0)) {
            prefs.edit().putLong(KEY_LAST_SEEN, now).apply();
        }
        // The later of the token's date and the renewal-code date applies, so a code can only
        // extend the licence.
        String paidUntil = LicenseCore.later(p.paidUntil,
                prefs.getString(KEY_CODE_UNTIL, null));
        // Days are counted from the later of the clock and the watermark, so moving the clock back
        // can't regain days.
        return LicenseCore.status(paidUntil, p.graceDays, today(Math.max(now, lastSeen)),
                tampered);
    }

    /** The sales gate: true when new sales must be blocked. */
    public static boolean blocksSales(Context ctx) {
        return status(ctx).blocksSales();
    }

    /**
     * Verify a signed token and store it.
     *
     * @param serverTime seconds, when from a live hub response — it vouches
     *        for the token, so an older issuance is accepted and the
     *        paid-until override is cleared.
     * @return null on success, otherwise a user-facing error message.
     */
    public static String acceptToken(Context ctx, String token, Long serverTime) {
        LicenseCore.Payload p = LicenseCore.verifyToken(token);
        // Verification happens before any state changes, so a rejected token leaves the stored one
        // in place.
        if (p == null) return "That isn't a valid Stratum licence.";

        Prefs prefs = new Prefs(ctx);
        // A slug mismatch, ignoring case, is rejected. A device with no slug set accepts a token
        // for any business.
        if (prefs.getTenantSlug() != null
                && !prefs.getTenantSlug().equalsIgnoreCase(p.slug)) {
            return "That licence is for a different business.";
        }

        SharedPreferences store = sp(ctx);
        // Offline tokens must never roll a newer local token back.
        LicenseCore.Payload current = payload(ctx);
        // Example: if the stored token was issued at 2000 and the offered one at 1500, an offline
        // accept is refused. With serverTime set, the same token is accepted.
        if (serverTime == null && current != null && current.issuedAt > p.issuedAt) {
            return "This tablet already has a newer licence.";
        }
        // Storing trimmed text changes the string payload compares against, so the cache refreshes
        // on its next call.
        SharedPreferences.Editor e = store.edit().putString(KEY_TOKEN, token.trim());
        // Here too the watermark never decreases.
        long seen = Math.max(store.getLong(KEY_LAST_SEEN, 0), p.issuedAt * 1000L);
        if (serverTime != null) {
            seen = Math.max(seen, serverTime * 1000L);
            // A token vouched for by the hub replaces any renewal-code override.
            e.remove(KEY_CODE_UNTIL);
        }
        e.putLong(KEY_LAST_SEEN, seen).apply();
        return null;
    }

    /** Validates and applies a renewal code. null on success, else error text. */
    public static String unlockWithCode(Context ctx, String code) {
        // tenantId returns 0 when there is no tenant row or the query fails, and that 0 goes into
        // the code check.
        long id = tenantId(ctx);
        String until = LicenseCore.verifyShortCode(code, id, new Prefs(ctx).getSecret());
        if (until == null) {
            return "That code isn't valid for this business. Check it and try again.";
        }
        // A code without a token is refused, because status ignores code_paid_until when no
        // payload exists.
        if (payload(ctx) == null) {
            return "This tablet hasn't received its licence yet - connect it to " +
                    "the internet once and sync.";
        }
        sp(ctx).edit().putString(KEY_CODE_UNTIL, until).apply();
        // Passing a null db makes ActivityLogger open its own database.
        ActivityLogger.log(null, "license_unlocked",
                "Licence unlocked with a code, paid until " + until + " (Stratum app)");
        return null;
    }

    /**
     * Try to fetch a fresh signed token from the hub.
     * Synchronous network call. null on success, else error text.
     */
    public static String refreshOnline(Context ctx) {
        Prefs prefs = new Prefs(ctx);
        try {
            String raw = SyncManager.httpGetPublic(
                    prefs.getCloudUrl() + "/hub_license.php?biz="
                            + java.net.URLEncoder.encode(prefs.getTenantSlug(), "UTF-8")
                            + "&secret=" + java.net.URLEncoder.encode(prefs.getSecret(), "UTF-8"),
                    15000);
            org.json.JSONObject resp = new org.json.JSONObject(raw);
            if (!resp.optBoolean("ok", false)) {
                return resp.optString("error",
                        "The server refused the licence check.");
            }
            String token = resp.getString("token");
            // A missing or non-positive server_time becomes null, so the token is accepted as if
            // offline and can't replace a newer one.
            Long st = resp.optLong("server_time", 0) > 0
                    ? resp.getLong("server_time") : null;
            return acceptToken(ctx, token, st);
        } catch (java.io.IOException e) {
            return "Couldn't reach the server - check the internet connection, " +
                    "or use a QR / code to unlock.";
        } catch (Exception e) {
            return "Unexpected response from the server.";
        }
    }

    /** Store a token delivered with a hub pull. */
    static void acceptFromPull(Context ctx, org.json.JSONObject data) {
        String token = data.optString("license", null);
        // Skips an absent or empty value, or the literal text "null" that optString can return for
        // a JSON null.
        if (token == null || token.isEmpty() || "null".equals(token)) return;
        long st = data.optLong("server_time", 0);
        acceptToken(ctx, token, st > 0 ? st : null);
    }

    // ── UI helpers ───────────────────────────────────────────────────────

    /** Friendly one-line description for a status, or null for other states. */
    public static String describe(LicenseCore.Status s) {
        switch (s.state) {
            case REMINDER:
                // Day 0 gets its own wording. Otherwise, 1 gives "1 day" and 3 gives "3 days".
                return s.daysLeft == 0
                        ? "Your Stratum licence ends today. Please renew."
                        : "Your Stratum licence ends in " + s.daysLeft + " day"
                        + (s.daysLeft == 1 ? "" : "s") + " (" + pretty(s.paidUntil)
                        + "). Please renew.";
            case GRACE:
                return "Your Stratum licence expired on " + pretty(s.paidUntil)
                        + ". New sales stop in " + s.graceLeft + " day"
                        + (s.graceLeft == 1 ? "" : "s") + " - please renew.";
            case LOCKED:
                return "Your Stratum licence has expired - new sales are paused. "
                        + "Closing open tabs, reports and syncing still work.";
            case CLOCK_TAMPERED:
                return "This tablet's date and time are behind - new sales are "
                        + "paused. Set the correct date and time in Android settings.";
            default:
                return null;
        }
    }

    /**
     * True once per phase: per reminder milestone (keyed on the exact expiry
     * + days left, so a new expiry re-arms the reminders), and once per
     * calendar day in grace/locked.
     */
    public static boolean shouldPopUp(Context ctx, LicenseCore.Status s) {
        String key;
        if (s.state == LicenseCore.State.REMINDER) {
            // Milestones are the expiry day plus each value in LicenseCore.REMINDER_DAYS. Other
            // days show nothing.
            boolean milestone = s.daysLeft == 0;
            for (int d : LicenseCore.REMINDER_DAYS) {
                if (s.daysLeft == d) milestone = true;
            }
            if (!milestone) return false;
            // The key is paidUntil|daysLeft, so each milestone fires once per expiry date.
            key = s.paidUntil + "|" + s.daysLeft;
        } else if (s.state == LicenseCore.State.GRACE
                || s.state == LicenseCore.State.LOCKED) {
            // Today's date in the key makes grace and locked popups repeat once per calendar day.
            key = s.paidUntil + "|" + s.state + "|" + today();
        } else {
            return false;
        }
        SharedPreferences prefs = sp(ctx);
        // Only the most recent key is stored, so a key is suppressed only while it is the last one
        // shown.
        if (key.equals(prefs.getString(KEY_LAST_REMINDER, null))) return false;
        prefs.edit().putString(KEY_LAST_REMINDER, key).apply();
        return true;
    }

    /** Wipes all stored licence state. */
    public static void clear(Context ctx) {
        // Also drops the watermark, the renewal code and the reminder key.
        sp(ctx).edit().clear().apply();
        cachedToken = null;
        cachedPayload = null;
    }

    // ── helpers ──────────────────────────────────────────────────────────

    private static long tenantId(Context ctx) {
        try {
            // Opens a readable database on every call.
            Cursor cur = new CashierDbHelper(ctx).getReadableDatabase()
                    .rawQuery("SELECT id FROM tenants LIMIT 1", null);
            try {
                return cur.moveToFirst() ? cur.getLong(0) : 0;
            } finally {
                cur.close();
            }
        } catch (Exception e) {
            return 0;
        }
    }

    private static String today() {
        return LicenseManager.today(System.currentTimeMillis());
    }

    private static String today(long ms) {
        // A new formatter is made per call, using the device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(ms));
    }

    /**
     * Formats a yyyy-MM-dd string as day, short month name and year. Input that can't be parsed is
     * returned unchanged.
     */
    static String pretty(String ymd) {
        try {
            return new SimpleDateFormat("d MMM yyyy", Locale.US)
                    .format(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(ymd));
        } catch (Exception e) {
            return ymd;
        }
    }
}
