/*
 * Keeps product images and the tenant logo as files in one directory under the app's files dir,
 * and downloads over HTTP only when no non-empty copy exists. Beside each image a .url marker
 * holds the URL it came from. isCurrent compares that marker with the current URL and deletes a
 * mismatched image, so a following ensureDownloaded fetches the new one. Because ensureDownloaded
 * skips any existing file, a changed URL takes effect only after isCurrent has removed the old
 * copy. rekey moves both files when a local product id becomes a cloud id.
 */
package com.briralor.cashier.sync;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Caches product images and the tenant logo on the device. Images are
 * downloaded by URL and stored under <filesDir>/product_images/product_<id>.img,
 * each with a marker file recording the URL it was cached from.
 */
public class ImageCache {

    /**
     * Creates the directory on demand, so every path helper works before anything has been cached.
     * A failed mkdirs is not reported.
     */
    private static File dir(Context context) {
        File d = new File(context.getFilesDir(), "product_images");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /** Local cached file for a product id (may not exist yet). */
    public static File pathFor(Context context, long productId) {
        // Local and cloud ids share one naming scheme, so id 42 maps to product_42.img whichever
        // kind it is.
        return new File(dir(context), "product_" + productId + ".img");
    }

    public static File logoPath(Context context) {
        // The logo lives in the same directory as product images, so clearAll removes it too.
        return new File(dir(context), "tenant_logo.img");
    }

    /**
     * Download and cache a product image unless a copy is already on disk,
     * recording the source URL. Returns true on success.
     */
    public static boolean ensureDownloaded(Context context, long productId, String imageUrl) {
        // ok is also true when a non-empty file already existed. In that case the marker is set to
        // imageUrl without any download.
        boolean ok = ensureDownloadedTo(pathFor(context, productId), imageUrl);
        if (ok && imageUrl != null) writeMarker(productUrlMarker(context, productId), imageUrl);
        return ok;
    }

    private static File productUrlMarker(Context context, long productId) {
        return new File(dir(context), "product_" + productId + ".url");
    }

    /**
     * Whether the cached file for a product is still the CURRENT image:
     * presence alone is not enough, so compare the URL the cache was filled
     * from. A file with no marker is accepted once and adopts the current URL.
     */
    public static boolean isCurrent(Context context, long productId, String imageUrl) {
        File img = pathFor(context, productId);
        // A missing or zero-byte image is never current.
        if (!img.exists() || img.length() == 0) return false;
        File marker = productUrlMarker(context, productId);
        // With no marker, the existing file is trusted once and the current URL is recorded. With
        // a null URL no marker is written, so the same trust applies again next time.
        if (!marker.exists()) {
            if (imageUrl != null) writeMarker(marker, imageUrl);
            return true;
        }
        String cached = readMarker(marker);
        // A null imageUrl never matches, so a product whose image was cleared loses its cached
        // file here.
        if (imageUrl != null && imageUrl.equals(cached)) return true;
        // The cloud image changed or was cleared - the on-disk copy is stale.
        img.delete();
        // The marker is left in place. The next successful download or saveLocal overwrites it.
        return false;
    }

    /** Record the URL a saved image was cached from. */
    public static void markCurrent(Context context, long productId, String imageUrl) {
        // A null URL leaves any existing marker untouched.
        if (imageUrl != null) writeMarker(productUrlMarker(context, productId), imageUrl);
    }

    /**
     * Store image bytes as the cached image for a product id. Returns the
     * saved file, or null on failure.
     */
    public static File saveLocal(Context context, long productId,
                                         byte[] jpeg, String url) {
        // Overwrites any existing image for the id in place.
        File f = pathFor(context, productId);
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(jpeg);
        } catch (IOException e) {
            // On a failed write the marker is left as it was.
            return null;
        }
        // Record the source URL when given, otherwise drop any stale marker.
        File marker = productUrlMarker(context, productId);
        if (url != null) writeMarker(marker, url);
        else marker.delete();
        return f;
    }

    /**
     * When a device-local product gains its cloud id, move its cached image
     * file from the local key to the cloud one.
     */
    public static void rekey(Context context, long localId, long cloudId) {
        // Example: local id 7 with cloud id 1203 turns product_7.img into product_1203.img, and
        // product_7.url into product_1203.url.
        File from = pathFor(context, localId);
        if (from.exists()) {
            File to = pathFor(context, cloudId);
            to.delete(); // a stale cached image for that cloud id, if any
            from.renameTo(to);
        }
        // Its cached-from marker follows the image under the new cloud id.
        File fromMarker = productUrlMarker(context, localId);
        // The marker is moved separately, so it follows even when there is no image file.
        if (fromMarker.exists()) {
            File to = productUrlMarker(context, cloudId);
            to.delete();
            fromMarker.renameTo(to);
        }
    }

