package com.briralor.cashier;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Hands the camera app a content:// URI for the one capture file PhotoPicker reads back. A plain
 * file:// URI cannot be passed to another app, and androidx's FileProvider is not available.
 */
public class PhotoProvider extends ContentProvider {

    /** Must match android:authorities of the provider in the manifest. */
    static final String AUTHORITY = "com.briralor.cashier.photos";

    private static final String CAPTURE_NAME = "capture.jpg";

    /** The fixed capture file; its directory is created when missing. */
    public static File captureFile(Context ctx) {
        File dir = new File(ctx.getCacheDir(), "photos");
        if (!dir.exists()) dir.mkdirs();
        return new File(dir, CAPTURE_NAME);
    }

    /** content:// URI of {@link #captureFile}, for the camera's EXTRA_OUTPUT. */
    public static Uri captureUri(Context ctx) {
        return Uri.parse("content://" + AUTHORITY + "/" + CAPTURE_NAME);
    }

    @Override public boolean onCreate() { return true; }

    /** Serves (or lets the camera write) the capture file and nothing else. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!CAPTURE_NAME.equals(uri.getLastPathSegment())) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(captureFile(getContext()), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public String getType(Uri u) { return "image/jpeg"; }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
