/*
 * Robolectric checks of the first two screens: the app's launch intent must name SetupActivity,
 * whose connect button validates pairing input before anything else, and LoginActivity's button
 * rejects blank credentials. Both tests click real views by id and read back the status or error
 * text the activity writes.
 */
package com.briralor.cashier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: the launcher opens Setup, which refuses incomplete pairing input; Login refuses empty fields. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensSetupWhichRefusesBadInput() {
        Application app = RuntimeEnvironment.getApplication();
        // The package manager answers with the launcher activity from the manifest, and this
        // intent is handed to buildActivity so Setup starts as it would from the icon.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SetupActivity.class.getName(), launch.getComponent().getClassName());
        Activity setup = Robolectric.buildActivity(SetupActivity.class, launch).setup().get();
        TextView status = setup.findViewById(R.id.statusText);

        // Choosing the other-server option and filling only the URL leaves the tenant slug and
        // pairing code empty, so the required-fields check is the first to fail.
        setup.findViewById(R.id.serverOther).performClick();
        ((EditText) setup.findViewById(R.id.cloudUrlInput)).setText("http://127.0.0.1:1");
        setup.findViewById(R.id.connectButton).performClick();
        assertEquals("All three fields are required.", status.getText().toString());

        ((EditText) setup.findViewById(R.id.tenantSlugInput)).setText("demo");
        ((EditText) setup.findViewById(R.id.pairingCodeInput)).setText("1234");
        // With all three fields filled, the four-digit code passes the first check and fails the
        // five-digit rule; only the message's start is compared.
        setup.findViewById(R.id.connectButton).performClick();
        assertTrue(status.getText().toString().startsWith("Pairing code should be the 5 digits"));
    }

    @Test
    public void loginRefusesEmptyFields() {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.loginButton).performClick();
        assertEquals("Enter a username and password.",
                ((TextView) login.findViewById(R.id.errorText)).getText().toString());
    }
}
