/*
 * Tests BluetoothPrinter.print with a "tcp:" printer address saved through Prefs. printAndWait
 * starts a print and keeps idling the main looper until the callback has run or ten seconds have
 * passed. The first half accepts one connection on a loopback server socket in a background
 * executor and compares the bytes it reads with the receipt sent. The second half points the
 * printer at a port that was opened and closed again, and expects a failure message that names
 * that host and port.
 */
package com.briralor.cashier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.briralor.cashier.sync.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPrinterTest {

    /** ok + message of one print, once the worker's answer reached the UI thread. */
    private static Object[] printAndWait(Activity a, byte[] data) throws InterruptedException {
        // The two slots let the anonymous callback hand back ok and message; result[0] stays null
        // until the answer arrives.
        final Object[] result = new Object[2];
        BluetoothPrinter.print(a, data, new BluetoothPrinter.Callback() {
            @Override public void onDone(boolean ok, String message) {
                result[0] = ok;
                result[1] = message;
            }
        });
        // The answer reaches the UI thread only when Robolectric's main looper is idled, hence the
        // sleep-and-idle loop. After 10 s it returns nulls and the caller's asserts fail.
        long until = System.currentTimeMillis() + 10_000;
        while (result[0] == null && System.currentTimeMillis() < until) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return result;
    }

    @Test
    public void printsToANetworkPrinterAndReportsOneThatIsOff() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        byte[] receipt = "\u001b@Receipt #1\n".getBytes(StandardCharsets.US_ASCII);

        ExecutorService reader = Executors.newSingleThreadExecutor();
        // Port 0 lets the system choose a free port, a backlog of 1 is enough for the single
        // print, and binding to loopback keeps the socket local.
        try (final ServerSocket printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Future<byte[]> received = reader.submit(() -> {
                try (Socket s = printer.accept(); InputStream in = s.getInputStream()) {
                    ByteArrayOutputStream all = new ByteArrayOutputStream();
                    byte[] buf = new byte[256];
                    // Reads until end of stream, so the future finishes only after the printing
                    // side closes its socket.
                    for (int n; (n = in.read(buf)) != -1; ) all.write(buf, 0, n);
                    return all.toByteArray();
                }
            });
            new Prefs(a).setPrinter("tcp:127.0.0.1:" + printer.getLocalPort(), "Bar printer");
            Object[] done = printAndWait(a, receipt);
            assertEquals(Boolean.TRUE, done[0]);
            assertEquals("Sent to Bar printer.", done[1]);
            // Waits at most 5 s; equal arrays show the receipt bytes, escape sequence included,
            // arrived unchanged.
            assertArrayEquals(receipt, received.get(5, TimeUnit.SECONDS));
        } finally {
            reader.shutdownNow();
        }

        // A port nobody listens on: the failure comes back with a message for the dialog.
        int closedPort;
        // Binding and closing at once gives a port that has just been free and now has no
        // listener, so the connection is refused.
        try (ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = gone.getLocalPort();
        }
        new Prefs(a).setPrinter("tcp:127.0.0.1:" + closedPort, "Bar printer");
        Object[] failed = printAndWait(a, receipt);
        assertEquals(Boolean.FALSE, failed[0]);
        // The failure text includes the host:port taken from the "tcp:" address, for the dialog to
        // show.
        assertTrue(((String) failed[1]).contains("127.0.0.1:" + closedPort));
    }
}