    /**
     * Resolve a (possibly relative) image URL from the cloud into an absolute
     * one against the configured cloud URL. Absolute URLs are returned as-is;
     * null/empty passes straight through.
     */
    public static String absolute(String cloudUrl, String imageUrl) {
        // null and "" come back unchanged.
        if (imageUrl == null || imageUrl.isEmpty()) return imageUrl;
        // Only the http and https prefixes count as absolute. Anything else is resolved against
        // the base.
        if (imageUrl.startsWith("http://") || imageUrl.startsWith("https://")) return imageUrl;
        try {
            // The trailing slash keeps the last path segment of cloudUrl. A base ending in /app
            // with images/p.jpg resolves under /app/images/, whereas without the slash images
            // would replace app.
            String base = cloudUrl.endsWith("/") ? cloudUrl : cloudUrl + "/";
            return new URL(new URL(base), imageUrl).toString();
        } catch (IOException e) {
            return imageUrl;
        }
    }

    /** Read a small marker file's contents, or null if missing/unreadable. */
    private static String readMarker(File f) {
        try (FileInputStream fis = new FileInputStream(f)) {
            // Reads at most 4096 bytes in one read call. The text is trimmed so surrounding
            // whitespace can't break the equals check in isCurrent.
            byte[] buf = new byte[(int) Math.min(f.length(), 4096)];
            int n = fis.read(buf);
            return n > 0 ? new String(buf, 0, n, "UTF-8").trim() : null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Download and cache the tenant logo unless a copy is already on disk.
     * Returns true on success.
     */
    public static boolean ensureLogoDownloaded(Context context, String imageUrl) {
        // An existing non-empty logo counts as success without a download, so replacing a changed
        // logo needs clearLogo first.
        boolean ok = ensureDownloadedTo(logoPath(context), imageUrl);
        // Record the source URL the logo was cached from, so a changed logo
        // can be detected later.
        if (ok && imageUrl != null) writeMarker(logoUrlMarker(context), imageUrl);
        return ok;
    }

    /** Marker recording WHICH logo_url the on-disk tenant logo was cached from. */
    private static File logoUrlMarker(Context context) {
        return new File(dir(context), "tenant_logo.url");
    }

    /** The logo_url the on-disk tenant logo was cached from, or null if unknown. */
    public static String cachedLogoUrl(Context context) {
        // Same reading rules as readMarker: null when the marker is missing, empty or unreadable.
        File f = logoUrlMarker(context);
        if (!f.exists()) return null;
        try (FileInputStream fis = new FileInputStream(f)) {
            byte[] buf = new byte[(int) Math.min(f.length(), 4096)];
            int n = fis.read(buf);
            return n > 0 ? new String(buf, 0, n, "UTF-8").trim() : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** Remove the cached tenant logo and its recorded source URL. */
    public static void clearLogo(Context context) {
        logoPath(context).delete();
        logoUrlMarker(context).delete();
    }

    /** Remove every cached file (product images, logo and markers). */
    public static void clearAll(Context context) {
        // listFiles returns null when the directory can't be listed, and then nothing is deleted.
        // Only the directory's direct children are removed.
        File[] files = dir(context).listFiles();
        if (files == null) return;
        for (File f : files) f.delete();
    }

    /**
     * Errors are swallowed, so a failed write leaves either the old marker or none.
     */
    private static void writeMarker(File f, String text) {
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes("UTF-8"));
        } catch (IOException ignored) { /* best-effort marker */ }
    }

    private static boolean ensureDownloadedTo(File file, String imageUrl) {
        // Any non-empty file counts as cached. The URL is not consulted here.
        if (file.exists() && file.length() > 0) return true;
        if (imageUrl == null || imageUrl.isEmpty()) return false;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(imageUrl).openConnection();
            SyncManager.allowLegacyAndroidTls(conn);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("GET");
            // getResponseCode sends the request. Any status outside 200–299 returns false without
            // writing a file.
            if (conn.getResponseCode() < 200 || conn.getResponseCode() >= 300) {
                conn.disconnect();
                return false;
            }
            // Download to a temp file so a partial download never looks cached
            File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
            try (InputStream in = conn.getInputStream();
                 OutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            }
            conn.disconnect();
            // The image appears under its final name only once it has been fully written, and the
            // result of the rename is the result of the call.
            return tmp.renameTo(file);
        } catch (IOException e) {
            // Covers connection, read and write errors. The next attempt overwrites any leftover
            // .tmp file.
            return false;
        }
    }
}
