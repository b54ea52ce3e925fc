package com.briralor.cashier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.briralor.cashier.sync.Prefs;
import com.briralor.cashier.testing.Users;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 4: a crash is saved as it happens and reported through the activity log on the next launch. */
@RunWith(RobolectricTestRunner.class)
public class CashierAppTest {

    @Test
    public void crashIsSavedThenLoggedOnTheNextLaunch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("printer buffer overrun");
        });
        worker.start();
        worker.join();

        String saved = app.getSharedPreferences("stratum_cashier_prefs", 0).getString("last_crash", null);
        assertTrue(saved, saved.startsWith("CRASH v"));
        assertTrue(saved, saved.contains("java.lang.IllegalStateException: printer buffer overrun | at "));
        assertTrue(Users.events(app, "app_crash").isEmpty());

        // The next launch: the application starts again and reports it once.
        app.onCreate();
        assertEquals("failure|null|null|" + saved, Users.events(app, "app_crash").get(0));
        assertTrue(new Prefs(app).getDebugLog().startsWith(saved));
        assertNull(new Prefs(app).takeLastCrash());
    }
}
