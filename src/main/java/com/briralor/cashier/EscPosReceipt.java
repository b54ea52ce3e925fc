package com.briralor.cashier;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.io.ByteArrayOutputStream;
import java.text.Normalizer;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Raw ESC/POS receipt builder. Renders the same Data as ReceiptHtmlBuilder
 * but as printer commands.
 *
 * Text is encoded as single-byte ASCII with typographic punctuation
 * transliterated and other glyphs replaced, so it prints on the ESC/POS
 * built-in font without needing a code-page negotiation at the printer.
 */
public final class EscPosReceipt {
    private static final byte ESC = 0x1B, GS = 0x1D;
    /** 80mm paper with Font A = 48 columns; 58mm paper = 32 columns. */
    public static final int LINE_WIDTH_58MM = 32;
    public static final int LINE_WIDTH_80MM = 48;
    private static final int LOGO_MAX_HEIGHT = 190;
    /**
     * Gamma used to darken logo pixels before halftoning. Anti-aliased grey
     * pixels would otherwise dither into speckle; darkening the grayscale with
     * out = 255 * (in/255)^gamma (gamma>1 darkens mid-tones / thickens thin
     * strokes) makes the dithered raster keep crisp strokes instead.
     */
    private static final double LOGO_DARKEN_GAMMA = 2.2;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final int width;
    private final String rule;
    /** Widest logo (px) we emit on this paper width. */
    private final int logoMaxWidth;

    private EscPosReceipt(int width) {
        this.width = width;
        this.rule = repeat('-', width);
        // About 75% of the print width in dots.
        this.logoMaxWidth = width >= LINE_WIDTH_80MM ? 432 : 288;
        // ESC @ resets the printer, so bold, alignment or size left over from an earlier job does
        // not carry into this one.
        raw(ESC, '@');   // init
    }

    /** Paper width in characters for a 58 / 80mm printer (72mm -> 32). */
    static int widthFor(int paperMm) {
        // Anything narrower than 80mm, 72mm included, gets the 32-column layout.
        return paperMm >= 80 ? EscPosReceipt.LINE_WIDTH_80MM : EscPosReceipt.LINE_WIDTH_58MM;
    }

