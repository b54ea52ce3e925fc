/*
 * Builds two dialogs over the local customer table: a searchable picker and an add/edit form, both
 * scoped to the tenant id from Prefs. The picker keeps one row list that RowAdapter shows, and
 * refills it from searchCustomers on every edit of the search text. Tapping a row, or choosing new
 * customer, dismisses the picker first. The new-customer path passes the picker's own OnPicked on
 * as the form's onSaved, so a freshly saved customer reaches the caller just as a picked one does.
 * The form validates, writes with addCustomer or updateCustomer, requests a background sync, then
 * re-reads the saved row before handing it back.
 */
package com.briralor.cashier;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.briralor.cashier.db.CashierDbHelper;
import com.briralor.cashier.db.CashierRepository;
import com.briralor.cashier.db.CashierRepository.CustomerRow;
import com.briralor.cashier.sync.Prefs;
import com.briralor.cashier.sync.SyncManager;

import java.util.ArrayList;
import java.util.List;

/** The customer picker and the add/edit customer form. */
public final class CustomerDialogs {

    /**
     * One callback shared by both dialogs: the picker passes the tapped row, and the form passes
     * the row read back from the database after saving.
     */
    public interface OnPicked {
        void onPicked(CashierRepository.CustomerRow customer);
    }

    /**
     * No instances; every entry point is static.
     */
    private CustomerDialogs() {}

    /**
     * Searchable list of the tenant's customers. A tap hands the customer to onPicked; "new
     * customer" opens the form, and the customer saved there comes back through onPicked too.
     */
    public static void showPicker(final Activity activity, final Prefs prefs, final OnPicked onPicked) {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_customer_picker, null);
        final EditText searchInput = view.findViewById(R.id.pickerSearchInput);
        ListView list = view.findViewById(R.id.pickerList);
        final TextView emptyText = view.findViewById(R.id.pickerEmpty);

        // The adapter holds this same list object, so reload fills it in place and then notifies,
        // rather than assigning a new list.
        final List<CustomerRow> rows = new ArrayList<>();
        final RowAdapter adapter = new RowAdapter(activity, rows);
        list.setAdapter(adapter);

        // There is no positive button: picking happens through the list or the new-customer view,
        // and each of those dismisses the dialog itself.
        final AlertDialog dialog = new Glyphs.Dialog(activity)
                .setTitle("Choose a customer")
                .setView(view)
                .setNegativeButton("Cancel", null)
                .create();

