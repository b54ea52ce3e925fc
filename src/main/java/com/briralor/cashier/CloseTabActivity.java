package com.briralor.cashier;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.briralor.cashier.db.CashierDbHelper;
import com.briralor.cashier.db.CashierRepository;
import com.briralor.cashier.sync.ActivityLogger;
import com.briralor.cashier.sync.Prefs;
import com.briralor.cashier.sync.SyncManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Closes a tab - the moment of payment. Staff pick how it was paid and enter the
 * amount received. When cash is given over for more than the bill, the change is
 * worked out for them. If the customer is on credit instead, they tick the debt
 * box and no payment is taken now.
 */
public class CloseTabActivity extends Activity {

    /** Internal values stored on the tab, and display labels. */
    private static final String[] MODE_VALUES = {"cash", "momo", "airtel", "mpesa", "card"};
    private static final String[] MODE_LABELS = {"Cash", "MTN MoMo", "Airtel Money", "M-Pesa", "Card"};

    /** Modes that take a transaction reference. */
    private static final List<String> MODES_NEEDING_REFERENCE = Arrays.asList("momo", "airtel", "mpesa", "card");
    /** Of those, the modes where the reference may be left blank. */
    private static final List<String> REFERENCE_OPTIONAL = Arrays.asList("momo", "airtel");

    private long tabId;
    private double totalAmount;
    private double itemsSubtotal;   // the bill before rider cost and discount - the discount amount can't exceed it
    private double riderCost;
    private String discountType;    // 'percent'|'amount', null when no discount
    private String openedAt;        // when the tab was opened, "yyyy-MM-dd HH:mm:ss"
    private String mode = "cash";
    private Prefs prefs;

    /** The day to book the sale on; null means today. */
    private Calendar recordOn;
    private Button recordOnButton;

    private EditText amountPaidInput;
    private EditText referenceInput;
    private LinearLayout quickCashContainer;
    private TextView changeText;
    private TextView amountLabel;

    // Payment-mode tiles, one per mode this outlet offers.
    // modeTiles/availableModes run in parallel.
    private final List<TextView> modeTiles = new ArrayList<>();
    private final List<String> availableModes = new ArrayList<>();

    /** An extra (split) payment line with its own mode. */
    private class SplitRow {
        View view;
        Spinner modeSpinner;
        EditText amount;
        EditText reference;

        /**
         * Spinner positions index availableModes, so that list must only grow by appending. The
         * account mode is appended after the adapters are built, so spinners made earlier won't
         * list it.
         */
        String mode() { return availableModes.get(modeSpinner.getSelectedItemPosition()); }
        /**
         * A blank or unparseable amount counts as 0. The confirm step rejects split lines at 0 or
         * below.
         */
        double value() {
            try {
                return Double.parseDouble(amount.getText().toString().trim().replace(",", ""));
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }
    private final List<SplitRow> splits = new ArrayList<>();
    private LinearLayout splitContainer;

    /** Money this customer currently has on account; 0 when there's nothing to offer. */
    private double accountBalance = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new Prefs(this);
        // Without a tab id there is nothing to close, so the screen shuts at once.
        tabId = getIntent().getLongExtra("tab_id", -1);
        if (tabId == -1) {
            finish();
            return;
        }
        setContentView(R.layout.activity_close_tab);

        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setTitle("Take payment");
        }

        TextView totalDueLabel = findViewById(R.id.totalDueText);
        TextView tabLabel = findViewById(R.id.tabLabelText);
        CheckBox isDebt = findViewById(R.id.isDebtCheckbox);
        LinearLayout paymentFields = findViewById(R.id.paymentFields);
        amountPaidInput = findViewById(R.id.amountPaidInput);
        referenceInput = findViewById(R.id.referenceInput);
        quickCashContainer = findViewById(R.id.quickCashContainer);
        changeText = findViewById(R.id.changeText);
        amountLabel = findViewById(R.id.amountLabel);
        Button confirmBtn = findViewById(R.id.confirmButton);

        findViewById(R.id.discountButton).setOnClickListener(v -> askDiscount());
        findViewById(R.id.onTheHouseButton).setOnClickListener(v -> askOnTheHouse());

        SQLiteDatabase db = new CashierDbHelper(this).getReadableDatabase();
        String tabCountry = null;
        Cursor tc = db.rawQuery(
                "SELECT t.total_amount, t.table_number, tn.country_code, t.opened_at " +
                        "FROM tabs t LEFT JOIN tenants tn ON tn.id = t.tenant_id WHERE t.id = ?",
                new String[]{String.valueOf(tabId)});
        try {
            if (tc.moveToFirst()) {
                totalAmount = tc.getDouble(0);
                String table = tc.getString(1);
                // A tab with no table number is labelled as a walk-in by its id.
                tabLabel.setText(table != null && !table.isEmpty() ? "Table " + table : "Walk-in #" + tabId);
                tabCountry = tc.getString(2);
                openedAt = tc.getString(3);
            }
        } finally {
            tc.close();
        }

