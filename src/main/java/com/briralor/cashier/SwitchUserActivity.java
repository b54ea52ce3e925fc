package com.briralor.cashier;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briralor.cashier.db.CashierDbHelper;
import com.briralor.cashier.logic.PasswordVerifier;
import com.briralor.cashier.sync.ActivityLogger;
import com.briralor.cashier.sync.Prefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fast-switch another user in on this tablet, rather than doing a full logout/login
 * with a password every time.
 *
 * A colleague picks their tile and types their own 4-digit PIN; a wrong try clears the
 * entry and stays on the PIN pad. Directors and masseuses aren't shown here at all; they
 * use password login instead.
 */
public class SwitchUserActivity extends Activity {

    /** Consecutive wrong PINs before a lockout kicks in. Tracked on the device only. */
    private static final int MAX_ATTEMPTS = 5;
    /**
     * Lock length in milliseconds: 30 000 ms is 30 seconds from the failure that reached
     * MAX_ATTEMPTS.
     */
    private static final long LOCKOUT_MS = 30_000L;

    private Prefs prefs;
    private LinearLayout userGridSection;
    private LinearLayout pinPadSection;
    private TextView pinUserName;
    private TextView pinError;
    private final View[] pinDots = new View[4];
    private final StringBuilder pin = new StringBuilder();
    private UserTileAdapter.Item selectedUser;
    // userId -> {failed count, lockedUntilMillis}. Kept in memory for the whole process, so
    // leaving and reopening this screen keeps a lock; it is lost on a full app restart.
    private static final Map<Long, long[]> attempts = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new Prefs(this);
        setContentView(R.layout.activity_switch_user);
        if (getActionBar() != null) getActionBar().setDisplayHomeAsUpEnabled(true);

        userGridSection = findViewById(R.id.userGridSection);
        pinPadSection = findViewById(R.id.pinPadSection);
        pinUserName = findViewById(R.id.pinUserName);
        pinError = findViewById(R.id.pinError);
        pinDots[0] = findViewById(R.id.pinDot0);
        pinDots[1] = findViewById(R.id.pinDot1);
        pinDots[2] = findViewById(R.id.pinDot2);
        pinDots[3] = findViewById(R.id.pinDot3);

