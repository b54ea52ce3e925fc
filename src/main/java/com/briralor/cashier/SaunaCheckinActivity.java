/*
 * Runs a sauna checkpoint screen. A code is typed in or scanned with the ZXing scanner, then
 * looked up through SyncManager on a background thread. The answer fills one ticket card; if the
 * cloud call fails, this device's local copy fills it instead. The card's code, product, locker
 * and verified flag are kept in the pending fields. Recording writes a scan with the ticked linen
 * into the local database through CashierRepository and then asks for a background sync, so it
 * needs no further server call. refreshToday draws a local snapshot at once and redraws when the
 * cloud report arrives, merging unsynced local scans, linen opening stock and lockers still out;
 * onResume starts a 30-second repeat of it and onPause stops it.
 */
package com.briralor.cashier;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.briralor.cashier.db.CashierDbHelper;
import com.briralor.cashier.db.CashierRepository;
import com.briralor.cashier.sync.Prefs;
import com.briralor.cashier.sync.SyncManager;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sauna checkpoint - scan or type a ticket's code, tick the linen issued, and record
 * the scan. Works offline via the local sync queue.
 */
public class SaunaCheckinActivity extends SidebarActivity {

    /**
     * Session store read for the logged-in user id, role and tenant id. onCreate creates it before
     * any other member uses it.
     */
    private Prefs prefs;

    private EditText lookupInput;
    private Button lookupButton;
    private CheckBox towelCheckbox, slippersCheckbox, wrapperCheckbox;
    private TextView resultText, todaySummaryText, ticketTitle, ticketProductText, ticketTabText, ticketOfflineNote;
    private LinearLayout ticketCard, ticketItemsContainer;
    /**
     * Currency code cached by money() after its first tenant query; null until then.
     */
    private String currency;

    /** The code currently being looked up - a stale response (the cashier already moved
     *  on to another scan) must not overwrite what is now on screen. */
    private String currentLookup;

    /** The ticket that would be recorded - kept from the last lookup so recording never
     *  needs a second server round-trip, and works offline. */
    private String pendingCode, pendingProduct, pendingLocker;
    /**
     * True only when the pending ticket came from a valid cloud answer. Both offline paths set
     * false, which adds the offline note to the message recordScan shows.
     */
    private boolean pendingVerified;

    /**
     * Request code that ties the permission answer in onRequestPermissionsResult back to
     * requestCameraThenScan.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 501;

    /**
     * Parses stored times in year-month-day hour:minute:second form. DISPLAY_TIME reprints them as
     * hour and minute only, and Locale.US keeps the digits ASCII whatever the device language.
     */
    private static final SimpleDateFormat SQL_DATETIME =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    private static final SimpleDateFormat DISPLAY_TIME =
            new SimpleDateFormat("HH:mm", Locale.US);

    /** Keeps the day's lists fresh for devices other than this one. */
    private static final long REFRESH_INTERVAL_MS = 30000;
    /**
     * Bound to the main looper so periodicRefresh runs on the UI thread, where it may touch views.
     */
    private final Handler refreshHandler = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself after each run, so the single post in onResume gives a refresh every 30
     * seconds until onPause removes it.
     */
    private final Runnable periodicRefresh = new Runnable() {
        @Override public void run() {
            refreshToday();
            refreshHandler.postDelayed(this, REFRESH_INTERVAL_MS);
        }
    };

    private TextView linenSummaryText;
    private TextView noLockersText;
    private EditText towelOpeningInput, slippersOpeningInput, wrapperOpeningInput;
    /**
     * Emptied and rebuilt by renderLockers on every render, one row per locker still out.
     */
    private LinearLayout lockersContainer;
    /**
     * Emptied and rebuilt by renderIssuedToday on every render.
     */
    private LinearLayout issuedTodayContainer;

    /** One locker still out - a cloud snapshot row and a local-only row share this shape. */
    private static class LockerRow {
        Long cloudItemId;   // non-null => a locker from the cloud snapshot
        Long localItemId;   // non-null => a locker only known to this device
        String locker, product, table;
    }

