package com.briralor.cashier;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.briralor.cashier.sync.ActivityLogger;
import com.briralor.cashier.sync.Prefs;
import com.briralor.cashier.sync.SyncManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Application-scope hooks:
 *
 *   * Crash capture — an uncaught exception is summarised and saved; on the
 *                     next launch it is reported through the activity log.
 *
 *   * Network callback — when connectivity returns, a background sync is
 *                        triggered.
 *
 *   * Auto-sync ticker — triggers a background sync every few minutes and a
 *                        live-tabs sync every few seconds.
 */
public class CashierApp extends Application {

    /**
     * The full sync runs every 5 minutes. The tabs poll runs every 20 seconds.
     */
    private static final long AUTO_SYNC_INTERVAL_MS = 5 * 60 * 1000L;
    /** Poll frequency for the live-tabs feed. */
    private static final long TABS_SYNC_INTERVAL_MS = 20 * 1000L;

    private void recordCrashes() {
        Prefs prefs = new Prefs(this);
        // 1) Report the crash that happened on the previous run, now that the
        //    app is alive again.
        String previous = prefs.takeLastCrash();
        if (previous != null) {
            prefs.appendDebugLog(previous);
            // The report is cut to 480 characters for the activity log. The debug log keeps the
            // full text.
            ActivityLogger.log(null, "app_crash",
                previous.length() > 480 ? previous.substring(0, 480) : previous, "failure");
        }
        // 2) Install a handler that only builds and saves a short report, then
        //    passes the crash on to the previous handler.
        String version = "?";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception ignored) {}
        final String appVersion = version;
        // The existing handler is captured before it is replaced, so the platform still receives
        // the crash afterwards.
        final Thread.UncaughtExceptionHandler androidHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            try {
                StringBuilder report = new StringBuilder()
                    .append("CRASH v").append(appVersion).append(' ')
                    .append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()))
                    .append(" on ").append(Build.MODEL).append(" (Android ").append(Build.VERSION.RELEASE).append("): ")
                    .append(error);
                Throwable root = error;
                while (root.getCause() != null && root.getCause() != root) root = root.getCause();
                if (root != error) report.append(" | caused by ").append(root);
                int shown = 0;
                for (StackTraceElement el : root.getStackTrace()) {
                    if (shown >= 8) break;
                    // At most 8 frames are kept. The first two are kept whatever their class, and
                    // after that only com.briralor frames.
                    if (el.getClassName().startsWith("com.briralor") || shown < 2) {
                        report.append(" | at ").append(el.getClassName().replace("com.briralor.cashier.", ""))
                            .append('.').append(el.getMethodName()).append(':').append(el.getLineNumber());
                        shown++;
                    }
                }
                prefs.saveLastCrash(report.toString());
            } catch (Throwable ignored) {}
            // Hand off to the platform handler.
            if (androidHandler != null) {
                androidHandler.uncaughtException(thread, error);
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ActivityLogger.init(this);
        Glyphs.install(this);
        // This comes after ActivityLogger.init because it may log the previous run's crash.
        recordCrashes();

        ConnectivityManager cm =
            (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkRequest req = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
            cm.registerNetworkCallback(req, new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    SyncManager.triggerBackgroundSync(getApplicationContext());
                }
            });
        }

        // Both tasks run on the main looper and reschedule themselves. Each first fires after one
        // full interval, not at launch.
        Handler handler = new Handler(Looper.getMainLooper());

        // Periodic background sync.
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                SyncManager.triggerBackgroundSync(getApplicationContext());
                handler.postDelayed(this, AUTO_SYNC_INTERVAL_MS);
            }
        }, AUTO_SYNC_INTERVAL_MS);

        // Frequent live-tabs poll.
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                SyncManager.triggerTabsSync(getApplicationContext());
                handler.postDelayed(this, TABS_SYNC_INTERVAL_MS);
            }
        }, TABS_SYNC_INTERVAL_MS);
    }
}
