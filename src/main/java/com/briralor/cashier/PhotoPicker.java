/*
 * Lets the user take a camera photo or choose one from a gallery, and hands the caller a
 * downscaled JPEG rotated to its EXIF orientation. pick stores the callback and opens a two-item
 * dialog. The camera path may first request permission and resume from onRequestPermissionsResult.
 * Both paths start another activity whose result returns through onActivityResult, so the host
 * must forward both callbacks. scaled and rotationOf decode, resize, rotate and re-encode the
 * chosen image.
 */
package com.briralor.cashier;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Takes or picks a photo and scales it down to at most 1280px on the longest side,
 * returning JPEG bytes.
 */
public class PhotoPicker {

    /**
     * Receives the final JPEG bytes; it is called only when an image was decoded and encoded.
     */
    public interface Callback {
        void onPhoto(byte[] jpegBytes);
    }

    private static final int MAX_SIDE = 1280;
    private static final int JPEG_QUALITY = 82;

    /**
     * Request codes the host must pass through unchanged; onActivityResult and
     * onRequestPermissionsResult use them to recognise their own results.
     */
    private static final int REQ_CAMERA = 7301;
    private static final int REQ_GALLERY = 7302;
    private static final int REQ_CAMERA_PERMISSION = 7303;

    private final Activity activity;
    /**
     * Callback from the most recent pick. It stays set after delivery, and a result that arrives
     * while it is null is consumed without effect.
     */
    private Callback pending;

    public PhotoPicker(Activity activity) {
        this.activity = activity;
    }

    /** Shows the camera-or-gallery choice, then delivers the scaled JPEG. */
    public void pick(String title, Callback callback) {
        this.pending = callback;
        new Glyphs.Dialog(activity)
                .setTitle(title)
                .setItems(new String[]{"\uD83D\uDCF7 Take photo", "\uD83D\uDDBC Choose from gallery"},
                        (dialog, which) -> { if (which == 0) takePhoto(); else chooseFromGallery(); })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void takePhoto() {
        // On API 23 and later a missing camera permission is requested first. This call then
        // returns, and takePhoto runs again from onRequestPermissionsResult if the permission is
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && activity.checkSelfPermission(android.Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{android.Manifest.permission.CAMERA},
                    REQ_CAMERA_PERMISSION);
            return;
        }

        File capture = PhotoProvider.captureFile(activity);
        // Deleting the previous capture makes the length check in onActivityResult pass only when
        // the camera app actually wrote a new file.
        capture.delete(); // start from an empty capture file
        Uri output = PhotoProvider.captureUri(activity);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        // Putting the output URI in ClipData as well lets the read/write grant flags reach the
        // camera app for that URI.
        intent.setClipData(ClipData.newRawUri("photo", output));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivityForResult(intent, REQ_CAMERA);
        } catch (Exception e) {
            Toast.makeText(activity, "No camera app found - choose from the gallery instead.", Toast.LENGTH_LONG).show();
        }
    }

    private void chooseFromGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        try {
            activity.startActivityForResult(Intent.createChooser(intent, "Choose a photo"), REQ_GALLERY);
        } catch (Exception e) {
            Toast.makeText(activity, "No gallery app found.", Toast.LENGTH_LONG).show();
        }
    }

    /** Call from the host activity's onActivityResult. Returns true if this was a picker result. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQ_CAMERA && requestCode != REQ_GALLERY) return false;
        // Our codes are reported as handled even when cancelled or when no callback is pending, so
        // the host does not process them.
        if (resultCode != Activity.RESULT_OK || pending == null) return true;

        byte[] bytes = null;
        try {
            if (requestCode == REQ_CAMERA) {
                File f = PhotoProvider.captureFile(activity);
                // The camera's result intent is ignored and the image is read from the capture
                // file. Its path is passed so EXIF can be read from the file directly.
                if (f.length() > 0) bytes = scaled(Uri.fromFile(f), f.getAbsolutePath());
            } else if (data != null && data.getData() != null) {
                // Gallery results carry only a URI with no file path, so rotation is read from a
                // stream.
                bytes = scaled(data.getData(), null);
            }
        } catch (IOException ignored) {
            bytes = null;
        } catch (OutOfMemoryError e) {
            bytes = null;
        }

        if (bytes == null) {
            Toast.makeText(activity, "Couldn't read that photo - try again.", Toast.LENGTH_LONG).show();
        } else {
            pending.onPhoto(bytes);
        }
        return true;
    }

    /** Call from the host activity's onRequestPermissionsResult. Returns true if this was ours. */
    public boolean onRequestPermissionsResult(int requestCode, int[] grantResults) {
        if (requestCode != REQ_CAMERA_PERMISSION) return false;
        // An empty grantResults array counts as denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            takePhoto();
        } else {
            Toast.makeText(activity, "Camera permission is needed to take a photo.", Toast.LENGTH_LONG).show();
        }
        return true;
    }

    /**
     * Decodes at a reduced sample size, scales to MAX_SIDE, honours the EXIF rotation (a portrait
     * shot otherwise comes back sideways), and re-encodes as JPEG.
     */
    private byte[] scaled(Uri source, String filePath) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // This first pass reads only the dimensions, so the stream is opened a second time for the
        // real decode.
        try (InputStream in = activity.getContentResolver().openInputStream(source)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;

        int sample = 1;
        int longest = Math.max(bounds.outWidth, bounds.outHeight);
        while (longest / (sample * 2) >= MAX_SIDE) sample *= 2;

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        Bitmap bitmap;
        try (InputStream in = activity.getContentResolver().openInputStream(source)) {
            bitmap = BitmapFactory.decodeStream(in, null, opts);
        }
        if (bitmap == null) return null;

        // Exact scale applied after sampling; for example, a 2000px longest side gives 0.64, so
        // the output is 1280px.
        float factor = MAX_SIDE / (float) Math.max(bitmap.getWidth(), bitmap.getHeight());
        factor = Math.min(factor, 1f); // never upscale a small photo
        Matrix matrix = new Matrix();
        if (factor < 1f) matrix.postScale(factor, factor);
        int rotation = rotationOf(source, filePath);
        // Scale and rotation share one matrix, so a single createBitmap applies both.
        if (rotation != 0) matrix.postRotate(rotation);

        if (!matrix.isIdentity()) {
            Bitmap out = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // createBitmap may return the same bitmap, so the source is recycled only when a new
            // one was made.
            if (out != bitmap) bitmap.recycle();
            bitmap = out;
        }

        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, jpeg);
        bitmap.recycle();
        return jpeg.toByteArray();
    }

    private int rotationOf(Uri source, String filePath) {
        try {
            ExifInterface exif;
            if (filePath != null) {
                exif = new ExifInterface(filePath);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try (InputStream in = activity.getContentResolver().openInputStream(source)) {
                    exif = new ExifInterface(in);
                }
            } else {
                return 0;
            }
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90: return 90;
                case ExifInterface.ORIENTATION_ROTATE_180: return 180;
                case ExifInterface.ORIENTATION_ROTATE_270: return 270;
                default: return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }
}
