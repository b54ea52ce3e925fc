package com.briralor.cashier.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.briralor.cashier.logic.BucketPlanner;
import com.briralor.cashier.logic.PricingCalculator;
import com.briralor.cashier.logic.TabTotals;
import com.briralor.cashier.sync.ActivityLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * All local, offline-first write logic for a tab AND the local-SQLite read
 * queries that back the cashier screens.
 * Pure-ish logic (see {@link PricingCalculator} / {@link TabTotals}) — this
 * class is the thin SQLite layer over it.
 */
public class CashierRepository {

    /**
     * This fixed-width, year-first format makes stored timestamps sort and compare correctly as
     * plain strings.
     */
    private static final SimpleDateFormat SQL_DATETIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    private static String now() {
        // Screens and their worker threads (the spa's locker return) share the formatter.
        synchronized (SQL_DATETIME) { return SQL_DATETIME.format(new Date()); }
    }

    // ── Tabs ──────────────────────────────────────────────────────────────────

    /** Opens a new tab locally. Returns the new local tab id. */
    public static long openTab(SQLiteDatabase db, long tenantId, String tableLabel, long waiterId, boolean isTakeaway, Long customerId) {
        ContentValues v = new ContentValues();
        v.put("tenant_id", tenantId);
        v.put("source", "staff");
        if (customerId != null) v.put("customer_id", customerId);
        v.put("table_number", tableLabel);
        v.put("waiter_id", waiterId);
        v.put("status", "open");
        v.put("opened_at", now());
        v.put("is_takeaway", isTakeaway ? 1 : 0);
        v.put("rider_cost", 0);
        v.put("subtotal", 0);
        v.put("packaging_total", 0);
        v.put("total_amount", 0);
        v.put("receipt_token", java.util.UUID.randomUUID().toString().replace("-", ""));
        long tabId = db.insertOrThrow("tabs", null, v);
        markPending(db, "tabs", tabId);
        ActivityLogger.log(db, "tab_opened", "Opened a " + (isTakeaway ? "takeaway " : "") + "tab"
                + (tableLabel == null || tableLabel.isEmpty() ? "" : " for table " + tableLabel));
        return tabId;
    }

    // ── Items ─────────────────────────────────────────────────────────────────

    /** Snapshot of a product's pricing fields needed by PricingCalculator. */
    public static class ProductRow {
        public long id;
        public String name;
        public String type;
        public PricingCalculator.Product pricing = new PricingCalculator.Product();
    }

    /**
     * A product added on this device may have got its cloud id from a sync since the screen
     * took its id (a dialog, the gallery or camera was open meanwhile): then its newest create
     * row holds the new id.
     */
    public static long currentProductId(SQLiteDatabase db, long id) {
        if (id > 0) return id;
        try (Cursor c = db.rawQuery("SELECT 1 FROM products WHERE id = ?", new String[]{String.valueOf(id)})) {
            if (c.moveToFirst()) return id;
        }
        try (Cursor c = db.rawQuery(
                "SELECT s.cloud_id FROM product_creates pc JOIN sync_state s "
                        + "ON s.local_table = 'product_creates' AND s.local_id = pc.id "
                        + "WHERE pc.local_product_id = ? AND s.cloud_id IS NOT NULL ORDER BY pc.id DESC",
                new String[]{String.valueOf(id)})) {
            return c.moveToFirst() ? c.getLong(0) : id;
        }
    }

    public static ProductRow getProduct(SQLiteDatabase db, long productId) {
        try (Cursor c = db.rawQuery(
                "SELECT name, type, price, cost_price, packaging_cost, is_bucket_eligible, bucket_size, bucket_price, " +
                        "is_refillable, refill_price FROM products WHERE id = ?",
                new String[]{String.valueOf(productId)})) {
            if (!c.moveToFirst()) return null;
            ProductRow p = new ProductRow();
            p.id = productId;
            p.name = c.getString(c.getColumnIndexOrThrow("name"));
            p.type = c.getString(c.getColumnIndexOrThrow("type"));
            p.pricing.price = c.getDouble(c.getColumnIndexOrThrow("price"));
            int costIdx = c.getColumnIndexOrThrow("cost_price");
            p.pricing.costPrice = c.isNull(costIdx) ? null : c.getDouble(costIdx);
            p.pricing.packagingCost = c.getDouble(c.getColumnIndexOrThrow("packaging_cost"));
            p.pricing.isBucketEligible = c.getInt(c.getColumnIndexOrThrow("is_bucket_eligible")) != 0;
            int bsIdx = c.getColumnIndexOrThrow("bucket_size");
            p.pricing.bucketSize = c.isNull(bsIdx) ? null : c.getInt(bsIdx);
            int bpIdx = c.getColumnIndexOrThrow("bucket_price");
            p.pricing.bucketPrice = c.isNull(bpIdx) ? null : c.getDouble(bpIdx);
            p.pricing.isRefillable = c.getInt(c.getColumnIndexOrThrow("is_refillable")) != 0;
            int rpIdx = c.getColumnIndexOrThrow("refill_price");
            p.pricing.refillPrice = c.isNull(rpIdx) ? null : c.getDouble(rpIdx);
            return p;
        }
    }

    /**
     * Adds a line item to an open tab, computing the effective price snapshot
     * via PricingCalculator.
     */
    public static void addItem(SQLiteDatabase db, long tabId, long tenantId, ProductRow product,
                                double qty, boolean requestBucket, boolean requestExchange,
                                String stagedLockerLabel) {
        addItem(db, tabId, tenantId, product, qty, requestBucket, requestExchange, stagedLockerLabel, null);
    }

    /**
     * {@code performedBy}: the user who added the line; null leaves the
     * column unset.
     */
    public static void addItem(SQLiteDatabase db, long tabId, long tenantId, ProductRow product,
                                double qty, boolean requestBucket, boolean requestExchange,
                                String stagedLockerLabel, Long performedBy) {
        addItem(db, tabId, tenantId, product, qty, requestBucket, requestExchange, stagedLockerLabel, performedBy, null);
    }

    /**
     * {@code agreedPrice}: a per-item price agreed with the customer. When it
     * differs from the calculated unit price (real difference, not rounding)
     * on a non-bucket, non-exchange line, the agreed price wins and the change
     * is logged. null = no agreed price, fully automatic.
     */
    public static void addItem(SQLiteDatabase db, long tabId, long tenantId, ProductRow product,
                                double qty, boolean requestBucket, boolean requestExchange,
                                String stagedLockerLabel, Long performedBy, Double agreedPrice) {
        // Packaging in PricingCalculator depends on whether the tab is takeaway, so this flag is
        // read before pricing.
        boolean isTakeaway = getTabIsTakeaway(db, tabId);
        PricingCalculator.Result r = PricingCalculator.calculate(product.pricing, qty, requestBucket, requestExchange, isTakeaway);
        if (agreedPrice != null && agreedPrice > 0 && !r.isBucket && !r.isExchange
                && Math.abs(agreedPrice - r.unitPrice) > 0.004) {
            double autoUnitPrice = r.unitPrice;
            // Stored money is rounded to cents.
            r.unitPrice = Math.round(agreedPrice * 100.0) / 100.0;
            // The line total is rebuilt from the agreed price plus per-unit packaging. For
            // example, (80 + 10) × 2 gives 180.
            r.lineTotal = (r.unitPrice + r.packagingCost) * qty;
            // A whole quantity is printed without ".0", so 2.0 shows as "2".
            ActivityLogger.log(db, "item_price_changed", "Sold " + (qty == Math.rint(qty) ? String.valueOf((long) qty) : String.valueOf(qty))
                    + " x " + product.name + " at " + Math.round(r.unitPrice) + " each"
                    + " (price " + Math.round(autoUnitPrice) + ") on " + ActivityLogger.tabLabel(db, tabId));
        }

        ContentValues v = new ContentValues();
        v.put("tenant_id", tenantId);
        v.put("tab_id", tabId);
        v.put("idempotency_key", java.util.UUID.randomUUID().toString());
        v.put("product_id", product.id);
        v.put("product_name_snapshot", product.name);
        v.put("qty", qty);
        v.put("unit_price_snapshot", r.unitPrice);
        if (r.costPriceSnapshot != null) v.put("cost_price_snapshot", r.costPriceSnapshot);
        v.put("is_bucket", r.isBucket ? 1 : 0);
        v.put("is_exchange", r.isExchange ? 1 : 0);
        if (r.bucketSizeSnapshot != null) v.put("bucket_size_snapshot", r.bucketSizeSnapshot);
        v.put("packaging_cost_snapshot", r.packagingCost);
        v.put("line_total", r.lineTotal);
        v.put("kitchen_status", "pending");
        // Locker label chosen for the line, if any.
        if (stagedLockerLabel != null && !stagedLockerLabel.isEmpty()) {
            v.put("service_slot_label", stagedLockerLabel);
        }
        if (performedBy != null) v.put("performed_by", performedBy);
        v.put("created_at", now());

        long itemId = db.insertOrThrow("order_items", null, v);
        markPending(db, "order_items", itemId);

        // Sauna lines get a ticket (code + PIN) when the tenant's sauna
        // checkpoint is enabled.
        if ("sauna".equals(product.type) && isSaunaCheckpointEnabled(db, tenantId)) {
            createSaunaTicket(db, tenantId, itemId);
        }

        // Cached tab totals are recomputed after every new line, so the tab row always reflects
        // its items.
        recalcTabTotals(db, tabId, tenantId);
        ActivityLogger.log(db, "item_added", "Added " + ActivityLogger.qty(qty) + " x " + product.name
                + (r.isBucket ? " (bucket)" : "") + " (" + ActivityLogger.money(r.lineTotal) + ")"
                + " to " + ActivityLogger.tabLabel(db, tabId));
    }

