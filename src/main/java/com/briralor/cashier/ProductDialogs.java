/*
 * Runs the add/edit product dialog. It loads the tenant's products once and uses that list both
 * for the type choices and for the category suggestions. It fills the form from an existing
 * product or from defaults, validates input on Save, and rejects a barcode that another product of
 * the tenant already carries. It then saves locally, passes the id to the caller and triggers a
 * background sync. The Save listener is attached after show(), so a validation error leaves the
 * dialog open; only the explicit dismiss closes it.
 */
package com.briralor.cashier;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.briralor.cashier.db.CashierDbHelper;
import com.briralor.cashier.db.CashierRepository;
import com.briralor.cashier.db.CashierRepository.ProductFields;
import com.briralor.cashier.db.CashierRepository.ProductListRow;
import com.briralor.cashier.sync.Prefs;
import com.briralor.cashier.sync.SyncManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/** The add/edit product form. */
public final class ProductDialogs {

    /**
     * Receives the id returned by the local save, which is the id the product has right after
     * saving.
     */
    public interface OnSaved {
        void onSaved(long productId);
    }

    private ProductDialogs() {}

    /** Product types this tenant uses: its chosen types, plus any an existing product already carries. */
    public static List<String> tenantTypes(Prefs prefs, List<ProductListRow> existing) {
        // The LinkedHashSet drops duplicates and keeps first-seen order: the chosen types come
        // first, then types found only on products. For example, prefs "shop,drink" and products
        // typed drink and bar give [shop, drink, bar]. The result is never empty, so callers can
        // rely on get(0).
        LinkedHashSet<String> set = new LinkedHashSet<>();
        String chosen = prefs.getProductTypes();
        if (!TextUtils.isEmpty(chosen)) {
            set.addAll(Arrays.asList(chosen.split(",")));
        } else {
            set.add("shop");
        }
        for (ProductListRow p : existing) set.add(p.type);  // keep unknown/legacy types selectable
        return new ArrayList<>(set);
    }

    public static void showForm(Activity activity, Prefs prefs, final ProductListRow existing,
                                String defaultType, String defaultCategory, final OnSaved onSaved) {
        // This list is built once per form and shared by the type list, the spinner listener and
        // the category suggestions.
        SQLiteDatabase db = new CashierDbHelper(activity).getReadableDatabase();
        final List<ProductListRow> products = CashierRepository.getAllProducts(db, prefs.getLoggedInTenantId());

        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_product, null);
        final EditText nameInput = view.findViewById(R.id.productNameInput);
        Spinner typeSpinner = view.findViewById(R.id.productTypeSpinner);
        final AutoCompleteTextView categoryInput = view.findViewById(R.id.productCategoryInput);
        final EditText priceInput = view.findViewById(R.id.productPriceInput);
        final EditText costInput = view.findViewById(R.id.productCostInput);
        final EditText baseUnitInput = view.findViewById(R.id.productBaseUnitInput);
        final CheckBox trackStockCheck = view.findViewById(R.id.productTrackStockCheck);
        final CheckBox activeCheck = view.findViewById(R.id.productActiveCheck);
        final TextView errorText = view.findViewById(R.id.productFormError);

        // Show the barcode row only when barcodes are in use.
        final EditText barcodeInput = view.findViewById(R.id.productBarcodeInput);
        // Read once and captured, so the row's visibility and whether Save writes a barcode always
        // agree for this form.
        final boolean barcodes = BarcodeScan.usesBarcodes(new CashierDbHelper(activity).getReadableDatabase());
        if (barcodes) {
            view.findViewById(R.id.productBarcodeRow).setVisibility(View.VISIBLE);
            if (existing != null && existing.barcode != null) barcodeInput.setText(existing.barcode);
            view.findViewById(R.id.productBarcodeScanButton).setOnClickListener(v ->
                    BarcodeScan.start(activity, "Scan the product's barcode", code -> barcodeInput.setText(code)));
        }

