/*
 * Drives the customers screen and the customer picker of the new-sale dialog through Robolectric.
 * Before each test the hub is started and a cashier is logged in, and the hub is stopped after
 * each test. Each test builds an activity and clicks through its dialogs, which latestDialog
 * fetches after idling the main looper. It then checks the visible rows, the local database
 * through count, or the hub's export through hubCustomer. Sales.sync runs before every hubCustomer
 * call, because the export is read from the hub and not from the device.
 */
package com.briralor.cashier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.briralor.cashier.db.CashierDbHelper;
import com.briralor.cashier.sync.SyncManager;
import com.briralor.cashier.testing.Hub;
import com.briralor.cashier.testing.Sales;

import org.json.JSONArray;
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

import java.util.HashMap;

/** Issue 9: the customers list, the add/edit form and the picker of the new-sale dialog. */
@RunWith(RobolectricTestRunner.class)
public class CustomersTest {

    /**
     * Application context, set again in setUp and shared by the database helper, the sync calls
     * and the hub calls.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The hub is started before the cashier is logged in, so every test begins with that
        // cashier signed in.
        Hub.start();
        Hub.loggedIn(app, Hub.CASHIER);
    }

    @After
    public void stopHub() {
        // JUnit runs this after every test, failing ones included, so the hub never outlives a
        // test.
        Hub.stop();
    }

    @Test
    public void addedAndEditedCustomerReachesTheHub() {
        Activity screen = Robolectric.buildActivity(CustomersActivity.class).setup().get();
        screen.findViewById(R.id.addCustomerButton).performClick();
        // The add button opens the form as a dialog, and latestDialog idles the looper first so
        // that the dialog is already shown.
        AlertDialog form = latestDialog();
        ((EditText) form.findViewById(R.id.customerNameInput)).setText("Grace Atim");
        ((EditText) form.findViewById(R.id.customerPhoneInput)).setText("0700 111 222");
        // With a name and a phone the form is accepted and dismissed, unlike the notes-only form
        // in emptyFormIsRefused, which stays open.
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(form.isShowing());
        // Row text has one field per line, here the name and then the phone.
        assertTrue(Sales.rows(screen.findViewById(R.id.customersList)).contains("Grace Atim\n0700 111 222"));
        // The phone is looked up in the hub's export only after a sync, so a match proves the new
        // customer was pushed.
        Sales.sync(app);
        assertEquals("0700 111 222", hubCustomer("Grace Atim").optString("phone"));

        // Synced now: the edit goes through hub_customer_update.
        ListView list = screen.findViewById(R.id.customersList);
        // The assertion below shows that row 0 reopens the form filled with the name just added,
        // ready for editing.
        click(list, 0);
        form = latestDialog();
        assertEquals("Grace Atim", ((EditText) form.findViewById(R.id.customerNameInput)).getText().toString());
        ((EditText) form.findViewById(R.id.customerTableInput)).setText("7");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Sales.rows(list).contains("Grace Atim\n0700 111 222\nTable 7"));
        Sales.sync(app);
        // optString returns the value as text, so the hub's table number is compared as the string
        // "7".
        assertEquals("7", hubCustomer("Grace Atim").optString("table_number"));
    }

    @Test
    public void emptyFormIsRefused() {
        Activity screen = Robolectric.buildActivity(CustomersActivity.class).setup().get();
        screen.findViewById(R.id.addCustomerButton).performClick();
        AlertDialog form = latestDialog();
        ((EditText) form.findViewById(R.id.customerNotesInput)).setText("notes alone are not enough");
        // Notes alone must not create a customer.
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TextView error = form.findViewById(R.id.customerFormError);
        // Refusal shows in three ways: the dialog stays up, the error line turns visible, and no
        // row is inserted.
        assertTrue(form.isShowing());
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("Enter a name, a phone number or a table.", error.getText().toString());
        assertEquals(1, count("SELECT COUNT(*) FROM customers"));   // only the seed's customer
    }

    @Test
    public void hubCustomersAreListedAndSearched() {
        Activity screen = Robolectric.buildActivity(CustomersActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.customersList);
        TextView empty = screen.findViewById(R.id.customersEmptyText);
        String row = Sales.rows(list);
        // A row has four lines: name, phone, "-" where no table is set, and notes. The row text is
        // also the failure message, so a mismatch shows what was listed.
        assertTrue(row, row.contains("John Okello\n0772 123 456\n-\nRegular - likes the terrace"));

        EditText search = screen.findViewById(R.id.customerSearchInput);
        // Filtering follows the text as it is set, with no button. A phone fragment leaves one
        // match, and text matching nobody leaves none.
        search.setText("0772");
        assertEquals(1, list.getAdapter().getCount());
        search.setText("nobody like this");
        assertEquals(0, list.getAdapter().getCount());
        // With zero matches the empty text becomes visible and switches to the search wording.
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("No customer matches this search.", empty.getText().toString());
    }

    @Test
    public void pickerOfTheNewSaleSetsTheTabsCustomer() {
        Activity tabs = Robolectric.buildActivity(TabsActivity.class).setup().get();
        // Waits until Hub reports that sync is idle before the grid is used.
        Hub.awaitSyncIdle();
        GridView grid = tabs.findViewById(R.id.tabsGrid);
        // Clicking grid item 0 opens the new-sale dialog, and -1 is passed as the item id.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, -1);
        AlertDialog newSale = latestDialog();
        TextView pick = newSale.findViewById(R.id.customerPickText);

        // A customer made from the picker comes straight back.
        pick.performClick();
        // The picker dialog offers a new-customer entry, which opens the same add form.
        latestDialog().findViewById(R.id.pickerNewCustomer).performClick();
        AlertDialog form = latestDialog();
        ((EditText) form.findViewById(R.id.customerPhoneInput)).setText("0788 000 111");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A customer saved with only a phone is picked at once, so the pick text shows the phone
        // in place of a name.
        assertEquals("0788 000 111", pick.getText().toString());

        // Picking a listed customer, found by search.
        pick.performClick();
        AlertDialog picker = latestDialog();
        ((EditText) picker.findViewById(R.id.pickerSearchInput)).setText("okello");
        ListView list = picker.findViewById(R.id.pickerList);
        assertEquals(1, list.getAdapter().getCount());
        click(list, 0);
        // Choosing a row closes the picker and writes the customer's name onto the new-sale
        // dialog.
        assertFalse(picker.isShowing());
        assertEquals("John Okello", pick.getText().toString());

        newSale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the positive button's work finish before the started activity is read.
        ShadowLooper.idleMainLooper();
        Intent detail = shadowOf(tabs).getNextStartedActivity();
        assertEquals(TabDetailActivity.class.getName(), detail.getComponent().getClassName());
        // -1 is only the default if the "tab_id" extra were absent.
        long tabId = detail.getLongExtra("tab_id", -1);
        // The tab row's customer_id must equal the picked customer's id, and count reads both
        // values.
        assertEquals(count("SELECT id FROM customers WHERE name = 'John Okello'"),
                count("SELECT customer_id FROM tabs WHERE id = " + tabId));
    }

    /**
     * Idles the main looper so pending show calls run, then returns the most recent dialog. The
     * cast fails the test if that dialog is not an AlertDialog.
     */
    private static AlertDialog latestDialog() {
        ShadowLooper.idleMainLooper();
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        return (AlertDialog) d;
    }

    /**
     * Acts like a tap on a row by building that row's view and passing its position and adapter
     * id. It then idles the looper so any dialog the click opens is shown.
     */
    private static void click(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position,
                list.getAdapter().getItemId(position));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns the first column of the first row, for COUNT(*) as well as single id lookups, so the
     * query is expected to return at least one row.
     */
    private long count(String sql) {
        try (Cursor c = new CashierDbHelper(app).getReadableDatabase().rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    /** The customer of that name in the hub's export, as a new device would pull it. */
    private JSONObject hubCustomer(String name) {
        // Reads the hub's export with an empty parameter map. A failed call fails the test with
        // the hub's error text as the message.
        SyncManager.ReportResult r = SyncManager.hubGet(app, "hub_export.php", new HashMap<>());
        assertTrue(r.error, r.ok);
        JSONArray customers = r.data.optJSONArray("customers");
        // Returns the first customer whose name matches exactly, or fails with the whole customer
        // list when none matches.
        for (int i = 0; i < customers.length(); i++) {
            if (name.equals(customers.optJSONObject(i).optString("name"))) return customers.optJSONObject(i);
        }
        throw new AssertionError(name + " is not in the hub's customers: " + customers);
    }
}
