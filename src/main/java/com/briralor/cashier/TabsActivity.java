/*
 * Shows the logged-in tenant's open tabs as a grid and lets staff open one or start a new sale.
 * onCreate checks login and role before building any views. onResume registers the sync listener,
 * starts a background sync, reloads the grid and refreshes the licence banner; onPause removes the
 * listener, so sync-driven reloads happen only while the screen is in front. loadTabs rebuilds the
 * shared items list from one query on each call. showNewTabDialog collects table, takeaway,
 * customer and optional waiter and washer tags, writes the tab and its tags, then opens the new
 * tab's detail screen.
 */
package com.briralor.cashier;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.briralor.cashier.db.CashierDbHelper;
import com.briralor.cashier.db.CashierRepository;
import com.briralor.cashier.logic.LicenseCore;
import com.briralor.cashier.sync.LicenseManager;
import com.briralor.cashier.sync.Prefs;
import com.briralor.cashier.sync.SyncManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The open tabs. Reloads whenever sync reports that tabs changed. */
public class TabsActivity extends SidebarActivity {

    /**
     * Both formats serve sinceOpened: SQL_DATETIME parses the stored opened_at text and
     * DISPLAY_DATE renders tabs older than a day. Locale.US keeps the digits and month names the
     * same whatever the device locale is.
     */
    private static final SimpleDateFormat SQL_DATETIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    private static final SimpleDateFormat DISPLAY_DATE = new SimpleDateFormat("dd MMM, HH:mm", Locale.US);

    private Prefs prefs;
    private GridView tabsGrid;
    private TextView openTabsLabel;
    /**
     * Refilled in place by loadTabs and handed to a fresh adapter each time; loadTabs clears it
     * first so repeated reloads don't stack duplicate cards.
     */
    private final List<TabCardAdapter.Item> items = new ArrayList<>();