        // The bill, with any cash advanced mid-tab shown alongside it.
        double billTotal = totalAmount;
        double cashAdvanced = CashierRepository.tabCashAdvanced(db, tabId);
        // Less what was already paid on this tab.
        double alreadyPaid = CashierRepository.tabPaidTotal(db, tabId);
        // What is still owed is the bill less earlier payments, rounded to cents. Everything below
        // (quick cash, caps, change) works from this figure, not the full bill.
        totalAmount = Math.round((billTotal - alreadyPaid) * 100.0) / 100.0;
        if (cashAdvanced > 0) {
            tabLabel.setText(tabLabel.getText() + "  \u00b7  bill "
                    + Money.format(this, billTotal) + " + cash advanced "
                    + Money.format(this, cashAdvanced));
        }
        totalDueLabel.setText(Money.format(this, totalAmount));
        showDiscountInfo(db);

        // Who served this tab - only where the outlet actually tracks its staff.
        if (TabWaiters.enabled(prefs)) {
            TextView waiterBtn = findViewById(R.id.waiterPickText);
            waiterBtn.setText(TabWaiters.label(prefs,
                    CashierRepository.taggedWaiter(db, tabId)));
            waiterBtn.setVisibility(View.VISIBLE);
            waiterBtn.setOnClickListener(v -> TabWaiters.pick(this, prefs,
                    (waiterId, label) -> {
                        CashierRepository.setTaggedWaiter(
                                new CashierDbHelper(this).getWritableDatabase(), tabId, waiterId);
                        waiterBtn.setText(label);
                    }));
        }

        if (TabWashers.enabled(prefs)) {
            TextView washerBtn = findViewById(R.id.washerPickText);
            washerBtn.setText(TabWashers.label(prefs,
                    CashierRepository.taggedWasher(db, tabId)));
            washerBtn.setVisibility(View.VISIBLE);
            washerBtn.setOnClickListener(v -> TabWashers.pick(this, prefs,
                    (washerId, label) -> {
                        CashierRepository.setTaggedWasher(
                                new CashierDbHelper(this).getWritableDatabase(), tabId, washerId);
                        washerBtn.setText(label);
                    }));
        }

        // Only roles allowed to backdate sales get the record-on picker.
        if (Permissions.canBackdateSales(prefs.getLoggedInUserRole())) {
            addRecordOnButton(confirmBtn);
        }

        buildModeTiles(tabCountry);
        offerCustomerAccount(db);

        splitContainer = findViewById(R.id.splitContainer);
        findViewById(R.id.addSplitButton).setOnClickListener(v -> addSplitRow());

