package com.briralor.cashier;

import android.content.Context;
import android.database.Cursor;

import com.briralor.cashier.db.CashierDbHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The business day: a venue's day runs from its cutoff (tenants.day_cutoff, 06:00 by default) to
 * the same time the next morning, so a sale at 01:30 still counts on the evening's day. Every
 * "today" a screen shows or filters by comes from here. Stored times are local
 * "yyyy-MM-dd HH:mm:ss", so the shift is a plain subtraction of the cutoff.
 */
public final class BusinessDay {

    /** Used until a tenants row exists: the column's own default, 06:00. */
    private static final int DEFAULT_CUTOFF_MINUTES = 6 * 60;

    /**
     * Cutoff in minutes after midnight, read once per process; reset() after a reference pull
     * makes the next call read the tenant row again.
     */
    private static volatile Integer cachedCutoff;

    private BusinessDay() {}

    /** yyyy-MM-dd of the current business day. */
    public static String today(Context ctx) {
        return format(todayCalendar(ctx).getTime());
    }

    /**
     * A new Calendar each call, set to now minus the cutoff: its year, month and day are the
     * business day's. At 00:40 with a 03:00 cutoff it reads yesterday.
     */
    public static Calendar todayCalendar(Context ctx) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, -cutoffMinutes(ctx));
        return c;
    }

    /** Plain yyyy-MM-dd of a moment, with no cutoff shift. */
    public static String format(java.util.Date d) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(d);
    }

    /**
     * yyyy-MM-dd of the business day a local "yyyy-MM-dd HH:mm:ss" falls in: at 00:40 with a
     * 03:00 cutoff, the day before. null when the text doesn't parse.
     */
    public static String dayOf(Context ctx, String timestamp) {
        try {
            java.util.Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(timestamp);
            return format(new java.util.Date(d.getTime() - cutoffMinutes(ctx) * 60_000L));
        } catch (java.text.ParseException e) {
            return null;
        }
    }

    /** The tenant's day cutoff in minutes after midnight; "03:00:00" gives 180. */
    public static int cutoffMinutes(Context ctx) {
        Integer cached = cachedCutoff;
        if (cached != null) return cached;
        int minutes = DEFAULT_CUTOFF_MINUTES;
        boolean read = false;
        Cursor c = new CashierDbHelper(ctx).getReadableDatabase()
                .rawQuery("SELECT day_cutoff FROM tenants LIMIT 1", null);
        try {
            if (c.moveToFirst()) {
                read = true;
                if (!c.isNull(0)) minutes = parseCutoff(c.getString(0));
            }
        } finally {
            c.close();
        }
        // Before the first reference pull there is no tenant row: the default is used but not
        // kept, so the pulled value is picked up without a reset.
        if (read) cachedCutoff = minutes;
        return minutes;
    }

    /** Forget the cached cutoff (after a reference pull rewrote the tenant row). */
    public static void reset() {
        cachedCutoff = null;
    }

    /**
     * SQL expression for the business day of a column holding a local "yyyy-MM-dd HH:mm:ss",
     * comparable with =, <= or BETWEEN against yyyy-MM-dd strings. The cutoff is a whole number
     * of minutes from this class, never caller text.
     */
    public static String sqlDate(Context ctx, String columnExpr) {
        return "date(" + columnExpr + ", '-" + cutoffMinutes(ctx) + " minutes')";
    }

    /**
     * A "yyyy-MM-dd HH:mm:ss" moment inside business day {@code day}, for a back-dated close:
     * twelve hours after that day's cutoff (mid-day of the business day, as the cash handover
     * does), or the tab's opening time when that is later, so a close never comes before its
     * open. The day must not be before the business day openedAt falls in.
     */
    public static String timestampIn(Context ctx, Calendar day, String openedAt) {
        Calendar c = (Calendar) day.clone();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.MINUTE, cutoffMinutes(ctx) + 12 * 60);
        String at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(c.getTime());
        // Both strings share the fixed format, so text order is time order.
        if (openedAt != null && openedAt.compareTo(at) > 0) at = openedAt;
        return at;
    }

    /** "HH:MM[:SS]" to minutes; seconds are dropped, anything unreadable gives the default. */
    private static int parseCutoff(String value) {
        String[] parts = value.trim().split(":");
        try {
            int h = Integer.parseInt(parts[0]);
            int m = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            if (h < 0 || h > 23 || m < 0 || m > 59) return DEFAULT_CUTOFF_MINUTES;
            return h * 60 + m;
        } catch (NumberFormatException e) {
            return DEFAULT_CUTOFF_MINUTES;
        }
    }
}
