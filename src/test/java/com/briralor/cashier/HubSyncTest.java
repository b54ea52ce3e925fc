/*
 * Runs the app's network paths against the hub: background sync of a tab followed by the tabs
 * poll, the update check, the licence check, and the saved report copy shown when the hub is down.
 * Each test starts the hub beforehand and stops it afterwards. The tests read the local database
 * through count, which returns 0 when a query yields no row.
 */
package com.briralor.cashier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briralor.cashier.db.CashierDbHelper;
import com.briralor.cashier.db.CashierRepository;
import com.briralor.cashier.sync.LicenseManager;
import com.briralor.cashier.sync.Prefs;
import com.briralor.cashier.sync.SyncManager;
import com.briralor.cashier.sync.UpdateChecker;
import com.briralor.cashier.testing.Hub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Background sync, tabs poll, update check, licence check and the offline report copy, against the hub stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HubSyncTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before public void startHub() { Hub.start(); }

    @After public void stopHub() { Hub.stop(); }

    /**
     * The args are bound to the ? placeholders in order.
     */
    private static long count(SQLiteDatabase db, String sql, String... args) {
        try (Cursor c = db.rawQuery(sql, args)) { return c.moveToFirst() ? c.getLong(0) : 0; }
    }

    @Test
    public void backgroundSyncPushesATabThatComesBackInTheTabsPoll() throws Exception {
        Hub.loggedIn(app, Hub.CASHIER);
        Prefs prefs = new Prefs(app);
        SQLiteDatabase db = new CashierDbHelper(app).getWritableDatabase();
        // The tab and its two units of product 101 are created through the repository directly,
        // with no screen involved.
        long tabId = CashierRepository.openTab(db, prefs.getLoggedInTenantId(), "7", prefs.getLoggedInUserId(), false, null);
        CashierRepository.addItem(db, tabId, prefs.getLoggedInTenantId(), CashierRepository.getProduct(db, 101),
                2, true, false, null, prefs.getLoggedInUserId(), null);

        // After the background sync, the tab's sync_state row must be marked synced with a cloud
        // id. If no row matches, count returns 0 and the check fails.
        SyncManager.triggerBackgroundSync(app);
        Hub.awaitSyncIdle();
        long cloudId = count(db, "SELECT cloud_id FROM sync_state WHERE local_table = 'tabs' AND local_id = ? AND status = 'synced'",
                String.valueOf(tabId));
        assertTrue("tab not synced", cloudId > 0);

        // The poll is told that the tab's cloud id is already known, and the answer is then
        // searched for the tab by that id.
        JSONObject poll = SyncManager.hubPost(app, "hub_tabs_sync.php",
                new JSONObject().put("known", new JSONArray().put(cloudId))).data;
        JSONObject tab = null;
        JSONArray tabs = poll.getJSONArray("tabs");
        for (int i = 0; i < tabs.length(); i++) if (tabs.getJSONObject(i).getLong("id") == cloudId) tab = tabs.getJSONObject(i);
        assertNotNull("pushed tab missing from the poll", tab);
        assertEquals(44000, tab.getDouble("total_amount"), 0.001);   // 2 buckets of 5 at 22,000, totalled by the hub
        assertEquals(1, tab.getJSONArray("items").length());

        // Pulling the tabs back still leaves one tab and one item locally, so the pull matched the
        // pushed tab rather than adding a second copy.
        assertTrue(SyncManager.pullTabs(app, db));
        assertEquals(1, count(db, "SELECT COUNT(*) FROM tabs"));
        assertEquals(1, count(db, "SELECT COUNT(*) FROM order_items"));
    }

    @Test
    public void updateCheckReadsTheStandInsVersion() {
        Hub.pairAndPull(app);
        // The update check returns null until the hub is set to version code 2, and then reports
        // that version. availableUpdate afterwards gives the same version name.
        assertNull(UpdateChecker.checkNow(app));   // version 0 = no update
        Hub.admin("app_version", "{\"version_code\": 2, \"version_name\": \"1.1\"}");
        UpdateChecker.Latest latest = UpdateChecker.checkNow(app);
        assertEquals(2, latest.versionCode);
        assertEquals("1.1", UpdateChecker.availableUpdate(app).versionName);
    }

    /**
     * Depth-first search of the view tree for the first TextView whose text starts with prefix,
     * returning null when none does.
     */
    private static TextView textStartingWith(View v, String prefix) {
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix)) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = textStartingWith(((ViewGroup) v).getChildAt(i), prefix);
                if (t != null) return t;
            }
        }
        return null;
    }

    @Test
    public void licenceCheckIsRefusedAndSalesStayOpen() {
        Hub.loggedIn(app, Hub.SUPERVISOR);
        Activity screen = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        View root = screen.getWindow().getDecorView();
        // The check is started by tapping its label. The hub's answer that licences are not issued
        // must leave sales unblocked.
        textStartingWith(root, "\u27F3 Check licence now").performClick();
        Hub.await("the hub's answer", () -> textStartingWith(root, "Licences are not issued") != null);
        assertFalse(LicenseManager.blocksSales(app));
    }

    @Test
    public void stoppedHubServesTheSavedReportWithANotice() {
        Hub.loggedIn(app, Hub.MANAGER);
        // The first inventory screen runs online and shows 8 products.
        Activity online = Robolectric.buildActivity(InventoryActivity.class).setup().get();
        TextView products = online.findViewById(R.id.cardProducts);
        Hub.await("the inventory report", () -> "8".equals(products.getText().toString()));

        // With the hub stopped, a fresh screen still shows 8, and a toast notes that the figures
        // come from a saved copy.
        Hub.stop();
        Activity offline = Robolectric.buildActivity(InventoryActivity.class).setup().get();
        TextView copy = offline.findViewById(R.id.cardProducts);
        Hub.await("the saved copy", () -> "8".equals(copy.getText().toString()));
        assertTrue(ShadowToast.getTextOfLatestToast(),
                ShadowToast.getTextOfLatestToast().startsWith("No connection - showing figures saved "));
    }
}