    static byte[] render(ReceiptHtmlBuilder.Data d, int width) {
        NumberFormat money = NumberFormat.getIntegerInstance(Locale.US);
        boolean isOpen = "open".equals(d.status);
        EscPosReceipt p = new EscPosReceipt(width);
        String RULE = p.rule;
        // Item name column: the widest that still leaves room for "qty" + "total"
        // at the right edge (13 = qty(4) + total(9)).
        int itemCol = width - 13;

        // ---- header ----
        p.center();
        // Logo renders above the business name on every paper size (a centred
        // image needs no fixed layout column), so even 58mm receipts show it.
        p.logo(d.logoLocalPath);
        // Business name: double height + bold (2 lines) - this is the biggest
        // element on the ticket.
        p.bold(true).doubleHeight(true).wrapped(d.tenantName)
         .doubleHeight(false).bold(false);
        if (d.tagline != null && !d.tagline.isEmpty()) p.wrapped(d.tagline);
        if (d.address != null && !d.address.isEmpty()) p.wrapped(d.address);
        if (d.phone != null && !d.phone.isEmpty()) p.wrapped(d.phone);
        p.left().line(RULE);
        if (isOpen) {
            p.center().bold(true)
             .line("** UNPAID - BILL, NOT RECEIPT **").bold(false).left();
        }
        // A complimentary reason alone triggers the banner. An empty string still prints the
        // banner followed by one blank line.
        if (d.complimentaryReason != null) {
            p.center().bold(true).line("** ON THE HOUSE - NO PAYMENT **")
             .bold(false).wrapped(d.complimentaryReason).left();
        }

        // ---- meta ----
        p.row((isOpen ? "Bill" : "Receipt") + " / Tab", "#" + d.tabId);
        if (d.tableNumber != null && !d.tableNumber.isEmpty()) p.row("Table", d.tableNumber);
        if (d.waiterName != null) p.row("Served by", d.waiterName);
        p.row("Date", ReceiptHtmlBuilder.formatDisplayDate(
                d.closedAt != null ? d.closedAt : d.openedAt));
        if (d.isTakeaway) p.row("Order type", "Takeaway");
        p.row("Status", ReceiptHtmlBuilder.capitalize(d.status));
        p.line(RULE);

        // ---- items table ----
        p.bold(true).line(pad("Item", itemCol) + padLeft("Qty", 4) + padLeft("Total", 9)).bold(false);
        for (ReceiptHtmlBuilder.Item item : d.items) {
            String name = item.name;
            if (item.isBucket) name += " (bucket of " + item.bucketSize + ")";
            if (item.isExchange) name += " (exchange)";
            // The name column is width minus 13: 19 columns on 58mm paper, 35 on 80mm.
            List<String> nameLines = wrap(ascii(name), itemCol);
            for (int i = 0; i < nameLines.size(); i++) {
                // qty and total are the same for every wrapped line of an item, but only the first
                // line prints them.
                String qty = ReceiptHtmlBuilder.trimQty(item.qty);
                String total = money.format(item.lineTotal);
                // The one-line layout is used only when the quantity fits 4 columns and the total
                // fits 9. Otherwise the name goes on its own line, and quantity and total follow
                // right-aligned on the next line.
                if (i == 0 && qty.length() <= 4 && total.length() <= 9) {
                    p.line(pad(nameLines.get(0), itemCol) + padLeft(qty, 4) + padLeft(total, 9));
                } else if (i == 0) {
                    p.line(nameLines.get(0));
                    p.line(padLeft(qty + " x   " + total, width));
                } else {
                    p.line("  " + nameLines.get(i));
                }
            }
        }
        p.line(RULE);

        // ---- totals ----
        p.row("Subtotal", money.format(d.subtotal));
        if (d.packagingTotal > 0) p.row("Packaging", money.format(d.packagingTotal));
        if (d.riderCost > 0) p.row("Rider / delivery", money.format(d.riderCost));
        if (d.discountAmount > 0)
            p.row("Discount (" + d.discountLabel + ")", "-" + money.format(d.discountAmount));
        p.bold(true).doubleHeight(true)
         .row("TOTAL" + (d.currency != null && !d.currency.isEmpty() ? " " + d.currency : ""),
                 money.format(d.totalAmount))
         .doubleHeight(false).bold(false);
        // Cash advances are added on top of the total.
        for (ReceiptHtmlBuilder.Payment a : d.advances) {
            p.row("Cash advance - " + (a.reference != null ? a.reference : ""),
                    "+" + money.format(a.amount));
        }
        if (!d.advances.isEmpty()) {
            p.bold(true).row("TOTAL TO PAY",
                    money.format(d.totalAmount + d.advancesTotal())).bold(false);
        }

        // ---- tickets (QR) ----
        for (ReceiptHtmlBuilder.Ticket t : d.tickets) {
            p.line(RULE).center().bold(true).line("SAUNA ENTRY TICKET").bold(false);
            p.qr(t.code);
            p.bold(true).doubleHeight(true).line("PIN: " + t.pin).doubleHeight(false).bold(false);
            p.line(ReceiptHtmlBuilder.isPastNow(t.expiresAt)
                    ? "Expired" : "Valid until " + ReceiptHtmlBuilder.formatDisplayTime(t.expiresAt));
            p.left();
        }

        // ---- payments (paid receipts) ----
        if (!d.payments.isEmpty()) {
            p.line(RULE).bold(true).line("Payments").bold(false);
            double paid = 0;
            for (ReceiptHtmlBuilder.Payment pay : d.payments) {
                paid += pay.amount;
                String label = ReceiptHtmlBuilder.capitalize(pay.mode)
                        + (pay.reference != null && !pay.reference.isEmpty() ? " (" + pay.reference + ")" : "");
                p.row(label, money.format(pay.amount));
            }
            // This rounds to cents before comparing, so floating-point leftovers from adding
            // payments do not show up as a balance.
            double balance = Math.round((d.totalAmount + d.advancesTotal() - paid) * 100) / 100.0;
            // Balances of one cent or less, and overpayments, print no balance line.
            if (balance > 0.01)
                p.bold(true).row("Balance (credit)", money.format(balance)).bold(false);
        }

        // ---- footer ----
        p.line(RULE).center();
        for (String payLine : d.paymentLines()) p.wrapped(payLine);
        p.wrapped(isOpen ? "Please settle this bill at your convenience."
                         : "Thank you for your business!");
        p.left().feed(4).cut();
        return p.out.toByteArray();
    }

