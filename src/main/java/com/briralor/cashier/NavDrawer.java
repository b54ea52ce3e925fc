/*
 * Builds and runs the navigation menu for one screen. The constructor looks up views on the
 * activity, so the activity's layout must already be set. It shows or hides each entry using role
 * checks and flags read from the local tenants table, highlights the entry for the current screen,
 * and attaches click handlers. Clicks go through navigate(), which closes the drawer, starts the
 * target and decides whether the current activity finishes. open() and close() animate the panel
 * and scrim and do nothing in docked layouts. The activity must forward back presses and touch
 * events to handleBackPressed() and dispatchTouchEvent().
 */
package com.briralor.cashier;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.briralor.cashier.db.CashierDbHelper;
import com.briralor.cashier.sync.ActivityLogger;
import com.briralor.cashier.sync.Prefs;
import com.briralor.cashier.sync.UpdateChecker;

/**
 * Slide-over navigation drawer shared by the app's screens.
 * Item visibility is gated by Permissions.
 */
public class NavDrawer {

    private final Activity activity;
    private final Prefs prefs;
    /**
     * Compared by identity with each target class to pick the highlighted entry and to decide in
     * navigate() whether this screen finishes.
     */
    private final Class<?> currentScreen;
    private final View drawerPanel;
    private final View drawerScrim;
    // True when the layout has no scrim: the screen uses a persistent docked
    // sidebar instead of the slide-over drawer, so every animation/gesture
    // toggle is a no-op.
    private final boolean docked;
    private final int edgeSwipePx;
    private final GestureDetector swipeDetector;

