/*
 * Lists the online orders waiting in the hub and lets a staff member claim one, then opens the
 * local tab that results. onCreate sends users with no login or no tab access elsewhere before any
 * view exists. onResume and the refresh button both call load, which fetches on a worker thread
 * and rebuilds the card list on the UI thread. orderCard builds each card from one JSON order. Its
 * Claim button posts to the same hub endpoint, then polls the local database until a tab sync has
 * produced the matching tab, with the claiming flag letting only one claim run at a time.
 */
package com.briralor.cashier;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.briralor.cashier.db.CashierDbHelper;
import com.briralor.cashier.sync.ActivityLogger;
import com.briralor.cashier.sync.Prefs;
import com.briralor.cashier.sync.SyncManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Online orders waiting in the hub show here until someone claims one. Claiming
// turns the order into an open tab on this device.
public class OrderRequestsActivity extends SidebarActivity {

    /**
     * Format of the hub's ordered_at value, which shownTime parses and then reformats with
     * SHOWN_TIME. Both formatters are static and shared, and are used only from orderCard, which
     * runs on the UI thread.
     */
    private static final SimpleDateFormat SQL_TIME =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    private static final SimpleDateFormat SHOWN_TIME =
            new SimpleDateFormat("d MMM, HH:mm", Locale.US);

    private Prefs prefs;
    private TextView statusText;
    private LinearLayout container;
    /**
     * True while a claim request and its local-tab polling are running. It blocks a Claim tap on
     * any card, and the UI thread clears it once the outcome is handled.
     */
    private boolean claiming;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = new Prefs(this);

        // -1 means nobody is logged in. The activity finishes before setContentView, so statusText
        // stays null, and onResume checks for that.
        if (prefs.getLoggedInUserId() == -1) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        // Roles without tab access go to the home screen that Permissions.homeActivityFor picks
        // for them.
        if (!Permissions.canAccessTabs(prefs.getLoggedInUserRole())) {
            startActivity(new Intent(this, Permissions.homeActivityFor(prefs.getLoggedInUserRole())));
            finish();
            return;
        }

        setContentView(R.layout.activity_order_requests);

        statusText = findViewById(R.id.ordersStatus);
        container  = findViewById(R.id.ordersContainer);

