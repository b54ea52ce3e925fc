/*
 * Builds the settings screen inside the sidebar shell, and every control reads and writes one
 * shared Prefs object. onCreate first sends a user with no stored id to login, and sends a role
 * without settings access to that role's home screen, before any layout is built. Update checks
 * run on a worker thread and report back on the UI thread. Every printer control ends by calling
 * refreshPrinterSection, so the status line and button states follow the stored printer. Reset
 * counts unsynced rows first, then wipes the database, caches, license data and preferences before
 * restarting at setup in a cleared task.
 */
package com.briralor.cashier;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.briralor.cashier.db.CashierDbHelper;
import com.briralor.cashier.sync.Prefs;
import com.briralor.cashier.sync.UpdateChecker;

/**
 * Activity that manages application settings and device configuration.
 * <p>
 * Provides the user interface for:
 * <ul>
 *     <li>Version information and the license screen.</li>
 *     <li>Cloud connection details.</li>
 *     <li>The automatic synchronization toggle.</li>
 *     <li>Software update checks.</li>
 *     <li>Receipt printer selection and testing.</li>
 *     <li>Device reset and re-pairing logic.</li>
 * </ul>
 * </p>
 */
public class SettingsActivity extends SidebarActivity {
    /**
     * Created in onCreate and shared by every handler below; each change is written through it at
     * once, and there is no separate save step.
     */
    private Prefs prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new Prefs(this);
        // A stored id of -1 is treated as no user; returning before setContentView means no layout
        // or listeners are built for that session.
        if (prefs.getLoggedInUserId() == -1L) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        // Runs only after the id check; a role without settings access goes to the home screen
        // Permissions picks for that role, not to login.
        if (!Permissions.canAccessSettings(prefs.getLoggedInUserRole())) {
            startActivity(new Intent(this, Permissions.homeActivityFor(prefs.getLoggedInUserRole())));
            finish();
            return;
        }
        // Goes through SidebarActivity.setContentView, which places this layout inside the shell
        // and builds the drawer, so it must come before every findViewById below.
        setContentView(R.layout.activity_settings);

        TextView connectionInfo = findViewById(R.id.connectionInfoText);
        // Read once at creation; values changed elsewhere appear only after the activity is
        // recreated.
        connectionInfo.setText("App version: " + appVersionLabel() + "\n"
                + "Cloud URL: " + prefs.getCloudUrl() + "\n"
                + "Business code: " + prefs.getTenantSlug() + "\n"
                + "Logged in as: " + prefs.getLoggedInUserName());