    private static boolean isSaunaCheckpointEnabled(SQLiteDatabase db, long tenantId) {
        try (Cursor c = db.rawQuery("SELECT sauna_checkpoint_enabled FROM tenants WHERE id = ?", new String[]{String.valueOf(tenantId)})) {
            return c.moveToFirst() && c.getInt(0) != 0;
        }
    }

    /**
     * Creates a sauna ticket for an order item: 8 random bytes as a hex code,
     * and a random 4-digit PIN, retried until it doesn't clash with another
     * still-valid ticket on this device. Valid for 30 minutes.
     */
    private static void createSaunaTicket(SQLiteDatabase db, long tenantId, long orderItemId) {
        java.security.SecureRandom random = new java.security.SecureRandom();
        byte[] codeBytes = new byte[8];
        random.nextBytes(codeBytes);
        StringBuilder codeHex = new StringBuilder();
        for (byte b : codeBytes) codeHex.append(String.format(Locale.US, "%02x", b));

        String pin;
        // The PIN is redrawn only while it clashes with an unexpired ticket of this tenant on this
        // device. PINs of expired tickets can be reused.
        do {
            pin = String.format(Locale.US, "%04d", random.nextInt(10_000));
        } while (hasValidLocalTicketWithPin(db, tenantId, pin));

        long nowMs = System.currentTimeMillis();
        ContentValues v = new ContentValues();
        v.put("tenant_id", tenantId);
        v.put("order_item_id", orderItemId);
        v.put("code", codeHex.toString());
        v.put("pin", pin);
        // The expiry is written in the same fixed format, so it compares correctly as text. For
        // example, a ticket created at 14:05:00 expires at 14:35:00.
        synchronized (SQL_DATETIME) { v.put("expires_at", SQL_DATETIME.format(new Date(nowMs + 30 * 60 * 1000))); }
        v.put("created_at", now());
        long ticketId = db.insertOrThrow("sauna_tickets", null, v);
        markPending(db, "sauna_tickets", ticketId);
    }

    private static boolean hasValidLocalTicketWithPin(SQLiteDatabase db, long tenantId, String pin) {
        try (Cursor c = db.rawQuery(
                "SELECT COUNT(*) FROM sauna_tickets WHERE tenant_id = ? AND pin = ? AND expires_at > ?",
                new String[]{String.valueOf(tenantId), pin, now()})) {
            return c.moveToFirst() && c.getInt(0) > 0;
        }
    }

    /** Deletes a line from a tab. */
    public static void removeItem(SQLiteDatabase db, long tabId, long tenantId, long orderItemId) {
        // The cloud id must be read before the sync_state row is deleted below.
        Long cloudId = null;
        // A line already synced to the cloud gets a queued
        // order_item_deletions row below.
        try (Cursor c = db.rawQuery(
                "SELECT cloud_id FROM sync_state WHERE local_table = 'order_items' AND local_id = ? AND status = 'synced'",
                new String[]{String.valueOf(orderItemId)})) {
            if (c.moveToFirst() && !c.isNull(0)) cloudId = c.getLong(0);
        }

        // The label is read before the row is deleted, because the log needs the name, quantity
        // and total.
        String removedLabel = null;
        try (Cursor c = db.rawQuery(
                "SELECT product_name_snapshot, qty, line_total FROM order_items WHERE id = ?",
                new String[]{String.valueOf(orderItemId)})) {
            if (c.moveToFirst()) {
                removedLabel = ActivityLogger.qty(c.getDouble(1)) + " x " + c.getString(0)
                        + " (" + ActivityLogger.money(c.getDouble(2)) + ")";
            }
        }
        if (removedLabel != null) {
            ActivityLogger.log(db, "order_item_removed", "Removed " + removedLabel + " from "
                    + ActivityLogger.tabLabel(db, tabId));
        }

        // The delete is scoped to the tab and tenant, so an id belonging to another tab removes
        // nothing here.
        db.delete("order_items", "id = ? AND tab_id = ? AND tenant_id = ?",
                new String[]{String.valueOf(orderItemId), String.valueOf(tabId), String.valueOf(tenantId)});
        // Drop the line's own sync tracking row.
        db.delete("sync_state", "local_table = 'order_items' AND local_id = ?", new String[]{String.valueOf(orderItemId)});
        if (cloudId != null) {
            ContentValues del = new ContentValues();
            del.put("tenant_id", tenantId);
            del.put("cloud_order_item_id", cloudId);
            long delId = db.insertOrThrow("order_item_deletions", null, del);
            markPending(db, "order_item_deletions", delId);
        }
        recalcTabTotals(db, tabId, tenantId);
    }

    // ── Sauna lockers ─────────────────────────────────────────────────────────

    /**
     * Returns the list of numeric labels (1..tenant.sauna_locker_count) that
     * have no currently-open (unreturned) sauna line — a pure local query.
     */
    public static List<Integer> getAvailableLockers(SQLiteDatabase db, long tenantId) {
        int total = 0;
        try (Cursor c = db.rawQuery("SELECT sauna_locker_count FROM tenants WHERE id = ?", new String[]{String.valueOf(tenantId)})) {
            if (c.moveToFirst()) total = c.getInt(0);
        }
        List<Integer> available = new ArrayList<>();
        // A missing tenant or a locker count of zero or less means no lockers at all.
        if (total <= 0) return available;

        Set<Integer> out = new HashSet<>();
        try (Cursor c = db.rawQuery(
                "SELECT DISTINCT oi.service_slot_label FROM order_items oi " +
                        "JOIN products p ON p.id = oi.product_id " +
                        "WHERE oi.tenant_id = ? AND p.type = 'sauna' AND oi.service_returned_at IS NULL",
                new String[]{String.valueOf(tenantId)})) {
            while (c.moveToNext()) {
                String label = c.getString(0);
                // Lines without a locker label block no locker.
                if (label == null) continue;
                try {
                    out.add(Integer.parseInt(label));
                } catch (NumberFormatException ignored) {
                    // non-numeric locker label — doesn't block any numeric
                    // slot's availability.
                }
            }
        }
        // For example, with 5 lockers and 2 and 4 in use, the result is [1, 3, 5].
        for (int i = 1; i <= total; i++) {
            if (!out.contains(i)) available.add(i);
        }
        return available;
    }

    /**
     * A locker currently issued (unreturned sauna line with a label): the
     * order_item id (needed for markLockerReturned) and the owning tab's
     * table label.
     */
    public static class IssuedLocker {
        public String lockerLabel;
        public long orderItemId;
        public String productName;
        public String tableLabel;
    }

    public static List<IssuedLocker> getIssuedLockers(SQLiteDatabase db, long tenantId) {
        List<IssuedLocker> out = new ArrayList<>();
        try (Cursor c = db.rawQuery(
                "SELECT oi.id, oi.service_slot_label, oi.product_name_snapshot, t.table_number " +
                        "FROM order_items oi " +
                        "JOIN products p ON p.id = oi.product_id " +
                        "JOIN tabs t ON t.id = oi.tab_id " +
                        "WHERE oi.tenant_id = ? AND p.type = 'sauna' AND oi.service_returned_at IS NULL AND oi.service_slot_label IS NOT NULL " +
                        "ORDER BY oi.created_at ASC",
                new String[]{String.valueOf(tenantId)})) {
            while (c.moveToNext()) {
                IssuedLocker row = new IssuedLocker();
                row.orderItemId = c.getLong(0);
                row.lockerLabel = c.getString(1);
                row.productName = c.getString(2);
                row.tableLabel = c.getString(3);
                out.add(row);
            }
        }
        return out;
    }

    /**
     * Marks a sauna line's locker returned, so it drops out of
     * getAvailableLockers/getIssuedLockers immediately, and — when the line
     * is already synced — queues a locker_returns row for the cloud.
     */
    public static void markLockerReturned(SQLiteDatabase db, long tenantId, long orderItemId) {
        ContentValues v = new ContentValues();
        v.put("service_returned_at", now());
        int rows = db.update("order_items", v, "id = ? AND tenant_id = ? AND service_returned_at IS NULL",
                new String[]{String.valueOf(orderItemId), String.valueOf(tenantId)});
        // The IS NULL guard makes a repeated return a no-op, so no duplicate locker_returns row is
        // queued.
        if (rows == 0) return; // already returned or never issued

        Long cloudId = null;
        try (Cursor c = db.rawQuery(
                "SELECT cloud_id FROM sync_state WHERE local_table = 'order_items' AND local_id = ? AND status = 'synced'",
                new String[]{String.valueOf(orderItemId)})) {
            if (c.moveToFirst() && !c.isNull(0)) cloudId = c.getLong(0);
        }
        if (cloudId != null) {
            ContentValues q = new ContentValues();
            q.put("tenant_id", tenantId);
            q.put("cloud_order_item_id", cloudId);
            long id = db.insertOrThrow("locker_returns", null, q);
            markPending(db, "locker_returns", id);
        }
    }

    /**
     * Marks a locker returned by its cloud order item id: uses the local line
     * when one is synced with that id, otherwise queues a locker_returns row
     * by cloud id alone.
     */
    public static void markCloudLockerReturned(SQLiteDatabase db, long tenantId, long cloudOrderItemId) {
        Long localId = null;
        try (Cursor c = db.rawQuery(
                "SELECT local_id FROM sync_state WHERE local_table = 'order_items' AND cloud_id = ? AND status = 'synced' LIMIT 1",
                new String[]{String.valueOf(cloudOrderItemId)})) {
            if (c.moveToFirst()) localId = c.getLong(0);
        }
        // A synced local line goes through markLockerReturned, so the local row is also stamped
        // returned.
        if (localId != null) {
            markLockerReturned(db, tenantId, localId);
            return;
        }

        // Without a synced local line, only the cloud side is told about the return.
        ContentValues q = new ContentValues();
        q.put("tenant_id", tenantId);
        q.put("cloud_order_item_id", cloudOrderItemId);
        long id = db.insertOrThrow("locker_returns", null, q);
        markPending(db, "locker_returns", id);
    }

