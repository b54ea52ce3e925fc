/*
 * Lists open tabs from a chosen day or earlier and lets a logged-in user with the right role
 * remove the unpaid ones, giving a reason. load() queries the database and fills the rows list and
 * the multiple-choice list in the same order, so each list position indexes into rows.
 * selectedRows() and updateButtons() read the list's checked positions against rows and skip paid
 * ones. Removing goes through askReasonThenRemove(), which collects a reason, then remove(), which
 * deletes each tab through the repository, starts a background sync and calls load() again. The
 * date field is shared by the picker and load(), and picking a date always reloads.
 */
package com.briralor.cashier;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.briralor.cashier.db.CashierDbHelper;
import com.briralor.cashier.db.CashierRepository;
import com.briralor.cashier.sync.Prefs;
import com.briralor.cashier.sync.SyncManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Screen for removing open tabs left over from an earlier day. Pick a date
 * (defaults to yesterday), list every open tab from that day or older, tick the
 * ones to remove and give a reason.
 *
 * Removing a tab goes through CashierRepository.removeOldTab(); the tab and its
 * items come off sales and stock.
 *
 * Tabs that already have a payment recorded are shown but can't be ticked - those
 * are closed instead of removed.
 */
public class RemoveOldTabsActivity extends SidebarActivity {

    /**
     * Supplies the logged-in user's id, role, name and tenant; set before any other work in
     * onCreate.
     */
    private Prefs prefs;
    private Button dateButton;
    private Button selectAllButton;
    private Button removeButton;
    private TextView summaryText;
    private ListView tabsList;

    /** One open tab, exactly as listed on screen (positions line up). */
    private static class Row {
        long id;
        String label;
        double total;
        /**
         * True when at least one payment row refers to this tab; such rows are never returned by
         * selectedRows().
         */
        boolean paid;
    }

    /**
     * Rebuilt on each load(); index i matches list position i.
     */
    private final List<Row> rows = new ArrayList<>();
    /**
     * The chosen day; load() matches tabs opened on it or earlier.
     */
    private Calendar date;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = new Prefs(this);
        // -1 means nobody is logged in, so the screen closes before any layout is set.
        if (prefs.getLoggedInUserId() == -1L) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        // A user without the right is sent to the home screen for their role instead.
        if (!Permissions.canRemoveOldTabs(prefs.getLoggedInUserRole())) {
            startActivity(new Intent(this, Permissions.homeActivityFor(prefs.getLoggedInUserRole())));
            finish();
            return;
        }

        setContentView(R.layout.activity_remove_old_tabs);
        dateButton = findViewById(R.id.dateButton);
        selectAllButton = findViewById(R.id.selectAllButton);
        removeButton = findViewById(R.id.removeButton);
        summaryText = findViewById(R.id.summaryText);
        tabsList = findViewById(R.id.tabsList);

