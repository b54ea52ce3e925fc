/*
 * Shows the cashier's closed bills in a grid under date chips, and a separate credit ledger of
 * unpaid bills where a payment can be received. A chip tap or onResume calls loadClosedTabs, which
 * reads this device's SQLite tabs and renders them at once. It then fetches the hub report on a
 * worker thread and merges it in on the UI thread; the Unpaid chip sends the load to loadUnpaid
 * instead. Both paths bump loadGeneration so that late replies for an older choice are dropped.
 * Both also rebuild tabRefs (and unpaid) in grid order for the click listener. A payment on a bill
 * with a cloud id is posted to the hub first and mirrored locally; any other bill is recorded
 * locally and the background sync carries it to the hub.
 */
package com.briralor.cashier;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.InputType;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.briralor.cashier.db.CashierDbHelper;
import com.briralor.cashier.db.CashierRepository;
import com.briralor.cashier.sync.Prefs;
import com.briralor.cashier.sync.SyncManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only the two report fetches and the hub post run off the UI thread; they hand their results back
 * through runOnUiThread, so every field here is read and written on the UI thread.
 */
public class ClosedTabsActivity extends SidebarActivity {

    /**
     * Used as the SQL LIMIT of both local queries and as the cut-off after cloud rows are merged,
     * so a list never shows more than 300 rows.
     */
    private static final int MAX_TABS = 300;
    /**
     * The stored format of closed_at, parsed for display and for an unpaid bill's age; these
     * shared static formats are only used from the UI thread in this class.
     */
    private static final SimpleDateFormat SQL_DATETIME =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    /**
     * Output of the day bound; its fixed-width, year-first form sorts lexically in date order,
     * which mergeCloudTabs relies on when it compares strings.
     */
    private static final SimpleDateFormat SQL_DATE =
            new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private static final SimpleDateFormat DISPLAY_DATE =
            new SimpleDateFormat("dd MMM, HH:mm", Locale.US);
    private static final SimpleDateFormat CHIP_DATE =
            new SimpleDateFormat("EEE d MMM", Locale.US);

    /**
     * Chip tags; activeChip holds one of them and markChip matches it against each chip view's
     * tag.
     */
    private static final String CHIP_TODAY = "today", CHIP_YESTERDAY = "yesterday",
            CHIP_WEEK = "week", CHIP_PICK = "pick", CHIP_UNPAID = "unpaid";
    /** Date filters on the closed list; a picked date is always a single day, never a range. */
    private LinearLayout dateChips;
    /**
     * pickChip is kept so its label can show a chosen day or be reset to the prompt.
     */
    private TextView pickChip, receiptsSummary;

    /**
     * onCreate's selectPreset fills fromDate and toDate for this default before the first load.
     */
    private String activeChip = CHIP_TODAY;
    /**
     * Always set together by selectPreset or pickDate; the unpaid view ignores them, and they keep
     * the last date choice.
     */
    private String fromDate, toDate;   // SQL yyyy-MM-dd, inclusive

    private ListView tabsGrid;
    private TextView emptyText;

    /**
     * Source of the logged-in user id, role and tenant id used by every query and payment here.
     */
    private Prefs prefs;

    /** Bumped on each load so a slow network fetch can't paint over an answer to a question already changed. */
    private int loadGeneration;

    /** Parallel to the grid items: whether each row's id is a local or a cloud tab id. */
    private static class TabRef {
        boolean isLocal;
        long id;
    }

    /**
     * Rebuilt by render and renderUnpaid in the same order as the adapter's items, so a click
     * position indexes straight into it.
     */
    private final List<TabRef> tabRefs = new ArrayList<>();

    /** A grid row with its raw closed_at kept aside as the sort key. */
    private static class Entry {
        TabRef ref;
        TabGridAdapter.Item item;
        /**
         * The raw string is the sort key because item.time holds the reformatted display text,
         * which does not sort chronologically.
         */
        String closedAt;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new Prefs(this);

        // Both guards run before setContentView: finish() plus return keeps the rest of onCreate
        // from touching views that were never inflated.
        if (prefs.getLoggedInUserId() == -1) {
            startActivity(new Intent(this, LoginActivity.class));
            finish(); return;
        }
        if (!Permissions.canAccessTabs(prefs.getLoggedInUserRole())) {
            startActivity(new Intent(this, Permissions.homeActivityFor(prefs.getLoggedInUserRole())));
            finish(); return;
        }