    // ── Sauna linen opening stock ─────────────────────────────────────────────

    /** Opening linen counts for one (tenant_id, stock_date); zeros when none saved. */
    public static class LinenOpening {
        public int towelOpening;
        public int slippersOpening;
        public int wrapperOpening;
    }

    public static LinenOpening getLinenOpeningStock(SQLiteDatabase db, long tenantId, String stockDate) {
        LinenOpening result = new LinenOpening();
        try (Cursor c = db.rawQuery(
                "SELECT towel_opening, slippers_opening, wrapper_opening FROM sauna_linen_stock WHERE tenant_id = ? AND stock_date = ?",
                new String[]{String.valueOf(tenantId), stockDate})) {
            if (c.moveToFirst()) {
                result.towelOpening = c.getInt(0);
                result.slippersOpening = c.getInt(1);
                result.wrapperOpening = c.getInt(2);
            }
        }
        return result;
    }

    /**
     * Upserts the cached opening-stock row AND queues a sauna_linen_stock_saves
     * row so the save is carried to the cloud.
     */
    public static void saveLinenOpeningStock(SQLiteDatabase db, long tenantId, String stockDate, int towelOpening, int slippersOpening, int wrapperOpening, long recordedBy) {
        ContentValues v = new ContentValues();
        v.put("tenant_id", tenantId);
        v.put("stock_date", stockDate);
        v.put("towel_opening", towelOpening);
        v.put("slippers_opening", slippersOpening);
        v.put("wrapper_opening", wrapperOpening);
        v.put("recorded_by", recordedBy);

        // Overwrite in place: last write wins.
        db.insertWithOnConflict("sauna_linen_stock", null, v, SQLiteDatabase.CONFLICT_REPLACE);

        // The same values, including recorded_by, are reused, so every save is queued even when
        // the cache row was replaced.
        long id = db.insertOrThrow("sauna_linen_stock_saves", null, v);
        markPending(db, "sauna_linen_stock_saves", id);
    }

    // ── Sauna ticket lookup ───────────────────────────────────────────────────

    /** One line of the bill behind a sauna ticket. */
    public static class LocalTicketLineItem {
        public String productName;
        public double qty;
        public double lineTotal;
    }

    /** A sauna ticket known on this device, with its tab's bill. */
    public static class LocalTicketInfo {
        public String productName;
        public String lockerLabel;
        public String tableLabel;
        public long tabId;
        public double billTotal;
        /** The ticket's 4-digit guest PIN. */
        public String pin;
        public List<LocalTicketLineItem> lineItems = new ArrayList<>();
    }

    /** Looks up a sauna ticket by either the shown 4-digit PIN or the
     * printed code — a pure local read, no network involved. Several
     * tickets can carry the same PIN over time, so a PIN lookup takes the
     * newest match. */
    public static LocalTicketInfo findLocalTicketDetails(SQLiteDatabase db, long tenantId, String ticketCodeOrPin) {
        // Exactly four digits means a PIN lookup. Codes are 16 hex characters and so never match
        // this pattern.
        String lookupCol = ticketCodeOrPin.matches("\\d{4}") ? "pin" : "code";
        String sql = "SELECT oi.product_name_snapshot, oi.service_slot_label, t.table_number, t.id, t.total_amount, st.pin " +
                "FROM sauna_tickets st " +
                "JOIN order_items oi ON oi.id = st.order_item_id " +
                "JOIN tabs t ON t.id = oi.tab_id " +
                "WHERE st.tenant_id = ? AND st." + lookupCol + " = ?" +
                (lookupCol.equals("pin") ? " ORDER BY st.created_at DESC LIMIT 1" : "");
        try (Cursor c = db.rawQuery(sql, new String[]{String.valueOf(tenantId), ticketCodeOrPin})) {
            if (!c.moveToFirst()) return null;
            LocalTicketInfo info = new LocalTicketInfo();
            info.productName = c.getString(0);
            info.lockerLabel = c.getString(1);
            info.tableLabel = c.getString(2);
            info.tabId = c.getLong(3);
            info.billTotal = c.getDouble(4);
            info.pin = c.getString(5);

            // The bill lists every line on the tab, not only the sauna lines.
            try (Cursor items = db.rawQuery(
                    "SELECT product_name_snapshot, qty, line_total FROM order_items WHERE tab_id = ? ORDER BY id",
                    new String[]{String.valueOf(info.tabId)})) {
                while (items.moveToNext()) {
                    LocalTicketLineItem line = new LocalTicketLineItem();
                    line.productName = items.getString(0);
                    line.qty = items.getDouble(1);
                    line.lineTotal = items.getDouble(2);
                    info.lineItems.add(line);
                }
            }
            return info;
        }
    }

    // ── Discounts, credit, complimentary ─────────────────────────────────────

    /**
     * A single payment leg of a tab close. Lines with a zero/negative amount
     * write no payment; whatever stays unpaid becomes tabs.credit_due_at.
     */
    public static class PaymentLine {
        public final String mode;
        public final double amount;
        public final String reference;

        public PaymentLine(String mode, double amount, String reference) {
            this.mode = mode;
            this.amount = amount;
            this.reference = reference;
        }
    }

    /** Total money ever paid against a tab (cash advances are stored as
     * negative payments, so they net out). */
    public static double tabPaidTotal(SQLiteDatabase db, long tabId) {
        try (Cursor c = db.rawQuery("SELECT COALESCE(SUM(amount), 0) FROM payments WHERE tab_id = ?", new String[]{String.valueOf(tabId)})) {
            return c.moveToFirst() ? c.getDouble(0) : 0;
        }
    }

    /** Total cash handed out on a tab — stored as NEGATIVE payments,
     * summed back to a positive figure here. */
    public static double tabCashAdvanced(SQLiteDatabase db, long tabId) {
        try (Cursor c = db.rawQuery(
                "SELECT COALESCE(-SUM(amount), 0) FROM payments WHERE tab_id = ? AND amount < 0",
                new String[]{String.valueOf(tabId)})) {
            return c.moveToFirst() ? c.getDouble(0) : 0;
        }
    }

    /**
     * Settles part or all of a credit tab — adds a payment and, once the
     * balance hits zero, stamps tabs.credit_settled_at. Returns the remaining
     * balance.
     */
    public static double recordCreditPayment(SQLiteDatabase db, long tabId, long tenantId, double amount, String mode, String reference, long userId) {
        ContentValues v = new ContentValues();
        v.put("tenant_id", tenantId);
        v.put("tab_id", tabId);
        v.put("amount", amount);
        v.put("mode", mode);
        if (reference != null && !reference.isEmpty()) v.put("reference", reference);
        v.put("paid_at", now());
        v.put("recorded_by", userId);
        long payId = db.insertOrThrow("payments", null, v);
        markPending(db, "payments", payId);

        double total = 0;
        try (Cursor c = db.rawQuery("SELECT total_amount FROM tabs WHERE id = ?", new String[]{String.valueOf(tabId)})) {
            if (c.moveToFirst()) total = c.getDouble(0);
        }
        // The new payment is already inserted, so tabPaidTotal includes it. Rounding to cents
        // avoids a false balance such as 0.000001.
        double balance = Math.round((total - tabPaidTotal(db, tabId)) * 100.0) / 100.0;
        // At or below one cent the tab counts as settled. Every further payment on a settled tab
        // stamps credit_settled_at again.
        if (balance <= 0.01) {
            ContentValues settle = new ContentValues();
            settle.put("credit_settled_at", now());
            db.update("tabs", settle, "id = ?", new String[]{String.valueOf(tabId)});
        }
        ActivityLogger.log(db, "credit_payment", "Received " + ActivityLogger.money(amount) + " by " + mode
                + (reference == null || reference.isEmpty() ? "" : " (ref " + reference + ")")
                + " against " + ActivityLogger.tabLabel(db, tabId)
                + " - balance now " + ActivityLogger.money(Math.max(0, balance)));
        // Overpayment makes the balance negative, so the returned and logged balance is floored at
        // 0.
        return Math.max(0, balance);
    }

    /** Single-mode convenience; a debt or a zero amount closes fully on credit. */
    public static void closeTab(SQLiteDatabase db, long tabId, long tenantId, double amountPaid, boolean isDebt, String mode, String reference, long recordedByUserId) {
        closeTab(db, tabId, tenantId, amountPaid, isDebt, mode, reference, recordedByUserId, null);
    }

    /**
     * closeAt override: stamps both tabs.closed_at and the payments' paid_at
     * with the given moment. null = now.
     */
    public static void closeTab(SQLiteDatabase db, long tabId, long tenantId, double amountPaid, boolean isDebt, String mode, String reference, long recordedByUserId, String closeAt) {
        List<PaymentLine> lines = new ArrayList<>();
        // A debt, or a zero or negative amount, produces an empty list. The tab then closes fully
        // on credit unless earlier payments already cover it.
        if (!isDebt && amountPaid > 0) lines.add(new PaymentLine(mode, amountPaid, reference));
        closeTab(db, tabId, tenantId, lines, recordedByUserId, closeAt);
    }

