package com.briralor.cashier;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

/**
 * Staff tiles on the switch-user grid: a round avatar with the person's initials on a colour
 * derived from the name (stable across reloads, like the product tiles' accents), the name, and
 * the role in words.
 */
public class UserTileAdapter extends BaseAdapter {

    /** A user on the grid. */
    public static class Item {
        long id;
        String name;
        String role;
        /** Null or empty when the user has no PIN yet. */
        String pinHash;
    }

    private final Context context;
    private final List<Item> items;

    public UserTileAdapter(Context context, List<Item> items) {
        this.context = context;
        this.items = items;
    }

    @Override public int getCount() { return items.size(); }
    @Override public Item getItem(int position) { return items.get(position); }
    @Override public long getItemId(int position) { return items.get(position).id; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.tile_user, parent, false);
        Item item = items.get(position);

        ((TextView) view.findViewById(R.id.tileUserName)).setText(item.name);
        ((TextView) view.findViewById(R.id.tileUserRole)).setText(roleLabel(item.role));

        TextView avatar = view.findViewById(R.id.tileAvatar);
        avatar.setText(initials(item.name));
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(paletteColorFor(item.name));
        avatar.setBackground(circle);
        return view;
    }

    /** "linen_attendant" reads "Linen attendant"; null reads as nothing. */
    private static String roleLabel(String role) {
        if (role == null || role.isEmpty()) return "";
        String words = role.replace('_', ' ');
        return words.substring(0, 1).toUpperCase(Locale.US) + words.substring(1);
    }

    /** First letters of the first and last word: "Grace Akello" gives "GA", "Moses" gives "M". */
    private static String initials(String name) {
        if (name == null || name.trim().isEmpty()) return "?";
        String[] words = name.trim().split("\\s+");
        String first = words[0].substring(0, 1);
        String last = words.length > 1 ? words[words.length - 1].substring(0, 1) : "";
        return (first + last).toUpperCase(Locale.US);
    }

    /** Same name, same colour; a null name maps to the first colour. */
    private static int paletteColorFor(String name) {
        int hash = name == null ? 0 : name.hashCode();
        return ProductTileAdapter.PALETTE[Math.floorMod(hash, ProductTileAdapter.PALETTE.length)];
    }
}