        setContentView(R.layout.activity_closed_tabs);

        tabsGrid = findViewById(R.id.closedTabsGrid);
        emptyText = findViewById(R.id.emptyText);

        /* No staff column on closed bills; the time column shows when the bill was closed */
        findViewById(R.id.headerStaff).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.headerTime)).setText("Closed");

        receiptsSummary = findViewById(R.id.receiptsSummary);
        dateChips = findViewById(R.id.dateChips);
        // Chips are added in display order.
        addChip(CHIP_TODAY, "Today");
        addChip(CHIP_YESTERDAY, "Yesterday");
        addChip(CHIP_WEEK, "Last 7 days");
        pickChip = addChip(CHIP_PICK, "Pick a date…");
        addChip(CHIP_UNPAID, "⏳ Unpaid (on credit)");
        // Sets only the range and the highlight; the first load comes from onResume, which follows
        // onCreate.
        selectPreset(CHIP_TODAY);

        // Both modes share the grid, so activeChip decides which parallel list, unpaid or tabRefs,
        // the position indexes.
        tabsGrid.setOnItemClickListener((parent, view, position, id) -> {
            if (CHIP_UNPAID.equals(activeChip)) {
                showUnpaidActions(unpaid.get(position));
                return;
            }
            TabRef ref = tabRefs.get(position);
            Intent i = new Intent(ClosedTabsActivity.this, ReceiptActivity.class);
            // The extra's key tells ReceiptActivity which id space the id belongs to.
            if (ref.isLocal) i.putExtra("tab_id", ref.id);
            else i.putExtra("cloud_tab_id", ref.id);
            startActivity(i);
        });
    }

    @Override protected void onResume() {
        super.onResume();
        // Reloading on each resume picks up bills closed or paid while another screen was in
        // front.
        loadClosedTabs();
    }

    /**
     * Builds a padded TextView tagged with its key. Tapping the pick chip opens the date dialog
     * and loads only once a day is chosen; any other chip applies its preset and reloads at once.
     */
    private TextView addChip(String key, String label) {
        TextView chip = new TextView(this);
        chip.setText(label);
        chip.setTag(key);
        chip.setTextSize(14);
        // dp scales by screen density, e.g. 16 becomes 32 pixels at density 2.0.
        int px = dp(16);
        int vPx = dp(9);
        chip.setPadding(px, vPx, px, vPx);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMarginEnd(dp(8));
        chip.setLayoutParams(lp);
        chip.setOnClickListener(v -> {
            if (CHIP_PICK.equals(key)) pickDate();
            else { selectPreset(key); loadClosedTabs(); }
        });
        dateChips.addView(chip);
        return chip;
    }

    /**
     * Derives the inclusive range from the business day. Yesterday is one day, week runs from six
     * days back to today (seven days in all), and any other key gives today. Unpaid leaves the
     * range untouched. Every path resets the pick chip's label because a preset replaces a picked
     * day.
     */
    private void selectPreset(String key) {
        if (CHIP_UNPAID.equals(key)) { pickChip.setText("Pick a date…"); markChip(key); return; }
        Calendar cal = BusinessDay.todayCalendar(this);
        String today = SQL_DATE.format(cal.getTime());
        if (CHIP_YESTERDAY.equals(key)) {
            // Calendar.add rolls the month and year, so on the first of a month this gives the
            // previous month's last day.
            cal.add(Calendar.DAY_OF_MONTH, -1);
            fromDate = toDate = SQL_DATE.format(cal.getTime());
        } else if (CHIP_WEEK.equals(key)) {
            toDate = today;
            cal.add(Calendar.DAY_OF_MONTH, -6);
            fromDate = SQL_DATE.format(cal.getTime());
        } else { toDate = fromDate = today; }
        pickChip.setText("Pick a date…");
        markChip(key);
    }

    /**
     * Opens on the current fromDate, or on today if that does not parse, and caps the picker at
     * now so future days can't be chosen. A picked day sets both bounds, relabels the chip with
     * that day and reloads.
     */
    private void pickDate() {
        Calendar cal = Calendar.getInstance();
        try { cal.setTime(SQL_DATE.parse(fromDate)); } catch (ParseException ignored) {}
        DatePickerDialog dialog = new DatePickerDialog(this, (view, y, m, d) -> {
            Calendar picked = Calendar.getInstance();
            // picked keeps the current time-of-day fields, but only its date part is formatted, so
            // they have no effect.
            picked.set(y, m, d);
            fromDate = toDate = SQL_DATE.format(picked.getTime());
            pickChip.setText(CHIP_DATE.format(picked.getTime()));
            markChip(CHIP_PICK);
            loadClosedTabs();
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        dialog.show();
    }

    /**
     * Records the active key and restyles every chip, so only the chip whose tag equals key looks
     * selected.
     */
    private void markChip(String key) {
        activeChip = key;
        for (int i = 0; i < dateChips.getChildCount(); i++) {
            TextView chip = (TextView) dateChips.getChildAt(i);
            boolean active = key.equals(chip.getTag());
            chip.setBackgroundResource(active ? R.drawable.dept_tab_active : R.drawable.dept_tab_inactive);
            chip.setTextColor(active
                    ? 0xFFFFFFFF : getResources().getColor(R.color.brandSlate));
        }
    }
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density); }

    /**
     * Keeps closed bills with a positive total that are either complimented or paid to within
     * 0.01; e.g. a total of 1000 with 999.995 paid qualifies. The generation is taken before
     * anything is read, so a chip change during the fetch voids this load.
     */
    private void loadClosedTabs() {
        if (CHIP_UNPAID.equals(activeChip)) { loadUnpaid(); return; }
        final int gen = ++loadGeneration;
        /* This tablet's own closed bills paint instantly and stay readable
         * offline; the hub's list is merged in afterwards rather than shown
         * instead of the local one. */
        final List<Entry> local = new ArrayList<>();
        final Set<Long> mirrored = new HashSet<>();
        SQLiteDatabase db = new CashierDbHelper(this).getReadableDatabase();
        Cursor c = db.rawQuery(
                "SELECT id, table_number, total_amount, closed_at FROM tabs"
                        + " WHERE tenant_id = ? AND status = 'closed' AND total_amount > 0"
                        /* A receipt shows a bill only when it is settled or was complimented */
                        + " AND (complimentary_reason IS NOT NULL"
                        + " OR total_amount - COALESCE((SELECT SUM(p.amount) FROM payments p WHERE p.tab_id = tabs.id), 0) <= 0.01)"
                        + " AND " + BusinessDay.sqlDate(this, "closed_at") + " BETWEEN ? AND ?"
                        + " ORDER BY closed_at DESC LIMIT " + MAX_TABS,
                new String[]{String.valueOf(prefs.getLoggedInTenantId()), fromDate, toDate});
        try {
            while (c.moveToNext()) {
                long id = c.getLong(0);
                String closedAt = c.getString(3);
                local.add(buildEntry(true, id, c.getString(1), c.getDouble(2), closedAt));
                // Each synced local bill records its cloud id, so the hub's copy of the same bill
                // is skipped in the merge rather than listed twice.
                Long cloudId = lookupCloudId(db, id);
                if (cloudId != null) mirrored.add(cloudId);
            }
        } finally { c.close(); }

        render(local);   // offline-first: this tablet's own bills, instantly

        // The local list and the mirrored set are not touched again here, so the merge can read
        // them later without a copy.
        mergeCloudTabs(local, mirrored, gen);
    }

    /**
     * Returns a cloud id only for a sync_state row marked synced that has a non-null cloud_id; a
     * bill with no such row yields null, which both merges treat as not yet on the hub.
     */
    private Long lookupCloudId(SQLiteDatabase db, long localTabId) {
        Cursor m = db.rawQuery("SELECT cloud_id FROM sync_state"
                        + " WHERE local_table = 'tabs' AND local_id = ? AND status = 'synced'",
                new String[]{String.valueOf(localTabId)});
        try { return m.moveToFirst() && !m.isNull(0) ? m.getLong(0) : null; }
        finally { m.close(); }
    }

    /**
     * Merge in the hub's list: bills rung up on other devices, which this
     * device's own history wouldn't otherwise hold. Cloud tabs already
     * mirrored locally are skipped.
     */
    private void mergeCloudTabs(final List<Entry> localEntries,
                                final Set<Long> mirroredCloudIds,
                                final int gen) {
        // The bounds are copied now because a chip tap can change the fields before the fetch
        // returns, and the range filter must use the dates that were asked for.
        final String from = fromDate, to = toDate;
        new Thread(() -> {
            SyncManager.ReportResult result = SyncManager.fetchReport(
                    this, "closed_tabs", from, to);
            if (!result.ok) return;   // local list is already on screen
            runOnUiThread(() -> {
                // Drops the reply if a newer load started or the screen is closing, so a slow
                // fetch for an old range cannot replace the current list.
                if (gen != loadGeneration || isFinishing()) return;
                try {
                    JSONArray tabs = result.data.getJSONArray("tabs");
                    List<Entry> merged = new ArrayList<>(localEntries);
                    for (int i = 0; i < tabs.length(); i++) {
                        JSONObject t = tabs.getJSONObject(i);
                        long cloudId = t.getLong("id");
                        if (mirroredCloudIds.contains(cloudId)) continue;
                        String table = t.isNull("table_number") ? null : t.getString("table_number");
                        String closedAt = t.isNull("closed_at") ? null : t.getString("closed_at");
                        // Rows without closed_at are skipped, which also keeps every closedAt in
                        // merged non-null for the comparator.
                        if (closedAt == null) continue;
                        // The business day of closed_at (its first ten characters when it doesn't
                        // parse), compared as strings against the inclusive bounds; rows outside the
                        // range are dropped even if the hub returned them.
                        String day = BusinessDay.dayOf(this, closedAt);
                        if (day == null) day = closedAt.length() >= 10 ? closedAt.substring(0, 10) : closedAt;
                        if (day.compareTo(from) < 0 || day.compareTo(to) > 0) continue;
                        /* Zero-total bills are left out, as the local list does */
                        if (t.getDouble("total_amount") <= 0.0) continue;
                        merged.add(buildEntry(false, cloudId, table, t.getDouble("total_amount"), closedAt));
                    }
                    // String order is date order here because both sources use a fixed-width,
                    // year-first format; Collections.sort is stable, so equal keys keep their
                    // relative order.
                    java.util.Collections.sort(merged, new java.util.Comparator<Entry>() {
                        @Override public int compare(Entry a, Entry b) {
                            return b.closedAt.compareTo(a.closedAt);   // newest first
                        }
                    });
                    // Trimming after the sort keeps the newest rows across both sources; e.g. 280
                    // local rows plus 50 cloud rows show as 300.
                    if (merged.size() > MAX_TABS) merged = merged.subList(0, MAX_TABS);
                    render(merged);
                } catch (JSONException ignored) {}
            });
        }).start();
    }

    /* ─── Unpaid bills: the credit ledger ──────────────────────────── */

    private static class UnpaidBill {
        /**
         * Either id may be null: a bill only on this device has no cloudId, and a cloud bill with
         * no synced mirror has no localId.
         */
        Long localId, cloudId;
        String customer, table, closedAt;
        double balance;
        int days; boolean overdue;
    }

    /**
     * Filled by renderUnpaid in grid order; in unpaid mode the click handler indexes it by
     * position.
     */
    private final List<UnpaidBill> unpaid = new ArrayList<>();

    /**
     * The shop's money-owed list: the cached report is shown first, then
     * replaced by a fresh fetch. Tapping an unpaid bill lets the cashier
     * receive a payment against it.
     */
    private void loadUnpaid() {
        // Paints the best list at hand first: the cached hub report merged with local bills, or
        // local bills alone when there is no cache or it won't parse, flagged as the tablet's
        // copy. The fresh fetch then replaces it only if it is still current and succeeded, and
        // its fromCache flag sets the label.
        final int gen = ++loadGeneration;
        final List<UnpaidBill> local = localUnpaid();

        JSONObject cached = SyncManager.cachedReport(this, "unpaid");
        List<UnpaidBill> first = cached != null ? mergeUnpaid(cached, local) : null;
        renderUnpaid(first != null ? first : local, true);

        new Thread(() -> {
            // The unpaid report is fetched with no date bounds, so the date chips never filter it.
            SyncManager.ReportResult result = SyncManager.fetchReport(this, "unpaid", null, null);
            runOnUiThread(() -> {
                if (gen != loadGeneration || isFinishing()) return;
                if (!result.ok) return;   // the offline list is already on screen
                List<UnpaidBill> merged = mergeUnpaid(result.data, local);
                if (merged != null) renderUnpaid(merged, result.fromCache);
            });
        }).start();
    }

    /**
     * Cloud unpaid bills, corrected by the payments this device holds for
     * them. Bills with no local mirror pass through unchanged, and this
     * device's own bills that have not synced yet are appended.
     */
    private List<UnpaidBill> mergeUnpaid(JSONObject data, List<UnpaidBill> local) {
        // For each hub bill the local mirror is found; when this device holds payments on it, the
        // lower balance wins, e.g. hub 500 and local 300 shows 300. A local balance of 0.01 or
        // less drops the bill. Returns null on malformed JSON so callers keep their current list.
        try {
            JSONArray bills = data.getJSONArray("bills");
            SQLiteDatabase db = new CashierDbHelper(this).getReadableDatabase();
            List<UnpaidBill> merged = new ArrayList<>();
            for (int i = 0; i < bills.length(); i++) {
                JSONObject o = bills.getJSONObject(i);
                UnpaidBill b = new UnpaidBill();
                b.cloudId = o.getLong("tab_id");
                b.localId = localIdFor(db, b.cloudId);
                b.customer = o.isNull("customer") ? null : o.getString("customer");
                b.table = o.isNull("table") ? null : o.getString("table");
                // These optional fields default to an empty string, 0 or false when missing,
                // whereas a missing tab_id or balance fails the whole merge.
                b.closedAt = o.optString("closed_at");
                b.days = o.optInt("days");
                b.overdue = o.optBoolean("overdue");
                b.balance = o.getDouble("balance");
                /* Correct only down to what THIS device holds - a bill with
                 * no local payments keeps the cloud's figure. */
                if (b.localId != null && CashierRepository.tabPaidTotal(db, b.localId) > 0) {
                    double localBalance = localTabBalance(db, b.localId);
                    if (localBalance <= 0.01) continue;   // settled here - local truth wins
                    b.balance = Math.min(b.balance, localBalance);
                }
                merged.add(b);
            }
            /* This device's own bills the hub doesn't know about yet (not yet
             * synced up): appended, never silently forgotten. */
            for (UnpaidBill b : local) {
                // A local bill with a synced cloud id is taken to be in the hub list already; only
                // bills without one are appended.
                Long cloud = lookupCloudId(db, b.localId);
                if (cloud == null) merged.add(b);
            }
            return merged;
        } catch (JSONException e) { return null; }
    }

    /**
     * Balance is total minus paid, rounded to cents, e.g. 1000 - 333.333 = 666.667 gives 666.67. A
     * missing row gives Double.MAX_VALUE, which leaves the hub's figure through Math.min and never
     * passes the 0.01 settled check.
     */
    private double localTabBalance(SQLiteDatabase db, long localTabId) {
        Cursor c = db.rawQuery("SELECT total_amount FROM tabs WHERE id = ?",
                new String[]{String.valueOf(localTabId)});
        try {
            if (!c.moveToFirst()) return Double.MAX_VALUE;
            return Math.round((c.getDouble(0)
                    - CashierRepository.tabPaidTotal(db, localTabId)) * 100) / 100.0;
        } finally { c.close(); }
    }

    /** This device's own unpaid bills, oldest first, at most MAX_TABS. */
    private List<UnpaidBill> localUnpaid() {
        List<UnpaidBill> out = new ArrayList<>();
        SQLiteDatabase db = new CashierDbHelper(this).getReadableDatabase();
        Cursor c = db.rawQuery(
                "SELECT t.id, t.table_number, t.closed_at,"
                        + " t.total_amount - COALESCE((SELECT SUM(p.amount) FROM payments p"
                        + "   WHERE p.tab_id = t.id), 0) AS bal, cu.name"
                        + " FROM tabs t LEFT JOIN customers cu ON cu.id = t.customer_id"
                        + " WHERE t.tenant_id = ? AND t.status = 'closed'"
                        + " AND t.complimentary_reason IS NULL AND t.total_amount > 0"
                        + " AND t.total_amount - COALESCE((SELECT SUM(p.amount) FROM payments p"
                        + "   WHERE p.tab_id = t.id), 0) > 0.01"
                        + " ORDER BY t.closed_at LIMIT " + MAX_TABS,
                new String[]{String.valueOf(prefs.getLoggedInTenantId())});
        try {
            while (c.moveToNext()) {
                UnpaidBill b = new UnpaidBill();
                b.localId = c.getLong(0);
                b.table = c.getString(1);
                b.closedAt = c.getString(2);
                b.balance = c.getDouble(3);
                b.customer = c.getString(4);
                /* Age in whole days by this device's clock; overdue from 7 days */
                try {
                    Date closed = SQL_DATETIME.parse(b.closedAt);
                    // Integer division truncates, so a bill closed six days and 23 hours ago is 6
                    // days old and not yet overdue; an unparseable closed_at gives 0.
                    b.days = (int) ((System.currentTimeMillis() - closed.getTime()) / DateUtils.DAY_IN_MILLIS);
                } catch (Exception e) { b.days = 0; }
                b.overdue = b.days >= 7;
                out.add(b);
            }
        } catch (Exception ignored) {
        } finally { c.close(); }
        return out;
    }

    /**
     * The reverse of lookupCloudId: the local tab id mirrored by a synced cloud tab, or null when
     * there is none.
     */
    private Long localIdFor(SQLiteDatabase db, long cloudId) {
        Cursor m = db.rawQuery("SELECT local_id FROM sync_state"
                        + " WHERE local_table = 'tabs' AND cloud_id = ? AND status = 'synced'",
                new String[]{String.valueOf(cloudId)});
        try { return m.moveToFirst() ? m.getLong(0) : null; }
        finally { m.close(); }
    }

    /**
     * Each row shows the cloud id when known, else the local id. The label prefers the customer
     * name, then the table, then Walk-in, with a warning mark when overdue. tabRefs is rebuilt
     * too, preferring the local id, so both lists line up with items.
     */
    private void renderUnpaid(List<UnpaidBill> bills, boolean offline) {
        unpaid.clear();
        unpaid.addAll(bills);
        tabRefs.clear();
        List<TabGridAdapter.Item> items = new ArrayList<>();
        double sum = 0;
        for (UnpaidBill b : bills) {
            TabGridAdapter.Item item = new TabGridAdapter.Item();
            item.id = b.cloudId != null ? b.cloudId : b.localId;
            item.number = "#" + item.id;
            String who = b.customer != null && !b.customer.isEmpty() ? b.customer
                    : (b.table != null && !b.table.isEmpty() ? "Table " + b.table : "Walk-in");
            item.table = (b.overdue ? "⚠ " : "") + who;
            item.total = b.balance;
            item.time = b.days + " day" + (b.days == 1 ? "" : "s") + " owing";
            items.add(item);
            TabRef ref = new TabRef();
            ref.isLocal = b.localId != null;
            ref.id = ref.isLocal ? b.localId : b.cloudId;
            tabRefs.add(ref);
            sum += b.balance;
        }
        // The total sums the shown balances; offline marks these figures as this tablet's copy
        // rather than a fresh hub answer.
        receiptsSummary.setText(items.size() + " unpaid bill" + (items.size() == 1 ? "" : "s")
                + " · owing " + Money.format(this, sum)
                + (offline ? "  (this tablet's copy)" : "")
                + "  ·  tap one to receive a payment");
        emptyText.setText("No unpaid bills - nothing owed. \uD83C\uDF89");
        emptyText.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        tabsGrid.setAdapter(new TabGridAdapter(this, items, false));
    }

    /** Tapping an unpaid bill: receive payment, or read the bill. */
    private void showUnpaidActions(UnpaidBill b) {
        // Item 0 opens the payment form; item 1 opens the receipt, by local id when there is one,
        // else by cloud id.
        new Glyphs.Dialog(this)
                .setTitle("#" + (b.cloudId != null ? b.cloudId : b.localId)
                        + "  ·  owes " + Money.format(this, b.balance))
                .setItems(new CharSequence[]{"💵 Receive payment", "🧾 View the bill"}, (d, w) -> {
                    if (w == 0) showReceivePayment(b);
                    else {
                        Intent i = new Intent(this, ReceiptActivity.class);
                        if (b.localId != null) i.putExtra("tab_id", b.localId);
                        else i.putExtra("cloud_tab_id", b.cloudId);
                        startActivity(i);
                    }
                })
                .setNegativeButton("Close", null)
                .show();
    }

    /** The payment modes money is received in at the counter, by the tenant's country, and their
     *  labels. */
    static String[][] counterModes(Context ctx) {
        /* momo on Uganda counters, mpesa on Kenya ones */
        String country = "UG";
        // Reads the first tenant row's country code; with no row or a null code the default stays,
        // so only KE selects the other mode list.
        Cursor ct = new CashierDbHelper(ctx).getReadableDatabase()
                .rawQuery("SELECT country_code FROM tenants LIMIT 1", null);
        try { if (ct.moveToFirst() && !ct.isNull(0)) country = ct.getString(0); }
        finally { ct.close(); }
        // modes and labels are parallel arrays, so the spinner position maps straight back to a
        // mode code.
        String[] modes = "KE".equals(country)
                ? new String[]{"cash", "mpesa", "airtel", "card"}
                : new String[]{"cash", "momo", "airtel", "card"};
        String[] labels = new String[modes.length];
        for (int i = 0; i < modes.length; i++) {
            labels[i] = "cash".equals(modes[i]) ? "Cash"
                    : "momo".equals(modes[i]) ? "MTN MoMo"
                    : "airtel".equals(modes[i]) ? "Airtel Money"
                    : "mpesa".equals(modes[i]) ? "M-Pesa" : "Card";
        }
        return new String[][]{modes, labels};
    }

    /** Form for receiving a payment against an unpaid bill. */
    private void showReceivePayment(UnpaidBill b) {
        String[][] modesAndLabels = counterModes(this);
        String[] modes = modesAndLabels[0];
        String[] labels = modesAndLabels[1];
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(20), dp(8), dp(20), dp(8));
        final EditText amount = new EditText(this);
        amount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Prefilled with the balance to the cent, e.g. 1249.6 (a whole 1250 shows as "1250"), so
        // the prefilled amount always passes the check below; select-all on focus lets the
        // cashier type over it.
        amount.setText(b.balance == Math.rint(b.balance) ? String.valueOf(Math.round(b.balance))
                : String.valueOf(Math.round(b.balance * 100) / 100.0));
        amount.setSelectAllOnFocus(true);
        amount.setHint("Amount received");
        form.addView(amount);
        final Spinner mode = new Spinner(this);
        mode.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, labels));
        form.addView(mode);
        final EditText reference = new EditText(this);
        reference.setHint("Reference (optional for MoMo / Airtel)");
        form.addView(reference);

        AlertDialog dialog = new Glyphs.Dialog(this)
                .setTitle("Receive payment  ·  owes " + Money.format(this, b.balance))
                .setView(form)
                .setPositiveButton("Receive", null)
                .setNegativeButton("Cancel", null)
                .create();
        // The button's listener is replaced after the dialog shows, so a failed check keeps the
        // dialog open; a listener given to the builder would dismiss it on every press.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(v -> {
                    double amt;
                    try { amt = Double.parseDouble(amount.getText().toString().trim()); }
                    catch (NumberFormatException e) { amt = 0; }
                    // Allows up to 0.01 over the balance for rounding, e.g. a balance of 500 takes
                    // 500.01 but not 500.02; empty or non-numeric text counts as 0 and is
                    // rejected.
                    if (amt <= 0 || amt > b.balance + 0.01) {
                        Toast.makeText(this, "Enter an amount up to " + Money.format(this, b.balance) + ".",
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    String m = modes[mode.getSelectedItemPosition()];
                    String ref = reference.getText().toString().trim();
                    /* card and M-Pesa payments need a transaction reference */
                    if (("card".equals(m) || "mpesa".equals(m)) && ref.isEmpty()) {
                        Toast.makeText(this, "Enter the transaction reference.",
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Disabled so a second press cannot submit again while the hub call runs; only
                    // the failure-dialog path enables it again.
                    v.setEnabled(false);
                    receivePayment(b, amt, m, ref, dialog);
                }));
        dialog.show();
    }

    /**
     * payHere records the payment on the local copy, asks for a background sync and reloads. A
     * bill without a cloud id goes straight there. Any other bill is posted to the hub on a worker
     * thread; on success the hub's payment id and balance are mirrored locally. On a connection
     * error, a bill with a local copy falls back to payHere.
     */
    private void receivePayment(UnpaidBill b, double amount, String mode,
                                String reference, AlertDialog dialog) {
        /* Records the payment on this device's copy of the bill and
         * leaves it to the background sync to carry it to the hub. */
        Runnable payHere = () -> {
            double left = CashierRepository.recordCreditPayment(
                    new CashierDbHelper(this).getWritableDatabase(), b.localId,
                    prefs.getLoggedInTenantId(), amount, mode, reference,
                    prefs.getLoggedInUserId());
            SyncManager.triggerBackgroundSync(getApplicationContext());
            dialog.dismiss();
            Toast.makeText(this, "Received " + Money.format(this, amount)
                            + (left > 0.01 ? " - still owes " + Money.format(this, left) : " - fully paid") + ".",
                    Toast.LENGTH_LONG).show();
            // activeChip is still the unpaid chip, so this reloads the ledger and a fully paid
            // bill drops out.
            loadClosedTabs();
        };
        if (b.cloudId == null) { payHere.run(); return; }   // local-only bill: nothing to converge with
        new Thread(() -> {
            JSONObject body = new JSONObject();
            try {
                body.put("performed_by", prefs.getLoggedInUserId());
                body.put("tab_id", b.cloudId);
                body.put("amount", amount);
                body.put("mode", mode);
                body.put("reference", reference);
                // A new random client_ref is made on each press of Receive.
                body.put("client_ref", UUID.randomUUID().toString());
            } catch (JSONException ignored) {}
            SyncManager.ReportResult r = SyncManager.hubPost(this, "hub_credit.php", body);
            runOnUiThread(() -> {
                if (isFinishing()) return;
                if (r.ok) {
                    /* Mirror the hub's payment into this device's copy of the bill,
                     * unless the hub reports it as a duplicate */
                    double left = r.data != null ? r.data.optDouble("balance", 0) : 0;
                    // A reply flagged duplicate is not mirrored, and a cloud-only bill has no
                    // local copy to mirror into.
                    if (b.localId != null && (r.data == null || !r.data.optBoolean("duplicate"))) {
                        SyncManager.recordCloudCreditPayment(
                                new CashierDbHelper(this).getWritableDatabase(), b.localId,
                                prefs.getLoggedInTenantId(), amount, mode, reference,
                                prefs.getLoggedInUserId(),
                                r.data != null ? r.data.optLong("payment_id", 0) : 0, left);
                    }
                    dialog.dismiss();
                    Toast.makeText(this, "Received " + Money.format(this, amount)
                                    + (left > 0.01 ? " - still owes " + Money.format(this, left) : " - fully paid") + ".",
                            Toast.LENGTH_LONG).show();
                    loadClosedTabs();
                } else if (b.localId != null
                        && r.error != null && r.error.toLowerCase().contains("connection")) {
                    /* Offline: receive the payment locally now; the sync
                     * carries it to the hub later */
                    payHere.run();
                } else {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    new Glyphs.Dialog(this)
                            .setTitle("Not received")
                            .setMessage(r.error != null ? r.error : "Try again.")
                            .setPositiveButton("OK", null)
                            .show();
                }
            });
        }).start();
    }

    /**
     * Local and cloud rows are built the same way so they look alike in the grid; only ref.isLocal
     * records which id space the number belongs to.
     */
    private Entry buildEntry(boolean isLocal, long id, String tableNumber, double totalAmount, String closedAt) {
        Entry entry = new Entry();
        entry.ref = new TabRef();
        entry.ref.isLocal = isLocal;
        entry.ref.id = id;
        entry.closedAt = closedAt;

        TabGridAdapter.Item item = new TabGridAdapter.Item();
        item.id = id;
        item.number = "#" + id;
        item.table = (tableNumber != null && !tableNumber.isEmpty()) ? "Table " + tableNumber : "Walk-in";
        item.total = totalAmount;
        item.time = formatClosedAt(closedAt);
        entry.item = item;
        return entry;
    }

    /**
     * Rebuilds tabRefs in step with items and totals the rows shown, so after a merge the summary
     * covers local and cloud bills together.
     */
    private void render(List<Entry> entries) {
        tabRefs.clear();
        List<TabGridAdapter.Item> items = new ArrayList<>();
        double receiptTotal = 0;
        for (Entry entry : entries) {
            tabRefs.add(entry.ref);
            items.add(entry.item);
            receiptTotal += entry.item.total;
        }

        receiptsSummary.setText(items.size() + (items.size() == 1 ? " receipt" : " receipts")
                + " · " + Money.format(this, receiptTotal));
        /* This list holds only paid bills - the unpaid ones get their own list */
        emptyText.setText("No paid receipts for this day.");
        emptyText.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        tabsGrid.setAdapter(new TabGridAdapter(this, items, false));
    }

    /** "yyyy-MM-dd HH:mm:ss" → "dd MMM, HH:mm". The input unchanged if it doesn't parse. */
    private static String formatClosedAt(String sqlDateTime) {
        // DateFormat.parse(String) reads from the start of the text and ignores anything after the
        // seconds, so a longer timestamp still formats.
        if (sqlDateTime == null) return null;
        try {
            Date parsed = SQL_DATETIME.parse(sqlDateTime);
            return DISPLAY_DATE.format(parsed);
        } catch (ParseException e) {
            return sqlDateTime;
        }
    }
}
