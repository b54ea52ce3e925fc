package com.briralor.cashier;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * USB receipt printers. The data goes raw down a bulk-OUT endpoint: open/claim
 * interface, bulk transfer, close, in a blocking call that must not run on the UI
 * thread.
 *
 * Class 7 (printer) is preferred; vendor-specific (0xFF), CDC data (10) and
 * miscellaneous (0xEF) interfaces with a bulk-OUT endpoint are tried second.
 */
final class UsbPrinter {

    /** Prefix of stored USB printer addresses. */
    static final String PREFIX = "usb:";

    private static final String ACTION_PERMISSION = "com.briralor.cashier.USB_PRINTER_PERMISSION";

    private UsbPrinter() {}

    static String address(UsbDevice d) {
        // Only vendor and product ids are kept, so two identical printers map to the same address
        // and find returns whichever is listed first.
        return PREFIX + d.getVendorId() + ":" + d.getProductId();
    }

    /** "Product name" with the maker folded in when the product string doesn't already carry it. */
    static String label(UsbDevice d) {
        String product = null;
        try {
            product = d.getProductName();
            String maker = d.getManufacturerName();
            if (product != null && maker != null
                    && !product.toLowerCase(Locale.US).contains(maker.toLowerCase(Locale.US))) {
                product = maker + " " + product;
            }
        } catch (SecurityException noPermissionYet) {
            // strings may be unreadable without permission; fall back to a VID:PID name
        }
        return (product == null || product.trim().isEmpty())
                ? "USB printer " + String.format(Locale.US, "%04X:%04X", d.getVendorId(), d.getProductId())
                : product.trim();
    }

    /** Attached devices that have a printer-like interface. */
    static List<UsbDevice> printers(Context context) {
        List<UsbDevice> out = new ArrayList<>();
        UsbManager m = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (m == null) return out;
        for (UsbDevice d : m.getDeviceList().values()) {
            if (printerInterface(d) != null) out.add(d);
        }
        return out;
    }

    /** Map a stored address back to the live device, or null when it isn't attached now. */
    static UsbDevice find(Context context, String address) {
        UsbManager m = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (m == null || address == null || !address.startsWith(PREFIX)) return null;
        // Stored ids are decimal, e.g. "usb:1208:514" splits into 1208 and 514; any other shape
        // returns null.
        String[] ids = address.substring(PREFIX.length()).split(":");
        if (ids.length != 2) return null;
        try {
            int vid = Integer.parseInt(ids[0]), pid = Integer.parseInt(ids[1]);
            for (UsbDevice d : m.getDeviceList().values()) {
                if (d.getVendorId() == vid && d.getProductId() == pid) return d;
            }
        } catch (NumberFormatException ignored) {}
        return null;
    }

    /** Prefer a declared printer interface; fall back to the first vendor/CDC-data/misc one. */
    private static UsbInterface printerInterface(UsbDevice d) {
        UsbInterface vendorFallback = null;
        for (int i = 0; i < d.getInterfaceCount(); i++) {
            UsbInterface intf = d.getInterface(i);
            // An interface without a bulk-OUT endpoint cannot take raw data, whatever its class.
            if (bulkOut(intf) == null) continue;
            int clazz = intf.getInterfaceClass();
            if (clazz == UsbConstants.USB_CLASS_PRINTER) return intf;
            // Only the first fallback interface is kept, but the scan continues in case a true
            // printer interface appears later.
            if (vendorFallback == null && (clazz == UsbConstants.USB_CLASS_VENDOR_SPEC
                    || clazz == UsbConstants.USB_CLASS_CDC_DATA
                    || clazz == UsbConstants.USB_CLASS_MISC)) {
                vendorFallback = intf;
            }
        }
        return vendorFallback;
    }

    private static UsbEndpoint bulkOut(UsbInterface intf) {
        for (int e = 0; e < intf.getEndpointCount(); e++) {
            UsbEndpoint ep = intf.getEndpoint(e);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                    && ep.getDirection() == UsbConstants.USB_DIR_OUT) return ep;
        }
        return null;
    }

    interface PermissionCallback { void onResult(boolean granted); }

    /**
     * Ask Android for permission on this device, reporting the answer to the callback
     * (immediately when permission is already held).
     */
    static void requestPermission(Context context, UsbDevice device, PermissionCallback callback) {
        UsbManager m = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (m.hasPermission(device)) { callback.onResult(true); return; }

        final Context app = context.getApplicationContext();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) {
                // One-shot: unregistered on the first answer. The catch covers it already being
                // gone.
                try { app.unregisterReceiver(this); } catch (IllegalArgumentException ignored) {}
                callback.onResult(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_PERMISSION);
        // From API 33 a runtime receiver must declare export state; not exported keeps this action
        // private to the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else app.registerReceiver(receiver, filter);

        Intent permissionIntent = new Intent(ACTION_PERMISSION).setPackage(app.getPackageName());
        // The system adds the device and grant result to the intent, so from API 31 the
        // PendingIntent must be mutable.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;  // OS fills in EXTRA_DEVICE + result
        m.requestPermission(device, PendingIntent.getBroadcast(app, 0, permissionIntent, flags));
    }

    /**
     * Send bytes to the printer. BLOCKING — call off the main thread.
     * Returns null on success, or a human message for the cashier.
     */
    static String send(Context context, String address, byte[] data) {
        UsbManager m = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDevice device = find(context, address);
        if (device == null) {
            return "The USB printer isn't connected. Check the cable and the OTG adapter, and that the printer is switched on.";
        }
        if (!m.hasPermission(device)) {
            return "Stratum isn't allowed to use the USB printer - print again and tap Allow.";
        }
        UsbInterface intf = printerInterface(device);
        // Same interface choice as printers(), so a listed device yields an endpoint here.
        UsbEndpoint out = intf != null ? bulkOut(intf) : null;
        if (out == null) {
            return "That USB device doesn't look like a receipt printer.";
        }
        UsbDeviceConnection conn = m.openDevice(device);
        if (conn == null) {
            return "Couldn't open the USB printer - unplug it, plug it back in and try again.";
        }
        try {
            if (!conn.claimInterface(intf, true)) {
                return "The USB printer is busy - close any other printing app and try again.";
            }
            // Sent in chunks, each transfer retried until fully written, with a 5 s timeout.
            int chunk = Math.max(64, Math.min(4096, out.getMaxPacketSize() * 16));
            for (int i = 0; i < data.length; i += chunk) {
                int len = Math.min(chunk, data.length - i);
                byte[] part = new byte[len];
                System.arraycopy(data, i, part, 0, len);
                int sent = 0;
                while (sent < len) {
                    // A partial write resends only the unsent tail; the first attempt reuses part
                    // without copying.
                    byte[] rest = sent == 0 ? part : Arrays.copyOfRange(part, sent, len);
                    int n = conn.bulkTransfer(out, rest, rest.length, 5000);
                    // Zero or a negative result, including the 5000 ms timeout, stops the whole
                    // job; bytes already sent stay printed.
                    if (n <= 0) {
                        return "The USB printer stopped taking data - check it has paper and its cover is closed.";
                    }
                    sent += n;
                }
            }
            return null;
        } finally {
            // Runs on every return after opening, including the claim failure, so the device is
            // always closed.
            try { conn.releaseInterface(intf); } catch (Exception ignored) {}
            conn.close();
        }
    }
}
