/*
 * Checks the inventory report screen against the hub: its cards, groups, filters, search and
 * product detail dialog, and the message shown when a server reports it has no inventory report.
 * The first test records stock and a sale locally and syncs them before the screen is built, so
 * the report reflects them. The second points the saved connection at a small local HTTP server
 * that refuses every request.
 */
package com.briralor.cashier;

import static com.briralor.cashier.testing.BackOffice.dialog;
import static com.briralor.cashier.testing.BackOffice.find;
import static com.briralor.cashier.testing.BackOffice.message;
import static com.briralor.cashier.testing.BackOffice.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briralor.cashier.db.CashierDbHelper;
import com.briralor.cashier.db.CashierRepository;
import com.briralor.cashier.sync.Prefs;
import com.briralor.cashier.testing.Hub;
import com.briralor.cashier.testing.Sales;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Inventory report from the hub: cards, groups, low/out filters, search, detail, and an older hub. */
@RunWith(RobolectricTestRunner.class)
public class InventoryActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before public void startHub() { Hub.start(); }

    @After public void stopHub() { Hub.stop(); }

    /**
     * Counts the children of the product list, which includes a group banner while one is shown.
     */
    private static int rows(Activity a) {
        return ((LinearLayout) a.findViewById(R.id.inventoryListContainer)).getChildCount();
    }

    @Test
    public void reportShowsStatesGroupsFiltersSearchAndDetail() {
        Hub.loggedIn(app, Hub.MANAGER);
        Prefs prefs = new Prefs(app);
        SQLiteDatabase db = new CashierDbHelper(app).getWritableDatabase();
        String today = BusinessDay.today(app);
        // Today's stock of 24 and 3 is entered for products 101 and 102, one unit of 102 is sold,
        // and all of it is synced before the report is read.
        CashierRepository.addStockEntry(db, prefs.getLoggedInTenantId(), 101, today, 24, "crate", prefs.getLoggedInUserId());
        CashierRepository.addStockEntry(db, prefs.getLoggedInTenantId(), 102, today, 3, "crate", prefs.getLoggedInUserId());
        Sales.sell(app, 102, 1, "cash");
        Sales.sync(app);

        Activity a = Robolectric.buildActivity(InventoryActivity.class).setup().get();
        // The status text is hidden once the report has loaded.
        Hub.await("the inventory report", () -> a.findViewById(R.id.inventoryStatusText).getVisibility() == View.GONE);
        // 8 stock-tracked products: Nile 24 is fine, Club 3 - 1 = 2 is low (<= 5), the other six are out.
        assertEquals("8", ((TextView) a.findViewById(R.id.cardProducts)).getText().toString());
        assertEquals("1", ((TextView) a.findViewById(R.id.cardLow)).getText().toString());
        assertEquals("6", ((TextView) a.findViewById(R.id.cardOut)).getText().toString());
        View groups = a.findViewById(R.id.inventoryGroupsContainer);
        // The group line gives its product count and then today's sales, and its stock adds up as
        // 24 + 2 = 26 left.
        assertNotNull(find(groups, "Beer  (2)   sold 1 today"));
        assertNotNull(find(groups, "26 left"));
        assertEquals(8, rows(a));

        // Low gives 7 rows, the one low product plus the six that are out, while out alone gives
        // 6.
        tap(a.findViewById(R.id.filterLow));   // low keeps the out-of-stock ones too
        assertEquals(7, rows(a));
        tap(a.findViewById(R.id.filterOut));
        assertEquals(6, rows(a));
        tap(a.findViewById(R.id.filterAll));
        // Tapping a group's row limits the list to that group.
        tap((View) find(groups, "Beer").getParent());   // the group's row
        assertEquals(3, rows(a));              // the "Showing Beer ..." banner and its two products
        // Tapping the banner clears the group filter. The upper-case search then still finds the
        // single product, so the search ignores case.
        tap(find(a.findViewById(R.id.inventoryListContainer), "Showing Beer"));
        ((EditText) a.findViewById(R.id.inventorySearch)).setText("CLUB");
        View list = a.findViewById(R.id.inventoryListContainer);
        assertEquals(1, rows(a));
        assertNotNull(find(list, "LOW"));

        // Tapping the product's card opens a detail dialog, which values the 2 bottles left at
        // 6,200 at cost.
        tap((View) find(list, "Club Pilsener").getParent().getParent());   // the product's card
        String detail = message(dialog());
        assertTrue(detail, detail.startsWith("In stock now: 2 bottle\nSold today: 1\nNever physically counted\n"
                + "Stock value at cost: UGX 6,200\nCounts towards: Beer\n"));
    }

    @Test
    public void hubWithoutTheReportSaysWhatToUpload() throws Exception {
        Hub.loggedIn(app, Hub.MANAGER);
        // An older hub whose hub_reports.php predates the inventory report.
        HttpServer old = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        old.createContext("/", ex -> {
            byte[] body = "{\"ok\":false,\"error\":\"unknown report: inventory\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(400, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        old.start();
        try {
            Prefs prefs = new Prefs(app);
            // Only the URL changes, and the slug and secret are kept from the hub login.
            prefs.saveConnectionDetails("http://127.0.0.1:" + old.getAddress().getPort(), prefs.getTenantSlug(), prefs.getSecret());
            Activity a = Robolectric.buildActivity(InventoryActivity.class).setup().get();
            TextView status = a.findViewById(R.id.inventoryStatusText);
            // Waits until the loading text is gone, then expects the unknown-report error to be
            // turned into advice to upload the file.
            Hub.await("the refusal", () -> !status.getText().toString().startsWith("Loading"));
            assertEquals("The server doesn't have the Inventory report yet - upload the latest hub_reports.php.",
                    status.getText().toString());
        } finally {
            // Stopping the server in finally releases the port even when an assertion fails.
            old.stop(0);
        }
    }
}
