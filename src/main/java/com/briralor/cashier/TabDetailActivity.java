package com.briralor.cashier;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.briralor.cashier.db.CashierDbHelper;
import com.briralor.cashier.db.CashierRepository;
import com.briralor.cashier.logic.BucketPlanner;
import com.briralor.cashier.logic.PricingCalculator;
import com.briralor.cashier.sync.ActivityLogger;
import com.briralor.cashier.sync.LicenseManager;
import com.briralor.cashier.sync.Prefs;
import com.briralor.cashier.sync.SyncManager;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class TabDetailActivity extends Activity {

    public static final String EXTRA_TAB_ID = "tab_id";

    private Prefs prefs;
    private long tabId;
    /** Decided once per tab: whether product taps ask for qty/price. */
    private Boolean shopTill;

    private TextView tabTitle;
    private TextView totalText;
    private TextView emptyCartText;
    private ListView itemsList;
    private Button closeTabButton;
    private Button printBillButton;
    private Button deleteTabButton;
    private GridView productGrid;

    /** Department tab strip + category sub-tab strip. */
    private HorizontalScrollView deptTabsScroll, categoryTabsScroll;
    private LinearLayout deptTabsContainer, categoryTabsContainer;

    private String searchQuery = "";
    private String activeDept;
    private String activeCategory;
    private static final String CATEGORY_ALL = "\u0000all";
    private static final String CATEGORY_UNCATEGORIZED = "\u0000uncategorized";

    /** Canonical department order. */
    static final String[] DEPT_ORDER = {
        "bar","kitchen","wellness","car_wash","shop","fuel","gym","salon"
    };

    /** Browsing order for the till's category sub-tabs: a cashier scans the
        drinks from beer to wine to soda... rather than alphabet. */
    private static final List<String> TILL_CATEGORY_RANK = Arrays.asList(
            "beers", "spirits & whiskies", "wines",
            "sodas & soft drinks", "sodas", "energy drinks", "juices", "waters");

    private final List<ProductTileAdapter.Item> allProducts = new ArrayList<>();
    private final List<ProductTileAdapter.Item> products = new ArrayList<>();

    /** Closing or deleting this tab on another device leaves this screen;
        any other change reloads it. */
    private final SyncManager.TabsListener tabsListener = new SyncManager.TabsListener() {
        @Override public void onTabsChanged() {
            SQLiteDatabase db = new CashierDbHelper(TabDetailActivity.this).getReadableDatabase();
            String status = null;
            Cursor c = db.rawQuery("SELECT status FROM tabs WHERE id = ?",
                    new String[]{ String.valueOf(tabId) });
            try {
                if (c.moveToFirst()) status = c.getString(0);
            } finally { c.close(); }
            if (!"open".equals(status)) {
                Toast.makeText(TabDetailActivity.this,
                        status == null ? "This tab was deleted on another device."
                                : "This tab was closed on another device.",
                        Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            loadTab();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new Prefs(this);
        if (prefs.getLoggedInUserId() == -1L) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        tabId = getIntent().getLongExtra(EXTRA_TAB_ID, -1L);
        if (tabId == -1L) {
            finish();
            return;
        }
        setContentView(R.layout.activity_tab_detail);

        // The tab list is one level up - show a back arrow in the title
        // bar so cashiers don't hunt for the system back button.
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        tabTitle = findViewById(R.id.tabTitle);
        totalText = findViewById(R.id.totalText);
        emptyCartText = findViewById(R.id.emptyCartText);
        itemsList = findViewById(R.id.itemsList);
        addBucketOfferBox();
        productGrid = findViewById(R.id.productGrid);
        deptTabsScroll = findViewById(R.id.deptTabsScroll);
        deptTabsContainer = findViewById(R.id.deptTabsContainer);
        categoryTabsScroll = findViewById(R.id.categoryTabsScroll);
        categoryTabsContainer = findViewById(R.id.categoryTabsContainer);
        closeTabButton = findViewById(R.id.closeTabButton);
        printBillButton = findViewById(R.id.printBillButton);

        // Product search - shown unless the till setting turns it off.
        EditText search = findViewById(R.id.productSearchInput);
        if (search != null) {
            boolean allowed = true;
            SQLiteDatabase sdb = new CashierDbHelper(this).getReadableDatabase();
            Cursor sc = sdb.rawQuery("SELECT tab_product_search FROM tenants LIMIT 1", null);
            try {
                if (sc.moveToFirst()) allowed = sc.getInt(0) != 0;
            } finally { sc.close(); }
            search.setVisibility(allowed ? View.VISIBLE : View.GONE);
            search.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
                @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
                @Override public void afterTextChanged(Editable s) {
                    searchQuery = s.toString().trim().toLowerCase(Locale.ROOT);
                    if (productGrid.getAdapter() != null) applyFilter();
                }
            });
        }

        View scanItem = findViewById(R.id.scanItemButton);
        if (scanItem != null) {
            boolean scanning = BarcodeScan.sellsByBarcode(
                    new CashierDbHelper(this).getReadableDatabase());
            scanItem.setVisibility(scanning ? View.VISIBLE : View.GONE);
            scanItem.setOnClickListener(v -> scanToSell());
        }

        // Cash advances - hidden when the till flag is off.
        View cashAdvance = findViewById(R.id.cashAdvanceButton);
        if (cashAdvance != null) {
            cashAdvance.setOnClickListener(v -> askCashAdvance());
            if (!tillFlag("cash_advance_on", 1)) {
                cashAdvance.setVisibility(View.GONE);
            }
        }

        loadProducts();

        productGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                quickAdd(products.get(position));
            }
        });
        productGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showItemOptions(products.get(position));
                return true;
            }
        });

        closeTabButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent(TabDetailActivity.this, CloseTabActivity.class);
                intent.putExtra("tab_id", tabId);
                startActivity(intent);
            }
        });

        // Print bill - opens the receipt without closing the tab; payment
        // can come later.
        printBillButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent(TabDetailActivity.this, ReceiptActivity.class);
                intent.putExtra("tab_id", tabId);
                startActivity(intent);
            }
        });

        // Delete tab - only empty tabs can be deleted.
        deleteTabButton = findViewById(R.id.deleteTabButton);
        deleteTabButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { confirmDeleteTab(); }
        });

        // Users with product access can create a new item from here.
        Button newItemButton = findViewById(R.id.newItemButton);
        if (Permissions.canAccessProducts(prefs.getLoggedInUserRole())) {
            newItemButton.setVisibility(View.VISIBLE);
            newItemButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { addNewItem(); }
            });
        }
    }

    /** Quick-add dialog on the till - a saved active product is added to
        the tab right away. */
    private void addNewItem() {
        String defaultType = products.isEmpty() ? null : products.get(0).type;
        ProductDialogs.showForm(this, prefs, null, defaultType, null,
                new ProductDialogs.OnSaved() {
                    @Override public void onSaved(long productId) {
                        loadProducts();
                        for (ProductTileAdapter.Item p : allProducts) {
                            if (p.id == productId) {
                                quickAdd(p);
                                return;
                            }
                        }
                        // Saved but inactive - say so rather than leaving
                        // the cashier wondering.
                        loadTab();
                        Toast.makeText(TabDetailActivity.this,
                                "Product saved, but it's inactive so it can't be added.",
                                Toast.LENGTH_LONG).show();
                    }
                });
    }

    /** Deletes the tab if it is open and has no items or payments. */
    private void confirmDeleteTab() {
        new Glyphs.Dialog(this)
                .setTitle("Delete this tab?")
                .setMessage("It has no items or payments. This can't be undone.")
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        SQLiteDatabase db = new CashierDbHelper(TabDetailActivity.this)
                                .getWritableDatabase();
                        boolean deleted = CashierRepository.deleteEmptyTab(db,
                                prefs.getLoggedInTenantId(), tabId);
                        if (!deleted) {
                            Toast.makeText(TabDetailActivity.this,
                                    "Only an open tab with no items or payments can be deleted.",
                                    Toast.LENGTH_LONG).show();
                            loadTab();
                            return;
                        }
                        SyncManager.triggerBackgroundSync(getApplicationContext());
                        Toast.makeText(TabDetailActivity.this,
                                "Tab deleted.", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    @Override
    public void onBackPressed() {
        if (!askSaunaPassThenLeave()) super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Back arrow in the title bar - go back to the tab list.
        if (item.getItemId() == android.R.id.home) {
            if (!askSaunaPassThenLeave()) finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** If a sauna item went on this open tab without its pass printing,
        say so and offer one tap to print it before leaving. True = handled. */
    private boolean askSaunaPassThenLeave() {
        SQLiteDatabase db = new CashierDbHelper(this).getReadableDatabase();
        boolean open = false;
        Cursor c = db.rawQuery("SELECT status FROM tabs WHERE id = ?",
                new String[]{ String.valueOf(tabId) });
        try { if (c.moveToFirst()) open = "open".equals(c.getString(0)); }
        finally { c.close(); }
        if (open && SaunaPass.printDue(this, db, tabId)) {
            new Glyphs.Dialog(this)
                    .setTitle("Print the bill for the sauna?")
                    .setMessage("The customer shows the printed bill to collect linen. "
                            + "Payment can come later.\n\nDrinks and other items added after "
                            + "this won't ask again - only another sauna will.")
                    .setPositiveButton("Print bill", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent(TabDetailActivity.this, ReceiptActivity.class);
                            i.putExtra("tab_id", tabId);
                            i.putExtra("auto_print", true);
                            startActivity(i);
                            finish();
                        }
                    })
                    .setNegativeButton("Leave without printing", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setNeutralButton("Stay", null)
                    .show();
            return true;
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        SyncManager.addTabsListener(tabsListener);
        // Pull what other devices just changed.
        SyncManager.triggerBackgroundSync(getApplicationContext());
        loadTab();
    }

    @Override
    protected void onPause() {
        super.onPause();
        SyncManager.removeTabsListener(tabsListener);
    }

    private void loadProducts() {
        allProducts.clear();
        SQLiteDatabase db = new CashierDbHelper(this).getReadableDatabase();

        // Till image visibility, from the tenant settings.
        boolean showImages = true;
        Set<String> noImgDepts = new HashSet<>();
        Cursor tc = db.rawQuery("SELECT show_product_images, no_image_depts FROM tenants LIMIT 1", null);
        try {
            if (tc.moveToFirst()) {
                showImages = tc.getInt(0) != 0;
                String nd = tc.getString(1);
                if (nd != null) for (String d : nd.split(",")) { d = d.trim(); if (!d.isEmpty()) noImgDepts.add(d); }
            }
        } finally { tc.close(); }

        // Ingredients never surface as items to sell on the till.
        Cursor cursor = db.rawQuery(
                "SELECT id, name, type, category, price, is_bucket_eligible, is_refillable, image_local_path, barcode " +
                "FROM products WHERE tenant_id = ? AND is_active = 1 AND is_ingredient = 0 ORDER BY name",
                new String[]{ String.valueOf(prefs.getLoggedInTenantId()) });
        try {
            while (cursor.moveToNext()) {
                ProductTileAdapter.Item item = new ProductTileAdapter.Item();
                item.id = cursor.getLong(0);
                item.name = cursor.getString(1);
                item.type = cursor.getString(2);
                item.dept = deptForType(item.type);
                item.category = tillCategory(cursor.getString(3));
                item.price = cursor.getDouble(4);
                item.isBucketEligible = cursor.getInt(5) != 0;
                item.isRefillable = cursor.getInt(6) != 0;
                item.imageLocalPath = (showImages && !noImgDepts.contains(item.dept))
                        ? cursor.getString(7) : null;
                // Lowercased haystack for the search box (name + barcode + category).
                item.search = (item.name + " " + (cursor.isNull(8) ? "" : cursor.getString(8))
                        + " " + (cursor.getString(3) == null ? "" : cursor.getString(3)))
                        .toLowerCase(Locale.ROOT);
                allProducts.add(item);
            }
        } finally {
            cursor.close();
        }

        // Build department tabs in canonical order (only depts that exist on this tenant)
        List<String> deptsPresent = new ArrayList<>();
        for (String d : DEPT_ORDER) {
            for (ProductTileAdapter.Item item : allProducts) {
                if (d.equals(item.dept)) { deptsPresent.add(d); break; }
            }
        }
        // Sort by department, then category order, so the grid is grouped
        sortProductsByCategory(allProducts);

        // Initially show all products. applyFilter() scopes to the active
        // dept/category as soon as a department tab becomes active.
        products.clear();
        products.addAll(allProducts);
        productGrid.setAdapter(new ProductTileAdapter(this, products));

        buildDeptTabs(deptsPresent);
        if (!deptsPresent.isEmpty()) {
            setActiveDept(deptsPresent.get(0));
        }
    }

    // ── Department tab strip ──────────────────────────────────────────────────

    private void buildDeptTabs(List<String> depts) {
        deptTabsContainer.removeAllViews();
        // Any tenant with more than one department gets the tabs
        if (depts.size() <= 1) {
            deptTabsScroll.setVisibility(View.GONE);
            return;
        }
        deptTabsScroll.setVisibility(View.VISIBLE);
        for (final String dept : depts) {
            TextView tab = new TextView(this);
            tab.setText(deptIcon(dept) + " " + deptLabel(dept));
            tab.setTextSize(14);
            tab.setPadding(dp(16), dp(10), dp(16), dp(10));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMarginEnd(dp(8));
            tab.setLayoutParams(lp);
            tab.setTag(dept);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { setActiveDept(dept); }
            });
            deptTabsContainer.addView(tab);
        }
    }

    private void setActiveDept(String dept) {
        activeDept = dept;
        for (int i = 0; i < deptTabsContainer.getChildCount(); i++) {
            TextView tab = (TextView) deptTabsContainer.getChildAt(i);
            boolean active = dept.equals(tab.getTag());
            tab.setBackgroundResource(active ? R.drawable.dept_tab_active : R.drawable.dept_tab_inactive);
            tab.setTextColor(active ? 0xFFFFFFFF : getResources().getColor(R.color.brandSlate));
        }
        buildCategoryTabs(dept);
        applyFilter();
    }

    private void buildCategoryTabs(String dept) {
        activeCategory = CATEGORY_ALL;
        categoryTabsContainer.removeAllViews();
        // The category strip only shows when the department has more than
        // one category; it then starts with "All".
        List<String> cats = categoryOrderFor(dept);
        if (cats.size() <= 1) {
            categoryTabsScroll.setVisibility(View.GONE);
            return;
        }
        categoryTabsScroll.setVisibility(View.VISIBLE);
        addCategoryTab(CATEGORY_ALL, "All");
        for (String c : cats) {
            addCategoryTab(c, c.equals(CATEGORY_UNCATEGORIZED) ? "Other" : c);
        }
        markActiveCategoryTab(CATEGORY_ALL);
    }

    private List<String> categoryOrderFor(String dept) {
        // Categories of this department in till rank order, ties in the order
        // first seen; uncategorized items go last.
        LinkedHashSet<String> found = new LinkedHashSet<>();
        boolean hasUncategorized = false;
        for (ProductTileAdapter.Item item : allProducts) {
            if (!dept.equals(item.dept)) continue;
            if (item.category == null || item.category.trim().isEmpty()) hasUncategorized = true;
            else found.add(item.category.trim());
        }
        List<String> ordered = new ArrayList<>(found);
        final List<String> firstSeen = new ArrayList<>(ordered);
        Collections.sort(ordered, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                int ra = tillCategoryRank(a), rb = tillCategoryRank(b);
                if (ra != rb) return Integer.compare(ra, rb);
                return Integer.compare(firstSeen.indexOf(a), firstSeen.indexOf(b));
            }
        });
        if (hasUncategorized) ordered.add(CATEGORY_UNCATEGORIZED);
        return ordered;
    }

    /** Groups the loaded products by dept → category order, then name,
        so each department's items appear under its category sections. */
    private void sortProductsByCategory(List<ProductTileAdapter.Item> list) {
        final Map<String, Integer> deptOrder = new HashMap<>();
        for (int i = 0; i < DEPT_ORDER.length; i++) deptOrder.put(DEPT_ORDER[i], i);

        // per-department category order
        final Map<String, Map<String, Integer>> catIndexByDept = new HashMap<>();
        for (String dept : DEPT_ORDER) {
            List<String> order = categoryOrderFor(dept);
            Map<String, Integer> idx = new HashMap<>();
            for (int i = 0; i < order.size(); i++) idx.put(order.get(i), i);
            catIndexByDept.put(dept, idx);
        }

        Collections.sort(list, new Comparator<ProductTileAdapter.Item>() {
            @Override public int compare(ProductTileAdapter.Item a, ProductTileAdapter.Item b) {
                Integer da = deptOrder.get(a.dept), db = deptOrder.get(b.dept);
                int dA = da != null ? da : Integer.MAX_VALUE;
                int dB = db != null ? db : Integer.MAX_VALUE;
                if (dA != dB) return Integer.compare(dA, dB);

                Map<String, Integer> idx = catIndexByDept.get(a.dept);
                String catA = (a.category == null || a.category.trim().isEmpty())
                        ? CATEGORY_UNCATEGORIZED : a.category.trim();
                String catB = (b.category == null || b.category.trim().isEmpty())
                        ? CATEGORY_UNCATEGORIZED : b.category.trim();
                Integer cA = idx != null ? idx.get(catA) : null;
                Integer cB = idx != null ? idx.get(catB) : null;
                int cIA = cA != null ? cA : 0;
                int cIB = cB != null ? cB : 0;
                if (cIA != cIB) return Integer.compare(cIA, cIB);
                return a.name.compareToIgnoreCase(b.name);
            }
        });
    }

    private void addCategoryTab(final String categoryKey, String label) {
        TextView tab = new TextView(this);
        tab.setText(label);
        tab.setTextSize(12);
        tab.setPadding(dp(12), dp(7), dp(12), dp(7));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMarginEnd(dp(6));
        tab.setLayoutParams(lp);
        tab.setTag(categoryKey);
        tab.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                activeCategory = categoryKey;
                markActiveCategoryTab(categoryKey);
                applyFilter();
            }
        });
        categoryTabsContainer.addView(tab);
    }

    private void markActiveCategoryTab(String activeKey) {
        for (int i = 0; i < categoryTabsContainer.getChildCount(); i++) {
            TextView tab = (TextView) categoryTabsContainer.getChildAt(i);
            boolean active = activeKey.equals(tab.getTag());
            tab.setBackgroundResource(active ? R.drawable.dept_tab_active : R.drawable.dept_tab_inactive);
            tab.setTextColor(active ? 0xFFFFFFFF : getResources().getColor(R.color.brandSlate));
        }
    }

    private void applyFilter() {
        products.clear();
        // While searching, match EVERY product across all departments/categories
        // (all words, any order) instead of just the active tab.
        String[] words = searchQuery.isEmpty() ? new String[0] : searchQuery.split("\\s+");
        for (ProductTileAdapter.Item item : allProducts) {
            if (words.length > 0) {
                boolean ok = true;
                for (String w : words) {
                    if (item.search == null || !item.search.contains(w)) { ok = false; break; }
                }
                if (ok) products.add(item);
                continue;
            }
            if (activeDept == null) { products.add(item); continue; }
            if (!activeDept.equals(item.dept)) continue;
            if (!CATEGORY_ALL.equals(activeCategory)) {
                String itemCat = (item.category == null || item.category.trim().isEmpty())
                        ? CATEGORY_UNCATEGORIZED : item.category.trim();
                if (!activeCategory.equals(itemCat)) continue;
            }
            products.add(item);
        }
        ((ProductTileAdapter) productGrid.getAdapter()).notifyDataSetChanged();
    }

    private int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density);
    }

    /** The simplified category name used on the till. */
    static String tillCategory(String category) {
        return ProductCatalog.simplifyCategory(category);
    }

    /** Drinking order for till category sub-tabs; unknown names go last. */
    static int tillCategoryRank(String category) {
        int i = TILL_CATEGORY_RANK.indexOf(category == null
                ? "" : category.toLowerCase(Locale.US));
        return i >= 0 ? i : 100;
    }

    static String deptForType(String type) {
        if ("food".equals(type)) return "kitchen";
        if ("drink".equals(type)) return "bar";
        if ("sauna".equals(type) || "massage".equals(type)) return "wellness";
        if ("car_wash".equals(type)) return "car_wash";
        if ("shop".equals(type)) return "shop";
        if ("fuel".equals(type) || "fuel_shop".equals(type)) return "fuel";
        if ("gym".equals(type)) return "gym";
        if ("salon".equals(type)) return "salon";
        return null;
    }

    static String deptIcon(String d) {
        switch (d) {
            case "bar": return "\uD83C\uDF79";
            case "kitchen": return "\uD83C\uDF73";
            case "wellness": return "\uD83D\uDC86";
            case "car_wash": return "\uD83D\uDE97";
            case "shop": return "\uD83C\uDFEA";
            case "fuel": return "\u26FD";
            case "gym": return "\uD83C\uDFCB\uFE0F";
            case "salon": return "\uD83D\uDC88";
            default: return "";
        }
    }

    static String deptLabel(String d) {
        switch (d) {
            case "bar": return "Bar";
            case "kitchen": return "Kitchen";
            case "wellness": return "Spa & Wellness";
            case "car_wash": return "Car Wash";
            case "shop": return "Shop";
            case "fuel": return "Fuel";
            case "gym": return "Gym";
            case "salon": return "Salon";
            default: return d;
        }
    }

    private void quickAdd(final ProductTileAdapter.Item item) {
        // Massage: pick the masseuse.
        if ("massage".equals(item.type)) {
            chooseMasseuse(item);
            return;
        }
        // Sauna: always open the options dialog (quantity and locker).
        if ("sauna".equals(item.type)) {
            showItemOptions(item);
            return;
        }
        // Simple items (no special option applies): add one straight away,
        // unless this till asks for quantity and price every time.
        if (!item.isBucketEligible && !item.isRefillable) {
            if (shopTill == null) {
                shopTill = asksQtyAndPrice();
            }
            if (shopTill) {
                showItemOptions(item);
                return;
            }
            addItem(item.id, 1, false, false, null);
            return;
        }
        // Bucket- or exchange-eligible: one tap picks the type. Base price is
        // always an option.
        showSaleChoice(item);
    }

    /** Whether product taps ask for quantity/price: the ask_qty_price
        setting if set, else yes for a shop till. */
    private boolean asksQtyAndPrice() {
        SQLiteDatabase db = new CashierDbHelper(this).getReadableDatabase();
        int mode = -1;
        boolean hasShop = false;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM tenants LIMIT 1", null);
            if (cursor.moveToFirst()) {
                int col = cursor.getColumnIndex("ask_qty_price");
                if (col >= 0 && !cursor.isNull(col)) mode = cursor.getInt(col);
                col = cursor.getColumnIndex("has_shop");
                hasShop = col >= 0 && cursor.getInt(col) != 0;
            }
        } catch (Exception e) {
            // columns not synced yet - fall through to the default
        } finally {
            if (cursor != null) cursor.close();
        }
        if (mode == 1) return true;
        if (mode == 0) return false;
        if (hasShop) return true;
        // No setting: a till whose products are all "shop" asks; anything
        // else adds straight away.
        for (ProductTileAdapter.Item p : allProducts) {
            if (!"shop".equals(p.type)) return false;
        }
        return !allProducts.isEmpty();
    }

    /** A till flag from the tenant settings (e.g. cash_advance_on). */
    private boolean tillFlag(String column, int fallback) {
        Cursor c = null;
        try {
            c = new CashierDbHelper(this).getReadableDatabase()
                    .rawQuery("SELECT " + column + " FROM tenants LIMIT 1", null);
            if (c.moveToFirst()) return c.getInt(0) != 0;
        } catch (Exception e) {
            // column not synced yet - fallback
        } finally {
            if (c != null) c.close();
        }
        return fallback != 0;
    }

    /** Bucket vs exchange: a small picker showing exactly what each choice
        would charge before it's committed. */
    private void showSaleChoice(final ProductTileAdapter.Item item) {
        SQLiteDatabase db = new CashierDbHelper(this).getReadableDatabase();
        final CashierRepository.ProductRow full =
                CashierRepository.getProduct(db, item.id);
        if (full == null) {
            Toast.makeText(this, "That product is no longer available.", Toast.LENGTH_SHORT).show();
            return;
        }
        boolean takeaway = false;
        Cursor tc = db.rawQuery("SELECT is_takeaway FROM tabs WHERE id = ?",
                new String[]{ String.valueOf(tabId) });
        try {
            if (tc.moveToFirst()) takeaway = tc.getInt(0) != 0;
        } finally {
            tc.close();
        }

        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        int px = (int) (20 * getResources().getDisplayMetrics().density);
        body.setPadding(px, px / 2, px, 0);
        final AlertDialog dialog = new Glyphs.Dialog(this)
                .setTitle(item.name)
                .setView(body)
                .setNegativeButton("Cancel", null)
                .create();

        // Single price.
        double basePrice = PricingCalculator.calculate(full.pricing, 1,
                false, false, takeaway).lineTotal;
        addChoice(body, dialog, "Single", basePrice, item.id, false, false);

        // Bucket - only where a bucket price applies for this item.
        if (item.isBucketEligible) {
            PricingCalculator.Result bucket = PricingCalculator.calculate(full.pricing, 1,
                    true, false, takeaway);
            if (bucket.isBucket && full.pricing.bucketPrice != null) {
                String label = bucket.bucketSizeSnapshot != null
                        ? "Bucket of " + bucket.bucketSizeSnapshot : "Bucket";
                addChoice(body, dialog, label, bucket.lineTotal, item.id, true, false);
            }
        }
        // Exchange - only when the pricing gives an exchange price.
        if (item.isRefillable) {
            PricingCalculator.Result exchange = PricingCalculator.calculate(full.pricing,
                    1, false, true, takeaway);
            if (exchange.isExchange) {
                addChoice(body, dialog, "Exchange (empty returned)",
                        exchange.lineTotal, item.id, false, true);
            }
        }
        // Quantity entry stays one tap away for counts above one.
        TextView more = new TextView(this);
        more.setText("More options (quantity)\u2026");
        more.setTextColor(getResources().getColor(R.color.brandSubtitle));
        more.setTextSize(14);
        more.setGravity(Gravity.CENTER);
        more.setPadding(0, px / 2, 0, px / 2);
        more.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dialog.dismiss();
                showItemOptions(item);
            }
        });
        body.addView(more);
        dialog.show();
    }

    private void addChoice(LinearLayout parent, final AlertDialog dialog, String label,
            double price, final long productId, final boolean bucket, final boolean exchange) {
        Button button = new Button(this, null, 0, 0);
        button.setText(label + "   \u00b7   " + Money.format(this, price));
        button.setAllCaps(false);
        button.setTextSize(16);
        button.setTextColor(getResources().getColor(R.color.brandSlate));
        button.setBackgroundResource(R.drawable.button_outline);
        button.setStateListAnimator(null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (56 * getResources().getDisplayMetrics().density));
        params.topMargin = (int) (8 * getResources().getDisplayMetrics().density);
        button.setLayoutParams(params);
        button.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dialog.dismiss();
                addItem(productId, 1, bucket, exchange, null);
            }
        });
        parent.addView(button);
    }

    /** Assigns a massage to the masseuse doing it. */
    private void chooseMasseuse(final ProductTileAdapter.Item item) {
        final List<Long> ids = new ArrayList<>();
        final List<String> names = new ArrayList<>();
        SQLiteDatabase db = new CashierDbHelper(this).getReadableDatabase();
        Cursor cursor = db.rawQuery(
                "SELECT id, name FROM users WHERE tenant_id = ? AND role = 'masseuse' " +
                "AND is_active = 1 ORDER BY name COLLATE NOCASE",
                new String[]{ String.valueOf(prefs.getLoggedInTenantId()) });
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
                names.add(cursor.getString(1));
            }
        } finally {
            cursor.close();
        }
        if (ids.isEmpty()) {
            new Glyphs.Dialog(this)
                    .setTitle(item.name)
                    .setMessage("No masseuses on this tablet yet. Add staff with the "
                            + "Masseuse role on the web Users page, then sync this tablet.")
                    .setPositiveButton("OK", null)
                    .show();
            return;
        }
        new Glyphs.Dialog(this)
                .setTitle("Who is doing this massage?")
                .setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        addItem(item.id, 1, false, false, null, ids.get(which));
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void showItemOptions(final ProductTileAdapter.Item item) {
        if ("massage".equals(item.type)) { chooseMasseuse(item); return; }
        final boolean isSauna = "sauna".equals(item.type);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_add_item, null);
        final EditText qtyInput = dialogView.findViewById(R.id.dialogQtyInput);
        CheckBox bucketCheckbox = dialogView.findViewById(R.id.dialogBucketCheckbox);
        final CheckBox exchangeCheckbox = dialogView.findViewById(R.id.dialogExchangeCheckbox);
        TextView lockerLabel = dialogView.findViewById(R.id.dialogLockerLabel);
        final Spinner lockerSpinner = dialogView.findViewById(R.id.dialogLockerSpinner);
        TextView lockerWarning = dialogView.findViewById(R.id.dialogLockerWarning);

        // Show bucket/exchange only for eligible items
        if (item.isBucketEligible) bucketCheckbox.setVisibility(View.VISIBLE);
        if (item.isRefillable) exchangeCheckbox.setVisibility(View.VISIBLE);

        qtyInput.selectAll();

        // The price box shows the list price as a hint. Leave it empty for
        // the list price; type a different amount to agree a price.
        final EditText priceInput = dialogView.findViewById(R.id.dialogPriceInput);
        final TextView lineTotal = dialogView.findViewById(R.id.dialogLineTotal);
        final NumberFormat fmt = NumberFormat.getIntegerInstance(Locale.US);
        priceInput.setHint(fmt.format(item.price));

        final Runnable refreshTotal = () -> {
            double q = 0;
            try { q = Double.parseDouble(qtyInput.getText().toString().trim()); }
            catch (NumberFormatException ignored) {}
            double p;
            try { p = Double.parseDouble(priceInput.getText().toString().trim()); }
            catch (NumberFormatException e) { p = item.price; }
            boolean agreed = Math.abs(p - item.price) > 0.004;
            lineTotal.setText(q > 0
                    ? fmt.format(q) + " × " + fmt.format(p) + " = " + fmt.format(q * p)
                    + (agreed ? "   (list " + fmt.format(item.price) + ")" : "")
                    : "");
        };
        TextWatcher watcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) { refreshTotal.run(); }
        };
        qtyInput.addTextChangedListener(watcher);
        priceInput.addTextChangedListener(watcher);
        refreshTotal.run();
        // Sauna sales don't take an agreed price
        if (isSauna) {
            priceInput.setVisibility(View.GONE);
            dialogView.findViewById(R.id.dialogPriceLabel).setVisibility(View.GONE);
        }

        qtyInput.requestFocus();

        // Sauna lockers: the cashier picks one of the free lockers; with none
        // free, say so.
        final List<Integer> lockerList = isSauna
                ? CashierRepository.getAvailableLockers(new CashierDbHelper(this).getReadableDatabase(),
                        prefs.getLoggedInTenantId())
                : new ArrayList<Integer>();
        if (isSauna) {
            lockerLabel.setVisibility(View.VISIBLE);
            if (lockerList.isEmpty()) {
                lockerWarning.setVisibility(View.VISIBLE);
                lockerWarning.setText("No lockers available right now - this sale will go out with no locker assigned.");
            } else {
                lockerSpinner.setVisibility(View.VISIBLE);
                List<String> labels = new ArrayList<>();
                for (Integer n : lockerList) labels.add("Locker " + n);
                lockerSpinner.setAdapter(new ArrayAdapter<>(this,
                        android.R.layout.simple_spinner_dropdown_item, labels));
            }
        }

        AlertDialog.Builder builder = new Glyphs.Dialog(this)
                .setTitle(item.name)
                .setView(dialogView);

        builder.setPositiveButton("Add", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                String qtyStr = qtyInput.getText().toString().trim();
                double qty;
                try { qty = Double.parseDouble(qtyStr); } catch (NumberFormatException e) { qty = 0; }
                if (qty <= 0) {
                    Toast.makeText(TabDetailActivity.this, "Enter a quantity.", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Record the chosen locker.
                String lockerLabel = null;
                if (isSauna && !lockerList.isEmpty()) {
                    int pick = lockerSpinner.getSelectedItemPosition();
                    if (pick >= 0 && pick < lockerList.size()) {
                        lockerLabel = String.valueOf(lockerList.get(pick));
                    }
                }
                // Agreed price: blank box = list price (null). Any other value
                // must be a positive number.
                Double override = null;
                String priceStr = priceInput.getText().toString().trim();
                if (!priceStr.isEmpty()) {
                    try { override = Double.parseDouble(priceStr); } catch (NumberFormatException ignored) {}
                    if (override == null || override <= 0) {
                        Toast.makeText(TabDetailActivity.this,
                                "Enter a valid price, or leave it empty for the list price.",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                addItem(item.id, qty, bucketCheckbox.isChecked(), exchangeCheckbox.isChecked(), lockerLabel, null, override);
            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    /** False when nothing was added (sales blocked, or the product is gone). */
    private boolean addItem(long productId, double qty, boolean bucket, boolean exchange, String lockerLabel) {
        return addItem(productId, qty, bucket, exchange, lockerLabel, null);
    }

    private boolean addItem(long productId, double qty, boolean bucket, boolean exchange,
            String lockerLabel, Long performedBy) {
        return addItem(productId, qty, bucket, exchange, lockerLabel, performedBy, null);
    }

    private boolean addItem(long productId, double qty, boolean bucket, boolean exchange,
            String lockerLabel, Long performedBy, Double agreedUnitPrice) {
        // No sales while the licence blocks them.
        if (LicenseManager.blocksSales(this)) {
            LicenseActivity.showBlocked(this);
            return false;
        }
        SQLiteDatabase db = new CashierDbHelper(this).getWritableDatabase();
        // A product made at the till may have been re-keyed to its hub id while its dialog was open.
        CashierRepository.ProductRow product = CashierRepository.getProduct(db,
                CashierRepository.currentProductId(db, productId));
        if (product == null) {
            Toast.makeText(this, "That product is no longer available.", Toast.LENGTH_SHORT).show();
            return false;
        }
        CashierRepository.addItem(db, tabId, prefs.getLoggedInTenantId(),
                product, qty, bucket, exchange, lockerLabel, performedBy, agreedUnitPrice);
        SyncManager.triggerBackgroundSync(getApplicationContext());
        loadTab();
        return true;
    }

    // --- Cart line actions -------------------------------------------------
    // Both go through the per-item order_items rows via the repository.

    /** "+" on a cart line - one more of the same (same bucket/exchange/masseuse, locker and price). */
    private void increaseLine(CartAdapter.Line line) {
        addItem(line.productId, 1, line.isBucket, line.isExchange, line.lockerLabel, line.performedBy, line.unitPrice);
    }

    /** "-" on a cart line, after approval: removes the line's last item row
        and, if that row held more than one, adds back the rest. */
    private void decreaseLine(CartAdapter.Line line, long approvedById, String approvedByName) {
        int size = line.itemIds.size();
        if (size == 0) return;
        long removeId = line.itemIds.get(size - 1);
        double removedQty = line.itemQtys.get(size - 1);

        SQLiteDatabase db = new CashierDbHelper(this).getWritableDatabase();
        // The re-add below is a mechanical correction - mute logging so only
        // the removal is logged.
        ActivityLogger.setMuted(true);
        try {
            CashierRepository.removeItem(db, tabId, prefs.getLoggedInTenantId(), removeId);
            if (removedQty > 1) {
                CashierRepository.ProductRow product = CashierRepository.getProduct(db, line.productId);
                if (product != null) {
                    CashierRepository.addItem(db, tabId, prefs.getLoggedInTenantId(),
                            product, removedQty - 1, line.isBucket, line.isExchange, line.lockerLabel, line.performedBy,
                            line.unitPrice);
                }
            }
        } finally {
            ActivityLogger.setMuted(false);
        }

        String message = "Took 1 x " + line.name + " off " + ActivityLogger.tabLabel(db, tabId);
        if (approvedById != prefs.getLoggedInUserId()) {
            message += "; approved by " + approvedByName + ", asked by " + prefs.getLoggedInUserName();
        }
        ActivityLogger.log(db, "order_item_removed", message);
        SyncManager.triggerBackgroundSync(getApplicationContext());
        loadTab();
    }

    private void askCashAdvance() {
        SQLiteDatabase db = new CashierDbHelper(this).getReadableDatabase();
        List<Long> ids = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        List<Double> amounts = new ArrayList<>();
        List<String> reasons = new ArrayList<>();
        Cursor c = db.rawQuery("SELECT id, amount, reference FROM payments WHERE tab_id = ? AND amount < 0 ORDER BY paid_at",
                new String[]{ String.valueOf(tabId) });
        try {
            while (c.moveToNext()) {
                String ref = c.getString(2) != null ? c.getString(2) : "";
                String reason = ref.startsWith("Cash advance - ")
                        ? ref.substring("Cash advance - ".length()) : ref;
                ids.add(c.getLong(0));
                amounts.add(-c.getDouble(1));
                reasons.add(reason);
                labels.add("\u270F\uFE0F " + Money.format(this, -c.getDouble(1)) + " - " + reason);
            }
        } finally { c.close(); }
        if (ids.isEmpty()) {
            askNewCashAdvance();          // nothing yet: straight to recording one
            return;
        }
        labels.add("\u2795 Give more cash");
        new Glyphs.Dialog(this)
                .setTitle("\uD83D\uDCB5 Cash advanced on this tab")
                .setItems(labels.toArray(new String[0]), (d, which) -> {
                    if (which == ids.size()) askNewCashAdvance();
                    else editCashAdvance(ids.get(which), amounts.get(which), reasons.get(which));
                })
                .setNegativeButton("Close", null)
                .show();
    }

    /** Change a recorded cash advance (amount and/or reason), or remove it. */
    private void editCashAdvance(long paymentId, double amount, String reason) {
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad / 2, pad, 0);
        final EditText amountInput = new EditText(this);
        amountInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        amountInput.setText(String.valueOf((long) amount));
        layout.addView(amountInput);
        final EditText reasonInput = new EditText(this);
        reasonInput.setText(reason);
        layout.addView(reasonInput);
        final AlertDialog dialog = new Glyphs.Dialog(this)
                .setTitle("Change cash advance")
                .setView(layout)
                .setPositiveButton("Save", null)
                .setNeutralButton("Remove", null)
                .setNegativeButton("Cancel", null)
                .create();
        dialog.setOnShowListener(d -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                double newAmount = 0;
                try { newAmount = Double.parseDouble(amountInput.getText().toString().trim().replace(",", "")); }
                catch (NumberFormatException ignored) {}
                String newReason = reasonInput.getText().toString().trim();
                if (newAmount <= 0) { amountInput.setError("Enter the amount"); return; }
                if (newReason.isEmpty()) { reasonInput.setError("Say what it's for"); return; }
                dialog.dismiss();
                applyCashAdvanceChange(paymentId, newAmount, newReason);
            });
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> {
                dialog.dismiss();
                applyCashAdvanceChange(paymentId, 0, reasonInput.getText().toString().trim());
            });
        });
        dialog.show();
    }

    /** Applies a change (amount>0) or removal (otherwise) of a cash advance,
        after approval. Through the server when the payment has a cloud id;
        locally when it doesn't. */
    private void applyCashAdvanceChange(long paymentId, double amount, String reason) {
        String title = amount > 0 ? "Change a cash advance" : "Remove a cash advance";
        Approval.request(this, title, (approvedId, approvedByName) -> {
            SQLiteDatabase db = new CashierDbHelper(this).getWritableDatabase();
            Long cloudId = SyncManager.cloudIdForPayment(db, paymentId);
            if (cloudId == null) {                          // not synced - edit here
                applyCashAdvanceLocally(db, paymentId, amount, reason, approvedByName);
                return;
            }
            new Thread(() -> {
                final String err = SyncManager.changeCashAdvance(
                        getApplicationContext(), cloudId, amount, reason, approvedId);
                runOnUiThread(() -> {
                    if (err != null) {
                        new Glyphs.Dialog(this).setTitle("Not changed").setMessage(err)
                                .setPositiveButton("OK", null).show();
                        return;
                    }
                    // Server accepted - mirror it locally so the till reflects
                    // the new amount/reason (or the removal).
                    if (amount > 0) {
                        ContentValues cv = new ContentValues();
                        cv.put("amount", -amount);
                        cv.put("reference", "Cash advance - " + reason);
                        db.update("payments", cv, "id = ?", new String[]{ String.valueOf(paymentId) });
                    } else {
                        db.delete("payments", "id = ?", new String[]{ String.valueOf(paymentId) });
                        db.delete("sync_state", "local_table = 'payments' AND local_id = ?",
                                new String[]{ String.valueOf(paymentId) });
                    }
                    Toast.makeText(this, amount > 0 ? "Cash advance changed."
                            : "Cash advance removed.", Toast.LENGTH_SHORT).show();
                    loadTab();
                });
            }).start();
        });
    }

    /** Not-yet-synced fallback: fix the pending cash advance on the till only. */
    private void applyCashAdvanceLocally(SQLiteDatabase db, long paymentId, double amount,
            String reason, String approvedByName) {
        String[] id = { String.valueOf(paymentId) };
        if (amount > 0) {
            ContentValues cv = new ContentValues();
            cv.put("amount", -amount);
            cv.put("reference", "Cash advance - " + reason);
            db.update("payments", cv, "id = ?", id);
        } else {
            db.delete("payments", "id = ?", id);
            db.delete("sync_state", "local_table = 'payments' AND local_id = ?", id);
        }
        ActivityLogger.log(db, amount > 0 ? "tab_cash_advance_changed" : "tab_cash_advance_removed",
                (amount > 0 ? "Changed a cash advance to " + Money.format(this, amount) + " (" + reason + ")"
                        : "Removed a cash advance")
                        + " on " + ActivityLogger.tabLabel(db, tabId)
                        + "; approved by " + approvedByName);
        Toast.makeText(this, amount > 0 ? "Cash advance changed." : "Cash advance removed.",
                Toast.LENGTH_SHORT).show();
        loadTab();
    }

    private void askNewCashAdvance() {
            int pad = (int) (20 * getResources().getDisplayMetrics().density);
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(pad, pad / 2, pad, 0);

            TextView info = new TextView(this);
            info.setText("Cash given to the customer from the till - added to what "
                    + "they owe and paid back with the bill. It isn't a sale.");
            layout.addView(info);

            final EditText amount = new EditText(this);
            amount.setHint("Amount");
            amount.setInputType(InputType.TYPE_CLASS_NUMBER);
            layout.addView(amount);

            final EditText reason = new EditText(this);
            reason.setHint("For what, e.g. boda home");
            reason.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            layout.addView(reason);

            final AlertDialog dialog = new Glyphs.Dialog(this)
                    .setTitle("\uD83D\uDCB5 Cash advance")
                    .setView(layout)
                    .setPositiveButton("Give cash", null)
                    .setNegativeButton("Cancel", null)
                    .create();
            dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setOnClickListener(v -> {
                        double amt;
                        try {
                            amt = Double.parseDouble(amount.getText().toString().trim()
                                    .replace(",", ""));
                        } catch (NumberFormatException e) {
                            amt = 0;
                        }
                        String why = reason.getText().toString().trim();
                        if (amt <= 0) { amount.setError("Enter the amount"); return; }
                        if (why.isEmpty()) { reason.setError("Say what it's for"); return; }
                        SQLiteDatabase db = new CashierDbHelper(this).getWritableDatabase();
                        CashierRepository.addCashAdvance(db, tabId, prefs.getLoggedInTenantId(),
                                amt, why, prefs.getLoggedInUserId());
                        SyncManager.triggerBackgroundSync(getApplicationContext());
                        dialog.dismiss();
                        Toast.makeText(this, Money.format(this, amt) + " cash given - added to this tab.",
                                Toast.LENGTH_LONG).show();
                        loadTab();
                    }));
            dialog.show();
        }

    // --- Cart display ------------------------------------------------------

    private void loadTab() {
        SQLiteDatabase db = new CashierDbHelper(this).getReadableDatabase();
        double total = 0;

        // Header (table number / customer / total)
        Cursor cursor = db.rawQuery(
                "SELECT t.table_number, t.total_amount, t.customer_id, t.is_takeaway " +
                "FROM tabs t WHERE t.id = ?",
                new String[]{ String.valueOf(tabId) });
        try {
            if (cursor.moveToFirst()) {
                String table = cursor.getString(0);
                String title = (table != null && !table.isEmpty())
                        ? "Table " + table
                        : "Walk-in #" + tabId;
                if (cursor.getInt(3) != 0) title += " \u00B7 Takeaway";
                if (!cursor.isNull(2)) {
                    CashierRepository.CustomerRow customer =
                            CashierRepository.getCustomer(db, cursor.getLong(2));
                    if (customer != null) title += " \u00B7 " + customer.displayName();
                }
                tabTitle.setText(title);
                total = cursor.getDouble(1);
            }
        } finally {
            cursor.close();
        }

        // Cart lines - item rows grouped by product, name, unit price,
        // bucket/exchange flag, locker and (for massages) masseuse.
        LinkedHashMap<String, CartAdapter.Line> grouped = new LinkedHashMap<>();
        // Quantities per product for the grid badges.
        Map<Long, Double> badgeQty = new HashMap<>();
        Cursor items = db.rawQuery(
                "SELECT oi.id, oi.product_id, oi.product_name_snapshot, oi.qty, oi.line_total, oi.unit_price_snapshot, " +
                "oi.is_bucket, oi.is_exchange, oi.service_slot_label, oi.service_returned_at, oi.performed_by, u.name, p.type " +
                "FROM order_items oi LEFT JOIN users u ON u.id = oi.performed_by " +
                "LEFT JOIN products p ON p.id = oi.product_id " +
                "WHERE oi.tab_id = ? ORDER BY oi.id",
                new String[]{ String.valueOf(tabId) });
        try {
            while (items.moveToNext()) {
                long productId = items.getLong(1);
                String name = items.getString(2);
                double qty = items.getDouble(3);
                boolean isBucket = items.getInt(6) != 0;
                boolean isExchange = items.getInt(7) != 0;
                String ptype = items.getString(12);
                boolean isMassage = "massage".equals(ptype);
                String lockerLabel = isMassage ? null : items.getString(8);
                Long performedBy = items.isNull(10) ? null : items.getLong(10);
                String performedByName = items.isNull(11) ? null : items.getString(11);
                String key = productId + "|" + name + "|" + items.getDouble(5) + "|"
                        + isBucket + "|" + isExchange + "|" + lockerLabel + "|" + (isMassage ? performedBy : null);
                CartAdapter.Line line = grouped.get(key);
                if (line == null) {
                    line = new CartAdapter.Line();
                    line.productId = productId;
                    line.name = name;
                    line.isBucket = isBucket;
                    line.isExchange = isExchange;
                    line.lockerLabel = lockerLabel;
                    line.unitPrice = items.getDouble(5);
                    if (isMassage) line.performedBy = performedBy;
                    if (isMassage && (performedByName != null || performedBy != null)) {
                        line.detail = "\uD83D\uDC86 " + (performedByName != null ? performedByName : "masseuse #" + performedBy);
                    } else if (isMassage && !items.isNull(8)) {
                        line.detail = "Room: " + items.getString(8);
                    } else if (lockerLabel != null) {
                        line.detail = "Locker " + lockerLabel + " - "
                                + (items.isNull(9) ? "out" : "returned");
                    } else if (isBucket) {
                        line.detail = "Bucket";
                    } else if (isExchange) {
                        line.detail = "Exchange";
                    }
                    grouped.put(key, line);
                }
                line.qty += qty;
                line.total += items.getDouble(4);
                line.itemIds.add(items.getLong(0));
                line.itemQtys.add(qty);
                Double prev = badgeQty.get(productId);
                badgeQty.put(productId, (prev != null ? prev : 0) + qty);
            }
        } finally {
            items.close();
        }

        List<CartAdapter.Line> lines = new ArrayList<>(grouped.values());
        itemsList.setAdapter(new CartAdapter(this, lines, new CartAdapter.Listener() {
            @Override public void onPlus(CartAdapter.Line line) { increaseLine(line); }
            @Override public void onMinus(final CartAdapter.Line line) {
                Approval.requestRemoval(TabDetailActivity.this,
                        "Take 1 x " + line.name + " off this tab",
                        new Approval.Callback() {
                            @Override public void onApproved(long approvedById, String approvedByName) {
                                decreaseLine(line, approvedById, approvedByName);
                            }
                        });
            }
        }));
        // Keep the newest item visible; the cart scrolls.
        if (!lines.isEmpty()) itemsList.setSelection(lines.size() - 1);

        itemsList.setVisibility(lines.isEmpty() ? View.GONE : View.VISIBLE);
        emptyCartText.setVisibility(lines.isEmpty() ? View.VISIBLE : View.GONE);

        double advanced = CashierRepository.tabCashAdvanced(db, tabId);
        double toPay = Math.round((total + advanced) * 100.0) / 100.0;
        totalText.setText(advanced > 0
                ? Money.format(this, total) + " + " + Money.format(this, advanced) + " cash"
                : Money.format(this, total));
        // The button carries the charge figure: with a cash advance the
        // tab total is less than what is owed, and the cashier
        // should never have to do that sum.
        closeTabButton.setText(lines.isEmpty() ? "Charge"
                : "Charge " + Money.format(this, toPay));
        closeTabButton.setEnabled(!lines.isEmpty());
        printBillButton.setEnabled(!lines.isEmpty());
        deleteTabButton.setVisibility(CashierRepository.isTabEmpty(db, tabId) ? View.VISIBLE : View.GONE);
        // Grid quantity badges move with the tab.
        ProductTileAdapter tiles = (ProductTileAdapter) productGrid.getAdapter();
        if (tiles != null) tiles.setQuantities(badgeQty);
        showBucketOffers(db);
    }

    /** Slot in the bucket-nudge strip just above the docket. Created in code;
        hidden until there is something to say. If the docket view is not
        where expected no bar is shown at all. */
    private LinearLayout bucketOfferBox;

    private void addBucketOfferBox() {
        if (!(itemsList.getParent() instanceof LinearLayout)) return;
        LinearLayout parent = (LinearLayout) itemsList.getParent();
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        bucketOfferBox = new LinearLayout(this);
        bucketOfferBox.setOrientation(LinearLayout.VERTICAL);
        bucketOfferBox.setPadding(pad, pad / 2, pad, pad / 2);
        bucketOfferBox.setBackgroundColor(getResources().getColor(R.color.brandGoldTint));
        bucketOfferBox.setVisibility(View.GONE);
        int index = parent.indexOfChild(itemsList);
        parent.addView(bucketOfferBox, index, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** The bucket nudge: one row per offer showing the bucket count and the
        new total against the old, with one tap to convert. */
    private void showBucketOffers(SQLiteDatabase db) {
        if (bucketOfferBox == null) return;
        bucketOfferBox.removeAllViews();
        List<BucketPlanner.Offer> offers = CashierRepository.findBucketOffers(db, tabId,
                prefs.getLoggedInTenantId());
        for (final BucketPlanner.Offer offer : offers) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);

            TextView label = new TextView(this);
            int n = offer.plan.numBuckets;
            label.setText("\uD83E\uDEA3 " + offer.label + " qualifies for "
                    + n + " bucket" + (n > 1 ? "s" : "") + " \u2014 "
                    + Money.format(this, offer.newTotal) + " instead of "
                    + Money.format(this, offer.oldTotal) + ".");
            label.setTextColor(getResources().getColor(R.color.brandSlate));
            label.setTextSize(13);
            row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            Button flag = new Button(this);
            flag.setText("Flag as bucket");
            flag.setAllCaps(false);
            flag.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { confirmBucket(offer); }
            });
            row.addView(flag, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            bucketOfferBox.addView(row);
        }
        bucketOfferBox.setVisibility(offers.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void confirmBucket(final BucketPlanner.Offer offer) {
        new Glyphs.Dialog(this)
                .setTitle("\uD83E\uDEA3 Switch to bucket pricing?")
                .setMessage(offer.label + "\n\n"
                        + Money.format(this, offer.newTotal) + " instead of "
                        + Money.format(this, offer.oldTotal) + ".")
                .setPositiveButton("Flag as bucket", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        SQLiteDatabase db = new CashierDbHelper(TabDetailActivity.this).getWritableDatabase();
                        String applied = CashierRepository.convertToBucket(db, tabId,
                                prefs.getLoggedInTenantId(), offer.groupLabel);
                        if (applied == null) {
                            Toast.makeText(TabDetailActivity.this,
                                    "This tab changed - there isn't enough for that bucket any more.",
                                    Toast.LENGTH_LONG).show();
                        } else {
                            SyncManager.triggerBackgroundSync(getApplicationContext());
                        }
                        loadTab();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!BarcodeScan.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (!BarcodeScan.onRequestPermissionsResult(this, requestCode, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /** Barcode-scanner workflow: open the camera, look the code up in
        THIS till's products, add it to the tab, and reopen the scanner
        for the next item. Unknown codes get a note, never a guess. */
    private void scanToSell() {
        BarcodeScan.start(this, "Scan an item - it is added to this tab. Back to stop.",
                this::onBarcodeScanned);
    }

    private void onBarcodeScanned(String code) {
        SQLiteDatabase db = new CashierDbHelper(this).getReadableDatabase();
        Object[] found = BarcodeScan.findProduct(db, prefs.getLoggedInTenantId(), code);
        if (found == null) {
            new Glyphs.Dialog(this).setTitle("Unknown barcode")
                    .setMessage("No product has barcode " + code + ". Add it to the product "
                            + "(Products > edit > Barcode, or \uD83D\uDCF7 Scan there), "
                            + "then scan again.")
                    .setPositiveButton("OK", null).show();
            return;
        }
        // Find the tile for this product - it knows its type, so services and
        // bucket/exchange choices behave as elsewhere.
        ProductTileAdapter.Item item = null;
        for (ProductTileAdapter.Item it : allProducts) {
            if (it.id == (Long) found[0]) { item = it; }
        }
        if (item == null) {
            Toast.makeText(this, found[1] + " isn't on sale here.", Toast.LENGTH_LONG).show();
            return;
        }
        // Simple items add directly; anything needing a choice or dialog
        // (massage, sauna, bucket/exchange) goes the same way as a tap.
        boolean direct = !("massage".equals(item.type) || "sauna".equals(item.type))
                && !item.isBucketEligible && !item.isRefillable;
        if (direct) {
            if (!addItem(item.id, 1, false, false, null)) return;
            Toast.makeText(this, "+1 " + item.name, Toast.LENGTH_SHORT).show();
            // Reopen the camera for the next scan.
            new Handler(Looper.getMainLooper()).postDelayed(
                    new Runnable() { @Override public void run() { scanToSell(); } }, 300);
        } else {
            quickAdd(item);
        }
    }
}
