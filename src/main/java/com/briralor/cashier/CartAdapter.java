package com.briralor.cashier;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The lines of an open tab's cart. One line groups the tab's order_items rows that share
 * product, name, price, bucket/exchange, locker and (for a massage) masseuse; "+" and "-" on a
 * row go back to the screen through the Listener.
 */
public class CartAdapter extends BaseAdapter {

    /** One grouped cart line. */
    public static class Line {
        long productId;
        String name;
        boolean isBucket, isExchange;
        String lockerLabel;
        /** The masseuse of a massage line; null for anything else. */
        Long performedBy;
        /** Second row under the name (masseuse, room, locker, bucket...); null hides it. */
        String detail;
        double qty;
        double total;
        /** The unit price the line's rows were sold at (the agreed price where one was given). */
        double unitPrice;
        /** The order_items rows behind the line, oldest first, with each row's qty. */
        List<Long> itemIds = new ArrayList<>();
        List<Double> itemQtys = new ArrayList<>();
    }

    public interface Listener {
        void onPlus(Line line);
        void onMinus(Line line);
    }

    private final Context context;
    private final List<Line> lines;
    private final Listener listener;

    public CartAdapter(Context context, List<Line> lines, Listener listener) {
        this.context = context;
        this.lines = lines;
        this.listener = listener;
    }

    @Override public int getCount() { return lines.size(); }
    @Override public Line getItem(int position) { return lines.get(position); }
    @Override public long getItemId(int position) { return position; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_cart_line, parent, false);
        final Line line = lines.get(position);

        ((TextView) view.findViewById(R.id.cartName)).setText(line.name);
        TextView detail = view.findViewById(R.id.cartDetail);
        detail.setText(line.detail);
        // Set both ways: a recycled row may have shown a detail last time.
        detail.setVisibility(line.detail == null ? View.GONE : View.VISIBLE);
        // Whole quantities show without a decimal: 3.0 displays as "3", while 1.5 stays "1.5".
        ((TextView) view.findViewById(R.id.cartQty)).setText(line.qty == Math.floor(line.qty)
                ? String.valueOf((long) line.qty) : String.valueOf(line.qty));
        ((TextView) view.findViewById(R.id.cartTotal)).setText(Money.format(context, line.total));

        // Listeners are set on every call so a recycled row acts on its current line.
        view.findViewById(R.id.cartPlus).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { listener.onPlus(line); }
        });
        view.findViewById(R.id.cartMinus).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { listener.onMinus(line); }
        });
        return view;
    }
}
