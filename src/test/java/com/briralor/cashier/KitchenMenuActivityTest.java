/*
 * Drives the kitchen menu screen under Robolectric against a hub that the Hub helper starts before
 * each test and stops after it. The first test adds a dish through the form and waits for sync. It
 * then picks a gallery photo and checks that the product row, the image cached on the device and
 * the file served by the hub all agree. The second test refuses and then grants the camera
 * permission. It writes a shot through the photo content provider and expects product 107 to end
 * up with an image_url. The jpeg, rowNamed and hasText helpers build real image files and find
 * list rows by their exact text.
 */
package com.briralor.cashier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.briralor.cashier.db.CashierDbHelper;
import com.briralor.cashier.sync.ImageCache;
import com.briralor.cashier.testing.Hub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** Kitchen menu: a dish added through the form gets a photo that reaches the hub. */
@RunWith(RobolectricTestRunner.class)
public class KitchenMenuActivityTest {

    /**
     * The application context is shared by the activity, the database helper, ImageCache paths and
     * the cache directory that holds the test JPEGs.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * The After method stops the hub even when a test fails, so each test starts against a hub of
     * its own.
     */
    @Before public void startHub() { Hub.start(); }
    @After public void stopHub() { Hub.stop(); }

    @Test
    public void supervisorAddsADishAndItsPickedPhotoReachesTheHub() throws Exception {
        // The supervisor is logged in before the activity is built. awaitSyncIdle then lets any
        // sync started by setup finish, so later waits cover only the test's own changes.
        Hub.loggedIn(ctx, Hub.SUPERVISOR);
        KitchenMenuActivity a = Robolectric.buildActivity(KitchenMenuActivity.class).setup().get();
        Hub.awaitSyncIdle();

        // The add button's form is read as the newest AlertDialog, which is the only handle the
        // shadow gives on it.
        a.findViewById(R.id.kitchenAddButton).performClick();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) form.findViewById(R.id.productNameInput)).setText("Matooke stew");
        ((EditText) form.findViewById(R.id.productPriceInput)).setText("12000");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running the main looper lets work posted by the positive click finish, so the toast is
        // there to read.
        ShadowLooper.idleMainLooper();
        assertEquals("Dish added.", ShadowToast.getTextOfLatestToast());
        // The create reaches the hub and re-keys the dish while the list still shows its local id.
        Hub.awaitSyncIdle();

        // Per the trailing labels, item 1 of the row menu and then item 1 of the photo menu lead
        // to the gallery pick.
        rowNamed(a, "Matooke stew").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);   // Set photo
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);   // Choose from gallery
        // The gallery request is answered with a file URI to a real JPEG, which plays the part of
        // a gallery app's result.
        ShadowActivity.IntentForResult gallery = shadowOf(a).getNextStartedActivityForResult();
        File picked = jpeg("picked.jpg");
        shadowOf(a).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals("Photo saved - it uploads with the next sync.", ShadowToast.getTextOfLatestToast());
        Hub.awaitSyncIdle();

        // After sync the dish is looked up by name. Its id must be positive, its type must be food
        // and its image_url must be set.
        SQLiteDatabase db = new CashierDbHelper(ctx).getReadableDatabase();
        long id;
        String imageUrl;
        try (Cursor c = db.rawQuery("SELECT id, type, image_url FROM products WHERE name = ?",
                new String[]{"Matooke stew"})) {
            assertTrue(c.moveToFirst());
            id = c.getLong(0);
            assertEquals("food", c.getString(1));
            imageUrl = c.getString(2);
        }
        assertTrue("cloud id", id > 0);
        assertNotNull("image_url stored", imageUrl);
        // After the sync the test expects the product_photos table to hold no rows.
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM product_photos", null)) {
            c.moveToFirst();
            assertEquals(0, c.getInt(0));
        }
        // The bytes cached on the device for this id must equal the bytes fetched from image_url
        // once ImageCache.absolute resolves it against the hub's base URL.
        byte[] onDevice = Files.readAllBytes(ImageCache.pathFor(ctx, id).toPath());
        try (InputStream in = new URL(ImageCache.absolute(Hub.url(), imageUrl)).openStream()) {
            assertArrayEquals(onDevice, in.readAllBytes());
        }
    }

    @Test
    public void deniedCameraSaysSoAndAGrantedOneShootsThroughThePhotoProvider() throws Exception {
        Hub.loggedIn(ctx, Hub.SUPERVISOR);
        KitchenMenuActivity a = Robolectric.buildActivity(KitchenMenuActivity.class).setup().get();
        Hub.awaitSyncIdle();

        // Grilled tilapia must already be in the list; otherwise rowNamed throws an
        // AssertionError.
        rowNamed(a, "Grilled tilapia").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);   // Set photo
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);   // Take photo
        // Take photo asks for CAMERA. The same request code is sent back for both the denied and
        // the granted answers, so the activity treats them as replies to this request.
        int request = shadowOf(a).getLastRequestedPermission().requestCode;
        a.onRequestPermissionsResult(request, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Camera permission is needed to take a photo.", ShadowToast.getTextOfLatestToast());
        // This drains every started activity and checks that none is an image capture, so a denial
        // must not open the camera.
        for (Intent started; (started = shadowOf(a).getNextStartedActivity()) != null; ) {
            assertNotEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.getAction());
        }

        // The permission is granted in the shadow application before GRANTED is sent, so the app's
        // permission state matches the answer it receives.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        a.onRequestPermissionsResult(request, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera is told to write to the provider URI, and the test pins that URI's exact
        // authority and file name.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content://com.briralor.cashier.photos/capture.jpg", output.toString());
        // The camera app writes its shot through the provider. (Its descriptor is left open:
        // ParcelFileDescriptor.close needs java.io opened to Robolectric on this JDK.)
        ParcelFileDescriptor pfd = ctx.getContentResolver().openFileDescriptor(output, "w");
        // Writing a JPEG through the provider's writable descriptor plays the camera app's part.
        try (OutputStream out = new FileOutputStream(pfd.getFileDescriptor())) {
            out.write(Files.readAllBytes(jpeg("shot.jpg").toPath()));
        }
        // The result data is null because the shot already sits at EXTRA_OUTPUT.
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertEquals("Photo saved - it uploads with the next sync.", ShadowToast.getTextOfLatestToast());
        Hub.awaitSyncIdle();
        assertNotNull(imageUrlOf(107));
    }

    /**
     * Returns null both when no product has this id and when its image_url column is null.
     */
    private String imageUrlOf(long productId) {
        try (Cursor c = new CashierDbHelper(ctx).getReadableDatabase().rawQuery(
                "SELECT image_url FROM products WHERE id = ?", new String[]{String.valueOf(productId)})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** A small real JPEG, as a gallery or camera app would hand back. */
    private File jpeg(String name) throws Exception {
        // The image is 48 by 32 pixels, and its colour shifts with x*y, so the encoded file is not
        // a flat fill. ImageIO.write returns false when no jpg writer is found, and the assert
        // turns that into a test failure.
        BufferedImage img = new BufferedImage(48, 32, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 48; x++) for (int y = 0; y < 32; y++) img.setRGB(x, y, 0xC87828 + x * y);
        File f = new File(ctx.getCacheDir(), name);
        assertTrue(ImageIO.write(img, "jpg", f));
        return f;
    }

    /** The kitchen list's row showing a dish of that name. */
    private static View rowNamed(Activity a, String name) {
        // Only the list's current child views are searched, so a row that is not laid out as a
        // child is reported as missing.
        ViewGroup list = a.findViewById(R.id.kitchenList);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (hasText(list.getChildAt(i), name)) return list.getChildAt(i);
        }
        throw new AssertionError("no row for " + name);
    }

    /**
     * Searches depth first for a TextView whose whole text equals the given string; a prefix or
     * partial match does not count.
     */
    private static boolean hasText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (hasText(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
