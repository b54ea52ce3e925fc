/*
 * Shows one business day's takings for the logged-in staff member, or for any staff member or all
 * staff when the logged-in role is supervisor, manager or director. load() captures the day and
 * the selected user, then fetches a report on a background thread through SyncManager.fetchReport.
 * When that fetch fails, localSummary builds the same JSON shape from the local database, and
 * render() rebuilds the content area from that JSON on the UI thread. The fields date,
 * selectedUserId, selectedName and cashFromSales are shared state: the date picker, staff picker
 * and per-staff rows change the first three and call load(), and render() sets cashFromSales for
 * the cash count dialog. Saving a count inserts a till_counts row marked pending for sync, then
 * reloads so the row appears as waiting to sync.
 */
package com.briralor.cashier;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briralor.cashier.db.CashierDbHelper;
import com.briralor.cashier.db.CashierRepository;
import com.briralor.cashier.sync.ActivityLogger;
import com.briralor.cashier.sync.Prefs;
import com.briralor.cashier.sync.SyncManager;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sales summary for one day:
 *   - money in by method (cash / MoMo / card) with counts
 *   - cash handed over, split into banking and safekeeping
 *   - cash that should be in hand (cash collected - cash handed over)
 *   - items sold
 *
 * Figures come from the server when it answers; otherwise from this tablet's
 * own database.
 *
 * Staff see only their own. A supervisor / manager / director gets a staff
 * picker to see the sales of any staff member or of all staff.
 */
public class MySalesActivity extends SidebarActivity {

    /**
     * Absolute variance, in currency units, still treated as balanced: a count 200 over expected
     * shows "Balanced", and one 300 under shows "Short by" 300. The report rows and the count
     * dialog both use it, including the rule that a reason is required outside it.
     */
    private static final double TOLERANCE = 250.0;

    /** Cash that should be in hand per the last rendered report; the base of a cash count. */
    private double cashFromSales;

    /** The day whose reports are shown. Starts at the current business day. */
    private Calendar date;

    private TextView dateText;

    /**
     * Formats the day for the report request, the local SQL date comparisons and the count_date
     * column, so all three use the same yyyy-MM-dd text.
     */
    private static final SimpleDateFormat SQL_DATE = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    private final ScreenViews views = new ScreenViews(this);
    private Prefs prefs;
    private LinearLayout content;
    private TextView statusText;

