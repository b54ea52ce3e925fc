package com.briralor.cashier;

import android.app.Activity;
import android.content.Intent;

import com.briralor.cashier.sync.Prefs;

/**
 * The gate at the top of a screen's onCreate: with nobody logged in the screen opens the login
 * screen, for a role the rule refuses it opens that role's home screen, and either way it finishes
 * before any layout or database work.
 */
final class ScreenGate {

    /** One of the Permissions rules. */
    interface Rule {
        boolean allows(String role);
    }

    private ScreenGate() {}

    /** True when the logged-in user may stay; false when the screen has been left and finished. */
    static boolean admits(Activity screen, Prefs prefs, Rule rule) {
        if (prefs.getLoggedInUserId() == -1) {
            screen.startActivity(new Intent(screen, LoginActivity.class));
            screen.finish();
            return false;
        }
        if (!rule.allows(prefs.getLoggedInUserRole())) {
            screen.startActivity(new Intent(screen, Permissions.homeActivityFor(prefs.getLoggedInUserRole())));
            screen.finish();
            return false;
        }
        return true;
    }
}