        // Software update controls
        findViewById(R.id.checkUpdateButton)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkForUpdate();
                    }
                });

        // Automatic synchronization toggle
        CheckBox autoSyncCheckbox = findViewById(R.id.autoSyncCheckbox);
        // The checked state is set before the listener is attached, so restoring the stored value
        // does not write it back to prefs.
        autoSyncCheckbox.setChecked(prefs.isAutoSyncEnabled());
        autoSyncCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.setAutoSyncEnabled(isChecked);
            }
        });

        // Printer management
        findViewById(R.id.choosePrinterButton)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The Runnable runs after a choice is made so the status line and the test
                        // and forget buttons reflect it; the other two arguments are passed as
                        // null.
                        BluetoothPrinter.choosePrinter(SettingsActivity.this, null, new Runnable() {
                            @Override
                            public void run() {
                                refreshPrinterSection();
                            }
                        }, null);
                    }
                });
        findViewById(R.id.testPrintButton)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        testPrint();
                    }
                });
        findViewById(R.id.forgetPrinterButton)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clearing the printer leaves getPrinterName null, so the refresh disables
                        // test and forget and shows the print-dialog message.
                        prefs.clearPrinter();
                        refreshPrinterSection();
                    }
                });
        CheckBox autoPrintCheckbox = findViewById(R.id.autoPrintCheckbox);
        // Same pattern as auto sync: the stored value is set before the listener, so loading it
        // triggers no write.
        autoPrintCheckbox.setChecked(prefs.isAutoPrintOnClose());
        autoPrintCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.setAutoPrintOnClose(isChecked);
            }
        });
        // Toggle paper width (80 <-> 58) by tapping the printer status line.
        findViewById(R.id.printerStatusText).setOnClickListener(v -> {
            // With no printer chosen the tap does nothing, matching the status text, which offers
            // no width switch in that case.
            if (prefs.getPrinterName() == null) return;
            // Any width of 80 or more becomes 58 and anything below 80 becomes 80; a stored 76
            // becomes 80, and repeated taps then alternate 58, 80, 58.
            prefs.setPaperMm(prefs.getPaperMm() >= 80 ? 58 : 80);
            refreshPrinterSection();
        });
        // Printer discovery on every open, then show the current status line.
        BluetoothPrinter.autoDetect(this);
        // Called after autoDetect returns, so it shows whatever printer prefs hold at that point;
        // later changes refresh it again through the handlers above.
        refreshPrinterSection();

        // License screen
        findViewById(R.id.licenseButton)
                .setOnClickListener(v -> LicenseActivity.open(this));

        // Reset button
        Button resetButton = findViewById(R.id.resetButton);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset always goes through the confirmation dialog, so doReset is never reached
                // by a single tap.
                confirmReset();
            }
        });
    }

    // -- Software update ------------------------------------------------------

    /**
     * Checks for a software update.
     * If an update is found, offers to open its download page.
     */
    private void checkForUpdate() {
        // Disabling the button blocks a second check while one runs; the UI-thread callback
        // re-enables it whatever the outcome.
        final Button b = findViewById(R.id.checkUpdateButton);
        b.setEnabled(false);
        b.setText("Checking...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread; the result is handed to runOnUiThread because the
                // button and dialogs may only be touched on the UI thread.
                final UpdateChecker.Latest latest = UpdateChecker.checkNow(SettingsActivity.this);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The screen may have been left while the check ran: no dialog then.
                        if (isFinishing() || isDestroyed()) return;
                        b.setEnabled(true);
                        b.setText("Check for updates");
                        // Only a published code strictly higher than the installed one counts as
                        // an update, so an equal or lower code shows Up to date.
                        int installed = UpdateChecker.installedVersionCode(SettingsActivity.this);
                        // A null result covers both a failed request and no published release, so
                        // one message serves both cases.
                        if (latest == null) {
                            new Glyphs.Dialog(SettingsActivity.this)
                                    .setTitle("Couldn't check")
                                    .setMessage("No connection, or no release has been published yet.")
                                    .setPositiveButton("OK", null).show();
                        } else if (latest.versionCode > installed) {
                            // Release notes appear only when non-empty, followed by a blank line
                            // before the fixed instructions.
                            new Glyphs.Dialog(SettingsActivity.this)
                                    .setTitle("Update available: " + latest.versionName)
                                    .setMessage((latest.notes != null && !latest.notes.isEmpty()
                                            ? latest.notes + "\n\n" : "")
                                            + "Open the download page, tap Download, then open the file to update. "
                                            + "Your pairing and unsynced sales are kept.")
                                    .setPositiveButton("Download", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Opens pageUrl with whatever app handles ACTION_VIEW
                                            // for that URI; the download itself happens there, not
                                            // in this app.
                                            startActivity(new Intent(Intent.ACTION_VIEW,
                                                    android.net.Uri.parse(latest.pageUrl)));
                                        }
                                    })
                                    .setNegativeButton("Later", null).show();
                        } else {
                            new Glyphs.Dialog(SettingsActivity.this)
                                    .setTitle("Up to date")
                                    .setMessage("This tablet has the latest version ("
                                            + latest.versionName + ").")
                                    .setPositiveButton("OK", null).show();
                        }
                    }
                });
            }
        }).start();
    }

    // -- Printer section ------------------------------------------------------

    /**
     * Refreshes the UI elements that display the current status of the configured printer.
     */
    private void refreshPrinterSection() {
        String name = prefs.getPrinterName();
        String address = prefs.getPrinterAddress();
        String how;
        // The address prefix picks the label: usb: shows USB, tcp: shows network plus the text
        // after the prefix (tcp:shop-printer gives network shop-printer), and any other address
        // shows Bluetooth.
        if (address == null) how = "";
        else if (address.startsWith("usb:")) how = "USB";
        else if (address.startsWith("tcp:")) how = "network " + address.substring(4);
        else how = "Bluetooth";
        TextView status = findViewById(R.id.printerStatusText);
        // The status depends on the name, not the address, so a name with no address shows empty
        // parentheses; the offered width follows the same 80/58 rule as the tap handler.
        status.setText(name != null
                ? "Printing to: " + name + " (" + how + ") \u00b7 "
                + prefs.getPaperMm() + " mm paper - tap here to switch to "
                + (prefs.getPaperMm() >= 80 ? 58 : 80) + " mm"
                : "No printer chosen - receipts use the Android print dialog.");
        // Test and forget are enabled only while a printer name is stored.
        findViewById(R.id.testPrintButton).setEnabled(name != null);
        findViewById(R.id.forgetPrinterButton).setEnabled(name != null);
    }

    /**
     * Sends a test print job to the currently configured printer.
     */
    private void testPrint() {
        // The button stays locked until the print callback fires, so test jobs cannot overlap from
        // this button.
        final Button testButton = findViewById(R.id.testPrintButton);
        testButton.setEnabled(false);
        testButton.setText("Printing...");
        // Branded test page: reads the tenant's cached name and logo path
        // from the local DB.
        String tenantName = null;
        String logoPath = null;
        // Only the first tenants row is read; with no row, both values stay null and are passed to
        // testPage as null.
        Cursor tr = new CashierDbHelper(this).getReadableDatabase()
                .rawQuery("SELECT name, logo_local_path FROM tenants LIMIT 1", null);
        try {
            if (tr.moveToFirst()) {
                tenantName = tr.getString(0);
                logoPath = tr.getString(1);
            }
        } finally {
            // Closed in finally so the cursor is released even if reading a column throws.
            tr.close();
        }
        // The stored paper width goes through EscPosReceipt.widthFor before the page is built, so
        // a width switch applies to the next test page.
        final int width = EscPosReceipt.widthFor(prefs.getPaperMm());
        BluetoothPrinter.print(this,
                EscPosReceipt.testPage(tenantName, prefs.getPrinterName(), logoPath, width),
                new BluetoothPrinter.Callback() {
                    @Override
                    public void onDone(boolean ok, String message) {
                        // The screen may have been left while the page was sent: no dialog then.
                        if (isFinishing() || isDestroyed()) return;
                        // The button text and state are restored on both success and failure
                        // before the result dialog opens.
                        testButton.setText("Test print");
                        testButton.setEnabled(true);
                        // On failure, the message from the printer code is shown unchanged as the
                        // dialog body.
                        new Glyphs.Dialog(SettingsActivity.this)
                                .setTitle(ok ? "Test page sent" : "Couldn't print")
                                .setMessage(ok
                                        ? "Check the printer - all " + width + " digits should fit on one line."
                                        : message)
                                .setPositiveButton("OK", null)
                                .show();
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Super runs first, then every result is forwarded whatever its request code, leaving any
        // filtering to BluetoothPrinter.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the permission result to the printer code.
        BluetoothPrinter.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    // -- Reset ---------------------------------------------------------------

    /**
     * Displays a confirmation dialog before performing a full application reset.
     */
    private void confirmReset() {
        // Counted when the dialog opens, so items that become pending while it is showing are not
        // in the warning.
        int pending = countPendingSync();
        String message;
        // Any count above zero switches to the data-loss warning; zero gives the general
        // venue-change text.
        if (pending > 0) {
            message = pending + " item(s) haven't synced to the cloud yet. "
                    + "Resetting now will lose them permanently. Are you sure?";
        } else {
            message = "This erases all local tabs and logs everyone out, so this tablet can be set up for a different venue. Are you sure?";
        }
        new Glyphs.Dialog(this)
                .setTitle("Reset this device")
                .setMessage(message)
                .setPositiveButton("Reset", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Nothing is wiped until Reset is tapped; Cancel only dismisses the
                        // dialog.
                        doReset();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /** Counts items that haven't been sent to the cloud yet (sync_state = pending). */
    private int countPendingSync() {
        Cursor c = new CashierDbHelper(this).getReadableDatabase()
                .rawQuery("SELECT COUNT(*) FROM sync_state WHERE status = 'pending'", null);
        try {
            // COUNT(*) yields one row, so the zero fallback applies only if the cursor comes back
            // empty.
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /** Installed app version for display, as "versionName (build versionCode)". */
    private String appVersionLabel() {
        try {
            android.content.pm.PackageInfo info =
                    getPackageManager().getPackageInfo(getPackageName(), 0);
            // For example, version name 1.4 with code 14 gives 1.4 (build 14).
            return info.versionName + " (build " + info.versionCode + ")";
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            // Falls back to unknown so the info text can still be built if the package lookup
            // fails.
            return "unknown";
        }
    }

    /**
     * Clears the local database, preferences, and cached data, then
     * returns to the Setup screen so this device can be re-paired.
     */
    private void doReset() {
        // Wipe the local database, once its open connection is closed.
        new CashierDbHelper(this).close();
        deleteDatabase("stratum_cashier.db");

        // Wipe cached images and license data.
        com.briralor.cashier.sync.ImageCache.clearAll(this);
        // Both caches are cleared through their own helpers with this context; preferences are
        // cleared last.
        com.briralor.cashier.sync.LicenseManager.clear(this);

        // Wipe all preferences.
        prefs.clearAll();

        // Navigate to Setup, clearing the activity backstack.
        Intent i = new Intent(this, SetupActivity.class);
        // NEW_TASK with CLEAR_TASK removes every activity in the task, so Back cannot return to
        // screens that expect the wiped data.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        // The cleared task already drops this screen; finish makes sure it ends here as well.
        finish();
    }
}