    /** Minimal page for the "Test print" button - proves connectivity and the
        paper width. Logo leads when the business has one on file, so the test
        also exercises the image printing path. */
    static byte[] testPage(String businessName, String printerName, String logoPath, int width) {
        EscPosReceipt p = new EscPosReceipt(width);
        String RULE = p.rule;
        p.center().logo(logoPath).bold(true).doubleHeight(true).line("Stratum")
         .doubleHeight(false).bold(false);
        p.line("Printer test");
        p.left().line(RULE);
        if (businessName != null) p.row("Business", businessName);
        p.row("Printer", printerName != null ? printerName : "-");
        p.row("Time", new SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.US).format(new Date()));
        p.line(RULE);
        StringBuilder digits = new StringBuilder();
        // The digits cycle 1..9,0, so a 32-column page prints "12345678901234567890123456789012".
        // If the line wraps, the width setting is larger than the paper.
        for (int i = 1; i <= width; i++) digits.append(i % 10);
        p.line(digits.toString());
        p.center().line("^ all " + width + " digits on one line ^").line("means the paper width is right.");
        p.left().line(RULE).center().line("Printing works!").left().feed(4).cut();
        return p.out.toByteArray();
    }

    // ---- raw commands ----

    private EscPosReceipt raw(int... bytes) {
        for (int b : bytes) out.write(b);
        return this;
    }

    private EscPosReceipt line(String text) {
        // The string is pure ASCII at this point, so each character becomes exactly one byte in an
        // ASCII-compatible default charset.
        byte[] b = ascii(text).getBytes();
        out.write(b, 0, b.length);
        out.write('\n');
        return this;
    }

    /** A long line wrapped at the current width. */
    private EscPosReceipt wrapped(String text) {
        for (String l : wrap(ascii(text), width)) line(l);
        return this;
    }

    /** Label flush-left, value flush-right, on one line (wrapping both if long). */
    private EscPosReceipt row(String label, String value) {
        label = ascii(label);
        value = ascii(value);
        // The label and value must have at least one space between them. Otherwise both are
        // wrapped, with the value lines pushed to the right edge.
        if (label.length() + 1 + value.length() <= width) {
            return line(label + repeat(' ', width - label.length() - value.length()) + value);
        }
        for (String l : wrap(label, width)) line(l);
        for (String l : wrap(value, width)) line(padLeft(l, width));
        return this;
    }

    private EscPosReceipt left() { return raw(ESC, 'a', 0); }
    private EscPosReceipt center() { return raw(ESC, 'a', 1); }
    private EscPosReceipt bold(boolean on) { return raw(ESC, 'E', on ? 1 : 0); }
    /**
     * GS ! with 0x01 sets double height only. Width stays normal, so the column count still holds.
     */
    private EscPosReceipt doubleHeight(boolean on) { return raw(GS, '!', on ? 0x01 : 0x00); }
    private EscPosReceipt feed(int lines) { return raw(ESC, 'd', lines); }

    /** Partial cut, sent on 80mm paper only. */
    private EscPosReceipt cut() {
        // GS V 66 3 feeds 3 more lines and then makes a partial cut. On 58mm paper no cut is sent
        // at all.
        return width >= LINE_WIDTH_80MM ? raw(GS, 'V', 0x42, 3) : this;
    }

    /** Render the payload as a QR image and emit it as a GS v 0 raster. */
    private EscPosReceipt qr(String content) {
        try {
            Bitmap bmp = new BarcodeEncoder()
                    .encodeBitmap(content, BarcodeFormat.QR_CODE, 240, 240);
            raster(bmp);
        } catch (WriterException e) {
            // If encoding fails, the code is still printed as plain text so the ticket can be
            // keyed in by hand.
            line(content);   // fallback: print the raw code
        }
        return this;
    }

    /** Print the business logo at the top of the header: decode, trim the
        margin a fetched PNG usually carries, scale to the paper, halftone, and
        emit as a GS v 0 raster. Silent no-op when there's no logo or it can't
        be decoded - printing must never fail over an image. */
    private EscPosReceipt logo(String path) {
        if (path == null) return this;
        try {
            android.graphics.BitmapFactory.Options bounds =
                    new android.graphics.BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // This only reads the size; no pixels are allocated. If the file can't be read,
            // outWidth stays at or below 0 and the loop does not run.
            android.graphics.BitmapFactory.decodeFile(path, bounds);
            android.graphics.BitmapFactory.Options opts =
                    new android.graphics.BitmapFactory.Options();
            opts.inSampleSize = 1;
            // Subsample large images while the result stays at least 3x the
            // print width, to keep memory use down on a big logo.
            while (bounds.outWidth / (opts.inSampleSize * 2) >= logoMaxWidth * 3)
                opts.inSampleSize *= 2;
            Bitmap src = android.graphics.BitmapFactory.decodeFile(path, opts);
            // A file that fails to decode just means no logo is printed.
            if (src == null) return this;
            Bitmap trimmed = trimBorders(src);
            // The scale fits both the width and the 190-dot height limit. It can be above 1, so a
            // small logo gets enlarged.
            float scale = Math.min(
                    (float) logoMaxWidth / trimmed.getWidth(),
                    (float) LOGO_MAX_HEIGHT / trimmed.getHeight());
            // Both sides are clamped to at least 1 so createScaledBitmap is never given zero.
            int w = Math.max(1, Math.round(trimmed.getWidth() * scale));
            int h = Math.max(1, Math.round(trimmed.getHeight() * scale));
            Bitmap scaled = Bitmap.createScaledBitmap(trimmed, w, h, true);
            rasterDithered(scaled);   // grayscale + Floyd-Steinberg, not hard 128-threshold
        } catch (RuntimeException | OutOfMemoryError ignored) {
            // leave the header without a logo
        }
        return this;
    }

    /** Crop transparent / near-white margins so scaling fits the mark itself.
        Compositing handles both transparency (over white) and anti-aliased
        edges. Returns the original if nothing dark is found. */
    private static Bitmap trimBorders(Bitmap bmp) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int minX = w, minY = h, maxX = -1, maxY = -1;
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            bmp.getPixels(row, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) {
                int c = row[x];
                float a = android.graphics.Color.alpha(c) / 255f;
                float lum = android.graphics.Color.red(c) * 0.299f
                        + android.graphics.Color.green(c) * 0.587f
                        + android.graphics.Color.blue(c) * 0.114f;
                // Visible on white: presence scales with alpha and darkness.
                if (lum * a + (1f - a) * 255f < 235f) {
                    if (x < minX) minX = x;
                    if (x > maxX) maxX = x;
                    if (y < minY) minY = y;
                    if (y > maxY) maxY = y;
                }
            }
        }
        if (maxX < 0) return bmp;   // nothing of substance - keep it all
        // The bounds are inclusive, hence the +1. Only one pixel of content gives a 1x1 crop.
        return Bitmap.createBitmap(bmp, minX, minY, maxX - minX + 1, maxY - minY + 1);
    }

    /** Grayscale + Floyd–Steinberg dither, emitted through the shared raster
        emitter. Unlike a hard 50% threshold, error diffusion keeps cross-hatch
        / faint detail alive instead of dropping it to pure white. Alpha is
        composited over white first (transparent -> light, never black).
        Grayscale is first gamma-darkened (see LOGO_DARKEN_GAMMA) so mid-tone
        anti-aliasing survives as solid strokes rather than dissolving into
        noise. */
    private void rasterDithered(Bitmap bmp) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        float[][] gray = new float[h][w];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = bmp.getPixel(x, y);
                float a = android.graphics.Color.alpha(c) / 255f;
                float lum = android.graphics.Color.red(c) * 0.299f
                        + android.graphics.Color.green(c) * 0.587f
                        + android.graphics.Color.blue(c) * 0.114f;
                // Alpha is composited over white, so a fully transparent pixel gives 255 and never
                // prints.
                float g = lum * a + (1f - a) * 255f;
                // Near-white pixels become pure white so paper stays clean;
                // anything at or below 235 gets darkened.
                gray[y][x] = g > 235f
                        ? 255f
                        : (float) (255.0 * Math.pow(g / 255.0, LOGO_DARKEN_GAMMA));
            }
        }
        // Error diffusion runs left to right and top to bottom. Error only ever goes to pixels not
        // yet visited, so the loop order must stay as it is.
        boolean[][] black = new boolean[h][w];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float old = gray[y][x];
                boolean b = old < 128f;
                black[y][x] = b;
                // This is the quantisation error: the value minus what was actually printed (0 or
                // 255). The four weights below (7, 3, 5, 1 out of 16) add up to 16, so all of the
                // error is passed on.
                float err = old - (b ? 0f : 255f);
                if (x + 1 < w) gray[y][x + 1] += err * 7f / 16f;
                // The last row has no row below it, so any error left over there is dropped.
                if (y + 1 < h) {
                    if (x > 0) gray[y + 1][x - 1] += err * 3f / 16f;
                    gray[y + 1][x] += err * 5f / 16f;
                    if (x + 1 < w) gray[y + 1][x + 1] += err * 1f / 16f;
                }
            }
        }
        rasterBits(black, w, h);
    }

    /** GS v 0 packer: one bit per pixel, width padded to whole bytes, MSB-first. */
    private void rasterBits(boolean[][] black, int w, int h) {
        // Header for GS v 0: mode 0 (normal size), then bytes per row and row count, each as a
        // little-endian low/high byte pair. For w = 288, that is 36 bytes per row, sent as 36, 0.
        raw(GS, 'v', '0', 0,
                (w + 7) / 8 & 0xFF, (w + 7) / 8 >> 8 & 0xFF,
                h & 0xFF, h >> 8 & 0xFF);
        // Rows are padded to whole bytes. For w = 250, that gives 32 bytes per row, with the last
        // 6 bits of each row left white.
        int bytesPerRow = (w + 7) / 8;
        for (int y = 0; y < h; y++) {
            for (int xb = 0; xb < bytesPerRow; xb++) {
                int b = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int x = xb * 8 + bit;
                    // Bit 7 is the leftmost pixel of each byte. Pixels past w stay 0, so the
                    // padding prints as blank paper.
                    if (x < w && black[y][x]) b |= 0x80 >> bit;
                }
                out.write(b);
            }
        }
        // The newline after the raster moves the print position below the image, so following text
        // does not overlap it.
        out.write('\n');
    }

    /** Encode a 1-bpp raster (GS v 0). Thresholds on luminance. */
    private void raster(Bitmap bmp) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int bytesPerRow = (w + 7) / 8;
        raw(GS, 'v', '0', 0,
                bytesPerRow & 0xFF, bytesPerRow >> 8 & 0xFF,
                h & 0xFF, h >> 8 & 0xFF);
        for (int y = 0; y < h; y++) {
            for (int xb = 0; xb < bytesPerRow; xb++) {
                int b = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int x = xb * 8 + bit;
                    if (x >= w) continue;
                    int c = bmp.getPixel(x, y);
                    int lum = (android.graphics.Color.red(c) * 299
                            + android.graphics.Color.green(c) * 587
                            + android.graphics.Color.blue(c) * 114) / 1000;
                    // QR modules are pure black or white, so a plain 128 threshold is enough here.
                    // Alpha is ignored.
                    if (lum < 128) b |= 0x80 >> bit;
                }
                out.write(b);
            }
        }
        out.write('\n');
    }

    // ---- text helpers ----

    /** Transliterate to single-byte ASCII: split accents off their base letter
        (é to e), map typographic punctuation, replace the rest. */
    static String ascii(String s) {
        if (s == null) return "";
        // NFD splits a letter from its accent, and removing \p{M} drops the accent. For example,
        // "é" becomes "e" before the ASCII filter runs.
        s = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        s = s.replace('\u2013', '-').replace('\u2014', '-')
             .replace('\u2018', '\'').replace('\u2019', '\'')
             .replace('\u201C', '"').replace('\u201D', '"').replace("\u2026", "...")
             .replace('\u00A0', ' ');
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            // After this loop, only 0x20–0x7E are left. A newline becomes a space so it can't
            // break the column layout, and any other character becomes '?'. Calling this again on
            // its own output changes nothing.
            sb.append(c >= 0x20 && c < 0x7F ? c : (c == '\n' ? ' ' : '?'));
        }
        return sb.toString();
    }

    static List<String> wrap(String text, int width) {
        List<String> lines = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        // Empty or all-blank text splits into a single empty word. Together with the check after
        // the loop, this means wrap always returns at least one line, so a blank value still takes
        // up a line.
        for (String word : text.trim().split("\\s+")) {
            // A word longer than the width is emitted in width-sized pieces. Anything pending is
            // flushed first so the pieces keep their order.
            while (word.length() > width) {           // hard-break the unbreakable
                if (cur.length() > 0) { lines.add(cur.toString()); cur.setLength(0); }
                lines.add(word.substring(0, width));
                word = word.substring(width);
            }
            if (cur.length() == 0) cur.append(word);
            else if (cur.length() + 1 + word.length() <= width) cur.append(' ').append(word);
            else { lines.add(cur.toString()); cur.setLength(0); cur.append(word); }
        }
        if (cur.length() > 0 || lines.isEmpty()) lines.add(cur.toString());
        return lines;
    }

    private static String pad(String s, int width) {
        s = ascii(s);
        // Text that is too long is cut at the right, so the left end is kept.
        return s.length() >= width ? s.substring(0, width)
                : s + repeat(' ', width - s.length());
    }

    private static String padLeft(String s, int width) {
        s = ascii(s);
        return s.length() >= width ? s.substring(s.length() - width)
                : repeat(' ', width - s.length()) + s;
    }

    private static String repeat(char c, int n) {
        StringBuilder sb = new StringBuilder(Math.max(0, n));
        for (int i = 0; i < n; i++) sb.append(c);
        return sb.toString();
    }
}
