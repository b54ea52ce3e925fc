/*
 * Tests customer account balances kept on the hub: deposits made through the accounts screen,
 * paying a tab from the account, and the screen's refusals. Every test starts the hub and logs in
 * as cashier. Balances are then read straight from `hub_accounts.php` by the seeded customer's hub
 * id, 301. Deposit forms are reached through `depositFormFor`, which searches the customer picker,
 * taps its single match and returns the dialog shown next. `johnLocalId` maps the hub id back to
 * the local customer row through `sync_state`, so a local tab can be charged to that account.
 */
package com.briralor.cashier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.briralor.cashier.db.CashierDbHelper;
import com.briralor.cashier.db.CashierRepository;
import com.briralor.cashier.sync.Prefs;
import com.briralor.cashier.sync.SyncManager;
import com.briralor.cashier.testing.Hub;
import com.briralor.cashier.testing.Sales;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Issue 10: customer account balances, deposits, and paying a tab from the account. */
@RunWith(RobolectricTestRunner.class)
public class CustomerAccountsTest {

    /** The seed's customer John Okello, by its hub id. */
    private static final long JOHN_CLOUD_ID = 301;

    /**
     * Set in `setUp` rather than at declaration; the hub helpers and database helpers all take it.
     */
    private Application app;

    /**
     * The hub is started before logging in, since the login is done against it.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Hub.start();
        Hub.loggedIn(app, Hub.CASHIER);
    }

    @After
    public void stopHub() {
        Hub.stop();
    }

    /**
     * The first load shows no balances, so the deposit of 20,000 is the only account and the list
     * must reload to exactly one row.
     */
    @Test
    public void depositShowsInTheListAndTheHub() throws Exception {
        Activity screen = Robolectric.buildActivity(CustomerAccountsActivity.class).setup().get();
        TextView status = screen.findViewById(R.id.accountsStatus);
        Hub.await("the first load", () -> status.getText().toString().startsWith("No customer has money"));

        AlertDialog form = depositFormFor(screen, "Okello");
        inputs(form).get(0).setText("20000");
        inputs(form).get(1).setText("receipt 12");
        // After the click the form has closed and the list shows the name, phone and balance; the
        // hub reports 20,000.
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        LinearLayout list = screen.findViewById(R.id.accountsContainer);
        Hub.await("the reloaded list", () -> list.getChildCount() == 1);
        assertFalse(form.isShowing());
        assertEquals("John Okello  ·  0772 123 456\nUGX 20,000\n", Sales.text(list));
        assertEquals("1 account · UGX 20,000 on account", status.getText().toString());
        assertEquals(20000, hubBalance(), 0.001);
    }

    @Test
    public void tabPaidFromTheAccountLowersTheBalanceButNotBelowIt() throws Exception {
        // The deposit is posted straight to the hub and carries its own `client_ref`.
        JSONObject deposit = new JSONObject().put("action", "deposit").put("customer_id", JOHN_CLOUD_ID)
                .put("amount", 10000).put("mode", "cash").put("reference", "")
                .put("performed_by", new Prefs(app).getLoggedInUserId()).put("client_ref", "test-deposit-1");
        assertTrue(SyncManager.hubPost(app, "hub_accounts.php", deposit).ok);
        // The tab is charged to the customer's local id; 101 x3 = 15,000, above the 10,000 on
        // account.
        long tab = Sales.openTab(app, 101, 3, johnLocalId());    // 3 x Nile Special = 15,000

        Activity close = Robolectric.buildActivity(CloseTabActivity.class,
                new Intent(app, CloseTabActivity.class).putExtra("tab_id", tab)).setup().get();
        ViewGroup modes = close.findViewById(R.id.modesContainer);
        // The account tile appears only after the balance has loaded, hence the wait.
        Hub.await("the account tile", () -> modes.findViewWithTag("account") != null);
        modes.findViewWithTag("account").performClick();
        // Paying the full 15,000 from the account is refused with a toast, and the screen stays
        // open.
        close.findViewById(R.id.confirmButton).performClick();
        assertEquals("Only UGX 10,000 is on the customer's account - pay the rest another way.",
                ShadowToast.getTextOfLatestToast());
        assertFalse(close.isFinishing());

        ((EditText) close.findViewById(R.id.amountPaidInput)).setText("10000");
        // Taking exactly the 10,000 on account is accepted and the screen finishes; after a sync
        // the hub balance is 10,000 - 10,000 = 0.
        close.findViewById(R.id.confirmButton).performClick();
        assertTrue(close.isFinishing());
        Sales.sync(app);
        assertEquals(0, hubBalance(), 0.001);
    }

