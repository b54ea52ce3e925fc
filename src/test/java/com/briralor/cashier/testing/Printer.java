/*
 * Test harness for the network receipt-printer stand-in (standin.PrinterStandIn in the stub jar):
 * start() runs it on a free port with a fresh job folder; address() is the app's printer address
 * for it ("tcp:127.0.0.1:PORT"), received() the readable text of every job so far.
 */
package com.briralor.cashier.testing;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class Printer {

    private static Process process;
    private static int port;
    private static File jobs;
    private static final StringBuffer text = new StringBuffer();
    private static boolean hooked;

    private Printer() {}

    public static synchronized void start() {
        stop();
        if (!hooked) {
            Runtime.getRuntime().addShutdownHook(new Thread(Printer::stop));
            hooked = true;
        }
        try {
            jobs = Files.createTempDirectory("printer-jobs").toFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        text.setLength(0);
        process = Hub.launch(Hub.JAR, "standin.PrinterStandIn", "0", jobs.getPath());
        port = Integer.parseInt(Hub.firstLine(process, text).replaceAll(".*:", ""));
    }

    public static synchronized void stop() {
        Hub.end(process);
        process = null;
    }

    public static int port() { return port; }

    /** The app's printer address for the stand-in (Settings: "tcp:host[:port]"). */
    public static String address() { return "tcp:127.0.0.1:" + port; }

    /** The folder holding each job's raw bytes (job-N.bin). */
    public static File jobFolder() { return jobs; }

    /** Readable text of the jobs received so far, waiting up to 10 s for at least {@code jobs} of them. */
    public static String received(int jobs) {
        long end = System.currentTimeMillis() + 10_000;
        while (count() < jobs && System.currentTimeMillis() < end) {
            try { Thread.sleep(25); } catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
        }
        return text.toString();
    }

    private static int count() {
        int n = 0;
        for (int i = text.indexOf("--- end of job "); i >= 0; i = text.indexOf("--- end of job ", i + 1)) n++;
        return n;
    }
}
