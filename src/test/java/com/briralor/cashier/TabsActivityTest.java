/*
 * Robolectric tests drive the open-tabs screen as a logged-in cashier against a hub started once
 * for the whole class. Each test reaches the screen through SalesFlow, acts on it with the Users
 * and Checkout helpers, then checks the views, the activity it started, or the local database.
 * Before every test the app context is logged in as the cashier. After every test the class waits
 * for sync to go idle, so a background push from one test cannot leak into the next.
 */
package com.briralor.cashier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.briralor.cashier.db.CashierDbHelper;
import com.briralor.cashier.sync.SyncManager;
import com.briralor.cashier.testing.Checkout;
import com.briralor.cashier.testing.Hub;
import com.briralor.cashier.testing.Sales;
import com.briralor.cashier.testing.SalesFlow;
import com.briralor.cashier.testing.Users;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 17-19: the open tabs grid, the New Sale dialog and the licence notice, as a cashier. */
@RunWith(RobolectricTestRunner.class)
public class TabsActivityTest {

    /**
     * Application context, set afresh before each test and handed to the helpers for database and
     * hub calls.
     */
    private Context ctx;

    @BeforeClass public static void startHub() { Hub.start(); }
    @AfterClass public static void stopHub() { Hub.stop(); }

    @Before public void login() {
        ctx = RuntimeEnvironment.getApplication();
        Hub.loggedIn(ctx, Hub.CASHIER);
    }

    @After public void idle() { Hub.awaitSyncIdle(); }

    /** Job 17: a tab opened on another tablet shows up in the grid and opens its tab screen. */
    @Test
    public void gridShowsOpenTabsAndOpensOne() throws Exception {
        // Cloud id of a tab created as if by another tablet; it is mapped to its local id further
        // down.
        long cloud = SalesFlow.otherDeviceTab(ctx, "9", 101, 3);
        TabsActivity tabs = SalesFlow.tabs();

        GridView grid = tabs.findViewById(R.id.tabsGrid);
        int card = Users.position(grid, "Table 9");
        // For example, a grid of 3 cards holds 2 open tabs, so the label must read "2 open tabs";
        // a grid of 2 gives "1 open tab".
        int open = grid.getCount() - 1;        // the first card is New Sale
        assertEquals(open + (open == 1 ? " open tab" : " open tabs"), ((TextView) tabs.findViewById(R.id.openTabsLabel)).getText().toString());
        assertTrue(Sales.text(grid.getAdapter().getView(card, null, grid))
                .contains("Table 9\nOpened by Colin Cashier\n3 items \u00b7 just now\nUGX 15,000\n"));
        Users.tapItem(grid, card);
        // The tab screen is opened with a local id, so the cloud id is mapped first; if the intent
        // lacks "tab_id", the -1 default makes the check fail.
        Long local = SyncManager.localTabIdFor(new CashierDbHelper(ctx).getReadableDatabase(), cloud);
        assertEquals((long) local, Users.started(tabs, TabDetailActivity.class).getLongExtra("tab_id", -1));
    }

    /** Job 18: New Sale with table, takeaway, waiter and washer opens the tab screen; the hub gets the tab. */
    @Test
    public void newSaleOpensTheTab() throws Exception {
        TabsActivity tabs = SalesFlow.tabs();
        AlertDialog d = SalesFlow.newSaleDialog(tabs);
        ((EditText) d.findViewById(R.id.tableNumberInput)).setText(" 7 ");
        // A click toggles the checkbox, so the tab becomes takeaway.
        d.findViewById(R.id.takeawayCheckbox).performClick();
        Checkout.click(d.findViewById(R.id.waiterPickText));
        Checkout.pick(Checkout.dialog(), "Brian");
        Checkout.click(d.findViewById(R.id.washerPickText));
        Checkout.pick(Checkout.dialog(), "Joan");
        assertEquals("Waiter: Brian", ((TextView) d.findViewById(R.id.waiterPickText)).getText().toString());
        Checkout.press(d, AlertDialog.BUTTON_POSITIVE);

        TabDetailActivity detail = Users.follow(tabs, TabDetailActivity.class);
        // Waits until the new tab has been pushed before the database and round-trip checks run.
        Hub.awaitSyncIdle();
        long tab = SalesFlow.tabId(detail);
        assertEquals("Table 7 \u00b7 Takeaway", ((TextView) detail.findViewById(R.id.tabTitle)).getText().toString());
        // The six columns are joined with '|' so one string checks them all; the table number
        // typed as " 7 " is stored as 7.
        assertEquals("open|7|1|14|1|2", Checkout.q(ctx, "SELECT status || '|' || table_number || '|' || is_takeaway"
                + " || '|' || waiter_id || '|' || tagged_waiter_id || '|' || tagged_washer_id FROM tabs WHERE id = ?", tab));
        SalesFlow.assertRoundTrip(ctx, tab);
    }

    /** Job 19: without a licence token there is no banner and no pop-up, and sales go ahead. */
    @Test
    public void noLicenceTokenMeansNoBannerAndSalesAllowed() {
        TabsActivity tabs = SalesFlow.tabs();
        assertEquals(View.GONE, tabs.findViewById(R.id.licenseBanner).getVisibility());
        // No alert dialog has been shown since the screen started.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        AlertDialog d = SalesFlow.newSaleDialog(tabs);
        assertNotNull(d.findViewById(R.id.tableNumberInput));
        assertTrue(d.isShowing());
    }
}
