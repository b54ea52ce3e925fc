/*
 * Shows one hub-computed report over a range of business days, picked by the "report" extra.
 * onCreate builds the preset chips and selects Today before the first load; a chip reloads at
 * once, while a hand-picked date waits for Run. load turns the two Calendar ends into yyyy-MM-dd
 * strings and fetches on a background thread through SyncManager.fetchReport. Back on the UI
 * thread it drops stale replies by loadGeneration, then render sends the JSON to the renderer for
 * the current report. Each renderer appends rows to the results container and returns false for an
 * empty range, which load turns into a status note instead of an error.
 */
package com.briralor.cashier;

import android.app.DatePickerDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briralor.cashier.sync.Prefs;
import com.briralor.cashier.sync.SyncManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Reports group: period, sales (the default), profit and trial balance over a chosen range of
 * business days, computed by the hub (hub_reports.php). The drawer opens each report as a new
 * screen with the extra "report". Offline, the saved copy of the same request is shown with its
 * time.
 */
public class ReportsActivity extends SidebarActivity {

    /**
     * One shared formatter, used only on the main thread (labels, and load before its thread
     * starts), since SimpleDateFormat is not thread-safe; Locale.US keeps the digits the hub
     * expects whatever the device language.
     */
    private static final SimpleDateFormat SQL_DATE = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /** Chip tags, matched against each chip view's tag by markChip. */
    private static final String CHIP_TODAY = "today", CHIP_YESTERDAY = "yesterday",
            CHIP_WEEK = "week", CHIP_MONTH = "month";

    /**
     * Builds the dp sizes and the rows, headings and texts every renderer adds.
     */
    private final ScreenViews views = new ScreenViews(this);

    /**
     * One of period, sales, profit or trial_balance; any other value keeps its raw text as title
     * and request key but renders as sales.
     */
    private String reportKey;
    /**
     * Both ends of the range: selectPreset replaces them with new calendars, pickDate changes them
     * in place.
     */
    private Calendar fromDate, toDate;

    private TextView statusText, fromDateText, toDateText;
    /**
     * periodChips holds only the chip TextViews added by addChip, each tagged with a string, which
     * markChip relies on when it casts and compares tags.
     */
    private LinearLayout periodChips, results;

    /** Bumped on each run so a slow reply can't paint over a newer one. */
    private int loadGeneration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the gate refuses, no layout is set and the view fields below stay null.
        if (!ScreenGate.admits(this, new Prefs(this), Permissions::canAccessReports)) return;
        setContentView(R.layout.activity_reports);

        // No extra means sales, as NavDrawer highlights it.
        reportKey = getIntent().getStringExtra("report");
        // A missing extra falls back to sales here, so the title, the request and render all
        // agree.
        if (reportKey == null) reportKey = "sales";
        ((TextView) findViewById(R.id.reportTitleText)).setText(titleFor(reportKey));

        statusText = findViewById(R.id.reportStatusText);
        results = findViewById(R.id.reportResultsContainer);
        fromDateText = findViewById(R.id.fromDateText);
        toDateText = findViewById(R.id.toDateText);
        periodChips = findViewById(R.id.periodChips);

        addChip(CHIP_TODAY, "Today");
        addChip(CHIP_YESTERDAY, "Yesterday");
        addChip(CHIP_WEEK, "Last 7 days");
        addChip(CHIP_MONTH, "This month");
        // Sets the range and the highlight before the first load below, so the screen opens on
        // today's figures.
        selectPreset(CHIP_TODAY);

