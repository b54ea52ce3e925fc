/*
 * Loads an image from a URL into an ImageView. load tags the view with the URL and starts a
 * thread; fetch reuses or downloads a cache file named by the URL's MD5, then decodes a bitmap
 * downscaled by a power of two. The bitmap is applied on the UI thread only if the view's tag
 * still holds the same URL.
 */
package com.briralor.cashier;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.briralor.cashier.sync.SyncManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * Load-an-image-by-URL helper. Caches the downloaded file on disk so
 * subsequent loads skip the network, and downscales via BitmapFactory's
 * inSampleSize.
 *
 * Threading: fetches on a worker thread, applies on the UI thread. A tag
 * guard drops stale loads if the view was rebound before the download
 * finished.
 */
public final class RemoteImage {

    private RemoteImage() {}

    /** Fetch (or load from cache) the image at {@code url}, downscale it,
     *  and set it onto {@code view}. No-op if the URL is blank. Failures
     *  leave whatever was already in the view untouched. */
    public static void load(final Activity activity, final ImageView view, final String url, final int maxSidePx) {
        if (url == null || url.isEmpty()) return;
        view.setTag(url); // guard against stale loads after recycling
        new Thread(() -> {
            Bitmap bmp = fetch(activity, url, maxSidePx);
            // A failed fetch leaves the view's current image in place.
            if (bmp == null) return;
            activity.runOnUiThread(() -> {
                // Bail if the view is now bound to a different URL
                if (!url.equals(view.getTag())) return;
                view.setImageBitmap(bmp);
            });
        }).start();
    }

    private static Bitmap fetch(Activity activity, String urlStr, int maxSidePx) {
        try {
            File cacheDir = new File(activity.getCacheDir(), "remote_images");
            if (!cacheDir.exists()) cacheDir.mkdirs();
            // The file name is the hex MD5 of the URL, so the same URL always maps to the same
            // cache file.
            File cached = new File(cacheDir, md5(urlStr) + ".img");

            // An empty cached file counts as missing and is downloaded again.
            if (!cached.exists() || cached.length() == 0) {
                HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
                SyncManager.allowLegacyAndroidTls(conn);
                conn.setConnectTimeout(10_000);
                conn.setReadTimeout(20_000);
                int code = conn.getResponseCode();
                // Any non-2xx status returns null without writing a file.
                if (code < 200 || code >= 300) { conn.disconnect(); return null; }
                // The download is written to a .tmp file of its own and renamed only once
                // complete, so a partial download never appears under the cache name, and two
                // loads of the same URL never write into one file.
                File tmp = File.createTempFile(cached.getName(), ".tmp", cacheDir);
                try (InputStream in = conn.getInputStream();
                     OutputStream out = new FileOutputStream(tmp)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
                }
                conn.disconnect();
                if (!tmp.renameTo(cached)) return null;
            }

            // Two-pass decode: bounds first, then the actual downscaled bitmap.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(cached.getAbsolutePath(), bounds);

            int sample = 1;
            // The sample doubles while the halved side still reaches maxSidePx. For example,
            // largest 3000 and max 800: 3000/2 = 1500 ≥ 800 gives sample 2, then 3000/4 = 750 <
            // 800 stops, so the decoded side is 1500.
            int largest = Math.max(bounds.outWidth, bounds.outHeight);
            while (largest / (sample * 2) >= maxSidePx) sample *= 2;

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            return BitmapFactory.decodeFile(cached.getAbsolutePath(), opts);
        } catch (Exception | OutOfMemoryError ignored) {
            return null;
        }
    }

    /**
     * Returns the 32-character lowercase hex MD5 of the string's UTF-8 bytes; %02x keeps each
     * byte's leading zero.
     */
    private static String md5(String s) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] d = md.digest(s.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder();
        for (byte b : d) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
