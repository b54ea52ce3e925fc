/*
 * Exercises the licence screen and LicenseCore when no valid licence exists. open() pairs with a
 * hub and stops it, so the screen then runs with the pairing secret saved and no hub to reach. The
 * screen tests check that the no-token state reads as OK, and that a forged scanned token or a
 * typed code is refused without storing anything. The pure tests pin LicenseCore's date states,
 * the clock tolerance and the refusal of malformed tokens and codes.
 */
package com.briralor.cashier;

import static com.briralor.cashier.testing.BackOffice.find;
import static com.briralor.cashier.testing.BackOffice.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.briralor.cashier.logic.LicenseCore;
import com.briralor.cashier.logic.LicenseCore.State;
import com.briralor.cashier.sync.LicenseManager;
import com.briralor.cashier.testing.BackOffice;
import com.briralor.cashier.testing.Hub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Licence screen and rules with no licence issued (the hub stand-in never issues one, and no key
 * is made here): the no-token state, refused QR tokens and unlock codes, and LicenseCore's states.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseTest {

    /**
     * The application context also holds the stratum_license preferences that tokenStored and the
     * code test read.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Pairing runs while the hub is up, and the finally block stops the hub even when pairing
     * throws. The activity is therefore always built with no hub reachable.
     */
    private Activity open() {
        Hub.start();
        try {
            Hub.pairAndPull(app);   // paired: the hub secret is there for the code check
        } finally {
            Hub.stop();
        }
        return Robolectric.buildActivity(LicenseActivity.class).setup().get();
    }

    /**
     * Reads the text of the view that BackOffice.find matches by its leading text.
     */
    private static String text(Activity a, String prefix) {
        return find(a, prefix).getText().toString();
    }

    /**
     * Returns the first EditText found depth first below v, or null when there is none.
     */
    private static EditText editText(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = editText(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    private boolean tokenStored() {
        return app.getSharedPreferences("stratum_license", Context.MODE_PRIVATE).contains("token");
    }

    /** A token in the right shape whose signature is junk. */
    private static String forgedToken() {
        // Builds three dot-separated parts: the STL1 prefix, a base64url payload without padding,
        // and a signature made of 64 zero bytes, so only the signature check can reject it.
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String payload = "{\"t\":1,\"s\":\"demo-lounge\",\"u\":\"2099-12-31\",\"g\":5,\"i\":1700000000}";
        return "STL1." + b64.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(new byte[64]);
    }

    @Test
    public void withoutATokenTheScreenSaysOkAndSalesAreOpen() {
        Activity a = open();
        assertEquals("\u2713 Licence OK", text(a, "\u2713"));
        // With no paid-until date, the explanation text must start with the no-date notice
        // followed by a blank line.
        assertTrue(text(a, "No licence date set").startsWith("No licence date set for this business.\n\nWhen sales are paused"));
        assertFalse(LicenseManager.blocksSales(app));
    }

    @Test
    public void scannedQrWithAForgedTokenIsRefused() {
        Activity a = open();
        // The scanned forged token must bring the refusal message, leave no token stored and leave
        // the status line at Licence OK.
        BackOffice.scan(a, find(a, "\uD83D\uDCF7 Scan unlock QR"), forgedToken());
        assertEquals("That isn't a valid Stratum licence.", text(a, "That isn't"));
        assertFalse(tokenStored());
        assertEquals("\u2713 Licence OK", text(a, "\u2713"));
    }

    @Test
    public void typedUnlockCodeIsRefused() {
        Activity a = open();
        BackOffice.tap(find(a, "\u2328 Enter unlock code"));
        AlertDialog d = BackOffice.dialog();
        // The code is typed into the dialog's only text field, and refusing it must store no
        // code_paid_until.
        editText(d.getWindow().getDecorView()).setText("7K2P-9QXD-4M1R");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("That code isn't valid for this business. Check it and try again.", text(a, "That code"));
        assertNull(app.getSharedPreferences("stratum_license", Context.MODE_PRIVATE).getString("code_paid_until", null));
        assertFalse(LicenseManager.blocksSales(app));
    }

    /**
     * Grace is fixed at 5 days, so each case below changes only the paid-until date, today and the
     * tamper flag.
     */
    private static LicenseCore.Status status(String paidUntil, String today, boolean tampered) {
        return LicenseCore.status(paidUntil, 5, today, tampered);
    }

    @Test
    public void statesFollowThePaidUntilDateTheGraceDaysAndTheClock() {
        // A missing date gives NONE even when tampered. Eight days ahead is ACTIVE, seven gives
        // REMINDER with daysLeft 7, and the same day is still REMINDER. One day past gives GRACE
        // with graceLeft 5. Five days past (02-24) leaves graceLeft 1 and still sells, while six
        // days past (02-23) blocks.
        assertEquals(State.NONE, status(null, "2025-03-01", true).state);
        assertEquals(State.ACTIVE, status("2025-03-09", "2025-03-01", false).state);
        LicenseCore.Status s = status("2025-03-08", "2025-03-01", false);
        assertEquals(State.REMINDER, s.state);
        assertEquals(7, s.daysLeft);
        assertEquals(State.REMINDER, status("2025-03-01", "2025-03-01", false).state);
        s = status("2025-02-28", "2025-03-01", false);
        assertEquals(State.GRACE, s.state);
        assertEquals(5, s.graceLeft);
        assertEquals(1, status("2025-02-24", "2025-03-01", false).graceLeft);
        assertFalse(status("2025-02-24", "2025-03-01", false).blocksSales());
        assertTrue(status("2025-02-23", "2025-03-01", false).blocksSales());   // LOCKED
        s = status("2099-01-01", "2025-03-01", true);
        assertEquals(State.CLOCK_TAMPERED, s.state);
        assertTrue(s.blocksSales());

        long seen = 1_700_000_000_000L;
        // A clock exactly CLOCK_TOLERANCE_MS behind the last seen time passes, and one millisecond
        // further back counts as tampering.
        assertFalse(LicenseCore.clockTampered(seen - LicenseCore.CLOCK_TOLERANCE_MS, seen));
        assertTrue(LicenseCore.clockTampered(seen - LicenseCore.CLOCK_TOLERANCE_MS - 1, seen));
        // later returns whichever of two yyyy-MM-dd dates comes second, here across a month
        // boundary.
        assertEquals("2025-02-01", LicenseCore.later("2025-01-31", "2025-02-01"));
    }

    @Test
    public void tokensAndCodesThatDoNotVerifyAreRefused() {
        assertNull(LicenseCore.verifyToken(null));
        assertNull(LicenseCore.verifyToken("not a licence"));
        // The forged token with only its prefix changed to STL2 must still be refused.
        assertNull(LicenseCore.verifyToken("STL2" + forgedToken().substring(4)));
        assertNull(LicenseCore.verifyToken(forgedToken()));

        assertNull(LicenseCore.verifyShortCode("0000-0000-0000", 1, null));        // no hub secret
        assertNull(LicenseCore.verifyShortCode("0000-0000-000", 1, "s3cret"));     // eleven characters
        assertNull(LicenseCore.verifyShortCode("UUUU-UUUU-UUUU", 1, "s3cret"));    // U is not a code digit
        assertNull(LicenseCore.verifyShortCode("0000-0000-0000", 1, "s3cret"));    // MAC does not match
    }
}
