/*
 * Shows the server's stock report and lets staff narrow the product list without fetching again.
 * onCreate checks login and stock permission, wires the filter chips, search box and refresh
 * button, then calls load. load fetches the "inventory" report on a background thread and hands it
 * to render on the UI thread. render fills the total cards and group rows, replaces items and
 * calls renderList. Every chip tap, keystroke, group tap or banner tap changes one of filter,
 * search or groupFilter and calls renderList, which rebuilds the list from items.
 */
package com.briralor.cashier;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briralor.cashier.sync.Prefs;
import com.briralor.cashier.sync.SyncManager;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the server's inventory report: stock totals, a per-group summary and a filterable,
 * searchable product list.
 */
public class InventoryActivity extends SidebarActivity {
    /**
     * Products from the last successful render; renderList only filters this list, so changing
     * filters never touches the network.
     */
    private final List<JSONObject> items = new ArrayList<>();
    /**
     * "low" keeps every state other than "ok", so out-of-stock items also appear under Low; "out"
     * keeps only "out".
     */
    private String filter = "all";   // "all" | "low" | "out"
    /**
     * Kept trimmed and lowercased; empty means no name filter.
     */
    private String search = "";
    /**
     * Null means no group filter; it is matched with equals against each item's "group".
     */
    private String groupFilter = null; // a group label, tapped in the groups summary
    private LinearLayout listContainer;
    private TextView statusText, filterAll, filterLow, filterOut;

    /**
     * Opaque ARGB colours for out-of-stock (red) and low (amber) figures.
     */
    private static final int RED = 0xFFB02A37;
    private static final int AMBER = 0xFFB7791F;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Prefs prefs = new Prefs(this);
        // -1 means nobody is logged in; returning before setContentView keeps the view fields
        // untouched.
        if (prefs.getLoggedInUserId() == -1) { startActivity(new Intent(this, LoginActivity.class)); finish(); return; }
        // Users without stock access are sent to their role's home screen instead.
        if (!Permissions.canAccessStock(prefs.getLoggedInUserRole())) {
            startActivity(new Intent(this, Permissions.homeActivityFor(prefs.getLoggedInUserRole())));
            finish();
            return;
        }

        setContentView(R.layout.activity_inventory);
        statusText = findViewById(R.id.inventoryStatusText);
        listContainer = findViewById(R.id.inventoryListContainer);
        filterAll = findViewById(R.id.filterAll);
        filterLow = findViewById(R.id.filterLow);
        filterOut = findViewById(R.id.filterOut);

        wireFilter(filterAll, "all");
        wireFilter(filterLow, "low");
        wireFilter(filterOut, "out");

