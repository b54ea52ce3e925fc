/*
 * Lists the tenant's food products with thumbnails, and lets the user edit a dish or attach a
 * photo to it. loadDishes reads the dishes, their image columns and the queued photo uploads into
 * three in-memory collections. renderList then draws from those, filtered by the search text,
 * without querying again. A new photo is written to two files: one under photo_uploads for the
 * product_photos queue, and one through ImageCache as the product's local image. The database
 * writes for both happen in one transaction, after which a sync is requested and the list
 * reloaded. Picker and barcode results come back through the activity callbacks at the end.
 */
package com.briralor.cashier;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.briralor.cashier.db.CashierDbHelper;
import com.briralor.cashier.db.CashierRepository;
import com.briralor.cashier.sync.ImageCache;
import com.briralor.cashier.sync.Prefs;
import com.briralor.cashier.sync.SyncManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The kitchen's menu: the tenant's food products with their photos. Dishes are added and edited
 * through the product form; a dish photo is taken or picked, saved on the device, and uploaded by
 * the background sync (hub_product_photo.php), whose image_url then lands on the product.
 */
public class KitchenMenuActivity extends SidebarActivity {

    /**
     * Target edge in pixels for thumbnails: local files are downsampled toward it, and remote
     * loads are asked for it.
     */
    private static final int THUMB_PX = 160;

    private final ScreenViews views = new ScreenViews(this);
    private Prefs prefs;
    private PhotoPicker photoPicker;
    private TextView summaryText;
    private LinearLayout listContainer;

    /**
     * Food products only, in the order getAllProducts returns them. The search filters at render
     * time, not here.
     */
    private final List<CashierRepository.ProductListRow> dishes = new ArrayList<>();
    /** Product id to {image_local_path, image_url}. */
    private final Map<Long, String[]> images = new HashMap<>();
    /** Product ids with a photo still waiting to upload. */
    private final Set<Long> photoPending = new HashSet<>();
    /**
     * Kept trimmed and lowercased with Locale.ROOT, to match how renderList lowercases names.
     */
    private String search = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new Prefs(this);
        if (!ScreenGate.admits(this, prefs, Permissions::canManageKitchenMenu)) return;
        setContentView(R.layout.activity_kitchen_menu);
        // Created only after the gate admits, which is why the result callbacks check it for null.
        photoPicker = new PhotoPicker(this);

        summaryText = findViewById(R.id.kitchenSummary);
        listContainer = findViewById(R.id.kitchenList);

        findViewById(R.id.kitchenAddButton).setOnClickListener(v -> showDishForm(null));

        ((EditText) findViewById(R.id.kitchenSearch)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) {
                search = s.toString().trim().toLowerCase(Locale.ROOT);
                renderList();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs after an early return in onCreate; listContainer is null then.
        if (listContainer == null) return;
        SyncManager.triggerBackgroundSync(getApplicationContext());
        loadDishes();
    }

    private void loadDishes() {
        SQLiteDatabase db = new CashierDbHelper(this).getReadableDatabase();
        long tenantId = prefs.getLoggedInTenantId();
        dishes.clear();
        // All products are fetched and filtered to type food here, while the image query below
        // filters on food in SQL.
        for (CashierRepository.ProductListRow p : CashierRepository.getAllProducts(db, tenantId)) {
            if ("food".equals(p.type)) dishes.add(p);
        }
        images.clear();
        // Image columns come from a separate query, keyed by product id; either column may be
        // null.
        try (Cursor c = db.rawQuery(
                "SELECT id, image_local_path, image_url FROM products WHERE tenant_id = ? AND type = ?",
                new String[]{String.valueOf(tenantId), "food"})) {
            while (c.moveToNext()) images.put(c.getLong(0), new String[]{c.getString(1), c.getString(2)});
        }
        photoPending.clear();
        // Every queued upload row is read, whatever its product. Only dish ids are ever looked up
        // in this set.
        try (Cursor c = db.rawQuery("SELECT DISTINCT product_id FROM product_photos", null)) {
            while (c.moveToNext()) photoPending.add(c.getLong(0));
        }
        renderList();
    }

