/*
 * Shows one tab's receipt or bill and prints it, either as ESC/POS to a Bluetooth printer or
 * through the Android print dialog from the WebView. onCreate chooses the local path (database) or
 * the cloud path (portal tab detail) from the intent extras; both fill receiptData and the
 * WebView, then call setUpReverseButton. receiptData is shared state: printDirect does nothing
 * until it is set, and the reverse button's visibility depends on its status. Reversal needs a
 * cloud tab id, read from sync_state for a local tab or taken from the extra for a cloud tab, and
 * runs on a worker thread before moving to another screen.
 */
package com.briralor.cashier;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.briralor.cashier.db.CashierDbHelper;
import com.briralor.cashier.sync.ActivityLogger;
import com.briralor.cashier.sync.Prefs;
import com.briralor.cashier.sync.SyncManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The printable receipt / out-bill for one tab. Rendered as HTML in a
 * WebView, printed to the Bluetooth thermal printer as ESC/POS, or through
 * Android's PrintManager as a fallback.
 */
public class ReceiptActivity extends Activity {

    /**
     * Local tab id extra; when absent, getLongExtra returns the -1 default, which means there is
     * no local tab.
     */
    public static final String EXTRA_TAB_ID = "tab_id";
    /** A tab id on the cloud portal. */
    public static final String EXTRA_CLOUD_TAB_ID = "cloud_tab_id";
    /** When true, print to the saved Bluetooth printer right away. */
    public static final String EXTRA_AUTO_PRINT = "auto_print";

    private WebView webView;
    private Button printButton;
    private ReceiptHtmlBuilder.Data receiptData;
    private String docTitle = "Receipt";
    /**
     * Stays -1 for a cloud-only receipt; markSaunaPassPrinted and the navigation after a reversal
     * both test it.
     */
    private long localTabId = -1L;          // set when opened from a local tab
    /**
     * Stays -1 until sync_state or the cloud load supplies an id; reverseSale refuses to continue
     * while it is 0 or below.
     */
    private long cloudTabIdForReversal = -1L;  // set once we know the sale is on the cloud

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        long tabId = getIntent().getLongExtra(EXTRA_TAB_ID, -1);
        long cloudTabId = getIntent().getLongExtra(EXTRA_CLOUD_TAB_ID, -1);
        // With neither extra present there is nothing to show, so the activity closes before
        // inflating any layout.
        if (tabId == -1 && cloudTabId == -1) { finish(); return; }
        setContentView(R.layout.activity_receipt);
        if (getActionBar() != null) getActionBar().setDisplayHomeAsUpEnabled(true);
        webView = findViewById(R.id.receiptWebView);