    /**
     * Records a cash advance: a NEGATIVE payment (so every sum-based balance
     * includes it) plus its own activity line. The amount is paid back with
     * the bill.
     */
    public static void addCashAdvance(SQLiteDatabase db, long tabId, long tenantId, double amount, String reason, long recordedByUserId) {
        ContentValues v = new ContentValues();
        v.put("tenant_id", tenantId);
        v.put("tab_id", tabId);
        // The amount is stored negative whatever sign the caller passes. For example, 500 or -500
        // both store -500.
        v.put("amount", -Math.abs(amount));
        v.put("mode", "cash");
        // The reference is capped at 100 characters; the activity line keeps
        // the full reason.
        String ref = CASH_ADVANCE_PREFIX + reason;
        // For example, a 120-character reference is cut to its first 100 characters.
        v.put("reference", ref.length() > 100 ? ref.substring(0, 100) : ref);
        v.put("paid_at", now());
        v.put("recorded_by", recordedByUserId);
        long id = db.insertOrThrow("payments", null, v);
        markPending(db, "payments", id);
        ActivityLogger.log(db, "tab_cash_advance", "Gave " + ActivityLogger.money(Math.abs(amount)) + " cash on "
                + ActivityLogger.tabLabel(db, tabId) + " - " + reason + " (to be paid back with the bill)");
    }

    /** Reference prefix marking a payment row as a cash advance. */
    public static final String CASH_ADVANCE_PREFIX = "Cash advance - ";

    /**
     * Closes a tab with a (possibly multi-mode) payment split — one payment
     * row per PaymentLine with amount > 0. When money is still owed after all
     * lines (and earlier payments), credit_due_at is stamped; otherwise
     * credit_settled_at.
     */
    public static void closeTab(SQLiteDatabase db, long tabId, long tenantId, List<PaymentLine> payments, long recordedByUserId, String closeAt) {
        // The same moment stamps every payment row and closed_at, so a back-dated close keeps them
        // consistent.
        String at = closeAt != null ? closeAt : now();
        // Money already on the tab (earlier payments, net of cash advances)
        // counts toward the balance.
        double paidBefore = tabPaidTotal(db, tabId);
        double amountPaid = 0;
        StringBuilder paidBy = new StringBuilder();
        for (PaymentLine line : payments) {
            // Each skipped line is also left out of amountPaid and the activity summary.
            if (line.amount <= 0) continue; // non-positive lines write no payment
            ContentValues v = new ContentValues();
            v.put("tenant_id", tenantId);
            v.put("tab_id", tabId);
            v.put("amount", line.amount);
            v.put("mode", line.mode);
            v.put("reference", line.reference);
            v.put("paid_at", at);
            v.put("recorded_by", recordedByUserId);
            long payId = db.insertOrThrow("payments", null, v);
            markPending(db, "payments", payId);
            amountPaid += line.amount;
            paidBy.append(paidBy.length() > 0 ? " + " : "").append(ActivityLogger.money(line.amount))
                    .append(" by ").append(line.mode)
                    .append(line.reference == null || line.reference.isEmpty() ? "" : ", ref " + line.reference);
        }
        // When no line has a positive amount, the whole balance goes on credit.
        boolean isDebt = amountPaid <= 0;

        double total = 0;
        try (Cursor c = db.rawQuery("SELECT total_amount FROM tabs WHERE id = ? AND tenant_id = ?", new String[]{String.valueOf(tabId), String.valueOf(tenantId)})) {
            if (c.moveToFirst()) total = c.getDouble(0);
        }
        // For example, a total of 1000 with a 200 cash advance (paidBefore -200) and 1200 paid now
        // gives a balance of 0, so the tab is settled.
        double balance = Math.round((total - paidBefore - (isDebt ? 0 : amountPaid)) * 100.0) / 100.0;

        ContentValues update = new ContentValues();
        update.put("status", "closed");
        update.put("closed_at", at);
        // The 0.01 tolerance keeps cent-level rounding leftovers from being treated as debt.
        if (balance > 0.01) {
            update.put("credit_due_at", at);
        } else {
            update.put("credit_settled_at", at);
        }
        db.update("tabs", update, "id = ? AND tenant_id = ?", new String[]{String.valueOf(tabId), String.valueOf(tenantId)});
        ActivityLogger.log(db, "tab_closed", "Closed " + ActivityLogger.tabLabel(db, tabId)
                + " (total " + ActivityLogger.money(total) + ")"
                + (paidBy.length() > 0 ? " - paid " + paidBy : "")
                + (balance > 0.01 ? " - " + ActivityLogger.money(balance) + " left on credit" : ""));

        // A tab already synced to the cloud gets a tab_updates row carrying
        // the close.
        Long cloudTabId = null;
        try (Cursor c = db.rawQuery(
                "SELECT cloud_id FROM sync_state WHERE local_table = 'tabs' AND local_id = ? AND status = 'synced'",
                new String[]{String.valueOf(tabId)})) {
            if (c.moveToFirst() && !c.isNull(0)) cloudTabId = c.getLong(0);
        }
        if (cloudTabId != null) {
            ContentValues u = new ContentValues();
            u.put("tenant_id", tenantId);
            u.put("cloud_tab_id", cloudTabId);
            u.put("status", "closed");
            // The cloud row takes its values from the local update, so both agree. The credit
            // column that was not set comes back null from getAsString and is sent as null.
            u.put("closed_at", update.getAsString("closed_at"));
            u.put("credit_due_at", update.getAsString("credit_due_at"));
            u.put("credit_settled_at", update.getAsString("credit_settled_at"));
            try (Cursor c = db.rawQuery(
                    "SELECT discount_type, discount_value, discount_reason, discount_by FROM tabs WHERE id = ?",
                    new String[]{String.valueOf(tabId)})) {
                // Discount fields are copied only when a discount type is set. A cleared discount
                // sends none of them.
                if (c.moveToFirst() && !c.isNull(0)) {
                    u.put("discount_type", c.getString(0));
                    u.put("discount_value", c.getDouble(1));
                    u.put("discount_reason", c.getString(2));
                    if (!c.isNull(3)) u.put("discount_by", c.getLong(3));
                }
            }
            putTaggedWaiterAndWasher(db, tabId, u);
            long updId = db.insertOrThrow("tab_updates", null, u);
            markPending(db, "tab_updates", updId);
        }
    }

    /** Sets a tab's discount and remembers who approved it; a null type
     * clears it. Totals are recalculated. */
    public static void applyDiscount(SQLiteDatabase db, long tabId, long tenantId, String type, double value, String reason, long approverId) {
        ContentValues v = new ContentValues();
        if (type == null) {
            v.putNull("discount_type");
            // Clearing the type also clears its value, reason and approver, so no stale approval
            // remains.
            v.putNull("discount_value");
            v.putNull("discount_reason");
            v.putNull("discount_by");
        } else {
            v.put("discount_type", type);
            v.put("discount_value", value);
            v.put("discount_reason", reason);
            v.put("discount_by", approverId);
        }
        db.update("tabs", v, "id = ? AND tenant_id = ?", new String[]{String.valueOf(tabId), String.valueOf(tenantId)});
        recalcTabTotals(db, tabId, tenantId);
    }

    /** Persists the tagged waiter on the tab; it is carried in every queued
     * tab_updates row. null untags. */
    public static void setTaggedWaiter(SQLiteDatabase db, long tabId, Long waiterId) {
        ContentValues v = new ContentValues();
        if (waiterId != null) v.put("tagged_waiter_id", waiterId);
        else v.putNull("tagged_waiter_id");
        db.update("tabs", v, "id = ?", new String[]{String.valueOf(tabId)});
    }

    /** The tagged waiter's local id, or null. */
    public static Long taggedWaiter(SQLiteDatabase db, long tabId) {
        try (Cursor c = db.rawQuery(
                "SELECT tagged_waiter_id FROM tabs WHERE id = ?", new String[]{String.valueOf(tabId)})) {
            return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : null;
        }
    }

    // Carry the tagged waiter and tagged washer on every queued tab_updates
    // row, so an update never drops them.
    private static void putTaggedWaiterAndWasher(SQLiteDatabase db, long tabId, ContentValues u) {
        Long tagged = taggedWaiter(db, tabId);
        if (tagged != null) u.put("tagged_waiter_id", tagged);
        else u.putNull("tagged_waiter_id");
        Long washer = taggedWasher(db, tabId);
        if (washer != null) u.put("tagged_washer_id", washer);
        else u.putNull("tagged_washer_id");
    }

    /** Sets the tab's tagged washer; null untags. */
    public static void setTaggedWasher(SQLiteDatabase db, long tabId, Long washerId) {
        ContentValues v = new ContentValues();
        if (washerId != null) v.put("tagged_washer_id", washerId);
        else v.putNull("tagged_washer_id");
        db.update("tabs", v, "id = ?", new String[]{String.valueOf(tabId)});
    }

    public static Long taggedWasher(SQLiteDatabase db, long tabId) {
        try (Cursor c = db.rawQuery(
                "SELECT tagged_washer_id FROM tabs WHERE id = ?", new String[]{String.valueOf(tabId)})) {
            return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : null;
        }
    }

    /**
     * Closes a tab as fully complimentary: no payment row, no credit trail
     * (credit_settled_at set so the tab never appears as debt), with the
     * reason and approver recorded.
     */
    public static void closeTabComplimentary(SQLiteDatabase db, long tabId, long tenantId, String reason, long approverId) {
        closeTabComplimentary(db, tabId, tenantId, reason, approverId, null);
    }

