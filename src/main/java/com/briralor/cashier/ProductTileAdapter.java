package com.briralor.cashier;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Renders product tiles. A product WITH a photo shows that photo as the tile background.
 * A product WITHOUT one shows a clean name tile over a colored accent
 * derived from its name — never a made-up photo, so a missing image is never misleading.
 * The accent color is deterministic per product so it's stable across scrolling.
 */
public class ProductTileAdapter extends BaseAdapter {

    /** A tile on screen. */
    public static class Item {
        public long id;
        public String name;
        public double price;
        public String category;
        public String dept;
        public String type;
        public String search;
        public String imageLocalPath;
        public boolean isRefillable;
        public boolean isBucketEligible;
    }

    // Keeps up to 40 decoded thumbnails.
    private final LruCache<Long, Bitmap> bitmapCache = new LruCache<>(40);
    private final Context context;
    private final List<Item> items;
    private Map<Long, Double> quantities = new HashMap<>();

    static final int[] PALETTE = {
            0xFF2C3E50, // midnight blue
            0xFF7B4397, // purple
            0xFF0F9B8E, // teal
            0xFFE65C00, // orange
            0xFF4568DC, // blue
            0xFFC33764, // rose
            0xFF203A43, // dark slate
            0xFFB8860B, // dark gold
    };

    public ProductTileAdapter(Context context, List<Item> items) {
        this.context = context;
        this.items = items;
    }

    /** In-cart quantities per product id, shown as a count badge on the tile. */
    public void setQuantities(Map<Long, Double> quantities) {
        // The map is used as given and read on every getView, so it must not be null.
        this.quantities = quantities;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Item getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Views are recycled, so every branch below must set each visibility, color and image
        // explicitly, or a previous tile's state would show through.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.tile_product, parent, false);
        Item item = items.get(position);

        ImageView image = view.findViewById(R.id.tileImage);
        View accent = view.findViewById(R.id.tileAccent);
        View scrim = view.findViewById(R.id.tileScrim);
        TextView name = view.findViewById(R.id.tileName);
        TextView price = view.findViewById(R.id.tilePrice);

        name.setText(item.name);
        String tags = (item.isBucketEligible && item.isRefillable) ? "  ·  Bucket / Exchange"
                : item.isBucketEligible ? "  ·  Bucket"
                : item.isRefillable ? "  ·  Exchange" : "";
        price.setText(Money.format(context, item.price) + tags);

        TextView qtyBadge = view.findViewById(R.id.tileQtyBadge);
        Double qty = quantities.get(item.id);
        if (qty != null && qty > 0) {
            // Whole quantities show without a decimal: 3.0 displays as "3", while 1.5 stays "1.5".
            qtyBadge.setText(qty == Math.floor(qty) ? String.valueOf(qty.longValue()) : String.valueOf(qty));
            qtyBadge.setVisibility(View.VISIBLE);
        } else {
            qtyBadge.setVisibility(View.GONE);
        }

        Bitmap bitmap = item.imageLocalPath != null ? loadThumbnail(item.id, item.imageLocalPath) : null;
        if (bitmap != null) {
            // Real photo: full-bleed image, light label over it.
            image.setImageBitmap(bitmap);
            accent.setVisibility(View.GONE);
            scrim.setVisibility(View.VISIBLE);
            name.setTextColor(0xFFFFFFFF);
            price.setTextColor(0xFFFFFFFF);
        } else {
            // No photo: never show a stock image — just the name on a colored accent block.
            image.setImageDrawable(null);
            scrim.setVisibility(View.GONE);
            accent.setVisibility(View.VISIBLE);
            accent.setBackground(accentDrawable(paletteColorFor(item.name)));
            name.setTextColor(0xFF2C3E50);
            price.setTextColor(0xFF6B7280);
        }
        return view;
    }

    /** Accent block with rounded left corners only. */
    private GradientDrawable accentDrawable(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        float r = 12 * context.getResources().getDisplayMetrics().density;
        // The radii come in x,y pairs in the order top-left, top-right, bottom-right, bottom-left,
        // so only the two left corners are rounded.
        drawable.setCornerRadii(new float[]{r, r, 0, 0, 0, 0, r, r});
        return drawable;
    }

    /** Bounds-checked, downsampled decode — tile photos don't need full resolution. */
    private Bitmap loadThumbnail(long productId, String path) {
        // The cache is keyed by product id, not by path, so a product whose photo file changes
        // keeps showing the cached bitmap while that entry stays in the cache.
        Bitmap cached = bitmapCache.get(productId);
        if (cached != null) return cached;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        // A failed bounds decode leaves outWidth at 0 or below, meaning the file is missing or not
        // an image, and the tile falls back to the accent block.
        if (bounds.outWidth <= 0) return null; // not a decodable image

        // Double the sample size while the result stays at least 220px on both edges.
        int targetPx = 220;
        int sampleSize = 1;
        // For example, a 1000x800 photo: halving once gives 500x400, which keeps both edges at
        // least 220, so the sample size becomes 2. Halving again would give 250x200, and 200 is
        // below 220, so the loop stops and the decode is 500x400.
        while (bounds.outWidth / (sampleSize * 2) >= targetPx && bounds.outHeight / (sampleSize * 2) >= targetPx) {
            sampleSize *= 2;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap != null) bitmapCache.put(productId, bitmap);
        return bitmap;
    }

    /**
     * Uses the name's hash, so the same name always gets the same color across scrolling and
     * reloads. A null name always maps to the first color.
     */
    private static int paletteColorFor(String name) {
        int hash = name == null ? 0 : name.hashCode();
        int index = Math.abs(hash) % PALETTE.length;
        return PALETTE[index];
    }
}