        final List<String> types = tenantTypes(prefs, products);
        // Guarantees that indexOf finds the edited product's type, so the spinner can select it.
        if (existing != null && !types.contains(existing.type)) types.add(existing.type);
        List<String> typeLabels = new ArrayList<>();
        // Labels are built in the same order as types, so a spinner position indexes both lists.
        for (String t : types) typeLabels.add(ProductCatalog.typeFormLabel(t));
        typeSpinner.setAdapter(new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_dropdown_item, typeLabels));

        String initialType;
        if (existing != null) {
            initialType = existing.type;
            nameInput.setText(existing.name);
            categoryInput.setText(existing.category);
            priceInput.setText(plainNumber(existing.price));
            if (existing.costPrice != null) costInput.setText(plainNumber(existing.costPrice));
            baseUnitInput.setText(existing.baseUnit);
            trackStockCheck.setChecked(existing.trackStock);
            activeCheck.setChecked(existing.isActive);
        } else {
            // A default type is used only if it is offered. Otherwise the form prefers "drink",
            // then the first type. For example, defaultType "food" with types [shop, drink] yields
            // "drink".
            initialType = (defaultType != null && types.contains(defaultType)) ? defaultType
                    : (types.contains("drink") ? "drink" : types.get(0));
            // The "no category" sentinel is never copied into the field as if it were a real name.
            if (!TextUtils.isEmpty(defaultCategory) && !ProductCatalog.CATEGORY_NONE.equals(defaultCategory))
                categoryInput.setText(defaultCategory);
            baseUnitInput.setText("bottle");
            trackStockCheck.setChecked(true);
            activeCheck.setChecked(true);
        }

        // Math.max turns a missing type (-1) into the first entry instead of an invalid selection.
        typeSpinner.setSelection(Math.max(0, types.indexOf(initialType)));
        typeSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View v, int position, long id) {
                // Rebuilds the suggestions whenever the type changes, so they always match the
                // selected type.
                setCategorySuggestions(activity, products, categoryInput, types.get(position));
            }
            @Override public void onNothingSelected(android.widget.AdapterView<?> parent) {}
        });
        // Fills the suggestions right away, without waiting for the spinner's first selection
        // callback.
        setCategorySuggestions(activity, products, categoryInput, initialType);
        // Show the category suggestions as soon as the field gets focus.
        categoryInput.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) categoryInput.showDropDown();
        });

        // The Save button gets a null listener here because its real handler is installed after
        // show().
        final AlertDialog dialog = new Glyphs.Dialog(activity)
                .setTitle(existing == null ? "Add product" : "Edit product")
                .setView(view)
                .setPositiveButton("Save", null)
                .setNegativeButton("Cancel", null)
                .create();
        dialog.show();

        // getButton only returns the button once the dialog is shown. Replacing its listener stops
        // the automatic dismiss on click, so returning early keeps the form open with the error.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProductFields f = new ProductFields();
                f.name = nameInput.getText().toString().trim();
                // An unparsable price becomes 0 and fails the check below. For example, "abc"
                // becomes 0 and the form shows the required-fields error.
                f.price = parseOr(priceInput.getText().toString(), 0);

                String costText = costInput.getText().toString().trim();
                if (f.name.isEmpty() || f.price <= 0) {
                    showError(errorText, "Product name and a price above 0 are required.");
                    return;
                }
                // An empty cost means no cost price (null). Unparsable text becomes -1 and is
                // rejected as negative, so "12x" shows the negative-cost error.
                f.costPrice = costText.isEmpty() ? null : parseOr(costText, -1);
                if (f.costPrice != null && f.costPrice < 0) {
                    showError(errorText, "Cost price cannot be negative.");
                    return;
                }

                // Reads from types rather than the labels, so the stored value is the raw type,
                // not its display text.
                f.type = types.get(typeSpinner.getSelectedItemPosition());
                // Categories are free text; a name not seen before is simply a new category.
                f.category = categoryInput.getText().toString().trim();
                f.baseUnit = baseUnitInput.getText().toString().trim();
                f.trackStock = trackStockCheck.isChecked();
                f.isActive = activeCheck.isChecked();
                if (barcodes) {
                    // Strip whitespace, and require the barcode to be unique within the tenant.
                    f.barcode = barcodeInput.getText().toString().replaceAll("\\s+", "");
                    if (!f.barcode.isEmpty()) {
                        // The id <> ? condition excludes the product being edited. When adding, 0
                        // is passed, so every product of the tenant is compared.
                        Cursor dup = new CashierDbHelper(activity).getReadableDatabase().rawQuery(
                                "SELECT name FROM products WHERE tenant_id = ? AND barcode = ? AND id <> ?",
                                new String[]{String.valueOf(prefs.getLoggedInTenantId()), f.barcode,
                                        String.valueOf(existing != null ? existing.id : 0)});
                        try {
                            if (dup.moveToFirst()) {
                                showError(errorText, "Barcode " + f.barcode + " is already on \"" + dup.getString(0) + "\".");
                                return;
                            }
                        } finally {
                            // The finally block closes the cursor on the early return as well as
                            // on the normal path.
                            dup.close();
                        }
                    }
                }

                SQLiteDatabase writable = new CashierDbHelper(activity).getWritableDatabase();
                // Passes the edited product's id, or 0 when adding, together with the logged-in
                // user.
                long savedId = CashierRepository.saveProductLocal(writable, prefs.getLoggedInTenantId(),
                        existing != null ? existing.id : 0, f, prefs.getLoggedInUserId());
                dialog.dismiss();
                // The caller takes the saved id first: the sync's create push re-keys a new product.
                if (onSaved != null) onSaved.onSaved(savedId);
                SyncManager.triggerBackgroundSync(activity.getApplicationContext());
            }
        });
    }

    /** Fills the category field's type-ahead with the business's own categories for this type, plus the preset. */
    private static void setCategorySuggestions(Activity activity, List<ProductListRow> products,
                                               AutoCompleteTextView input, String type) {
        // Collects this type's categories in use, then the preset ones, without exact duplicates.
        // Names differing only in case, such as "Beer" and "beer", both remain.
        LinkedHashSet<String> set = new LinkedHashSet<>();
        for (ProductListRow p : products) {
            if (type.equals(p.type) && p.category != null) set.add(p.category);
        }
        set.addAll(ProductCatalog.presetCategories(activity, type));
        List<String> list = new ArrayList<>(set);
        // Sorting ignores case, so "apple" and "Banana" appear in alphabetical order.
        Collections.sort(list, String.CASE_INSENSITIVE_ORDER);
        input.setAdapter(new ArrayAdapter<>(activity,
                android.R.layout.simple_dropdown_item_1line, list));
    }

    /**
     * Makes the error line visible and replaces any earlier message, so only the latest problem is
     * shown.
     */
    private static void showError(TextView errorText, String message) {
        errorText.setText(message);
        errorText.setVisibility(View.VISIBLE);
    }

    /**
     * Trims the text first and returns the fallback for any text that does not parse. Callers rely
     * on the fallback to mark bad input: 0 for price, -1 for cost.
     */
    private static double parseOr(String raw, double fallback) {
        try {
            return Double.parseDouble(raw.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Whole values are shown without a fraction: 12.0 becomes "12", while 12.5 stays "12.5".
     */
    static String plainNumber(double value) {
        return value == Math.floor(value) ? String.valueOf((long) value) : String.valueOf(value);
    }
}