    // See closeTab(..., closeAt) above — same closeAt rule.
    public static void closeTabComplimentary(SQLiteDatabase db, long tabId, long tenantId, String reason, long approverId, String closeAt) {
        String now = closeAt != null ? closeAt : now();
        ContentValues update = new ContentValues();
        update.put("status", "closed");
        update.put("closed_at", now);
        update.putNull("credit_due_at");
        update.put("credit_settled_at", now);
        update.put("complimentary_reason", reason);
        update.put("complimentary_by", approverId);
        db.update("tabs", update, "id = ? AND tenant_id = ?", new String[]{String.valueOf(tabId), String.valueOf(tenantId)});

        // Same tab_updates row closeTab queues — only for a tab already
        // synced to the cloud.
        Long cloudTabId = null;
        try (Cursor c = db.rawQuery(
                "SELECT cloud_id FROM sync_state WHERE local_table = 'tabs' AND local_id = ? AND status = 'synced'",
                new String[]{String.valueOf(tabId)})) {
            if (c.moveToFirst() && !c.isNull(0)) cloudTabId = c.getLong(0);
        }
        if (cloudTabId != null) {
            ContentValues u = new ContentValues();
            u.put("tenant_id", tenantId);
            u.put("cloud_tab_id", cloudTabId);
            u.put("status", "closed");
            u.put("closed_at", now);
            u.put("credit_settled_at", now);
            u.put("complimentary_reason", reason);
            u.put("complimentary_by", approverId);
            putTaggedWaiterAndWasher(db, tabId, u);
            long updId = db.insertOrThrow("tab_updates", null, u);
            markPending(db, "tab_updates", updId);
        }
    }

    // ── Sauna-checkpoint scans ────────────────────────────────────────────────

    /**
     * Records which sauna linen items were issued to a scanned code — one
     * row per scan, queued for sync. Returns the local row id.
     */
    public static long recordSaunaCheckinScan(SQLiteDatabase db, long tenantId, String scannedCode, boolean towelIssued, boolean slippersIssued, boolean wrapperIssued, long scannedBy) {
        ContentValues v = new ContentValues();
        v.put("tenant_id", tenantId);
        v.put("scanned_code", scannedCode);
        v.put("towel_issued", towelIssued ? 1 : 0);
        v.put("slippers_issued", slippersIssued ? 1 : 0);
        v.put("wrapper_issued", wrapperIssued ? 1 : 0);
        v.put("scanned_at", now());
        v.put("scanned_by", scannedBy);

        long id = db.insertOrThrow("sauna_checkpoint_scans", null, v);
        markPending(db, "sauna_checkpoint_scans", id);
        return id;
    }

    // ── Products & inventory ──────────────────────────────────────────────────

    public static class ProductListRow {
        public long id;
        public String name;
        public String type;
        public String category;
        public String baseUnit;
        public double price;
        public Double costPrice;
        public boolean trackStock;
        public boolean isActive;
        public boolean pendingSync;
        public String syncError;
        public String barcode;
    }

    /**
     * All of the tenant's products from this device's own products table,
     * with the sync state of their latest create/update.
     */
    public static List<ProductListRow> getAllProducts(SQLiteDatabase db, long tenantId) {
        List<ProductListRow> list = new ArrayList<>();
        // Ingredients are excluded (p.is_ingredient = 0).
        String sql = "SELECT p.id, p.name, p.type, p.category, p.base_unit, p.price, p.cost_price, p.track_stock, p.is_active, " +
                "  (SELECT s.status || '|' || COALESCE(s.last_error, '') FROM sync_state s " +
                "   WHERE (s.local_table = 'product_creates' AND s.local_id IN (SELECT pc.id FROM product_creates pc WHERE pc.local_product_id = p.id)) " +
                "      OR (s.local_table = 'product_updates' AND s.local_id IN (SELECT pu.id FROM product_updates pu WHERE pu.product_id = p.id)) " +
                "   ORDER BY CASE WHEN s.status = 'synced' THEN 1 ELSE 0 END, s.id DESC LIMIT 1), p.barcode " +
                "FROM products p WHERE p.tenant_id = ? AND p.is_ingredient = 0 ORDER BY COALESCE(p.category, ''), p.type, p.name COLLATE NOCASE";
        try (Cursor c = db.rawQuery(sql, new String[]{String.valueOf(tenantId)})) {
            while (c.moveToNext()) {
                ProductListRow p = new ProductListRow();
                p.id = c.getLong(0);
                p.name = c.getString(1);
                p.type = c.getString(2);
                // Category is trimmed, and a blank category becomes null so it sorts with
                // uncategorised products.
                p.category = c.isNull(3) ? null : c.getString(3).trim();
                if (p.category != null && p.category.isEmpty()) p.category = null;
                p.baseUnit = c.getString(4);
                p.price = c.getDouble(5);
                p.costPrice = c.isNull(6) ? null : c.getDouble(6);
                p.trackStock = c.getInt(7) != 0;
                p.isActive = c.getInt(8) != 0;
                p.barcode = c.isNull(10) ? null : c.getString(10);
                String state = c.isNull(9) ? null : c.getString(9);
                // The state has the form "status|error". For example, "failed|timeout" gives an
                // error of "timeout", while "pending|" marks the row pending with no error.
                if (state != null && !state.startsWith("synced|")) {
                    p.pendingSync = true;
                    String err = state.substring(state.indexOf('|') + 1);
                    p.syncError = (state.startsWith("failed|") && !err.isEmpty()) ? err : null;
                }
                list.add(p);
            }
        }
        return list;
    }

    public static class ProductFields {
        public String name;
        public String type;
        public String category;
        public String baseUnit;
        public double price;
        public Double costPrice;
        public boolean trackStock;
        public boolean isActive;
        public String barcode;
    }