        // Yesterday by default.
        date = BusinessDay.todayCalendar(this);
        date.add(Calendar.DATE, -1);

        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                DatePickerDialog picker = new DatePickerDialog(RemoveOldTabsActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override public void onDateSet(DatePicker d, int y, int m, int day) {
                                // DatePicker months are zero-based like Calendar.MONTH, so they
                                // pass straight through.
                                date.set(y, m, day);
                                load();
                            }
                        }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
                // No day after today can be picked.
                picker.getDatePicker().setMaxDate(BusinessDay.todayCalendar(RemoveOldTabsActivity.this)
                        .getTimeInMillis());
                picker.show();
            }
        });

        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Select every removable tab; tap again to clear.
                boolean selectAll = selectedRows().size() < removableCount();
                for (int i = 0; i < rows.size(); i++) {
                    tabsList.setItemChecked(i, selectAll && !rows.get(i).paid);
                }
                updateButtons();
            }
        });

        tabsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tab with a payment on it can't be removed.
                if (rows.get(position).paid) {
                    tabsList.setItemChecked(position, false);
                    Toast.makeText(RemoveOldTabsActivity.this,
                            "This tab has a payment - close it instead of removing it.",
                            Toast.LENGTH_LONG).show();
                }
                updateButtons();
            }
        });

        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                askReasonThenRemove();
            }
        });

        load();
    }

    private void load() {
        // The formatted day is the bound value in the SQL comparison, while the button shows a
        // readable form.
        String day = BusinessDay.format(date.getTime());
        dateButton.setText(new SimpleDateFormat("EEE d MMM yyyy", Locale.US).format(date.getTime()));
        rows.clear();

        // The item count sums qty from order_items and gives 0 for a tab with none; the EXISTS
        // column is 1 when any payment exists, else 0.
        SQLiteDatabase db = new CashierDbHelper(this).getReadableDatabase();
        // Every open tab on that day or before, oldest first.
        Cursor c = db.rawQuery(
                "SELECT t.id, t.table_number, t.opened_at, t.total_amount, "
                        + "(SELECT COALESCE(SUM(qty), 0) FROM order_items oi WHERE oi.tab_id = t.id), "
                        + "EXISTS(SELECT 1 FROM payments p WHERE p.tab_id = t.id) "
                        + "FROM tabs t WHERE t.status = 'open' AND " + BusinessDay.sqlDate(this, "t.opened_at") + " <= ? "
                        + "ORDER BY t.opened_at",
                new String[]{day});
        List<String> labels = new ArrayList<>();
        try {
            while (c.moveToNext()) {
                Row row = new Row();
                row.id = c.getLong(0);
                String tableNumber = c.getString(1);
                // A null or empty table number labels the tab as a walk-in by its id.
                String title = (tableNumber == null || tableNumber.isEmpty())
                        ? "Walk-in #" + row.id : "Table " + tableNumber;
                double items = c.getDouble(4);
                row.total = c.getDouble(3);
                row.paid = c.getInt(5) != 0;
                String openedAt = c.getString(2);
                // Only the first 16 characters of opened_at are shown. Whole item counts print
                // without decimals, e.g. 2.0 prints "2" and 1.5 prints "1.5", and only exactly 1
                // takes the singular.
                row.label = title + "  ·  "
                        + (openedAt != null && openedAt.length() >= 16 ? openedAt.substring(0, 16) : openedAt)
                        + "  ·  " + (items == Math.floor(items) ? String.valueOf((long) items) : String.valueOf(items))
                        + " item" + (items == 1 ? "" : "s")
                        + "  ·  " + Money.format(RemoveOldTabsActivity.this, row.total)
                        + (row.paid ? "  ·  has a payment - close it instead" : "");
                rows.add(row);
                labels.add(row.label);
            }
        } finally {
            c.close();
        }

        tabsList.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_multiple_choice, labels));
        // Clears ticks so no checked position carries over onto the reloaded rows.
        tabsList.clearChoices();

        // Rows that are not removable are the paid ones, e.g. 5 rows with 3 removable gives 2 with
        // a payment.
        int paidCount = rows.size() - removableCount();
        summaryText.setText(rows.isEmpty()
                ? "No open tabs from that day or before." :
                rows.size() + " open tab" + (rows.size() == 1 ? "" : "s")
                        + (paidCount > 0 ? " (" + paidCount + " with a payment)" : "") + ".");
        updateButtons();
    }

    private int removableCount() {
        int n = 0;
        for (Row r : rows) {
            if (!r.paid) n++;
        }
        return n;
    }

    /**
     * Returns only rows that are both ticked and unpaid, in list order; a null checked-positions
     * array gives an empty list.
     */
    private List<Row> selectedRows() {
        List<Row> out = new ArrayList<>();
        SparseBooleanArray checks = tabsList.getCheckedItemPositions();
        for (int i = 0; i < rows.size(); i++) {
            if (checks != null && checks.get(i) && !rows.get(i).paid) {
                out.add(rows.get(i));
            }
        }
        return out;
    }

    /**
     * Remove is enabled only with a selection and shows its count and summed totals. Select all
     * reads "Clear" once every removable row is ticked, and is disabled when none are removable.
     */
    private void updateButtons() {
        List<Row> selected = selectedRows();
        double total = 0;
        for (Row r : selected) total += r.total;
        removeButton.setEnabled(!selected.isEmpty());
        removeButton.setText(selected.isEmpty() ? "Remove selected tabs" :
                "Remove " + selected.size() + " tab" + (selected.size() == 1 ? "" : "s")
                        + " (" + Money.format(this, total) + ")");
        selectAllButton.setEnabled(removableCount() > 0);
        selectAllButton.setText(removableCount() > 0 && selected.size() == removableCount()
                ? "Clear" : "Select all");
    }

    private void askReasonThenRemove() {
        // Captured before the dialog opens; the removal acts on this list.
        final List<Row> selected = selectedRows();
        if (selected.isEmpty()) return;

        final EditText reason = new EditText(this);
        reason.setHint("Reason, e.g. left open by mistake");
        // 16 density-independent pixels converted to pixels for the current screen.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        reason.setPadding(pad, pad, pad, pad);

        // No positive listener is given here because onShow replaces the button's handler, and a
        // default handler would close the dialog even without a valid reason.
        final AlertDialog dialog = new Glyphs.Dialog(this)
                .setTitle("Remove " + selected.size() + " tab" + (selected.size() == 1 ? "" : "s") + "?")
                .setMessage("They and their items come off sales and stock for good. "
                        + "This can't be undone.")
                .setView(reason)
                .setPositiveButton("Remove", null)
                .setNegativeButton("Cancel", null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override public void onShow(DialogInterface di) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        String why = reason.getText().toString().trim();
                        // A reason is required; the dialog stays open until one is given.
                        if (why.length() < 3) {
                            reason.setError("Say why these are being removed");
                            return;
                        }
                        dialog.dismiss();
                        // The user's name is appended to the note passed to the repository.
                        remove(selected, why + " (by " + prefs.getLoggedInUserName() + ")");
                    }
                });
            }
        });
        dialog.show();
    }

    private void remove(List<Row> selected, String note) {
        // Each tab is removed separately; done counts only those where removeOldTab returned true,
        // so the toast can report fewer than were selected.
        SQLiteDatabase db = new CashierDbHelper(this).getWritableDatabase();
        int done = 0;
        for (Row row : selected) {
            if (CashierRepository.removeOldTab(db, prefs.getLoggedInTenantId(), row.id, note)) {
                done++;
            }
        }
        // Sync the removals now rather than waiting for the next sync.
        SyncManager.triggerBackgroundSync(getApplicationContext());
        Toast.makeText(this, done + " tab" + (done == 1 ? "" : "s") + " removed.",
                Toast.LENGTH_LONG).show();
        // Reloading drops the removed tabs from the list and clears all ticks.
        load();
    }
}
