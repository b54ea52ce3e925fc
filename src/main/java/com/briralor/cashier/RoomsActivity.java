/*
 * Front desk and room setup over one hub endpoint, with no local copy of the rooms. onCreate picks
 * the mode from the "report" extra, gates it with the matching permission and shows only that
 * mode's buttons and tabs; onResume then loads each time the screen returns. load fetches rooms
 * and stays on a background thread, replaces both lists on the UI thread and calls render, which
 * redraws the summary, the room board and, at the front desk, a seven-day calendar. Check in,
 * check out, add, edit and remove each send one JSON body with an action and performed_by through
 * post, and a success reloads from the hub rather than editing the lists.
 */
package com.briralor.cashier;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.briralor.cashier.sync.Prefs;
import com.briralor.cashier.sync.SyncManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rooms, kept on the hub only (hub_rooms.php). Opened plain it is the front desk: a board of the
 * rooms, free or occupied, with check in and check out, and a calendar of stays over the coming
 * days. Opened with report=setup it is room setup: add, edit and remove rooms.
 */
public class RoomsActivity extends SidebarActivity {

    /**
     * The same endpoint serves the GET in load and every change sent by post.
     */
    private static final String ENDPOINT = "hub_rooms.php";
    /** How many days the calendar shows, today included. */
    private static final int CALENDAR_DAYS = 7;

    /**
     * Builds the cards, forms, texts and error lines used below.
     */
    private final ScreenViews views = new ScreenViews(this);
    private Prefs prefs;
    /**
     * Fixed for the screen's life; it decides the permission, the visible buttons, the actions on
     * each room card and whether the calendar is drawn.
     */
    private boolean setup;
    /**
     * Starts false, so the front desk opens on the board; setup ignores it.
     */
    private boolean showCalendar;
    private TextView statusText, summaryText, boardTab, calendarTab;
    private LinearLayout board, calendar;

    /**
     * Replaced as a whole by each successful load and read by render and renderCalendar, all on
     * the UI thread.
     */
    private final List<JSONObject> rooms = new ArrayList<>();
    private final List<JSONObject> stays = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new Prefs(this);
        // Any value other than "setup", or none, opens the front desk.
        setup = "setup".equals(getIntent().getStringExtra("report"));
        if (!ScreenGate.admits(this, prefs,
                setup ? Permissions::canSetupRooms : Permissions::canAccessRooms)) return;
        setContentView(R.layout.activity_rooms);

        statusText = findViewById(R.id.roomsStatus);
        summaryText = findViewById(R.id.roomsSummary);
        boardTab = findViewById(R.id.roomsBoardTab);
        calendarTab = findViewById(R.id.roomsCalendarTab);
        board = findViewById(R.id.roomsBoard);
        calendar = findViewById(R.id.roomsCalendar);

        ((TextView) findViewById(R.id.roomsTitle)).setText(setup ? "Room setup" : "Front desk");
        findViewById(R.id.roomsRefreshButton).setOnClickListener(v -> load());

        View add = findViewById(R.id.roomsAddButton);
        add.setVisibility(setup ? View.VISIBLE : View.GONE);
        // The listener is set in both modes; at the front desk the button is simply gone.
        add.setOnClickListener(v -> showRoomForm(null));

        View receipts = findViewById(R.id.roomsReceiptsButton);
        receipts.setVisibility(setup ? View.GONE : View.VISIBLE);
        // Receipts open the closed tabs screen, and only at the front desk.
        receipts.setOnClickListener(v -> startActivity(new Intent(this, ClosedTabsActivity.class)));

