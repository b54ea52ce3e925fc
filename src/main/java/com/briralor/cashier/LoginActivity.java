/*
 * Signs staff in against the users table in the local database and sends them to the home screen
 * that Permissions.homeActivityFor picks for their role. onCreate skips the form entirely when
 * Prefs already holds a user id. Otherwise it shows tenant branding, and each login tap starts a
 * background thread that first pulls reference data when the cloud is reachable and then checks
 * the credentials locally. attemptLogin writes the session into Prefs only on success, and the UI
 * thread then reads the role back from Prefs to choose the next activity.
 */
package com.briralor.cashier;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.briralor.cashier.db.CashierDbHelper;
import com.briralor.cashier.logic.PasswordVerifier;
import com.briralor.cashier.sync.ActivityLogger;
import com.briralor.cashier.sync.Prefs;
import com.briralor.cashier.sync.SyncManager;

/**
 * Tenant login. Authenticates against the local users table.
 *
 * Offline-first: if the cloud is reachable, reference data is pulled before
 * checking the credentials. Otherwise the app falls back to whatever was
 * last synced on this device.
 */
public class LoginActivity extends Activity {

    private Prefs prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new Prefs(this);

        // Already logged in → skip login
        if (prefs.getLoggedInUserId() != -1) {
            startActivity(new Intent(this, Permissions.homeActivityFor(prefs.getLoggedInUserRole())));
            // Finishing removes the login screen from the back stack.
            finish();
            return;
        }

        setContentView(R.layout.activity_login);
        // No action bar on the login screen.
        if (getActionBar() != null) getActionBar().hide();

        EditText usernameInput = findViewById(R.id.usernameInput);
        EditText passwordInput = findViewById(R.id.passwordInput);
        TextView errorText     = findViewById(R.id.errorText);
        TextView subtitleText  = findViewById(R.id.subtitleText);
        ImageView tenantLogo   = findViewById(R.id.tenantLogo);
        Button loginButton     = findViewById(R.id.loginButton);

        loadTenantBranding(subtitleText, tenantLogo);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The username is trimmed, but the password is kept verbatim, so its spaces count.
                final String username = usernameInput.getText().toString().trim();
                String password = passwordInput.getText().toString();

                if (username.isEmpty() || password.isEmpty()) {
                    errorText.setText("Enter a username and password.");
                    return;
                }
                errorText.setText("");
                // Disabling the button prevents a second login thread from starting; the UI-thread
                // callback re-enables it whatever the outcome.
                loginButton.setEnabled(false);

                new Thread(new Runnable() {
                    @Override public void run() {
                        // 1. Refresh reference data from the cloud if we can.
                        if (SyncManager.isCloudReachable(LoginActivity.this)) {
                            // The pull runs before the credential check, so a user added or
                            // deactivated in the cloud is seen at this login when the cloud is
                            // reachable.
                            SQLiteDatabase db = new CashierDbHelper(LoginActivity.this).getWritableDatabase();
                            SyncManager.pullReferenceData(LoginActivity.this, db);
                        }
                        // 2. Try login against whatever's local
                        final String msg = attemptLogin(username, password);

                        // 3. Show the result on the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override public void run() {
                                loginButton.setEnabled(true);
                                if (msg != null) {
                                    errorText.setText(msg);
                                } else {
                                    // The role comes from Prefs, which attemptLogin filled in on
                                    // success.
                                    startActivity(new Intent(LoginActivity.this,
                                            Permissions.homeActivityFor(prefs.getLoggedInUserRole())));
                                    finish();
                                }
                            }
                        });
                    }
                }).start();
            }
        });
    }

    private void loadTenantBranding(TextView subtitleText, ImageView tenantLogo) {
        // Only the first tenant row is used; with no rows, the layout's own subtitle and logo
        // settings stay as they are.
        Cursor c = new CashierDbHelper(this).getReadableDatabase().rawQuery(
                "SELECT name, logo_local_path FROM tenants LIMIT 1", null);
        try {
            if (!c.moveToFirst()) return;
            String name = c.getString(0);
            String logoPath = c.getString(1);
            if (name != null) subtitleText.setText(name + " staff login");
            if (logoPath != null) {
                // decodeFile returns null for a missing or unreadable file, and the logo's
                // visibility is changed only when a bitmap decodes.
                Bitmap b = BitmapFactory.decodeFile(logoPath);
                if (b != null) { tenantLogo.setImageBitmap(b); tenantLogo.setVisibility(View.VISIBLE); }
            }
        } finally { c.close(); }
    }

    // Returns null on success (and persists the session), or a user-facing
    // error message on failure.
    private String attemptLogin(String username, String password) {
        SQLiteDatabase db = new CashierDbHelper(this).getReadableDatabase();
        // COLLATE NOCASE makes the username match case-insensitive, and inactive users are
        // filtered out, so they fail exactly like unknown names.
        Cursor c = db.rawQuery(
                "SELECT id, tenant_id, name, password_hash, role " +
                "FROM users WHERE username = ? COLLATE NOCASE AND is_active = 1",
                new String[]{ username });
        try {
            if (!c.moveToFirst()) {
                ActivityLogger.logAs(null, "login_failed",
                        "Unknown or inactive username (Stratum app)",
                        "failure", null, null, null, username);
                // Both failure paths return the same text, so the message never reveals whether
                // the username or the password was wrong.
                return "Invalid username or password.";
            }
            long userId = c.getLong(0);
            long tenantId = c.getLong(1);
            String name = c.getString(2);
            String storedHash = c.getString(3);
            String role = c.getString(4);

            if (!PasswordVerifier.verify(password, storedHash)) {
                ActivityLogger.logAs(null, "login_failed",
                        "Wrong password (Stratum app)",
                        "failure", userId, name, role, username);
                return "Invalid username or password.";
            }

            // Storing the session here is what lets onCreate skip the form on later launches.
            prefs.setLoggedIn(userId, tenantId, name, role);
            ActivityLogger.log(null, "login",
                    "Signed in with password on the Stratum app");
            return null;
        } finally {
            c.close();
        }
    }
}
