/*
 * Test harness for the cloud hub stand-in (stubs/cloud, built into stubs/cloud/target/cloud-hub.jar
 * by the root pom before the tests run). start() launches it as a child process on a free port with
 * the seed, so every start begins from the seed's state; the helpers below put the app into the
 * paired, pulled and logged-in state through the app's own code, the way SetupActivity and
 * LoginActivity do it.
 */
package com.briralor.cashier.testing;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.briralor.cashier.db.CashierDbHelper;
import com.briralor.cashier.logic.PasswordVerifier;
import com.briralor.cashier.sync.ActivityLogger;
import com.briralor.cashier.sync.Prefs;
import com.briralor.cashier.sync.SyncManager;

import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

public final class Hub {

    /** The seed's business (stubs/cloud/seed.json). */
    public static final String SLUG = "demo-lounge";
    public static final String CODE = "48213";

    /** Seed logins: {username, password, PIN, role}, one per role. */
    public static final String[] SUPERVISOR = {"sarah", "super123", "1111", "supervisor"};
    public static final String[] MANAGER = {"martin", "manage123", "2222", "manager"};
    public static final String[] DIRECTOR = {"diana", "direct123", "3333", "director"};
    public static final String[] CASHIER = {"carol", "cash123", "4444", "cashier"};
    public static final String[] RECEPTIONIST = {"rita", "recept123", "5555", "receptionist"};
    public static final String[] MASSEUSE = {"maya", "massage123", "6666", "masseuse"};
    public static final String[] LINEN = {"lenny", "linen123", "7777", "linen_attendant"};
    public static final String[][] LOGINS = {SUPERVISOR, MANAGER, DIRECTOR, CASHIER, RECEPTIONIST, MASSEUSE, LINEN};

    static final File JAR = new File("stubs/cloud/target/cloud-hub.jar");
    static final File SEED = new File("stubs/cloud/seed.json");

    private static Process process;
    private static int port;
    private static boolean hooked;

    private Hub() {}

    /** Starts a fresh stand-in (stopping any running one) and waits for its "listening" line. */
    public static synchronized void start() {
        stop();
        if (!hooked) {
            Runtime.getRuntime().addShutdownHook(new Thread(Hub::stop));
            hooked = true;
        }
        process = launch(JAR, "standin.CloudHub", "0", SEED.getPath());
        port = Integer.parseInt(firstLine(process, null).replaceAll(".*:", ""));
    }

    /** Runs a main class of the stand-in jar on this JVM's java, output merged and drained. */
    static Process launch(File jar, String mainClass, String... args) {
        if (!jar.isFile()) throw new IllegalStateException(jar + " is missing - build it: mvn -f stubs/cloud/pom.xml package");
        String[] cmd = new String[4 + args.length];
        cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        cmd[1] = "-cp";
        cmd[2] = jar.getPath();
        cmd[3] = mainClass;
        System.arraycopy(args, 0, cmd, 4, args.length);
        try {
            return new ProcessBuilder(cmd).redirectErrorStream(true).start();
        } catch (IOException e) {
            throw new IllegalStateException("couldn't start " + mainClass, e);
        }
    }

