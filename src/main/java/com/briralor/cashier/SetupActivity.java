/*
 * Pairs a fresh tablet with a cloud backend. The operator picks a preset or custom server and
 * enters a business code and a five-digit pairing code; doConnect checks these before a worker
 * thread calls SyncManager.pairDevice. On success, the returned secret is saved with the URL and
 * slug, and reference data is pulled into the local database. Setup is marked complete and login
 * opened only when that pull succeeds. Every status message is posted back to the UI thread, and a
 * device already set up skips this screen.
 */
package com.briralor.cashier;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.briralor.cashier.db.CashierDbHelper;
import com.briralor.cashier.sync.Prefs;
import com.briralor.cashier.sync.SyncManager;

/**
 * Initial setup activity for connecting the tablet to a specific business.
 * <p>
 * Collects the cloud server URL, business slug (code), and a 5-digit pairing code.
 * Once connected and reference data is pulled, it marks the device as set up
 * and transitions to the login screen.
 * </p>
 */
public class SetupActivity extends Activity {

    // The two preset backends, chosen by the server radio buttons;
    // any other choice reveals the URL field for a custom server.
    static final String LIVE_URL = "https://cloud-live.example";
    static final String UAT_URL = "https://cloud-test.example";

    private Prefs prefs;

    /**
     * Looked up once in onCreate and read again on every connect attempt.
     */
    private EditText tenantSlugInput;
    private EditText pairingCodeInput;
    private EditText cloudUrlInput;
    /**
     * One line of feedback, reused for validation errors, progress and pairing failures.
     */
    private TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new Prefs(this);

        // If already set up, skip straight to login.
        if (prefs.isSetupComplete()) {
            // finish keeps setup off the back stack, so Back from login does not return here.
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_setup);

        // Setup is the very first screen (before any login), so hide the
        // action bar.
        if (getActionBar() != null) getActionBar().hide();

        cloudUrlInput = findViewById(R.id.cloudUrlInput);
        tenantSlugInput = findViewById(R.id.tenantSlugInput);
        pairingCodeInput = findViewById(R.id.pairingCodeInput);
        statusText = findViewById(R.id.statusText);

        Button connectButton = findViewById(R.id.connectButton);
        android.widget.RadioGroup serverGroup = findViewById(R.id.serverGroup);
        // This listener handles later radio changes; it does not fire for the selection the layout
        // starts with, which is why the explicit call follows.
        serverGroup.setOnCheckedChangeListener((g, id) -> applyServerChoice(id));
        // Apply the initial selection to the URL field.
        applyServerChoice(serverGroup.getCheckedRadioButtonId());

        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { doConnect(); }
        });
    }

    /** Keeps the cloud-URL field in sync with the server radio selection. */
    private void applyServerChoice(int checkedId) {
        // The preset buttons hide the field but still fill it, because doConnect always reads the
        // URL from the field.
        if (checkedId == R.id.serverLive) {
            cloudUrlInput.setText(LIVE_URL);
            cloudUrlInput.setVisibility(View.GONE);
        } else if (checkedId == R.id.serverUat) {
            cloudUrlInput.setText(UAT_URL);
            cloudUrlInput.setVisibility(View.GONE);
        } else {
            // A preset URL still filling the box -> start blank so the
            // operator types their own.
            String cur = cloudUrlInput.getText().toString();
            // Only an exact preset URL is cleared, so a custom URL typed earlier survives
            // switching to a preset and back.
            if (LIVE_URL.equals(cur) || UAT_URL.equals(cur)) cloudUrlInput.setText("");
            cloudUrlInput.setVisibility(View.VISIBLE);
            cloudUrlInput.requestFocus();
        }
    }

    /**
     * Pairs the tablet with the cloud backend and downloads staff/menu data.
     */
    private void doConnect() {
        // Trimmed, then one trailing slash removed, so host/ and host are saved the same way.
        final String cloudUrl = stripTrailingSlash(cloudUrlInput.getText().toString().trim());
        final String slug = tenantSlugInput.getText().toString().trim();
        final String pairingCode = pairingCodeInput.getText().toString().trim();

        if (cloudUrl.isEmpty() || slug.isEmpty() || pairingCode.isEmpty()) {
            statusText.setText("All three fields are required.");
            return;
        }
        // matches needs the whole string to be exactly five digits, so 1234 and 123456 are both
        // rejected.
        if (!pairingCode.matches("\\d{5}")) {
            statusText.setText("Pairing code should be the 5 digits shown on Business Settings.");
            return;
        }

        statusText.setText("Pairing...");

        // Network calls must run off the main thread in Android.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Blocking network call on the worker thread; a failed pairing shows
                // pairResult.error and stops before anything is saved.
                final SyncManager.PairResult pairResult = SyncManager.pairDevice(cloudUrl, slug, pairingCode);
                if (!pairResult.ok) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() { statusText.setText(pairResult.error); }
                    });
                    return;
                }

                // Save the credentials before pulling data.
                prefs.saveConnectionDetails(cloudUrl, slug, pairResult.secret);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() { statusText.setText("Paired. Downloading staff and menu..."); }
                });

                // The helper is created on the worker thread, and its writable database is passed
                // straight into the pull.
                SQLiteDatabase db = new CashierDbHelper(SetupActivity.this).getWritableDatabase();
                final boolean pulled = SyncManager.pullReferenceData(SetupActivity.this, db);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Setup is marked complete only after a successful pull; on failure the
                        // saved credentials remain, but markSetupComplete was not called, so
                        // onCreate shows this form again.
                        if (pulled) {
                            prefs.markSetupComplete();
                            statusText.setText("Connected. Staff and menu downloaded.");
                            startActivity(new Intent(SetupActivity.this, LoginActivity.class));
                            finish();
                        } else {
                            statusText.setText("Paired, but couldn't download staff/menu - "
                                    + "check your connection and try again.");
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Removes a trailing slash so URLs are consistently formatted.
     */
    private static String stripTrailingSlash(String s) {
        // Removes at most one slash; an empty string passes through unchanged and is then rejected
        // by the empty-field check.
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }
}
