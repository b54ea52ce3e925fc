/*
 * Checks when SaunaPass.printDue asks for a pass, using a tab in a database that holds only the
 * rows this test inserts: one tenant, one "sauna" product and one "drink" product. Lines are added
 * through CashierRepository, and markPrinted is called in between. The outcome shows a pass is due
 * only when a sauna line has been added since the last markPrinted, so the order of adding, asking
 * and marking is what is under test.
 */
package com.briralor.cashier;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.briralor.cashier.db.CashierDbHelper;
import com.briralor.cashier.db.CashierRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SaunaPassTest {

    /**
     * Inserts a product for tenant 1; insertOrThrow makes a duplicate id fail the test at once.
     */
    private static void product(SQLiteDatabase db, long id, String name, String type, double price) {
        ContentValues v = new ContentValues();
        v.put("id", id);
        v.put("tenant_id", 1);
        v.put("name", name);
        v.put("type", type);
        v.put("price", price);
        db.insertOrThrow("products", null, v);
    }

    @Test
    public void onlyANewSaunaLineAsksForThePass() {
        Context ctx = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = new CashierDbHelper(ctx).getWritableDatabase();
        // Tenant 1 is inserted first because both the products and the tab refer to it.
        ContentValues t = new ContentValues();
        t.put("id", 1);
        t.put("name", "Venue");
        t.put("slug", "venue");
        db.insertOrThrow("tenants", null, t);
        product(db, 10, "Sauna", "sauna", 20000);
        product(db, 11, "Soda", "drink", 2000);
        long tab = CashierRepository.openTab(db, 1, "5", 1, false, null);

        // A tab with no lines needs no pass.
        assertFalse(SaunaPass.printDue(ctx, db, tab));
        CashierRepository.addItem(db, tab, 1, CashierRepository.getProduct(db, 10), 1, false, false, null);
        assertTrue(SaunaPass.printDue(ctx, db, tab));

        // Marking the tab as printed covers the sauna line already on it, so printDue turns false
        // again.
        SaunaPass.markPrinted(ctx, db, tab);
        assertFalse(SaunaPass.printDue(ctx, db, tab));

        // A later drink doesn't ask again; another sauna does.
        CashierRepository.addItem(db, tab, 1, CashierRepository.getProduct(db, 11), 1, false, false, null);
        assertFalse(SaunaPass.printDue(ctx, db, tab));
        CashierRepository.addItem(db, tab, 1, CashierRepository.getProduct(db, 10), 1, false, false, null);
        assertTrue(SaunaPass.printDue(ctx, db, tab));
    }
}
