/*
 * Test helpers for the users, navigation and cash screens: follow the screen a screen started,
 * read the activity log, and drive the platform dialogs the screens open.
 */
package com.briralor.cashier.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;

import com.briralor.cashier.db.CashierDbHelper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public final class Users {

    private Users() {}

    /** The intent the app started last, checked to be for {@code cls}. */
    public static Intent started(Activity from, Class<?> cls) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing was started", i);
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }

    /** Starts, as the system would, the screen the app started last. */
    public static <T extends Activity> T follow(Activity from, Class<T> cls) {
        return Robolectric.buildActivity(cls, started(from, cls)).setup().get();
    }

    /** "outcome|user_id|username_attempted|description" of each activity_events row of one action. */
    public static List<String> events(Context ctx, String action) {
        List<String> out = new ArrayList<>();
        try (Cursor c = new CashierDbHelper(ctx).getReadableDatabase().rawQuery(
                "SELECT outcome, user_id, username_attempted, description FROM activity_events"
                        + " WHERE action = ? ORDER BY id", new String[] {action})) {
            while (c.moveToNext()) {
                out.add(c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + c.getString(3));
            }
        }
        return out;
    }

    /** The dialog showing now, as an AlertDialog (its show listeners run first, as on a device). */
    public static AlertDialog dialog() {
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The text fields of the dialog showing now, in layout order. */
    public static List<android.widget.EditText> fields() {
        List<android.widget.EditText> out = new ArrayList<>();
        collectFields(dialog().getWindow().getDecorView(), out);
        return out;
    }

    private static void collectFields(android.view.View v, List<android.widget.EditText> out) {
        if (v instanceof android.widget.EditText) out.add((android.widget.EditText) v);
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                collectFields(((android.view.ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** The first TextView under {@code root} whose text starts with {@code prefix}, or null. */
    public static android.widget.TextView find(android.view.View root, String prefix) {
        if (root instanceof android.widget.TextView
                && ((android.widget.TextView) root).getText().toString().startsWith(prefix)) {
            return (android.widget.TextView) root;
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                android.widget.TextView t = find(((android.view.ViewGroup) root).getChildAt(i), prefix);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Taps one of the showing dialog's buttons (AlertDialog.BUTTON_POSITIVE ...). */
    public static void press(int button) {
        dialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Picks a day in the date picker dialog showing now, and confirms it. */
    public static void pickDate(Calendar day) {
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.getDatePicker().updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps the item at {@code position} of a grid or list, as a finger would. */
    public static void tapItem(android.widget.AbsListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position,
                list.getAdapter().getItemId(position));
        ShadowLooper.idleMainLooper();
    }

    /** Position of the first row whose text contains {@code text}, or -1. */
    public static int position(android.widget.AbsListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (Sales.text(list.getAdapter().getView(i, null, list)).contains(text)) return i;
        }
        return -1;
    }
}
