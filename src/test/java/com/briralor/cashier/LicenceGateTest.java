package com.briralor.cashier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.database.Cursor;
import android.view.View;
import android.widget.GridView;

import com.briralor.cashier.db.CashierDbHelper;
import com.briralor.cashier.logic.LicenseCore;
import com.briralor.cashier.sync.LicenseManager;
import com.briralor.cashier.testing.Hub;
import com.briralor.cashier.testing.Sales;
import com.briralor.cashier.testing.Users;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 8: without a licence token new sales are never paused. The blocked states (LOCKED,
 * CLOCK_TAMPERED) need a verified token (LicenseManager.status reads the clock watermark only for
 * one), and none can be had here, so only the open path is exercised.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceGateTest {

    @BeforeClass public static void hub() { Hub.start(); }
    @AfterClass public static void stopHub() { Hub.stop(); }

    @Test
    public void withoutATokenNewSaleAndAddingAnItemGoThrough() {
        Application app = RuntimeEnvironment.getApplication();
        Hub.loggedIn(app, Hub.CASHIER);
        // The hub refuses a licence and its pulls carry none.
        assertNotNull(LicenseManager.refreshOnline(app));
        Sales.sync(app);
        assertEquals(LicenseCore.State.NONE, LicenseManager.status(app).state);

        TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class).setup().get();
        assertEquals(View.GONE, tabs.findViewById(R.id.licenseBanner).getVisibility());
        Users.tapItem((GridView) tabs.findViewById(R.id.tabsGrid), 0); // the New Sale card
        assertTrue(Users.dialog().isShowing());
        Users.press(AlertDialog.BUTTON_POSITIVE);
        TabDetailActivity tab = Users.follow(tabs, TabDetailActivity.class);

        GridView products = tab.findViewById(R.id.productGrid);
        Users.tapItem(products, Users.position(products, "Waragi tot"));
        if (Users.dialog() != null && Users.dialog().isShowing()) Users.press(AlertDialog.BUTTON_POSITIVE);
        try (Cursor c = new CashierDbHelper(app).getReadableDatabase().rawQuery(
                "SELECT product_name_snapshot FROM order_items WHERE tab_id = ?",
                new String[] {String.valueOf(tab.getIntent().getLongExtra("tab_id", -1))})) {
            assertTrue(c.moveToFirst());
            assertEquals("Waragi tot", c.getString(0));
        }
        assertFalse(LicenseManager.blocksSales(app));
    }
}
