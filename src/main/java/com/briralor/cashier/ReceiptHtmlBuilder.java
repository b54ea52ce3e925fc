/*
 * Turns one tab into a single self-contained HTML page that prints as an unpaid bill or a receipt.
 * Both loaders read the first tenants row from the local database and fill a Data object. After
 * the items are filled, each loader runs mergeSameItems on them, and after the payments are
 * filled, it runs splitAdvances on them. renderHtml only formats what it is given and never
 * recomputes the stored totals. The three static date formatters are shared by every call to
 * formatDisplayDate, formatDisplayTime and isPastNow.
 */
package com.briralor.cashier;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.util.Base64;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the printable receipt for a tab and returns it as an HTML string.
 *
 * Two entry points load up the same {@link Data} model: {@link #build} reads
 * from the local database, {@link #buildFromCloud} reads from JSON the caller
 * already fetched. {@link #renderHtml} is the one place the HTML itself is
 * produced, so both print identically. The logo and ticket QR codes are
 * embedded inline as base64 images.
 */
public class ReceiptHtmlBuilder {

    /**
     * Parses timestamps stored as "yyyy-MM-dd HH:mm:ss" in the default time zone; Locale.US keeps
     * digits and month names fixed whatever the device locale is.
     */
    private static final SimpleDateFormat SQL_DATETIME =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    /**
     * Display pattern for the receipt's Date line: day, short English month name, year, then
     * 24-hour time.
     */
    private static final SimpleDateFormat DISPLAY_DATETIME =
            new SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.US);
    private static final SimpleDateFormat DISPLAY_TIME =
            new SimpleDateFormat("HH:mm", Locale.US);

    /**
     * One printed line of the order; lineTotal is the whole line's amount, not a unit price, and
     * qty is a double so fractional quantities survive.
     */
    static class Item {
        String name;
        double qty;
        double lineTotal;
        boolean isBucket;
        boolean isExchange;
        /**
         * Printed only when isBucket is set; otherwise ignored except as part of the merge key.
         */
        int bucketSize;
    }

    /**
     * One payments row; a negative amount marks a cash advance until splitAdvances flips it
     * positive and moves it.
     */
    static class Payment {
        double amount;
        String mode;
        String reference;
    }

    /**
     * A ticket row; code is the text encoded into the QR image, and expiresAt is a SQL datetime
     * string compared against the current time.
     */
    static class Ticket {
        String code;
        String pin;
        String expiresAt;
    }

    /**
     * Filled by load or loadFromCloud and then read once by renderHtml. If there is no tenant row,
     * the defaults stay in place, and so do the tab defaults when load finds no tab row. Because
     * status defaults to "closed", such a document prints as a Receipt.
     */
    static class Data {
        String tenantName = "", tagline, logoLocalPath, logoDataUri, currency = "",
                address, phone, momoDetails, airtelDetails;
        /**
         * The local tab id or the cloud tab id, depending on which loader filled it; printed after
         * "Tab #".
         */
        long tabId;
        String tableNumber, waiterName, status = "closed";
        String openedAt, closedAt;
        boolean isTakeaway;
        /**
         * Copied as stored and printed as given; renderHtml never rebuilds them from the item
         * lines.
         */
        double subtotal, packagingTotal, riderCost, totalAmount;
        /**
         * Any non-null value turns on the "on the house" banner and the complimentary footer, even
         * on an empty string.
         */
        String complimentaryReason;
        /** Bill-level discount (0 = none). */
        double discountAmount;
        /**
         * Set only together with a positive discountAmount, so renderHtml never prints a null
         * label.
         */
        String discountLabel;

        List<Item> items = new ArrayList<>();
        List<Payment> payments = new ArrayList<>();
        /** Cash advances (payments with a negative amount). They add to the
         *  bill instead of paying it, so they're listed apart and the Total
         *  and Balance shown here cover them. */
        List<Payment> advances = new ArrayList<>();
        List<Ticket> tickets = new ArrayList<>();

        /** The payment-destination lines to print, derived from what's
         *  configured for this tenant. Empty if nothing is configured. */
        List<String> paymentLines() {
            // Lines come out MoMo first, then Airtel; whitespace-only details count as not
            // configured and are skipped.
            List<String> lines = new ArrayList<>();
            if (momoDetails != null && !momoDetails.trim().isEmpty()) {
                lines.add("MTN MoMo: " + momoDetails.trim());
            }
            if (airtelDetails != null && !airtelDetails.trim().isEmpty()) {
                lines.add("Airtel Money: " + airtelDetails.trim());
            }
            return lines;
        }

        /** Total cash advances -- what's added to the bill (see {@link #advances}). */
        double advancesTotal() {
            // Amounts here are already positive (see splitAdvances), so the sum is zero for an
            // empty list and otherwise adds to the bill.
            double sum = 0d;
            for (Payment p : advances) sum += p.amount;
            return sum;
        }
    }

    /**
     * Aggregates identical line items (same product name + kind + unit price)
     * into a single line (summing qty and line total), mutating the passed-in
     * list in place.
     */
    static void mergeSameItems(List<Item> items) {
        // LinkedHashMap keeps first-seen order, so each merged line sits where its first
        // occurrence was.
        LinkedHashMap<String, Item> merged = new LinkedHashMap<>();
        for (Item item : items) {
            // The unit price is rounded to cents so float noise does not split identical lines:
            // qty 3 with total 10 gives 3.33, the same key as qty 1 with total 3.33. With qty 0
            // the line total stands in as the price.
            double unitPrice = (item.qty != 0d)
                    ? Math.round(item.lineTotal / item.qty * 100d) / 100d : item.lineTotal;
            // Bucket, exchange and bucket-size flags are in the key, so a bucket and a single of
            // the same product at the same price stay on separate lines.
            String key = item.name + "|" + item.isBucket + "|" + item.isExchange
                    + "|" + item.bucketSize + "|" + unitPrice;
            Item existing = merged.get(key);
            if (existing == null) {
                // A fresh Item is stored so that summing later duplicates into it never changes
                // the caller's original objects.
                Item copy = new Item();
                copy.name = item.name;
                copy.qty = item.qty;
                copy.lineTotal = item.lineTotal;
                copy.isBucket = item.isBucket;
                copy.isExchange = item.isExchange;
                copy.bucketSize = item.bucketSize;
                merged.put(key, copy);
            } else {
                // Sums are rounded, qty to thousandths and totals to cents, so 0.1 + 0.2 prints as
                // 0.3 rather than a long fraction.
                existing.qty = Math.round((existing.qty + item.qty) * 1000d) / 1000d;
                existing.lineTotal = Math.round((existing.lineTotal + item.lineTotal) * 100d) / 100d;
            }
        }
        // The list is rewritten in place, so the caller's reference (Data.items) now holds the
        // merged lines.
        items.clear();
        items.addAll(merged.values());
    }

    /**
     * A cash advance is stored as a payments row with a negative amount.
     * Pull those out into their own list, with the amount made positive, so
     * they can be shown as charges instead of as payments.
     * Safe to call with no advances (no-op).
     */
    static void splitAdvances(Data d) {
        // An explicit Iterator allows it.remove() during the walk; removing through the list
        // inside a for-each would throw ConcurrentModificationException.
        Iterator<Payment> it = d.payments.iterator();
        while (it.hasNext()) {
            Payment p = it.next();
            // Only strictly negative amounts move; a zero-amount row stays in payments.
            if (p.amount < 0) {
                p.amount = -p.amount;
                // The prefix is stripped because renderHtml adds "Cash advance - " itself; "Cash
                // advance - Rider" would otherwise print the prefix twice.
                if (p.reference != null && p.reference.startsWith("Cash advance - ")) {
                    p.reference = p.reference.substring("Cash advance - ".length());
                }
                // The same Payment object moves lists, now holding a positive amount, and keeps
                // its paid_at order among the advances.
                d.advances.add(p);
                it.remove();
            }
        }
    }

    // ---- Entry point 1: load from the local DB -----------------------------------

    public static String build(SQLiteDatabase db, long tabId) {
        // Every call runs all the queries again; nothing is cached between calls.
        return renderHtml(load(db, tabId));
    }

    static Data load(SQLiteDatabase db, long tabId) {
        Data d = new Data();
        d.tabId = tabId;

        // Only the first tenant row is read; with no row, tenantName and currency stay "" and the
        // rest stay null.
        Cursor tenant = db.rawQuery(
                "SELECT name, tagline, logo_local_path, currency_code, address, phone, "
                        + "momo_details, airtel_details FROM tenants LIMIT 1", null);
        try {
            if (tenant.moveToFirst()) {
                d.tenantName = tenant.getString(0);
                d.tagline = tenant.getString(1);
                d.logoLocalPath = tenant.getString(2);
                d.currency = tenant.getString(3);
                d.address = tenant.getString(4);
                d.phone = tenant.getString(5);
                d.momoDetails = tenant.getString(6);
                d.airtelDetails = tenant.getString(7);
            }
        } finally {
            tenant.close();
        }
        // The logo must be loaded after the tenant row, because that row supplies its path.
        d.logoDataUri = logoDataUri(d.logoLocalPath);

        // LEFT JOIN keeps the tab when it has no waiter; waiterName is then null and the "Served
        // by" line is left out. With no matching tab, the defaults stay and the later queries
        // still run.
        Cursor tab = db.rawQuery(
                "SELECT t.table_number, t.status, t.opened_at, t.closed_at, t.is_takeaway, "
                        + "t.subtotal, t.packaging_total, t.rider_cost, t.total_amount, u.name, "
                        + "t.complimentary_reason, t.discount_type, t.discount_value, "
                        + "t.discount_amount "
                        + "FROM tabs t LEFT JOIN users u ON u.id = t.waiter_id WHERE t.id = ?",
                new String[]{String.valueOf(tabId)});
        try {
            if (tab.moveToFirst()) {
                d.tableNumber = tab.getString(0);
                d.status = tab.getString(1);
                d.openedAt = tab.getString(2);
                d.closedAt = tab.getString(3);
                d.isTakeaway = tab.getInt(4) != 0;
                d.subtotal = tab.getDouble(5);
                d.packagingTotal = tab.getDouble(6);
                d.riderCost = tab.getDouble(7);
                d.totalAmount = tab.getDouble(8);
                d.waiterName = tab.getString(9);
                d.complimentaryReason = tab.getString(10);
                // A discount is taken only when discount_type is non-null and discount_amount is
                // positive; the stored amount is what prints, and the type and value only build
                // the label.
                if (!tab.isNull(11) && tab.getDouble(13) > 0) {
                    d.discountAmount = tab.getDouble(13);
                    d.discountLabel = discountLabel(tab.getString(11), tab.getDouble(12));
                }
            }
        } finally {
            tab.close();
        }

        // Ordering by created_at gives the first-seen order that mergeSameItems then keeps.
        Cursor items = db.rawQuery(
                "SELECT product_name_snapshot, qty, line_total, is_bucket, is_exchange, bucket_size_snapshot "
                        + "FROM order_items WHERE tab_id = ? ORDER BY created_at ASC",
                new String[]{String.valueOf(tabId)});
        try {
            while (items.moveToNext()) {
                Item item = new Item();
                item.name = items.getString(0);
                item.qty = items.getDouble(1);
                item.lineTotal = items.getDouble(2);
                item.isBucket = items.getInt(3) != 0;
                item.isExchange = items.getInt(4) != 0;
                item.bucketSize = items.getInt(5);
                d.items.add(item);
            }
        } finally {
            items.close();
        }
        // Must run after the whole item list is read, since merging compares every row with the
        // ones before it.
        mergeSameItems(d.items);

        // Ordered by paid_at, so both the printed payments and the split-out advances appear in
        // the order they were taken.
        Cursor payments = db.rawQuery(
                "SELECT amount, mode, reference FROM payments WHERE tab_id = ? ORDER BY paid_at ASC",
                new String[]{String.valueOf(tabId)});
        try {
            while (payments.moveToNext()) {
                Payment p = new Payment();
                p.amount = payments.getDouble(0);
                p.mode = payments.getString(1);
                p.reference = payments.getString(2);
                d.payments.add(p);
            }
        } finally {
            payments.close();
        }
        // Split before rendering, so renderHtml's totalPaid counts only real payments and the
        // advances are added to the bill instead.
        splitAdvances(d);

        // Tickets hang off order items, so the join on order_items.tab_id finds every ticket for
        // this tab.
        Cursor tickets = db.rawQuery(
                "SELECT st.code, st.pin, st.expires_at FROM sauna_tickets st "
                        + "JOIN order_items oi ON oi.id = st.order_item_id "
                        + "WHERE oi.tab_id = ? ORDER BY st.id ASC",
                new String[]{String.valueOf(tabId)});
        try {
            while (tickets.moveToNext()) {
                Ticket t = new Ticket();
                t.code = tickets.getString(0);
                t.pin = tickets.getString(1);
                t.expiresAt = tickets.getString(2);
                d.tickets.add(t);
            }
        } finally {
            tickets.close();
        }

        return d;
    }

    // ---- Entry point 2: load from cloud JSON -------------------------------------

    /**
     * Builds a receipt for a cloud-hosted tab from JSON the caller already
     * fetched. Tenant details still come from the local database.
     */
    public static String buildFromCloud(SQLiteDatabase db, long cloudTabId, JSONObject tab,
                                         JSONArray items, JSONArray payments,
                                         JSONArray tickets) throws JSONException {
        // A required key that is missing in the JSON makes this throw JSONException; no partial
        // HTML is produced.
        return renderHtml(loadFromCloud(db, cloudTabId, tab, items, payments, tickets));
    }

    /**
     * Required keys (read with getX, so JSONException if absent): status and the four amounts on
     * the tab; name, qty and line_total on each item; amount and mode on each payment; every
     * ticket field. The other keys are optional.
     */
    static Data loadFromCloud(SQLiteDatabase db, long cloudTabId, JSONObject tab,
                               JSONArray items, JSONArray payments,
                               JSONArray tickets) throws JSONException {
        Data d = new Data();
        // The cloud id is what gets printed as the tab number.
        d.tabId = cloudTabId;

        // Same tenant query as load, so a cloud receipt carries the device's own tenant header and
        // payment lines.
        Cursor tenant = db.rawQuery(
                "SELECT name, tagline, logo_local_path, currency_code, address, phone, "
                        + "momo_details, airtel_details FROM tenants LIMIT 1", null);
        try {
            if (tenant.moveToFirst()) {
                d.tenantName = tenant.getString(0);
                d.tagline = tenant.getString(1);
                d.logoLocalPath = tenant.getString(2);
                d.currency = tenant.getString(3);
                d.address = tenant.getString(4);
                d.phone = tenant.getString(5);
                d.momoDetails = tenant.getString(6);
                d.airtelDetails = tenant.getString(7);
            }
        } finally {
            tenant.close();
        }
        // The logo comes from the locally stored file, if any.
        d.logoDataUri = logoDataUri(d.logoLocalPath);

        // JSONObject.isNull is true both for an absent key and for JSON null, so either gives a
        // Java null here.
        d.tableNumber = tab.isNull("table_number") ? null : tab.getString("table_number");
        d.status = tab.getString("status");
        d.openedAt = tab.isNull("opened_at") ? null : tab.getString("opened_at");
        d.closedAt = tab.isNull("closed_at") ? null : tab.getString("closed_at");
        // A missing or non-boolean is_takeaway counts as dine-in.
        d.isTakeaway = tab.optBoolean("is_takeaway", false);
        d.subtotal = tab.getDouble("subtotal");
        d.packagingTotal = tab.getDouble("packaging_total");
        d.riderCost = tab.getDouble("rider_cost");
        d.totalAmount = tab.getDouble("total_amount");
        d.waiterName = tab.isNull("waiter_name") ? null : tab.getString("waiter_name");
        d.complimentaryReason = tab.has("complimentary_reason") && !tab.isNull("complimentary_reason")
                ? tab.getString("complimentary_reason") : null;
        // optString returns "" for a missing discount_type, which discountLabel treats as an
        // amount discount, printing for example "3,000 off".
        if (tab.has("discount_amount") && tab.optDouble("discount_amount", 0) > 0) {
            d.discountAmount = tab.getDouble("discount_amount");
            d.discountLabel = discountLabel(tab.optString("discount_type"),
                    tab.optDouble("discount_value", 0));
        }

        for (int i = 0; i < items.length(); i++) {
            JSONObject o = items.getJSONObject(i);
            Item item = new Item();
            item.name = o.getString("product_name_snapshot");
            item.qty = o.getDouble("qty");
            item.lineTotal = o.getDouble("line_total");
            item.isBucket = o.optBoolean("is_bucket", false);
            item.isExchange = o.optBoolean("is_exchange", false);
            // An absent or null bucket size becomes 0, which keeps the merge key stable.
            item.bucketSize = o.isNull("bucket_size_snapshot") ? 0 : o.getInt("bucket_size_snapshot");
            d.items.add(item);
        }
        // Same post-processing order as load, so both paths hand renderHtml data of the same
        // shape.
        mergeSameItems(d.items);

        for (int i = 0; i < payments.length(); i++) {
            JSONObject o = payments.getJSONObject(i);
            Payment p = new Payment();
            p.amount = o.getDouble("amount");
            p.mode = o.getString("mode");
            p.reference = o.isNull("reference") ? null : o.getString("reference");
            d.payments.add(p);
        }
        splitAdvances(d);

        for (int i = 0; i < tickets.length(); i++) {
            JSONObject o = tickets.getJSONObject(i);
            Ticket t = new Ticket();
            t.code = o.getString("code");
            t.pin = o.getString("pin");
            t.expiresAt = o.getString("expires_at");
            d.tickets.add(t);
        }

        return d;
    }

    // ---- Shared HTML rendering (both entry points above delegate here) ---------

    private static String renderHtml(Data d) {
        // Integer format with US grouping: 12500 prints as "12,500", and any fractional part is
        // rounded away in display only.
        NumberFormat money = NumberFormat.getIntegerInstance(Locale.US);
        // Only the exact status "open" makes a Bill; any other value, null included, prints as a
        // Receipt.
        boolean isOpen = "open".equals(d.status);
        String docLabel = isOpen ? "Bill" : "Receipt";

        StringBuilder html = new StringBuilder();
        // The item, payment and ticket fragments are built first and spliced into the document
        // further down.
        StringBuilder itemRows = new StringBuilder();
        for (Item item : d.items) {
            itemRows.append("<tr><td>").append(escape(item.name));
            if (item.isBucket) {
                itemRows.append("<br><small>(bucket of ").append(item.bucketSize).append(")</small>");
            }
            if (item.isExchange) {
                itemRows.append("<br><small>(exchange)</small>");
            }
            // The quantity goes through trimQty so whole quantities print as "2" rather than
            // "2.0".
            itemRows.append("</td><td class='num'>").append(trimQty(item.qty))
                    .append("</td><td class='num'>").append(money.format(item.lineTotal))
                    .append("</td></tr>");
        }

        StringBuilder paymentRows = new StringBuilder();
        // Advances were already moved out, so this counts only money taken against the bill.
        double totalPaid = 0d;
        for (Payment p : d.payments) {
            totalPaid += p.amount;
            paymentRows.append("<div><span>").append(escape(capitalize(p.mode)))
                    .append(p.reference != null && !p.reference.isEmpty()
                            ? " (" + escape(p.reference) + ")" : "")
                    .append("</span><span>").append(money.format(p.amount))
                    .append("</span></div>");
        }
        // What is still owed after counting cash advances and money paid so far,
        // rounded to cents so floating-point error can't leave a tiny balance.
        double balance = d.totalAmount + d.advancesTotal() - totalPaid;
        // Example: total 10,000 plus an advance of 2,000, less 11,000 paid, leaves a balance of
        // 1,000.
        balance = Math.round(balance * 100d) / 100d;

        StringBuilder ticketRows = new StringBuilder();
        for (Ticket t : d.tickets) {
            // An unparsable or null expiry counts as past, so that ticket shows "Expired".
            boolean expired = isPastNow(t.expiresAt);
            String statusText = expired ? "Expired"
                    : "Valid until " + formatDisplayTime(t.expiresAt);
            // A null URI means encoding failed; the image tag is skipped and the PIN and status
            // still print.
            String qrUri = qrDataUri(t.code);
            ticketRows.append("<div class='ticket'><strong>&#127903; Sauna Entry Ticket</strong>");
            if (qrUri != null) {
                ticketRows.append("<img class='ticket-qr' src='").append(qrUri).append("'>");
            }
            ticketRows.append("<div class='ticket-pin'>PIN: ").append(escape(t.pin))
                    .append("</div><div class='ticket-status'>").append(escape(statusText))
                    .append("</div></div>");
        }

        // ---- Document --------------------------------------------------------
        html.append("<!DOCTYPE html><html><head><meta charset='utf-8'>")
                .append("<meta name='viewport' content='width=device-width, initial-scale=1.0'>")
                .append("<style>")
                .append("body{font-family:sans-serif;color:#2C3E50;margin:0;padding:16px;background:#fff;}")
                .append(".receipt{max-width:380px;margin:0 auto;}")
                .append(".receipt-header{text-align:center;margin-bottom:10px;}")
                .append(".receipt-header img{max-width:110px;margin-bottom:6px;}")
                .append(".receipt-header h1{font-size:16px;margin:4px 0 0;}")
                .append(".receipt-header p{font-size:11px;margin:2px 0;color:#555;}")
                .append("hr{border:none;border-top:1px dashed #aaa;margin:10px 0;}")
                .append(".meta{font-size:12px;margin-bottom:6px;}")
                .append(".meta div{display:flex;justify-content:space-between;}")
                .append("table{width:100%;border-collapse:collapse;font-size:12px;}")
                .append("th{text-align:left;border-bottom:1px solid #ccc;padding:3px 0;}")
                .append("td{padding:3px 0;vertical-align:top;}")
                .append(".num{text-align:right;}")
                .append(".totals{font-size:13px;margin-top:6px;}")
                .append(".totals div{display:flex;justify-content:space-between;padding:1px 0;}")
                .append(".grand{font-weight:bold;font-size:15px;border-top:1px solid #333;margin-top:4px;padding-top:4px;}")
                .append(".payments{font-size:11px;margin-top:6px;}")
                .append(".payments div{display:flex;justify-content:space-between;}")
                .append(".ticket{text-align:center;border:1px dashed #999;border-radius:6px;padding:12px;margin-top:8px;}")
                .append(".ticket strong{display:block;font-size:13px;margin-bottom:6px;}")
                .append(".ticket-qr{display:block;width:120px;height:120px;margin:0 auto 6px;}")
                .append(".ticket-pin{font-size:17px;font-weight:bold;letter-spacing:0.15em;}")
                .append(".ticket-status{font-size:11px;color:#777;margin-top:3px;}")
                .append(".unpaid{text-align:center;font-size:11px;font-weight:bold;letter-spacing:0.05em;color:#b02a37;")
                .append("background:#fdeceb;border:1px solid #f1b3ae;border-radius:4px;padding:5px 8px;margin-bottom:10px;}")
                .append(".footer{text-align:center;font-size:11px;color:#777;margin-top:14px;}")
                .append("</style></head><body><div class='receipt'>");

        html.append("<div class='receipt-header'>");
        // With no readable logo file the header begins directly with the tenant name.
        if (d.logoDataUri != null) {
            html.append("<img src='").append(d.logoDataUri).append("'>");
        }
        html.append("<h1>").append(escape(d.tenantName)).append("</h1>");
        if (d.tagline != null && !d.tagline.isEmpty()) {
            html.append("<p>").append(escape(d.tagline)).append("</p>");
        }
        if (d.address != null && !d.address.isEmpty()) {
            html.append("<p>").append(escape(d.address)).append("</p>");
        }
        if (d.phone != null && !d.phone.isEmpty()) {
            html.append("<p>").append(escape(d.phone)).append("</p>");
        }
        html.append("</div><hr>");

        // The unpaid and complimentary banners are checked separately, so an open complimentary
        // tab shows both.
        if (isOpen) {
            html.append("<div class='unpaid'>UNPAID &mdash; BILL, NOT A RECEIPT</div>");
        }
        if (d.complimentaryReason != null) {
            // Reuses the unpaid banner's layout class and overrides only the colours inline.
            html.append("<div class='unpaid' style='color:#1f5fa8;background:#e8f1fb;border-color:#b3cdea;'>")
                    .append("ON THE HOUSE &mdash; NO PAYMENT<br><small>")
                    .append(escape(d.complimentaryReason)).append("</small></div>");
        }

        html.append("<div class='meta'>");
        html.append("<div><span>").append(escape(docLabel)).append(" / Tab #</span><span>#")
                .append(d.tabId).append("</span></div>");
        if (d.tableNumber != null && !d.tableNumber.isEmpty()) {
            html.append("<div><span>Table</span><span>").append(escape(d.tableNumber)).append("</span></div>");
        }
        if (d.waiterName != null) {
            html.append("<div><span>Served by</span><span>").append(escape(d.waiterName)).append("</span></div>");
        }
        // The closing time is preferred and the opening time is the fallback; when both are null
        // the Date line prints empty.
        String receiptDate = d.closedAt != null ? d.closedAt : d.openedAt;
        html.append("<div><span>Date</span><span>").append(escape(formatDisplayDate(receiptDate)))
                .append("</span></div>");
        if (d.isTakeaway) {
            html.append("<div><span>Order type</span><span>Takeaway</span></div>");
        }
        // capitalize returns null for a null status, and escape turns that into "", so the line
        // still renders.
        html.append("<div><span>Status</span><span>").append(escape(capitalize(d.status)))
                .append("</span></div></div><hr>");

        html.append("<table><thead><tr><th>Item</th><th class='num'>Qty</th><th class='num'>Total</th></tr></thead>")
                .append("<tbody>").append(itemRows).append("</tbody></table>");

        html.append("<div class='totals'>");
        // The subtotal line always prints; packaging, rider and discount lines appear only when
        // their amounts are positive.
        html.append("<div><span>Subtotal</span><span>").append(money.format(d.subtotal)).append("</span></div>");
        if (d.packagingTotal > 0) {
            html.append("<div><span>Packaging</span><span>").append(money.format(d.packagingTotal)).append("</span></div>");
        }
        if (d.riderCost > 0) {
            html.append("<div><span>Rider / delivery</span><span>").append(money.format(d.riderCost)).append("</span></div>");
        }
        if (d.discountAmount > 0) {
            // The discount shows with a leading minus sign but is not subtracted here; totalAmount
            // is printed as stored.
            html.append("<div><span>Discount (").append(escape(d.discountLabel)).append(")</span><span>-")
                    .append(money.format(d.discountAmount)).append("</span></div>");
        }
        html.append("<div class='grand'><span>Total</span><span>").append(money.format(d.totalAmount)).append("</span></div>");
        // Cash advances are charges that are added to the tab, not payments,
        // so they show under the total and the grand total below covers them.
        for (Payment a : d.advances) {
            html.append("<div><span>Cash advance - ").append(escape(
                    a.reference != null ? a.reference : "")).append("</span><span>+")
                    .append(money.format(a.amount)).append("</span></div>");
        }
        // Example: a total of 10,000 with advances of 2,000 prints "Total to pay" as 12,000;
        // without advances this line is left out.
        if (!d.advances.isEmpty()) {
            html.append("<div class='grand'><span>Total to pay</span><span>")
                    .append(money.format(d.totalAmount + d.advancesTotal())).append("</span></div>");
        }
        html.append("</div>");

        // The ticket block is added only when at least one ticket was rendered.
        if (ticketRows.length() > 0) {
            html.append("<hr>").append(ticketRows);
        }

        // The Payments block needs at least one non-advance payment, so an unpaid tab shows no
        // balance line at all.
        if (paymentRows.length() > 0) {
            html.append("<hr><div class='payments'><strong>Payments</strong>").append(paymentRows);
            // The threshold ignores leftovers of a cent or less, and an exact or overpaid bill
            // (balance at or below zero) shows no balance line.
            if (balance > 0.01) {
                html.append("<div style='font-weight:bold;color:#b02a37;'><span>Balance (credit)</span><span>")
                        .append(money.format(balance)).append("</span></div>");
            }
            html.append("</div>");
        }

        // Each configured payment destination gets its own centred footer line above the closing
        // message.
        for (String line : d.paymentLines()) {
            html.append("<div class='footer'>").append(escape(line)).append("</div>");
        }
        // Open beats complimentary, and complimentary beats the plain thank-you.
        String footer = isOpen ? "Please settle this bill at your convenience."
                : d.complimentaryReason != null ? "Complimentary - with our compliments."
                  : "Thank you for your business!";
        html.append("<div class='footer'>").append(footer).append("</div>");

        html.append("</div></body></html>");
        return html.toString();
    }

    /** Reads a logo image from local storage and returns it as a
     *  base64 data URI for inline embedding in the built HTML, or null if
     *  there's no usable logo (a missing/empty file is treated as no logo,
     *  not an error). */
    private static String logoDataUri(String logoLocalPath) {
        if (logoLocalPath == null || logoLocalPath.isEmpty()) return null;
        File f = new File(logoLocalPath);
        // A missing or zero-length file returns null before any stream is opened.
        if (!f.exists() || f.length() == 0) return null;
        // try-with-resources closes the stream on every path, including when a read throws.
        try (InputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The file is copied in 4 KB chunks until read returns -1, then encoded as one string
            // without line breaks.
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            String b64 = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
            // Always labelled png, without sniffing the actual image format.
            return "data:image/png;base64," + b64;
        } catch (IOException e) {
            // A read failure gives the same result as having no logo: the header prints without an
            // image.
            return null;
        }
    }

    /** Human-readable timestamp for the receipt header. Falls back to the raw
     *  value if it doesn't parse as a SQL datetime. */
    static String formatDisplayDate(String sqlDateTime) {
        // A null input gives an empty string. DateFormat.parse(String) reads only from the start
        // of the text, so trailing characters after the seconds are ignored, and text that does
        // not match at all is printed raw.
        if (sqlDateTime == null) return "";
        try {
            return DISPLAY_DATETIME.format(SQL_DATETIME.parse(sqlDateTime));
        } catch (ParseException e) {
            return sqlDateTime;
        }
    }

    /** "14:30" for a SQL datetime string. Used for the ticket expiry line. */
    static String formatDisplayTime(String sqlDateTime) {
        if (sqlDateTime == null) return "";
        try {
            // Same fallback as formatDisplayDate: unparsable input is returned unchanged rather
            // than failing the render.
            return DISPLAY_TIME.format(SQL_DATETIME.parse(sqlDateTime));
        } catch (ParseException e) {
            return sqlDateTime;
        }
    }

    /** True if the given SQL datetime is already in the past. A null or
     *  unparsable value counts as past. */
    static boolean isPastNow(String sqlDateTime) {
        try {
            // A null input makes parse throw NullPointerException, which the catch turns into
            // true.
            return SQL_DATETIME.parse(sqlDateTime).getTime() < System.currentTimeMillis();
        } catch (ParseException | NullPointerException e) {
            return true;
        }
    }

    /** Encodes the given text as a QR code PNG, returned as a base64 data URI
     *  so it can be dropped straight into an inline <img src=...> in the
     *  built HTML, or null if encoding fails (the ticket is then shown
     *  without a QR code). */
    private static String qrDataUri(String text) {
        try {
            // A 240-pixel QR bitmap; the ticket-qr style draws it at 120 CSS pixels. encodeBitmap
            // signals failure with WriterException.
            Bitmap bmp = new BarcodeEncoder().encodeBitmap(
                    text, BarcodeFormat.QR_CODE, 240, 240);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The quality argument does not matter for PNG, which is lossless.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            return "data:image/png;base64,"
                    + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (WriterException e) {
            return null;
        }
    }

    static String trimQty(double qty) {
        // Whole values lose the ".0": 2.0 prints "2" and 1.5 prints "1.5".
        if (qty == Math.floor(qty)) return String.valueOf((long) qty);
        return String.valueOf(qty);
    }

    /** "cash" -> "Cash", "momo" -> "Momo" -- just enough polish for the
     *  print receipt without a full payment-mode label map here. */
    static String capitalize(String s) {
        if (s == null || s.isEmpty()) return s;
        // Only the first character changes; "MOMO" stays "MOMO" and "cash" becomes "Cash".
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /** "10% off" for a percent discount, otherwise e.g. "3,000 off". */
    static String discountLabel(String type, double value) {
        // v is used only for percents, so 10.0 gives "10% off" and 12.5 gives "12.5% off". Any
        // other type, null or "" included, formats the value with grouping, so 3000 gives "3,000
        // off".
        String v = (value == Math.rint(value)) ? String.valueOf((long) value) : String.valueOf(value);
        return "percent".equals(type)
                ? v + "% off" : NumberFormat.getIntegerInstance(Locale.US).format(value) + " off";
    }

    /** Minimal HTML escaping for user-supplied text (tenant name, item names). */
    private static String escape(String s) {
        if (s == null) return "";
        // "&" is replaced first so the ampersands in the entities added by the later replacements
        // are not escaped a second time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