        findViewById(R.id.ordersRefreshButton).setOnClickListener(v -> load());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so this does the first load. The guards skip it
        // when onCreate returned early (statusText was never set) or when nobody is logged in any
        // more.
        if (prefs != null && prefs.getLoggedInUserId() != -1 && statusText != null) load();
    }

    private void load() {
        statusText.setText("Loading...");
        Map<String, String> params = new HashMap<>();
        // hubGet returns its result synchronously, so it runs on a worker thread, and views are
        // touched only inside runOnUiThread.
        params.put("performed_by", String.valueOf(prefs.getLoggedInUserId()));

        new Thread(() -> {
            SyncManager.ReportResult r =
                    SyncManager.hubGet(this, "hub_order_requests.php", params);
            runOnUiThread(() -> {
                // The activity may have closed while the request ran; in that case no views are
                // updated.
                if (isFinishing()) return;
                if (!r.ok) {
                    container.removeAllViews();
                    statusText.setText(r.error + " Online orders need a connection.");
                    return;
                }
                JSONArray orders = r.data.optJSONArray("orders");
                int count = orders != null ? orders.length() : 0;
                // Every successful load stores the waiting count in Prefs, and the count is 0 when
                // the orders array is missing.
                prefs.setPendingOnlineOrders(count);

                statusText.setText(count == 0
                        ? "No online orders waiting right now."
                        : count + " order" + (count == 1 ? "" : "s") + " waiting.");

                container.removeAllViews();
                for (int i = 0; i < count; i++) {
                    // Entries that are not JSON objects get no card, but they are still counted in
                    // the status text.
                    JSONObject order = orders.optJSONObject(i);
                    if (order != null) container.addView(orderCard(order));
                }
            });
        }).start();
    }

    private View orderCard(final JSONObject order) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.card_tab);
        card.setPadding(dp(16), dp(14), dp(16), dp(14));
        LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cardLp.bottomMargin = dp(12);
        card.setLayoutParams(cardLp);

        String fulfillment = order.optString("fulfillment");
        // Any fulfillment other than exactly "pickup", including a missing one, is treated as
        // delivery for both the tag and the note label.
        boolean pickup = "pickup".equals(fulfillment);

        // Head: customer name + fulfillment tag.
        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView name = text(textOr(order, "customer_name", "Unnamed customer"), 17, R.color.brandSlate, true);
        head.addView(name, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        head.addView(text(pickup ? "\uD83C\uDFC3 Pickup" : "\uD83D\uDEB4 Delivery", 14, R.color.brandAmber, true));
        card.addView(head);

        // Tappable phone opens the dialer.
        String phone = textOr(order, "customer_phone", "");
        if (!phone.isEmpty()) {
            TextView phoneView = text("\uD83D\uDCDE " + phone, 14, R.color.brandSubtitle, false);
            phoneView.setPadding(0, dp(2), 0, dp(2));
            // Spaces are stripped before the tel: URI is built, so "12 34" dials "1234".
            phoneView.setOnClickListener(v -> open(Uri.parse("tel:" + phone.replace(" ", ""))));
            card.addView(phoneView);
        }

        // Items.
        JSONArray items = order.optJSONArray("items");
        StringBuilder itemLines = new StringBuilder();
        // Each object item becomes one "qty × name" line, and lines are joined with newlines. qty
        // defaults to 1, so an item with only a name shows as "1 × name". A missing items array
        // leaves the view empty.
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            if (it == null) continue;
            if (itemLines.length() > 0) itemLines.append("\n");
            itemLines.append(qty(it.optDouble("qty", 1))).append(" \u00d7 ").append(it.optString("name"));
        }
        TextView itemsView = text(itemLines.toString(), 15, R.color.brandSlate, false);
        itemsView.setPadding(0, dp(8), 0, dp(8));
        card.addView(itemsView);

        // The customer's note (delivery address or pickup note).
        String notes = textOr(order, "notes", "");
        if (!notes.isEmpty()) {
            card.addView(text((pickup ? "Note: " : "Address: ") + notes, 14, R.color.brandSubtitle, false));
        }

        // Map / location, when the customer shared one.
        String mapUrl = textOr(order, "map_url", "");
        if (!mapUrl.isEmpty()) {
            // isNull is true for an absent or JSON-null distance_km, which gives the generic text.
            // Otherwise the raw double is shown, so 2.5 gives "2.5 km away".
            String distance = order.isNull("distance_km")
                    ? "Customer shared their location"
                    : order.optDouble("distance_km") + " km away";
            TextView mapRow = text("\uD83D\uDCCD " + distance + "  \u00B7  \uD83E\uDDED Open map",
                    14, R.color.brandAmber, false);
            mapRow.setPadding(0, dp(4), 0, dp(4));
            mapRow.setOnClickListener(v -> open(Uri.parse(mapUrl)));
            card.addView(mapRow);
        }

        // Foot: total, pay mode and order time, and the claim button.
        LinearLayout foot = new LinearLayout(this);
        foot.setGravity(Gravity.CENTER_VERTICAL);
        foot.setPadding(0, dp(10), 0, 0);

        LinearLayout left = new LinearLayout(this);
        left.setOrientation(LinearLayout.VERTICAL);
        left.addView(text(Money.format(this, order.optDouble("total", 0)), 18, R.color.brandSlate, true));
        String payMode = textOr(order, "pay_mode", "");
        left.addView(text((payMode.isEmpty() ? "" : "Wants to pay: " + payMode + "  \u00B7  ")
                + shownTime(order.optString("ordered_at")), 13, R.color.brandSubtitle, false));
        foot.addView(left, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        // Created with zero default style attributes, so the look comes from the background,
        // padding and colours set below. Clearing the state list animator removes the press
        // animation.
        Button claim = new Button(this, null, 0, 0);
        claim.setText("Claim");
        claim.setAllCaps(false);
        claim.setTextSize(16);
        claim.setTextColor(0xFFFFFFFF);
        claim.setBackgroundResource(R.drawable.button_primary);
        claim.setStateListAnimator(null);
        claim.setPadding(dp(24), 0, dp(24), 0);
        // Passes the hub's tab_id (0 when missing) and this button, so claim can disable and
        // relabel it.
        claim.setOnClickListener(v -> claim(order.optLong("tab_id"), claim));
        foot.addView(claim, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, dp(48)));
        card.addView(foot);

        return card;
    }

    // After a successful claim the local tab shows up once a tab sync has run,
    // so we wait for it and land the user straight in the tab.
    private void claim(final long cloudTabId, final Button button) {
        // The flag is set on the UI thread before the worker starts, so a quick second tap on any
        // card returns here.
        if (claiming) return;
        claiming = true;
        button.setEnabled(false);
        button.setText("Claiming...");

        new Thread(() -> {
            SyncManager.ReportResult r = null;
            try {
                JSONObject data = new JSONObject();
                data.put("action", "claim");
                data.put("tab_id", cloudTabId);
                data.put("performed_by", prefs.getLoggedInUserId());
                // If building the body throws JSONException, r stays null, and that is reported
                // below as a generic failure.
                r = SyncManager.hubPost(this, "hub_order_requests.php", data);
            } catch (JSONException ignored) {
            }

            Long localTabId = null;
            if (r != null && r.ok) {
                SQLiteDatabase db = new CashierDbHelper(this).getReadableDatabase();
                // Poll the local DB for up to ~10s while nudging tab syncs.
                for (int i = 0; i < 10 && localTabId == null; i++) {
                    // Each round asks for a tab sync, waits one second, then looks up the local
                    // tab mapped to the cloud id. After 10 misses localTabId stays null, and the
                    // UI falls back to a message and a reload.
                    SyncManager.triggerTabsSync(getApplicationContext());
                    try { Thread.sleep(1000); } catch (InterruptedException ignored) { }
                    localTabId = SyncManager.localTabIdFor(db, cloudTabId);
                }
            }

            final SyncManager.ReportResult result = r;
            final Long opened = localTabId;
            runOnUiThread(() -> {
                // Cleared before the finishing check so the flag is reset even when the activity
                // is closing.
                claiming = false;
                if (isFinishing()) return;
                if (result != null && result.ok) {
                    ActivityLogger.log(null, "order_claimed", "Claimed online order #" + cloudTabId);
                    if (opened != null) {
                        Toast.makeText(this, "Order claimed - it's now your tab.", Toast.LENGTH_LONG).show();
                        Intent i = new Intent(this, TabDetailActivity.class);
                        // TabDetailActivity receives the local tab id, not the hub's id.
                        i.putExtra("tab_id", opened.longValue());
                        startActivity(i);
                    } else {
                        Toast.makeText(this, "Order claimed. It will appear under Tabs after the next sync.",
                                Toast.LENGTH_LONG).show();
                        load();
                    }
                } else {
                    // A null result means the request body could not be built. Otherwise the hub's
                    // error text is shown. In both cases the list is reloaded from the hub.
                    new Glyphs.Dialog(this)
                            .setTitle("Not claimed")
                            .setMessage(result == null ? "Something went wrong - try again." : result.error)
                            .setPositiveButton("OK", null)
                            .show();
                    load();
                }
            });
        }).start();
    }

    private void open(Uri uri) {
        try {
            // ACTION_VIEW serves both tel: and map URLs. When no app handles the URI, the
            // exception is turned into a short toast.
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception e) {
            Toast.makeText(this, "No app on this device can open that.", Toast.LENGTH_SHORT).show();
        }
    }

    private TextView text(String value, int sp, int colorRes, boolean bold) {
        TextView t = new TextView(this);
        t.setText(value);
        t.setTextSize(sp);
        t.setTextColor(getResources().getColor(colorRes));
        if (bold) t.setTypeface(null, android.graphics.Typeface.BOLD);
        return t;
    }

    private static String textOr(JSONObject o, String key, String fallback) {
        // Returns the trimmed value, or fallback when the key is absent, JSON null or only
        // whitespace; for example "  x " gives "x".
        return o.isNull(key) || o.optString(key).trim().isEmpty()
                ? fallback : o.optString(key).trim();
    }

    private static String qty(double qty) {
        // Whole quantities print without a decimal, so 2.0 shows as "2", while 1.5 stays "1.5".
        return qty == Math.floor(qty) ? String.valueOf((long) qty) : String.valueOf(qty);
    }

    private static String shownTime(String sqlTime) {
        try {
            // A missing ordered_at reaches here as an empty string from optString, fails to parse,
            // and is shown unchanged.
            return SHOWN_TIME.format(SQL_TIME.parse(sqlTime));
        } catch (ParseException e) {
            return sqlTime;
        }
    }

    private int dp(int value) {
        // Converts dp to pixels with truncation; for example 16 at density 2.0 gives 32.
        return (int) (value * getResources().getDisplayMetrics().density);
    }
}