    /** 0 means "all staff" - only offered to supervisor / manager / director. */
    private long selectedUserId;
    private String selectedName = "All staff";
    /**
     * Set once in onCreate from the role; it decides whether the staff picker view exists and
     * whether the starting selection is all staff.
     */
    private boolean canPickStaff;
    private TextView staffPicker;
    /**
     * Handovers from the last rendered report, read later by showHandovers when a handed-over row
     * is tapped; it is an empty array until the first render.
     */
    private JSONArray lastHandovers = new JSONArray();
    /** Loads started so far; only the latest one's answer is rendered. */
    private int loads;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = new Prefs(this);
        // A stored user id of -1 means no one is logged in, so the screen hands over to
        // LoginActivity and stops before any layout or view lookup.
        if (prefs.getLoggedInUserId() == -1L) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_my_sales);

        date = BusinessDay.todayCalendar(this);
        statusText = findViewById(R.id.mySalesStatus);
        dateText = findViewById(R.id.mySalesDate);
        content = findViewById(R.id.mySalesContent);

        String role = prefs.getLoggedInUserRole();
        canPickStaff = "supervisor".equals(role) || "manager".equals(role) || "director".equals(role);
        // Pickers start on all staff (id 0); everyone else is fixed to their own id, which every
        // local query then filters on.
        selectedUserId = canPickStaff ? 0 : prefs.getLoggedInUserId();

        if (canPickStaff) {
            staffPicker = text("👥 All staff  ▾", 15, true,
                    getResources().getColor(R.color.brandAmber));
            staffPicker.setPadding(0, dp(6), 0, dp(6));
            staffPicker.setBackgroundResource(android.R.drawable.list_selector_background);
            staffPicker.setOnClickListener(v -> pickStaff());
            // Inserting at the content's own index places the picker directly above the report
            // content; this relies on the content's parent being a LinearLayout, as the cast
            // requires.
            LinearLayout parent = (LinearLayout) content.getParent();
            parent.addView(staffPicker, parent.indexOfChild(content));
        }

        // Runs after the picker exists, so the picker label is filled in along with the title.
        updateTitle();

        dateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(MySalesActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        // Mutates the shared Calendar in place; the next load() reads it when
                        // formatting the day, and the count dialog later reads it for count_date.
                        date.set(year, month, day);
                        load();
                    }
                }, date.get(Calendar.YEAR), date.get(Calendar.MONTH),
                        date.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        findViewById(R.id.mySalesRefresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                load();
            }
        });
        load();
    }

    private void updateTitle() {
        TextView title = findViewById(R.id.mySalesTitle);
        // The "My sales" title appears only when the selection equals the logged-in id, so a
        // picker starting on all staff (0) sees the "Sales ·" form.
        title.setText(selectedUserId == prefs.getLoggedInUserId()
                ? "My sales · " + prefs.getLoggedInUserName()
                : "Sales · " + selectedName);
        if (staffPicker != null) {
            staffPicker.setText("👥 " + selectedName + "  ▾  (tap to change)");
        }
    }

    /** Staff switcher - users of this tenant from the local database, directors excluded. */
    private void pickStaff() {
        // Parallel lists: index i in names is the label shown and index i in ids is the user it
        // selects, with index 0 reserved for all staff.
        final List<Long> ids = new ArrayList<>();
        final List<String> names = new ArrayList<>();
        ids.add(0L);
        names.add("All staff");
        // Only this tenant's users are listed, directors left out, sorted by name ignoring case;
        // each label gets the role in parentheses.
        Cursor c = new CashierDbHelper(this).getReadableDatabase().rawQuery(
                "SELECT id, name, role FROM users WHERE tenant_id = ? AND role != 'director' "
                        + "ORDER BY name COLLATE NOCASE",
                new String[]{String.valueOf(prefs.getLoggedInTenantId())});
        try {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
                names.add(c.getString(1) + " (" + c.getString(2) + ")");
            }
        } finally {
            c.close();
        }
        new Glyphs.Dialog(this)
                .setTitle("Show sales for")
                .setItems(names.toArray(new String[0]), (d, i) -> {
                    selectedUserId = ids.get(i);
                    // Strips the trailing role in parentheses that the list label added, so "Name
                    // (waiter)" becomes "Name" for the title and picker text.
                    selectedName = i == 0 ? "All staff" : names.get(i).replaceAll(" \\([^)]*\\)$", "");
                    updateTitle();
                    load();
                })
                .show();
    }

    /** Fetch the figures off the UI thread (server first, local database as fallback), render them on it. */
    private void load() {
        // The day and user are copied into finals before the thread starts, so a later date or
        // staff change cannot alter the request already in flight.
        final String day = SQL_DATE.format(date.getTime());
        dateText.setText("📅 " + day + "  (tap to change)");
        statusText.setText("Loading...");
        statusText.setVisibility(View.VISIBLE);
        final long userId = selectedUserId;
        // Each call takes a new sequence number; the callback compares it with loads to see
        // whether it is still the newest request.
        final int load = ++loads;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final SyncManager.ReportResult result =
                        SyncManager.fetchReport(MySalesActivity.this, "cashier", day, day, userId);
                // On a server failure the local database is queried on this same worker thread;
                // localSummary returns null only when building its JSON throws.
                final JSONObject data = result.ok ? result.data : localSummary(userId, day);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An earlier load that ends after a later one is dropped, so the figures
                        // always belong to the day and person shown.
                        if (load != loads) return;
                        // Null data means both the server and the local build failed; the server's
                        // error text is preferred when it gave one.
                        if (data == null) {
                            statusText.setText(result.error != null ? result.error
                                    : "Couldn't load sales.");
                            return;
                        }
                        // With server data the status line is hidden; with local data it stays
                        // visible to say the figures cover this tablet only.
                        statusText.setText(result.ok ? ""
                                : "Offline - showing this tablet's own records only.");
                        statusText.setVisibility(result.ok ? View.GONE : View.VISIBLE);
                        try {
                            render(data);
                        } catch (JSONException ex) {
                            // Any required key absent from the reply (for example cash_expected)
                            // throws here. Content was already cleared and partly rebuilt before
                            // the throw, so only the rows before that key remain.
                            statusText.setText("Unexpected reply from the cloud - is the latest "
                                    + "hub_reports.php on the server?");
                            statusText.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }).start();
    }

    private void render(JSONObject r) throws JSONException {
        // An integer instance prints amounts with grouping and no decimals, so fractional amounts
        // show rounded.
        NumberFormat money = NumberFormat.getIntegerInstance(Locale.US);
        String cur = Money.currencyCode(this) + " ";
        // Each render starts from an empty content area, so repeated loads replace rows rather
        // than add to them.
        content.removeAllViews();
        int slate = getResources().getColor(R.color.brandSlate);
        int sub = getResources().getColor(R.color.brandSubtitle);

        // Headline: the number that matters - what should be in the till.
        double expected = r.getDouble("cash_expected");
        // A negative expected amount, meaning more cash handed over than collected, is drawn in a
        // separate colour.
        content.addView(bigRow("Cash you should have", cur + money.format(expected),
                expected < 0 ? 0xFFB02A37 : slate));
        content.addView(bigRow("Money collected",
                cur + money.format(r.getDouble("collected")), slate));
        content.addView(bigRow("Tabs closed",
                r.getInt("tabs_closed") + "  ·  " + cur + money.format(r.getDouble("tabs_total")),
                slate));
        // Credit is the unpaid part of closed tabs; any amount above zero gets a separate colour.
        double credit = r.getDouble("credit_given");
        content.addView(bigRow("Left on credit", cur + money.format(credit),
                credit > 0 ? 0xFFB7791F : slate));

        // optInt keeps replies without open_tabs valid; the warning appears only when some tab is
        // still open.
        if (r.optInt("open_tabs", 0) > 0) {
            TextView warn = text("⚠ " + r.getInt("open_tabs")
                    + " tab(s) still open - close them before balancing.", 14, true, 0xFFB7791F);
            warn.setPadding(0, dp(8), 0, 0);
            content.addView(warn);
        }

        // Payment methods: where the money came in as.
        content.addView(heading("Money collected, by method"));
        // Each row uses the label when present, otherwise the raw mode, followed by the payment
        // count and the total.
        JSONArray modes = r.getJSONArray("by_mode");
        if (modes.length() == 0) {
            content.addView(text("No payments recorded on this date.", 13, false, sub));
        }
        for (int i = 0; i < modes.length(); i++) {
            JSONObject m = modes.getJSONObject(i);
            content.addView(lineRow(
                    m.optString("label", m.optString("mode")) + "  (" + m.optInt("count") + ")",
                    money.format(m.getDouble("total"))));
        }

        // Cash handed over: broken down so it is clear where each part went.
        content.addView(heading("Cash drawer check"));
        JSONObject handed = r.getJSONObject("handed_over");
        content.addView(lineRow("Cash collected", money.format(r.getDouble("cash_collected"))));
        // Saved on the field so the tap handler added below can list each handover without a
        // second request; an absent array becomes empty.
        lastHandovers = r.optJSONArray("handovers");
        if (lastHandovers == null) lastHandovers = new JSONArray();
        String[] purposes = {"banking", "safekeeping"};
        // Only these two purposes get rows. Each row counts the matching handovers; with at least
        // one match the row is coloured, made tappable and its label gains the count and a ›. With
        // no match it stays a plain line showing the amount, which defaults to 0.
        for (String purpose : purposes) {
            int count = 0;
            for (int h = 0; h < lastHandovers.length(); h++) {
                if (purpose.equals(lastHandovers.getJSONObject(h).optString("purpose"))) count++;
            }
            LinearLayout row = lineRow(
                    "− Handed over for " + purpose + (count > 0 ? "  (" + count + ") ›" : ""),
                    money.format(handed.optDouble(purpose, 0)));
            if (count > 0) {
                ((TextView) row.getChildAt(0)).setTextColor(
                        getResources().getColor(R.color.brandAmber));
                row.setBackgroundResource(android.R.drawable.list_selector_background);
                row.setOnClickListener(v -> showHandovers(purpose, money, cur));
            }
            content.addView(row);
        }
        LinearLayout total = lineRow("= Cash that should be in hand", money.format(expected));
        ((TextView) total.getChildAt(0)).setTypeface(null, Typeface.BOLD);
        ((TextView) total.getChildAt(1)).setTypeface(null, Typeface.BOLD);
        content.addView(total);

        // Kept as the base the cash count dialog compares against.
        cashFromSales = expected;
        // localSummary builds no by_staff array, so this section only comes from server data;
        // tapping a row narrows the screen to that staff member and reloads.
        JSONArray byStaff = r.optJSONArray("by_staff");
        if (byStaff != null && byStaff.length() > 0) {
            content.addView(heading("By staff member"));
            for (int i = 0; i < byStaff.length(); i++) {
                JSONObject st = byStaff.getJSONObject(i);
                LinearLayout row = lineRow(st.getString("name") + "  ›",
                        money.format(st.getDouble("collected"))
                                + "  (cash " + money.format(st.getDouble("cash")) + ")");
                row.setBackgroundResource(android.R.drawable.list_selector_background);
                row.setOnClickListener(v -> {
                    // An entry without an id gives 0 here, which selects all staff.
                    selectedUserId = st.optLong("id");
                    selectedName = st.optString("name");
                    updateTitle();
                    load();
                });
                content.addView(row);
            }
        }

        // Both blocks are optional: an absent till_counts still renders local unsynced counts,
        // while an absent complimentary block shows nothing.
        renderCounts(r.optJSONArray("till_counts"), money, cur);
        renderComplimentary(r.optJSONObject("complimentary"), money, cur);

        content.addView(heading("Items sold"));
        // items is required; an empty array prints a note instead of rows.
        JSONArray items = r.getJSONArray("items");
        if (items.length() == 0) {
            content.addView(text("No closed tabs on this date.", 13, false, sub));
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.getJSONObject(i);
            content.addView(lineRow(qty(it.getDouble("qty")) + " × " + it.getString("name"),
                    money.format(it.getDouble("amount"))));
        }
    }

    /** Same figures from the phone's own database, when there's no connection. */
    private JSONObject localSummary(long userId, String day) {
        // Every query below filters the user with "? = '0' OR column = ?": uid "0" passes all rows
        // (all staff), and any other value keeps that user's rows only. Dates are compared through
        // BusinessDay.sqlDate on each timestamp column.
        try {
        SQLiteDatabase db = new CashierDbHelper(this).getReadableDatabase();
        String uid = String.valueOf(userId);
        JSONObject out = new JSONObject();
        out.put("date", day);

        JSONArray modes = new JSONArray();
        double collected = 0, cash = 0;
        // Payments with mode 'account' are left out, and the rest are grouped per mode, largest
        // total first. Each mode adds to collected, and only 'cash' adds to cash.
        Cursor c = db.rawQuery(
                "SELECT mode, COUNT(*), SUM(amount) FROM payments WHERE mode <> 'account'"
                        + " AND (? = '0' OR recorded_by = ?) AND "
                        + BusinessDay.sqlDate(this, "paid_at") + " = ?"
                        + " GROUP BY mode ORDER BY 3 DESC",
                new String[]{uid, uid, day});
        try {
            while (c.moveToNext()) {
                JSONObject m = new JSONObject();
                m.put("mode", c.getString(0));
                m.put("label", modeLabel(c.getString(0)));
                m.put("count", c.getInt(1));
                m.put("total", c.getDouble(2));
                modes.put(m);
                collected += c.getDouble(2);
                if ("cash".equals(c.getString(0))) cash += c.getDouble(2);
            }
        } finally {
            c.close();
        }

        // Both purposes default to 0 so render finds them even when no handover exists that day.
        JSONObject handed = new JSONObject();
        handed.put("banking", 0);
        handed.put("safekeeping", 0);
        double handedTotal = 0;
        c = db.rawQuery(
                "SELECT purpose, SUM(total) FROM cash_handovers"
                        + " WHERE (? = '0' OR handed_by = ?) AND "
                        + BusinessDay.sqlDate(this, "handed_over_at") + " = ?"
                        + " GROUP BY purpose",
                new String[]{uid, uid, day});
        try {
            while (c.moveToNext()) {
                // A purpose from the table replaces its 0 default, and every purpose returned, not
                // only the two render shows, adds to handedTotal.
                handed.put(c.getString(0), c.getDouble(1));
                handedTotal += c.getDouble(1);
            }
        } finally {
            c.close();
        }

        int tabs = 0;
        double tabsTotal = 0;
        double credit = 0;
        // Selects the closed, non-complimentary tabs of the day, each with the sum of its payments
        // (0 via COALESCE when it has none).
        c = db.rawQuery(
                "SELECT t.total_amount, COALESCE((SELECT SUM(p.amount) FROM payments p"
                        + " WHERE p.tab_id = t.id), 0)"
                        + " FROM tabs t WHERE (? = '0' OR t.waiter_id = ?) AND t.status = 'closed'"
                        + " AND t.complimentary_reason IS NULL AND "
                        + BusinessDay.sqlDate(this, "t.closed_at") + " = ?",
                new String[]{uid, uid, day});
        try {
            while (c.moveToNext()) {
                tabs++;
                tabsTotal += c.getDouble(0);
                // Credit is the unpaid remainder per tab and never goes negative: a 5,000 tab with
                // 3,000 paid adds 2,000, while a 5,000 tab paid 6,000 adds 0 rather than -1,000.
                credit += Math.max(0, c.getDouble(0) - c.getDouble(1));
            }
        } finally {
            c.close();
        }

        JSONArray items = new JSONArray();
        // Items come from the same tabs, grouped by the product name saved on each line, largest
        // amount first.
        c = db.rawQuery(
                "SELECT oi.product_name_snapshot, SUM(oi.qty), SUM(oi.line_total)"
                        + " FROM order_items oi JOIN tabs t ON t.id = oi.tab_id"
                        + " WHERE (? = '0' OR t.waiter_id = ?) AND t.status = 'closed'"
                        + " AND t.complimentary_reason IS NULL AND "
                        + BusinessDay.sqlDate(this, "t.closed_at") + " = ?"
                        + " GROUP BY oi.product_name_snapshot ORDER BY 3 DESC",
                new String[]{uid, uid, day});
        try {
            while (c.moveToNext()) {
                JSONObject it = new JSONObject();
                it.put("name", c.getString(0));
                it.put("qty", c.getDouble(1));
                it.put("amount", c.getDouble(2));
                items.put(it);
            }
        } finally {
            c.close();
        }

        int openTabs = 0;
        // Counts open tabs for the user with no date filter, so a tab left open from another day
        // is included in the warning.
        c = db.rawQuery("SELECT COUNT(*) FROM tabs WHERE (? = '0' OR waiter_id = ?)"
                        + " AND status = 'open'", new String[]{uid, uid});
        try {
            if (c.moveToFirst()) openTabs = c.getInt(0);
        } finally {
            c.close();
        }

        out.put("by_mode", modes);
        out.put("collected", collected);
        out.put("cash_collected", cash);
        out.put("handed_over", handed);
        // Cash in hand is cash payments minus everything handed over: 40,000 cash with 25,000
        // handed over gives 15,000.
        out.put("cash_expected", cash - handedTotal);
        out.put("tabs_closed", tabs);
        out.put("tabs_total", tabsTotal);
        out.put("credit_given", credit);
        out.put("open_tabs", openTabs);
        out.put("items", items);
        // Complimentary tabs are queried separately because every query above excludes them from
        // the money figures.
        out.put("complimentary", localComplimentary(db, uid, day));
        JSONArray handovers = new JSONArray();
        c = db.rawQuery(
                "SELECT h.purpose, h.total, h.handed_to, h.notes, h.counts_json,"
                        + " h.handed_over_at, u.name FROM cash_handovers h"
                        + " LEFT JOIN users u ON u.id = h.handed_by"
                        + " WHERE (? = '0' OR h.handed_by = ?) AND "
                        + BusinessDay.sqlDate(this, "h.handed_over_at") + " = ?"
                        + " ORDER BY h.handed_over_at",
                new String[]{uid, uid, day});
        try {
            while (c.moveToNext()) {
                JSONObject h = new JSONObject();
                h.put("purpose", c.getString(0));
                h.put("total", c.getDouble(1));
                h.put("handed_to", c.isNull(2) ? JSONObject.NULL : c.getString(2));
                h.put("notes", c.isNull(3) ? JSONObject.NULL : c.getString(3));
                // counts_json is turned into a readable line here so showHandovers reads the same
                // "count" field from local and server data.
                h.put("count", countsLabel(c.getString(4)));
                h.put("at", c.getString(5));
                h.put("by", c.isNull(6) ? JSONObject.NULL : c.getString(6));
                handovers.put(h);
            }
        } finally {
            c.close();
        }
        out.put("handovers", handovers);
        // Local till counts are not put here; renderCounts reads unsynced ones from the database
        // itself, so this empty array keeps them from showing twice.
        out.put("till_counts", new JSONArray());

        return out;
        } catch (JSONException ex) {
            // Any JSONException drops the whole summary, and load() then shows the load error.
            return null;
        }
    }

    /** "Balanced" within the tolerance, otherwise over or short by how much. */
    private static String varianceLabel(double variance, NumberFormat money, String cur) {
        // A variance within ±TOLERANCE, inclusive, is balanced; otherwise the sign picks over or
        // short and the amount is shown unsigned.
        if (Math.abs(variance) <= TOLERANCE) return "✓ Balanced";
        return (variance > 0 ? "Over by " : "Short by ") + cur + money.format(Math.abs(variance));
    }

    private static int varianceColor(double variance) {
        // Uses the same thresholds as varianceLabel, so a row's colour and text agree: one colour
        // within tolerance, one for over, one for short.
        return Math.abs(variance) <= TOLERANCE ? 0xFF2E8B57
                : variance > 0 ? 0xFFB7791F : 0xFFB02A37;
    }

    // Cash counts: the server's first, then this tablet's own counts not yet synced.
    private void renderCounts(JSONArray serverCounts, NumberFormat money, String cur)
            throws JSONException {
        content.addView(heading("Cash count"));
        int shown = 0;
        if (serverCounts != null) {
            for (int i = 0; i < serverCounts.length(); i++) {
                JSONObject c = serverCounts.getJSONObject(i);
                // The counter's name is prefixed only in the all-staff view, where rows from
                // several people are mixed.
                String who = c.isNull("user_name") || selectedUserId != 0 ? ""
                        : c.optString("user_name", "") + ": ";
                content.addView(countRow(c.optString("counted_at", ""), c.getDouble("counted"),
                        c.getDouble("expected"), c.getDouble("variance"),
                        who + (c.isNull("reason") ? "" : c.optString("reason")),
                        false, money, cur));
                shown++;
            }
        }
        // Local counts for the selected date that are not synced yet.
        Cursor c = new CashierDbHelper(this).getReadableDatabase().rawQuery(
                "SELECT t.counted_at, t.counted, t.expected, t.variance, t.reason"
                        + " FROM till_counts t"
                        + " WHERE (? = '0' OR t.user_id = ?) AND t.count_date = ?"
                        + " AND COALESCE((SELECT s.status FROM sync_state s"
                        + " WHERE s.local_table = 'till_counts' AND s.local_id = t.id"
                        + " ORDER BY s.id DESC LIMIT 1), 'pending') != 'synced'"
                        + " ORDER BY t.id DESC",
                new String[]{String.valueOf(selectedUserId), String.valueOf(selectedUserId),
                        SQL_DATE.format(date.getTime())});
        // The cursor above takes the latest sync_state row for each count, treats a count with
        // none as pending, and keeps those not yet synced, newest first. It filters on
        // selectedUserId and the date as they stand at render time.
        try {
            while (c.moveToNext()) {
                shown++;
                content.addView(countRow(c.getString(0), c.getDouble(1), c.getDouble(2),
                        c.getDouble(3), c.getString(4), true, money, cur));
            }
        } finally {
            c.close();
        }
        // shown counts both server and local rows, so the empty note appears only when neither
        // source has any.
        if (shown == 0) {
            content.addView(text(selectedUserId == prefs.getLoggedInUserId()
                            ? "Not counted yet. Count the cash you're holding and enter it here."
                            : "No cash counts recorded.", 13, false,
                    getResources().getColor(R.color.brandSubtitle)));
        }
        // Only someone viewing their own figures gets the count button; a picker on all staff (id
        // 0) or on another person does not.
        if (selectedUserId != prefs.getLoggedInUserId()) {
            // Someone reviewing other staff sees the record, not a button to make one.
            return;
        }

        Button count = new Button(this);
        count.setText("💵 Count cash in hand");
        count.setAllCaps(false);
        count.setTextColor(0xFFFFFFFF);
        count.setBackgroundResource(R.drawable.button_pill_slate);
        count.setOnClickListener(v -> showCountDialog(money, cur));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(6);
        content.addView(count, lp);
    }

    private View countRow(String at, double counted, double expected, double variance,
                          String reason, boolean pending, NumberFormat money, String cur) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(0, dp(4), 0, dp(4));
        // Takes characters 11 to 15 of a "yyyy-MM-dd HH:mm:ss" string, which are the hours and
        // minutes; shorter or null input shows no time.
        String time = at != null && at.length() >= 16 ? at.substring(11, 16) : "";
        TextView main = text(time + "  Counted " + cur + money.format(counted)
                        + "  ·  expected " + cur + money.format(expected), 14, false,
                getResources().getColor(R.color.brandSlate));
        box.addView(main);
        TextView result = text(varianceLabel(variance, money, cur)
                + (pending ? "   ⏳ waiting to sync" : ""), 15, true, varianceColor(variance));
        box.addView(result);
        // The literal "null" is skipped too, for reason text that arrives as that string.
        if (reason != null && !reason.isEmpty() && !"null".equals(reason)) {
            box.addView(text(reason, 12, false, getResources().getColor(R.color.brandSubtitle)));
        }
        return box;
    }

    private void showCountDialog(final NumberFormat money, final String cur) {
        String currency = Money.currencyCode(this);
        // One input row is built per denomination returned for the tenant's currency.
        final int[] denoms = CashHandoverActivity.denominations(currency);
        final EditText[] inputs = new EditText[denoms.length];

        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(20), dp(8), dp(20), 0);

        final EditText floatIn = new EditText(this);
        floatIn.setHint("Starting float (cash you began with)");
        floatIn.setInputType(InputType.TYPE_CLASS_NUMBER);
        form.addView(floatIn);

        // Switches between a single total field and the per-denomination rows; only one of them
        // feeds the counted amount.
        final android.widget.CheckBox totalOnly = new android.widget.CheckBox(this);
        totalOnly.setText("Enter the total only");
        form.addView(totalOnly);

        final EditText totalIn = new EditText(this);
        totalIn.setHint("Total cash counted");
        totalIn.setInputType(InputType.TYPE_CLASS_NUMBER);
        totalIn.setVisibility(View.GONE);
        form.addView(totalIn);

        LinearLayout notes = new LinearLayout(this);
        notes.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < denoms.length; i++) {
            LinearLayout row = new LinearLayout(this);
            row.setGravity(android.view.Gravity.CENTER_VERTICAL);
            row.addView(text(String.format(Locale.US, "%,d  ×", denoms[i]), 15, true,
                    getResources().getColor(R.color.brandSlate)),
                    new LinearLayout.LayoutParams(dp(110), LinearLayout.LayoutParams.WRAP_CONTENT));
            inputs[i] = new EditText(this);
            inputs[i].setHint("0");
            inputs[i].setInputType(InputType.TYPE_CLASS_NUMBER);
            row.addView(inputs[i], new LinearLayout.LayoutParams(dp(100), LinearLayout.LayoutParams.WRAP_CONTENT));
            notes.addView(row);
        }
        form.addView(notes);

        final TextView summary = text("", 15, true, getResources().getColor(R.color.brandSlate));
        summary.setPadding(0, dp(8), 0, dp(4));
        form.addView(summary);

        // Hidden until the variance leaves the tolerance; the save handler then requires it.
        final EditText reason = new EditText(this);
        reason.setHint("Why doesn't it balance? e.g. sale not entered, wrong change");
        reason.setVisibility(View.GONE);
        form.addView(reason);

        final TextView advice = text("", 12, false,
                getResources().getColor(R.color.brandSubtitle));
        form.addView(advice);

        // Holds expected, counted and variance from the last recalc, in that order, for the save
        // handler to write.
        final double[] state = new double[3];
        final Runnable recalc = () -> {
            double fl = parse(floatIn);
            double counted = 0;
            // In denomination mode each input is multiplied by its value and summed, so 3 entered
            // against a 500 denomination adds 1,500; parse turns blank or bad input into 0.
            if (totalOnly.isChecked()) {
                counted = parse(totalIn);
            } else {
                for (int i = 0; i < denoms.length; i++) counted += parse(inputs[i]) * denoms[i];
            }
            // The float is added because the sales figure excludes starting cash: 15,000 expected
            // from sales plus a 5,000 float expects 20,000, and counting 19,900 gives -100, still
            // balanced.
            double expected = cashFromSales + fl;
            double v = counted - expected;
            state[0] = expected;
            state[1] = counted;
            state[2] = v;
            summary.setText("Expected " + cur + money.format(expected)
                    + "\nCounted " + cur + money.format(counted) + "\n"
                    + varianceLabel(v, money, cur));
            summary.setTextColor(varianceColor(v));
            // Outside tolerance the reason field shows, and the advice depends on the sign:
            // positive means extra cash, negative means missing cash.
            boolean off = Math.abs(v) > TOLERANCE;
            reason.setVisibility(off ? View.VISIBLE : View.GONE);
            advice.setText(!off ? "" : v > 0
                    ? "Extra cash: check for a sale not entered, change not given, or a float "
                            + "not entered above. Keep the extra with the takings."
                    : "Missing cash: check for a sale entered as cash but paid by MoMo/card, "
                            + "wrong change, or cash paid out without a record.");
        };
        android.text.TextWatcher watcher = new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(android.text.Editable s) { recalc.run(); }
        };
        // The same watcher on every field recomputes after each edit, keeping the summary and
        // state current.
        floatIn.addTextChangedListener(watcher);
        totalIn.addTextChangedListener(watcher);
        for (EditText e : inputs) e.addTextChangedListener(watcher);
        totalOnly.setOnCheckedChangeListener((b, on) -> {
            totalIn.setVisibility(on ? View.VISIBLE : View.GONE);
            notes.setVisibility(on ? View.GONE : View.VISIBLE);
            recalc.run();
        });
        // Runs once before display so the summary starts filled, at 0 counted.
        recalc.run();

        android.widget.ScrollView scroll = new android.widget.ScrollView(this);
        scroll.addView(form);

        // The positive button gets a null listener here and a real one once the dialog is shown. A
        // listener set directly on the button does not dismiss the dialog by itself, which lets a
        // failed check keep the dialog open.
        final AlertDialog dialog = new Glyphs.Dialog(this)
                .setTitle("Count cash in hand")
                .setView(scroll)
                .setPositiveButton("Save count", null)
                .setNegativeButton("Cancel", null)
                .create();
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(v -> {
                    // Recomputed before reading state so the saved figures match the fields at the
                    // moment of tapping.
                    recalc.run();
                    if (Math.abs(state[2]) > TOLERANCE
                            && reason.getText().toString().trim().isEmpty()) {
                        reason.setError("Say why it doesn't balance");
                        return;
                    }
                    // Only denominations with a positive count are stored, keyed by the
                    // denomination as text with the whole-number count as value; countsLabel later
                    // reads this shape back.
                    JSONObject counts = new JSONObject();
                    if (!totalOnly.isChecked()) {
                        try {
                            for (int i = 0; i < denoms.length; i++) {
                                if (parse(inputs[i]) > 0) {
                                    counts.put(String.valueOf(denoms[i]), (long) parse(inputs[i]));
                                }
                            }
                        } catch (JSONException ignored) {}
                    }
                    ContentValues cv = new ContentValues();
                    cv.put("tenant_id", prefs.getLoggedInTenantId());
                    cv.put("user_id", prefs.getLoggedInUserId());
                    cv.put("count_date", SQL_DATE.format(date.getTime()));
                    cv.put("float_amount", parse(floatIn));
                    // A total-only count stores null counts_json, which countsLabel shows as
                    // "Total only".
                    if (totalOnly.isChecked()) cv.putNull("counts_json");
                    else cv.put("counts_json", counts.toString());
                    cv.put("counted", state[1]);
                    cv.put("expected", state[0]);
                    cv.put("variance", state[2]);
                    String r = reason.getText().toString().trim();
                    if (!r.isEmpty()) cv.put("reason", r);
                    // Local time in this format is what countRow cuts the hours and minutes from.
                    cv.put("counted_at",
                            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
                    SQLiteDatabase db = new CashierDbHelper(this).getWritableDatabase();
                    // insertOrThrow throws on a failed insert instead of returning -1, so no
                    // pending marker or log entry is written for a row that does not exist.
                    long id = db.insertOrThrow("till_counts", null, cv);
                    // Marks the new row pending so the next sync sends it and renderCounts lists
                    // it as waiting to sync until its status becomes synced.
                    CashierRepository.markPending(db, "till_counts", id);
                    ActivityLogger.log(db, "till_count",
                            "Counted " + cur + money.format(state[1]) + " cash in hand"
                                    + " (expected " + cur + money.format(state[0])
                                    + ": " + varianceLabel(state[2], money, cur) + ")"
                                    + (r.isEmpty() ? "" : " - " + r));
                    SyncManager.triggerBackgroundSync(getApplicationContext());
                    dialog.dismiss();
                    android.widget.Toast.makeText(this,
                            "Cash count saved: " + varianceLabel(state[2], money, cur),
                            android.widget.Toast.LENGTH_LONG).show();
                    // Reloading redraws the report so the new count appears under Cash count.
                    load();
                }));
        dialog.show();
    }

    /** Denomination counts as a readable line, or "Total only" when there are none. */
    private static String countsLabel(String json) {
        // Each key is a denomination and each value a count, producing text such as "2 x 1,000, 5
        // x 500" in the object's key order.
        StringBuilder sb = new StringBuilder();
        try {
            JSONObject o = new JSONObject(json);
            Iterator<String> keys = o.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                if (sb.length() > 0) sb.append(", ");
                sb.append(o.getLong(k)).append(" x ")
                        .append(String.format(Locale.US, "%,d", Long.parseLong(k)));
            }
        } catch (JSONException | NumberFormatException | NullPointerException ignored) {}
        // When nothing was appended, because the object was empty or parsing stopped on one of the
        // caught exceptions, the label falls back to "Total only".
        return sb.length() > 0 ? sb.toString() : "Total only";
    }

    /** Drill-down for the handed-over figure, one line per put-away. */
    private void showHandovers(String purpose, NumberFormat money, String cur) {
        StringBuilder sb = new StringBuilder();
        double total = 0;
        try {
            for (int i = 0; i < lastHandovers.length(); i++) {
                JSONObject h = lastHandovers.getJSONObject(i);
                // Only handovers of the tapped purpose are listed; each adds its amount to the
                // total shown at the end.
                if (!purpose.equals(h.optString("purpose"))) continue;
                String at = h.optString("at", "");
                sb.append(at.length() >= 16 ? at.substring(11, 16) : at)
                        .append("   ").append(cur).append(money.format(h.optDouble("total")));
                // The person who handed the cash over is shown only in the all-staff view.
                if (selectedUserId == 0 && !h.isNull("by")) {
                    sb.append("   by ").append(h.optString("by"));
                }
                if (!h.isNull("handed_to") && !h.optString("handed_to").isEmpty()) {
                    sb.append("   to ").append(h.optString("handed_to"));
                }
                sb.append("\n   ").append(h.optString("count", ""));
                if (!h.isNull("notes") && !h.optString("notes").isEmpty()) {
                    sb.append("  ·  ").append(h.optString("notes"));
                }
                sb.append("\n\n");
                total += h.optDouble("total");
            }
        } catch (JSONException ignored) {}
        sb.append("Total: ").append(cur).append(money.format(total));
        new Glyphs.Dialog(this)
                .setTitle("Handed over for " + purpose)
                .setMessage(sb.toString())
                .setPositiveButton("OK", null)
                .show();
    }

    private static double parse(EditText t) {
        try {
            String s = t.getText().toString().trim();
            // Blank input counts as 0, negatives are clamped to 0, and text that isn't a number
            // returns 0, so a stray entry never raises.
            return s.isEmpty() ? 0 : Math.max(0, Double.parseDouble(s));
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /** Complimentary tabs: listed in full, kept out of every money figure above. */
    private void renderComplimentary(JSONObject c, NumberFormat money, String cur)
            throws JSONException {
        // No card at all is added when the block is absent or reports zero tabs.
        if (c == null || c.optInt("count", 0) == 0) return;

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundColor(0xFFFFF7E6);
        card.setPadding(dp(12), dp(10), dp(12), dp(10));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(18);
        card.setLayoutParams(lp);

        card.addView(text("🎁 On the house  ·  " + c.getInt("count")
                + " tab" + (c.getInt("count") == 1 ? "" : "s"), 16, true, 0xFF9A6700));
        card.addView(text("Not in any total above - no money came in. The stock or service "
                        + "still went out.", 12, false, getResources().getColor(R.color.brandSubtitle)));

        JSONArray tabs = c.optJSONArray("tabs");
        if (tabs != null) {
            for (int i = 0; i < tabs.length(); i++) {
                JSONObject t = tabs.getJSONObject(i);
                TextView line = text(
                        "#" + t.optLong("id") + "  "
                                + (t.isNull("items") ? "" : t.optString("items"))
                                + "  ·  " + cur + money.format(t.optDouble("value", 0)) + "\n"
                                + (t.isNull("reason") ? "" : t.optString("reason"))
                                + (t.isNull("approved_by") ? ""
                                        : "  ·  approved by " + t.optString("approved_by")),
                        13, false, getResources().getColor(R.color.brandSlate));
                line.setPadding(0, dp(6), 0, 0);
                card.addView(line);
            }
        }
        // cost_known defaults to true when absent; only an explicit false adds the note about
        // items lacking a cost price.
        TextView totals = text("Given away: " + cur + money.format(c.optDouble("value", 0))
                        + "  ·  at cost " + cur + money.format(c.optDouble("cost", 0))
                        + (c.optBoolean("cost_known", true) ? ""
                        : " (some items have no cost price)"), 14, true, 0xFF9A6700);
        totals.setPadding(0, dp(8), 0, 0);
        card.addView(totals);

        content.addView(card);
    }

    /** The offline twin of the server's complimentary block. */
    private JSONObject localComplimentary(SQLiteDatabase db, String uid, String day)
            throws JSONException {
        JSONObject out = new JSONObject();
        JSONArray tabs = new JSONArray();
        double value = 0, cost = 0;
        // Selects the complimentary closed tabs of the day: per tab its value, reason, cost
        // (missing cost prices taken as 0), a "qty x name" list, and the approving user's name
        // when one matches.
        Cursor c = db.rawQuery(
                "SELECT t.id, t.total_amount, t.complimentary_reason,"
                        + " (SELECT SUM(COALESCE(oi.cost_price_snapshot, 0) * oi.qty)"
                        + " FROM order_items oi WHERE oi.tab_id = t.id),"
                        + " (SELECT GROUP_CONCAT(oi.qty || ' x ' || oi.product_name_snapshot, ', ')"
                        + " FROM order_items oi WHERE oi.tab_id = t.id),"
                        + " u.name"
                        + " FROM tabs t LEFT JOIN users u ON u.id = t.complimentary_by"
                        + " WHERE (? = '0' OR t.waiter_id = ?) AND t.status = 'closed'"
                        + " AND t.complimentary_reason IS NOT NULL AND "
                        + BusinessDay.sqlDate(this, "t.closed_at") + " = ?",
                new String[]{uid, uid, day});
        try {
            while (c.moveToNext()) {
                JSONObject t = new JSONObject();
                t.put("id", c.getLong(0));
                t.put("value", c.getDouble(1));
                t.put("reason", c.getString(2));
                t.put("cost", c.getDouble(3));
                t.put("items", c.getString(4));
                t.put("approved_by", c.isNull(5) ? JSONObject.NULL : c.getString(5));
                tabs.put(t);
                value += c.getDouble(1);
                cost += c.getDouble(3);
            }
        } finally {
            c.close();
        }
        out.put("count", tabs.length());
        out.put("value", value);
        out.put("cost", cost);
        // Missing cost prices were counted as 0 in the query, so this block always reports cost as
        // known.
        out.put("cost_known", true);
        out.put("tabs", tabs);
        return out;
    }

    private static String modeLabel(String mode) {
        // A null mode is switched on as empty text and so reaches default, which returns the null
        // mode unchanged; any unknown mode is shown as stored.
        switch (mode == null ? "" : mode) {
            case "cash": return "Cash";
            case "momo": return "MTN MoMo";
            case "airtel": return "Airtel Money";
            case "mpesa": return "M-Pesa";
            case "card": return "Card";
            default: return mode;
        }
    }

    private LinearLayout bigRow(String label, String value, int color) {
        return views.bigRow(label, value, color);
    }

    private LinearLayout lineRow(String label, String value) {
        return views.lineRow(label, value);
    }

    private TextView heading(String s) {
        return views.heading(s);
    }

    private TextView text(String s, int sp, boolean bold, int color) {
        return views.text(s, sp, bold, color);
    }

    private static String qty(double q) {
        // Whole quantities print without decimals and others with two: 3.0 shows "3", 1.5 shows
        // "1.50".
        return q == Math.rint(q) ? String.valueOf((long) q)
                : String.format(Locale.US, "%.2f", q);
    }

    private int dp(int v) {
        return views.dp(v);
    }
}