    private void renderList() {
        // The counts cover every dish, whatever the search. For example, 3 dishes, 2 active and 1
        // with a photo reads "3 dishes · 2 on sale · 1 with a photo".
        int active = 0, withPhoto = 0;
        for (CashierRepository.ProductListRow p : dishes) {
            if (p.isActive) active++;
            if (hasPhoto(p.id)) withPhoto++;
        }
        summaryText.setText(dishes.size() + (dishes.size() == 1 ? " dish" : " dishes")
                + "  \u00b7  " + active + " on sale  \u00b7  " + withPhoto + " with a photo");

        listContainer.removeAllViews();
        int shown = 0;
        for (CashierRepository.ProductListRow p : dishes) {
            // Substring match on the lowercased name: a search for "soup" shows "Pumpkin Soup".
            if (!search.isEmpty() && !p.name.toLowerCase(Locale.ROOT).contains(search)) continue;
            listContainer.addView(dishRow(p));
            shown++;
        }
        // Tells an empty menu apart from a search that matched nothing.
        if (shown == 0) {
            listContainer.addView(views.text(dishes.isEmpty()
                    ? "No dishes yet - tap Add dish to put the first one on the menu."
                    : "No dishes match.", 14, false, getResources().getColor(R.color.brandSubtitle)));
        }
    }

    private boolean hasPhoto(long productId) {
        String[] img = images.get(productId);
        // A queued upload counts as a photo even before the product has a local path or a URL.
        return photoPending.contains(productId)
                || (img != null && (!TextUtils.isEmpty(img[0]) || !TextUtils.isEmpty(img[1])));
    }

    private View dishRow(final CashierRepository.ProductListRow p) {
        LinearLayout card = views.card(10, 8);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setTag(p.id);

        ImageView thumb = new ImageView(this);
        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumb.setBackgroundColor(getResources().getColor(R.color.brandFieldBg));
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(views.dp(64), views.dp(64));
        tlp.rightMargin = views.dp(12);
        card.addView(thumb, tlp);
        showPhoto(thumb, p.id);

        LinearLayout middle = new LinearLayout(this);
        middle.setOrientation(LinearLayout.VERTICAL);
        TextView name = views.text(p.name, 16, true, getResources().getColor(R.color.brandSlate));
        // Dishes taken off the menu are shown faded.
        name.setAlpha(p.isActive ? 1f : 0.55f);
        middle.addView(name);
        String detail = (p.category != null ? p.category : "No category")
                + (p.isActive ? "" : "  \u00b7  Off the menu");
        // A queued upload takes precedence in the detail line. "No photo" appears only when there
        // is no queued upload, no local path and no URL.
        if (photoPending.contains(p.id)) detail += "  \u00b7  Photo not uploaded yet";
        else if (!hasPhoto(p.id)) detail += "  \u00b7  No photo";
        middle.addView(views.text(detail, 12, false, getResources().getColor(R.color.brandSubtitle)));
        if (p.pendingSync) {
            middle.addView(views.text(p.syncError != null ? "Sync failed: " + p.syncError : "Not synced yet",
                    12, false, getResources().getColor(R.color.brandAmber)));
        }
        card.addView(middle, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        card.addView(views.text(Money.format(this, p.price), 16, true, getResources().getColor(R.color.brandSlate)));

        card.setOnClickListener(v -> showDishOptions(p));
        return card;
    }

    /** The device's copy when there is one, otherwise the cloud image (downloaded and cached). */
    private void showPhoto(ImageView view, long productId) {
        String[] img = images.get(productId);
        File local = img != null && !TextUtils.isEmpty(img[0]) ? new File(img[0]) : null;
        // A missing or empty file counts as no local copy, because File.length() is 0 for a file
        // that does not exist.
        if (local != null && local.length() > 0) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(local.getAbsolutePath(), bounds);
            int sample = 1;
            int largest = Math.max(bounds.outWidth, bounds.outHeight);
            while (largest / (sample * 2) >= THUMB_PX) sample *= 2;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            Bitmap b = BitmapFactory.decodeFile(local.getAbsolutePath(), opts);
            // An undecodable file gives null, and the code falls through to the cloud image.
            if (b != null) {
                view.setImageBitmap(b);
                return;
            }
        }
        if (img != null && !TextUtils.isEmpty(img[1])) {
            // The stored URL is combined with the cloud URL from Prefs by ImageCache.absolute
            // before loading.
            RemoteImage.load(this, view, ImageCache.absolute(prefs.getCloudUrl(), img[1]), THUMB_PX);
        }
    }