    /**
     * The first line the process prints, which must be its "listening on ..." line; the rest of its
     * output goes on into {@code sink} (or to this JVM's stdout) from a daemon thread.
     */
    static String firstLine(Process p, StringBuffer sink) {
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
        String line;
        try {
            line = out.readLine();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        if (line == null || !line.startsWith("listening on ")) throw new IllegalStateException("stand-in said: " + line);
        Thread drain = new Thread(() -> {
            try {
                for (String l; (l = out.readLine()) != null; ) {
                    if (sink != null) sink.append(l).append('\n');
                    else System.out.println("[hub] " + l);
                }
            } catch (IOException ignored) {
                // the process ended
            }
        });
        drain.setDaemon(true);
        drain.start();
        return line;
    }

    public static synchronized void stop() {
        end(process);
        process = null;
    }

    /** Ends a stand-in process, if there is one, and waits for it to exit. */
    static void end(Process p) {
        if (p == null) return;
        p.destroy();
        try {
            p.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static int port() { return port; }

    public static String url() { return "http://127.0.0.1:" + port; }

    /** POSTs to one of the stand-in's own admin calls (online_order, app_version); returns the reply. */
    public static String admin(String call, String json) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url() + "/admin/" + call).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) { os.write(json.getBytes(StandardCharsets.UTF_8)); }
            return new String((c.getResponseCode() < 300 ? c.getInputStream() : c.getErrorStream()).readAllBytes(),
                    StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Pairs and pulls as SetupActivity.doConnect does, on the calling thread. */
    public static void pairAndPull(Context ctx) {
        SyncManager.PairResult pair = SyncManager.pairDevice(url(), SLUG, CODE);
        if (!pair.ok) throw new AssertionError("pairing refused: " + pair.error);
        Prefs prefs = new Prefs(ctx);
        prefs.saveConnectionDetails(url(), SLUG, pair.secret);
        SQLiteDatabase db = new CashierDbHelper(ctx).getWritableDatabase();
        if (!SyncManager.pullReferenceData(ctx, db)) throw new AssertionError("reference pull failed");
        prefs.markSetupComplete();
    }

    /**
     * Starts a session as LoginActivity does: refresh reference data when the hub answers, then
     * check the password against the local users and save the session. Returns null on success,
     * else LoginActivity's message.
     */
    public static String login(Context ctx, String username, String password) {
        if (SyncManager.isCloudReachable(ctx)) {
            SyncManager.pullReferenceData(ctx, new CashierDbHelper(ctx).getWritableDatabase());
        }
        SQLiteDatabase db = new CashierDbHelper(ctx).getReadableDatabase();
        try (Cursor c = db.rawQuery("SELECT id, tenant_id, name, password_hash, role "
                + "FROM users WHERE username = ? COLLATE NOCASE AND is_active = 1", new String[] {username})) {
            if (!c.moveToFirst()) {
                ActivityLogger.logAs(null, "login_failed", "Unknown or inactive username (Stratum app)",
                        "failure", null, null, null, username);
                return "Invalid username or password.";
            }
            if (!PasswordVerifier.verify(password, c.getString(3))) {
                ActivityLogger.logAs(null, "login_failed", "Wrong password (Stratum app)",
                        "failure", c.getLong(0), c.getString(2), c.getString(4), username);
                return "Invalid username or password.";
            }
            new Prefs(ctx).setLoggedIn(c.getLong(0), c.getLong(1), c.getString(2), c.getString(4));
            ActivityLogger.log(null, "login", "Signed in with password on the Stratum app");
            return null;
        }
    }

    /** Paired, pulled and logged in as the given seed login ({username, password, ...}). */
    public static void loggedIn(Context ctx, String[] who) {
        pairAndPull(ctx);
        String err = login(ctx, who[0], who[1]);
        if (err != null) throw new AssertionError(err);
    }

    /** Idles the main looper until the condition holds (app worker threads post back to it). */
    public static void await(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try { Thread.sleep(25); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Runs the action and returns the app's worker threads it started. */
    public static java.util.List<Thread> threadsStartedBy(Runnable action) {
        java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
        action.run();
        java.util.List<Thread> started = new java.util.ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t) && t.getName().startsWith("Thread-")) started.add(t);
        }
        return started;
    }

    /** Waits for the threads to end, so what they post to the main looper is queued. */
    public static void join(java.util.List<Thread> threads) {
        for (Thread t : threads) {
            try { t.join(20_000); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Waits until no background or tabs sync pass of SyncManager is running. */
    public static void awaitSyncIdle() {
        await("the sync pass to end", () -> {
            try {
                java.lang.reflect.Field f = SyncManager.class.getDeclaredField("syncInFlight");
                f.setAccessible(true);
                return !f.getBoolean(null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
    }
}
