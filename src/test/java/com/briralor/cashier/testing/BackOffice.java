/*
 * Test helpers for the back-office screens (products, inventory, sauna, spa, settings, sync status,
 * licence): finding and tapping views by their text, the latest dialog, one-value SQL reads, a
 * camera scan handed back as the scanner app's result, and a network cut (the device's cloud URL
 * pointed at a port where nothing listens, then restored).
 */
package com.briralor.cashier.testing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.briralor.cashier.db.CashierDbHelper;
import com.briralor.cashier.sync.Prefs;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.ServerSocket;

public final class BackOffice {

    private static String savedUrl;

    private BackOffice() {}

    /** The first TextView (or Button) under root whose text starts with prefix, else null. */
    public static TextView find(View root, String prefix) {
        return Checkout.find(root, prefix);
    }

    public static TextView find(Activity a, String prefix) {
        return find(a.getWindow().getDecorView(), prefix);
    }

    /**
     * Taps a button whose work runs on a worker thread, leaves the screen at once, and waits for
     * that work: no dialog may open over the closed screen.
     */
    public static void assertNoDialogAfterLeaving(Activity a, int buttonId) {
        ShadowAlertDialog.reset();
        Hub.join(Hub.threadsStartedBy(() -> {
            a.findViewById(buttonId).performClick();
            a.finish();
        }));
        ShadowLooper.idleMainLooper();
        if (ShadowAlertDialog.getLatestAlertDialog() != null) throw new AssertionError("a dialog opened after leaving");
    }

    /** Taps a view and lets the main looper run what the tap posted. */
    public static void tap(View v) {
        if (v == null) throw new AssertionError("nothing to tap");
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    public static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses a button (AlertDialog.BUTTON_POSITIVE ...) of the latest dialog. */
    public static void press(int which) {
        tap(dialog().getButton(which));
    }

    /** The dialog's message text. */
    public static String message(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** The first column of the first row, as text (null when no row). */
    public static String q(Context ctx, String sql, Object... args) {
        String[] a = new String[args.length];
        for (int i = 0; i < args.length; i++) a[i] = String.valueOf(args[i]);
        try (Cursor c = new CashierDbHelper(ctx).getReadableDatabase().rawQuery(sql, a)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * The scanner app's answer: with the camera granted, tap the screen's scan button, then hand
     * the started scan its result (zxing's SCAN_RESULT extra).
     */
    public static void scan(Activity a, View scanButton, String contents) {
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tap(scanButton);
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        if (started == null) throw new AssertionError("no scan was started");
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", contents));
        ShadowLooper.idleMainLooper();
    }

    /** Cuts the device off: its cloud URL now names a port where nothing listens. */
    public static void goOffline(Context ctx) {
        Prefs prefs = new Prefs(ctx);
        savedUrl = prefs.getCloudUrl();
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        prefs.saveConnectionDetails("http://127.0.0.1:" + port, prefs.getTenantSlug(), prefs.getSecret());
    }

    /** Undoes goOffline. */
    public static void goOnline(Context ctx) {
        Prefs prefs = new Prefs(ctx);
        prefs.saveConnectionDetails(savedUrl, prefs.getTenantSlug(), prefs.getSecret());
    }
}