        fromDateText.setOnClickListener(v -> pickDate(fromDate));
        toDateText.setOnClickListener(v -> pickDate(toDate));
        // Run reloads whatever range the two date labels show, including a hand-picked one.
        findViewById(R.id.runReportButton).setOnClickListener(v -> load());
        load();
    }

    /**
     * Heading text per report key; an unknown key is shown as it is.
     */
    private static String titleFor(String key) {
        switch (key) {
            case "period": return "Period summary";
            case "sales": return "Sales report";
            case "profit": return "Profit report";
            case "trial_balance": return "Trial balance";
            default: return key;
        }
    }

    private void addChip(String key, String label) {
        TextView chip = new TextView(this);
        chip.setText(label);
        chip.setTag(key);
        chip.setTextSize(14);
        chip.setPadding(views.dp(16), views.dp(9), views.dp(16), views.dp(9));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMarginEnd(views.dp(8));
        chip.setLayoutParams(lp);
        // A preset sets its range and loads straight away, unlike a picked date.
        chip.setOnClickListener(v -> { selectPreset(key); load(); });
        periodChips.addView(chip);
    }

    /** Sets the range of a preset, counted in business days. */
    private void selectPreset(String key) {
        // Two separate calendars, so moving one end never moves the other. With today the 10th:
        // Yesterday gives 9th to 9th, Last 7 days gives 4th to 10th (six days back plus today),
        // This month gives 1st to 10th.
        fromDate = BusinessDay.todayCalendar(this);
        toDate = BusinessDay.todayCalendar(this);
        if (CHIP_YESTERDAY.equals(key)) {
            fromDate.add(Calendar.DAY_OF_MONTH, -1);
            toDate.add(Calendar.DAY_OF_MONTH, -1);
        } else if (CHIP_WEEK.equals(key)) {
            fromDate.add(Calendar.DAY_OF_MONTH, -6);
        } else if (CHIP_MONTH.equals(key)) {
            fromDate.set(Calendar.DAY_OF_MONTH, 1);
        }
        markChip(key);
        updateDateLabels();
    }

    /** Highlights the chip with this tag; null highlights none (a hand-picked range). */
    private void markChip(String key) {
        for (int i = 0; i < periodChips.getChildCount(); i++) {
            TextView chip = (TextView) periodChips.getChildAt(i);
            // With a null key equals is false for every chip, so all turn inactive; tags are never
            // null because addChip sets each one.
            boolean active = chip.getTag().equals(key);
            chip.setBackgroundResource(active ? R.drawable.dept_tab_active : R.drawable.dept_tab_inactive);
            chip.setTextColor(active ? 0xFFFFFFFF : getResources().getColor(R.color.brandSlate));
        }
    }

    private void updateDateLabels() {
        fromDateText.setText(SQL_DATE.format(fromDate.getTime()));
        toDateText.setText(SQL_DATE.format(toDate.getTime()));
    }

    /** A picked day changes one end of the range; the report runs on Run. */
    private void pickDate(final Calendar target) {
        new DatePickerDialog(this, (view, y, m, d) -> {
            // DatePickerDialog reports a zero-based month, the same as Calendar.set, so no
            // adjustment is needed.
            target.set(y, m, d);
            markChip(null);
            updateDateLabels();
        }, target.get(Calendar.YEAR), target.get(Calendar.MONTH),
                target.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void load() {
        // Each call takes a new number; only the reply whose number still equals loadGeneration is
        // painted, so tapping another chip during a slow load discards the older reply.
        final int gen = ++loadGeneration;
        // The range is fixed as text before the thread starts, so a date picked while loading does
        // not change this request.
        final String from = SQL_DATE.format(fromDate.getTime());
        final String to = SQL_DATE.format(toDate.getTime());
        statusText.setText("Loading...");
        statusText.setVisibility(View.VISIBLE);
        // Old rows go at once, so the previous report never sits under "Loading...".
        results.removeAllViews();
        new Thread(() -> {
            final SyncManager.ReportResult result = SyncManager.fetchReport(this, reportKey, from, to);
            runOnUiThread(() -> {
                // Also skips the reply once the screen is finishing, so no views of a closing
                // activity are touched.
                if (gen != loadGeneration || isFinishing()) return;
                if (!result.ok) {
                    // Shows the error the fetch gives, or a generic line when it gives none.
                    statusText.setText(result.error != null ? result.error : "Couldn't load this report.");
                    return;
                }
                try {
                    boolean any = render(result.data);
                    // An empty range is an answer, not an error: it says so in the status line.
                    String note = any ? "" : "No sales in this range.";
                    if (result.fromCache) {
                        // trim drops the trailing space when there is no empty-range note, e.g.
                        // "Offline - showing the copy saved X." alone.
                        note = ("Offline - showing the copy saved " + result.cachedAt + ". " + note).trim();
                    }
                    statusText.setText(note);
                    // Online with data the note is empty and the status line is hidden.
                    statusText.setVisibility(note.isEmpty() ? View.GONE : View.VISIBLE);
                } catch (JSONException e) {
                    // A missing key or a value of the wrong type in the reply lands here through
                    // the getX calls of the renderers.
                    statusText.setText("Unexpected reply from the cloud - is the latest "
                            + "hub_reports.php on the server?");
                }
            });
        }).start();
    }

    /** Draws the reply of the current report; false when the range holds no sales. */
    private boolean render(JSONObject data) throws JSONException {
        // Unknown keys fall to sales, the same default onCreate uses.
        switch (reportKey) {
            case "period": return renderPeriod(data);
            case "profit": return renderProfit(data);
            case "trial_balance": return renderTrialBalance(data);
            default: return renderSales(data);
        }
    }

    /** Totals, then quantity and amount per product. */
    private boolean renderSales(JSONObject r) throws JSONException {
        JSONArray products = r.getJSONArray("products");
        // No products means no sales; nothing is drawn and load shows its note.
        if (products.length() == 0) return false;
        // The currency code prefixes only the big headline figure; the lines below show plain
        // amounts.
        String cur = Money.currencyCode(this) + " ";
        results.addView(bigRow("Net sales", cur + Money.plain(r.getDouble("net"))));
        results.addView(views.lineRow("Tabs closed", String.valueOf(r.getInt("tabs"))));
        results.addView(views.lineRow("Items sold", qty(r.getDouble("qty"))));
        results.addView(views.lineRow("Before discounts", Money.plain(r.getDouble("gross"))));
        results.addView(views.lineRow("Discounts", Money.plain(r.getDouble("discounts"))));
        results.addView(views.heading("By product"));
        for (int i = 0; i < products.length(); i++) {
            JSONObject p = products.getJSONObject(i);
            // A product with qty 2.0 named Tea reads "2 × Tea", with its amount on the right.
            results.addView(views.lineRow(qty(p.getDouble("qty")) + " × " + p.getString("name"),
                    Money.plain(p.getDouble("amount"))));
        }
        return true;
    }

    /** Revenue less discounts and cost (cost price snapshots), then the same per product. */
    private boolean renderProfit(JSONObject r) throws JSONException {
        JSONArray products = r.getJSONArray("products");
        if (products.length() == 0) return false;
        String cur = Money.currencyCode(this) + " ";
        results.addView(bigRow("Profit", cur + Money.plain(r.getDouble("profit"))));
        results.addView(views.lineRow("Revenue", Money.plain(r.getDouble("revenue"))));
        results.addView(views.lineRow("− Discounts", Money.plain(r.getDouble("discounts"))));
        results.addView(views.lineRow("− Cost", Money.plain(r.getDouble("cost"))));
        // A reply without cost_known counts as known, so no warning shows unless the hub sends
        // false.
        if (!r.optBoolean("cost_known", true)) {
            results.addView(views.text("Some items had no cost price; their cost counts as 0.", 13, false,
                    getResources().getColor(R.color.brandAmber)));
        }
        results.addView(views.heading("By product"));
        for (int i = 0; i < products.length(); i++) {
            JSONObject p = products.getJSONObject(i);
            results.addView(views.lineRow(qty(p.getDouble("qty")) + " × " + p.getString("name")
                            + (p.optBoolean("cost_known", true) ? "" : "  (no cost price)"),
                    Money.plain(p.getDouble("profit")) + "  (sold " + Money.plain(p.getDouble("revenue"))
                            + ", cost " + Money.plain(p.getDouble("cost")) + ")"));
        }
        return true;
    }

    /** Debit and credit lines by account, with their totals. */
    private boolean renderTrialBalance(JSONObject r) throws JSONException {
        JSONArray lines = r.getJSONArray("lines");
        // No account lines gives the same empty-range note as the other reports.
        if (lines.length() == 0) return false;
        results.addView(views.lineRow("Account", "Debit  /  Credit"));
        for (int i = 0; i < lines.length(); i++) {
            JSONObject l = lines.getJSONObject(i);
            results.addView(views.lineRow(l.getString("account"),
                    Money.plain(l.getDouble("debit")) + "  /  " + Money.plain(l.getDouble("credit"))));
        }
        // lineRow returns a row whose first two children are the label and value TextViews; both
        // are made bold for the total.
        LinearLayout total = views.lineRow("Total", Money.plain(r.getDouble("total_debit"))
                + "  /  " + Money.plain(r.getDouble("total_credit")));
        ((TextView) total.getChildAt(0)).setTypeface(null, Typeface.BOLD);
        ((TextView) total.getChildAt(1)).setTypeface(null, Typeface.BOLD);
        results.addView(total);
        return true;
    }

    /** Totals over the range, then one line per business day. */
    private boolean renderPeriod(JSONObject r) throws JSONException {
        JSONObject t = r.getJSONObject("totals");
        // The range counts as empty only when no tab closed and nothing went on the house, so a
        // range of complimentary items alone is still drawn.
        if (t.getInt("tabs") == 0 && t.getDouble("complimentary") == 0) return false;
        String cur = Money.currencyCode(this) + " ";
        results.addView(bigRow("Sales", cur + Money.plain(t.getDouble("sales"))));
        results.addView(bigRow("Money collected", cur + Money.plain(t.getDouble("collected"))));
        results.addView(views.lineRow("Tabs closed", String.valueOf(t.getInt("tabs"))));
        results.addView(views.lineRow("Left on credit", Money.plain(t.getDouble("credit"))));
        results.addView(views.lineRow("Discounts", Money.plain(t.getDouble("discounts"))));
        results.addView(views.lineRow("On the house", Money.plain(t.getDouble("complimentary"))));
        results.addView(views.heading("By day"));
        JSONArray days = r.getJSONArray("days");
        for (int i = 0; i < days.length(); i++) {
            JSONObject d = days.getJSONObject(i);
            results.addView(views.lineRow(d.getString("date") + "  ·  " + d.getInt("tabs") + " tabs",
                    Money.plain(d.getDouble("sales")) + "  (collected "
                            + Money.plain(d.getDouble("collected")) + ")"));
        }
        return true;
    }

    /** Whole quantities without decimals: 3.0 as "3", 1.5 as "1.5". */
    private static String qty(double q) {
        // rint equals q only for whole numbers: 3.0 goes through (long) to "3", while 1.5 stays
        // "1.5".
        return q == Math.rint(q) ? String.valueOf((long) q) : String.valueOf(q);
    }

    /** A big figure, in slate like every figure of the reports. */
    private LinearLayout bigRow(String label, String value) {
        // Passes the report colour so every big row matches.
        return views.bigRow(label, value, getResources().getColor(R.color.brandSlate));
    }
}