    private void showDishOptions(final CashierRepository.ProductListRow p) {
        new Glyphs.Dialog(this)
                .setTitle(p.name)
                .setItems(new String[]{"\u270F Edit dish", "\uD83D\uDCF7 Set photo"}, (dialog, which) -> {
                    if (which == 0) showDishForm(p);
                    else photoPicker.pick("Photo of " + p.name, bytes -> savePhoto(p, bytes));
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void showDishForm(final CashierRepository.ProductListRow existing) {
        // The form is fixed to type food. The callback reloads everything, so a new or edited dish
        // is shown with its images.
        ProductDialogs.showForm(this, prefs, existing, "food", null, productId -> {
            Toast.makeText(this, existing == null ? "Dish added." : "Dish updated.",
                    Toast.LENGTH_SHORT).show();
            loadDishes();
        });
    }

    /**
     * Keeps the photo as the product's cached image (shown at once) and queues a copy for upload.
     * The queued copy lives outside ImageCache: for a dish not yet on the cloud (negative id) the
     * cached file is moved when the product is re-keyed, and the queue row would lose it.
     */
    private void savePhoto(CashierRepository.ProductListRow p, byte[] jpeg) {
        File dir = new File(getFilesDir(), "photo_uploads");
        if (!dir.exists()) dir.mkdirs();
        // The name holds the dish id and the current time in milliseconds, so repeated photos of
        // one dish get separate queue files.
        File upload = new File(dir, "product_" + p.id + "_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(upload)) {
            out.write(jpeg);
        } catch (IOException e) {
            // The database has not been touched yet, so this return leaves no queue row behind.
            Toast.makeText(this, "Couldn't save that photo - try again.", Toast.LENGTH_LONG).show();
            return;
        }

        SQLiteDatabase db = new CashierDbHelper(this).getWritableDatabase();
        // One transaction, so a sync re-keying this dish waits and then moves the file and the
        // queue row along with it.
        db.beginTransaction();
        try {
            // The id is resolved again inside the transaction, and that id, not p.id, is used for
            // the cache file, the queue row and the product update.
            long productId = CashierRepository.currentProductId(db, p.id);
            File cached = ImageCache.saveLocal(this, productId, jpeg, null);
            // On failure the queue file is deleted, and the transaction ends without
            // setTransactionSuccessful, so nothing is written.
            if (cached == null) {
                upload.delete();
                Toast.makeText(this, "Couldn't save that photo - try again.", Toast.LENGTH_LONG).show();
                return;
            }
            ContentValues photo = new ContentValues();
            photo.put("product_id", productId);
            photo.put("file_path", upload.getAbsolutePath());
            photo.put("performed_by", prefs.getLoggedInUserId());
            // Device local time, formatted with a fixed locale so the digits are always ASCII.
            photo.put("created_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
            // insertOrThrow throws instead of returning -1; endTransaction in finally then rolls
            // back the transaction.
            db.insertOrThrow("product_photos", null, photo);
            ContentValues product = new ContentValues();
            product.put("image_local_path", cached.getAbsolutePath());
            db.update("products", product, "id = ?", new String[]{String.valueOf(productId)});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Reached only after a committed transaction.
        SyncManager.triggerBackgroundSync(getApplicationContext());
        Toast.makeText(this, "Photo saved - it uploads with the next sync.", Toast.LENGTH_SHORT).show();
        // The reload picks up the new local path and the pending upload for this dish's row.
        loadDishes();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The photo picker and the barcode scanner (product form) each consume their own results.
        if (photoPicker != null && photoPicker.onActivityResult(requestCode, resultCode, data)) return;
        if (!BarcodeScan.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (photoPicker != null && photoPicker.onRequestPermissionsResult(requestCode, grantResults)) return;
        if (!BarcodeScan.onRequestPermissionsResult(this, requestCode, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