    /**
     * Three refusals in order: a deposit with no amount, a customer with no hub id, and the
     * refresh once the hub has stopped.
     */
    @Test
    public void refusals() {
        Activity screen = Robolectric.buildActivity(CustomerAccountsActivity.class).setup().get();
        TextView status = screen.findViewById(R.id.accountsStatus);
        // Waits only for loading to end, whatever the first message is.
        Hub.await("the first load", () -> !status.getText().toString().equals("Loading..."));

        // No amount.
        AlertDialog form = depositFormFor(screen, "Okello");
        // The form stays showing after an empty amount, so it is dismissed by hand.
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Enter the amount deposited.", ShadowToast.getTextOfLatestToast());
        assertTrue(form.isShowing());
        form.dismiss();

        // A customer the hub doesn't know yet.
        CashierRepository.addCustomer(new CashierDbHelper(app).getWritableDatabase(),
                new Prefs(app).getLoggedInTenantId(), "Walter New", null, null, null);
        AlertDialog notSynced = depositFormFor(screen, "Walter");
        // The title is read through the platform's `alertTitle` view id, since the dialog exposes
        // it no other way.
        assertEquals("Not synced yet", ((TextView) notSynced.findViewById(
                app.getResources().getIdentifier("alertTitle", "id", "android"))).getText().toString());
        notSynced.dismiss();
        // Lets background syncing settle before the hub is stopped.
        Hub.awaitSyncIdle();

        // Offline.
        Hub.stop();
        screen.findViewById(R.id.accountsRefreshButton).performClick();
        Hub.await("the offline message", () -> status.getText().toString().endsWith("Customer accounts need a connection."));
    }

    /** Deposit button, then the picker searched for one customer and that customer tapped. */
    private static AlertDialog depositFormFor(Activity screen, String search) {
        // The search must leave exactly one row, or the count assertion fails before the tap.
        screen.findViewById(R.id.accountsDepositButton).performClick();
        AlertDialog picker = latestDialog();
        ((EditText) picker.findViewById(R.id.pickerSearchInput)).setText(search);
        ListView list = picker.findViewById(R.id.pickerList);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        return latestDialog();
    }

    private static AlertDialog latestDialog() {
        // Drains the main looper first, so a dialog posted by the last click is the latest one
        // shown.
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The dialog's text fields in order. */
    private static List<EditText> inputs(AlertDialog dialog) {
        // Walks the dialog's whole window, so fields nested in layouts are found too.
        List<EditText> out = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), out);
        return out;
    }

    /**
     * The walk is depth-first and visits a parent before its children, so fields come in layout
     * order; the deposit form's index 0 is the amount and index 1 the reference.
     */
    private static void collect(View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /**
     * Looks up the local row synced from hub customer 301; the assertion fails if the seed has not
     * reached this tablet.
     */
    private long johnLocalId() {
        try (Cursor c = new CashierDbHelper(app).getReadableDatabase().rawQuery(
                "SELECT local_id FROM sync_state WHERE local_table = 'customers' AND cloud_id = ?",
                new String[] {String.valueOf(JOHN_CLOUD_ID)})) {
            assertTrue(c.moveToFirst());
            return c.getLong(0);
        }
    }

    /**
     * Reads the balance live from the hub, failing with the hub's error text if the call does not
     * succeed.
     */
    private double hubBalance() {
        SyncManager.ReportResult r = SyncManager.hubGet(app, "hub_accounts.php", "balance=" + JOHN_CLOUD_ID);
        assertTrue(r.error, r.ok);
        // `optDouble` yields NaN when there is no balance, which then fails any numeric
        // comparison.
        return r.data.optDouble("balance");
    }
}
