/*
 * Adapts open-tab items for a grid whose position 0 is a fixed New Sale card, so position n shows
 * items[n-1]. getCount, getItem and getItemId all apply that one-place shift and return null and
 * -1 for the shortcut. getView uses one card layout for both kinds by switching its body and label
 * visibility.
 */
package com.briralor.cashier;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/** Card grid of open tabs, with a "New Sale" shortcut as the first card. */
public class TabCardAdapter extends BaseAdapter {

    /**
     * A null subtitle hides its line. total is shown through Money.format.
     */
    public static class Item {
        public long id;
        public String title;
        public String subtitle;
        public String meta;
        public double total;
    }

    private final Context context;
    private final List<Item> items;

    public TabCardAdapter(Context context, List<Item> items) {
        this.context = context;
        this.items = items;
    }

    /** Position 0 is the special "New Sale" card (a shortcut, no id). */
    public static boolean isNewSale(int position) {
        return position == 0;
    }

    @Override public int getCount() { return items.size() + 1; }
    @Override public Item getItem(int position) { return isNewSale(position) ? null : items.get(position - 1); }
    /**
     * With items [A, B], position 2 returns B's id and position 0 returns -1.
     */
    @Override public long getItemId(int position) { return isNewSale(position) ? -1 : items.get(position - 1).id; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = (convertView != null)
                ? convertView
                : LayoutInflater.from(context).inflate(R.layout.tile_open_tab, parent, false);

        // In the New Sale case the body is hidden with INVISIBLE (not GONE)
        // while newSaleLabel shows instead.
        View body = view.findViewById(R.id.tabCardBody);
        View newSaleLabel = view.findViewById(R.id.newSaleLabel);
        // Views are recycled, so each branch sets both visibilities and a card reused from the
        // other kind still renders correctly.
        if (isNewSale(position)) {
            body.setVisibility(View.INVISIBLE);
            newSaleLabel.setVisibility(View.VISIBLE);
            return view;
        }
        body.setVisibility(View.VISIBLE);
        newSaleLabel.setVisibility(View.GONE);

        Item item = items.get(position - 1);
        ((TextView) view.findViewById(R.id.tabCardTitle)).setText(item.title);

        TextView subtitle = view.findViewById(R.id.tabCardSubtitle);
        subtitle.setText(item.subtitle);
        // Only null hides the subtitle; an empty string keeps an empty visible line.
        subtitle.setVisibility(item.subtitle == null ? View.GONE : View.VISIBLE);

        ((TextView) view.findViewById(R.id.tabCardMeta)).setText(item.meta);
        ((TextView) view.findViewById(R.id.tabCardTotal)).setText(Money.format(context, item.total));

        return view;
    }
}
