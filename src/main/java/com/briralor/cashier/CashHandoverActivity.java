/*
 * Lets a logged-in cashier record cash handed over for banking or safekeeping, entered either as
 * one total or as a count for each note value, and lists the handovers recorded today. onCreate
 * builds the form: a date button, a total-only checkbox with its input, and one count row per
 * denomination. Each text change calls recalc, which refreshes the total and enables Save only
 * while it is above zero. After confirmation, save inserts a cash_handovers row, marks it pending,
 * asks for a background sync, clears the form and calls loadToday again. The handedOn field is
 * shared by the date picker, the button label, the confirmation text and the stored timestamp.
 */
package com.briralor.cashier;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.briralor.cashier.db.CashierDbHelper;
import com.briralor.cashier.db.CashierRepository;
import com.briralor.cashier.sync.Prefs;
import com.briralor.cashier.sync.SyncManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records when the cashier hands cash over — either for banking or for
 * safekeeping — and lists today's handovers with their sync status.
 *
 * The cashier can tally the cash note by note, or just enter the total.
 */
public class CashHandoverActivity extends SidebarActivity {

    /**
     * Used to check for a logged-in user here, and later to supply the tenant and user ids stored
     * with each handover.
     */
    private Prefs prefs;
    /**
     * Chooses the denomination list and prefixes every amount shown.
     */
    private String currency;

    /**
     * Maps each note value to its count input. LinkedHashMap keeps insertion order, so subtotals
     * and counts_json follow the high-to-low order from denominations().
     */
    private final Map<Integer, EditText> countInputs = new LinkedHashMap<>();
    /**
     * All denomination rows, so they can be hidden or shown together when the mode changes.
     */
    private final List<View> denominationRows = new ArrayList<>();
    private CheckBox totalOnlyCheck;
    private EditText totalOnlyInput;
    private TextView totalText;
    private Button saveButton;
    private Button handedOnButton;