    public NavDrawer(Activity activity, Prefs prefs, Class<?> currentScreen) {
        this.activity = activity;
        this.prefs = prefs;
        this.currentScreen = currentScreen;

        drawerPanel = activity.findViewById(R.id.drawerPanel);
        drawerScrim = activity.findViewById(R.id.drawerScrim);
        // Docked is inferred only from the missing scrim; drawerPanel is still looked up and may
        // be present.
        docked = drawerScrim == null;
        // Width of the left-edge strip where a swipe may open the drawer: 32 dp in pixels, so 64
        // px at density 2.0.
        edgeSwipePx = (int) (32 * activity.getResources().getDisplayMetrics().density);
        swipeDetector = new GestureDetector(activity, new SwipeListener());

        String loggedInName = prefs.getLoggedInUserName();
        TextView navUserCaption = activity.findViewById(R.id.navUserCaption);
        // A null user name leaves the caption empty instead of showing "null".
        navUserCaption.setText(loggedInName != null ? "Signed in as " + loggedInName : "");

        // The scrim is null when docked, so the listener can only be attached in slide-over mode.
        if (!docked) {
            drawerScrim.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { close(); }
            });
        }

        // Read once and passed to every visibility gate below.
        String role = prefs.getLoggedInUserRole();

        // Update-available banner - shown only when a newer build with a
        // download page is known.
        final UpdateChecker.Latest update = UpdateChecker.availableUpdate(activity);
        TextView navUpdate = activity.findViewById(R.id.navUpdate);
        // With no update, or an update without a page URL, nothing is set here, so the banner
        // keeps whatever visibility the layout gives it.
        if (update != null && update.pageUrl != null) {
            navUpdate.setText("⬆ Update available – " + update.versionName);
            navUpdate.setVisibility(View.VISIBLE);
            navUpdate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the page URL in whichever app handles ACTION_VIEW for it.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(update.pageUrl)));
                }
            });
        }
        wireNavItem(R.id.navDashboard,        DashboardActivity.class,  Permissions.canAccessDashboard(role));
        wireNavItem(R.id.navTabs,             TabsActivity.class,   Permissions.canAccessTabs(role));
        // Receipts, Online Orders and Customer Accounts share the tabs permission, so they always
        // appear or disappear together with Tabs.
        wireNavItem(R.id.navReceipts,       ClosedTabsActivity.class, Permissions.canAccessTabs(role));
        wireNavItem(R.id.navOnlineOrders,     OrderRequestsActivity.class, Permissions.canAccessTabs(role));
        wireNavItem(R.id.navCustomerAccounts, CustomerAccountsActivity.class, Permissions.canAccessTabs(role));
        // The Online Orders label shows the pending request count.
        int pendingOrders = prefs.getPendingOnlineOrders();
        // A count of zero or less leaves the label from the layout unchanged.
        if (pendingOrders > 0) {
            TextView navOnline = activity.findViewById(R.id.navOnlineOrders);
            navOnline.setText("🛎️ Online orders (" + pendingOrders + ")");
        }
        wireNavItem(R.id.navCustomers,      CustomersActivity.class,  Permissions.canAccessCustomers(role));
        wireNavItem(R.id.navStock,          StockActivity.class,      Permissions.canAccessStock(role));
        wireNavItem(R.id.navInventory,      InventoryActivity.class,  Permissions.canAccessStock(role));
        wireNavItem(R.id.navMySales,        MySalesActivity.class,    Permissions.canAccessTabs(role));
        wireNavItem(R.id.navProducts,       ProductsActivity.class,   Permissions.canAccessProducts(role));
        wireNavItem(R.id.navCashHandover,   CashHandoverActivity.class, Permissions.canAccessTabs(role));
        // Sauna Check-in needs both the spa module and sauna-checkpoint
        // enabled on the tenant.
        boolean[] spa = tenantSpaFlags();
        // spa[0] is has_spa and spa[1] is sauna_checkpoint_enabled; if either is false the entry
        // hides whatever the role allows.
        wireNavItem(R.id.navSaunaCheckin,   SaunaCheckinActivity.class, Permissions.canAccessSaunaCheckin(role) && spa[0] && spa[1]);
        // Spa needs only has_spa.
        wireNavItem(R.id.navSpa,            SpaActivity.class, Permissions.canAccessSpa(role) && spa[0]);

        // Front Desk and Room Setup both open RoomsActivity; Room Setup
        // passes report=setup. Both need the accommodation module.
        boolean[] modules = tenantModuleFlags();
        // True only on RoomsActivity opened with report=setup; a RoomsActivity intent without that
        // extra counts as Front Desk.
        boolean onRoomSetup = currentScreen == RoomsActivity.class && "setup".equals(activity.getIntent().getStringExtra("report"));
        TextView navRooms = activity.findViewById(R.id.navRooms);
        navRooms.setVisibility(Permissions.canAccessRooms(role) && modules[0] ? View.VISIBLE : View.GONE);
        // Front Desk and Room Setup share a target class, so they are wired by hand instead of
        // through wireNavItem, which would highlight both.
        if (currentScreen == RoomsActivity.class && !onRoomSetup) {
            markActive(navRooms);
            navRooms.setOnClickListener(v -> close());
        } else {
            navRooms.setOnClickListener(v -> navigate(RoomsActivity.class, null));
        }
        TextView navRoomSetup = activity.findViewById(R.id.navRoomSetup);
        navRoomSetup.setVisibility(Permissions.canSetupRooms(role) && modules[0] ? View.VISIBLE : View.GONE);
        if (onRoomSetup) {
            markActive(navRoomSetup);
            navRoomSetup.setOnClickListener(v -> close());
        } else {
            navRoomSetup.setOnClickListener(v -> navigate(RoomsActivity.class, "setup"));
        }
        // Shown when the tenant has a kitchen or any food products.
        wireNavItem(R.id.navKitchenMenu,    KitchenMenuActivity.class, Permissions.canManageKitchenMenu(role) && modules[1]);

        // "Reports" is an expandable group of report links instead of one link.
        TextView navReports = activity.findViewById(R.id.navReports);
        View reportsSubGroup = activity.findViewById(R.id.reportsSubGroup);
        boolean canReports = Permissions.canAccessReports(role);
        // Without the permission both the header and its links are hidden; the report links
        // themselves never change visibility.
        if (!canReports) {
            navReports.setVisibility(View.GONE);
            reportsSubGroup.setVisibility(View.GONE);
        }
        // Expanded by default while a report page is showing.
        boolean onReports = currentScreen == ReportsActivity.class;
        // On a report page the group starts expanded with the up arrow; otherwise it keeps the
        // layout's visibility.
        if (canReports && onReports) {
            reportsSubGroup.setVisibility(View.VISIBLE);
            navReports.setText("📈 Reports  ▴");
        }
        navReports.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // nowShowing is the state before the click; the group flips to the opposite and
                // the arrow is updated to match.
                boolean nowShowing = reportsSubGroup.getVisibility() == View.VISIBLE;
                reportsSubGroup.setVisibility(nowShowing ? View.GONE : View.VISIBLE);
                navReports.setText(nowShowing ? "📈 Reports  ▾" : "📈 Reports  ▴");
            }
        });
        // Off the report page activeReport stays null, so no report link is highlighted; on it, a
        // missing extra is treated as "sales".
        String activeReport = onReports ? activity.getIntent().getStringExtra("report") : null;
        if (onReports && activeReport == null) activeReport = "sales";
        wireReportLink(R.id.navReportPeriod,          "period",          activeReport);
        wireReportLink(R.id.navReportSales,          "sales",          activeReport);
        wireReportLink(R.id.navReportProfit,         "profit",         activeReport);
        wireReportLink(R.id.navReportTrialBalance,   "trial_balance",  activeReport);

        wireNavItem(R.id.navRemoveOldTabs,        RemoveOldTabsActivity.class,   Permissions.canRemoveOldTabs(role));
        wireNavItem(R.id.navSyncStatus,     SyncStatusActivity.class,    Permissions.canAccessSyncStatus(role));
        wireNavItem(R.id.navSettings,       SettingsActivity.class,     Permissions.canAccessSettings(role));

        // Switch User starts its screen without finishing this one, so this screen stays on the
        // back stack.
        activity.findViewById(R.id.navSwitchUser).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
                activity.startActivity(new Intent(activity, SwitchUserActivity.class));
            }
        });

        activity.findViewById(R.id.navLogout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
                // The drawer closes first; the actual logout waits for the dialog's confirm
                // button.
                confirmLogout(prefs);
            }
        });
    }

    /** True when this screen uses a persistent docked sidebar instead of
     *  the slide-over drawer.
     */
    public boolean isDocked() {
        return docked;
    }

    /** has_spa + sauna_checkpoint_enabled from the local tenants row;
     *  both default to true.
     */
    private boolean[] tenantSpaFlags() {
        // Both default to true, so a missing row or a failed query leaves Spa and Sauna Check-in
        // governed by role alone.
        boolean[] flags = {true, true};
        try {
            SQLiteDatabase db = new CashierDbHelper(activity).getReadableDatabase();
            // Only the first tenants row is read.
            Cursor c = db.rawQuery("SELECT has_spa, sauna_checkpoint_enabled FROM tenants LIMIT 1", null);
            try {
                // With no row the defaults are returned unchanged.
                if (c.moveToFirst()) {
                    flags[0] = c.getInt(0) != 0;
                    flags[1] = c.getInt(1) != 0;
                }
            } finally {
                // Closed in finally so the cursor is released even if reading a column throws.
                c.close();
            }
        } catch (Exception ignored) {
            // Best-effort: on failure the defaults are used.
        }
        return flags;
    }

    /** [has_accommodation, has_kitchen OR any food product] from the local
     *  tenants row.
     */
    private boolean[] tenantModuleFlags() {
        // Accommodation defaults to hidden and the kitchen menu to shown when the row is missing
        // or the query fails.
        boolean[] flags = {false, true};
        try {
            SQLiteDatabase db = new CashierDbHelper(activity).getReadableDatabase();
            // The third column counts food products, e.g. has_kitchen = 0 with 3 food products
            // still gives flags[1] = true.
            Cursor c = db.rawQuery(
                "SELECT has_accommodation, has_kitchen, (SELECT COUNT(*) FROM products WHERE type = 'food') FROM tenants LIMIT 1", null);
            try {
                if (c.moveToFirst()) {
                    flags[0] = c.getInt(0) != 0;
                    flags[1] = c.getInt(1) != 0 || c.getInt(2) > 0;
                }
            } finally {
                c.close();
            }
        } catch (Exception ignored) {
            // Same best-effort reasoning as tenantSpaFlags() above.
        }
        return flags;
    }

    /**
     * Sets visibility from the permission result, then either highlights the item and makes a
     * click just close the drawer, or makes a click navigate to target.
     */
    private void wireNavItem(int viewId, final Class<?> target, boolean visible) {
        TextView item = activity.findViewById(viewId);
        item.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (target == currentScreen) {
            markActive(item);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { close(); }
            });
        } else {
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { navigate(target, null); }
            });
        }
    }

    /**
     * Report links keep their own visibility; the one whose key equals activeReport is highlighted
     * and only closes the drawer, the rest reopen ReportsActivity with their key.
     */
    private void wireReportLink(int viewId, final String reportKey, String activeReport) {
        TextView item = activity.findViewById(viewId);
        if (reportKey.equals(activeReport)) {
            markActive(item);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { close(); }
            });
        } else {
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { navigate(ReportsActivity.class, reportKey); }
            });
        }
    }

    private void markActive(TextView item) {
        item.setBackgroundResource(R.drawable.nav_item_active);
        item.setTypeface(null, android.graphics.Typeface.BOLD);
    }

    /**
     * Home is looked up from the current role at click time. Example: current Stock, target Tabs,
     * neither home, so Stock finishes and Tabs replaces it. Current home, target Stock, so home
     * stays underneath. Target home, so CLEAR_TOP and SINGLE_TOP bring back the existing home
     * instance and this screen is not finished explicitly.
     */
    private void navigate(Class<?> target, String reportKey) {
        close();
        // Going home clears back to the existing home screen; otherwise the
        // current screen is finished unless it is the home screen.
        Class<?> home = Permissions.homeActivityFor(prefs.getLoggedInUserRole());
        boolean targetIsHome = target == home;
        boolean currentIsHome = currentScreen == home;
        Intent intent = new Intent(activity, target);
        if (reportKey != null) {
            intent.putExtra("report", reportKey);
        }
        if (targetIsHome) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        activity.startActivity(intent);
        if (!currentIsHome && !targetIsHome) {
            activity.finish();
        }
        // No transition animation between screens.
        activity.overridePendingTransition(0, 0);
    }

    public boolean isOpen() {
        // Based on visibility, so during the close animation this still reports open until the end
        // action hides the panel.
        return !docked && drawerPanel.getVisibility() == View.VISIBLE;
    }

    public void open() {
        if (docked) return;
        drawerScrim.setVisibility(View.VISIBLE);
        // Alpha is reset to 0 before fading in so each open starts from transparent even after an
        // interrupted close.
        drawerScrim.setAlpha(0f);
        drawerScrim.animate().alpha(1f).setDuration(200).start();

        drawerPanel.setVisibility(View.VISIBLE);
        // Posted because a panel that was GONE has no width until the next layout pass; reading it
        // immediately could give 0 and skip the slide.
        drawerPanel.post(new Runnable() {
            @Override
            public void run() {
                int panelWidth = drawerPanel.getWidth();
                drawerPanel.setTranslationX(-panelWidth);
                drawerPanel.animate().translationX(0f).setDuration(220).start();
            }
        });
    }

    public void close() {
        if (docked) return;
        // Slides out by the panel's current width; the end actions set GONE only after the
        // animations finish, which is when isOpen() turns false.
        int panelWidth = drawerPanel.getWidth();
        drawerPanel.animate().translationX(-panelWidth).setDuration(200)
            .withEndAction(new Runnable() {
                @Override
                public void run() { drawerPanel.setVisibility(View.GONE); }
            }).start();
        drawerScrim.animate().alpha(0f).setDuration(200)
            .withEndAction(new Runnable() {
                @Override
                public void run() { drawerScrim.setVisibility(View.GONE); }
            }).start();
    }

    /** Hook activities call from onBackPressed(); returns true if the open
     *  drawer consumed the back press. */
    public boolean handleBackPressed() {
        // A closed or docked drawer lets the activity handle back normally.
        if (!isOpen()) return false;
        close();
        return true;
    }

    /** Activities forward touch events here so the edge swipe can open
     *  and close the drawer.
     */
    public void dispatchTouchEvent(MotionEvent ev) {
        if (docked) return;
        // Touches are only observed, never consumed, so the activity's own dispatch still runs.
        swipeDetector.onTouchEvent(ev);
    }

    private void confirmLogout(final Prefs prefs) {
        new Glyphs.Dialog(activity)
                .setTitle("Logout")
                .setMessage("Any items or tabs still waiting to sync will keep syncing in the background even after you log out.")
                .setPositiveButton("Logout", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The login is cleared, then LoginActivity starts with NEW_TASK and
                        // CLEAR_TASK, which removes every screen of the task so back cannot return
                        // to a signed-in screen.
                        ActivityLogger.log(null, "logout", "Signed out on the Stratum app");
                        prefs.clearLogin();
                        Intent i = new Intent(activity, LoginActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        activity.startActivity(i);
                        activity.finish();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Turns horizontal flings into open or close, using the drawer state at the moment of the
     * fling.
     */
    private class SwipeListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The down event can be missing, for example when the gesture began before the
            // detector saw it, so there is no start point to measure from.
            if (e1 == null) return false;
            float dx = e2.getX() - e1.getX();
            float dy = e2.getY() - e1.getY();
            // Mostly vertical gestures are left to scrolling views.
            if (Math.abs(dx) < Math.abs(dy)) return false;
            // Both distance and speed must pass: dx = 100 with velocityX = 150 is rejected, while
            // dx = 120 with velocityX = 400 continues.
            if (Math.abs(dx) < 80 || Math.abs(velocityX) < 200) return false;

            boolean drawerOpen = isOpen();
            // Opening needs a rightward fling that starts within edgeSwipePx of the left edge.
            if (!drawerOpen && dx > 0 && e1.getX() < edgeSwipePx) {
                open();
                return true;
            }
            // Closing accepts a leftward fling from anywhere on the screen.
            if (drawerOpen && dx < 0) {
                close();
                return true;
            }
            return false;
        }
    }
}