        GridView userGrid = findViewById(R.id.userGrid);
        List<UserTileAdapter.Item> users = loadUsers();
        userGrid.setAdapter(new UserTileAdapter(this, users));
        userGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent,
                                               View view, int position, long id) {
                showPinPad(users.get(position));
            }
        });

        wireDigit(R.id.pinDigit1, "1");
        wireDigit(R.id.pinDigit2, "2");
        wireDigit(R.id.pinDigit3, "3");
        wireDigit(R.id.pinDigit4, "4");
        wireDigit(R.id.pinDigit5, "5");
        wireDigit(R.id.pinDigit6, "6");
        wireDigit(R.id.pinDigit7, "7");
        wireDigit(R.id.pinDigit8, "8");
        wireDigit(R.id.pinDigit9, "9");
        wireDigit(R.id.pinDigit0, "0");
        findViewById(R.id.pinClear).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { pin.setLength(0); renderDots(); }
        });
        findViewById(R.id.pinBack).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (pin.length() > 0) pin.setLength(pin.length() - 1);
                renderDots();
            }
        });
        findViewById(R.id.pinCancelLink).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { showUserGrid(); }
        });
        findViewById(R.id.usePasswordLink).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Logged before clearLogin(), while the leaving user is still the session user.
                ActivityLogger.log(null, "logout",
                        "Signed out on the Stratum app (to sign in with a password)");
                // The session is cleared before LoginActivity starts, so the new task opens with
                // nobody signed in.
                prefs.clearLogin();
                Intent i = new Intent(SwitchUserActivity.this, LoginActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                finish();
            }
        });
    }

    @Override public boolean onNavigateUp() { finish(); return true; }

    private void wireDigit(int viewId, final String digit) {
        findViewById(viewId).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { onDigit(digit); }
        });
    }

    /** Active staff of the current tenant, excluding directors and masseuses. */
    private List<UserTileAdapter.Item> loadUsers() {
        List<UserTileAdapter.Item> users = new ArrayList<>();
        SQLiteDatabase db = new CashierDbHelper(this).getReadableDatabase();
        // The tenant id is passed as a bound argument; the role filter keeps directors and
        // masseuses off the grid, so they can't be chosen here.
        Cursor c = db.rawQuery(
                "SELECT id, name, role, pin_hash FROM users"
                        + " WHERE tenant_id = ? AND is_active = 1"
                        + " AND role NOT IN ('director', 'masseuse')"
                        + " ORDER BY name",
                new String[]{ String.valueOf(prefs.getLoggedInTenantId()) });
        try {
            while (c.moveToNext()) {
                UserTileAdapter.Item item = new UserTileAdapter.Item();
                item.id = c.getLong(0);
                item.name = c.getString(1);
                item.role = c.getString(2);
                item.pinHash = c.getString(3);
                users.add(item);
            }
        } finally {
            // Closed in finally so the cursor is released even if a row read throws.
            c.close();
        }
        return users;
    }

    private void showPinPad(UserTileAdapter.Item user) {
        selectedUser = user;
        // Each tile pick starts from an empty entry, so digits typed for one user never carry over
        // to another.
        pin.setLength(0);
        renderDots();
        pinUserName.setText(user.name);
        pinError.setText((user.pinHash == null || user.pinHash.isEmpty())
                ? "No PIN set for this user yet - ask a supervisor, or use password instead." : "");
        userGridSection.setVisibility(View.GONE);
        pinPadSection.setVisibility(View.VISIBLE);
    }

    private void showUserGrid() {
        // Cancelling drops any partly typed PIN; the lock counters are kept.
        pin.setLength(0);
        pinPadSection.setVisibility(View.GONE);
        userGridSection.setVisibility(View.VISIBLE);
    }

    private void onDigit(String digit) {
        if (pin.length() >= 4) return;
        pin.append(digit);
        renderDots();
        // Verification fires on the fourth digit by itself; there is no enter key, and the check above
        // drops any fifth tap until the entry is cleared.
        if (pin.length() == 4) {
            verifyPin();
        }
    }

    private void renderDots() {
        for (int i = 0; i < pinDots.length; i++) {
            // Dots fill left to right; a filled dot stands for each digit held in pin.
            pinDots[i].setBackgroundResource(i < pin.length()
                    ? R.drawable.pin_dot_filled : R.drawable.pin_dot_empty);
        }
    }

    private void verifyPin() {
        long userId = selectedUser.id;
        // Counters are kept per user, so a lock on one colleague does not block picking another
        // tile.
        long[] attempt = attempts.get(userId);
        if (attempt == null) attempt = new long[]{ 0, 0 };

        // 0: fail count, 1: lockedUntil epoch millis (0 = not locked)
        if (attempt[1] > System.currentTimeMillis()) {
            pinError.setText("Too many attempts. Try again in a few seconds.");
            pin.setLength(0);
            renderDots();
            return;
        }

        // A user with no PIN hash still reaches this check once four digits are typed; the hint
        // set in showPinPad is then replaced by the wrong-PIN message.
        if (PasswordVerifier.verify(pin.toString(), selectedUser.pinHash)) {
            // A correct PIN drops the user's entry entirely, so earlier failures never carry over
            // into a later lock.
            attempts.remove(userId);
            // getLoggedInUserName() is read before setLoggedIn() below swaps the session
            // over to the new user.
            String previousName = prefs.getLoggedInUserName();
            // The tenant is carried over from the current session; only users of that tenant are
            // listed, so the switch never changes tenant.
            prefs.setLoggedIn(selectedUser.id, prefs.getLoggedInTenantId(),
                    selectedUser.name, selectedUser.role);
            ActivityLogger.log(null, "user_switch", "Switched in by PIN on the Stratum app, taking over from "
                    + (previousName != null ? previousName : "nobody"));
            // Clearing the task stops Back from returning to this PIN pad or to the previous
            // user's screens after the switch.
            Intent i = new Intent(this, Permissions.homeActivityFor(selectedUser.role));
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            finish();
            return;
        }

        // A wrong PIN adds one to the count; on the fifth the user is locked for 30 s and the
        // count restarts at 0, so after the lock ends another five tries are needed before the
        // next lock. With MAX_ATTEMPTS = 5, failures 1 to 4 only show an error.
        attempt[0] += 1;
        if (attempt[0] >= MAX_ATTEMPTS) {
            attempt[1] = System.currentTimeMillis() + LOCKOUT_MS;
            attempt[0] = 0;
        }
        attempts.put(userId, attempt);

        // Logged as the user being switched to, so a string of failures here is
        // attributable to that person's name.
        ActivityLogger.logAs(null, "user_switch_failed",
                "Incorrect PIN while trying to switch to " + selectedUser.name + " on the Stratum app",
                "failure", selectedUser.id, selectedUser.name, selectedUser.role, null);

        pinError.setText("Incorrect PIN.");
        pin.setLength(0);
        renderDots();
    }
}