    /** The date the cash was handed over — null means today; an earlier
     *  date (up to 31 days back) lets a cashier backfill a handover. */
    private Calendar handedOn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new Prefs(this);
        // A user id of -1 sends the cashier to LoginActivity and finishes this activity, so
        // nothing below runs without a user.
        if (prefs.getLoggedInUserId() == -1) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_cash_handover);

        currency = Money.currencyCode(this);
        totalText = findViewById(R.id.handoverTotalText);
        saveButton = findViewById(R.id.saveHandoverButton);
        LinearLayout grid = findViewById(R.id.denominationGrid);

        // Handover date row.
        handedOnButton = new Button(this);
        handedOnButton.setAllCaps(false);
        handedOnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickHandedOn();
            }
        });
        // The button is added first, so it sits at the top of the grid. Because handedOn starts
        // null, the first label reads as today.
        grid.addView(handedOnButton);
        updateHandedOnButton();

        totalOnlyCheck = new CheckBox(this);
        totalOnlyCheck.setText("Record the total only (no note-by-note count)");
        grid.addView(totalOnlyCheck);

        totalOnlyInput = new EditText(this);
        totalOnlyInput.setHint("Total handed over (" + currency + ")");
        // Only digits are offered, and parseCount also turns a negative or unreadable entry into
        // 0.
        totalOnlyInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        totalOnlyInput.setTextSize(20);
        totalOnlyInput.setVisibility(View.GONE);
        totalOnlyInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { recalc(); }
        });
        grid.addView(totalOnlyInput);

        // Switching mode swaps which inputs are visible and then recomputes, so the total always
        // matches the inputs on screen.
        totalOnlyCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            totalOnlyInput.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            for (View r : denominationRows) r.setVisibility(isChecked ? View.GONE : View.VISIBLE);
            if (isChecked) totalOnlyInput.requestFocus();
            recalc();
        });

        // One row per denomination: "20,000 x [ count ]  60,000"
        for (int value : denominations(currency)) {
            // Each row reads "value x count subtotal"; for example, UGX 20000 with a count of 3
            // shows 60,000.
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(android.view.Gravity.CENTER_VERTICAL);
            row.setPadding(0, dp(2), 0, dp(2));

            TextView label = new TextView(this);
            // With %,d and Locale.US, 20000 is shown as "20,000".
            label.setText(String.format(Locale.US, "%,d", value));
            label.setTextSize(16);
            label.setTypeface(null, android.graphics.Typeface.BOLD);
            label.setTextColor(getResources().getColor(R.color.brandSlate));
            row.addView(label, new LinearLayout.LayoutParams(dp(110), ViewGroup.LayoutParams.WRAP_CONTENT));

            TextView times = new TextView(this);
            times.setText("x");
            times.setPadding(dp(4), 0, dp(8), 0);
            row.addView(times);

            EditText count = new EditText(this);
            count.setHint("0");
            count.setInputType(InputType.TYPE_CLASS_NUMBER);
            count.setMinEms(4);
            count.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int c, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int c) {}
                @Override public void afterTextChanged(Editable s) { recalc(); }
            });
            row.addView(count, new LinearLayout.LayoutParams(dp(100), ViewGroup.LayoutParams.WRAP_CONTENT));

            TextView sub = new TextView(this);
            sub.setGravity(android.view.Gravity.END);
            sub.setTextColor(getResources().getColor(R.color.brandSubtitle));
            // recalc looks up this subtotal view by the tag, for example "sub20000".
            sub.setTag("sub" + value);
            row.addView(sub, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            grid.addView(row);
            denominationRows.add(row);
            countInputs.put(value, count);
        }

        // Default to the fast path: total only (uncheck to tally notes).
        totalOnlyCheck.setChecked(true);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { confirmSave(); }
        });
        // Sets the starting total and the Save button's enabled state before any input.
        recalc();
        loadToday();
    }

    /** Working denominations per currency (high to low). */
    static int[] denominations(String currency) {
        // A null currency is treated as UGX, and the match ignores case, so "kes" picks the KES
        // list. Unknown codes get the same list as UGX.
        switch (currency == null ? "UGX" : currency.toUpperCase(Locale.US)) {
            case "KES": return new int[]{1000, 500, 200, 100, 50, 20, 10, 5, 1};
            case "UGX": return new int[]{50000, 20000, 10000, 5000, 2000, 1000, 500};
            case "TZS": return new int[]{10000, 5000, 2000, 1000, 500, 200, 100, 50};
            case "RWF": return new int[]{5000, 2000, 1000, 500, 100, 50, 20, 10, 5};
            case "BIF": return new int[]{10000, 5000, 2000, 1000, 500, 100, 50, 10};
            case "SSP": return new int[]{1000, 500, 100, 50, 20, 10, 5, 1};
            case "CDF": return new int[]{20000, 10000, 5000, 1000, 500, 200, 100, 50};
            default:    return new int[]{50000, 20000, 10000, 5000, 2000, 1000, 500};
        }
    }

    private void pickHandedOn() {
        Calendar today = BusinessDay.todayCalendar(this);
        // The picker opens on the backfill date already chosen, or else on today.
        Calendar shown = handedOn != null ? handedOn : today;
        DatePickerDialog d = new DatePickerDialog(this, (view, year, month, day) -> {
            Calendar c = BusinessDay.todayCalendar(this);
            // Only year, month and day are replaced; handedOverAt later zeroes the time of day
            // anyway.
            c.set(year, month, day);
            // Picking the current business day clears the backfill (=> today).
            handedOn = BusinessDay.format(c.getTime()).equals(BusinessDay.today(this)) ? null : c;
            updateHandedOnButton();
        }, shown.get(Calendar.YEAR), shown.get(Calendar.MONTH), shown.get(Calendar.DAY_OF_MONTH));
        // The range runs from 31 days before today up to today, so a future date cannot be picked.
        d.getDatePicker().setMaxDate(today.getTimeInMillis());
        Calendar min = BusinessDay.todayCalendar(this);
        min.add(Calendar.DAY_OF_MONTH, -31);
        d.getDatePicker().setMinDate(min.getTimeInMillis());
        d.show();
    }

    private void updateHandedOnButton() {
        handedOnButton.setText(handedOn == null ? "\ud83d\udcc5 Handed over on: today (tap to change)"
                : "\ud83d\udcc5 Handed over on: " + new SimpleDateFormat("EEE d MMM yyyy", Locale.US).format(handedOn.getTime()));
    }

    /** Timestamp to record: now for a same-day handover, otherwise twelve
     *  hours after the business-day cutoff on the chosen date. */
    private String handedOverAt() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        if (handedOn == null) return f.format(new java.util.Date());
        // A clone, so zeroing the time does not alter handedOn.
        Calendar c = (Calendar) handedOn.clone();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        // If cutoffMinutes were 240, the stored time would be midnight plus 240 + 720 minutes,
        // which is 16:00 on the chosen date.
        c.add(Calendar.MINUTE, BusinessDay.cutoffMinutes(this) + 12 * 60); // mid-day of the business day
        // Never record a handover in the future.
        return f.format(new java.util.Date(Math.min(c.getTimeInMillis(), System.currentTimeMillis())));
    }

    /**
     * Returns the total that is shown. In total-only mode it uses the single input and leaves the
     * per-note subtotals untouched. Otherwise it adds value × count over every denomination.
     */
    private long recalc() {
        if (totalOnlyCheck != null && totalOnlyCheck.isChecked()) {
            long total = parseCount(totalOnlyInput);
            totalText.setText("Total: " + currency + " " + String.format(Locale.US, "%,d", total));
            saveButton.setEnabled(total > 0);
            return total;
        }
        long total = 0;
        View root = findViewById(R.id.denominationGrid);
        for (Map.Entry<Integer, EditText> e : countInputs.entrySet()) {
            long n = parseCount(e.getValue());
            // Each product is computed as a long.
            total += (long) e.getKey() * n;
            TextView sub = root.findViewWithTag("sub" + e.getKey());
            // A count of zero clears that row's subtotal instead of showing 0.
            if (sub != null) sub.setText(n > 0 ? String.format(Locale.US, "%,d", (long) e.getKey() * n) : "");
        }
        totalText.setText("Total: " + currency + " " + String.format(Locale.US, "%,d", total));
        saveButton.setEnabled(total > 0);
        return total;
    }

    /**
     * Blank text gives 0 and a negative number is clamped to 0. Text that is not a number or does
     * not fit in a long also gives 0. For example, " 12 " gives 12 and "-5" gives 0.
     */
    private static long parseCount(EditText e) {
        try {
            String s = e.getText().toString().trim();
            return s.isEmpty() ? 0 : Math.max(0, Long.parseLong(s));
        } catch (NumberFormatException nfe) {
            return 0;
        }
    }

    private void confirmSave() {
        // Recomputes from the current fields rather than relying on the button state, and does
        // nothing if the total is zero.
        final long total = recalc();
        if (total <= 0) return;
        // If the banking radio button is not checked, the purpose is safekeeping.
        final String purpose = ((RadioButton) findViewById(R.id.purposeBanking)).isChecked()
                ? "banking" : "safekeeping";
        new Glyphs.Dialog(this)
                .setTitle("Record handover")
                .setMessage(currency + " " + String.format(Locale.US, "%,d", total)
                        + " handed over for " + purpose
                        + (handedOn != null ? " on " + new SimpleDateFormat("EEE d MMM", Locale.US).format(handedOn.getTime()) : "")
                        + "?")
                .setPositiveButton("Record", new DialogInterface.OnClickListener() {
                    // The purpose and total captured when the dialog opened are the ones saved.
                    @Override public void onClick(DialogInterface d, int which) { save(purpose, total); }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void save(String purpose, long total) {
        JSONObject counts = new JSONObject();
        try {
            // In total-only mode counts stays empty and is stored as "{}". Otherwise only nonzero
            // counts are kept, keyed by note value, such as {"20000":3}.
            if (!totalOnlyCheck.isChecked()) {
                for (Map.Entry<Integer, EditText> e : countInputs.entrySet()) {
                    long n = parseCount(e.getValue());
                    if (n > 0) counts.put(String.valueOf(e.getKey()), n);
                }
            }
        } catch (JSONException ignored) {}

        SQLiteDatabase db = new CashierDbHelper(this).getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("tenant_id", prefs.getLoggedInTenantId());
        cv.put("handed_by", prefs.getLoggedInUserId());
        cv.put("purpose", purpose);
        cv.put("handed_to", ((EditText) findViewById(R.id.handedToInput)).getText().toString().trim());
        cv.put("notes", ((EditText) findViewById(R.id.handoverNotesInput)).getText().toString().trim());
        cv.put("counts_json", counts.toString());
        cv.put("total", total);
        cv.put("handed_over_at", handedOverAt());
        // insertOrThrow throws on failure, so the row is not marked pending, no sync is requested
        // and the form is not cleared.
        long id = db.insertOrThrow("cash_handovers", null, cv);
        // Marks the new row id as pending sync, and only then is a background sync requested.
        CashierRepository.markPending(db, "cash_handovers", id);
        SyncManager.triggerBackgroundSync(getApplicationContext());

        // Clearing the inputs fires their watchers, so recalc sets the total back to 0 and
        // disables Save.
        for (EditText e : countInputs.values()) e.setText("");
        totalOnlyInput.setText("");
        ((EditText) findViewById(R.id.handedToInput)).setText("");
        ((EditText) findViewById(R.id.handoverNotesInput)).setText("");
        // Every new handover starts again as today.
        handedOn = null;
        updateHandedOnButton();
        Toast.makeText(this, "Handover of " + currency + " "
                + String.format(Locale.US, "%,d", total) + " recorded.", Toast.LENGTH_LONG).show();
        // Refreshes the list so the new entry appears at the top, since rows are ordered by id
        // descending.
        loadToday();
    }

    private void loadToday() {
        LinearLayout list = findViewById(R.id.todayHandoversContainer);
        list.removeAllViews();
        SQLiteDatabase db = new CashierDbHelper(this).getReadableDatabase();
        // Columns 0 to 6 are read by index below. The subquery takes the newest sync_state row by
        // highest id, and the LEFT JOIN keeps handovers with no matching user. Only handovers
        // whose business date is today are listed, so one backfilled to an earlier date does not
        // appear.
        Cursor c = db.rawQuery("SELECT h.handed_over_at, h.purpose, h.handed_to, h.counts_json, h.total, u.name, "
                        + "(SELECT status FROM sync_state s WHERE s.local_table = 'cash_handovers' AND s.local_id = h.id "
                        + "ORDER BY s.id DESC LIMIT 1) FROM cash_handovers h LEFT JOIN users u ON u.id = h.handed_by "
                        + "WHERE " + BusinessDay.sqlDate(this, "h.handed_over_at") + " = ? ORDER BY h.id DESC",
                new String[]{BusinessDay.today(this)});
        try {
            if (!c.moveToFirst()) {
                TextView none = new TextView(this);
                none.setText("No handovers recorded on this tablet today.");
                none.setTextColor(getResources().getColor(R.color.brandSubtitle));
                list.addView(none);
                return;
            }
            do {
                TextView row = new TextView(this);
                // In the yyyy-MM-dd HH:mm:ss form, characters 11 to 16 are HH:mm. A shorter value
                // is shown as it is.
                String time = c.getString(0).length() >= 16 ? c.getString(0).substring(11, 16) : c.getString(0);
                // Any status other than "synced", including null when there is no sync_state row,
                // shows as waiting to sync.
                row.setText(time + "  "
                        + ("banking".equals(c.getString(1)) ? "🏦 Banking" : "🔒 Keeping")
                        + "  " + currency + " " + String.format(Locale.US, "%,d", c.getLong(4))
                        + (c.getString(5) != null ? "  by " + c.getString(5) : "")
                        + (c.getString(2) != null && !c.getString(2).isEmpty() ? "  to " + c.getString(2) : "")
                        + "\n" + countsSummary(c.getString(3))
                        + ("synced".equals(c.getString(6)) ? "  ✓ synced" : "  ⏳ waiting to sync"));
                row.setPadding(0, dp(6), 0, dp(6));
                row.setTextColor(getResources().getColor(R.color.brandSlate));
                list.addView(row);
            } while (c.moveToNext());
        } finally {
            // Runs on the early return for an empty result as well.
            c.close();
        }
    }

    /** "2 x 20,000, 1 x 50,000" or "Total only" when no per-note count. */
    private static String countsSummary(String json) {
        // Lists entries in the order JSONObject returns its keys. For example, {"20000":2} gives
        // "2 x 20,000". "{}" or text that cannot be parsed gives "Total only".
        StringBuilder sb = new StringBuilder();
        try {
            JSONObject o = new JSONObject(json);
            java.util.Iterator<String> keys = o.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                if (sb.length() > 0) sb.append(", ");
                sb.append(o.getLong(k)).append(" x ").append(String.format(Locale.US, "%,d", Long.parseLong(k)));
            }
        } catch (JSONException | NumberFormatException ignored) {}
        return sb.length() > 0 ? sb.toString() : "Total only";
    }

    private int dp(int v) {
        // Converts dp to pixels and truncates, so dp(6) at a density of 2.0 gives 12.
        return (int) (v * getResources().getDisplayMetrics().density);
    }
}
