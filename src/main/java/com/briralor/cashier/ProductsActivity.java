/*
 * Shows the logged-in tenant's product catalog as a list that can be narrowed by department,
 * category and a name search, and lets allowed users add or edit products. Each resume starts a
 * background sync and reloads every product for the tenant from the local database into
 * allProducts. The two dropdowns are then rebuilt from those rows, and applyFilter copies the
 * matching rows into rows, which the adapter draws. The filter choices live in fields that survive
 * reloads; a department change clears the category. A save from the shared product form triggers
 * the same reload.
 */
package com.briralor.cashier;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.briralor.cashier.db.CashierDbHelper;
import com.briralor.cashier.db.CashierRepository;
import com.briralor.cashier.sync.Prefs;
import com.briralor.cashier.sync.SyncManager;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/**
 * Product catalog - master list with department + category filtering and search.
 */
public class ProductsActivity extends SidebarActivity {

    private Prefs prefs;
    private ProductAdapter adapter;
    private TextView emptyText;
    private Spinner deptSpinner;
    private Spinner categorySpinner;
    private View categoryFilter;

    /**
     * allProducts is the full unfiltered load, while rows is the filtered subset the list shows;
     * every list position, including clicks and adapter lookups, indexes rows, so rows must be
     * refilled before notifyDataSetChanged is called.
     */
    private final List<CashierRepository.ProductListRow> allProducts = new ArrayList<>();
    private final List<CashierRepository.ProductListRow> rows = new ArrayList<>();

    /** "" = all departments; otherwise a tenant type. */
    private String activeDept = "";
    /** "" = all categories; ProductCatalog.CATEGORY_NONE = uncategorized; else a category name. */
    private String activeCategory = "";
    private String searchQuery = "";

    /**
     * Each key list runs parallel to its spinner's labels: spinner position i stands for key i,
     * and index 0 is always "" for "all".
     */
    private final List<String> deptKeys = new ArrayList<>();
    private final List<String> categoryKeys = new ArrayList<>();

    /**
     * With the fraction digits capped at two in onCreate, 1234.567 prints as "1,234.57" and 12.5
     * as "12.5", since no minimum is set.
     */
    private final NumberFormat money = NumberFormat.getNumberInstance(Locale.US);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new Prefs(this);
        // A user id of -1 means nobody is logged in. The early return keeps the rest of setup from
        // running on an activity that is already finishing.
        if (prefs.getLoggedInUserId() == -1) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        // Roles without product access are sent to their own home screen instead.
        if (!Permissions.canAccessProducts(prefs.getLoggedInUserRole())) {
            startActivity(new Intent(this, Permissions.homeActivityFor(prefs.getLoggedInUserRole())));
            finish();
            return;
        }
        setContentView(R.layout.activity_products);
        money.setMaximumFractionDigits(2);

        emptyText = findViewById(R.id.productsEmptyText);
        deptSpinner = findViewById(R.id.productsDeptSpinner);
        categorySpinner = findViewById(R.id.productsCategorySpinner);
        categoryFilter = findViewById(R.id.productsCategoryFilter);
        ListView list = findViewById(R.id.productsList);