        printButton = findViewById(R.id.printButton);
        printButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { onPrintTapped(); }
        });
        // Long-press always offers the printer picker.
        printButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) { choosePrinterThenPrint(); return true; }
        });
        // Set before any loading so the button already reads "Print to <name>" for a saved
        // printer, or "Print receipt" when none is saved.
        updatePrintButtonLabel();

        if (tabId != -1) {
            SQLiteDatabase db = new CashierDbHelper(this).getReadableDatabase();
            localTabId = tabId;
            // receiptData feeds the ESC/POS render, while the WebView HTML is built separately
            // below from the same tab id.
            receiptData = ReceiptHtmlBuilder.load(db, tabId);
            // If this sale already reached the cloud, store its id so the
            // guard's "Reverse sale" button knows which tab to reopen.
            Cursor c = db.rawQuery(
                    "SELECT cloud_id FROM sync_state WHERE local_table = 'tabs'"
                            + " AND local_id = ? AND cloud_id IS NOT NULL",
                    new String[]{String.valueOf(tabId)});
            // Only the first matching row is read; with no row the id stays -1, and a reversal
            // attempt shows the "Not synced yet" dialog.
            try { if (c.moveToFirst()) cloudTabIdForReversal = c.getLong(0); }
            finally { c.close(); }
            // Called after receiptData is loaded, because the button is shown only when its status
            // is closed.
            setUpReverseButton();
            String html = ReceiptHtmlBuilder.build(db, tabId);
            docTitle = "Receipt-" + tabId;
            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            // Auto-print: send the bill straight to the saved Bluetooth
            // printer, no picker.
            if (getIntent().getBooleanExtra(EXTRA_AUTO_PRINT, false)
                    && (BluetoothPrinter.hasPrinter(this) || BluetoothPrinter.autoDetect(this))) {
                // autoDetect may have just found a printer, so the label is refreshed before
                // printing starts.
                updatePrintButtonLabel();
                printDirect();
            }
            // The local path ends here; the cloud path below runs only when tabId is -1.
            return;
        }

        // A sale that lives on the cloud: pull the full tab detail from the
        // portal and render the same receipt (so it can be reprinted to the
        // Bluetooth printer).
        docTitle = "Receipt-" + cloudTabId;
        // Disabled until the cloud detail arrives, because printing needs receiptData and the
        // rendered page.
        printButton.setEnabled(false);
        loadFromCloud(cloudTabId);
    }

    /**
     * Fetches the tab detail on a worker thread, then on the UI thread either shows the error and
     * closes, or builds receiptData and the HTML from the response's tab, items, payments and
     * tickets. A missing key in that JSON throws JSONException, which also closes the activity.
     */
    private void loadFromCloud(final long cloudTabId) {
        new Thread(new Runnable() {
            @Override public void run() {
                final SyncManager.ReportResult result = SyncManager.fetchTabDetail(ReceiptActivity.this, cloudTabId);
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        if (!result.ok) {
                            Toast.makeText(ReceiptActivity.this, result.error, Toast.LENGTH_LONG).show();
                            finish();
                            return;
                        }
                        try {
                            JSONObject data = result.data;
                            SQLiteDatabase db = new CashierDbHelper(ReceiptActivity.this).getReadableDatabase();
                            receiptData = ReceiptHtmlBuilder.loadFromCloud(db, cloudTabId,
                                    data.getJSONObject("tab"), data.getJSONArray("items"),
                                    data.getJSONArray("payments"), data.getJSONArray("tickets"));
                            String html = ReceiptHtmlBuilder.buildFromCloud(db, cloudTabId,
                                    data.getJSONObject("tab"), data.getJSONArray("items"),
                                    data.getJSONArray("payments"), data.getJSONArray("tickets"));
                            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                            printButton.setEnabled(true);
                            // This sale is on the cloud by definition — let the guard reverse it.
                            cloudTabIdForReversal = cloudTabId;
                            setUpReverseButton();
                        } catch (JSONException e) {
                            Toast.makeText(ReceiptActivity.this, "Unexpected response from the cloud.", Toast.LENGTH_LONG).show();
                            finish();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Prints straight away when a Bluetooth printer is saved or can be detected; otherwise it
     * opens the picker.
     */
    private void onPrintTapped() {
        if (BluetoothPrinter.hasPrinter(this) || BluetoothPrinter.autoDetect(this)) {
            printDirect();
        } else {
            choosePrinterThenPrint();
        }
    }

    /** Let the guard pick the receipt printer (or fall back to the Android
     *  print dialog for a PDF / other printer) and then print. */
    private void choosePrinterThenPrint() {
        // The first runnable runs when a Bluetooth printer is picked and relabels the button
        // before printing; the second runs when the Android print dialog option is picked.
        BluetoothPrinter.choosePrinter(this,
                "Android print dialog (PDF / other printers)",
                new Runnable() { @Override public void run() { updatePrintButtonLabel(); printDirect(); } },
                new Runnable() { @Override public void run() { doPrint(); } });
    }

    /** Render this sale as an ESC/POS receipt and send it to the Bluetooth
     *  thermal printer. */
    private void printDirect() {
        // Returns quietly until receiptData exists, for example while the cloud load is still
        // running.
        if (receiptData == null) return;
        // Disabled for the length of the job so a second tap cannot send a duplicate; the callback
        // enables it again whether or not the print succeeded.
        printButton.setEnabled(false);
        printButton.setText("Printing...");
        // The receipt line width comes from the saved paper width in millimetres, mapped by
        // EscPosReceipt.widthFor.
        BluetoothPrinter.print(this, EscPosReceipt.render(receiptData,
                        EscPosReceipt.widthFor(new Prefs(this).getPaperMm())),
                new BluetoothPrinter.Callback() {
            @Override public void onDone(boolean ok, String message) {
                printButton.setEnabled(true);
                updatePrintButtonLabel();
                if (ok) {
                    // Only a successful print marks the Sauna Pass and writes the activity log;
                    // the log says "bill" for an open tab and "receipt" for any other status.
                    markSaunaPassPrinted();
                    ActivityLogger.log(null, "receipt_printed",
                            "Printed " + ("open".equals(receiptData.status) ? "bill" : "receipt")
                                    + " for tab #" + receiptData.tabId + " on " + BluetoothPrinter.printerName(ReceiptActivity.this));
                    Toast.makeText(ReceiptActivity.this, message, Toast.LENGTH_SHORT).show();
                } else {
                    // On failure the guard can retry the same printer or go back through the
                    // printer picker.
                    new Glyphs.Dialog(ReceiptActivity.this)
                            .setTitle("Couldn't print")
                            .setMessage(message)
                            .setPositiveButton("Try again", new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface d, int w) { printDirect(); }
                            })
                            .setNeutralButton("Other printer", new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface d, int w) { choosePrinterThenPrint(); }
                            })
                            .setNegativeButton("Cancel", null)
                            .show();
                }
            }
        });
    }

    /** Wire the guard's "wrong entry" undo. Shown only on a closed sale. */
    private void setUpReverseButton() {
        Button reverse = findViewById(R.id.reverseButton);
        // Hidden for open tabs or while receiptData is null; the click listener is attached either
        // way.
        boolean show = receiptData != null && "closed".equals(receiptData.status);
        reverse.setVisibility(show ? View.VISIBLE : View.GONE);
        reverse.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { reverseSale(); }
        });
    }

    private void reverseSale() {
        // The reversal is carried out on the portal, so without a cloud id the guard is told to
        // wait for sync first.
        if (cloudTabIdForReversal <= 0) {
            new Glyphs.Dialog(this)
                    .setTitle("Not synced yet")
                    .setMessage("This sale hasn't reached the cloud yet. Connect to the internet, "
                            + "wait for it to sync (Sync status), then try again.")
                    .setPositiveButton("OK", null).show();
            return;
        }
        // Padding is given in dp and converted with the screen density, e.g. 20 dp at density 2.0
        // becomes 40 px.
        float d = getResources().getDisplayMetrics().density;
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding((int) (20 * d), (int) (10 * d), (int) (20 * d), 0);

        final EditText reason = new EditText(this);
        reason.setHint("Reason (e.g. rang 3 Nile instead of 2)");
        final EditText user = new EditText(this);
        user.setHint("Supervisor/manager username");
        // The visible-password variation keeps the username shown as plain text rather than masked
        // like the password field.
        user.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        final EditText pass = new EditText(this);
        pass.setHint("Their password");
        pass.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        form.addView(reason);
        form.addView(user);
        form.addView(pass);

        new Glyphs.Dialog(this)
                .setTitle("Reverse tab #" + receiptData.tabId)
                .setMessage("Reopens the tab and cancels its payment so the items can be corrected. "
                        + "Needs a supervisor's or manager's approval and an internet connection.")
                .setView(form)
                .setPositiveButton("Approve & reopen", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int w) {
                        // Reason and username are trimmed; the password is passed exactly as
                        // typed.
                        submitReversal(reason.getText().toString().trim(),
                                user.getText().toString().trim(),
                                pass.getText().toString());
                    }
                })
                .setNegativeButton("Cancel", null).show();
    }

    /**
     * All three fields must be non-empty before anything is sent. reopenTab returns null on
     * success or an error message otherwise. Only on success does pullTabs refresh the local
     * database, still on the worker thread, before the UI is updated.
     */
    private void submitReversal(final String reason, final String username, final String password) {
        if (reason.isEmpty() || username.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "Enter a reason and the supervisor/manager login.", Toast.LENGTH_LONG).show();
            return;
        }
        final Button reverse = findViewById(R.id.reverseButton);
        // Disabled during the request; it is re-enabled and relabelled on both success and
        // failure.
        reverse.setEnabled(false);
        reverse.setText("Reversing...");
        new Thread(new Runnable() {
            @Override public void run() {
                final String error = SyncManager.reopenTab(ReceiptActivity.this,
                        cloudTabIdForReversal, username, password, reason);
                if (error == null) {
                    // Pull the reopened tab back into the local database.
                    SQLiteDatabase wdb = new CashierDbHelper(ReceiptActivity.this).getWritableDatabase();
                    SyncManager.pullTabs(ReceiptActivity.this, wdb);
                }
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        reverse.setEnabled(true);
                        reverse.setText("Reverse sale (wrong entry)");
                        if (error != null) {
                            new Glyphs.Dialog(ReceiptActivity.this)
                                    .setTitle("Not reversed")
                                    .setMessage(error)
                                    .setPositiveButton("OK", null).show();
                            return;
                        }
                        Toast.makeText(ReceiptActivity.this, "Tab reopened - correct the items and close it again.", Toast.LENGTH_LONG).show();
                        // When a local tab exists, the guard goes to its detail screen to correct
                        // the items; a cloud-only sale goes to the tabs list instead.
                        Intent next = (localTabId > 0)
                                ? new Intent(ReceiptActivity.this, TabDetailActivity.class).putExtra("tab_id", localTabId)
                                : new Intent(ReceiptActivity.this, TabsActivity.class);
                        startActivity(next);
                        finish();
                    }
                });
            }
        }).start();
    }

    /** "Print to <name>" label so the guard knows where it will go. */
    private void updatePrintButtonLabel() {
        // A null name means no printer is saved.
        String name = BluetoothPrinter.printerName(this);
        printButton.setText(name != null ? "Print to " + name : "Print receipt");
    }

    /**
     * Forwards permission results so BluetoothPrinter can continue any request it started from
     * this activity.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        BluetoothPrinter.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Prints whatever page the WebView currently holds, using default attributes and docTitle as
     * the job name, and returns without printing if the print service is unavailable. The Sauna
     * Pass is marked as soon as the job is handed to PrintManager.
     */
    private void doPrint() {
        PrintManager pm = (PrintManager) getSystemService(Context.PRINT_SERVICE);
        if (pm == null) return;
        PrintAttributes attrs = new PrintAttributes.Builder().build();
        pm.print(docTitle, webView.createPrintDocumentAdapter(docTitle), attrs);
        // Mark a Sauna Pass sale as printed.
        markSaunaPassPrinted();
    }

    /** No-op unless this was opened from a local tab. */
    private void markSaunaPassPrinted() {
        if (localTabId == -1) return;
        SaunaPass.markPrinted(this, new CashierDbHelper(this).getReadableDatabase(), localTabId);
    }

    @Override public boolean onNavigateUp() { finish(); return true; }
}
