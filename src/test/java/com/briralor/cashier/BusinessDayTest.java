/*
 * Checks that the business day worked out in Java agrees with the SQL expression from
 * BusinessDay.sqlDate, using a per-tenant day_cutoff time. setCutoff rewrites tenant row 1 and
 * then calls BusinessDay.reset() so the new cutoff is used. sqlDay runs the SQL expression on a
 * bound timestamp string. The tests cover a fixed 03:00 cutoff, today() against a row stamped now,
 * and timestampIn choosing a close time on a chosen day.
 */
package com.briralor.cashier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.briralor.cashier.db.CashierDbHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class BusinessDayTest {

    private Context ctx;
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        db = new CashierDbHelper(ctx).getWritableDatabase();
    }

    private void setCutoff(String hhmmss) {
        ContentValues v = new ContentValues();
        v.put("id", 1);
        v.put("name", "Venue");
        v.put("slug", "venue");
        v.put("day_cutoff", hhmmss);
        // CONFLICT_REPLACE overwrites tenant 1 whatever an earlier test or the database setup left
        // there.
        db.insertWithOnConflict("tenants", null, v, SQLiteDatabase.CONFLICT_REPLACE);
        // reset() comes after the write so the next BusinessDay call works from this cutoff.
        BusinessDay.reset();
    }

    /** The business day SQLite gives a stored local time. */
    private String sqlDay(String stamped) {
        // sqlDate builds SQL around the expression it is given; passing "?" turns it into a
        // parameter bound to stamped.
        Cursor c = db.rawQuery("SELECT " + BusinessDay.sqlDate(ctx, "?"), new String[]{stamped});
        try {
            c.moveToFirst();
            return c.getString(0);
        } finally {
            c.close();
        }
    }

    @Test
    public void timeBeforeCutoffBelongsToYesterday() {
        setCutoff("03:00:00");
        // 03:00 is 3 × 60 = 180 minutes.
        assertEquals(180, BusinessDay.cutoffMinutes(ctx));
        // A tab opened at 00:40 with a 03:00 cutoff was opened yesterday.
        assertEquals("2024-05-01", sqlDay("2024-05-02 00:40:00"));
        // At exactly the cutoff the time already belongs to the new day.
        assertEquals("2024-05-02", sqlDay("2024-05-02 03:00:00"));
    }

    @Test
    public void todayMatchesSqlDateOfARowStampedNow() {
        // A cutoff just ahead of the clock, so "now" is still yesterday's business day.
        Calendar now = Calendar.getInstance();
        int nowMinutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // Puts the cutoff 30 minutes after now, capped at 23:59 so it stays a valid time of day:
        // 14:10 gives 14:40, and 23:45 gives 23:59.
        int cutoff = Math.min(nowMinutes + 30, 23 * 60 + 59);
        setCutoff(String.format(Locale.US, "%02d:%02d:00", cutoff / 60, cutoff % 60));

        String stamped = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        assertEquals(BusinessDay.today(ctx), sqlDay(stamped));
        // The yesterday check holds only while now is before the cutoff; at 23:59 the cap makes
        // the two equal and the day is today.
        if (nowMinutes < cutoff) {
            Calendar yesterday = Calendar.getInstance();
            yesterday.add(Calendar.DAY_OF_MONTH, -1);
            assertEquals(BusinessDay.format(yesterday.getTime()), BusinessDay.today(ctx));
        }
    }

    @Test
    public void backdatedCloseFallsInsideTheDayAndNotBeforeTheOpening() {
        setCutoff("03:00:00");
        Calendar day = Calendar.getInstance();
        day.set(2024, Calendar.MAY, 1);

        String opened = "2024-05-01 09:15:00";
        // timestampIn returns a stamp that falls inside the chosen business day and is not earlier
        // than the opening stamp.
        String at = BusinessDay.timestampIn(ctx, day, opened);
        assertEquals("2024-05-01", sqlDay(at));
        assertTrue(at.compareTo(opened) >= 0);

        // Opened after midnight, before the cutoff: still the 1st, and the close can't precede it.
        String lateOpen = "2024-05-02 01:30:00";
        // 01:30 on the 2nd is before the 03:00 cutoff, so the tab belongs to the 1st; the close
        // stamp must stay in that day and still not precede 01:30.
        String lateAt = BusinessDay.timestampIn(ctx, day, lateOpen);
        assertEquals("2024-05-01", sqlDay(lateAt));
        assertTrue(lateAt.compareTo(lateOpen) >= 0);
    }
}
