/*
 * Drives the rooms screen in the two modes picked by the report extra: setup, where rooms are
 * added, edited and removed, and the front desk, where guests check in and out and a board and a
 * calendar show occupancy. Rooms live on the hub and the screen loads them in the background.
 * Tests therefore wait on a condition, such as a row appearing or the summary changing, before
 * they assert. Setup changes are confirmed by reading the hub's room list directly.
 */
package com.briralor.cashier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briralor.cashier.sync.SyncManager;
import com.briralor.cashier.testing.Hub;
import com.briralor.cashier.testing.Sales;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Rooms: setup (add / edit / remove) and the front desk (check in / out, board, calendar). */
@RunWith(RobolectricTestRunner.class)
public class RoomsActivityTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before public void startHub() { Hub.start(); }
    @After public void stopHub() { Hub.stop(); }

    @Test
    public void receptionistAddsEditsAndRemovesARoom() throws Exception {
        Hub.loggedIn(ctx, Hub.RECEPTIONIST);
        RoomsActivity a = open("setup");
        assertEquals("Room setup", text(a, R.id.roomsTitle));

        a.findViewById(R.id.roomsAddButton).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The form is a plain layout read by position: child 0 is the name, child 1 the figure
        // typed as 90000, and child 2 the error line. Saving without a name shows the error and
        // keeps the dialog open.
        LinearLayout form = (LinearLayout) shadowOf(d).getView();
        ((EditText) form.getChildAt(1)).setText("90000");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();   // no name
        assertEquals("Enter the room's name.", ((TextView) form.getChildAt(2)).getText().toString());
        assertTrue(d.isShowing());

        ((EditText) form.getChildAt(0)).setText("Room 4");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for both the toast and the new row, since the add goes through the hub and
        // completes later.
        Hub.await("room added", () -> "Room added.".equals(ShadowToast.getTextOfLatestToast()) && hasRow(a, "Room 4"));
        assertTrue(hubRoomNames().contains("Room 4"));

        button(row(a, "Room 4"), "Edit").performClick();
        form = (LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        ((EditText) form.getChildAt(0)).setText("Lake view");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Hub.await("room renamed", () -> hasRow(a, "Lake view"));
        // The old name is gone from the hub's list, so the edit renamed the room rather than
        // adding another.
        assertFalse(hubRoomNames().contains("Room 4"));

        button(row(a, "Lake view"), "Remove").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Hub.await("room removed", () -> !hasRow(a, "Lake view"));
        assertFalse(hubRoomNames().contains("Lake view"));
    }

    @Test
    public void checkInAndOutMoveTheBoardCalendarAndSummary() throws Exception {
        Hub.loggedIn(ctx, Hub.RECEPTIONIST);
        RoomsActivity a = open(null);
        assertEquals("Front desk", text(a, R.id.roomsTitle));
        // Three rooms start free. The summary is matched by prefix because more text can follow
        // the counts.
        assertTrue(text(a, R.id.roomsSummary).startsWith("0 occupied  \u00b7  3 free"));

        button(row(a, "Room 1"), "Check in").performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // In the check-in form, child 0 is the guest name and child 1 the stay length, here 2.
        LinearLayout form = (LinearLayout) shadowOf(d).getView();
        ((EditText) form.getChildAt(0)).setText("Alice Namu");
        ((EditText) form.getChildAt(1)).setText("2");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Hub.await("check in", () -> text(a, R.id.roomsSummary).startsWith("1 occupied  \u00b7  2 free"));
        // The expected end date is today's business day plus 2, formatted as day and short month
        // in US English.
        Calendar day = BusinessDay.todayCalendar(ctx);
        day.add(Calendar.DAY_OF_MONTH, 2);
        String until = new SimpleDateFormat("d MMM", Locale.US).format(day.getTime());
        assertTrue(Sales.text(row(a, "Room 1")).contains("Occupied  \u00b7  Alice Namu until " + until));

        // The calendar tab hides the board. Its children run day by day from today, so the third,
        // the check-out day, is free again.
        a.findViewById(R.id.roomsCalendarTab).performClick();
        ViewGroup calendar = a.findViewById(R.id.roomsCalendar);
        assertEquals(View.VISIBLE, calendar.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.roomsBoard).getVisibility());
        assertTrue(Sales.text(calendar.getChildAt(0)).contains("1 of 3 occupied: Room 1 (Alice Namu)"));
        assertTrue(Sales.text(calendar.getChildAt(1)).contains("Room 1 (Alice Namu)"));
        assertTrue(Sales.text(calendar.getChildAt(2)).contains("all 3 free"));   // the check-out day

        // Checking out must update both the summary and today's calendar entry, without reopening
        // the calendar.
        button(row(a, "Room 1"), "Check out").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Hub.await("check out", () -> text(a, R.id.roomsSummary).startsWith("0 occupied  \u00b7  3 free"));
        assertTrue(Sales.text(calendar.getChildAt(0)).contains("all 3 free"));

        // The receipts button leads to the closed tabs screen.
        a.findViewById(R.id.roomsReceiptsButton).performClick();
        assertEquals(ClosedTabsActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aCashierHasTheFrontDeskButNotSetup() {
        Hub.loggedIn(ctx, Hub.CASHIER);
        // For a cashier the setup extra is refused: the activity finishes at once and starts the
        // tabs screen.
        Intent setup = new Intent(ctx, RoomsActivity.class).putExtra("report", "setup");
        RoomsActivity refused = Robolectric.buildActivity(RoomsActivity.class, setup).setup().get();
        assertTrue(refused.isFinishing());
        assertEquals(TabsActivity.class.getName(),
                shadowOf(refused).getNextStartedActivity().getComponent().getClassName());

        RoomsActivity desk = open(null);
        assertFalse(desk.isFinishing());
        // A cashier gets the front desk, but with the add button hidden.
        assertEquals(View.GONE, desk.findViewById(R.id.roomsAddButton).getVisibility());
    }

    /** Opens the screen (report=setup or plain) and waits for the hub's rooms. */
    private RoomsActivity open(String report) {
        // Waits until the status line is hidden, which is the sign that the hub's rooms have
        // loaded.
        Intent i = new Intent(ctx, RoomsActivity.class);
        if (report != null) i.putExtra("report", report);
        RoomsActivity a = Robolectric.buildActivity(RoomsActivity.class, i).setup().get();
        Hub.await("rooms", () -> a.findViewById(R.id.roomsStatus).getVisibility() == View.GONE);
        return a;
    }

    /**
     * Reads the hub's rooms with no parameters and joins their names, each followed by '|', so
     * callers test membership with contains. A failed request fails the test with the hub's error.
     */
    private String hubRoomNames() throws Exception {
        Map<String, String> none = new HashMap<>();
        SyncManager.ReportResult r = SyncManager.hubGet(ctx, "hub_rooms.php", none);
        assertTrue(r.error, r.ok);
        JSONArray rooms = r.data.getJSONArray("rooms");
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < rooms.length(); i++) names.append(rooms.getJSONObject(i).getString("name")).append('|');
        return names.toString();
    }

    private static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    /**
     * A row matches when its text starts with the name followed by a newline, so "Room 1" does not
     * match "Room 10".
     */
    private static boolean hasRow(Activity a, String name) {
        ViewGroup board = a.findViewById(R.id.roomsBoard);
        for (int i = 0; i < board.getChildCount(); i++) {
            if (Sales.text(board.getChildAt(i)).startsWith(name + "\n")) return true;
        }
        return false;
    }

    /**
     * Uses the same match as hasRow, but returns the row and fails the test when no row has that
     * name.
     */
    private static View row(Activity a, String name) {
        ViewGroup board = a.findViewById(R.id.roomsBoard);
        for (int i = 0; i < board.getChildCount(); i++) {
            if (Sales.text(board.getChildAt(i)).startsWith(name + "\n")) return board.getChildAt(i);
        }
        throw new AssertionError("no room " + name);
    }

    /**
     * Searches only the row's direct children for a text view whose text equals the label, and
     * fails the test when none does.
     */
    private static View button(View row, String label) {
        ViewGroup g = (ViewGroup) row;
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            if (c instanceof TextView && label.equals(((TextView) c).getText().toString())) return c;
        }
        throw new AssertionError("no button " + label);
    }
}