        // Setup has only the room list; the front desk switches between board and calendar.
        boardTab.setVisibility(setup ? View.GONE : View.VISIBLE);
        calendarTab.setVisibility(setup ? View.GONE : View.VISIBLE);
        boardTab.setOnClickListener(v -> { showCalendar = false; showTab(); });
        calendarTab.setOnClickListener(v -> { showCalendar = true; showTab(); });
        // Applies the starting tab; the data itself arrives from onResume.
        showTab();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs after an early return in onCreate; statusText is null then.
        if (statusText != null) load();
    }

    private void showTab() {
        styleChip(boardTab, !showCalendar);
        styleChip(calendarTab, showCalendar);
        // Setup always shows the board; the front desk shows the board or the calendar, never
        // both.
        board.setVisibility(setup || !showCalendar ? View.VISIBLE : View.GONE);
        calendar.setVisibility(!setup && showCalendar ? View.VISIBLE : View.GONE);
    }

    private void styleChip(TextView chip, boolean active) {
        chip.setBackgroundResource(active ? R.drawable.dept_tab_active : R.drawable.dept_tab_inactive);
        chip.setTextColor(active ? Color.WHITE : getResources().getColor(R.color.brandSlate));
    }

    private void load() {
        statusText.setVisibility(View.VISIBLE);
        statusText.setText("Loading rooms...");
        // Empty, so load is a plain request for every room and stay.
        final Map<String, String> params = new HashMap<>();
        new Thread(() -> {
            final SyncManager.ReportResult r = SyncManager.hubGet(this, ENDPOINT, params);
            runOnUiThread(() -> {
                if (isFinishing()) return;
                if (!r.ok) {
                    statusText.setText(r.error + " Rooms need a connection.");
                    return;
                }
                // The lists are cleared only on success, so a failed load keeps the last board on
                // screen under the error.
                rooms.clear();
                stays.clear();
                JSONArray rs = r.data.optJSONArray("rooms");
                for (int i = 0; rs != null && i < rs.length(); i++) {
                    // Non-object entries are skipped, and a missing array leaves its list empty.
                    if (rs.optJSONObject(i) != null) rooms.add(rs.optJSONObject(i));
                }
                JSONArray ss = r.data.optJSONArray("stays");
                for (int i = 0; ss != null && i < ss.length(); i++) {
                    if (ss.optJSONObject(i) != null) stays.add(ss.optJSONObject(i));
                }
                statusText.setVisibility(View.GONE);
                render();
            });
        }).start();
    }

    private void render() {
        int occupied = 0;
        // Occupied is counted from each room's status, and free is the rest: five rooms with two
        // occupied read "2 occupied · 3 free · 5 rooms", one room reads "1 room".
        for (JSONObject room : rooms) if (isOccupied(room)) occupied++;
        summaryText.setText(rooms.isEmpty() ? "No rooms set up yet."
                : occupied + " occupied  \u00b7  " + (rooms.size() - occupied) + " free  \u00b7  "
                + rooms.size() + (rooms.size() == 1 ? " room" : " rooms"));

        board.removeAllViews();
        for (JSONObject room : rooms) board.addView(roomRow(room));
        if (rooms.isEmpty()) {
            board.addView(views.text(setup ? "Tap Add room to set up the first room."
                            : "No rooms yet - a supervisor, manager or receptionist sets them up in Room setup.",
                    14, false, getResources().getColor(R.color.brandSubtitle)));
        }
        // Only the front desk has a calendar, so setup never builds it.
        if (!setup) renderCalendar();
    }

    private static boolean isOccupied(JSONObject room) {
        // Any status other than "occupied", missing included, counts as free.
        return "occupied".equals(room.optString("status"));
    }

    private View roomRow(final JSONObject room) {
        LinearLayout card = views.card(12, 10);
        card.setGravity(Gravity.CENTER_VERTICAL);
        // Each card carries its room id as its tag.
        card.setTag(room.optLong("id"));

        LinearLayout left = new LinearLayout(this);
        left.setOrientation(LinearLayout.VERTICAL);
        left.addView(views.text(room.optString("name"), 16, true, getResources().getColor(R.color.brandSlate)));
        // Setup shows the nightly rate; the front desk replaces it with the occupancy line,
        // keeping the rate only for a free room.
        String detail = Money.format(this, room.optDouble("rate", 0)) + " a night";
        if (!setup) {
            detail = isOccupied(room)
                    ? "Occupied  \u00b7  " + room.optString("guest") + " until " + shownDate(room.optString("check_out"))
                    : "Free  \u00b7  " + detail;
        }
        left.addView(views.text(detail, 13, false, !setup && isOccupied(room)
                ? getResources().getColor(R.color.brandAmber) : getResources().getColor(R.color.brandSubtitle)));
        // Width 0 with weight 1 lets the text take the spare width and pushes the button to the
        // end.
        card.addView(left, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        // Setup cards get Edit and Remove; front desk cards get Check out or Check in by the
        // room's status.
        if (setup) {
            card.addView(button("Edit", v -> showRoomForm(room)));
            card.addView(button("Remove", v -> confirmRemove(room)));
        } else if (isOccupied(room)) {
            card.addView(button("Check out", v -> confirmCheckOut(room)));
        } else {
            card.addView(button("Check in", v -> showCheckIn(room)));
        }
        return card;
    }

    /** One line per coming day: which rooms are taken, by whom. */
    private void renderCalendar() {
        calendar.removeAllViews();
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat shown = new SimpleDateFormat("EEE d MMM", Locale.US);
        // Starts at today's business day, as the reports do, and steps one day per line.
        Calendar day = BusinessDay.todayCalendar(this);
        for (int i = 0; i < CALENDAR_DAYS; i++) {
            String date = iso.format(day.getTime());
            StringBuilder taken = new StringBuilder();
            int count = 0;
            for (JSONObject s : stays) {
                // Only stays with status "in" fill the calendar; others are ignored.
                if (!"in".equals(s.optString("status"))) continue;
                // Dates are yyyy-MM-dd, so text order is date order; the check-out day is free.
                if (s.optString("check_in").compareTo(date) <= 0 && s.optString("check_out").compareTo(date) > 0) {
                    if (count > 0) taken.append(", ");
                    taken.append(s.optString("room_name")).append(" (").append(s.optString("guest")).append(")");
                    count++;
                }
            }
            String line = shown.format(day.getTime()) + "  \u00b7  "
                    + (count == 0 ? "all " + rooms.size() + " free"
                    : count + " of " + rooms.size() + " occupied: " + taken);
            calendar.addView(views.text(line, 14, false, getResources().getColor(R.color.brandSlate)));
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    // ── Front desk ────────────────────────────────────────────────────────────

    private void showCheckIn(final JSONObject room) {
        LinearLayout form = views.form();
        final EditText guestInput = input("Guest name", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        final EditText nightsInput = input("Nights", InputType.TYPE_CLASS_NUMBER);
        // A stay defaults to one night.
        nightsInput.setText("1");
        final TextView errorText = views.errorView();
        form.addView(guestInput);
        form.addView(nightsInput);
        form.addView(errorText);
        final AlertDialog dialog = dialog("Check in to " + room.optString("name"), form, "Check in");
        // The dialog is already shown, so a failed check here leaves it open with the message in
        // its error line.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String guest = guestInput.getText().toString().trim();
            int nights;
            try {
                // A blank or non-numeric entry becomes 0 and is refused by the nights check below.
                nights = Integer.parseInt(nightsInput.getText().toString().trim());
            } catch (NumberFormatException e) {
                nights = 0;
            }
            // The name is checked first, so an empty form reports the missing name.
            if (guest.isEmpty()) { ScreenViews.showError(errorText, "Enter the guest's name."); return; }
            if (nights < 1) { ScreenViews.showError(errorText, "A stay is at least one night."); return; }
            JSONObject body = new JSONObject();
            try {
                body.put("action", "check_in");
                body.put("room_id", room.optLong("id"));
                body.put("guest", guest);
                body.put("nights", nights);
                // Every change sends the logged-in user as performed_by.
                body.put("performed_by", prefs.getLoggedInUserId());
            } catch (JSONException ignored) {}
            // Passing the dialog and its error line keeps a refusal from the hub inside the form.
            post(body, dialog, errorText, guest + " checked in to " + room.optString("name") + ".");
        });
    }

    private void confirmCheckOut(final JSONObject room) {
        new Glyphs.Dialog(this)
                .setTitle("Check out")
                .setMessage("Check " + room.optString("guest") + " out of " + room.optString("name") + "?")
                .setPositiveButton("Check out", (d, w) -> {
                    JSONObject body = new JSONObject();
                    try {
                        body.put("action", "check_out");
                        body.put("room_id", room.optLong("id"));
                        body.put("performed_by", prefs.getLoggedInUserId());
                    } catch (JSONException ignored) {}
                    // No dialog here, so a refusal shows as a toast.
                    post(body, null, null, room.optString("name") + " is free again.");
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    // ── Setup ─────────────────────────────────────────────────────────────────

    private void showRoomForm(final JSONObject existing) {
        // A null room means add; otherwise the form edits that room and starts from its values.
        LinearLayout form = views.form();
        final EditText nameInput = input("Room name", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        final EditText rateInput = input("Nightly rate", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        if (existing != null) {
            nameInput.setText(existing.optString("name"));
            rateInput.setText(ProductDialogs.plainNumber(existing.optDouble("rate", 0)));
        }
        final TextView errorText = views.errorView();
        form.addView(nameInput);
        form.addView(rateInput);
        form.addView(errorText);
        final AlertDialog dialog = dialog(existing == null ? "Add room" : "Edit room", form, "Save");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String name = nameInput.getText().toString().trim();
            double rate;
            try {
                // A blank or unparsable rate becomes -1 and is refused; 0 passes, so a free room
                // is allowed.
                rate = Double.parseDouble(rateInput.getText().toString().trim());
            } catch (NumberFormatException e) {
                rate = -1;
            }
            if (name.isEmpty()) { ScreenViews.showError(errorText, "Enter the room's name."); return; }
            if (rate < 0) { ScreenViews.showError(errorText, "Enter the nightly rate (0 or more)."); return; }
            JSONObject body = new JSONObject();
            try {
                body.put("action", existing == null ? "add" : "edit");
                // Only an edit names the room; add lets the hub create it.
                if (existing != null) body.put("room_id", existing.optLong("id"));
                body.put("name", name);
                body.put("rate", rate);
                body.put("performed_by", prefs.getLoggedInUserId());
            } catch (JSONException ignored) {}
            post(body, dialog, errorText, existing == null ? "Room added." : "Room updated.");
        });
    }

    private void confirmRemove(final JSONObject room) {
        new Glyphs.Dialog(this)
                .setTitle("Remove room")
                .setMessage("Remove " + room.optString("name") + "?")
                .setPositiveButton("Remove", (d, w) -> {
                    JSONObject body = new JSONObject();
                    try {
                        body.put("action", "remove");
                        body.put("room_id", room.optLong("id"));
                        body.put("performed_by", prefs.getLoggedInUserId());
                    } catch (JSONException ignored) {}
                    // Like check out, a refusal shows as a toast since there is no form.
                    post(body, null, null, "Room removed.");
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Sends one change to the hub off the main thread. On success the dialog (if any) closes and
     * the rooms reload; a refusal shows in the dialog's error line, or as a toast without one.
     */
    private void post(final JSONObject body, final AlertDialog dialog, final TextView errorText, final String done) {
        // Disabling Save blocks a second send while this request runs; it is enabled again when
        // any reply arrives.
        if (dialog != null) dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        new Thread(() -> {
            final SyncManager.ReportResult r = SyncManager.hubPost(this, ENDPOINT, body);
            runOnUiThread(() -> {
                // A reply after the screen is closing changes nothing, not even the button.
                if (isFinishing()) return;
                if (dialog != null) dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                if (!r.ok) {
                    if (errorText != null) ScreenViews.showError(errorText, r.error);
                    else Toast.makeText(this, r.error, Toast.LENGTH_LONG).show();
                    return;
                }
                // On success the dialog closes, a short toast confirms, and load redraws from the
                // hub.
                if (dialog != null) dialog.dismiss();
                Toast.makeText(this, done, Toast.LENGTH_SHORT).show();
                load();
            });
        }).start();
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    /** Shows the dialog; the caller attaches the positive button so a refusal keeps it open. */
    private AlertDialog dialog(String title, View form, String positive) {
        // The positive button gets no listener here, so tapping it does not close the dialog by
        // itself.
        AlertDialog d = new Glyphs.Dialog(this)
                .setTitle(title)
                .setView(form)
                .setPositiveButton(positive, null)
                .setNegativeButton("Cancel", null)
                .create();
        // AlertDialog creates its buttons on show, so callers can only reach getButton after this.
        d.show();
        return d;
    }

    private EditText input(String hint, int inputType) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setInputType(inputType);
        return e;
    }

    private Button button(String label, View.OnClickListener l) {
        Button b = new Button(this);
        b.setText(label);
        b.setOnClickListener(l);
        return b;
    }

    /** "2025-06-03" as "3 Jun"; anything else as given. */
    private static String shownDate(String isoDate) {
        try {
            // Two new formatters per call, both with Locale.US for English month names; a value
            // that does not parse, such as an empty check-out, is returned unchanged.
            return new SimpleDateFormat("d MMM", Locale.US)
                    .format(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(isoDate));
        } catch (ParseException e) {
            return isoDate;
        }
    }
}
