/*
 * Shows one business day's totals across all staff. onResume calls load, which starts a worker
 * thread that asks SyncManager.fetchReport for the cashier report from today to today. The worker
 * then posts back to the UI thread to set the status line and rebuild the content column through
 * render. A result either failed, came live, or came from a saved copy with its save time, and
 * only the last two reach render. render reads fixed keys from the report JSON and adds rows
 * through ScreenViews, clearing the earlier rows first.
 */
package com.briralor.cashier;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briralor.cashier.sync.Prefs;
import com.briralor.cashier.sync.SyncManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home of directors, supervisors and managers: today's business-day figures for all staff, from
 * the hub's cashier report (the one My sales reads). Offline it shows the saved copy, with its
 * time. Nothing here leads to tabs or stock, which a director may not open.
 */
public class DashboardActivity extends SidebarActivity {

    /**
     * Builds the row, heading and text views that render adds.
     */
    private final ScreenViews views = new ScreenViews(this);
    private Prefs prefs;
    private TextView statusText;
    private TextView summaryText;
    private LinearLayout content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new Prefs(this);
        if (!ScreenGate.admits(this, prefs, Permissions::canAccessDashboard)) return;
        setContentView(R.layout.activity_dashboard);

        statusText = findViewById(R.id.dashboardStatusText);
        summaryText = findViewById(R.id.todaySummaryText);
        content = findViewById(R.id.dashboardContent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs after an early return in onCreate; the views are null then.
        if (statusText != null) load();
    }

    /** Fetches today's figures off the UI thread and renders them on it. */
    private void load() {
        // The day is read once, before the thread starts, so the request and the summary line
        // always name the same day, even if the fetch runs past midnight.
        final String day = BusinessDay.today(this);
        statusText.setText("Loading...");
        statusText.setVisibility(View.VISIBLE);
        // A new thread on each resume keeps the report fetch off the UI thread; results are
        // applied only inside runOnUiThread.
        new Thread(() -> {
            // Staff 0 = all staff.
            final SyncManager.ReportResult result =
                    SyncManager.fetchReport(this, "cashier", day, day, 0L);
            runOnUiThread(() -> {
                // The activity may have closed while the report was being fetched; in that case no
                // view is touched.
                if (isFinishing()) return;
                if (!result.ok) {
                    // No answer and no saved copy of today's figures: the old figures, if any,
                    // stay on screen under the message.
                    statusText.setText((result.error != null ? result.error + " " : "")
                            + "No saved copy of today's figures on this tablet yet.");
                    return;
                }
                // A saved copy keeps the status line visible with its save time; a live answer
                // hides the status line.
                if (result.fromCache) {
                    statusText.setText("Offline - showing figures saved " + result.cachedAt + ".");
                } else {
                    statusText.setVisibility(View.GONE);
                }
                // A missing required key makes render throw. Rows added before the throw stay
                // visible, because render clears the column only at its start.
                try {
                    render(day, result.data);
                } catch (JSONException e) {
                    statusText.setText("Unexpected reply from the cloud - is the latest "
                            + "hub_reports.php on the server?");
                    statusText.setVisibility(View.VISIBLE);
                }
            });
        }).start();
    }

    private void render(String day, JSONObject r) throws JSONException {
        String cur = Money.currencyCode(this) + " ";
        int slate = getResources().getColor(R.color.brandSlate);
        int sub = getResources().getColor(R.color.brandSubtitle);
        // Cleared first, so repeated loads replace the rows instead of stacking them.
        content.removeAllViews();

        summaryText.setText("Today, " + day + "  ·  all staff");
        // getDouble and getInt throw JSONException on a missing key, which load turns into the
        // status message. open_tabs and by_staff are read with opt and may be absent.
        content.addView(views.bigRow("Money collected", cur + Money.plain(r.getDouble("collected")), slate));
        content.addView(views.bigRow("Tabs closed",
                r.getInt("tabs_closed") + "  ·  " + cur + Money.plain(r.getDouble("tabs_total")), slate));
        // A missing open_tabs counts as 0. Any open tab switches the value from slate to the fixed
        // colour given inline.
        int openTabs = r.optInt("open_tabs", 0);
        content.addView(views.bigRow("Open tabs", String.valueOf(openTabs),
                openTabs > 0 ? 0xFFB7791F : slate));
        // Credit above zero uses the same fixed colour as open tabs.
        double credit = r.getDouble("credit_given");
        content.addView(views.bigRow("Left on credit", cur + Money.plain(credit),
                credit > 0 ? 0xFFB7791F : slate));

        content.addView(views.heading("Money collected, by method"));
        JSONArray modes = r.getJSONArray("by_mode");
        // An empty by_mode array gets a note, and the loop below then adds nothing.
        if (modes.length() == 0) {
            content.addView(views.text("No payments recorded today.", 13, false, sub));
        }
        for (int i = 0; i < modes.length(); i++) {
            JSONObject m = modes.getJSONObject(i);
            // The label falls back to the raw mode value. For example, {mode: "cash", count: 3,
            // total: 1200} with no label shows as "cash  (3)" against Money.plain of 1200.
            content.addView(views.lineRow(
                    m.optString("label", m.optString("mode")) + "  (" + m.optInt("count") + ")",
                    Money.plain(m.getDouble("total"))));
        }

        content.addView(views.heading("By staff member"));
        JSONArray byStaff = r.optJSONArray("by_staff");
        // optJSONArray gives null when by_staff is missing; both null and empty get the note, and
        // the loop guard skips the null.
        if (byStaff == null || byStaff.length() == 0) {
            content.addView(views.text("No sales by any staff member today.", 13, false, sub));
        }
        for (int i = 0; byStaff != null && i < byStaff.length(); i++) {
            JSONObject st = byStaff.getJSONObject(i);
            content.addView(views.lineRow(st.getString("name"),
                    Money.plain(st.getDouble("collected"))
                            + "  (cash " + Money.plain(st.getDouble("cash")) + ")"));
        }
    }
}