        ((EditText) findViewById(R.id.inventorySearch)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) {
                // Names are lowercased the same way in renderList, so the match ignores case; each
                // keystroke re-renders from items.
                search = s.toString().trim().toLowerCase(Locale.US);
                renderList();
            }
        });
        findViewById(R.id.inventoryRefresh).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { load(); }
        });

        load();
    }

    /**
     * The chip only sets the filter; renderList restyles all three chips, so the active one is
     * always the one drawn as active.
     */
    private void wireFilter(TextView view, final String value) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { filter = value; renderList(); }
        });
    }

    private void load() {
        statusText.setVisibility(View.VISIBLE);
        statusText.setText("Loading stock from the cloud...");
        // The fetch runs off the UI thread; any view change must go through runOnUiThread.
        new Thread(new Runnable() {
            @Override public void run() {
                final SyncManager.ReportResult result = SyncManager.fetchReport(InventoryActivity.this, "inventory", null, null);
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        if (!result.ok) {
                            String err = result.error != null ? result.error : "";
                            // An error containing "unknown report" in any case gets its own
                            // message; otherwise the server's text, or a generic one when the
                            // error is null or empty. The status text stays visible.
                            statusText.setText(err.toLowerCase(Locale.US).contains("unknown report")
                                    ? "The server doesn't have the Inventory report yet - upload the latest hub_reports.php."
                                    : !err.isEmpty() ? err : "Couldn't load stock - check the connection and tap Refresh.");
                            return;
                        }
                        try {
                            render(result.data);
                            // The status line is hidden only once render finishes; a JSONException
                            // part way leaves the cards drawn so far and shows the message
                            // instead.
                            statusText.setVisibility(View.GONE);
                        } catch (JSONException e) {
                            statusText.setText("Unexpected reply from the cloud - is the latest hub_reports.php on the server?");
                        }
                    }
                });
            }
        }).start();
    }

    private void render(JSONObject data) throws JSONException {
        // Integer format with US grouping, e.g. 12345.6 becomes "12,346".
        NumberFormat money = NumberFormat.getIntegerInstance(Locale.US);

        // getJSONObject and getInt throw when a key is missing, which lands in the catch in load.
        JSONObject totals = data.getJSONObject("totals");
        ((TextView) findViewById(R.id.cardProducts)).setText(String.valueOf(totals.getInt("products")));
        ((TextView) findViewById(R.id.cardValue)).setText(
                Money.currencyCode(this) + " " + money.format(totals.getDouble("value")));

        TextView low = findViewById(R.id.cardLow);
        low.setText(String.valueOf(totals.getInt("low")));
        // A count above zero turns amber (low) or red (out); zero stays slate.
        low.setTextColor(totals.getInt("low") > 0 ? AMBER : getResources().getColor(R.color.brandSlate));
        TextView out = findViewById(R.id.cardOut);
        out.setText(String.valueOf(totals.getInt("out")));
        out.setTextColor(totals.getInt("out") > 0 ? RED : getResources().getColor(R.color.brandSlate));
        ((TextView) findViewById(R.id.lowLabel)).setText("Low (\u2264 " + data.optInt("low_at", 5) + ")");

        // One summary row per group: products, sold today and what's left.
        LinearLayout groups = findViewById(R.id.inventoryGroupsContainer);
        // Cleared first so a refresh does not stack a second set of group rows.
        groups.removeAllViews();
        // Groups are optional: with no array the heading is hidden and no rows are added.
        JSONArray g = data.optJSONArray("groups");
        findViewById(R.id.inventoryGroupsHeading).setVisibility(
                g != null && g.length() > 0 ? View.VISIBLE : View.GONE);
        for (int i = 0; g != null && i < g.length(); i++) {
            JSONObject grp = g.getJSONObject(i);
            // Red when nothing is left, including negative stock.
            final double left = grp.getDouble("remaining");
            final String groupLabel = grp.getString("label");
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(6), dp(8), dp(6), dp(8));
            row.setBackgroundResource(android.R.drawable.list_selector_background);
            TextView name = text(groupLabel + "  (" + grp.getInt("products") + ")   sold "
                    + qty(grp.getDouble("sold")) + " today", 14, false, getResources().getColor(R.color.brandSlate));
            row.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            row.addView(text(qty(left) + " left  \u203a", 16, true,
                    left <= 0 ? RED : getResources().getColor(R.color.brandSlate)));
            // renderList finds the row to highlight by comparing this tag with groupFilter.
            row.setTag(groupLabel);
            // Tap a group to filter the list to it, tap again to see everything
            row.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Tapping the active group clears the filter; tapping another switches to it.
                    groupFilter = groupLabel.equals(groupFilter) ? null : groupLabel;
                    renderList();
                }
            });
            groups.addView(row);
        }

        // Items are replaced but filter, search and groupFilter are kept, so a refresh is shown
        // through the same filters.
        items.clear();
        JSONArray arr = data.getJSONArray("items");
        for (int i = 0; i < arr.length(); i++) items.add(arr.getJSONObject(i));
        renderList();
    }

    /**
     * Rebuilds the list from scratch on each call and restyles the chips and group rows to match
     * the current filters.
     */
    private void renderList() {
        styleChip(filterAll, "all".equals(filter));
        styleChip(filterLow, "low".equals(filter));
        styleChip(filterOut, "out".equals(filter));

        listContainer.removeAllViews();

        // Group rows carry their label as tag; highlight the one being filtered on.
        LinearLayout groups = findViewById(R.id.inventoryGroupsContainer);
        for (int i = 0; i < groups.getChildCount(); i++) {
            View row = groups.getChildAt(i);
            // With groupFilter null no row matches, since equals(null) is false, so every row is
            // cleared.
            row.setBackgroundColor(row.getTag() != null && row.getTag().equals(groupFilter)
                    ? 0xFFF1EBDD : 0x00000000);
        }

        // While a group filter is active, a banner names it and clears it when tapped.
        if (groupFilter != null) {
            TextView banner = text("Showing " + groupFilter
                    + " product by product  \u00b7  tap here to show all", 13, true,
                    getResources().getColor(R.color.brandAmber));
            banner.setPadding(0, dp(4), 0, dp(8));
            banner.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { groupFilter = null; renderList(); }
            });
            listContainer.addView(banner);
        }

        // Counts product rows only; the banner is not counted.
        int shown = 0;
        for (final JSONObject it : items) {
            String state = it.optString("state", "ok");
            // An item must pass the group, status and name checks in turn; items without a "group"
            // compare as "" and are hidden whenever a group filter is set.
            if (groupFilter != null && !groupFilter.equals(it.optString("group", ""))) continue;
            // A missing state counts as "ok".
            if ("low".equals(filter) && "ok".equals(state)) continue;
            if ("out".equals(filter) && !"out".equals(state)) continue;
            if (!search.isEmpty() && !it.optString("name").toLowerCase(Locale.US).contains(search)) continue;
            listContainer.addView(itemRow(it, state));
            shown++;
        }
        // The "no match" line shows only when there are items but none pass; an empty report
        // leaves the list blank.
        if (shown == 0 && !items.isEmpty()) {
            listContainer.addView(text("No products match.", 14, false, getResources().getColor(R.color.brandSubtitle)));
        }
    }

    private void styleChip(TextView chip, boolean active) {
        chip.setBackgroundResource(active ? R.drawable.dept_tab_active : R.drawable.dept_tab_inactive);
        chip.setTextColor(active ? Color.WHITE : getResources().getColor(R.color.brandSlate));
    }

    /**
     * Builds one tappable card: name and subtitle on the left taking the spare width, quantity and
     * state badge on the right.
     */
    private View itemRow(final JSONObject it, String state) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setBackgroundResource(R.drawable.card_tab);
        card.setPadding(dp(12), dp(10), dp(12), dp(10));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(6);
        card.setLayoutParams(lp);

        LinearLayout left = new LinearLayout(this);
        left.setOrientation(LinearLayout.VERTICAL);
        TextView name = text(it.optString("name"), 15, true, getResources().getColor(R.color.brandSlate));
        left.addView(name);
        // Subtitle prefers group, then category, then nothing; e.g. group null, category "Drinks",
        // sold_today 3, no count date gives "Drinks  ·  sold today 3  ·  never counted".
        String sub = (it.isNull("group") ? it.isNull("category") ? "" : it.optString("category") : it.optString("group"))
                + "  \u00b7  sold today " + qty(it.optDouble("sold_today", 0))
                + (it.isNull("last_count_date") ? "  \u00b7  never counted" : "  \u00b7  counted " + it.optString("last_count_date"));
        left.addView(text(sub, 12, false, getResources().getColor(R.color.brandSubtitle)));
        card.addView(left, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        // The quantity and badge share this colour: red for out, amber for low, slate otherwise.
        int color = "out".equals(state) ? RED : "low".equals(state) ? AMBER : getResources().getColor(R.color.brandSlate);
        LinearLayout right = new LinearLayout(this);
        right.setOrientation(LinearLayout.VERTICAL);
        right.setGravity(Gravity.END);
        right.addView(text(qty(it.optDouble("current", 0)) + " " + it.optString("base_unit", ""), 18, true, color));
        // Any state other than "ok" or "out" is labelled LOW.
        if (!"ok".equals(state)) right.addView(text("out".equals(state) ? "OUT OF STOCK" : "LOW", 11, true, color));
        card.addView(right);

        card.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { showDetail(it); }
        });
        return card;
    }

    /**
     * Builds a plain-text summary and shows it in a dialog; the count and value lines appear only
     * when the server sent non-null fields.
     */
    private void showDetail(JSONObject it) {
        NumberFormat money = NumberFormat.getIntegerInstance(Locale.US);
        String unit = it.optString("base_unit", "");
        StringBuilder sb = new StringBuilder();
        sb.append("In stock now: ").append(qty(it.optDouble("current", 0))).append(" ").append(unit).append("\n");
        sb.append("Sold today: ").append(qty(it.optDouble("sold_today", 0))).append("\n");
        if (!it.isNull("last_count_date")) {
            sb.append("Last physical count: ").append(qty(it.optDouble("last_count_qty", 0)))
              .append(" on ").append(it.optString("last_count_date")).append("\n");
        } else {
            sb.append("Never physically counted\n");
        }
        if (!it.isNull("value")) {
            sb.append("Stock value at cost: ").append(Money.currencyCode(this)).append(" ")
              .append(money.format(it.optDouble("value", 0))).append("\n");
        }
        if (!it.isNull("group")) sb.append("Counts towards: ").append(it.optString("group")).append("\n");
        sb.append("\nRecord deliveries and counts on the Stock screen. The full 30-day history is on the web Inventory page.");
        // Glyphs.Dialog runs the title, message and button text through Glyphs.fix and watches the
        // dialog's window once it is shown.
        new Glyphs.Dialog(this)
                .setTitle(it.optString("name"))
                .setMessage(sb.toString())
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Size is in sp; bold only changes the typeface style.
     */
    private TextView text(String s, int sp, boolean bold, int color) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        if (bold) t.setTypeface(null, android.graphics.Typeface.BOLD);
        return t;
    }

    /**
     * Whole numbers print without decimals and the rest with two: 4.0 gives "4", 2.5 gives "2.50",
     * 1.333 gives "1.33".
     */
    private static String qty(double q) {
        return q == Math.rint(q) ? String.valueOf((long) q) : String.format(Locale.US, "%.2f", q);
    }
    /**
     * Scales by screen density and truncates, e.g. 10 at density 2.75 gives 27.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density); }
}