        adapter = new ProductAdapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position refers to the filtered rows, not to allProducts.
                showProductDialog(rows.get(position));
            }
        });

        findViewById(R.id.addProductButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null row makes the form create a new product.
                showProductDialog(null);
            }
        });

        deptSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String key = deptKeys.get(position);
                // Spinners also report selections made by setSelection during a rebuild. Returning
                // on an unchanged key stops that echo from clearing the category.
                if (key.equals(activeDept)) {
                    return;
                }
                activeDept = key;
                // Categories depend on the department, so the category is cleared and the dropdown
                // rebuilt before filtering.
                activeCategory = "";
                buildCategorySpinner();
                applyFilter();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String key = categoryKeys.get(position);
                if (key.equals(activeCategory)) {
                    return;
                }
                activeCategory = key;
                applyFilter();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        EditText searchInput = findViewById(R.id.productsSearchInput);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The query is trimmed and lowercased with Locale.ROOT so it compares evenly
                // against names lowercased the same way in applyFilter. Text made only of spaces
                // becomes "", which means no search.
                searchQuery = s.toString().trim().toLowerCase(Locale.ROOT);
                applyFilter();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The sync only starts here; the list shows whatever the local database holds at this
        // moment.
        SyncManager.triggerBackgroundSync(getApplicationContext());
        loadProducts();
    }

    private void loadProducts() {
        SQLiteDatabase db = new CashierDbHelper(this).getReadableDatabase();
        allProducts.clear();
        // Only products for the logged-in tenant are loaded, and the dropdowns are rebuilt before
        // filtering so that stale selections are cleared first.
        allProducts.addAll(CashierRepository.getAllProducts(db, prefs.getLoggedInTenantId()));
        buildDeptSpinner();
        buildCategorySpinner();
        applyFilter();
    }

    private void buildDeptSpinner() {
        // The departments offered come from ProductDialogs.tenantTypes, which is given both the
        // preferences and the loaded products.
        List<String> types = ProductDialogs.tenantTypes(prefs, allProducts);
        // Drop a department selection that is no longer offered.
        if (!activeDept.isEmpty() && !types.contains(activeDept)) {
            activeDept = "";
            activeCategory = "";
        }
        deptKeys.clear();
        List<String> labels = new ArrayList<>();
        deptKeys.add("");
        labels.add("All departments");
        for (String type : types) {
            deptKeys.add(type);
            labels.add(ProductCatalog.typeLabel(type));
        }
        deptSpinner.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, labels));
        // indexOf cannot return -1 here, because activeDept is either "" or one of the offered
        // types.
        deptSpinner.setSelection(deptKeys.indexOf(activeDept));
    }

    /**
     * With all departments selected and at most one category to pick from, the
     * category dropdown is hidden.
     */
    private void buildCategorySpinner() {
        // The set removes duplicate category names but keeps first-seen order until the sort.
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        boolean hasUncategorized = false;
        for (CashierRepository.ProductListRow p : allProducts) {
            if (!activeDept.isEmpty() && !activeDept.equals(p.type)) {
                continue;
            }
            if (p.category == null) {
                hasUncategorized = true;
            } else {
                seen.add(p.category);
            }
        }
        // Include the department's preset categories.
        if (!activeDept.isEmpty()) {
            // Preset categories appear even if no product uses them yet.
            seen.addAll(ProductCatalog.presetCategories(this, activeDept));
        }
        List<String> cats = new ArrayList<>(seen);
        // Sorting ignores case, so "apples" and "Bananas" sort together, while the match in
        // applyFilter stays case-sensitive.
        Collections.sort(cats, String.CASE_INSENSITIVE_ORDER);

        categoryKeys.clear();
        List<String> labels = new ArrayList<>();
        categoryKeys.add("");
        labels.add("All categories");
        for (String cat : cats) {
            categoryKeys.add(cat);
            labels.add(cat);
        }
        // "(No category)" always comes last and is offered only when some product in scope has a
        // null category.
        if (hasUncategorized) {
            categoryKeys.add(ProductCatalog.CATEGORY_NONE);
            labels.add("(No category)");
        }
        // A category that vanished after a reload or a department change falls back to all
        // categories.
        if (!categoryKeys.contains(activeCategory)) {
            activeCategory = "";
        }
        // categoryKeys.size() - 1 counts the real choices, leaving out "All categories". For
        // example, with all departments selected and only "Drinks" in use, the keys are ["",
        // "Drinks"] and 1 > 1 is false, so the filter is hidden. If an uncategorized product is
        // added, there are two choices and it shows.
        boolean show = !activeDept.isEmpty() || categoryKeys.size() - 1 > 1;
        categoryFilter.setVisibility(show ? View.VISIBLE : View.GONE);
        if (!show) {
            activeCategory = "";
        }
        categorySpinner.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, labels));
        // activeCategory is a valid key at this point, so the index is never -1.
        categorySpinner.setSelection(categoryKeys.indexOf(activeCategory));
    }

    private void applyFilter() {
        rows.clear();
        for (CashierRepository.ProductListRow p : allProducts) {
            if (!activeDept.isEmpty() && !activeDept.equals(p.type)) {
                continue;
            }
            // The uncategorized choice keeps only rows whose category is null.
            if (ProductCatalog.CATEGORY_NONE.equals(activeCategory) && p.category != null) {
                continue;
            }
            // Any other chosen category needs an exact, case-sensitive match.
            if (!activeCategory.isEmpty() && !ProductCatalog.CATEGORY_NONE.equals(activeCategory)
                    && !activeCategory.equals(p.category)) {
                continue;
            }
            // The search matches any part of the name, so "cola" finds "Diet Cola".
            if (!searchQuery.isEmpty()
                    && !p.name.toLowerCase(Locale.ROOT).contains(searchQuery)) {
                continue;
            }
            rows.add(p);
        }
        adapter.notifyDataSetChanged();
        // The empty message shows whenever no row passes, whether the catalog is empty or the
        // filters exclude everything.
        emptyText.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void showProductDialog(final CashierRepository.ProductListRow existing) {
        // The current filters are passed as form defaults; the department goes in as null when all
        // departments are selected.
        ProductDialogs.showForm(this, prefs, existing,
                activeDept.isEmpty() ? null : activeDept, activeCategory,
                new ProductDialogs.OnSaved() {
                    @Override
                    public void onSaved(long productId) {
                        Toast.makeText(ProductsActivity.this,
                                existing == null ? "Product added." : "Product updated.",
                                Toast.LENGTH_SHORT).show();
                        // Reloading rebuilds both dropdowns and the filtered list, so the saved
                        // product appears in or leaves the current view.
                        loadProducts();
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // BarcodeScan gets the first chance to handle the result, and the superclass is called
        // only when it returns false.
        if (!BarcodeScan.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Permission answers follow the same pattern, so the camera permission result for scanning
        // reaches BarcodeScan.
        if (!BarcodeScan.onRequestPermissionsResult(this, requestCode, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private class ProductAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int i) {
            return rows.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The item id is the product's own id, not its position.
            return rows.get(i).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled row views are reused, so every cell below is set on every call to clear
            // values left over from an earlier row.
            View view = convertView != null
                    ? convertView
                    : LayoutInflater.from(ProductsActivity.this)
                    .inflate(R.layout.row_product, parent, false);
            CashierRepository.ProductListRow p = rows.get(position);

            TextView name = view.findViewById(R.id.cellProductName);
            name.setText(p.name);
            // Inactive items are shown faded.
            name.setAlpha(p.isActive ? 1f : 0.55f);

            // The detail line is assembled from optional parts. For example, a product with unit
            // "kg", cost 3.5 and inactive status reads as its type label followed by " · per kg ·
            // cost 3.5 · Inactive".
            StringBuilder detail = new StringBuilder(ProductCatalog.typeLabel(p.type));
            if (!TextUtils.isEmpty(p.baseUnit)) {
                detail.append(" · per ").append(p.baseUnit);
            }
            if (p.costPrice != null) {
                detail.append(" · cost ").append(money.format(p.costPrice));
            }
            if (!p.isActive) {
                detail.append(" · Inactive");
            }
            ((TextView) view.findViewById(R.id.cellProductDetail))
                    .setText(detail.toString());

            TextView pending = view.findViewById(R.id.cellProductPending);
            // The sync line appears only for rows that are pending sync, and it shows the stored
            // error when one exists.
            pending.setVisibility(p.pendingSync ? View.VISIBLE : View.GONE);
            pending.setText(p.syncError != null
                    ? "Sync failed: " + p.syncError : "Not synced yet");

            ((TextView) view.findViewById(R.id.cellProductCategory))
                    .setText(p.category != null ? p.category : "-");
            ((TextView) view.findViewById(R.id.cellProductPrice))
                    .setText(money.format(p.price));
            ((TextView) view.findViewById(R.id.cellProductStock))
                    .setText(p.trackStock ? "Yes" : "No");
            return view;
        }
    }
}
