/*
 * Builds a scrollable licence screen in code and keeps its text in step with LicenseManager. Its
 * three buttons start an online refresh on a background thread, open a typed-code dialog, or check
 * camera permission and then launch a ZXing scan whose result comes back through onActivityResult.
 * Each of these refresh attempts ends in showResult, which re-renders the status before writing
 * the outcome line. render asks LicenseManager for a fresh status on every call, so the screen
 * reflects whatever the last refresh stored. showBlocked and open are static ways to start this
 * activity from another context.
 */
package com.briralor.cashier;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.briralor.cashier.logic.LicenseCore;
import com.briralor.cashier.sync.ActivityLogger;
import com.briralor.cashier.sync.LicenseManager;

/**
 * Shows the licence status and offers three ways to refresh it:
 *   - check with the server now (online)
 *   - scan an unlock QR code
 *   - type an unlock code
 */
public class LicenseActivity extends Activity {

    /**
     * Request code for the camera permission prompt; onRequestPermissionsResult ignores results
     * carrying any other code.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 611;

    /**
     * Headline, explanatory detail, and the outcome of the last refresh attempt; all three are
     * created in onCreate before render or showResult write to them.
     */
    private TextView stateText, detailText, resultText;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Stratum licence");
        if (getActionBar() != null) getActionBar().setDisplayHomeAsUpEnabled(true);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(24), dp(24), dp(24), dp(24));
        root.setBackgroundColor(getResources().getColor(R.color.brandBg));

        stateText = new TextView(this);
        stateText.setTextSize(22);
        stateText.setTypeface(null, Typeface.BOLD);
        root.addView(stateText);

        detailText = new TextView(this);
        detailText.setTextSize(15);
        detailText.setTextColor(getResources().getColor(R.color.brandSlate));
        detailText.setPadding(0, dp(8), 0, dp(16));
        root.addView(detailText);

        root.addView(button("\u27F3 Check licence now (online)", v -> checkNow()));

        TextView offline = new TextView(this);
        offline.setText("No internet? Ask Stratum for an unlock QR code or a short code:");
        offline.setTextColor(getResources().getColor(R.color.brandSubtitle));
        offline.setPadding(0, dp(18), 0, dp(6));
        root.addView(offline);

        root.addView(button("\uD83D\uDCF7 Scan unlock QR", v -> requestCameraThenScan()));
        root.addView(button("\u2328 Enter unlock code", v -> enterCode()));

        resultText = new TextView(this);
        resultText.setTextSize(14);
        resultText.setPadding(0, dp(16), 0, 0);
        root.addView(resultText);

        // The column sits inside a ScrollView so the buttons and long detail text stay reachable
        // on short screens.
        android.widget.ScrollView scroll = new android.widget.ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);
        // Must run after the views above exist, because render writes straight into stateText and
        // detailText.
        render();
    }

    /**
     * The Up arrow enabled in onCreate just finishes this activity, returning to whatever screen
     * started it.
     */
    @Override public boolean onNavigateUp() { finish(); return true; }

    // ── UI state ──────────────────────────────────────────────────────────
    private void render() {
        LicenseCore.Status s = LicenseManager.status(this);
        String title; int color;
        // NONE and ACTIVE both read as fine; the default branch catches every state not listed,
        // including CLOCK_TAMPERED.
        switch (s.state) {
            case NONE:     title = "\u2713 Licence OK";                          color = 0xFF2E8B57; break;
            case ACTIVE:   title = "\u2713 Licence active";                      color = 0xFF2E8B57; break;
            case REMINDER: title = "\u23F3 Licence ending soon";                 color = 0xFFB8860B; break;
            case GRACE:    title = "\u26A0 Licence expired - grace period";      color = 0xFFC0661C; break;
            case LOCKED:   title = "\uD83D\uDD12 Licence expired - sales paused"; color = 0xFFB02A37; break;
            default:       title = "\uD83D\uDD12 Date & time are wrong - sales paused"; color = 0xFFB02A37;
        }
        stateText.setText(title);
        stateText.setTextColor(color);

        // describe may return null, in which case the detail begins directly with the paid-up
        // line.
        String d = LicenseManager.describe(s);
        // paidUntil is a yyyy-MM-dd string reformatted by prettyDate; a null date gets its own
        // sentence instead.
        String paidLine = s.paidUntil != null
                ? ("Paid up to " + prettyDate(s.paidUntil) + ".")
                : "No licence date set for this business.";
        detailText.setText((d != null ? d + "\n\n" : "") + paidLine
                + "\n\nWhen sales are paused, open tabs can still be paid and closed,"
                + " and reports and syncing keep working.");
    }

    private void checkNow() {
        resultText.setText("Checking...");
        resultText.setTextColor(getResources().getColor(R.color.brandSubtitle));
        // The network call runs off the UI thread, and the result is posted back with
        // runOnUiThread because views may only be changed on the main thread.
        new Thread(() -> {
            String err = LicenseManager.refreshOnline(this);
            // refreshOnline's return value is treated as an error message, with null meaning
            // success.
            runOnUiThread(() -> showResult(err, "Licence updated from the server."));
        }).start();
    }

    private void enterCode() {
        EditText input = new EditText(this);
        // The hint only suggests the layout; the typed text goes to unlockWithCode exactly as
        // entered, untrimmed.
        input.setHint("XXXX-XXXX-XXXX");
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setGravity(Gravity.CENTER);
        input.setTextSize(22);
        LinearLayout wrap = new LinearLayout(this);
        wrap.setPadding(dp(20), dp(8), dp(20), 0);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the field spans the dialog width.
        wrap.addView(input, new LinearLayout.LayoutParams(-1, -2));
        // Unlock passes the typed text to LicenseManager.unlockWithCode and shows its result;
        // Cancel has a null listener and just closes the dialog.
        new Glyphs.Dialog(this)
                .setTitle("Enter unlock code")
                .setView(wrap)
                .setPositiveButton("Unlock", (d, w) ->
                        showResult(LicenseManager.unlockWithCode(this, input.getText().toString()),
                                "Unlocked."))
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void requestCameraThenScan() {
        // Runtime permissions exist only from API 23; on older devices the install-time grant is
        // enough and the scan starts directly.
        if (Build.VERSION.SDK_INT >= 23
                && checkSelfPermission(Manifest.permission.CAMERA)
                   != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            // Stops here; scanning resumes from onRequestPermissionsResult once the user grants
            // access.
            return;
        }
        // The integrator launches the scanner activity; the scanned text arrives later in
        // onActivityResult.
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setBeepEnabled(true);
        integrator.setOrientationLocked(false);
        integrator.setPrompt("Scan the licence QR code from Stratum");
        integrator.initiateScan();
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                     int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CAMERA_PERMISSION) return;
        // An empty grantResults array, as when the prompt is interrupted, is treated like a
        // denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Calling back in is safe: permission is now granted, so the check falls through and
            // the scan starts.
            requestCameraThenScan();
        } else {
            Toast.makeText(this, "Camera permission is needed to scan - type the code instead.",
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult returns null for results not started by the integrator; those, and
        // cancelled scans with null contents, go to the superclass instead.
        IntentResult scan = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scan != null && scan.getContents() != null) {
            String err = LicenseManager.acceptToken(this, scan.getContents(), null);
            if (err == null) {
                // Logged only when the token was accepted.
                ActivityLogger.log(null, "license_unlocked",
                        "Licence updated from a QR code (Stratum app)");
            }
            showResult(err, "Licence updated from the QR code.");
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void showResult(String err, String okMessage) {
        // Renders first so the headline shows the new state even when the attempt failed.
        render();
        if (err == null) {
            // A successful refresh can still leave sales blocked; blocksSales then both appends
            // the reason and switches the line to the error colour used below.
            LicenseCore.Status s = LicenseManager.status(this);
            resultText.setText(okMessage + (s.blocksSales()
                    ? " Sales are still paused - " + LicenseManager.describe(s) : ""));
            resultText.setTextColor(s.blocksSales() ? 0xFFB02A37 : 0xFF2E8B57);
        } else {
            resultText.setText(err);
            resultText.setTextColor(0xFFB02A37);
        }
    }

    // ── helpers ───────────────────────────────────────────────────────────
    /** Dialog shown when sales are paused (licence lapsed / clock tampered). */
    public static void showBlocked(Activity activity) {
        // Reads the status itself, so callers need not pass it; only CLOCK_TAMPERED gets the
        // date-and-time title, and any other state gets the sales-paused title.
        LicenseCore.Status s = LicenseManager.status(activity);
        new Glyphs.Dialog(activity)
                .setTitle(s.state == LicenseCore.State.CLOCK_TAMPERED
                        ? "Check the date & time" : "\uD83D\uDD12 Sales paused")
                .setMessage(LicenseManager.describe(s) + "\n\n"
                        + "Open tabs can still be paid and closed.")
                .setPositiveButton("Unlock\u2026",
                        (d, w) -> activity.startActivity(new Intent(activity, LicenseActivity.class)))
                .setNegativeButton("OK", null)
                .show();
    }

    public static void open(Context context) {
        context.startActivity(new Intent(context, LicenseActivity.class));
    }

    /**
     * Builds a full-width pill button with an 8dp gap below, keeping the label's case as written.
     */
    private Button button(String label, android.view.View.OnClickListener listener) {
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextColor(0xFFFFFFFF);
        b.setBackgroundResource(R.drawable.button_pill_slate);
        b.setOnClickListener(listener);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = dp(8);
        b.setLayoutParams(lp);
        return b;
    }

    /**
     * Parses yyyy-MM-dd and reprints it as day without a leading zero, English month abbreviation
     * and year; input that fails to parse is returned unchanged.
     */
    private static String prettyDate(String ymd) {
        try {
            java.text.SimpleDateFormat in = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
            java.text.SimpleDateFormat out = new java.text.SimpleDateFormat("d MMM yyyy", java.util.Locale.US);
            return out.format(in.parse(ymd));
        } catch (Exception e) { return ymd; }
    }

    /**
     * Converts dp to pixels; at density 2.0, dp(24) gives 48, and the cast truncates any fraction.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density); }
}
