/*
 * Lists the logged-in tenant's customers and opens the shared customer form to add one or to edit
 * a tapped one. One row list is shared with CustomerDialogs.RowAdapter. load() refills it from
 * searchCustomers using the current search text, and it runs on each search edit, on each resume
 * and after each save. ScreenGate can end onCreate before the views exist, which is why onResume
 * checks the adapter first.
 */
package com.briralor.cashier;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.briralor.cashier.db.CashierDbHelper;
import com.briralor.cashier.db.CashierRepository;
import com.briralor.cashier.sync.Prefs;
import com.briralor.cashier.sync.SyncManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Customer list with search; add a customer, or tap one to edit it. A plain local read: customers
 * added here reach the hub through the background sync, and the hub's customers arrive with the
 * reference pull.
 */
public class CustomersActivity extends SidebarActivity {

    private Prefs prefs;
    private EditText searchInput;
    private TextView emptyText;
    private CustomerDialogs.RowAdapter adapter;
    /**
     * Shared with the adapter; load refills this instance instead of replacing it.
     */
    private final List<CashierRepository.CustomerRow> rows = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new Prefs(this);
        // When the gate refuses, the layout is never set and every view field stays null.
        if (!ScreenGate.admits(this, prefs, Permissions::canAccessCustomers)) return;
        setContentView(R.layout.activity_customers);

        searchInput = findViewById(R.id.customerSearchInput);
        emptyText = findViewById(R.id.customersEmptyText);
        ListView list = findViewById(R.id.customersList);
        adapter = new CustomerDialogs.RowAdapter(this, rows);
        list.setAdapter(adapter);
        // position indexes rows, the adapter's list, so the tapped customer opens the form in edit
        // mode.
        list.setOnItemClickListener((parent, view, position, id) -> showForm(rows.get(position)));

        findViewById(R.id.addCustomerButton).setOnClickListener(v -> showForm(null));

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { load(); }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs after an early return in onCreate; the list is not built then.
        if (adapter == null) return;
        // Each return to the screen requests a sync and then reads the local table as it is now.
        // Rows that the sync brings in later show up on a later load.
        SyncManager.triggerBackgroundSync(getApplicationContext());
        load();
    }

    private void load() {
        rows.clear();
        rows.addAll(CashierRepository.searchCustomers(new CashierDbHelper(this).getReadableDatabase(),
                prefs.getLoggedInTenantId(), searchInput.getText().toString()));
        adapter.notifyDataSetChanged();
        // The note depends on the trimmed search text. Blank means the tenant has no customers at
        // all; anything else means the search found none.
        emptyText.setText(searchInput.getText().toString().trim().isEmpty()
                ? "No customers yet - add one." : "No customer matches this search.");
        emptyText.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void showForm(final CashierRepository.CustomerRow existing) {
        // existing picks the toast wording. The customer passed back is not used; the whole list
        // is reloaded instead.
        CustomerDialogs.showForm(this, prefs, existing, customer -> {
            Toast.makeText(this, existing == null ? "Customer added." : "Customer updated.",
                    Toast.LENGTH_SHORT).show();
            load();
        });
    }
}