    /**
     * Held in a field so that onPause removes the same instance that onResume added.
     */
    private final SyncManager.TabsListener tabsListener = new SyncManager.TabsListener() {
        @Override public void onTabsChanged() { loadTabs(); }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new Prefs(this);
        // -1 means nobody is logged in. Finishing after starting LoginActivity keeps this screen
        // off the back stack, and the return skips the layout setup below.
        if (prefs.getLoggedInUserId() == -1) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        // Roles without access to Tabs must not reach this screen by other means;
        // bounce them to the home screen that fits their role.
        String role = prefs.getLoggedInUserRole();
        // The second condition stops a redirect loop: when the role's home screen is this
        // activity, the user stays here even without tab access.
        if (!Permissions.canAccessTabs(role) && Permissions.homeActivityFor(role) != TabsActivity.class) {
            startActivity(new Intent(this, Permissions.homeActivityFor(role)));
            finish();
            return;
        }

        setContentView(R.layout.activity_tabs);
        tabsGrid = findViewById(R.id.tabsGrid);
        openTabsLabel = findViewById(R.id.openTabsLabel);

        tabsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The new-sale position opens the dialog instead of a tab. Any other click
                // forwards the grid's item id to TabDetailActivity as "tab_id".
                if (TabCardAdapter.isNewSale(position)) {
                    showNewTabDialog();
                    return;
                }
                Intent intent = new Intent(TabsActivity.this, TabDetailActivity.class);
                intent.putExtra("tab_id", id);
                startActivity(intent);
            }
        });
    }

    @Override protected void onPause() { super.onPause(); SyncManager.removeTabsListener(tabsListener); }

    @Override protected void onResume() {
        super.onResume();
        // The listener is added before the sync starts, so a change that sync reports reaches
        // loadTabs. loadTabs also runs at once, so the grid shows local data without waiting for
        // sync.
        SyncManager.addTabsListener(tabsListener);
        SyncManager.triggerBackgroundSync(getApplicationContext());
        loadTabs();
        showLicenseNotice();
    }

    /**
     * Surface a licence notice above the grid. The banner is tappable for the full
     * breakdown; the dialog only shows when LicenseManager says it should.
     */
    private void showLicenseNotice() {
        LicenseCore.Status status = LicenseManager.status(this);
        String notice = LicenseManager.describe(status);
        TextView banner = (TextView) findViewById(R.id.licenseBanner);
        // A null description means there is nothing to warn about, so the banner is hidden.
        // Otherwise the colour is red when sales are blocked, orange in GRACE, and dark yellow for
        // any other state.
        if (notice == null) { banner.setVisibility(View.GONE); return; }
        banner.setText((status.blocksSales() ? "\ud83d\udd12 " : "\u23f3 ") + notice + "  \u203a");
        banner.setBackgroundColor(status.blocksSales() ? 0xFFB02A37
                : status.state == LicenseCore.State.GRACE ? 0xFFC0661C : 0xFFB8860B);
        banner.setVisibility(View.VISIBLE);
        banner.setOnClickListener(v -> LicenseActivity.open(this));

        // The banner shows whenever there is a notice, but the pop-up appears only when
        // LicenseManager.shouldPopUp allows it.
        if (LicenseManager.shouldPopUp(this, status)) {
            new Glyphs.Dialog(this)
                    .setTitle(status.blocksSales() ? "\ud83d\udd12 Sales paused" : "Stratum licence")
                    .setMessage(notice)
                    .setPositiveButton("OK", null)
                    .setNeutralButton("Licence\u2026", (d, w) -> LicenseActivity.open(this))
                    .show();
        }
    }

    private void loadTabs() {
        items.clear();
        // Only this tenant's open tabs. The trailing subquery counts this tab's line
        // items, so it's one query, no N+1.
        SQLiteDatabase db = new CashierDbHelper(this).getReadableDatabase();
        // Columns by index: 0 id, 1 table, 2 total, 3 opened_at, 4 opener name, 5 to 7 customer
        // name, phone and table, 8 takeaway flag, 9 summed item quantity. The LEFT JOINs keep tabs
        // that have no waiter or customer, leaving those columns null. Newest tabs come first.
        Cursor c = db.rawQuery(
                "SELECT t.id, t.table_number, t.total_amount, t.opened_at, u.name, "
                        + "cu.name, cu.phone, cu.table_number, t.is_takeaway, "
                        + "  (SELECT COALESCE(SUM(qty), 0) FROM order_items oi WHERE oi.tab_id = t.id) "
                        + "FROM tabs t "
                        + "LEFT JOIN users u ON u.id = t.waiter_id "
                        + "LEFT JOIN customers cu ON cu.id = t.customer_id "
                        + "WHERE t.tenant_id = ? AND t.status = 'open' "
                        + "ORDER BY t.id DESC",
                new String[]{String.valueOf(prefs.getLoggedInTenantId())});
        try {
            while (c.moveToNext()) {
                TabCardAdapter.Item it = new TabCardAdapter.Item();
                it.id = c.getLong(0);
                String table = c.getString(1);
                // A null or empty table number with id 42 gives "Walk-in #42"; a table number of
                // "5" gives "Table 5".
                it.title = (table == null || table.isEmpty()) ? "Walk-in #" + it.id : "Table " + table;
                // Takeaway tabs get a suffix on their title.
                if (c.getInt(8) != 0) it.title += " \u00b7 Takeaway";
                it.total = c.getDouble(2);
                // The attached customer wins the subtitle; it's more useful at a
                // glance than who opened the tab. Then the opener.
                String custName = c.getString(5), custPhone = c.getString(6), custTable = c.getString(7);
                // Fallback order: customer name, then customer phone, then the customer's table;
                // if all are missing, the subtitle becomes "Opened by" plus the opener, or null
                // when there is no opener.
                String custLine = custName != null && !custName.isEmpty() ? custName
                        : (custPhone != null && !custPhone.isEmpty() ? custPhone
                        : (custTable != null && !custTable.isEmpty() ? "Table " + custTable : null));
                String openedBy = c.getString(4);
                it.subtitle = custLine != null ? custLine
                        : (openedBy != null ? "Opened by " + openedBy : null);
                double qty = c.getDouble(9);
                // The summed quantity can be fractional, so whole values drop the ".0". For
                // example, 3.0 gives "3 items", 1.0 gives "1 item", 2.5 gives "2.5 items" and 0
                // gives "Empty".
                String itemsPart = qty == 0 ? "Empty"
                        : (qty == Math.floor(qty) ? String.valueOf((long) qty) : String.valueOf(qty))
                        + (qty == 1 ? " item" : " items");
                it.meta = itemsPart + " \u00b7 " + sinceOpened(c.getString(3));
                items.add(it);
            }
        } finally { c.close(); }
        openTabsLabel.setText(items.isEmpty() ? "No open tabs - start a new sale"
                : items.size() + (items.size() == 1 ? " open tab" : " open tabs"));
        tabsGrid.setAdapter(new TabCardAdapter(this, items));
    }

    /** {@code "yyyy-MM-dd HH:mm:ss"} -&gt; "12 min" / "1 h 23 min" / older: the date. */
    private static String sinceOpened(String openedAt) {
        if (openedAt == null) return "";
        try {
            // Integer division truncates to whole minutes. A tab opened 83 minutes ago shows "1 h
            // 23 min", one opened 30 seconds ago shows "just now", and 1500 minutes (at least
            // 1440) falls through to the date. A timestamp in the future gives negative minutes,
            // which also shows "just now". Text that won't parse is shown as stored.
            long mins = (System.currentTimeMillis() - SQL_DATETIME.parse(openedAt).getTime()) / 60000;
            if (mins < 1) return "just now";
            if (mins < 60) return mins + " min";
            if (mins < 24 * 60) return (mins / 60) + " h " + (mins % 60) + " min";
            return DISPLAY_DATE.format(SQL_DATETIME.parse(openedAt));
        } catch (ParseException e) {
            return openedAt;
        }
    }

    private void showNewTabDialog() {
        // A blocked licence blocks new sales (opening a tab is one), so route to the
        // licence screen instead.
        if (LicenseManager.blocksSales(this)) {
            // Checked before inflating anything, so a blocked licence never shows the form.
            LicenseActivity.showBlocked(this);
            return;
        }
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_new_tab, null);
        final EditText tableNumberInput = dialogView.findViewById(R.id.tableNumberInput);
        final CheckBox takeawayCheckbox = dialogView.findViewById(R.id.takeawayCheckbox);
        final TextView customerPickText = dialogView.findViewById(R.id.customerPickText);
        final View customerClearButton = dialogView.findViewById(R.id.customerClearButton);
        // One-element arrays let the listeners below change the selection, because captured locals
        // must be effectively final. null means no customer, no waiter or no washer.
        final Long[] selectedCustomerId = {null};  // a tab can open without a customer too
        final Long[] selectedWaiterId = {null};    // who serves, tagged on the tab
        final TextView waiterPickText = dialogView.findViewById(R.id.waiterPickText);
        // The waiter row is made visible only when TabWaiters reports it is enabled. Its pick
        // callback stores the chosen id, or null, along with the label that callback supplies.
        if (TabWaiters.enabled(prefs)) {
            waiterPickText.setVisibility(View.VISIBLE);
            waiterPickText.setOnClickListener(v ->
                    TabWaiters.pick(this, prefs, (id, label) -> {
                        selectedWaiterId[0] = id;
                        waiterPickText.setText(label);
                    }));
        }
        // The washer row only shows when there's a washer roster.
        final Long[] selectedWasherId = {null};
        final TextView washerPickText = dialogView.findViewById(R.id.washerPickText);
        // Same pattern as the waiter row: the washer choice is kept in selectedWasherId until
        // Start sale reads it.
        if (TabWashers.enabled(prefs)) {
            washerPickText.setVisibility(View.VISIBLE);
            washerPickText.setOnClickListener(v ->
                    TabWashers.pick(this, prefs, (id, label) -> {
                        selectedWasherId[0] = id;
                        washerPickText.setText(label);
                    }));
        }
        customerPickText.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                CustomerDialogs.showPicker(TabsActivity.this, prefs, new CustomerDialogs.OnPicked() {
                    @Override public void onPicked(CashierRepository.CustomerRow customer) {
                        selectedCustomerId[0] = customer.id;
                        customerPickText.setText(customer.displayName());
                        customerClearButton.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
        customerClearButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                selectedCustomerId[0] = null;
                // Clearing returns the dialog to walk-in: the id becomes null, the prompt text
                // comes back and the clear button hides.
                customerPickText.setText("Walk-in - tap to choose");
                customerClearButton.setVisibility(View.GONE);
            }
        });

        new Glyphs.Dialog(this)
                .setTitle("New sale")
                .setView(dialogView)
                .setPositiveButton("Start sale", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        // Blank input is stored as a null table number, which loadTabs later shows
                        // as "Walk-in #id".
                        String tableNumber = tableNumberInput.getText().toString().trim();
                        SQLiteDatabase db = new CashierDbHelper(TabsActivity.this).getWritableDatabase();
                        long tabId = CashierRepository.openTab(db,
                                prefs.getLoggedInTenantId(),
                                tableNumber.isEmpty() ? null : tableNumber,
                                prefs.getLoggedInUserId(),
                                takeawayCheckbox.isChecked(),
                                selectedCustomerId[0]);
                        // Tag who will serve, after openTab, since it acts on the
                        // tab it just opened.
                        if (selectedWaiterId[0] != null) {
                            // Both tag writes need the tabId returned by openTab, so they must run
                            // after it. Each write is skipped when nothing was picked.
                            CashierRepository.setTaggedWaiter(db, tabId, selectedWaiterId[0]);
                        }
                        if (selectedWasherId[0] != null) {
                            CashierRepository.setTaggedWasher(db, tabId, selectedWasherId[0]);
                        }
                        // The sync runs before moving on, and the detail screen then opens
                        // directly on the new tab's id.
                        SyncManager.triggerBackgroundSync(getApplicationContext()); // push the new tab now
                        Intent intent = new Intent(TabsActivity.this, TabDetailActivity.class);
                        intent.putExtra("tab_id", tabId);
                        startActivity(intent);
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
