/*
 * Shows a spa report for a chosen date range: Sauna and Massage bill lines, the sauna lockers
 * still out, an optional per-masseuse breakdown and a total. Login and role are checked first; the
 * role fixes whether the user sees the whole business or only sessions they performed. Each load
 * runs on a worker thread and asks SyncManager for the cloud "spa_sessions" report. If that fails,
 * it builds a JSON object of the same shape from local SQLite, and renderSessions draws either
 * one. Marking a locker returned tries a direct cloud call, falls back to a local write plus a
 * sync request, then reloads and offers a receipt printout. fromDate/toDate and the loads counter
 * are shared across these steps.
 */
package com.briralor.cashier;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.briralor.cashier.db.CashierDbHelper;
import com.briralor.cashier.db.CashierRepository;
import com.briralor.cashier.sync.Prefs;
import com.briralor.cashier.sync.SyncManager;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Spa hub: every Sauna/Massage bill line, the lockers in use, and a
 * date-ranged report with total earnings. Users with locker rights see the
 * whole business; everyone else sees only their own sessions.
 *
 * Renders the cloud spa_sessions report, or, offline, a locally-computed
 * equivalent from this device's SQLite (without the masseuse breakdown).
 */
public class SpaActivity extends SidebarActivity {

    /**
     * Formats both the visible date labels and the from/to strings sent to the report, so the
     * labels always show exactly the range that is queried.
     */
    private static final SimpleDateFormat SQL_DATE = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /**
     * Day, short month name and 24-hour time, used for each session row's created_at.
     */
    private static final SimpleDateFormat DISPLAY_DATETIME = new SimpleDateFormat("dd MMM, HH:mm", Locale.US);

    // A sauna session out at least this long gets flagged on the locker board.
    private static final long LONG_STAY_MINUTES = 120;

    /**
     * Mutable calendars that pickDate edits in place; a load reads them only when it starts.
     */
    private Calendar fromDate;
    private Calendar toDate;

    private LinearLayout lockersCard;
    private LinearLayout lockersContainer;
    private TextView noLockersText;
    private TextView sessionStatusText;
    private TextView sessionLogTitle;
    private LinearLayout sessionsContainer;
    private LinearLayout performanceContainer;
    private TextView totalEarningsText;
    private TextView fromDateText;
    private TextView toDateText;

    /**
     * Set once in onCreate from the role. It decides four things: whether the locker board and
     * masseuse card appear, whether the staff column shows, and whether reports are unfiltered
     * (null performedBy) or limited to the user's own id.
     */
    private boolean canManageLockers;
    private Prefs prefs;
    /** Loads started so far; only the latest one's answer is rendered. */
    private int loads;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both calendars are built before the login and role checks, so they exist even on the
        // paths that finish early.
        super.onCreate(savedInstanceState);

        fromDate = BusinessDay.todayCalendar(this);
        toDate = BusinessDay.todayCalendar(this);

        prefs = new Prefs(this);
        // -1 marks no logged-in user; returning before setContentView keeps the findViewById calls
        // below from running on an activity that is closing.
        if (prefs.getLoggedInUserId() == -1) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        // A role that can't see this page is sent to its own home screen.
        if (!Permissions.canAccessSpa(prefs.getLoggedInUserRole())) {
            // The role decides which home screen to open, so a role without spa access is never
            // left on an empty page.
            startActivity(new Intent(this, Permissions.homeActivityFor(prefs.getLoggedInUserRole())));
            finish();
            return;
        }
        setContentView(R.layout.activity_spa);

        // This is the only place the flag is computed; a role change while the screen is open has
        // no effect until it is recreated.
        canManageLockers = Permissions.canManageSpaLockers(prefs.getLoggedInUserRole());

