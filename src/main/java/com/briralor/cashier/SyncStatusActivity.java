/*
 * Lets a logged-in user whose role passes the sync-status check inspect and drive the local sync
 * queue kept in SQLite. onCreate guards access and wires the buttons. loadStatus runs on every
 * resume and after each action. It rereads sync_state, sync_log, the Prefs debug log and the tabs
 * table, then rebuilds each list from scratch. Manual sync and the reconcile check run on plain
 * background threads and post their outcome back with runOnUiThread, where their button is
 * re-enabled. Retry edits one sync_state row directly and leaves the upload to SyncManager's
 * background sync.
 */
package com.briralor.cashier;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.briralor.cashier.db.CashierDbHelper;
import com.briralor.cashier.sync.ActivityLogger;
import com.briralor.cashier.sync.Prefs;
import com.briralor.cashier.sync.SyncManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Admin-facing view of the sync queue.
 *
 * Shows:
 *   1. A count summary split by status (pending / failed), pulled from sync_state.
 *   2. A list of recent failed items, each with a "Retry" button that resets
 *      that row back to 'pending' and kicks a background sync.
 *   3. A list of recent sync attempts, read from the sync_log table.
 *   4. The debug log and the most recent local tabs with their sync state.
 */
public class SyncStatusActivity extends SidebarActivity {

    /**
     * View references are assigned in onCreate only after both access guards pass.
     */
    private TextView summaryText;
    private TextView failedItemsTitle;
    private LinearLayout failedItemsContainer;
    private LinearLayout logContainer;
    private LinearLayout localTabsContainer;
    private TextView debugLogText;
    private Button syncNowButton;
    private Button reconcileButton;
    private TextView reconcileResultText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Prefs guardPrefs = new Prefs(this);
        // A user id of -1 is treated as logged out. The activity redirects to LoginActivity and
        // finishes before setContentView, so no view field is assigned.
        if (guardPrefs.getLoggedInUserId() == -1) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        // A logged-in user whose role lacks sync-status access is sent to the home screen
        // Permissions picks for that role.
        if (!Permissions.canAccessSyncStatus(guardPrefs.getLoggedInUserRole())) {
            startActivity(new Intent(this, Permissions.homeActivityFor(guardPrefs.getLoggedInUserRole())));
            finish();
            return;
        }
        setContentView(R.layout.activity_sync_status);

        summaryText = findViewById(R.id.summaryText);
        failedItemsTitle = findViewById(R.id.failedItemsTitle);
        failedItemsContainer = findViewById(R.id.failedItemsContainer);
        logContainer = findViewById(R.id.logContainer);
        debugLogText = findViewById(R.id.debugLogText);
        syncNowButton = findViewById(R.id.syncNowButton);
        reconcileButton = findViewById(R.id.reconcileButton);
        reconcileResultText = findViewById(R.id.reconcileResultText);
        localTabsContainer = findViewById(R.id.localTabsContainer);

        reconcileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runReconcile();
            }
        });

        // Deletes every sync_log row and reloads, so the attempts list falls back to its empty
        // text; queued and failed sync_state rows are left as they are.
        findViewById(R.id.clearLogButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SQLiteDatabase db = new CashierDbHelper(SyncStatusActivity.this).getWritableDatabase();
                db.delete("sync_log", null, null);
                loadStatus();
            }
        });

        // Only the Prefs debug text is cleared; the reload then shows the placeholder line.
        findViewById(R.id.clearDebugLogButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Prefs(SyncStatusActivity.this).clearDebugLog();
                loadStatus();
            }
        });

        syncNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button first stops a second tap from starting an overlapping sync.
                // It is re-enabled only in the runOnUiThread block below, which runs after a
                // success, a crash or an unreachable cloud alike.
                syncNowButton.setEnabled(false);
                syncNowButton.setText("Syncing...");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // All pushes run first, then the pulls. Everything is
                        // wrapped in one catch-all so a crash in any step is
                        // still recorded in the debug log below.
                        String crash = null;
                        // Sums every push step through addResult. For example, 3 synced/1 failed
                        // plus 2 synced/0 failed gives 5 synced/1 failed.
                        SyncManager.PushResult totalPush = new SyncManager.PushResult();
                        boolean reachable = false;
                        try {
                            // When this returns false, no push or pull runs and reachable stays
                            // false, which later selects the "cloud unreachable" text.
                            reachable = SyncManager.isCloudReachable(SyncStatusActivity.this);
                            if (reachable) {
                                SQLiteDatabase db = new CashierDbHelper(SyncStatusActivity.this).getWritableDatabase();
                                addResult(totalPush, SyncManager.pushProductCreates(SyncStatusActivity.this, db));
                                addResult(totalPush, SyncManager.push(SyncStatusActivity.this, db));
                                addResult(totalPush, SyncManager.pushProductUpdates(SyncStatusActivity.this, db));
                                addResult(totalPush, SyncManager.pushProductPhotos(SyncStatusActivity.this, db));
                                addResult(totalPush, SyncManager.pushTabDeletions(SyncStatusActivity.this, db));
                                addResult(totalPush, SyncManager.pushCustomerUpdates(SyncStatusActivity.this, db));
                                addResult(totalPush, SyncManager.pushSaunaCheckinScans(SyncStatusActivity.this, db));
                                addResult(totalPush, SyncManager.pushOrderItemDeletions(SyncStatusActivity.this, db));
                                addResult(totalPush, SyncManager.pushLockerReturns(SyncStatusActivity.this, db));
                                addResult(totalPush, SyncManager.pushLinenStockSaves(SyncStatusActivity.this, db));
                                addResult(totalPush, SyncManager.pushStockCountSaves(SyncStatusActivity.this, db));
                                addResult(totalPush, SyncManager.pushStockEntryDeletions(SyncStatusActivity.this, db));
                                addResult(totalPush, SyncManager.pushTabUpdates(SyncStatusActivity.this, db));
                                addResult(totalPush, SyncManager.pushCashHandovers(SyncStatusActivity.this, db));
                                addResult(totalPush, SyncManager.pushTillCounts(SyncStatusActivity.this, db));
                                // These three calls return nothing that is added to totalPush, so
                                // they never change the synced/failed numbers reported.
                                ActivityLogger.push(SyncStatusActivity.this, db);
                                SyncManager.pullReferenceData(SyncStatusActivity.this, db);
                                SyncManager.pullTabs(SyncStatusActivity.this, db);
                            }
                        } catch (Throwable t) {
                            // Catching Throwable also covers Errors, so the logging and UI reset
                            // below still run. Counts added before the failing step remain in
                            // totalPush, but only the crash text is reported.
                            crash = t.toString();
                        }

                        // Copies into finals are needed because crash and reachable are reassigned
                        // above and the UI Runnable can capture only effectively final locals.
                        final boolean finalReachable = reachable;
                        final String finalCrash = crash;
                        final Prefs prefs = new Prefs(SyncStatusActivity.this);
                        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                        String debugEntry = fmt.format(new Date()) + "  manual sync: ";
                        // Crash is tested before reachability because a throw inside
                        // isCloudReachable leaves reachable false, and the entry must name the
                        // crash, not "cloud unreachable".
                        if (finalCrash != null) {
                            debugEntry += "CRASHED: " + finalCrash;
                        } else if (!finalReachable) {
                            debugEntry += "cloud unreachable";
                        } else {
                            debugEntry += "synced " + totalPush.synced + ", failed " + totalPush.failed;
                        }
                        // The entry is written before posting to the UI thread, so the loadStatus
                        // call there already shows it.
                        prefs.appendDebugLog(debugEntry);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                syncNowButton.setEnabled(true);
                                syncNowButton.setText("Sync now");
                                if (finalCrash != null) {
                                    Toast.makeText(SyncStatusActivity.this, "Sync error: " + finalCrash, Toast.LENGTH_LONG).show();
                                } else if (!finalReachable) {
                                    Toast.makeText(SyncStatusActivity.this, "Cloud unreachable - still offline.", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(SyncStatusActivity.this, "Synced " + totalPush.synced + ", failed " + totalPush.failed, Toast.LENGTH_SHORT).show();
                                }
                                // Reload so the new summary counts, sync_log rows and debug entry
                                // appear.
                                loadStatus();
                            }
                        });
                    }
                }).start();
            }
        });
    }

    /**
     * Reloading on every resume keeps the screen current after returning from other screens that
     * change sync data.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadStatus();
    }

    /**
     * Mutates total in place by adding both counters of part.
     */
    private static void addResult(SyncManager.PushResult total, SyncManager.PushResult part) {
        total.synced += part.synced;
        total.failed += part.failed;
    }

    /**
     * Runs SyncManager.reconcile() off the UI thread and renders a
     * human-readable summary of which locally-synced tabs have no matching
     * row in the cloud database, or a different status there.
     */
    private void runReconcile() {
        // Disabled until the result is rendered, so only one reconcile runs from this screen at a
        // time; the old result text is cleared meanwhile.
        reconcileButton.setEnabled(false);
        reconcileButton.setText("Checking...");
        reconcileResultText.setText("");
        new Thread(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = new CashierDbHelper(SyncStatusActivity.this).getReadableDatabase();
                // Only the "tabs" table is checked; the result is read solely inside the UI
                // Runnable below.
                final SyncManager.ReconcileResult result = SyncManager.reconcile(SyncStatusActivity.this, db, "tabs");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        reconcileButton.setEnabled(true);
                        reconcileButton.setText("Verify tabs in cloud");
                        // When ok is false, only the error text is shown and the missing and
                        // mismatch lists are not read.
                        if (!result.ok) {
                            reconcileResultText.setText(result.error);
                            return;
                        }
                        // The all-clear text reports checked, the number of tabs compared.
                        if (result.missing.isEmpty() && result.statusMismatches.isEmpty()) {
                            reconcileResultText.setText(result.checked + " tab(s) marked synced on this device - all confirmed in the cloud database with matching status.");
                            return;
                        }
                        StringBuilder sb = new StringBuilder();
                        if (!result.missing.isEmpty()) {
                            // With checked 10 and two missing pairs, the header reads "2 of 10
                            // tab(s) ..." followed by one line per pair, where pair[0] is the
                            // local tabs id and pair[1] the cloud id.
                            sb.append(result.missing.size()).append(" of ").append(result.checked)
                                    .append(" tab(s) marked synced here are NOT found in the cloud database:\n");
                            for (long[] pair : result.missing) {
                                sb.append("tabs #").append(pair[0]).append(" (cloud id ").append(pair[1]).append(")\n");
                            }
                        }
                        // This section can follow the missing section in the same text; each line
                        // sets the local status beside the cloud one.
                        if (!result.statusMismatches.isEmpty()) {
                            sb.append("Status doesn't match the cloud (likely changed from another device/the web, which this device never learns about on its own):\n");
                            for (SyncManager.StatusMismatch m : result.statusMismatches) {
                                sb.append("tabs #").append(m.localId).append(" (cloud id ").append(m.cloudId)
                                        .append("): this device says ").append(m.localStatus)
                                        .append(", cloud says ").append(m.cloudStatus).append("\n");
                            }
                        }
                        reconcileResultText.setText(sb.toString());
                    }
                });
            }
        }).start();
    }

    /**
     * Runs on the UI thread. Each render step clears its container first, so repeated calls never
     * duplicate rows.
     */
    private void loadStatus() {
        SQLiteDatabase db = new CashierDbHelper(this).getReadableDatabase();

        StringBuilder summary = new StringBuilder();
        appendCounts(db, summary, "pending", "Waiting to sync");
        appendCounts(db, summary, "failed", "Failed (needs review)");
        // Empty means neither appendCounts call found any pending or failed sync_state rows.
        if (summary.length() == 0) {
            summary.append("Everything is synced.");
        }
        summaryText.setText(summary.toString());

        List<FailedItem> failedItems = new ArrayList<>();
        // Only the newest 20 failed rows by sync_state id get a Retry button; older failures still
        // count in the summary.
        Cursor fc = db.rawQuery(
                "SELECT local_table, local_id, last_error FROM sync_state WHERE status = 'failed' ORDER BY id DESC LIMIT 20",
                null);
        try {
            while (fc.moveToNext()) {
                FailedItem item = new FailedItem();
                item.table = fc.getString(0);
                item.localId = fc.getLong(1);
                item.error = fc.getString(2);
                failedItems.add(item);
            }
        } finally {
            fc.close();
        }

        // With no failures, the title is hidden and the container stays empty, since no
        // placeholder is added for it.
        failedItemsTitle.setVisibility(failedItems.isEmpty() ? View.GONE : View.VISIBLE);
        renderFailedItems(failedItems);

        List<String> logLines = new ArrayList<>();
        // Newest 20 attempts. A row reads, for example, "<ran_at>  -  synced 4, failed 1".
        Cursor c = db.rawQuery("SELECT ran_at, synced_count, failed_count FROM sync_log ORDER BY id DESC LIMIT 20", null);
        try {
            while (c.moveToNext()) {
                logLines.add(c.getString(0) + "  -  synced " + c.getInt(1) + ", failed " + c.getInt(2));
            }
        } finally {
            c.close();
        }
        renderLines(logContainer, logLines, "No sync attempts yet.");

        String debugLog = new Prefs(this).getDebugLog();
        // An empty debug log shows a placeholder instead of a blank area.
        debugLogText.setText(debugLog.isEmpty() ? "No debug entries yet." : debugLog);

        renderLocalTabs(db);
    }

    /**
     * Lists the most recent local tabs together with their sync_state row
     * (or the absence of one), so a tab that looks synced on this device can
     * be checked by hand.
     */
    private void renderLocalTabs(SQLiteDatabase db) {
        // Cleared first because loadStatus rebuilds this list on every call.
        localTabsContainer.removeAllViews();
        // The LEFT JOIN keeps tabs with no sync_state row, and for those s.status comes back NULL.
        // Only the 30 highest tab ids are listed.
        Cursor c = db.rawQuery(
                "SELECT t.id, t.status, t.table_number, t.opened_at, s.status, s.cloud_id, s.last_error "
                        + "FROM tabs t LEFT JOIN sync_state s ON s.local_table = 'tabs' AND s.local_id = t.id "
                        + "ORDER BY t.id DESC LIMIT 30",
                null);
        // False means the tabs table is empty. The cursor is closed here because the try/finally
        // below is never entered on this path.
        if (!c.moveToFirst()) {
            TextView empty = new TextView(this);
            empty.setText("No local tabs at all.");
            empty.setTextColor(getResources().getColor(R.color.brandSubtitle));
            empty.setTextSize(12);
            localTabsContainer.addView(empty);
            c.close();
            return;
        }
        try {
            do {
                long id = c.getLong(0);
                String status = c.getString(1);
                String tableNum = c.getString(2);
                String openedAt = c.getString(3);
                String syncStatus = c.getString(4);
                // isNull is checked so a NULL cloud_id stays null instead of being read as a
                // number.
                Long cloudId = c.isNull(5) ? null : c.getLong(5);
                String lastError = c.getString(6);

                // A sync status of pending, cloud id 42 and error "timeout" gives "pending (cloud
                // id 42) - timeout". A null status means the join found no row.
                String syncLine = (syncStatus == null)
                        ? "NO SYNC_STATE ROW AT ALL"
                        : syncStatus + (cloudId != null ? " (cloud id " + cloudId + ")" : "") + (lastError != null ? " - " + lastError : "");

                TextView row = new TextView(this);
                // A null or empty table_number is shown as "Walk-in".
                row.setText("tabs #" + id + "  ·  " + status + "  ·  "
                        + (tableNum != null && !tableNum.isEmpty() ? ("Table " + tableNum) : "Walk-in")
                        + "  ·  " + openedAt + "\n" + syncLine);
                // Tabs with no sync_state row are drawn in a fixed opaque red so they stand out;
                // the rest use brandSlate.
                row.setTextColor(syncStatus == null ? 0xFFB00020 : getResources().getColor(R.color.brandSlate));
                row.setTextSize(12);
                row.setPadding(0, dp(6), 0, dp(6));
                localTabsContainer.addView(row);
            } while (c.moveToNext());
        } finally {
            c.close();
        }
    }

    /**
     * Builds one horizontal row per item, with a label on the left and a Retry control on the
     * right whose click captures that row's item.
     */
    private void renderFailedItems(List<FailedItem> items) {
        failedItemsContainer.removeAllViews();
        for (final FailedItem item : items) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, dp(4), 0, dp(4));

            TextView label = new TextView(this);
            label.setText(item.table + " #" + item.localId + ": "
                    + (item.error != null ? item.error : "(no error message)"));
            label.setTextColor(getResources().getColor(R.color.brandSlate));
            label.setTextSize(13);
            // Zero width with weight 1 gives the label all space left after Retry, so long error
            // text wraps instead of pushing Retry out of the row.
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            label.setLayoutParams(labelParams);
            row.addView(label);

            // A TextView made clickable and focusable, with the list selector background for press
            // feedback, serves as the button.
            TextView retryButton = new TextView(this);
            retryButton.setText("Retry");
            retryButton.setTextColor(getResources().getColor(R.color.brandAmber));
            retryButton.setPadding(dp(10), dp(4), dp(10), dp(4));
            retryButton.setBackgroundResource(android.R.drawable.list_selector_background);
            retryButton.setClickable(true);
            retryButton.setFocusable(true);
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    retryFailedItem(item);
                }
            });
            row.addView(retryButton);

            failedItemsContainer.addView(row);
        }
    }

    /**
     * Resets the failed row to pending with no error, asks SyncManager for a background sync and
     * reloads. The item then leaves the failed list and shows in the pending count.
     */
    private void retryFailedItem(FailedItem item) {
        SQLiteDatabase db = new CashierDbHelper(this).getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("status", "pending");
        cv.putNull("last_error");
        // The status = 'failed' condition makes a repeat tap, or a row no longer failed, update
        // nothing. Any failed rows sharing table and id are all reset.
        db.update("sync_state", cv, "local_table = ? AND local_id = ? AND status = 'failed'",
                new String[]{item.table, String.valueOf(item.localId)});
        // The application context is passed rather than this activity.
        SyncManager.triggerBackgroundSync(getApplicationContext());
        Toast.makeText(this, "Queued for retry.", Toast.LENGTH_SHORT).show();
        loadStatus();
    }

    /**
     * With an empty list, the single emptyText line is shown. A null emptyText renders nothing.
     */
    private void renderLines(LinearLayout container, List<String> lines, String emptyText) {
        container.removeAllViews();
        List<String> toRender = lines.isEmpty() && emptyText != null
                ? Collections.singletonList(emptyText)
                : lines;
        for (String line : toRender) {
            TextView row = new TextView(this);
            row.setText(line);
            row.setTextColor(getResources().getColor(R.color.brandSlate));
            row.setTextSize(13);
            row.setPadding(0, dp(4), 0, dp(4));
            container.addView(row);
        }
    }

    /**
     * Scales by screen density and truncates. For example, 6 dp at density 2.625 is 15.75, cast to
     * 15 px.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    /**
     * Runs one grouped query per status. For example, 3 pending tabs rows give "Waiting to sync: 3
     * tabs", with groups joined by ", " in query order. A status with no rows adds nothing, and a
     * newline is added only when the summary already has text.
     */
    private void appendCounts(SQLiteDatabase db, StringBuilder summary, String status, String label) {
        Cursor c = db.rawQuery(
                "SELECT local_table, COUNT(*) FROM sync_state WHERE status = ? GROUP BY local_table",
                new String[]{status});
        try {
            List<String> parts = new ArrayList<>();
            while (c.moveToNext()) {
                parts.add(c.getInt(1) + " " + c.getString(0));
            }
            if (!parts.isEmpty()) {
                if (summary.length() > 0) summary.append("\n");
                summary.append(label).append(": ").append(TextUtils.join(", ", parts));
            }
        } finally {
            c.close();
        }
    }

    /**
     * table and localId locate the row again in retryFailedItem. error holds last_error and may be
     * null.
     */
    private static class FailedItem {
        String table;
        long localId;
        String error;
    }
}
