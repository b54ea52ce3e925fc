package com.briralor.cashier;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.briralor.cashier.db.CashierDbHelper;
import com.briralor.cashier.db.CashierRepository;
import com.briralor.cashier.sync.Prefs;
import com.briralor.cashier.sync.SyncManager;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Money customers keep on account: the balances held by the hub, and deposits into them. The
 * balance is spent at close as payment mode "account" (CloseTabActivity). Online only: the hub
 * holds the accounts, so nothing here is queued.
 */
public class CustomerAccountsActivity extends SidebarActivity {

    private final ScreenViews views = new ScreenViews(this);
    private Prefs prefs;
    private TextView statusText;
    private LinearLayout container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new Prefs(this);
        if (!ScreenGate.admits(this, prefs, Permissions::canAccessTabs)) return;
        setContentView(R.layout.activity_customer_accounts);

        statusText = findViewById(R.id.accountsStatus);
        container = findViewById(R.id.accountsContainer);
        findViewById(R.id.accountsRefreshButton).setOnClickListener(v -> load());
        findViewById(R.id.accountsDepositButton).setOnClickListener(v ->
                CustomerDialogs.showPicker(this, prefs, this::showDeposit));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs after an early return in onCreate; the views are null then.
        if (statusText != null) load();
    }

    private void load() {
        statusText.setText("Loading...");
        new Thread(() -> {
            SyncManager.ReportResult r = SyncManager.hubGet(this, "hub_accounts.php", "");
            runOnUiThread(() -> {
                if (isFinishing()) return;
                container.removeAllViews();
                if (!r.ok) {
                    statusText.setText(r.error + " Customer accounts need a connection.");
                    return;
                }
                JSONArray accounts = r.data.optJSONArray("accounts");
                int count = accounts != null ? accounts.length() : 0;
                double total = 0;
                for (int i = 0; i < count; i++) {
                    JSONObject a = accounts.optJSONObject(i);
                    if (a == null) continue;
                    total += a.optDouble("balance", 0);
                    container.addView(accountRow(a));
                }
                statusText.setText(count == 0
                        ? "No customer has money on account yet."
                        : count + " account" + (count == 1 ? "" : "s") + " · "
                        + Money.format(this, total) + " on account");
            });
        }).start();
    }

    private LinearLayout accountRow(JSONObject a) {
        LinearLayout row = new LinearLayout(this);
        row.setPadding(0, views.dp(8), 0, views.dp(8));
        String name = a.isNull("name") ? "" : a.optString("name");
        String phone = a.isNull("phone") ? "" : a.optString("phone");
        String who = !name.isEmpty() ? name : (!phone.isEmpty() ? phone : "Customer #" + a.optLong("customer_id"));
        if (!name.isEmpty() && !phone.isEmpty()) who += "  ·  " + phone;
        row.addView(views.text(who, 15, false, getResources().getColor(R.color.brandSlate)),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        row.addView(views.text(Money.format(this, a.optDouble("balance", 0)), 15, false,
                getResources().getColor(R.color.brandSlate)));
        return row;
    }

    /** Deposit form for a picked customer; the hub knows the customer only by its cloud id. */
    private void showDeposit(CashierRepository.CustomerRow customer) {
        Long cloudId = null;
        Cursor c = new CashierDbHelper(this).getReadableDatabase().rawQuery(
                "SELECT cloud_id FROM sync_state WHERE local_table = 'customers' AND local_id = ?"
                        + " AND status = 'synced'",
                new String[]{String.valueOf(customer.id)});
        try {
            if (c.moveToFirst() && !c.isNull(0)) cloudId = c.getLong(0);
        } finally {
            c.close();
        }
        if (cloudId == null) {
            SyncManager.triggerBackgroundSync(getApplicationContext());
            new Glyphs.Dialog(this)
                    .setTitle("Not synced yet")
                    .setMessage(customer.displayName() + " hasn't reached the cloud yet. Try again "
                            + "in a moment, once it has synced.")
                    .setPositiveButton("OK", null)
                    .show();
            return;
        }

        String[][] modesAndLabels = ClosedTabsActivity.counterModes(this);
        String[] modes = modesAndLabels[0];
        String[] labels = modesAndLabels[1];
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(views.dp(20), views.dp(8), views.dp(20), views.dp(8));
        final EditText amount = new EditText(this);
        amount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        amount.setHint("Amount deposited");
        form.addView(amount);
        final Spinner mode = new Spinner(this);
        mode.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, labels));
        form.addView(mode);
        final EditText reference = new EditText(this);
        reference.setHint("Reference (optional)");
        form.addView(reference);

        final long customerCloudId = cloudId;
        AlertDialog dialog = new Glyphs.Dialog(this)
                .setTitle("Deposit  ·  " + customer.displayName())
                .setView(form)
                .setPositiveButton("Record deposit", null)
                .setNegativeButton("Cancel", null)
                .create();
        // Replaced after show, so a failed check keeps the form open.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(v -> {
                    double amt;
                    try { amt = Double.parseDouble(amount.getText().toString().trim()); }
                    catch (NumberFormatException e) { amt = 0; }
                    if (amt <= 0) {
                        Toast.makeText(this, "Enter the amount deposited.", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Disabled so a second press cannot post again while the hub call runs.
                    v.setEnabled(false);
                    deposit(customerCloudId, amt, modes[mode.getSelectedItemPosition()],
                            reference.getText().toString().trim(), dialog);
                }));
        dialog.show();
    }

    private void deposit(long customerCloudId, double amount, String mode, String reference,
                         AlertDialog dialog) {
        new Thread(() -> {
            JSONObject body = new JSONObject();
            try {
                body.put("action", "deposit");
                body.put("customer_id", customerCloudId);
                body.put("amount", amount);
                body.put("mode", mode);
                body.put("reference", reference);
                body.put("performed_by", prefs.getLoggedInUserId());
                // A new random client_ref on each press, as for credit payments.
                body.put("client_ref", UUID.randomUUID().toString());
            } catch (JSONException ignored) {}
            SyncManager.ReportResult r = SyncManager.hubPost(this, "hub_accounts.php", body);
            runOnUiThread(() -> {
                if (isFinishing()) return;
                if (r.ok) {
                    dialog.dismiss();
                    Toast.makeText(this, "Deposited " + Money.format(this, amount) + " - on account "
                                    + Money.format(this, r.data.optDouble("balance", 0)) + ".",
                            Toast.LENGTH_LONG).show();
                    load();
                } else {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    new Glyphs.Dialog(this)
                            .setTitle("Not recorded")
                            .setMessage(r.error != null ? r.error : "Try again.")
                            .setPositiveButton("OK", null)
                            .show();
                }
            });
        }).start();
    }
}