    /**
     * Checks the session before inflating any layout. With no logged-in user (id -1) it opens
     * login. With a role that Permissions rejects it opens that role's home activity. Either way
     * finish() and return end onCreate before any view field is bound. Otherwise it binds the
     * views and wires each button to its handler.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new Prefs(this);

        if (prefs.getLoggedInUserId() == -1) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        if (!Permissions.canAccessSaunaCheckin(prefs.getLoggedInUserRole())) {
            startActivity(new Intent(this, Permissions.homeActivityFor(prefs.getLoggedInUserRole())));
            finish();
            return;
        }

        // Views are bound only after both checks pass; every handler and render method below
        // depends on these fields.
        setContentView(R.layout.activity_sauna_checkin);

        lookupInput = findViewById(R.id.lookupInput);
        lookupButton = findViewById(R.id.lookupButton);
        towelCheckbox = findViewById(R.id.towelCheckbox);
        slippersCheckbox = findViewById(R.id.slippersCheckbox);
        wrapperCheckbox = findViewById(R.id.wrapperCheckbox);
        resultText = findViewById(R.id.resultText);
        todaySummaryText = findViewById(R.id.todaySummaryText);
        ticketCard = findViewById(R.id.ticketCard);
        ticketItemsContainer = findViewById(R.id.ticketItemsContainer);
        ticketTitle = findViewById(R.id.ticketTitle);
        ticketProductText = findViewById(R.id.ticketProductText);
        ticketTabText = findViewById(R.id.ticketTabText);
        ticketOfflineNote = findViewById(R.id.ticketOfflineNote);

        linenSummaryText = findViewById(R.id.linenSummaryText);
        noLockersText = findViewById(R.id.noLockersText);
        towelOpeningInput = findViewById(R.id.towelOpeningInput);
        slippersOpeningInput = findViewById(R.id.slippersOpeningInput);
        wrapperOpeningInput = findViewById(R.id.wrapperOpeningInput);
        lockersContainer = findViewById(R.id.lockersContainer);
        issuedTodayContainer = findViewById(R.id.issuedTodayContainer);

        Button scanButton = findViewById(R.id.cameraScanButton);
        Button recordButton = findViewById(R.id.recordButton);
        Button cancelButton = findViewById(R.id.cancelTicketButton);
        Button saveStockButton = findViewById(R.id.saveLinenButton);

        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { requestCameraThenScan(); }
        });

        lookupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lookUp();
            }
        });

        // Enter, or the keyboard's Go/Done action, looks the code up the same as tapping
        // "Look up".
        lookupInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A hardware Enter arrives with a KeyEvent, and only its ACTION_DOWN counts, so
                // the matching key-up does not start a second lookup. IME actions can arrive with
                // a null event, hence the null check.
                boolean fromKeyboard = event != null
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN;
                if (actionId == EditorInfo.IME_ACTION_GO
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || fromKeyboard) {
                    lookUp();
                    return true;
                }
                // Returning false leaves any other editor action to its default handling.
                return false;
            }
        });

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordScan();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel clears the pending ticket and the input box, drops any lookup in flight,
                // and also hides the last result message.
                clearTicket();
                resultText.setVisibility(View.GONE);
            }
        });

        saveStockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveLinenStock();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Draws at once on every return to the screen, then starts the repeat; onPause removes it
        // so no refresh runs while the screen is hidden.
        refreshToday();
        refreshHandler.postDelayed(periodicRefresh, REFRESH_INTERVAL_MS);
    }

    @Override
    protected void onPause() {
        super.onPause();
        refreshHandler.removeCallbacks(periodicRefresh);
    }

    // Camera scanning (ZXing)

    /** Runtime camera permission (API 23+) before opening the scanner. */
    private void requestCameraThenScan() {
        // Below API 23 the install-time grant is enough, so the scanner opens straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        } else {
            startScan();
        }
    }

    private void startScan() {
        // initiateScan launches the scanner for a result; the scanned text comes back through
        // onActivityResult.
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setBeepEnabled(true);
        integrator.setOrientationLocked(false);
        integrator.setPrompt("Scan the ticket's QR code");
        integrator.initiateScan();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // An empty grantResults array means the request was interrupted, which is treated like
            // a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startScan();
            } else {
                Toast.makeText(this, "Camera permission is needed to scan - use the text box instead.",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult returns null for results that are not the scanner's, and those fall
        // through to super. A cancelled scan gives a result with null contents, which also falls
        // through without touching the input.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            String contents = result.getContents();
            if (contents != null) {
                // Fill the box and look it straight up - no second tap needed.
                lookupInput.setText(contents);
                lookUp();
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Look up

    private void lookUp() {
        // Surrounding whitespace is removed before the empty check, so an input of only spaces
        // counts as nothing scanned.
        final String code = lookupInput.getText().toString().trim();
        // The card and pending ticket are dropped before any lookup starts, so recordScan cannot
        // record the previous ticket while this one is loading.
        clearTicketCard();

        if (code.isEmpty()) {
            // Also drops a lookup still in flight, so its answer can't show a ticket after this.
            clearTicket();
            showResult(false, "Nothing scanned - try again.");
            return;
        }

        // Each new lookup replaces currentLookup, and the callback below compares against it.
        // Example: scan A, then B. If A's reply arrives last, A no longer equals currentLookup B,
        // so it returns without touching the screen.
        currentLookup = code;

        resultText.setVisibility(View.GONE);
        // The button stays disabled until this lookup's answer is accepted or clearTicket runs.
        lookupButton.setEnabled(false);
        lookupButton.setText("Looking up...");

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The network call runs off the UI thread; only the runOnUiThread block touches
                // views.
                final SyncManager.ReportResult cloud =
                        SyncManager.lookupSaunaTicket(SaunaCheckinActivity.this, code);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A stale answer returns before re-enabling the button, because the newer
                        // lookup now owns the button state.
                        if (isFinishing() || !code.equals(currentLookup)) {
                            return;
                        }
                        lookupButton.setEnabled(true);
                        lookupButton.setText("Look up");
                        // Any failed cloud call, not only a missing connection, goes to the local
                        // fallback.
                        if (cloud.ok) {
                            showCloudAnswer(code, cloud.data);
                        } else {
                            showOfflineFallback(code);
                        }
                    }
                });
            }
        }).start();
    }

    private void showCloudAnswer(String code, JSONObject data) {
        // A reply whose valid key is false or missing is rejected with the cloud's reason text, or
        // "Not valid." when it gives none.
        if (!data.optBoolean("valid", false)) {
            // The cloud's own reason explains why the ticket can't be used.
            showResult(false, data.optString("reason", "Not valid."));
            return;
        }

        JSONObject ticket = data.optJSONObject("ticket");
        if (ticket == null) {
            showResult(false, "Unexpected response from the cloud.");
            return;
        }

        // Cloud items are copied into the local line-item type so that showTicketCard takes one
        // shape from both sources. A missing qty counts as 1, a missing line_total as 0, and
        // entries that are not objects are skipped.
        List<CashierRepository.LocalTicketLineItem> items = new ArrayList<>();
        JSONArray jsonItems = ticket.optJSONArray("items");
        for (int i = 0; jsonItems != null && i < jsonItems.length(); i++) {
            JSONObject jsonItem = jsonItems.optJSONObject(i);
            if (jsonItem == null) continue;
            CashierRepository.LocalTicketLineItem item = new CashierRepository.LocalTicketLineItem();
            item.productName = jsonItem.optString("product_name");
            item.qty = jsonItem.optDouble("qty", 1);
            item.lineTotal = jsonItem.optDouble("line_total", 0);
            items.add(item);
        }

        // Cloud answers are the only caller passing verified true and a null offline note. A
        // missing tab_id becomes 0, which hides the tab line.
        showTicketCard(code,
                "\ud83c\udfab Ticket found" + pinSuffix(optStringOrNull(ticket, "pin")),
                ticket.optString("product_name"), optStringOrNull(ticket, "locker"),
                ticket.optLong("tab_id"), optStringOrNull(ticket, "tab_number"),
                ticket.optDouble("tab_total", 0), items, null, true);
    }

    /**
     * isNull is true for a missing key as well as for a JSON null, so both come back as null
     * rather than text shown on the card.
     */
    private static String optStringOrNull(JSONObject ticket, String key) {
        return ticket.isNull(key) ? null : ticket.optString(key);
    }

    /**
     * A null or empty pin gives an empty suffix, leaving the title as the bare heading.
     */
    private static String pinSuffix(String pin) {
        return pin != null && !pin.isEmpty() ? " \u00b7 PIN " + pin : "";
    }

    /**
     * Reads this device's database for the code under the logged-in tenant. A match is shown
     * unverified with its own note; with no match a warning card is shown that still lets the scan
     * be recorded.
     */
    private void showOfflineFallback(String code) {
        SQLiteDatabase db = new CashierDbHelper(this).getReadableDatabase();

        CashierRepository.LocalTicketInfo info = CashierRepository.findLocalTicketDetails(
                db, prefs.getLoggedInTenantId(), code);

        if (info != null) {
            showTicketCard(code,
                    "\ud83c\udfab Ticket found (offline)" + pinSuffix(info.pin),
                    info.productName, info.lockerLabel,
                    info.tabId, info.tableLabel, info.billTotal, info.lineItems,
                    "No connection - showing this device's own copy. Whether it was "
                    + "already used is checked when this syncs.", false);
            return;
        }

        // Not known on this device, so it can't be verified here. Still usable, but
        // flagged so this isn't mistaken for a confirmed ticket.
        String hint = code.matches("\\d{4}")
                ? "PIN " + code
                : "Scanned QR code " + code + " (not the PIN printed under it)";
        // A code of exactly four digits is described as a PIN and anything else as a scanned QR
        // code, so 0427 reads "PIN 0427". Tab id 0 hides the tab line and the empty list leaves no
        // item rows.
        showTicketCard(code, "\u26a0 Can't check this ticket offline",
                hint,
                null, 0, null, 0, new ArrayList<CashierRepository.LocalTicketLineItem>(),
                "No connection, and this ticket wasn't sold on this device. Only continue if "
                + "the receipt looks right - the office verifies it when this syncs.", false);
    }

    /** One card for both sources, online and local, so a cashier reads the same layout either way. */
    private void showTicketCard(String code, String title, String productName, String lockerLabel,
                                long tabId, String tableLabel, double billTotal,
                                List<CashierRepository.LocalTicketLineItem> lineItems,
                                String offlineNote, boolean verified) {
        // recordScan later records these pending fields, so they are set from every card shown,
        // online or offline.
        pendingCode = code;
        pendingProduct = productName;
        pendingLocker = lockerLabel;
        pendingVerified = verified;

        ticketTitle.setText(title);
        // A null or empty locker label adds nothing after the product name.
        ticketProductText.setText(productName
                + (lockerLabel == null || lockerLabel.isEmpty()
                ? "" : " · Locker " + lockerLabel));

        // Only a positive tab id shows the tab line with its bill total; the 0 from a missing
        // cloud value or from the unknown-ticket card hides it.
        if (tabId > 0) {
            ticketTabText.setText("Tab #" + tabId
                    + (tableLabel == null || tableLabel.isEmpty() ? "" : " (" + tableLabel + ")")
                    + " · Bill total: " + money(billTotal));
            ticketTabText.setVisibility(View.VISIBLE);
        } else {
            ticketTabText.setVisibility(View.GONE);
        }

        ticketOfflineNote.setText(offlineNote);
        // A null note hides the line, which happens only for verified cloud answers.
        ticketOfflineNote.setVisibility(offlineNote != null ? View.VISIBLE : View.GONE);

        // Old rows are removed first so a new lookup never shows the previous ticket's items.
        ticketItemsContainer.removeAllViews();
        for (CashierRepository.LocalTicketLineItem item : lineItems) {
            // Each item row holds zero-width cells weighted 1, 0.25 and 0.6, so name, quantity and
            // amount line up in the same columns across rows.
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setPadding(0, dp(7), 0, dp(7));
            row.addView(cell(item.productName, 1f, Gravity.START));
            row.addView(cell(trimQty(item.qty), 0.25f, Gravity.CENTER_HORIZONTAL));
            row.addView(cell(money(item.lineTotal), 0.6f, Gravity.END));
            ticketItemsContainer.addView(row);

            View divider = new View(this);
            divider.setBackgroundColor(getResources().getColor(R.color.brandBorder));
            // A one-pixel full-width divider after each item row.
            divider.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 1));
            ticketItemsContainer.addView(divider);
        }

        // Default to "issue everything" - the common case; the cashier only has to untick
        // the exception, not tick every item every time.
        towelCheckbox.setChecked(true);
        slippersCheckbox.setChecked(true);
        wrapperCheckbox.setChecked(true);

        ticketCard.setVisibility(View.VISIBLE);
    }

    /**
     * Width 0 with a weight lets the parent share the row width in proportion to the weights.
     */
    private TextView cell(String text, float weight, int gravity) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(14);
        tv.setTextColor(getResources().getColor(R.color.brandSlate));
        tv.setGravity(gravity);
        tv.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, weight));
        return tv;
    }

    // Record

    private void recordScan() {
        // pendingCode is null until a card is shown and again after clearTicketCard, so each
        // recording needs a fresh lookup.
        if (pendingCode == null) {
            Toast.makeText(this, "Look up a ticket first.", Toast.LENGTH_SHORT).show();
            return;
        }

        // The scan is written locally first and a background sync is then requested, so recording
        // works the same with or without a connection.
        SQLiteDatabase db = new CashierDbHelper(this).getWritableDatabase();

        CashierRepository.recordSaunaCheckinScan(db, prefs.getLoggedInTenantId(), pendingCode,
                towelCheckbox.isChecked(), slippersCheckbox.isChecked(), wrapperCheckbox.isChecked(),
                prefs.getLoggedInUserId());
        SyncManager.triggerBackgroundSync(getApplicationContext());

        // pendingProduct and pendingLocker must be read here, before clearTicket below nulls them.
        String message = "Issued\n" + pendingProduct
                + (pendingLocker == null || pendingLocker.isEmpty()
                ? "" : "\nLocker " + pendingLocker + " - hand over the key");

        // Make clear the cloud has not confirmed an offline recording yet.
        if (!pendingVerified) {
            message += "\n(recorded offline - will sync when online)";
        }

        showResult(true, message);
        // Clearing after recording means a second tap on Record only shows "Look up a ticket
        // first." and does not record the ticket again; refreshToday then counts the new local
        // scan.
        clearTicket();
        refreshToday();
    }

    /**
     * The invalid form puts a "Not valid" line above the message; both forms make the result view
     * visible.
     */
    private void showResult(boolean valid, String message) {
        resultText.setText((valid ? "\u2705 " : "\u274c Not valid\n") + message);
        resultText.setTextColor(valid ? 0xFF1B5E20 : 0xFFB00020);
        resultText.setBackgroundColor(valid ? 0xFFE8F5E9 : 0xFFFDECEA);
        resultText.setVisibility(View.VISIBLE);
    }

    /**
     * Clears only the card and the pending ticket. Unlike clearTicket it keeps currentLookup and
     * the input text, which lookUp has just read.
     */
    private void clearTicketCard() {
        pendingCode = null;
        pendingProduct = null;
        pendingLocker = null;
        pendingVerified = false;
        ticketCard.setVisibility(View.GONE);
    }

    /**
     * Also nulls currentLookup, so a lookup still in flight is discarded when it returns. It
     * re-enables the button that lookUp disabled and empties and refocuses the input for the next
     * code.
     */
    private void clearTicket() {
        clearTicketCard();
        currentLookup = null;
        lookupButton.setEnabled(true);
        lookupButton.setText("Look up");
        lookupInput.setText("");
        lookupInput.requestFocus();
    }

    /**
     * The currency code is queried once from the tenant row and cached, with UGX as the fallback
     * when the row or its value is missing. Amounts are formatted as whole numbers with US
     * grouping, so 15000.0 becomes "UGX 15,000" under the fallback.
     */
    private String money(double amount) {
        if (currency == null) {
            currency = "UGX";
            Cursor c = new CashierDbHelper(this).getReadableDatabase().rawQuery(
                    "SELECT currency_code FROM tenants WHERE id = ?",
                    new String[]{String.valueOf(prefs.getLoggedInTenantId())});
            try {
                if (c.moveToFirst() && !c.isNull(0)) currency = c.getString(0);
            } finally {
                c.close();
            }
        }
        return currency + " " + NumberFormat.getIntegerInstance(Locale.US).format(amount);
    }

    // Today's counts + linen + issued-today list, refreshed from the cloud when online.

    private void refreshToday() {
        // The local-only render shows at once without waiting for the network; the cloud render
        // replaces it if the report arrives.
        renderToday(null); // immediate snapshot
        new Thread(new Runnable() {
            @Override public void run() {
                final SyncManager.ReportResult result =
                        SyncManager.fetchReport(SaunaCheckinActivity.this, "sauna_checkpoint", null, null);
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // A failed report, or one without an issued list, leaves the local-only
                        // render on screen.
                        if (isFinishing()) return;
                        if (result.ok && result.data.has("issued")) {
                            renderToday(result.data);
                        }
                    }
                });
            }
        }).start();
    }

    /** cloud == null -> offline: only this device's own scans for the day are shown.
     *  cloud != null -> online: only local scans still 'pending' sync are added on top of
     *  the cloud's list, so scans that already synced are not counted twice.
     *
     *  Both reads use the business day, not the device's calendar day, matching how the
     *  linen opening stock is stored per business day. */
    private void renderToday(JSONObject cloud) {
        // The scan query and the linen opening lookup both use this business-day string as their
        // date key.
        String today = BusinessDay.today(this);
        SQLiteDatabase db = new CashierDbHelper(this).getReadableDatabase();
        long tenantId = prefs.getLoggedInTenantId();

        // Local scans (this device only).
        List<String[]> localScans = new ArrayList<>();
        // The first column is the ticket's PIN when a sauna_tickets row with the same tenant and
        // code exists, otherwise the raw scanned code. Online, the EXISTS filter keeps only scans
        // whose sync_state is pending; scans already synced come only from the cloud list. Newest
        // scans come first.
        Cursor c = db.rawQuery(
                "SELECT COALESCE((SELECT st.pin FROM sauna_tickets st "
                        + "WHERE st.tenant_id = t.tenant_id AND st.code = t.scanned_code), t.scanned_code), "
                        + "t.towel_issued, t.slippers_issued, t.wrapper_issued, t.scanned_at "
                        + "FROM sauna_checkpoint_scans t WHERE t.tenant_id = ? "
                        + "AND " + BusinessDay.sqlDate(this, "t.scanned_at") + " = ?"
                        + (cloud != null ? " AND EXISTS (SELECT 1 FROM sync_state s "
                                + "WHERE s.local_table = 'sauna_checkpoint_scans' AND s.local_id = t.id "
                                + "AND s.status = 'pending')" : "")
                        + " ORDER BY t.id DESC",
                new String[]{String.valueOf(tenantId), today});
        try {
            while (c.moveToNext()) {
                localScans.add(new String[]{ // pin, towel, slippers, wrapper, scanned_at
                        c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4)});
            }
        } finally {
            c.close();
        }

        // Linen flags are read as strings; only the value "1" counts as issued.
        int towel = 0, slippers = 0, wrapper = 0;
        for (String[] s : localScans) {
            if ("1".equals(s[1])) towel++;
            if ("1".equals(s[2])) slippers++;
            if ("1".equals(s[3])) wrapper++;
        }

        // Each cloud entry adds its own linen counts, and optInt gives 0 for a missing count.
        JSONArray cloudIssued = cloud != null ? cloud.optJSONArray("issued") : null;
        for (int i = 0; cloudIssued != null && i < cloudIssued.length(); i++) {
            JSONObject item = cloudIssued.optJSONObject(i);
            if (item == null) continue;
            towel += item.optInt("towel");
            slippers += item.optInt("slippers");
            wrapper += item.optInt("wrapper");
        }

        // Example: 2 pending local scans plus 5 cloud entries show "Checked in today: 7".
        int totalScans = localScans.size() + (cloudIssued != null ? cloudIssued.length() : 0);
        StringBuilder summary = new StringBuilder("Checked in today: ").append(totalScans);
        if (cloud != null) {
            summary.append(" (all devices) · Sauna sold today: ").append(cloud.optInt("sauna_sold"));
            if (!localScans.isEmpty()) {
                summary.append("\n").append(localScans.size()).append(" from this device still syncing");
            }
        } else {
            summary.append(" on this device (offline - other devices' check-ins show once connected)");
        }
        todaySummaryText.setText(summary.toString());

        // Linen: opening stock (the cloud's copy wins unless a local save is still unsynced)
        // minus today's issues = what should be on hand right now.
        CashierRepository.LinenOpening opening =
                CashierRepository.getLinenOpeningStock(db, tenantId, today);
        // A save for today that is still pending or failed may not have reached the cloud yet, so
        // the local opening figures are kept instead of the cloud's.
        boolean localLinenPending = exists(db,
                "SELECT 1 FROM sauna_linen_stock_saves ls JOIN sync_state s "
                        + "ON s.local_table = 'sauna_linen_stock_saves' AND s.local_id = ls.id "
                        + "AND s.status IN ('pending', 'failed') "
                        + "WHERE ls.stock_date = ?", today);
        JSONObject cloudOpening = cloud != null ? cloud.optJSONObject("linen_opening") : null;
        // The cloud's opening counts overwrite the local ones only when no local save is waiting.
        if (cloudOpening != null && !localLinenPending) {
            opening.towelOpening = cloudOpening.optInt("towel");
            opening.slippersOpening = cloudOpening.optInt("slippers");
            opening.wrapperOpening = cloudOpening.optInt("wrapper");
        }

        // Only fill the counting boxes when nobody is mid-typing in them - a refresh must
        // not wipe a count someone is partway through entering.
        if (!towelOpeningInput.hasFocus() && !slippersOpeningInput.hasFocus()
                && !wrapperOpeningInput.hasFocus()) {
            towelOpeningInput.setText(String.valueOf(opening.towelOpening));
            slippersOpeningInput.setText(String.valueOf(opening.slippersOpening));
            wrapperOpeningInput.setText(String.valueOf(opening.wrapperOpening));
        }

        // Remaining is opening minus issued, so 40 opening and 12 issued gives 28. The figure goes
        // negative when more were issued than counted.
        linenSummaryText.setText(
                "Towels: " + opening.towelOpening + " opening, " + towel + " issued, "
                        + (opening.towelOpening - towel) + " remaining\n"
                        + "Slippers: " + opening.slippersOpening + " opening, " + slippers + " issued, "
                        + (opening.slippersOpening - slippers) + " remaining\n"
                        + "Wrappers: " + opening.wrapperOpening + " opening, " + wrapper + " issued, "
                        + (opening.wrapperOpening - wrapper) + " remaining");

        // The issued list and locker list are drawn in the same pass from the same data as the
        // counts above, so all panels match.
        renderIssuedToday(localScans, cloudIssued, cloud != null);
        renderLockers(db, tenantId, cloud != null ? cloud.optJSONArray("lockers") : null);
    }

    /**
     * Local rows come first, tagged "syncing" when online, then the cloud rows. If both sources
     * are empty, a single placeholder row is added.
     */
    private void renderIssuedToday(List<String[]> localScans, JSONArray cloudIssued, boolean online) {
        issuedTodayContainer.removeAllViews();

        for (String[] s : localScans) {
            // A four-digit value is labelled PIN and anything else Code.
            String pinOrCode = s[0] != null && s[0].matches("\\d{4}") ? "PIN " + s[0] : "Code " + s[0];
            String line = formatTime(s[4]) + "  ·  " + pinOrCode + "  ·  "
                    + linenWords("1".equals(s[1]), "1".equals(s[2]), "1".equals(s[3]))
                    + (online ? "  ·  syncing" : "");
            addIssuedRow(line);
        }

        for (int i = 0; cloudIssued != null && i < cloudIssued.length(); i++) {
            JSONObject item = cloudIssued.optJSONObject(i);
            if (item == null) continue;
            String table = item.isNull("table_number") ? null : item.optString("table_number");
            String locker = item.isNull("locker") ? null : item.optString("locker");
            String by = item.isNull("by") ? null : item.optString("by");
            // A cloud row shows the redeemed time, then the optional PIN, tab and table, product,
            // optional locker and linen words. The by field is appended only when it is not null.
            String line = formatTime(item.optString("redeemed_at"))
                    + (item.isNull("pin") ? "" : "  ·  PIN " + item.optString("pin", null))
                    + "  ·  Tab #" + item.optLong("tab_id")
                    + (table == null || table.isEmpty() ? "" : " (" + table + ")")
                    + "  ·  " + item.optString("product_name")
                    + (locker == null || locker.isEmpty() ? "" : "  ·  Locker " + locker)
                    + "  ·  " + linenWords(
                    item.optInt("towel") != 0, item.optInt("slippers") != 0, item.optInt("wrapper") != 0)
                    + (by == null ? "" : "  ·  " + by);
            addIssuedRow(line);
        }

        // Checked after both loops, so the placeholder appears only when neither source produced a
        // row.
        if (issuedTodayContainer.getChildCount() == 0) {
            addIssuedRow("Nothing issued yet today.");
        }
    }

    private void addIssuedRow(String text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextColor(getResources().getColor(R.color.brandSubtitle));
        tv.setTextSize(12);
        tv.setPadding(0, dp(4), 0, dp(4));
        issuedTodayContainer.addView(tv);
    }

    /**
     * Example: towel and wrapper true give "Towel Wrapper", and all false give "no linen". The
     * trim drops the space left after Slippers when Wrapper is absent.
     */
    private static String linenWords(boolean towel, boolean slippers, boolean wrapper) {
        StringBuilder sb = new StringBuilder();
        if (towel) sb.append("Towel ");
        if (slippers) sb.append("Slippers ");
        if (wrapper) sb.append("Wrapper");
        String s = sb.toString().trim();
        return s.isEmpty() ? "no linen" : s;
    }

    private void renderLockers(SQLiteDatabase db, long tenantId, JSONArray cloudLockers) {
        // A locker shows up here until it is marked returned - a cloud snapshot that hasn't
        // caught up with an offline "Mark returned" yet still lists the item as unreturned,
        // so always subtract anything already returned locally.
        List<LockerRow> rows = new ArrayList<>();

        // Cloud lockers already returned on this device are skipped through returnedHereAlready.
        for (int i = 0; cloudLockers != null && i < cloudLockers.length(); i++) {
            JSONObject item = cloudLockers.optJSONObject(i);
            if (item == null) continue;
            long cloudItemId = item.optLong("order_item_id");
            if (returnedHereAlready(db, cloudItemId)) continue;
            LockerRow row = new LockerRow();
            row.cloudItemId = cloudItemId;
            row.locker = item.optString("locker");
            row.product = item.optString("product_name");
            row.table = item.isNull("table_number") ? null : item.optString("table_number");
            rows.add(row);
        }

        // Offline, cloudLockers is null, so every local issued locker is listed without the sync
        // check.
        for (CashierRepository.IssuedLocker local
                : CashierRepository.getIssuedLockers(db, tenantId)) {
            // Already in cloudLockers above once it has synced - this only adds lockers
            // still waiting on their first sync.
            if (cloudLockers != null && exists(db,
                    "SELECT 1 FROM sync_state WHERE local_table = 'order_items' AND local_id = ? "
                            + "AND status = 'synced'",
                    String.valueOf(local.orderItemId))) {
                continue;
            }
            LockerRow row = new LockerRow();
            row.localItemId = local.orderItemId;
            row.locker = local.lockerLabel;
            row.product = local.productName;
            row.table = local.tableLabel;
            rows.add(row);
        }

        // The empty note shows only when no row survives the filters above.
        lockersContainer.removeAllViews();
        noLockersText.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);

        for (LockerRow locker : rows) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, dp(8), 0, dp(8));

            TextView label = new TextView(this);
            label.setText("Locker " + locker.locker + " · " + locker.product
                    + (locker.table == null || locker.table.isEmpty() ? "" : " · Table " + locker.table));
            label.setTextColor(getResources().getColor(R.color.brandSlate));
            label.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            row.addView(label);

            TextView returnButton = new TextView(this);
            returnButton.setText("Mark returned");
            returnButton.setTextColor(getResources().getColor(R.color.brandAmber));
            returnButton.setPadding(dp(8), dp(4), dp(8), dp(4));
            returnButton.setBackgroundResource(android.R.drawable.list_selector_background);
            returnButton.setClickable(true);
            returnButton.setFocusable(true);
            // Each listener captures its own LockerRow, so the dialog acts on the row that was
            // tapped.
            returnButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { confirmReturnLocker(locker); }
            });
            row.addView(returnButton);

            lockersContainer.addView(row);
        }
    }

    /**
     * A cloud locker item counts as back when either of two local records is found, checked in
     * turn. The first is an unsynced locker_returns row. The second is the synced local order
     * item, matched through sync_state.cloud_id, with service_returned_at set.
     */
    private static boolean returnedHereAlready(SQLiteDatabase db, long cloudItemId) {
        // Same device, not yet synced.
        if (exists(db, "SELECT 1 FROM locker_returns lr JOIN sync_state s "
                + "ON s.local_table = 'locker_returns' AND s.local_id = lr.id "
                + "AND s.status IN ('pending', 'failed') "
                + "WHERE lr.cloud_order_item_id = ?", String.valueOf(cloudItemId))) {
            return true;
        }
        // The local copy of the synced order item is already marked returned.
        return exists(db, "SELECT 1 FROM order_items oi JOIN sync_state s "
                + "ON s.local_table = 'order_items' AND s.local_id = oi.id AND s.cloud_id = ? "
                + "WHERE oi.service_returned_at IS NOT NULL", String.valueOf(cloudItemId));
    }

    /**
     * True when the query yields at least one row; the cursor is closed even if moving it throws.
     */
    private static boolean exists(SQLiteDatabase db, String sql, String... args) {
        Cursor c = db.rawQuery(sql, args);
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    // Linen stock

    private void saveLinenStock() {
        // Blank, non-numeric or negative entries are saved as 0.
        int towels = parseIntOrZero(towelOpeningInput.getText().toString());
        int slippers = parseIntOrZero(slippersOpeningInput.getText().toString());
        int wrappers = parseIntOrZero(wrapperOpeningInput.getText().toString());
        // Saved under the business day, the same key renderToday reads back.
        String today = BusinessDay.today(this);

        SQLiteDatabase db = new CashierDbHelper(this).getWritableDatabase();
        CashierRepository.saveLinenOpeningStock(db, prefs.getLoggedInTenantId(), today,
                towels, slippers, wrappers, prefs.getLoggedInUserId());
        SyncManager.triggerBackgroundSync(getApplicationContext());

        // Drop focus from these boxes before re-rendering - renderToday() leaves fields
        // alone while one holds focus, deliberately, so a background 30s refresh never
        // wipes a count someone is mid-typing. An explicit save is the one time that's
        // wrong: the just-typed count has to win, not be skipped.
        towelOpeningInput.clearFocus();
        slippersOpeningInput.clearFocus();
        wrapperOpeningInput.clearFocus();

        Toast.makeText(this, "Saved today's linen count.", Toast.LENGTH_SHORT).show();
        refreshToday();
    }

    private static int parseIntOrZero(String text) {
        try {
            // Negative numbers clamp to 0. Text that is not an int, including blank or overflowing
            // values, throws NumberFormatException and gives 0.
            return Math.max(0, Integer.parseInt(text.trim()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // Mark returned

    private void confirmReturnLocker(final LockerRow locker) {
        // Nothing is written until the positive button is tapped; Cancel only closes the dialog.
        new Glyphs.Dialog(this)
                .setTitle("Mark returned")
                .setMessage("Locker " + locker.locker + " (" + locker.product
                        + ") is free again for another customer?")
                .setPositiveButton("Mark returned", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        SQLiteDatabase db = new CashierDbHelper(SaunaCheckinActivity.this).getWritableDatabase();
                        // A cloud row is marked by its cloud order item id and a local-only row by
                        // its local order item id; renderLockers sets exactly one of the two on
                        // each LockerRow.
                        if (locker.cloudItemId != null) {
                            CashierRepository.markCloudLockerReturned(
                                    db, prefs.getLoggedInTenantId(), locker.cloudItemId);
                        } else {
                            CashierRepository.markLockerReturned(
                                    db, prefs.getLoggedInTenantId(), locker.localItemId);
                        }
                        SyncManager.triggerBackgroundSync(getApplicationContext());
                        // Redraws the locker list and counts from the updated local data straight
                        // after the return is written.
                        refreshToday();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    // Helpers

    private static String formatTime(String sqlDateTime) {
        // A null time prints nothing, and text not in the stored form is shown unchanged. A stored
        // time part of 14:05:33 shows as 14:05.
        if (sqlDateTime == null) return "";
        try {
            return DISPLAY_TIME.format(SQL_DATETIME.parse(sqlDateTime));
        } catch (ParseException e) {
            return sqlDateTime;
        }
    }

    /**
     * Converts dp to pixels by screen density, truncating the result, so 8 dp at density 2.0 is 16
     * px.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    /**
     * Whole quantities print without a decimal, so 2.0 shows "2" while 1.5 stays "1.5".
     */
    private static String trimQty(double qty) {
        return qty == Math.floor(qty) ? String.valueOf((long) qty) : String.valueOf(qty);
    }
}