        // Re-reads the local list for the current search text; the empty note shows when nothing
        // matches.
        final Runnable reload = new Runnable() {
            @Override
            public void run() {
                rows.clear();
                // A new helper is opened on each reload. The search text is passed exactly as
                // typed, and how it matches is left to searchCustomers.
                rows.addAll(CashierRepository.searchCustomers(
                        new CashierDbHelper(activity).getReadableDatabase(),
                        prefs.getLoggedInTenantId(), searchInput.getText().toString()));
                adapter.notifyDataSetChanged();
                emptyText.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
            }
        };
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // Runs on every edit, so each keystroke costs one local query.
            @Override public void afterTextChanged(Editable s) { reload.run(); }
        });
        list.setOnItemClickListener((parent, v, position, id) -> {
            // The dialog is closed before the callback runs; position indexes rows, which is the
            // list the adapter is showing.
            dialog.dismiss();
            onPicked.onPicked(rows.get(position));
        });
        view.findViewById(R.id.pickerNewCustomer).setOnClickListener(v -> {
            dialog.dismiss();
            // Null existing opens the form in add mode. onPicked becomes the form's onSaved, so
            // the caller gets the new customer as if it had been picked.
            showForm(activity, prefs, null, onPicked);
        });
        // First fill, with the empty search text, before the dialog appears.
        reload.run();
        dialog.show();
    }

    /**
     * The add/edit form (existing null = add). Needs at least a name, phone or table; saves
     * locally, asks for a sync, then hands the saved customer to onSaved.
     */
    static void showForm(final Activity activity, final Prefs prefs, final CustomerRow existing,
                         final OnPicked onSaved) {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_customer, null);
        final EditText nameInput = view.findViewById(R.id.customerNameInput);
        final EditText phoneInput = view.findViewById(R.id.customerPhoneInput);
        final EditText tableInput = view.findViewById(R.id.customerTableInput);
        final EditText notesInput = view.findViewById(R.id.customerNotesInput);
        final TextView errorText = view.findViewById(R.id.customerFormError);
        // In edit mode the fields start from the stored row; in add mode they start empty.
        if (existing != null) {
            nameInput.setText(existing.name);
            phoneInput.setText(existing.phone);
            tableInput.setText(existing.tableNumber);
            notesInput.setText(existing.notes);
        }

        final AlertDialog dialog = new Glyphs.Dialog(activity)
                .setTitle(existing == null ? "Add customer" : "Edit customer")
                .setView(view)
                .setPositiveButton("Save", null)
                .setNegativeButton("Cancel", null)
                .create();
        dialog.show();

        // Attached after show() so a failed check keeps the form open, as in ProductDialogs.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String name = nameInput.getText().toString();
            String phone = phoneInput.getText().toString();
            String table = tableInput.getText().toString();
            String notes = notesInput.getText().toString();
            // Notes are not passed to the check, so notes alone never make a customer valid. A
            // blank name and phone with table 5 is passed on to the check all the same.
            if (!CashierRepository.isValidCustomer(name, phone, table)) {
                errorText.setText("Enter a name, a phone number or a table.");
                errorText.setVisibility(View.VISIBLE);
                // Returning without dismiss() keeps the typed values and the error message on
                // screen.
                return;
            }
            SQLiteDatabase db = new CashierDbHelper(activity).getWritableDatabase();
            long id;
            if (existing == null) {
                // The id returned by addCustomer is the one used for the re-read below.
                id = CashierRepository.addCustomer(db, prefs.getLoggedInTenantId(), name, phone, table, notes);
            } else {
                // An edit keeps the row's own id.
                id = existing.id;
                CashierRepository.updateCustomer(db, prefs.getLoggedInTenantId(), id, name, phone, table, notes);
            }
            // Requested after the local write, so the sync runs against the saved values.
            SyncManager.triggerBackgroundSync(activity.getApplicationContext());
            dialog.dismiss();
            // The callback gets a fresh read of the stored row rather than the typed strings. With
            // a null onSaved the save still happens, but nothing is handed back.
            if (onSaved != null) onSaved.onPicked(CashierRepository.getCustomer(db, id));
        });
    }

    /** Rows of row_customer, shared by the picker and CustomersActivity. */
    static class RowAdapter extends BaseAdapter {
        private final Context context;
        /**
         * Held by reference, never copied: owners change this list themselves and then call
         * notifyDataSetChanged.
         */
        private final List<CustomerRow> rows;

        RowAdapter(Context context, List<CustomerRow> rows) {
            this.context = context;
            this.rows = rows;
        }

        @Override public int getCount() { return rows.size(); }
        @Override public Object getItem(int i) { return rows.get(i); }
        /**
         * The row id is the customer id, which the ListView passes back as the id argument of item
         * clicks.
         */
        @Override public long getItemId(int i) { return rows.get(i).id; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, so every field is set on each call.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(context).inflate(R.layout.row_customer, parent, false);
            CustomerRow c = rows.get(position);
            ((TextView) view.findViewById(R.id.cellName)).setText(c.displayName());
            ((TextView) view.findViewById(R.id.cellPhone))
                    .setText(TextUtils.isEmpty(c.phone) ? "-" : c.phone);
            ((TextView) view.findViewById(R.id.cellTable))
                    .setText(TextUtils.isEmpty(c.tableNumber) ? "-" : "Table " + c.tableNumber);
            TextView notes = view.findViewById(R.id.cellNotes);
            notes.setText(c.notes);
            // Notes collapse when empty, so rows without notes take less height.
            notes.setVisibility(TextUtils.isEmpty(c.notes) ? View.GONE : View.VISIBLE);
            // Same wording as the product list: a recorded sync error wins over "not synced".
            TextView pending = view.findViewById(R.id.cellPending);
            pending.setVisibility(c.pendingSync ? View.VISIBLE : View.GONE);
            // The text is set even while the view is hidden, so a recycled row never shows a stale
            // message.
            pending.setText(c.syncError != null ? "Sync failed: " + c.syncError : "Not synced yet");
            return view;
        }
    }
}
