/*
 * Stand-in for a network (raw TCP, "port 9100") ESC/POS receipt printer, for the app's printer
 * address "tcp:host[:port]". Each connection is one print job: the bytes received are stored
 * unchanged as job-N.bin in the output folder, and their readable text (ESC/GS commands taken out)
 * is printed to stdout between "--- job N (B bytes) ---" and "--- end of job N ---". It listens on
 * 127.0.0.1 only.
 *
 *   java -cp cloud-hub.jar standin.PrinterStandIn [port] [folder]
 *
 * port defaults to 9100 (0 = any free port), folder to stubs/printer-jobs; "listening on
 * tcp:127.0.0.1:PORT" is printed once it is ready.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class PrinterStandIn {

    /** The printable text of an ESC/POS stream: commands and their arguments dropped. */
    static String readable(byte[] b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < b.length; i++) {
            int c = b[i] & 0xFF;
            if (c == 0x1B && i + 1 < b.length) {            // ESC
                int cmd = b[i + 1] & 0xFF;
                if (cmd == '@') i += 1;                      // initialise
                else if (cmd == '*' && i + 4 < b.length) {   // bit image: m nL nH data
                    int n = (b[i + 3] & 0xFF) + 256 * (b[i + 4] & 0xFF);
                    int m = b[i + 2] & 0xFF;
                    i += 4 + n * (m >= 32 ? 3 : 1);
                } else i += 2;                               // ESC x n
            } else if (c == 0x1D && i + 1 < b.length) {     // GS
                int cmd = b[i + 1] & 0xFF;
                if (cmd == 'v' && i + 7 < b.length) {        // raster image: GS v 0 m xL xH yL yH data
                    int x = (b[i + 4] & 0xFF) + 256 * (b[i + 5] & 0xFF);
                    int y = (b[i + 6] & 0xFF) + 256 * (b[i + 7] & 0xFF);
                    i += 7 + x * y;
                } else if (cmd == 'V') i += (i + 2 < b.length && (b[i + 2] & 0xFF) >= 65) ? 3 : 2;   // cut
                else if (cmd == '(' && i + 4 < b.length) {   // GS ( k pL pH data (QR codes)
                    i += 4 + (b[i + 3] & 0xFF) + 256 * (b[i + 4] & 0xFF);
                } else i += 2;
            } else if (c == '\n' || c >= 0x20) {
                out.write(c);
            }
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9100;
        Path dir = Path.of(args.length > 1 ? args[1] : "stubs/printer-jobs");
        Files.createDirectories(dir);
        try (ServerSocket server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress())) {
            System.out.println("listening on tcp:127.0.0.1:" + server.getLocalPort());
            System.out.flush();
            int job;   // numbering goes on after the jobs already in the folder
            try (var files = Files.list(dir)) { job = (int) files.filter(f -> f.getFileName().toString().matches("job-\\d+\\.bin")).count(); }
            while (true) {
                try (Socket s = server.accept(); InputStream in = s.getInputStream()) {
                    byte[] bytes = in.readAllBytes();
                    if (bytes.length == 0) continue;   // a connection test, not a job
                    job++;
                    Files.write(dir.resolve("job-" + job + ".bin"), bytes);
                    System.out.println("--- job " + job + " (" + bytes.length + " bytes) ---");
                    System.out.println(readable(bytes));
                    System.out.println("--- end of job " + job + " ---");
                    System.out.flush();
                } catch (IOException e) {
                    System.out.println("--- job failed: " + e + " ---");
                }
            }
        }
    }
}
