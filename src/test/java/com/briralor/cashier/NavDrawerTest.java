package com.briralor.cashier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.briralor.cashier.db.CashierDbHelper;
import com.briralor.cashier.sync.Prefs;
import com.briralor.cashier.sync.SyncManager;
import com.briralor.cashier.testing.Hub;
import com.briralor.cashier.testing.Users;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 15 (the drawer) and job 14 (logout from it). */
@RunWith(RobolectricTestRunner.class)
public class NavDrawerTest {

    private static final int[] ITEMS = {R.id.navDashboard, R.id.navTabs, R.id.navReceipts,
            R.id.navOnlineOrders, R.id.navCustomerAccounts, R.id.navCustomers, R.id.navStock,
            R.id.navInventory, R.id.navMySales, R.id.navProducts, R.id.navCashHandover,
            R.id.navSaunaCheckin, R.id.navSpa, R.id.navRooms, R.id.navRoomSetup, R.id.navKitchenMenu,
            R.id.navReports, R.id.navRemoveOldTabs, R.id.navSyncStatus, R.id.navSettings};

    private Application app;

    @BeforeClass public static void hub() { Hub.start(); }
    @AfterClass public static void stopHub() { Hub.stop(); }

    @Before
    public void paired() {
        app = RuntimeEnvironment.getApplication();
        Hub.pairAndPull(app);
    }

    /** Signs in by password and opens the cash handover screen, which every signed-in role may open. */
    private Activity screenFor(String[] who) {
        assertNull(Hub.login(app, who[0], who[1]));
        return Robolectric.buildActivity(CashHandoverActivity.class).setup().get();
    }

    /** One letter per item of ITEMS: Y shown, - hidden. */
    private static String shown(Activity a) {
        StringBuilder s = new StringBuilder();
        for (int id : ITEMS) s.append(a.findViewById(id).getVisibility() == View.VISIBLE ? 'Y' : '-');
        return s.toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The drawer marks the current screen's item bold. */
    private static boolean marked(Activity a, int id) {
        android.graphics.Typeface t = ((TextView) a.findViewById(id)).getTypeface();
        return t != null && (t.getStyle() & android.graphics.Typeface.BOLD) != 0;
    }

    @Test
    public void itemsByRoleTenantFlagsAndOnlineOrderCount() {
        //            Da Ta Re On CA Cu St In MS Pr CH Sa Sp Ro RS Ki Rp RO SS Se
        assertEquals("-YYYYYYYY-Y-YY------", shown(screenFor(Hub.CASHIER)));
        assertEquals("YYYYYYYYYYYYYYYYYYYY", shown(screenFor(Hub.SUPERVISOR)));
        assertEquals("YYYYYYYYYYYYYYYYYY--", shown(screenFor(Hub.MANAGER)));
        assertEquals("Y---------------Y---", shown(screenFor(Hub.DIRECTOR)));
        assertEquals("-YYYYYYYY-YYYYY-----", shown(screenFor(Hub.RECEPTIONIST)));
        Activity linen = screenFor(Hub.LINEN);
        assertEquals("-----------Y--------", shown(linen));
        assertEquals("Signed in as Lenny Linen", text(linen, R.id.navUserCaption));
        screenFor(Hub.SUPERVISOR);

        // Tenant flags, seen by the supervisor: no rooms and no sauna checkpoint hide their items;
        // no kitchen still shows the kitchen menu while food products exist; no spa hides Spa.
        new CashierDbHelper(app).getWritableDatabase().execSQL(
                "UPDATE tenants SET has_accommodation = 0, sauna_checkpoint_enabled = 0, has_kitchen = 0");
        assertEquals("YYYYYYYYYYY-Y--YYYYY",
                shown(Robolectric.buildActivity(CashHandoverActivity.class).setup().get()));
        new CashierDbHelper(app).getWritableDatabase().execSQL("UPDATE tenants SET has_spa = 0");
        assertEquals("YYYYYYYYYYY----YYYYY",
                shown(Robolectric.buildActivity(CashHandoverActivity.class).setup().get()));

        // The pending online-order count comes in with the tabs sync.
        SyncManager.pullTabs(app, new CashierDbHelper(app).getWritableDatabase());
        assertEquals("\uD83D\uDECE\uFE0F Online orders (1)",
                text(Robolectric.buildActivity(CashHandoverActivity.class).setup().get(), R.id.navOnlineOrders));
    }

    @Test
    public void reportsGroupAndFrontDeskRoomSetup() {
        Activity handover = screenFor(Hub.SUPERVISOR);
        TextView reports = handover.findViewById(R.id.navReports);
        View group = handover.findViewById(R.id.reportsSubGroup);
        assertEquals(View.GONE, group.getVisibility());
        reports.performClick();
        assertEquals(View.VISIBLE, group.getVisibility());
        assertEquals("\uD83D\uDCC8 Reports  \u25B4", reports.getText().toString());
        reports.performClick();
        assertEquals(View.GONE, group.getVisibility());
        assertEquals("\uD83D\uDCC8 Reports  \u25BE", reports.getText().toString());

        // A report link opens the report, in place of this (non-home) screen; there the group is
        // open and the link marked.
        handover.findViewById(R.id.navReportProfit).performClick();
        assertTrue(handover.isFinishing());
        Activity profit = Users.follow(handover, ReportsActivity.class);
        assertEquals("profit", profit.getIntent().getStringExtra("report"));
        assertEquals(View.VISIBLE, profit.findViewById(R.id.reportsSubGroup).getVisibility());
        assertTrue(marked(profit, R.id.navReportProfit));

        // Front desk and Room setup share RoomsActivity; only Room setup carries report=setup.
        profit.findViewById(R.id.navRoomSetup).performClick();
        Activity setup = Users.follow(profit, RoomsActivity.class);
        assertEquals("setup", setup.getIntent().getStringExtra("report"));
        assertTrue(marked(setup, R.id.navRoomSetup));
        assertFalse(marked(setup, R.id.navRooms));
        setup.findViewById(R.id.navRooms).performClick();
        Intent frontDesk = Users.started(setup, RoomsActivity.class);
        assertNull(frontDesk.getStringExtra("report"));

        // Going home brings back the home screen rather than stacking a new one.
        setup.findViewById(R.id.navDashboard).performClick();
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP,
                Users.started(setup, DashboardActivity.class).getFlags());
    }

    @Test
    public void logoutAsksThenSignsOut() {
        Activity handover = screenFor(Hub.CASHIER);
        handover.findViewById(R.id.navLogout).performClick();
        AlertDialog confirm = Users.dialog();
        assertTrue(confirm.isShowing());
        Users.press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Carol Cashier", new Prefs(app).getLoggedInUserName());

        handover.findViewById(R.id.navLogout).performClick();
        Users.press(AlertDialog.BUTTON_POSITIVE);
        Intent login = Users.started(handover, LoginActivity.class);
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
        assertTrue(handover.isFinishing());
        assertEquals(-1, new Prefs(app).getLoggedInUserId());
        assertEquals("success|14|null|Signed out on the Stratum app", Users.events(app, "logout").get(0));
    }
}
