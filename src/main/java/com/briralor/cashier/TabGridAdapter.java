/*
 * Binds a plain list of tab items one-to-one to grid cells inflated from row_tab_grid, reusing
 * recycled views. The staff cell is shown in every cell or in none, fixed by the showStaff flag
 * given at construction. Customer visibility is decided per item.
 */
package com.briralor.cashier;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class TabGridAdapter extends BaseAdapter {

    public static class Item {
        public long id;
        public String number;
        public String table;
        public String customer;
        public String staff;
        public String time;
        /**
         * Printed as a whole number with US grouping and half-even rounding: 1234.6 shows as
         * 1,235, and 2.5 as 2.
         */
        public double total;
    }

    private final Context context;
    private final List<Item> items;
    private final boolean showStaff;

    public TabGridAdapter(Context context, List<Item> items, boolean showStaff) {
        this.context = context;
        this.items = items;
        this.showStaff = showStaff;
    }

    @Override public int getCount() { return items.size(); }
    @Override public Item getItem(int position) { return items.get(position); }
    @Override public long getItemId(int position) { return items.get(position).id; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled view keeps its earlier state, so every cell below resets its text and
        // visibility.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.row_tab_grid, parent, false);
        }

        Item item = items.get(position);

        ((TextView) view.findViewById(R.id.cellNumber)).setText(item.number);
        ((TextView) view.findViewById(R.id.cellTable)).setText(item.table);

        TextView customer = view.findViewById(R.id.cellCustomer);
        // A null or empty customer hides the cell. The visible branch sets it back explicitly for
        // recycled views.
        if (item.customer != null && !item.customer.isEmpty()) {
            customer.setText(item.customer);
            customer.setVisibility(View.VISIBLE);
        } else {
            customer.setVisibility(View.GONE);
        }

        TextView staff = view.findViewById(R.id.cellStaff);
        staff.setVisibility(showStaff ? View.VISIBLE : View.GONE);
        // Staff text is written only when the column is shown, and a null name becomes empty.
        if (showStaff) {
            staff.setText(item.staff != null ? item.staff : "");
        }

        ((TextView) view.findViewById(R.id.cellTime)).setText(item.time != null ? item.time : "");
        ((TextView) view.findViewById(R.id.cellTotal))
                .setText(NumberFormat.getIntegerInstance(Locale.US).format(item.total));

        return view;
    }
}