    /**
     * Creates or edits a product locally. {@code productId} == 0 creates a new
     * product (negative local id, queued as a product_creates row); a positive
     * id edits an existing one (queued as a product_updates row); a negative
     * id is edited locally only. Returns the product id.
     */
    public static long saveProductLocal(SQLiteDatabase db, long tenantId, long productId, ProductFields f, long performedBy) {
        ContentValues v = new ContentValues();
        v.put("tenant_id", tenantId);
        v.put("name", f.name);
        v.put("type", f.type);
        if (f.category != null && !f.category.isEmpty()) v.put("category", f.category); else v.putNull("category");
        // A missing or blank base unit is stored as "piece".
        v.put("base_unit", f.baseUnit != null && !f.baseUnit.isEmpty() ? f.baseUnit : "piece");
        v.put("price", f.price);
        if (f.costPrice != null) v.put("cost_price", f.costPrice); else v.putNull("cost_price");
        v.put("track_stock", f.trackStock ? 1 : 0);
        v.put("is_active", f.isActive ? 1 : 0);
        // A null barcode leaves the column untouched on edit, while an empty string clears it.
        if (f.barcode != null) {
            if (f.barcode.isEmpty()) v.putNull("barcode"); else v.put("barcode", f.barcode);
        }

        db.beginTransaction();
        try {
            if (productId == 0) {
                // Generate a local-only negative id that can't collide with
                // real (positive) cloud ids.
                productId = -1;
                // Ids go down from -1. For example, if the lowest id is -3 the next is -4, and if
                // there are no negative ids the new id is -1.
                try (Cursor c = db.rawQuery("SELECT MIN(id) FROM products", null)) {
                    if (c.moveToFirst() && !c.isNull(0) && c.getLong(0) < 0) productId = c.getLong(0) - 1;
                }
                v.put("id", productId);
                db.insertOrThrow("products", null, v);

                ContentValues create = new ContentValues();
                create.put("tenant_id", tenantId);
                create.put("local_product_id", productId);
                create.put("performed_by", performedBy);
                long createId = db.insertOrThrow("product_creates", null, create);
                markPending(db, "product_creates", createId);
            } else {
                db.update("products", v, "id = ? AND tenant_id = ?", new String[]{String.valueOf(productId), String.valueOf(tenantId)});
                // Negative id == never synced yet: no update row is queued.
                if (productId > 0) {
                    // The queued update copies every field set above, plus the cloud product id
                    // and the user who made the change.
                    ContentValues update = new ContentValues(v);
                    update.put("product_id", productId);
                    update.put("performed_by", performedBy);
                    long updId = db.insertOrThrow("product_updates", null, update);
                    markPending(db, "product_updates", updId);
                }
            }
            // Only the create path puts "id" into v, which is how the log tells a create from an
            // edit.
            ActivityLogger.log(db, "product_saved", (v.containsKey("id") ? "Created product " : "Edited product ")
                    + f.name + " (" + f.type + ", price " + ActivityLogger.money(f.price) + (f.isActive ? "" : ", inactive") + ")");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return productId;
    }

    // ── Empty-tab cleanup ─────────────────────────────────────────────────────

    /** A tab may be hard-deleted only while it's still open AND empty —
     * no items, no payments. */
    public static boolean isTabEmpty(SQLiteDatabase db, long tabId) {
        try (Cursor c = db.rawQuery(
                "SELECT t.status, (SELECT COUNT(*) FROM order_items WHERE tab_id = t.id), " +
                "(SELECT COUNT(*) FROM payments WHERE tab_id = t.id) FROM tabs t WHERE t.id = ?",
                new String[]{String.valueOf(tabId)})) {
            // A missing tab counts as not empty, so it cannot be deleted.
            return c.moveToFirst() && "open".equals(c.getString(0))
                    && c.getInt(1) == 0 && c.getInt(2) == 0;
        }
    }

    /** Deletes an empty tab locally and queues a delete for sync when the
     * tab is already synced. Returns false (and touches nothing) if the tab
     * is not open and empty. */
    public static boolean deleteEmptyTab(SQLiteDatabase db, long tenantId, long tabId) {
        // The emptiness check runs before the transaction, and the log line is written before the
        // delete.
        if (!isTabEmpty(db, tabId)) return false;
        ActivityLogger.log(db, "tab_deleted", "Deleted empty " + ActivityLogger.tabLabel(db, tabId));
        Long cloudId = null;
        try (Cursor c = db.rawQuery(
                "SELECT cloud_id FROM sync_state WHERE local_table = 'tabs' AND local_id = ? AND status = 'synced'",
                new String[]{String.valueOf(tabId)})) {
            if (c.moveToFirst() && !c.isNull(0)) cloudId = c.getLong(0);
        }
        db.beginTransaction();
        try {
            db.delete("tabs", "id = ? AND tenant_id = ?", new String[]{String.valueOf(tabId), String.valueOf(tenantId)});
            db.delete("sync_state", "local_table = 'tabs' AND local_id = ?", new String[]{String.valueOf(tabId)});
            if (cloudId != null) {
                ContentValues del = new ContentValues();
                del.put("tenant_id", tenantId);
                del.put("cloud_tab_id", cloudId);
                long id = db.insertOrThrow("tab_deletions", null, del);
                markPending(db, "tab_deletions", id);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return true;
    }

    public static boolean hasPayments(SQLiteDatabase db, long tabId) {
        try (Cursor c = db.rawQuery("SELECT 1 FROM payments WHERE tab_id = ? LIMIT 1",
                new String[]{String.valueOf(tabId)})) {
            return c.moveToFirst();
        }
    }

    /** Forced removal of an open tab with its items and sauna tickets; a
     * synced tab gets a queued force_remove deletion carrying the reason.
     * Returns false when refused locally: not found, not open, or carries
     * payments. */
    public static boolean removeOldTab(SQLiteDatabase db, long tenantId, long tabId, String reason) {
        try (Cursor c = db.rawQuery("SELECT status FROM tabs WHERE id = ?", new String[]{String.valueOf(tabId)})) {
            if (!c.moveToFirst()) return false;
            if (!"open".equals(c.getString(0))) return false;
        }
        // A tab that has taken any payment, including a cash advance, is never force-removed.
        if (hasPayments(db, tabId)) return false;
        // One summary line for the whole removal.
        ActivityLogger.log(db, "tab_removed", "Removed old " + ActivityLogger.tabLabel(db, tabId)
                + " with its items - " + reason);

        Long cloudId = null;
        try (Cursor c = db.rawQuery(
                "SELECT cloud_id FROM sync_state WHERE local_table = 'tabs' AND local_id = ? AND status = 'synced'",
                new String[]{String.valueOf(tabId)})) {
            if (c.moveToFirst() && !c.isNull(0)) cloudId = c.getLong(0);
        }
        String[] tab = {String.valueOf(tabId)};
        String items = "SELECT id FROM order_items WHERE tab_id = ?";
        db.beginTransaction();
        try {
            // The tab's sauna tickets and items leave with it, along with
            // their sync tracking rows.
            db.delete("sync_state", "local_table = 'sauna_tickets' AND local_id IN (SELECT id FROM sauna_tickets WHERE order_item_id IN (" + items + "))", tab);
            db.delete("sauna_tickets", "order_item_id IN (" + items + ")", tab);
            db.delete("sync_state", "local_table = 'order_items' AND local_id IN (" + items + ")", tab);
            db.delete("order_items", "tab_id = ?", tab);
            db.delete("sync_state", "local_table = 'tabs' AND local_id = ?", tab);
            db.delete("tabs", "id = ? AND tenant_id = ?", new String[]{String.valueOf(tabId), String.valueOf(tenantId)});
            if (cloudId != null) {
                ContentValues del = new ContentValues();
                del.put("tenant_id", tenantId);
                del.put("cloud_tab_id", cloudId);
                del.put("force_remove", 1);
                del.put("reason", reason);
                long id = db.insertOrThrow("tab_deletions", null, del);
                markPending(db, "tab_deletions", id);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return true;
    }

    public static class StockProduct {
        public long id;
        public String name;
        public String baseUnit;
    }

    /** Active, stock-tracked products of the tenant, ordered by type, name. */
    public static List<StockProduct> getStockTrackedProducts(SQLiteDatabase db, long tenantId) {
        List<StockProduct> list = new ArrayList<>();
        try (Cursor c = db.rawQuery(
                "SELECT id, name, base_unit FROM products WHERE tenant_id = ? AND track_stock = 1 AND is_active = 1 ORDER BY type, name",
                new String[]{String.valueOf(tenantId)})) {
            while (c.moveToNext()) {
                StockProduct p = new StockProduct();
                p.id = c.getLong(0);
                p.name = c.getString(1);
                p.baseUnit = c.getString(2);
                list.add(p);
            }
        }
        return list;
    }

    public static class StockEntry {
        public long id;
        public String productName;
        public double qtyEntered;
        public String baseUnit;
        public String notes;
        public String createdAt;
        public long productId;
    }

    public static class StockRow {
        public double added;
        public String baseUnit;
        public Double counted;
        public double opening;
        public String portionName;
        public double portionsPerUnit;
        public long productId;
        public String productName;
        public double remaining;
        public double sold;
        public Double variance;
    }

    public static void addStockEntry(SQLiteDatabase db, long tenantId, long productId,
                                      String stockDate, double qtyEntered, String notes, long recordedBy) {
        addStockEntry(db, tenantId, productId, stockDate, qtyEntered, notes, recordedBy, null, null);
    }

    /** Records a stock delivery. {@code unitCost} / {@code totalCost} are
     * optional cost snapshots, stored only when given. */
    public static void addStockEntry(SQLiteDatabase db, long tenantId, long productId,
                                      String stockDate, double qtyEntered, String notes, long recordedBy,
                                      Double unitCost, Double totalCost) {
        ContentValues v = new ContentValues();
        if (unitCost != null) v.put("unit_cost", unitCost);
        if (totalCost != null) v.put("total_cost", totalCost);
        v.put("tenant_id", tenantId);
        v.put("product_id", productId);
        v.put("stock_date", stockDate);
        v.put("qty_entered", qtyEntered);
        // Deliveries are recorded one-to-one in base units.
        v.put("qty_base_units", qtyEntered);
        v.put("recorded_by", recordedBy);
        v.put("notes", notes);
        v.put("created_at", now());
        v.put("entry_type", "delivery");
        long id = db.insertOrThrow("daily_stock", null, v);
        markPending(db, "daily_stock", id);
        ActivityLogger.log(db, "stock_entry_added", "Added stock: " + ActivityLogger.qty(qtyEntered)
                + " x " + productName(db, productId) + " for " + stockDate);
    }

    private static String productName(SQLiteDatabase db, long productId) {
        try (Cursor c = db.rawQuery("SELECT name FROM products WHERE id = ?", new String[]{String.valueOf(productId)})) {
            return c.moveToFirst() ? c.getString(0) : "product #" + productId;
        }
    }

    /** All stock entries recorded on one date, newest first. */
    public static List<StockEntry> getStockEntriesForDate(SQLiteDatabase db, long tenantId, String date) {
        List<StockEntry> list = new ArrayList<>();
        String sql = "SELECT ds.id, p.name, ds.qty_entered, p.base_unit, ds.notes, ds.created_at, ds.product_id " +
                "FROM daily_stock ds JOIN products p ON p.id = ds.product_id " +
                "WHERE ds.tenant_id = ? AND ds.stock_date = ? ORDER BY ds.id DESC";
        try (Cursor c = db.rawQuery(sql, new String[]{String.valueOf(tenantId), date})) {
            while (c.moveToNext()) {
                StockEntry e = new StockEntry();
                e.id = c.getLong(0);
                e.productName = c.getString(1);
                e.qtyEntered = c.getDouble(2);
                e.baseUnit = c.getString(3);
                e.notes = c.getString(4);
                e.createdAt = c.getString(5);
                e.productId = c.getLong(6);
                list.add(e);
            }
        }
        return list;
    }

    /**
     * Deletes a stock entry, mirroring removeItem's local-then-sync pattern:
     * always removes the local row, then queues a daily_stock_deletions row
     * if the entry had already synced to the cloud.
     */
    public static void deleteStockEntry(SQLiteDatabase db, long tenantId, long entryId) {
        Long cloudId = null;
        try (Cursor c = db.rawQuery(
                "SELECT cloud_id FROM sync_state WHERE local_table = 'daily_stock' AND local_id = ? AND status = 'synced'",
                new String[]{String.valueOf(entryId)})) {
            if (c.moveToFirst() && !c.isNull(0)) cloudId = c.getLong(0);
        }
        try (Cursor c = db.rawQuery("SELECT product_id, qty_entered, stock_date FROM daily_stock WHERE id = ?",
                new String[]{String.valueOf(entryId)})) {
            if (c.moveToFirst()) {
                ActivityLogger.log(db, "stock_entry_deleted", "Deleted stock entry: "
                        + ActivityLogger.qty(c.getDouble(1)) + " x " + productName(db, c.getLong(0))
                        + " on " + c.getString(2));
            }
        }

        db.delete("daily_stock", "id = ? AND tenant_id = ?", new String[]{String.valueOf(entryId), String.valueOf(tenantId)});
        // The sync row is deleted even when the entry was never synced, so no orphan row is left
        // behind.
        db.delete("sync_state", "local_table = 'daily_stock' AND local_id = ?", new String[]{String.valueOf(entryId)});

        if (cloudId != null) {
            ContentValues del = new ContentValues();
            del.put("tenant_id", tenantId);
            del.put("cloud_stock_entry_id", cloudId);
            long delId = db.insertOrThrow("daily_stock_deletions", null, del);
            markPending(db, "daily_stock_deletions", delId);
        }
    }

    /**
     * Records one manual stock count: the stock_counts row is replaced on
     * conflict, and an always-new stock_count_saves row carries it to the
     * cloud.
     */
    public static void saveStockCount(SQLiteDatabase db, long tenantId, long productId, String countDate, double qtyCounted, String notes, long recordedBy) {
        ContentValues v = new ContentValues();
        v.put("tenant_id", tenantId);
        v.put("product_id", productId);
        v.put("count_date", countDate);
        v.put("qty_counted", qtyCounted);
        v.put("recorded_by", recordedBy);
        v.put("notes", notes);

        // There is one count row per conflicting key, and the latest count replaces the earlier
        // one.
        db.insertWithOnConflict("stock_counts", null, v, SQLiteDatabase.CONFLICT_REPLACE);

        // counted_at is added only after the replace, so it goes to stock_count_saves and not to
        // stock_counts.
        v.put("counted_at", now());
        long id = db.insertOrThrow("stock_count_saves", null, v);
        markPending(db, "stock_count_saves", id);
        ActivityLogger.log(db, "stock_counted", "Counted " + ActivityLogger.qty(qtyCounted) + " x "
                + productName(db, productId) + " for " + countDate);
    }

    // ── Customers ────────────────────────────────────────────────────────────

    public static class CustomerRow {
        public long id;
        public String name;
        public String phone;
        public String tableNumber;
        public String notes;
        public String createdAt;
        public boolean pendingSync;
        public String syncError;

        /** Name, else phone, else table, else the id. */
        public String displayName() {
            if (name != null && !name.isEmpty()) return name;
            if (phone != null && !phone.isEmpty()) return phone;
            if (tableNumber != null && !tableNumber.isEmpty()) return "Table " + tableNumber;
            return "Customer #" + id;
        }
    }

    public static CustomerRow getCustomer(SQLiteDatabase db, long id) {
        try (Cursor c = db.rawQuery(
                "SELECT id, name, phone, table_number, notes, created_at FROM customers WHERE id = ?",
                new String[]{String.valueOf(id)})) {
            if (!c.moveToFirst()) return null;
            CustomerRow row = new CustomerRow();
            row.id = c.getLong(0);
            row.name = c.getString(1);
            row.phone = c.getString(2);
            row.tableNumber = c.getString(3);
            row.notes = c.getString(4);
            row.createdAt = c.getString(5);
            return row;
        }
    }

    /** At least one field filled. */
    public static boolean isValidCustomer(String name, String phone, String tableNumber) {
        // Text that is only whitespace counts as empty.
        return !isBlank(name) || !isBlank(phone) || !isBlank(tableNumber);
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String blankToNull(String s) {
        return isBlank(s) ? null : s.trim();
    }

    /** Adds a customer locally (offline-first) and queues it for sync. */
    public static long addCustomer(SQLiteDatabase db, long tenantId, String name, String phone, String tableNumber, String notes) {
        ContentValues v = new ContentValues();
        v.put("tenant_id", tenantId);
        v.put("name", blankToNull(name));
        v.put("phone", blankToNull(phone));
        v.put("table_number", blankToNull(tableNumber));
        v.put("notes", blankToNull(notes));
        v.put("created_at", now());
        long id = db.insertOrThrow("customers", null, v);
        markPending(db, "customers", id);
        return id;
    }

    /**
     * Updates a customer locally and, if it already has a cloud id, queues
     * that same update (carrying the cloud id) in customer_updates. A
     * customer not synced yet only has its pending create.
     */
    public static void updateCustomer(SQLiteDatabase db, long tenantId, long id, String name, String phone, String tableNumber, String notes) {
        ContentValues v = new ContentValues();
        v.put("name", blankToNull(name));
        v.put("phone", blankToNull(phone));
        v.put("table_number", blankToNull(tableNumber));
        v.put("notes", blankToNull(notes));
        db.update("customers", v, "id = ? AND tenant_id = ?", new String[]{String.valueOf(id), String.valueOf(tenantId)});

        Long cloudId = null;
        try (Cursor c = db.rawQuery(
                "SELECT cloud_id FROM sync_state WHERE local_table = 'customers' AND local_id = ? AND status = 'synced'",
                new String[]{String.valueOf(id)})) {
            if (c.moveToFirst() && !c.isNull(0)) cloudId = c.getLong(0);
        }
        // A customer that has not synced yet sends the new values with its pending create, so no
        // update row is queued.
        if (cloudId == null) return;

        ContentValues q = new ContentValues(v);
        q.put("tenant_id", tenantId);
        q.put("cloud_customer_id", cloudId);
        long updateId = db.insertOrThrow("customer_updates", null, q);
        markPending(db, "customer_updates", updateId);
    }

    /**
     * True if the customer has any still-unsynced customer_updates row.
     */
    public static boolean hasUnsentCustomerUpdate(SQLiteDatabase db, long cloudCustomerId) {
        try (Cursor c = db.rawQuery(
                "SELECT 1 FROM customer_updates u " +
                        "JOIN sync_state us ON us.local_table = 'customer_updates' AND us.local_id = u.id " +
                        "WHERE u.cloud_customer_id = ? AND us.status <> 'synced' LIMIT 1",
                new String[]{String.valueOf(cloudCustomerId)})) {
            return c.moveToFirst();
        }
    }

    /**
     * The tenant's customers, newest first (at most 200), filtered by a
     * free-text query (name/phone/table) — a plain local read.
     */
    public static List<CustomerRow> searchCustomers(SQLiteDatabase db, long tenantId, String query) {
        List<CustomerRow> list = new ArrayList<>();
        // A null query behaves like an empty query and returns all of the tenant's customers.
        String q = query == null ? "" : query.trim();
        String sql = "SELECT c.id, c.name, c.phone, c.table_number, c.notes, c.created_at, s.status, " +
                "EXISTS(SELECT 1 FROM customer_updates u " +
                "       JOIN sync_state us ON us.local_table = 'customer_updates' AND us.local_id = u.id " +
                "       WHERE u.cloud_customer_id = s.cloud_id AND us.status <> 'synced'), " +
                "CASE WHEN s.status = 'failed' THEN s.last_error END " +
                "FROM customers c " +
                "LEFT JOIN sync_state s ON s.local_table = 'customers' AND s.local_id = c.id " +
                "WHERE c.tenant_id = ?";
        String[] args;
        if (q.isEmpty()) {
            args = new String[]{String.valueOf(tenantId)};
        } else {
            sql += " AND (c.name LIKE ? OR c.phone LIKE ? OR c.table_number LIKE ?)";
            String like = "%" + q + "%";
            args = new String[]{String.valueOf(tenantId), like, like, like};
        }
        sql += " ORDER BY c.created_at DESC, c.id DESC LIMIT 200";
        try (Cursor c = db.rawQuery(sql, args)) {
            while (c.moveToNext()) {
                CustomerRow row = new CustomerRow();
                row.id = c.getLong(0);
                row.name = c.getString(1);
                row.phone = c.getString(2);
                row.tableNumber = c.getString(3);
                row.notes = c.getString(4);
                row.createdAt = c.getString(5);
                String syncStatus = c.getString(6);
                // Pending when the customer itself isn't synced yet, or when
                // it has an unsynced customer_updates row.
                row.pendingSync = !"synced".equals(syncStatus) || c.getInt(7) != 0;
                row.syncError = c.getString(8);
                list.add(row);
            }
        }
        return list;
    }

    // ── Sync-state tracking for this class's own writes ──────────────────────

    /** Flags a local row as needing sync; an existing sync_state row is kept. */
    public static void markPending(SQLiteDatabase db, String table, long localId) {
        ContentValues v = new ContentValues();
        v.put("local_table", table);
        v.put("local_id", localId);
        v.put("status", "pending");
        // CONFLICT_IGNORE keeps an existing row, so a row that is already synced or failed keeps
        // its status and cloud id.
        db.insertWithOnConflict("sync_state", null, v, SQLiteDatabase.CONFLICT_IGNORE);
    }

    // ── Bucket grouping ───────────────────────────────────────────────────────

    private static List<BucketPlanner.Product> bucketEligibleProducts(SQLiteDatabase db, long tenantId) {
        List<BucketPlanner.Product> list = new ArrayList<>();
        try (Cursor c = db.rawQuery(
                "SELECT id, bucket_group, bucket_size, bucket_price, packaging_cost FROM products " +
                        "WHERE tenant_id = ? AND is_active = 1 AND is_bucket_eligible = 1 " +
                        "AND bucket_size IS NOT NULL AND bucket_size > 0 AND bucket_price IS NOT NULL ORDER BY id",
                new String[]{String.valueOf(tenantId)})) {
            while (c.moveToNext()) {
                list.add(new BucketPlanner.Product(
                        c.getLong(0),
                        c.isNull(1) ? null : c.getString(1),
                        c.getInt(2),
                        c.getDouble(3),
                        c.getDouble(4)));
            }
        }
        return list;
    }

    private static List<BucketPlanner.Row> nonBucketRows(SQLiteDatabase db, long tabId) {
        List<BucketPlanner.Row> rows = new ArrayList<>();
        try (Cursor c = db.rawQuery(
                "SELECT id, product_id, product_name_snapshot, qty, unit_price_snapshot, cost_price_snapshot, created_at " +
                        "FROM order_items WHERE tab_id = ? AND is_bucket = 0 AND is_exchange = 0 AND service_slot_label IS NULL",
                new String[]{String.valueOf(tabId)})) {
            while (c.moveToNext()) {
                rows.add(new BucketPlanner.Row(
                        c.getLong(0),
                        c.getLong(1),
                        c.getString(2),
                        c.getDouble(3),
                        c.getDouble(4),
                        c.isNull(5) ? null : c.getDouble(5),
                        c.getString(6)));
            }
        }
        return rows;
    }

    /**
     * Scans an open tab for bucket offers — pure local queries + BucketPlanner.
     * Closed tabs yield no offers.
     */
    public static List<BucketPlanner.Offer> findBucketOffers(SQLiteDatabase db, long tabId, long tenantId) {
        try (Cursor t = db.rawQuery("SELECT status FROM tabs WHERE id = ?", new String[]{String.valueOf(tabId)})) {
            // A missing or closed tab yields no offers.
            if (!t.moveToFirst() || !"open".equals(t.getString(0))) return new ArrayList<>();
        }
        List<BucketPlanner.Product> eligible = bucketEligibleProducts(db, tenantId);
        if (eligible.isEmpty()) return new ArrayList<>();
        return BucketPlanner.findOffers(eligible, nonBucketRows(db, tabId));
    }

    /**
     * Applies the bucket offer for {@code groupLabel} (null/blank = ungrouped)
     * to an open tab: partly consumed rows leave their leftover units as a new
     * row at the original price, consumed rows are removed via removeItem, and
     * ONE bucket row is added at bucket price. Returns the offer's label, or
     * null if no such offer exists anymore.
     */
    public static String convertToBucket(SQLiteDatabase db, long tabId, long tenantId, String groupLabel) {
        // Group labels are matched trimmed and case-insensitively, so null, "" and "  " all select
        // the ungrouped offer.
        String wanted = groupLabel == null ? "" : groupLabel.trim().toLowerCase(Locale.ROOT);
        BucketPlanner.Offer offer = null;
        db.beginTransaction();
        // One summary line at the end instead of a line per removed row and
        // the bucket row.
        ActivityLogger.setMuted(true);
        try {
            // Offers are recomputed inside the transaction from the current rows, not taken from
            // the caller. This keeps the plan in step with what is actually on the tab.
            for (BucketPlanner.Offer o : findBucketOffers(db, tabId, tenantId)) {
                String key = o.groupLabel == null ? "" : o.groupLabel.trim().toLowerCase(Locale.ROOT);
                if (key.equals(wanted)) { offer = o; break; }
            }
            // Returning here skips setTransactionSuccessful, so endTransaction rolls back and
            // nothing is written. This happens when the offer is gone, for example because another
            // device already converted the lines.
            if (offer == null) return null;

            BucketPlanner.Plan plan = offer.plan;
            boolean isTakeaway = getTabIsTakeaway(db, tabId);
            // Packaging is charged only on takeaway tabs, matching PricingCalculator's use of
            // isTakeaway in addItem.
            double packaging = isTakeaway ? offer.packagingCost : 0;

            for (BucketPlanner.Consumed c : plan.consumed) {
                // Leftover units are rounded to cents so float noise such as 0.30000000000000004
                // cannot leave a ghost row. For example, qty 3 with take 2.5 leaves 0.5 units on a
                // new row. A zero leftover writes no row.
                double leftover = Math.round((c.row.qty - c.take) * 100.0) / 100.0;
                if (!c.isWholeRow() && leftover > 0) {
                    java.util.UUID leftoverKey = java.util.UUID.randomUUID();
                    // Copy the consumed row with the leftover quantity and a
                    // fresh idempotency key.
                    db.execSQL("INSERT INTO order_items (tenant_id, tab_id, idempotency_key, product_id, performed_by, product_name_snapshot, qty, "
                                    + "unit_price_snapshot, cost_price_snapshot, is_bucket, is_exchange, bucket_size_snapshot, packaging_cost_snapshot, "
                                    + "line_total, kitchen_status, service_slot_label, service_returned_at, created_at) "
                                    + "SELECT tenant_id, tab_id, ?, product_id, performed_by, product_name_snapshot, ?, "
                                    + "unit_price_snapshot, cost_price_snapshot, is_bucket, is_exchange, bucket_size_snapshot, packaging_cost_snapshot, "
                                    + "(unit_price_snapshot + packaging_cost_snapshot) * ?, kitchen_status, service_slot_label, service_returned_at, created_at "
                                    + "FROM order_items WHERE id = ?",
                            new Object[]{leftoverKey.toString(), leftover, leftover, c.row.id});
                    // execSQL returns no row id, so the copy's id is read with last_insert_rowid()
                    // on the same connection. That copy must be marked pending like any other new
                    // line.
                    try (Cursor idc = db.rawQuery("SELECT last_insert_rowid()", null)) {
                        if (idc.moveToFirst()) markPending(db, "order_items", idc.getLong(0));
                    }
                }
                // removeItem deletes the consumed row, queues an order_item_deletions row when the
                // line was already synced, and recalculates totals. Its own activity line is muted
                // here.
                removeItem(db, tabId, tenantId, c.row.id);
            }

            ContentValues b = new ContentValues();
            b.put("tenant_id", tenantId);
            b.put("tab_id", tabId);
            b.put("idempotency_key", java.util.UUID.randomUUID().toString());
            b.put("product_id", plan.anchorProductId);
            b.put("product_name_snapshot", offer.label);
            b.put("qty", plan.numBuckets);
            b.put("unit_price_snapshot", offer.bucketPrice);
            // Cost snapshot per bucket: the consumed cost spread over the buckets.
            if (plan.consumedCost != null) b.put("cost_price_snapshot", plan.consumedCost / plan.numBuckets);
            b.put("is_bucket", 1);
            b.put("is_exchange", 0);
            b.put("bucket_size_snapshot", offer.bucketSize);
            b.put("packaging_cost_snapshot", packaging);
            // For example, a bucket price of 1000 with packaging 50 and 2 buckets gives a line
            // total of 2100.
            b.put("line_total", (offer.bucketPrice + packaging) * plan.numBuckets);
            b.put("kitchen_status", "pending");
            b.put("created_at", now());
            long bucketId = db.insertOrThrow("order_items", null, b);
            markPending(db, "order_items", bucketId);

            // Totals are recomputed once more after the bucket row is added, because the
            // removeItem calls only saw the tab without it.
            recalcTabTotals(db, tabId, tenantId);
            db.setTransactionSuccessful();
        } finally {
            ActivityLogger.setMuted(false);
            db.endTransaction();
        }
        // The summary is logged after the transaction ends and logging is unmuted, so it appears
        // only when the conversion went through.
        ActivityLogger.log(db, "bucket_converted", "Switched " + offer.label + " on "
                + ActivityLogger.tabLabel(db, tabId) + " to bucket pricing ("
                + ActivityLogger.money(offer.newTotal) + " instead of " + ActivityLogger.money(offer.oldTotal) + ")");
        return offer.label;
    }

    private static boolean getTabIsTakeaway(SQLiteDatabase db, long tabId) {
        try (Cursor c = db.rawQuery("SELECT is_takeaway FROM tabs WHERE id = ?", new String[]{String.valueOf(tabId)})) {
            return c.moveToFirst() && c.getInt(0) != 0;
        }
    }

    /** Re-reads the tab's own line items and writes recomputed cached totals back — see TabTotals. */
    public static void recalcTabTotals(SQLiteDatabase db, long tabId, long tenantId) {
        List<Double> lineTotals = new ArrayList<>();
        List<Double> packagingTimesQty = new ArrayList<>();
        try (Cursor c = db.rawQuery(
                "SELECT line_total, packaging_cost_snapshot, qty FROM order_items WHERE tab_id = ? AND tenant_id = ?",
                new String[]{String.valueOf(tabId), String.valueOf(tenantId)})) {
            while (c.moveToNext()) {
                lineTotals.add(c.getDouble(0));
                // Packaging is stored per unit, so it is multiplied by qty here. For example, a
                // packaging snapshot of 20 at qty 3 contributes 60.
                packagingTimesQty.add(c.getDouble(1) * c.getDouble(2));
            }
        }
        double riderCost = 0;
        try (Cursor c = db.rawQuery("SELECT rider_cost FROM tabs WHERE id = ? AND tenant_id = ?",
                new String[]{String.valueOf(tabId), String.valueOf(tenantId)})) {
            if (c.moveToFirst()) riderCost = c.getDouble(0);
        }
        TabTotals.Totals t = TabTotals.recalc(lineTotals, packagingTimesQty, riderCost);

        // Discount: a percent of the subtotal (capped at 100%, rounded) or a
        // fixed amount capped at the subtotal; it is taken off the total.
        double discount = 0;
        try (Cursor dc = db.rawQuery("SELECT discount_type, discount_value FROM tabs WHERE id = ? AND tenant_id = ?",
                new String[]{String.valueOf(tabId), String.valueOf(tenantId)})) {
            // A null discount_type means no discount, and discount_value is then ignored.
            if (dc.moveToFirst() && !dc.isNull(0)) {
                double v = dc.getDouble(1);
                if ("percent".equals(dc.getString(0))) {
                    // A percent discount is capped at 100 and rounded to a whole unit. For
                    // example, a subtotal of 1234 at 10% gives 123.4, stored as 123. A value of
                    // 150% gives the full subtotal.
                    discount = Math.round(t.subtotal * Math.min(100, v) / 100.0);
                } else {
                    // A fixed discount can never exceed the subtotal. For example, a subtotal of
                    // 300 with a fixed discount of 500 gives a discount of 300.
                    discount = Math.min(t.subtotal, v);
                }
            }
        }

        ContentValues v = new ContentValues();
        v.put("subtotal", t.subtotal);
        v.put("packaging_total", t.packagingTotal);
        v.put("discount_amount", discount);
        // The discount comes off the total that TabTotals produced, which already includes
        // packaging and the rider cost.
        v.put("total_amount", t.totalAmount - discount);
        db.update("tabs", v, "id = ? AND tenant_id = ?", new String[]{String.valueOf(tabId), String.valueOf(tenantId)});
    }
}
