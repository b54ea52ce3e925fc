/*
 * Wraps every subclass screen in a shared shell. The overridden setContentView inflates the shell
 * layout, puts the subclass layout inside its content frame, and builds a NavDrawer for the
 * concrete class. It also replaces the action bar title with the venue logo from the local
 * database. The options menu, Back and every touch event then consult the drawer, and each null
 * check on navDrawer covers a subclass that has not called setContentView yet.
 */
package com.briralor.cashier;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.briralor.cashier.db.CashierDbHelper;
import com.briralor.cashier.sync.Prefs;

/**
 * App shell. Subclass and call setContentView(layoutRes) to wrap yourself in:
 * a branded action bar, a nav drawer, and the screen's content.
 */
public abstract class SidebarActivity extends Activity {

    /**
     * Item id used to recognise the hamburger tap in onOptionsItemSelected.
     */
    private static final int MENU_HAMBURGER = 9001;
    /**
     * Null until setContentView runs, so every use below checks it first.
     */
    protected NavDrawer navDrawer;

    @Override
    public void setContentView(int layoutResId) {
        // The shell replaces the requested layout; inflating into shellContent with attachToRoot
        // true keeps the subclass views reachable through this activity's findViewById.
        super.setContentView(R.layout.activity_shell);
        FrameLayout content = findViewById(R.id.shellContent);
        LayoutInflater.from(this).inflate(layoutResId, content, true);

        // getClass passes the concrete subclass type rather than SidebarActivity.
        navDrawer = new NavDrawer(this, new Prefs(this), getClass());

        // Title-less action bar carrying only the venue logo.
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(false);
        }
        setUpActionBarLogo();
    }

    /** Puts the venue logo at the left of the action bar. */
    private void setUpActionBarLogo() {
        android.app.ActionBar bar = getActionBar();
        if (bar == null) return;
        // Inflated with no parent; its layout params are supplied when it is set as the custom
        // view below.
        View brand = LayoutInflater.from(this).inflate(R.layout.view_action_bar_brand, null);

        CashierDbHelper dbHelper = new CashierDbHelper(this);
        android.database.sqlite.SQLiteDatabase db = dbHelper.getReadableDatabase();

        String tabletLogoPath = null;
        // Only the first tenants row is used; with no row or a null path, the image the layout
        // already holds stays.
        android.database.Cursor c = db.rawQuery(
                "SELECT logo_local_path FROM tenants LIMIT 1", null);
        try {
            if (c.moveToFirst() && c.getString(0) != null) {
                tabletLogoPath = c.getString(0);
            }
        } finally {
            c.close();
        }
        if (tabletLogoPath != null) {
            // A missing or unreadable file decodes to null and is skipped rather than clearing the
            // image.
            android.graphics.Bitmap b = android.graphics.BitmapFactory.decodeFile(tabletLogoPath);
            if (b != null) ((android.widget.ImageView) brand.findViewById(R.id.brandLogo)).setImageBitmap(b);
        }
        bar.setDisplayShowTitleEnabled(false);
        bar.setDisplayShowHomeEnabled(false);
        bar.setDisplayShowCustomEnabled(true);
        bar.setCustomView(brand, new android.app.ActionBar.LayoutParams(
                android.app.ActionBar.LayoutParams.MATCH_PARENT,
                android.app.ActionBar.LayoutParams.MATCH_PARENT));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Docked drawer: no extra action-bar item. Otherwise a hamburger
        // item opens the drawer.
        if (navDrawer != null && !navDrawer.isDocked()) {
            MenuItem hamburger = menu.add(0, MENU_HAMBURGER, 0, "Menu");
            hamburger.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
                    | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            // The item is created with the text Menu and then retitled, so the action bar shows
            // the glyph.
            hamburger.setTitle("\u2630"); // ☰
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_HAMBURGER && navDrawer != null) {
            navDrawer.open();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The drawer handles Back first; the activity's normal Back runs only when the drawer
        // reports it did not handle it.
        if (navDrawer != null && navDrawer.handleBackPressed()) return;
        super.onBackPressed();
    }

    @Override
    public boolean dispatchTouchEvent(android.view.MotionEvent ev) {
        // Every touch goes to the drawer first, but its result is ignored, so normal dispatch
        // always still runs.
        if (navDrawer != null) navDrawer.dispatchTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }
}
