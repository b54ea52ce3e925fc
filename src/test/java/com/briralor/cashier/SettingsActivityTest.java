/*
 * Runs the settings screen under Robolectric against a test hub, with a supervisor logged in
 * through open before the activity is built. The update check is driven by the hub's app_version
 * admin setting, and the result is read from the latest dialog once the button is enabled again.
 * Other tests follow how the auto-sync checkbox changes the sync_state status of a new tab, how
 * the licence button starts LicenseActivity, and how confirming a reset clears Prefs, deletes the
 * database file and opens SetupActivity.
 */
package com.briralor.cashier;

import static com.briralor.cashier.testing.BackOffice.assertNoDialogAfterLeaving;
import static com.briralor.cashier.testing.BackOffice.message;
import static com.briralor.cashier.testing.BackOffice.press;
import static com.briralor.cashier.testing.BackOffice.q;
import static com.briralor.cashier.testing.BackOffice.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.briralor.cashier.sync.Prefs;
import com.briralor.cashier.sync.SyncManager;
import com.briralor.cashier.testing.Hub;
import com.briralor.cashier.testing.Sales;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Settings (printing aside): connection info, update check, auto-sync, licence screen, device reset. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Application context used to read Prefs and to query the database.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before public void startHub() { Hub.start(); }

    @After public void stopHub() { Hub.stop(); }

    /**
     * The login comes before the build, because the connection text shows the logged-in user's
     * name.
     */
    private Activity open() {
        Hub.loggedIn(app, Hub.SUPERVISOR);
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** Taps "Check for updates" and returns the dialog it ends with. */
    private static AlertDialog checkForUpdates(Activity a) {
        TextView button = a.findViewById(R.id.checkUpdateButton);
        tap(button);
        Hub.await("the update check", button::isEnabled);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void connectionInfoNamesTheHubBusinessAndUser() {
        Activity a = open();
        // This expected text fixes the installed build at 1.0, build 1, which the update tests
        // below compare against.
        assertEquals("App version: 1.0 (build 1)\nCloud URL: " + Hub.url() + "\nBusiness code: demo-lounge\n"
                + "Logged in as: Sarah Supervisor", ((TextView) a.findViewById(R.id.connectionInfoText)).getText().toString());
    }

    @Test
    public void updateCheckSaysUpToDateThenOffersTheNewerBuild() {
        Activity a = open();
        // The hub advertises version_code 1, the same as the installed build, so the check reports
        // the app as up to date.
        Hub.admin("app_version", "{\"version_code\": 1, \"version_name\": \"1.0\"}");   // the installed build
        AlertDialog d = checkForUpdates(a);
        assertEquals("Up to date", shadowOf(d).getTitle().toString());
        assertEquals("This tablet has the latest version (1.0).", message(d));

        // A higher version_code of 2 makes the check offer version 1.1, with the hub's notes at
        // the start of the message.
        Hub.admin("app_version", "{\"version_code\": 2, \"version_name\": \"1.1\", \"notes\": \"Faster sync\"}");
        d = checkForUpdates(a);
        assertEquals("Update available: 1.1", shadowOf(d).getTitle().toString());
        assertTrue(message(d).startsWith("Faster sync\n\nOpen the download page"));
        // Accepting the offer starts an ACTION_VIEW intent for the hub's /download page.
        press(AlertDialog.BUTTON_POSITIVE);
        Intent page = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(Hub.url() + "/download", page.getDataString());

        // Left before the answer comes: no dialog opens over the closed screen.
        assertNoDialogAfterLeaving(a, R.id.checkUpdateButton);
    }

    @Test
    public void autoSyncOffKeepsWritesOnTheDeviceUntilTurnedOn() {
        Activity a = open();
        CheckBox auto = a.findViewById(R.id.autoSyncCheckbox);
        // Auto-sync starts switched on.
        assertTrue(auto.isChecked());
        // A single tap switches it off and stores the change in Prefs straight away.
        tap(auto);
        assertFalse(new Prefs(app).isAutoSyncEnabled());

        Sales.openTab(app, 101, 1, null);
        // While auto-sync is off, the tab's sync_state row stays pending even after Sales.sync.
        Sales.sync(app);
        assertEquals("pending", q(app, "SELECT status FROM sync_state WHERE local_table = 'tabs'"));

        tap(auto);
        // Once auto-sync is back on, a background sync sends the tab; the wait lets it finish
        // before the status is read.
        SyncManager.triggerBackgroundSync(app);
        Hub.awaitSyncIdle();
        assertEquals("synced", q(app, "SELECT status FROM sync_state WHERE local_table = 'tabs'"));
    }

    @Test
    public void licenceButtonOpensTheLicenceScreen() {
        Activity a = open();
        tap(a.findViewById(R.id.licenseButton));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(LicenseActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void resetWarnsOfUnsyncedWorkThenWipesTheDeviceForSetup() {
        Activity a = open();
        Sales.openTab(app, 101, 1, null);   // not synced yet
        // The number of pending rows is read before the reset, because the warning quotes it.
        String pending = q(app, "SELECT COUNT(*) FROM sync_state WHERE status = 'pending'");

        tap(a.findViewById(R.id.resetButton));
        assertEquals(pending + " item(s) haven't synced to the cloud yet. Resetting now will lose them permanently. Are you sure?",
                message(ShadowAlertDialog.getLatestAlertDialog()));
        // Confirming the warning wipes the device and moves on to setup.
        press(AlertDialog.BUTTON_POSITIVE);

        Intent setup = shadowOf(a).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), setup.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK means the old screens are not left behind the setup screen.
        assertTrue((setup.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(a.isFinishing());
        Prefs prefs = new Prefs(app);
        // After the reset the cloud URL is gone, the user id is back to -1 and the database file
        // has been deleted.
        assertNull(prefs.getCloudUrl());
        assertEquals(-1, prefs.getLoggedInUserId());
        assertFalse(app.getDatabasePath("stratum_cashier.db").exists());
    }
}