        lockersCard = findViewById(R.id.lockersCard);
        lockersContainer = findViewById(R.id.lockersContainer);
        noLockersText = findViewById(R.id.noLockersText);
        sessionStatusText = findViewById(R.id.sessionStatusText);
        sessionLogTitle = findViewById(R.id.sessionLogTitle);
        sessionsContainer = findViewById(R.id.sessionsContainer);
        performanceContainer = findViewById(R.id.masseusePerformanceContainer);
        totalEarningsText = findViewById(R.id.totalEarningsText);
        fromDateText = findViewById(R.id.fromDateText);
        toDateText = findViewById(R.id.toDateText);

        // The locker board and the staff column are only for users who can
        // manage lockers; everyone else sees their own sessions.
        lockersCard.setVisibility(canManageLockers ? View.VISIBLE : View.GONE);
        sessionLogTitle.setText(canManageLockers ? "Session log" : "My sessions");
        // The header's staff column is hidden here to match the per-row staff cell hidden in
        // renderSessions, so header and rows line up.
        if (!canManageLockers) findViewById(R.id.spaHeaderStaff).setVisibility(View.GONE);

        fromDateText.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Dates only change the labels; the Run button or the next onResume applies them.
                pickDate(fromDate);
            }
        });
        toDateText.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                pickDate(toDate);
            }
        });
        Button runButton = findViewById(R.id.runReportButton);
        runButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Uses whatever range the labels currently show; an older load still running is
                // discarded through the loads counter.
                loadSessions();
            }
        });

        // Both calendars start at the business day's today, so going back six days gives an
        // inclusive seven-day window, e.g. today the 10th gives the 4th to the 10th. Calendar.add
        // rolls across month and year boundaries.
        fromDate.add(Calendar.DAY_OF_MONTH, -6);
        updateDateLabels();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including right after onCreate and on coming back from
        // ReceiptActivity, so the lists reflect a just-returned locker.
        SyncManager.triggerBackgroundSync(getApplicationContext());
        loadSessions();
    }

    private void updateDateLabels() {
        fromDateText.setText(SQL_DATE.format(fromDate.getTime()));
        toDateText.setText(SQL_DATE.format(toDate.getTime()));
    }

    /**
     * Writes the chosen day straight into the given calendar, fromDate or toDate. DatePicker
     * months are 0-based like Calendar.MONTH, so set takes them unchanged.
     */
    private void pickDate(final Calendar target) {
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                target.set(year, month, dayOfMonth);
                updateDateLabels();
            }
        }, target.get(Calendar.YEAR), target.get(Calendar.MONTH), target.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Rebuilds the board from scratch on each render. Each row's button keeps its own JSON object,
     * so Mark returned acts on that row's ids. A missing tab_id makes getInt throw, and
     * loadSessions then shows its "Unexpected response" text.
     */
    private void renderLockersInUse(JSONArray lockers) throws JSONException {
        lockersContainer.removeAllViews();
        noLockersText.setVisibility(lockers.length() == 0 ? View.VISIBLE : View.GONE);

        for (int i = 0; i < lockers.length(); i++) {
            final JSONObject locker = lockers.getJSONObject(i);
            // Returns null only when the key is absent. A JSON null comes back as the text "null",
            // hence the "null" checks below.
            String number = locker.optString("table_number", null);

            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, dp(8), 0, dp(8));

            TextView label = new TextView(this);
            String lockerName = locker.optString("locker", "");
            String startedAt = locker.optString("started_at", locker.optString("created_at", ""));
            // A null end time measures up to now; an unparseable start gives 0, so the row never
            // shows as a long stay.
            long elapsedMinutes = elapsedMinutes(startedAt, null);
            StringBuilder info = new StringBuilder()
                    .append(lockerName.isEmpty() || "null".equals(lockerName) ? "No locker" : "Locker " + lockerName)
                    .append(" · Tab #").append(locker.getInt("tab_id"))
                    .append(number != null && !number.isEmpty() && !"null".equals(number) ? " · Table " + number : "");
            // Start time and running time inside, flagged once it runs long.
            if (startedAt.length() >= 16) {
                // Characters 11 to 15 of "yyyy-MM-dd HH:mm:ss" are HH:mm. The length guard above
                // prevents a substring exception. For example, 130 minutes out adds "2h 10m  ⏰
                // long stay".
                info.append("\n⏱ in since ").append(startedAt.substring(11, 16))
                    .append(" · ").append(elapsedLabel(elapsedMinutes))
                    .append(elapsedMinutes >= LONG_STAY_MINUTES ? "  ⏰ long stay" : "");
            }
            label.setText(info.toString());
            // Uses the same 120-minute threshold as the text flag, so colour and label always
            // agree.
            label.setTextColor(elapsedMinutes >= LONG_STAY_MINUTES ? 0xFFB7791F : getResources().getColor(R.color.brandSlate));
            // Weight so the button isn't squeezed off-screen by the label.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            // A zero width with weight 1 gives the label whatever space the button leaves after it
            // measures itself.
            lp.weight = 1f;
            label.setLayoutParams(lp);
            row.addView(label);

            TextView returnButton = new TextView(this);
            returnButton.setText("Mark returned");
            returnButton.setTextColor(getResources().getColor(R.color.brandAmber));
            returnButton.setPadding(dp(8), dp(4), dp(8), dp(4));
            // Explicit touch target + tap feedback.
            returnButton.setBackgroundResource(android.R.drawable.list_selector_background);
            returnButton.setClickable(true);
            returnButton.setFocusable(true);
            // The click handler uses the final locker captured for this row, not the loop index.
            returnButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    confirmReturnLocker(locker);
                }
            });
            row.addView(returnButton);

            lockersContainer.addView(row);
        }
    }

    /**
     * Only getLong can throw here. A row without order_item_id quietly returns, so no dialog
     * appears for it.
     */
    private void confirmReturnLocker(final JSONObject locker) {
        final boolean isLocal;
        final String label;
        final long orderItemId;
        try {
            isLocal = locker.optBoolean("local", false);
            label = locker.optString("locker", "");
            // cloud id for cloud rows, local row id for local placeholders.
            orderItemId = locker.getLong("order_item_id");
        } catch (JSONException e) {
            return;
        }

        // Nothing changes until the user confirms; Cancel just closes the dialog.
        new Glyphs.Dialog(this)
                .setTitle("Mark returned")
                .setMessage("Locker " + label + " is free again for another customer?")
                .setPositiveButton("Mark returned", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        // The network call and database writes run off the UI thread; all view
                        // work goes back through runOnUiThread.
                        new Thread(new Runnable() {
                            @Override public void run() {
                                // A still-local placeholder has no cloud id, so it
                                // skips the direct call and goes to the local fallback.
                                boolean direct = false;
                                if (!isLocal) {
                                    // Only a true result skips the local write below; an exception
                                    // inside the call is not caught here.
                                    direct = SyncManager.returnLockerDirect(SpaActivity.this, orderItemId);
                                }
                                // The tenant comes from prefs. The two repository calls differ by
                                // what the id is: a local order item row for local placeholders,
                                // and a cloud order item id for cloud rows.
                                if (!direct) {
                                    SQLiteDatabase db = new CashierDbHelper(SpaActivity.this).getWritableDatabase();
                                    if (isLocal) {
                                        CashierRepository.markLockerReturned(db, prefs.getLoggedInTenantId(), orderItemId);
                                    } else {
                                        CashierRepository.markCloudLockerReturned(db, prefs.getLoggedInTenantId(), orderItemId);
                                    }
                                    // Asks for a sync so the locally recorded return reaches the
                                    // cloud once it is reachable.
                                    SyncManager.triggerBackgroundSync(getApplicationContext());
                                }
                                // Copied into a final variable so the inner Runnable can read it.
                                final boolean wasDirect = direct;
                                runOnUiThread(new Runnable() {
                                    @Override public void run() {
                                        if (!wasDirect) {
                                            Toast.makeText(SpaActivity.this,
                                                    "Saved on this tablet - it will sync when online.", Toast.LENGTH_LONG).show();
                                        }
                                        // The reload runs before the print offer, so the board
                                        // behind the dialog already shows the locker gone.
                                        loadSessions();
                                        offerPrintout(locker.optLong("tab_id", -1), locker.optLong("local_tab_id", -1));
                                    }
                                });
                            }
                        }).start();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    // After a locker return, offers to print the tab's bill / receipt.
    private void offerPrintout(final long tabId, final long localTabId) {
        // A missing tab_id defaults to -1 in the caller, so no dialog appears for rows without a
        // tab.
        if (tabId <= 0) return;
        long localId = localTabId;
        // Local rows carry local_tab_id; cloud rows fall through to the sync_state mapping. If
        // several mappings exist, the most recently inserted one (highest id) wins.
        if (localId <= 0) {
            // tab_id may be a cloud id; resolve it back to a local id for ReceiptActivity.
            SQLiteDatabase db = new CashierDbHelper(this).getReadableDatabase();
            Cursor c = db.rawQuery("SELECT local_id FROM sync_state WHERE local_table = 'tabs' AND cloud_id = ? ORDER BY id DESC LIMIT 1",
                    new String[]{String.valueOf(tabId)});
            try {
                if (c.moveToFirst()) localId = c.getLong(0);
            } finally {
                c.close();
            }
        }
        final long resolvedLocal = localId;
        new Glyphs.Dialog(this)
                .setTitle("Locker returned")
                .setMessage("Print the customer's bill / receipt for Tab #" + tabId + "?")
                .setPositiveButton("🖨 Print", (d, w) -> {
                    Intent i = new Intent(this, ReceiptActivity.class);
                    // ReceiptActivity gets a local id under "tab_id" when one was found, otherwise
                    // the cloud id under "cloud_tab_id"; auto_print asks it to print without
                    // further taps.
                    if (resolvedLocal > 0) i.putExtra("tab_id", resolvedLocal);
                    else i.putExtra("cloud_tab_id", tabId);
                    i.putExtra("auto_print", true);
                    startActivity(i);
                })
                .setNegativeButton("No thanks", null)
                .show();
    }

    private void loadSessions() {
        // The range is formatted on the UI thread before the worker starts, so editing dates
        // during a load does not change what that load asks for.
        final String from = SQL_DATE.format(fromDate.getTime());
        final String to = SQL_DATE.format(toDate.getTime());

        sessionStatusText.setText("Loading...");
        // Old rows and the total are cleared at once, so stale figures are never shown beside the
        // "Loading..." text.
        sessionsContainer.removeAllViews();
        performanceContainer.removeAllViews();
        totalEarningsText.setText("-");

        // Null asks for every staff member's sessions; otherwise the request is limited to the
        // logged-in user's id.
        final Long performedBy = canManageLockers ? null : prefs.getLoggedInUserId();
        // Each load gets a rising number; the callback below compares it with loads to tell
        // whether a newer load has started since.
        final int load = ++loads;

        new Thread(new Runnable() {
            @Override public void run() {
                // Blocking fetch on the worker thread; result.ok decides between cloud data and
                // the local fallback.
                final SyncManager.ReportResult result = SyncManager.fetchReport(SpaActivity.this, "spa_sessions", from, to, performedBy);
                // Offline fallback: this device's own sauna/massage sales
                // only; other devices' sessions are missing here. The status
                // note makes that explicit.
                final JSONObject localData = result.ok ? null : localSpaData(from, to, performedBy);
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // An earlier load that ends after a later one is dropped, so the lists
                        // are filled once, for the dates shown.
                        if (load != loads) return;
                        try {
                            if (result.ok) {
                                sessionStatusText.setText("");
                                renderSessions(result.data);
                            } else if (localData != null) {
                                sessionStatusText.setText("Offline - showing this tablet's own sales only. Other devices' sessions appear once back online.");
                                renderSessions(localData);
                            } else {
                                // Neither source produced data, so the lists stay empty and only
                                // the error is shown.
                                sessionStatusText.setText(result.error);
                            }
                        } catch (JSONException e) {
                            // Rendering may already have added some rows before the exception; the
                            // status line tells the user the data is incomplete.
                            sessionStatusText.setText("Unexpected response from the cloud.");
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * lockers_in_use, sessions and total_earnings are required, and a missing one throws.
     * masseuse_performance is optional, and the local fallback never sets it, so that card is
     * absent offline.
     */
    private void renderSessions(JSONObject data) throws JSONException {
        // The locker board is hidden without locker rights; skip building it.
        if (canManageLockers) renderLockersInUse(data.getJSONArray("lockers_in_use"));

        // Whole numbers with US grouping, e.g. 12500.0 shows as "12,500"; fractional amounts are
        // rounded off.
        NumberFormat money = NumberFormat.getIntegerInstance(Locale.US);
        // Per-masseuse earnings breakdown, shown under the same rule as the
        // locker board.
        if (canManageLockers) renderMasseusePerformance(data.optJSONArray("masseuse_performance"), money);

        JSONArray sessions = data.getJSONArray("sessions");
        // The empty message is added, the loop then runs zero times, and the total is still
        // written below.
        if (sessions.length() == 0) {
            TextView empty = new TextView(this);
            empty.setText("No sessions in this range.");
            empty.setTextColor(getResources().getColor(R.color.brandSubtitle));
            empty.setTextSize(12);
            sessionsContainer.addView(empty);
        }
        LayoutInflater inflater = LayoutInflater.from(this);
        // A fresh parser for the stored "yyyy-MM-dd HH:mm:ss" form; a value it cannot parse is
        // shown as raw text instead.
        SimpleDateFormat cloudDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        for (int i = 0; i < sessions.length(); i++) {
            JSONObject s = sessions.getJSONObject(i);
            View row = inflater.inflate(R.layout.row_spa_session, sessionsContainer, false);

            String when;
            try {
                when = DISPLAY_DATETIME.format(cloudDateTime.parse(s.getString("created_at")));
            } catch (ParseException e) {
                when = s.optString("created_at", "");
            }
            ((TextView) row.findViewById(R.id.spaCellDate)).setText(when);
            ((TextView) row.findViewById(R.id.spaCellType)).setText("sauna".equals(s.getString("type")) ? "🧖" : "💆");
            ((TextView) row.findViewById(R.id.spaCellItem)).setText(s.getString("name"));

            // `locker` carries the locker label for sauna and the room label
            // for massage. Show each in its own column and suppress whichever
            // doesn't apply.
            String locker = s.optString("locker", null);
            // Turns the "null" text that optString gives for a JSON null into a real null, so the
            // emptiness checks below treat it as absent.
            if ("null".equals(locker)) locker = null;
            // For massage the label is moved into room and locker is cleared. For example, a
            // massage labelled "3" shows no locker text and "Room: 3" in the staff column when it
            // has no masseuse.
            boolean isMassage = "massage".equals(s.optString("type"));
            String room = isMassage ? locker : null;
            if (isMassage) locker = null;
            TextView lockerText = row.findViewById(R.id.spaCellLocker);
            // Time inside, sauna rows only: the in/out window once returned,
            // or the live elapsed time while still out.
            StringBuilder timeInfo = new StringBuilder();
            if ("sauna".equals(s.optString("type"))) {
                String startedAt = s.optString("started_at", s.optString("created_at", ""));
                // isNull is checked first because optString would turn a JSON null into the text
                // "null", which is long enough to pass the length checks.
                String returnedAtText = s.isNull("returned_at") ? null : s.optString("returned_at", null);
                if (startedAt.length() >= 16) {
                    // With both times present the row shows the window, e.g. started 14:05 and
                    // returned 15:35 gives "⏱ 14:05–15:35 · spent 1h 30m".
                    if (returnedAtText != null && returnedAtText.length() >= 16) {
                        long spentMinutes = elapsedMinutes(startedAt, returnedAtText);
                        timeInfo.append("⏱ ").append(startedAt.substring(11, 16)).append("–")
                                .append(returnedAtText.substring(11, 16)).append(" · spent ").append(elapsedLabel(spentMinutes));
                    } else if (!s.optBoolean("returned", false)) {
                        // still out — live elapsed
                        long elapsed = elapsedMinutes(startedAt, null);
                        // A line flagged returned but with no returned_at gets no time text at
                        // all.
                        timeInfo.append("⏱ ").append(elapsedLabel(elapsed)).append(" so far");
                    }
                }
            }
            // The locker cell's visibility is only set when there is locker or time text to show.
            if ((locker != null && !locker.isEmpty()) || timeInfo.length() > 0) {
                StringBuilder text = new StringBuilder();
                // Massage rows had locker cleared above, so only sauna lines show "Locker … -
                // out/returned".
                if (locker != null && !locker.isEmpty()) {
                    text.append("Locker ").append(locker)
                        .append(s.optBoolean("returned", false) ? " - returned" : " - out");
                }
                if (timeInfo.length() > 0) {
                    if (text.length() > 0) text.append("\n");
                    text.append(timeInfo);
                }
                lockerText.setText(text.toString());
                lockerText.setVisibility(View.VISIBLE);
            }
            // Without locker rights every row is the user's own session, so
            // the staff column is hidden.
            TextView staff = row.findViewById(R.id.spaCellStaff);
            // Shows the masseuse name first, then the room, then "-". Local rows store an empty
            // masseuse when no user is linked, so they fall through to the room.
            if (canManageLockers) {
                String masseuse = s.isNull("masseuse") ? null : s.optString("masseuse", null);
                staff.setText(masseuse != null && !masseuse.isEmpty() ? masseuse
                        : (room != null && !room.isEmpty() ? "Room: " + room : "-"));
            } else {
                staff.setVisibility(View.GONE);
            }
            // A table number, when present, goes on a second line in parentheses under the tab id.
            String tableNumber = s.isNull("table_number") ? null : s.optString("table_number", null);
            ((TextView) row.findViewById(R.id.spaCellTab)).setText(
                    "#" + s.getInt("tab_id") + (tableNumber != null && !tableNumber.isEmpty() ? "\n(" + tableNumber + ")" : ""));
            ((TextView) row.findViewById(R.id.spaCellAmount)).setText(money.format(s.getDouble("amount")));
            sessionsContainer.addView(row);
        }

        // The total comes from the payload, not from the rows drawn here. On the local path it is
        // the sum of the same listed lines.
        totalEarningsText.setText(money.format(data.getDouble("total_earnings")));
    }

    private void renderMasseusePerformance(JSONArray perf, NumberFormat money) throws JSONException {
        // Null when offline or absent, and empty when there are no massages; in both cases nothing
        // is added to the container.
        if (perf == null || perf.length() == 0) return;

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.card_tab);
        int pad = dp(10);
        card.setPadding(pad, pad, pad, pad);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = pad;
        card.setLayoutParams(lp);

        TextView heading = new TextView(this);
        heading.setText("Masseuse performance");
        heading.setTextColor(getResources().getColor(R.color.brandSlate));
        heading.setTypeface(null, Typeface.BOLD);
        heading.setTextSize(15);
        card.addView(heading);

        for (int i = 0; i < perf.length(); i++) {
            JSONObject p = perf.getJSONObject(i);
            // An id of 0, or none, marks massages sold without a masseuse. They are shown greyed
            // as "(sold with a room)" and never get an earned hint.
            boolean untagged = p.optLong("id", 0) == 0;
            // One row per masseuse, three segments:
            //   name (weighted)  ·  "N massages · earned X"  ·  total amount
            LinearLayout line = new LinearLayout(this);
            line.setOrientation(LinearLayout.HORIZONTAL);
            line.setPadding(0, pad / 2, 0, 0);

            TextView name = new TextView(this);
            name.setText(p.getString("name") + (untagged ? " (sold with a room)" : ""));
            name.setTextColor(getResources().getColor(untagged ? R.color.brandSubtitle : R.color.brandSlate));
            name.setTextSize(14);
            name.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            line.addView(name);

            TextView count = new TextView(this);
            double qty = p.optDouble("qty", 0);
            double commission = p.optDouble("commission", 0);
            String earnedHint = (!untagged && commission > 0)
                    ? "  ·  earned " + money.format(commission) : "";
            // Whole quantities print without decimals and 1 takes the singular: 3.0 gives "3
            // massages", 1.0 gives "1 massage", 2.5 gives "2.5 massages".
            count.setText((qty == Math.floor(qty) ? String.valueOf((long) qty) : String.valueOf(qty))
                    + (" massage" + (qty == 1 ? "" : "s")) + earnedHint);
            count.setTextColor(getResources().getColor(R.color.brandSubtitle));
            count.setTextSize(13);
            count.setPadding(pad, 0, pad, 0);
            line.addView(count);

            TextView amt = new TextView(this);
            // The amount sits last with no weight, so it stays right-aligned after the weighted
            // name takes the spare width.
            amt.setText(money.format(p.optDouble("amount", 0)));
            amt.setTextColor(getResources().getColor(R.color.brandSlate));
            amt.setTypeface(null, Typeface.BOLD);
            amt.setTextSize(14);
            line.addView(amt);

            card.addView(line);
        }

        performanceContainer.addView(card);
    }

    /**
     * Both stamps are parsed as "yyyy-MM-dd HH:mm:ss" in the device's default time zone; a null
     * returnedAt measures to the current clock. An end not after the start, a parse failure or a
     * null start (NullPointerException) all give 0. Integer division truncates, so 119 minutes 59
     * seconds is 119.
     */
    private static long elapsedMinutes(String startedAt, String returnedAt) {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        try {
            long start = fmt.parse(startedAt).getTime();
            long end = (returnedAt != null) ? fmt.parse(returnedAt).getTime() : System.currentTimeMillis();
            return end > start ? (end - start) / 60000 : 0;
        } catch (ParseException | NullPointerException e) {
            return 0;
        }
    }

    private static String elapsedLabel(long minutes) {
        // 1440 minutes or more is treated as never checked out and replaces the duration text.
        if (minutes >= 24 * 60) return "over a day - not checked out?";
        // For example, 75 gives "1h 15m" and 45 gives "45m".
        return minutes >= 60 ? (minutes / 60) + "h " + (minutes % 60) + "m" : minutes + "m";
    }

    // Local fallback mirrors the cloud payload's shape closely enough for
    // renderSessions(): lockers_in_use (still-open sauna bill lines) and a
    // date-ranged sessions list (every sauna + massage line in range,
    // returned or not).
    private JSONObject localSpaData(String from, String to, Long performedBy) {
        try {
            // Reads this device's database only, so the results cover sales recorded here.
            SQLiteDatabase db = new CashierDbHelper(this).getReadableDatabase();
            JSONObject out = new JSONObject();

            JSONArray lockers = new JSONArray();
            // Order item id plus the effective tab id, so Mark returned gets
            // the same local/cloud handling as the online board.
            Cursor c = db.rawQuery(
                    "SELECT oi.id, oi.tab_id, oi.service_slot_label, oi.created_at, t.table_number, "
                    + "COALESCE((SELECT s.cloud_id FROM sync_state s"
                    + " WHERE s.local_table = 'tabs' AND s.local_id = t.id"
                    + " AND s.cloud_id IS NOT NULL), t.id) "
                    + "FROM order_items oi "
                    + "JOIN products p ON p.id = oi.product_id "
                    + "JOIN tabs t ON t.id = oi.tab_id "
                    + "WHERE p.type = 'sauna' AND oi.service_returned_at IS NULL "
                    + "ORDER BY oi.created_at ASC", null);
            try {
                while (c.moveToNext()) {
                    JSONObject l = new JSONObject();
                    // The local order item row id, paired with local=true, so confirmReturnLocker
                    // skips the direct call and uses markLockerReturned.
                    l.put("order_item_id", c.getLong(0));
                    // effective cloud tab id; the local row id rides along
                    // for the post-return Print fallback
                    l.put("tab_id", c.getLong(5));
                    l.put("local_tab_id", c.getLong(1));
                    l.put("locker", c.isNull(2) ? "" : c.getString(2));
                    l.put("created_at", c.getString(3));
                    // started_at = when the line was added to the tab
                    l.put("started_at", c.getString(3));
                    l.put("table_number", c.isNull(4) ? "" : c.getString(4));
                    l.put("local", true); // still a local placeholder (cloud id unknown)
                    lockers.put(l);
                }
            } finally {
                c.close();
            }
            out.put("lockers_in_use", lockers);

            JSONArray sessions = new JSONArray();
            // Every sauna/massage line in the date range, optionally limited
            // to one staff member.
            double total = 0;
            // Columns: 0 local tab id, 1 line total, 2 created_at, 3 slot label, 4 returned_at, 5
            // product type, 6 name snapshot, 7 table number, 8 user name, 9 effective tab id. The
            // LEFT JOIN keeps lines with no performer, whose name comes back null.
            String sql = "SELECT oi.tab_id, oi.line_total, oi.created_at, oi.service_slot_label, "
                    + "oi.service_returned_at, p.type, oi.product_name_snapshot, t.table_number, "
                    + "u.name, COALESCE((SELECT s.cloud_id FROM sync_state s"
                    + " WHERE s.local_table = 'tabs' AND s.local_id = t.id"
                    + " AND s.cloud_id IS NOT NULL), t.id) "
                    + "FROM order_items oi "
                    + "JOIN products p ON p.id = oi.product_id "
                    + "JOIN tabs t ON t.id = oi.tab_id "
                    + "LEFT JOIN users u ON u.id = oi.performed_by "
                    + "WHERE p.type IN ('sauna','massage') AND " + BusinessDay.sqlDate(this, "oi.created_at")
                    + " BETWEEN ? AND ?" + (performedBy != null ? " AND oi.performed_by = " + performedBy : "")
                    + " ORDER BY oi.created_at DESC";
            // The from/to strings are bound as parameters and compared inclusively against the
            // business date of each line.
            c = db.rawQuery(sql, new String[]{from, to});
            try {
                while (c.moveToNext()) {
                    JSONObject s = new JSONObject();
                    s.put("tab_id", c.getLong(9)); // effective cloud id
                    s.put("amount", c.getDouble(1));
                    s.put("created_at", c.getString(2));
                    s.put("started_at", c.getString(2));
                    s.put("locker", c.isNull(3) ? "" : c.getString(3));
                    // A line counts as returned exactly when service_returned_at is set, and the
                    // time is copied only then.
                    s.put("returned", !c.isNull(4));
                    if (!c.isNull(4)) s.put("returned_at", c.getString(4));
                    s.put("type", c.getString(5));
                    s.put("name", c.getString(6));
                    s.put("table_number", c.isNull(7) ? "" : c.getString(7));
                    s.put("masseuse", c.isNull(8) ? "" : c.getString(8));
                    sessions.put(s);
                    // Sums every listed line, so the total matches the rows drawn for this range
                    // and staff filter.
                    total += c.getDouble(1);
                }
            } finally {
                c.close();
            }
            out.put("sessions", sessions);
            // Stored as a double, which renderSessions reads with getDouble exactly as it does for
            // the cloud payload.
            out.put("total_earnings", total);
            return out;
        } catch (JSONException e) {
            return null;
        }
    }

    private int dp(int value) {
        // Multiplies by screen density and truncates, e.g. 8 at density 2.625 gives 21 pixels.
        return (int) (value * getResources().getDisplayMetrics().density);
    }
}