        // Pre-filled with what is owed. Set before the watcher is attached, so this first fill
        // doesn't recalculate the change.
        amountPaidInput.setText(trimAmount(totalAmount));
        amountPaidInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { updateChange(); }
        });

        // Also seeds the reference field and quick-cash amounts for the default mode.
        selectMode("cash");

        isDebt.setOnCheckedChangeListener((buttonView, isChecked) -> {
            paymentFields.setVisibility(isChecked ? View.GONE : View.VISIBLE);
            confirmBtn.setText(isChecked ? "Close tab on credit" : "Complete sale");
            // Closing on credit stores no payment lines. Splits are cleared so they don't linger
            // hidden behind the debt box.
            if (isChecked) {
                // Nothing is being paid now, so drop any split lines.
                splits.clear();
                splitContainer.removeAllViews();
                updateChange();
            }
        });

        confirmBtn.setOnClickListener(v -> {
            boolean markAsDebt = isDebt.isChecked();

            // The lines actually entered.
            List<CashierRepository.PaymentLine> enteredLines = new ArrayList<>();
            if (!markAsDebt) {
                double main = parseAmount();
                // An amount of 0 is accepted and stored as a line. Only an empty or non-numeric
                // field stops here.
                if (main < 0) {
                    Toast.makeText(this, "Enter the amount received.", Toast.LENGTH_SHORT).show();
                    return;
                }
                // A mode that takes no reference stores none, even if one was typed under another mode.
                String ref = MODES_NEEDING_REFERENCE.contains(mode) ? referenceInput.getText().toString().trim() : "";
                // A required reference must be filled in whenever money is taken this way.
                if (main > 0 && MODES_NEEDING_REFERENCE.contains(mode)
                        && !REFERENCE_OPTIONAL.contains(mode) && ref.isEmpty()) {
                    referenceInput.requestFocus();
                    Toast.makeText(this, "Enter the " + labelFor(mode)
                            + " transaction reference.", Toast.LENGTH_SHORT).show();
                    return;
                }
                // A blank reference is stored as null, not as an empty string.
                enteredLines.add(new CashierRepository.PaymentLine(
                        mode, main, ref.isEmpty() ? null : ref));

                for (SplitRow row : splits) {
                    String splitRef = MODES_NEEDING_REFERENCE.contains(row.mode())
                            ? row.reference.getText().toString().trim() : "";
                    // Each split line must carry a positive amount. Otherwise it has to be
                    // removed, so no empty line is ever stored.
                    if (row.value() <= 0) {
                        row.amount.requestFocus();
                        Toast.makeText(this, "Enter the " + labelFor(row.mode())
                                + " amount, or remove that line.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (MODES_NEEDING_REFERENCE.contains(row.mode())
                            && !REFERENCE_OPTIONAL.contains(row.mode()) && splitRef.isEmpty()) {
                        row.reference.requestFocus();
                        Toast.makeText(this, "Enter the " + labelFor(row.mode())
                                + " transaction reference.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    enteredLines.add(new CashierRepository.PaymentLine(
                            row.mode(), row.value(), splitRef.isEmpty() ? null : splitRef));
                }
            }

            // Of what was entered: the total, the cash part, and the part
            // taken from the customer's account.
            double totalPaid = 0;
            double cashReceived = 0;
            double onAccount = 0;
            for (CashierRepository.PaymentLine l : enteredLines) {
                totalPaid += l.amount;
                if ("cash".equals(l.mode)) cashReceived += l.amount;
                if ("account".equals(l.mode)) onAccount += l.amount;
            }

            // Can't take more from the account than is on it.
            if (onAccount > accountBalance + 0.01) {
                Toast.makeText(this,
                        "Only " + Money.format(this, accountBalance)
                                + " is on the customer's account - pay the rest another way.",
                        Toast.LENGTH_LONG).show();
                return;
            }

            // Change is only ever cash given back over the counter, so any
            // overpayment must be covered by cash, and the change is taken off
            // the cash lines before they're stored.
            double rawChange = Math.round((totalPaid - totalAmount) * 100.0) / 100.0;
            if (rawChange > 0.01) {
                // Overpayment beyond the cash part can't be handed back. Card 12000 on a 10000
                // bill is refused, since there is no cash to give 2000 from.
                if (cashReceived < rawChange - 0.01) {
                    Toast.makeText(this, "That adds up to " + Money.format(this, rawChange)
                                    + " more than the bill. Only cash can be more (the rest is change).",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                double toReturn = rawChange;
                List<CashierRepository.PaymentLine> stored = new ArrayList<>();
                // Change comes off the cash lines in entry order until it is used up. Example:
                // bill 9000, cash 6000 then cash 5000 gives change 2000, stored as 4000 and 5000.
                // Non-cash lines are stored unchanged.
                for (CashierRepository.PaymentLine l : enteredLines) {
                    double returned = "cash".equals(l.mode) ? Math.min(l.amount, toReturn) : 0;
                    toReturn -= returned;
                    // Rounded to cents so a stored line never carries float noise such as
                    // 3999.9999.
                    double kept = Math.round((l.amount - returned) * 100.0) / 100.0;
                    stored.add(new CashierRepository.PaymentLine(l.mode, kept, l.reference));
                }
                enteredLines = stored;
            }

            SQLiteDatabase writeDb = new CashierDbHelper(this).getWritableDatabase();
            // The tenant and user come from the logged-in session. The close time is null unless
            // the sale is backdated.
            CashierRepository.closeTab(writeDb, tabId, prefs.getLoggedInTenantId(), enteredLines,
                    prefs.getLoggedInUserId(),
                    // Only a backdated day needs a close time that isn't "now".
                    recordOn == null ? null : closeAt());

            // The booking is logged only when a day other than today was chosen.
            if (recordOn != null) {
                // Log the backdated booking, and who did it.
                ActivityLogger.log(writeDb, "tab_backdated",
                        "Booked tab #" + tabId + " on "
                                + BusinessDay.format(recordOn.getTime())
                                + " instead of today, by " + prefs.getLoggedInUserName());
            }

            String toastText = rawChange > 0.01
                    ? "Sale complete - give " + Money.format(this, rawChange) + " change."
                    : "Sale complete.";
            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();

            // Tabs list first so the back button returns there, then the receipt
            // above it.
            Intent tabsIntent = new Intent(this, TabsActivity.class);
            tabsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(tabsIntent);

            Intent receiptIntent = new Intent(this, ReceiptActivity.class);
            receiptIntent.putExtra("tab_id", tabId);
            // Only the paid close passes auto_print. The on-the-house exit starts the receipt
            // without it.
            receiptIntent.putExtra("auto_print", prefs.isAutoPrintOnClose());
            startActivity(receiptIntent);

            finish();
        });
    }

    /**
     * Adds a button to pick the day the sale will be recorded on, if it should
     * be moved off today. Defaults to today.
     */
    private void addRecordOnButton(Button before) {
        // Earliest day is the business day the tab was opened; latest is today.
        final String earliest = openedAt != null ? openedDayOf(openedAt) : BusinessDay.today(this);
        final String today = BusinessDay.today(this);
        // The day strings are "yyyy-MM-dd", so comparing them as text orders them by date.
        final boolean openedEarlier = earliest.compareTo(today) < 0;

        recordOnButton = new Button(this);
        recordOnButton.setAllCaps(false);
        recordOnButton.setOnClickListener(v -> {
            Calendar latest = BusinessDay.todayCalendar(this);
            Calendar initial = recordOn != null ? recordOn : latest;

            android.app.DatePickerDialog picker = new android.app.DatePickerDialog(this,
                    (view, y, m, d) -> {
                        // Starts from the business-day calendar and sets only y/m/d. The day is
                        // then formatted the same way as BusinessDay.today, so the two strings
                        // compare equal for today.
                        Calendar picked = BusinessDay.todayCalendar(this);
                        picked.set(y, m, d);
                        String day = BusinessDay.format(picked.getTime());
                        // Picking today means "don't backdate" - keep the close time
                        // meaning "now".
                        recordOn = day.equals(BusinessDay.today(this)) || day.compareTo(earliest) < 0
                                ? null : picked;
                        updateRecordOnButton();
                    },
                    initial.get(Calendar.YEAR),
                    initial.get(Calendar.MONTH),
                    initial.get(Calendar.DAY_OF_MONTH));
            // The picker can't go past today's business day. The minimum is set below when the
            // earliest day parses, and is left unbounded otherwise.
            picker.getDatePicker().setMaxDate(latest.getTimeInMillis());
            try {
                // The earliest day, from its first millisecond.
                picker.getDatePicker().setMinDate(
                        new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US)
                                .parse(earliest).getTime());
            } catch (java.text.ParseException ignored) {
            }
            picker.show();
        });

        // Sits above the Complete button.
        ViewGroup parent = (ViewGroup) before.getParent();
        parent.addView(recordOnButton, parent.indexOfChild(before));

        // Say *why* the date field is there when the tab was opened on an earlier day.
        if (openedEarlier) {
            TextView hint = new TextView(this);
            hint.setText("This tab was opened on " + prettyDay(earliest)
                    + ". Tap below to book the sale on that day instead of today.");
            hint.setTextColor(0xFF8A5A00);

            hint.setPadding(0, dp(8), 0, 0);
            parent.addView(hint, parent.indexOfChild(recordOnButton));
        }
        updateRecordOnButton();
    }

    private void updateRecordOnButton() {
        if (recordOnButton == null) return;
        recordOnButton.setText(recordOn == null
                ? "\uD83D\uDCC5 Record this sale on: today (tap to change)"
                : "\uD83D\uDCC5 Record this sale on: "
                        + new java.text.SimpleDateFormat("EEE d MMM yyyy", Locale.US).format(recordOn.getTime()));
    }

    /** The business day a tab's opening time falls under - not simply its date. */
    private String openedDayOf(String openedAt) {
        // A tab opened at 00:40 with a 03:00 cutoff was opened "yesterday".
        String day = BusinessDay.dayOf(this, openedAt);
        return day != null ? day : BusinessDay.today(this);
    }

    private static String prettyDay(String ymd) {
        try {
            return new java.text.SimpleDateFormat("EEE d MMM", Locale.US)
                    .format(new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(ymd));
        } catch (java.text.ParseException e) {
            return ymd;
        }
    }

    /** The close timestamp for a backdated sale; null when the sale isn't backdated. */
    private String closeAt() {
        if (recordOn == null) return null;
        return BusinessDay.timestampIn(this, recordOn, openedAt);
    }

    /** Shows the discount already on the tab, or hides the line. */
    private void showDiscountInfo(SQLiteDatabase db) {
        TextView info = findViewById(R.id.discountInfoText);
        Cursor c = db.rawQuery(
                "SELECT discount_type, discount_value, discount_amount, discount_reason, " +
                        "subtotal, rider_cost FROM tabs WHERE id = ?",
                new String[]{String.valueOf(tabId)});
        try {
            if (!c.moveToFirst()) return;
            discountType = c.getString(0);
            itemsSubtotal = c.getDouble(4);
            riderCost = c.getDouble(5);
            // The subtotal and rider cost are read even when there is no discount, because
            // askDiscount depends on them.
            if (discountType == null || c.getDouble(2) <= 0) {
                info.setVisibility(View.GONE);
                return;
            }
            info.setText("\uD83C\uDFF7\uFE0F " + ReceiptHtmlBuilder.discountLabel(discountType, c.getDouble(1))
                    + " (-" + Money.format(this, c.getDouble(2)) + ")"
                    + (c.isNull(3) ? "" : " \u00B7 " + c.getString(3)));
            info.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.discountButton)).setText("\uD83C\uDFF7\uFE0F Change / remove discount");
        } finally {
            c.close();
        }
    }

    /** Gates on approval, then writes the discount and re-renders the totals. */
    private void askDiscount() {
        // Padding of 20dp is converted to pixels by hand here, the same as dp().
        int pad = (int) (20 * getResources().getDisplayMetrics().density);

        LinearLayout sheet = new LinearLayout(this);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setPadding(pad, pad / 2, pad, 0);

        android.widget.RadioGroup typeGroup = new android.widget.RadioGroup(this);
        typeGroup.setOrientation(android.widget.RadioGroup.HORIZONTAL);
        android.widget.RadioButton pctButton = new android.widget.RadioButton(this);
        pctButton.setText("% Percentage");
        pctButton.setId(View.generateViewId());
        android.widget.RadioButton amtButton = new android.widget.RadioButton(this);
        amtButton.setText("Amount");
        amtButton.setId(View.generateViewId());
        typeGroup.addView(pctButton);
        typeGroup.addView(amtButton);
        pctButton.setChecked(true);
        sheet.addView(typeGroup);

        // Tap a preset to fill the field - the common percentages, no typing.
        LinearLayout presets = new LinearLayout(this);
        EditText valueInput = new EditText(this);
        for (int pct : new int[]{5, 10, 15, 20}) {
            Button b = new Button(this);
            b.setText(pct + "%");
            b.setAllCaps(false);
            b.setOnClickListener(v -> {
                pctButton.setChecked(true);
                valueInput.setText(String.valueOf(pct));
            });
            presets.addView(b, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        sheet.addView(presets);

        valueInput.setHint("e.g. 10 (%) or 5000");
        valueInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        sheet.addView(valueInput);

        TextView preview = new TextView(this);
        sheet.addView(preview);

        EditText reasonInput = new EditText(this);
        reasonInput.setHint("Why? e.g. regular customer, complaint");
        sheet.addView(reasonInput);

        // Live preview of the amount off and the new total.
        Runnable updatePreview = () -> {
            double v = 0;
            try { v = Double.parseDouble(valueInput.getText().toString().trim()); }
            catch (NumberFormatException ignored) { }
            // The preview caps percent at 100 and amount at the items subtotal, matching the
            // checks on Apply. The percent amount is rounded to a whole unit. Example: 15% of
            // 23450 gives 3518 off.
            double off = pctButton.isChecked()
                    ? Math.round(itemsSubtotal * Math.min(v, 100) / 100.0)
                    : Math.min(v, itemsSubtotal);
            preview.setText(v > 0
                    ? Money.format(this, off) + " off  \u2192  new total "
                    + Money.format(this, itemsSubtotal + riderCost - off)
                    : "");
        };
        valueInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) { updatePreview.run(); }
        });
        typeGroup.setOnCheckedChangeListener((g, id) -> updatePreview.run());

        android.app.AlertDialog.Builder sheetBuilder = new Glyphs.Dialog(this)
                .setTitle("\uD83C\uDFF7\uFE0F Discount")
                .setView(sheet)
                .setPositiveButton("Apply", null)    // wired below, so it can refuse
                .setNegativeButton("Cancel", null);
        if (discountType != null) {
            sheetBuilder.setNeutralButton("Remove discount", (d, w) -> {
                Approval.request(this, "Remove the discount", (approverId, approverName) -> {
                    SQLiteDatabase db = new CashierDbHelper(this).getWritableDatabase();
                    // Removal writes a null type with value 0 and still needs approval.
                    CashierRepository.applyDiscount(db, tabId, prefs.getLoggedInTenantId(),
                            null, 0, null, approverId);
                    ActivityLogger.log(db, "tab_discount",
                            "Removed the discount on " + ActivityLogger.tabLabel(db, tabId));
                    // recreate reloads the due amount and the discount line from the database.
                    recreate();
                });
            });
        }
        android.app.AlertDialog dialog = sheetBuilder.create();

        dialog.setOnShowListener(d -> dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(v -> {
                    double value = 0;
                    try { value = Double.parseDouble(valueInput.getText().toString().trim()); }
                    catch (NumberFormatException ignored) { }
                    String type = pctButton.isChecked() ? "percent" : "amount";
                    String reason = reasonInput.getText().toString().trim();

                    if (value <= 0) { valueInput.setError("Enter the discount"); return; }
                    if ("percent".equals(type) && value > 100) {
                        valueInput.setError("At most 100%"); return;
                    }
                    // An amount discount can't exceed the items subtotal. The 0.01 allows a value
                    // typed to the cent.
                    if ("amount".equals(type) && value > itemsSubtotal + 0.01) {
                        valueInput.setError("More than the items"); return;
                    }
                    if (reason.isEmpty()) { reasonInput.setError("Say why"); return; }

                    // The sheet closes before approval. A failed approval loses the entry and
                    // nothing is written.
                    dialog.dismiss();
                    double finalValue = value;
                    String who = "Give " + ReceiptHtmlBuilder.discountLabel(type, finalValue);
                    Approval.request(this, who, (approverId, approverName) -> {
                        SQLiteDatabase db = new CashierDbHelper(this).getWritableDatabase();
                        CashierRepository.applyDiscount(db, tabId, prefs.getLoggedInTenantId(),
                                type, finalValue, reason, approverId);
                        ActivityLogger.log(db, "tab_discount",
                                "Discount on " + ActivityLogger.tabLabel(db, tabId) + ": "
                                        + ReceiptHtmlBuilder.discountLabel(type, finalValue)
                                        + " - " + reason
                                        + "; approved by " + approverName
                                        + (approverId != prefs.getLoggedInUserId()
                                        ? "; asked by " + prefs.getLoggedInUserName() : ""));
                        Toast.makeText(this, "Discount applied.", Toast.LENGTH_SHORT).show();
                        recreate();
                    });
                }));
        dialog.show();
    }

    /**
     * Closes the tab with nothing charged, after asking who it's for and why and
     * getting approval. The closing is logged and a receipt is shown as usual.
     */
    private void askOnTheHouse() {
        EditText reason = new EditText(this);
        reason.setHint("For whom / why - e.g. Owner, entertaining suppliers");
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        android.widget.FrameLayout wrap = new android.widget.FrameLayout(this);
        wrap.setPadding(pad, pad / 2, pad, 0);
        wrap.addView(reason);

        new Glyphs.Dialog(this)
                .setTitle("\uD83C\uDF81 On the house")
                .setMessage("No payment will be taken. It won't count as a sale or as "
                        + "anyone's debt; the stock still counts as used.")
                .setView(wrap)
                .setPositiveButton("Continue", (d, w) -> {
                    String why = reason.getText().toString().trim();
                    // Returning here closes the dialog too, so the reason has to be typed again.
                    if (why.isEmpty()) {
                        Toast.makeText(this, "Say who it's for and why.", Toast.LENGTH_LONG).show();
                        return;
                    }
                    Approval.request(this, "Close this tab on the house", (approverId, approverName) -> {
                        SQLiteDatabase db = new CashierDbHelper(this).getWritableDatabase();
                        CashierRepository.closeTabComplimentary(db, tabId,
                                prefs.getLoggedInTenantId(), why, approverId, closeAt());
                        // Record the value given away, the reason and who approved it.
                        ActivityLogger.log(db, "tab_complimentary",
                                "Closed " + ActivityLogger.tabLabel(db, tabId) + " ON THE HOUSE (value "
                                        + Money.format(this, totalAmount) + ") - " + why
                                        + "; approved by " + approverName
                                        + (approverId != prefs.getLoggedInUserId()
                                        ? "; asked by " + prefs.getLoggedInUserName() : ""));

                        // Push it up right away rather than waiting for the next sync.
                        SyncManager.triggerBackgroundSync(getApplicationContext());

                        Toast.makeText(this, "Closed on the house.", Toast.LENGTH_LONG).show();

                        // Same exit as a paid tab: tabs list, then the receipt.
                        Intent tabsIntent = new Intent(this, TabsActivity.class);
                        tabsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(tabsIntent);
                        Intent receipt = new Intent(this, ReceiptActivity.class);
                        receipt.putExtra("tab_id", tabId);
                        startActivity(receipt);
                        finish();
                    });
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Builds the payment-mode tiles, two per row, chosen by the outlet's country.
     */
    private void buildModeTiles(String country) {
        List<String> modes = new ArrayList<>();
        // The country comes from the tab's tenant. Missing or unknown countries get every mode.
        if ("UG".equals(country)) {
            modes.addAll(Arrays.asList("cash", "momo", "airtel", "card"));
        } else if ("KE".equals(country)) {
            modes.addAll(Arrays.asList("cash", "mpesa", "airtel", "card"));
        } else {
            // Any other or unknown country: offer everything.
            modes.addAll(Arrays.asList(MODE_VALUES));
        }
        availableModes.clear();
        availableModes.addAll(modes);

        LinearLayout container = findViewById(R.id.modesContainer);
        LinearLayout row = null;
        for (int i = 0; i < modes.size(); i++) {
            // Tiles go two per row. A new row starts at each even index, with a margin above every
            // row but the first.
            if (i % 2 == 0) {
                row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                if (i > 0) rp.topMargin = dp(8);
                row.setLayoutParams(rp);
                container.addView(row);
            }
            String value = modes.get(i);
            TextView tile = new TextView(this);
            tile.setText(labelFor(value));
            tile.setTag(value);
            tile.setGravity(Gravity.CENTER);
            tile.setTextSize(16);
            tile.setTextColor(getResources().getColor(R.color.brandSlate));
            tile.setBackgroundResource(R.drawable.choice_tile);
            tile.setClickable(true);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, dp(56), 1f);
            if (i % 2 == 0) lp.setMarginEnd(dp(8));
            tile.setLayoutParams(lp);
            tile.setOnClickListener(v -> selectMode(value));
            modeTiles.add(tile);
            row.addView(tile);
        }
        // A lone trailing tile keeps its half width but needs a spacer beside it.
        if (modes.size() % 2 == 1 && row != null) {
            View spacer = new View(this);
            spacer.setLayoutParams(new LinearLayout.LayoutParams(0, dp(56), 1f));
            row.addView(spacer);
        }
    }

    /**
     * Highlights the chosen tile, and refreshes what depends on the mode:
     * the reference field, the amount label, the quick-cash buttons and the
     * change line. For non-cash modes the amount is lowered to what is still owed.
     */
    private void selectMode(String value) {
        mode = value;
        for (TextView tile : modeTiles) {
            boolean selected = value.equals(tile.getTag());
            tile.setSelected(selected);
            tile.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        }
        boolean isCash = "cash".equals(value);

        // Show the reference field only for modes that take one.
        referenceInput.setVisibility(MODES_NEEDING_REFERENCE.contains(value) ? View.VISIBLE : View.GONE);
        referenceInput.setHint(labelFor(value) + " transaction reference / ID"
                + (REFERENCE_OPTIONAL.contains(value) ? " (optional)" : ""));
        amountLabel.setText(isCash ? "Cash received" : "Amount paid");

        // Only cash can exceed what is owed, so cap the amount for other modes.
        double cap = Math.max(totalAmount - splitSum(false), 0);
        // An empty or invalid amount parses as -1, so it is never over the cap and stays as it is.
        if (!isCash && parseAmount() > cap) {
            amountPaidInput.setText(trimAmount(cap));
        }

        updateQuickCash(isCash);
        updateChange();
    }

    /** Sum of the split lines - optionally only the ones taken in cash. */
    private double splitSum(boolean cashOnly) {
        double sum = 0;
        for (SplitRow row : splits) {
            if (!cashOnly || "cash".equals(row.mode())) sum += row.value();
        }
        return sum;
    }

    /** Adds a blank split line, defaulting to a mode not already in use and the outstanding balance. */
    private void addSplitRow() {
        SplitRow row = new SplitRow();
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams boxLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        boxLp.topMargin = dp(12);
        box.setLayoutParams(boxLp);

        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);

        row.modeSpinner = new Spinner(this);
        List<String> labels = new ArrayList<>();
        for (String m : availableModes) labels.add(labelFor(m));
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        row.modeSpinner.setAdapter(adapter);
        // Pre-select a mode nothing else on this page has used.
        List<String> used = new ArrayList<>();
        used.add(mode);
        for (SplitRow other : splits) used.add(other.mode());
        for (int i = 0; i < availableModes.size(); i++) {
            if (!used.contains(availableModes.get(i))) { row.modeSpinner.setSelection(i); break; }
        }
        top.addView(row.modeSpinner, new LinearLayout.LayoutParams(0, dp(48), 1f));

        row.amount = new EditText(this);
        row.amount.setBackgroundResource(R.drawable.edittext_rounded);
        row.amount.setHint("Amount");
        row.amount.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        row.amount.setTypeface(null, Typeface.BOLD);
        double mainAmount = Math.max(parseAmount(), 0);
        // A new split line is pre-filled with what is still unpaid. An empty main field counts as
        // 0 here.
        double remaining = totalAmount - mainAmount - splitSum(false);
        if (remaining > 0.01) row.amount.setText(trimAmount(remaining));
        top.addView(row.amount, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        TextView remove = new TextView(this);
        remove.setText("✕");
        remove.setTextSize(20);
        remove.setTextColor(getResources().getColor(R.color.brandDanger));
        remove.setPadding(dp(14), dp(8), dp(6), dp(8));
        top.addView(remove);
        box.addView(top);

        row.reference = new EditText(this);
        row.reference.setBackgroundResource(R.drawable.edittext_rounded);
        row.reference.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        LinearLayout.LayoutParams refLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        refLp.topMargin = dp(8);
        box.addView(row.reference, refLp);

        row.view = box;
        splits.add(row);
        splitContainer.addView(box);

        row.modeSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(android.widget.AdapterView<?> p, View v, int pos, long id) {
                boolean needsRef = MODES_NEEDING_REFERENCE.contains(row.mode());
                row.reference.setVisibility(needsRef ? View.VISIBLE : View.GONE);
                row.reference.setHint(labelFor(row.mode()) + " transaction reference / ID"
                        + (REFERENCE_OPTIONAL.contains(row.mode()) ? " (optional)" : ""));
                updateChange();
            }
            @Override public void onNothingSelected(android.widget.AdapterView<?> p) { }
        });
        row.amount.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { updateChange(); }
        });
        // Removing the line also removes it from splits, so the totals and the confirm step no
        // longer count it.
        remove.setOnClickListener(v -> { splits.remove(row); splitContainer.removeView(box); updateChange(); });

        // When nothing is left to fill in, the focus goes to the amount so staff type it.
        if (remaining <= 0.01) row.amount.requestFocus();
        updateChange();
    }

    /**
     * Cash shortcuts: the exact total, then the nearest round amounts above it.
     * The steps depend on the size of the bill.
     */
    private void updateQuickCash(boolean isCash) {
        quickCashContainer.removeAllViews();
        quickCashContainer.setVisibility(isCash ? View.VISIBLE : View.GONE);
        if (!isCash) return;

        List<Double> shortcuts = new ArrayList<>();
        shortcuts.add(totalAmount);
        // Bills of 1000 and up round to 5000/10000/20000/50000 steps, smaller ones to 100..1000.
        // Example: 7300 gives Exact, 10000, 20000 and 50000. 10000 comes from both the 5000 and
        // 10000 steps and is kept once.
        long[] steps = totalAmount >= 1000
                ? new long[]{5000, 10000, 20000, 50000}
                : new long[]{100, 200, 500, 1000};
        for (long step : steps) {
            double rounded = Math.ceil(totalAmount / step) * step;
            // Only amounts strictly above the bill are added. At most four buttons are shown,
            // counting Exact.
            if (rounded > totalAmount + 0.01 && !shortcuts.contains(rounded)) shortcuts.add(rounded);
            if (shortcuts.size() == 4) break;
        }

        for (int i = 0; i < shortcuts.size(); i++) {
            double amount = shortcuts.get(i);
            boolean exact = i == 0;

            Button b = new Button(this, null, 0, 0);
            b.setText(exact ? "Exact" : Money.plain(amount));
            b.setAllCaps(false);
            b.setTextSize(15);
            b.setTextColor(getResources().getColor(R.color.brandSlate));
            b.setBackgroundResource(R.drawable.button_outline);
            // No press animation, so the button stays flat when tapped.
            b.setStateListAnimator(null);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(48), 1f);
            if (i < shortcuts.size() - 1) lp.setMarginEnd(dp(8));
            b.setLayoutParams(lp);
            b.setOnClickListener(v -> amountPaidInput.setText(trimAmount(
                    exact ? Math.max(totalAmount - splitSum(false), 0) : amount)));
            quickCashContainer.addView(b);
        }
    }

    /** Works out and shows the change to give - or how much is left on credit. */
    private void updateChange() {
        double main = parseAmount();
        if (main < 0) {
            changeText.setVisibility(View.GONE);
            return;
        }
        double totalPaid = main + splitSum(false);
        double cashReceived = ("cash".equals(mode) ? main : 0) + splitSum(true);

        // Change is only ever cash given back over the counter, so it can
        // only come out of what was paid in cash.
        double change = totalPaid - totalAmount;
        // Change is shown only when the cash part covers it. Example: bill 10000, card 8000 and
        // cash 5000 gives change 3000, and cash 5000 >= 3000, so give 3000.
        if (change > 0.01 && cashReceived >= change - 0.01) {
            changeText.setText("Change to give: " + Money.format(this, change));
            changeText.setTextColor(getResources().getColor(R.color.brandSuccess));
            changeText.setVisibility(View.VISIBLE);
        } else if (change > 0.01) {
            // Overpaid by more than the cash part - this can't be given as change.
            changeText.setText(Money.format(this, change) + " more than the bill");
            changeText.setTextColor(getResources().getColor(R.color.brandDanger));
            changeText.setVisibility(View.VISIBLE);
        } else if (change < -0.01) {
            changeText.setText(Money.format(this, -change) + " left on credit");
            changeText.setTextColor(getResources().getColor(R.color.brandAmber));
            // A shortfall is shown as left on credit. Confirming still stores just what was
            // entered.
            changeText.setVisibility(View.VISIBLE);
        } else {
            changeText.setVisibility(View.GONE);
        }
    }

    private double parseAmount() {
        try {
            return Double.parseDouble(amountPaidInput.getText().toString().trim().replace(",", ""));
        } catch (NumberFormatException e) {
            // Returns -1, not 0, so callers can tell "nothing entered" apart from a real zero
            // payment.
            return -1; // empty or not a number
        }
    }

    private static String labelFor(String mode) {
        if ("account".equals(mode)) return "Customer account";
        // Modes not in the table, and "account", still get a readable label. Unknown ones show as
        // stored.
        for (int i = 0; i < MODE_VALUES.length; i++) {
            if (MODE_VALUES[i].equals(mode)) return MODE_LABELS[i];
        }
        return mode;
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    /**
     * When this customer has money on account, adds a "Customer account" tile
     * that covers it - in whole or in part, alongside any other method.
     *
     * Needs the customer's synced (cloud) id, and the Hub to ask - both can be
     * missing, in which case the tile is simply not offered rather than failing.
     * The balance is fetched off the UI thread.
     */
    private void offerCustomerAccount(SQLiteDatabase db) {
        Long customerCloudId = null;
        Cursor c = db.rawQuery(
                "SELECT s.cloud_id FROM tabs t "
                        + "JOIN sync_state s ON s.local_table = 'customers' AND s.local_id = t.customer_id "
                        + "AND s.status = 'synced' "
                        + "WHERE t.id = ? AND t.customer_id IS NOT NULL",
                new String[]{String.valueOf(tabId)});
        try {
            if (c.moveToFirst() && !c.isNull(0)) customerCloudId = c.getLong(0);
        } finally {
            c.close();
        }
        // Without a synced cloud id the hub can't be asked, so the account option is not offered.
        if (customerCloudId == null) return;   // no customer, or not synced yet

        final long cloudId = customerCloudId;
        new Thread(() -> {
            SyncManager.ReportResult res = SyncManager.hubGet(this, "hub_accounts.php",
                    "balance=" + cloudId);
            runOnUiThread(() -> {
                // The result comes back on the UI thread. It is dropped if the screen is closing
                // or the hub call failed, and then no account tile appears.
                if (isFinishing() || !res.ok) return;

                // A missing balance field reads as 0, which offers no tile.
                accountBalance = res.data.optDouble("balance", 0);
                // Balances of half a cent or less count as nothing. The contains check stops the
                // tile being added twice.
                if (accountBalance <= 0.004 || availableModes.contains("account")) return;

                // Appended last, so it keeps the parallel order with modeTiles (see buildModeTiles).
                availableModes.add("account");
                final LinearLayout container = findViewById(R.id.modesContainer);
                TextView tile = new TextView(this);
                tile.setText("\uD83D\uDCBC Customer account  \u00B7  "
                        + Money.format(this, accountBalance) + " on account");
                tile.setTag("account");
                tile.setGravity(Gravity.CENTER);
                tile.setTextSize(16);
                tile.setTextColor(getResources().getColor(R.color.brandSlate));
                tile.setBackgroundResource(R.drawable.choice_tile);
                tile.setClickable(true);

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, dp(56));
                lp.topMargin = dp(8);
                container.addView(tile, lp);

                modeTiles.add(tile);
                tile.setOnClickListener(v -> selectMode("account"));
            });
        }).start();
    }

    /** Drops the ".0" from whole amounts. */
    private static String trimAmount(double amount) {
        // Whole values print without ".0", for example 5000.0 gives "5000". Others use Double's
        // own text, for example 12.5.
        return amount == Math.floor(amount)
                ? String.valueOf((long) amount)
                : String.valueOf(amount);
    }

    @Override public boolean onNavigateUp() { finish(); return true; }
}
