/*
 * Builds and migrates the app's local SQLite database. The tables cover tenants, users, products,
 * tabs, order items, payments, stock, sauna, customers and audit data, plus sync_state and several
 * queue tables that hold local changes until they are synced. onCreate builds the latest schema in
 * one pass, and onUpgrade walks an older database forward one version step at a time. The small
 * private helpers are shared by both paths, so a fresh install and an upgraded install end up with
 * the same columns. The helpers that ALTER a table must run after the helper that creates that
 * table.
 */
package com.briralor.cashier.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.UUID;

/**
 * Local SQLite schema: table creation for fresh installs plus step-wise upgrades.
 */
public class CashierDbHelper extends SQLiteOpenHelper {

    /**
     * File name of the database under the app's database directory; changing it starts a new,
     * empty database instead of upgrading the existing one.
     */
    private static final String DB_NAME    = "stratum_cashier.db";
    /**
     * Schema version handed to SQLiteOpenHelper; it must equal the highest "oldVersion < N" step
     * in onUpgrade (35), so adding a step means bumping this and calling the same helper from
     * onCreate.
     */
    private static final int     DB_VERSION = 35;

    /**
     * The one open database of the process: every helper hands out this same connection, so the
     * short-lived helpers the screens and the sync make never hold one each. close() closes it.
     */
    private static SQLiteDatabase shared;
    /** The file this helper opens; a shared database of another file is not handed out. */
    private final String path;

    /**
     * Passes a null cursor factory, so queries use the default cursor; the helper opens or
     * migrates the file lazily when a database is first requested.
     */
    public CashierDbHelper(Context ctx) {
        super(ctx, DB_NAME, null, DB_VERSION);
        path = ctx.getDatabasePath(DB_NAME).getPath();
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        synchronized (CashierDbHelper.class) {
            if (shared == null || !shared.isOpen() || !path.equals(shared.getPath())) {
                shared = super.getWritableDatabase();
            }
            return shared;
        }
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        return getWritableDatabase();
    }

    @Override
    public void close() {
        synchronized (CashierDbHelper.class) {
            if (shared != null) shared.close();
            shared = null;
        }
        super.close();
    }

    /**
     * Runs only when the database file does not exist yet. It creates the base tables with the
     * columns of early upgrade steps already inlined, then calls the later step helpers in version
     * order, so the result matches a database upgraded through every step.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Includes tagline, logo, sauna, image and spa columns directly, which onUpgrade adds by
        // ALTER for versions below 2 through 17.
        db.execSQL("CREATE TABLE tenants (" +
                "id INTEGER PRIMARY KEY," +
                "name TEXT NOT NULL," +
                "slug TEXT NOT NULL," +
                "currency_code TEXT NOT NULL DEFAULT 'UGX'," +
                "country_code TEXT NOT NULL DEFAULT 'UG'," +
                "tagline TEXT," +
                "logo_url TEXT," +
                "logo_local_path TEXT," +
                "has_spa INTEGER NOT NULL DEFAULT 1," +
                "sauna_checkpoint_enabled INTEGER NOT NULL DEFAULT 0," +
                "sauna_locker_count INTEGER NOT NULL DEFAULT 0," +
                "show_product_images INTEGER NOT NULL DEFAULT 1," +
                "no_image_depts TEXT)");

        // pin_hash is inlined here; databases older than version 7 receive it through ALTER in
        // onUpgrade.
        db.execSQL("CREATE TABLE users (" +
                "id INTEGER PRIMARY KEY," +
                "tenant_id INTEGER NOT NULL," +
                "name TEXT NOT NULL," +
                "username TEXT NOT NULL," +
                "password_hash TEXT NOT NULL," +
                "pin_hash TEXT," +
                "role TEXT NOT NULL," +
                "is_active INTEGER NOT NULL DEFAULT 1)");

        // bucket_group is inlined here and is also added by the version 29 step for older
        // databases, so only one path ever adds it to a given file.
        db.execSQL("CREATE TABLE products (" +
                "id INTEGER PRIMARY KEY," +
                "tenant_id INTEGER NOT NULL," +
                "name TEXT NOT NULL," +
                "type TEXT NOT NULL," +
                "category TEXT," +
                "price REAL NOT NULL," +
                "cost_price REAL," +
                "packaging_cost REAL NOT NULL DEFAULT 0," +
                "is_bucket_eligible INTEGER NOT NULL DEFAULT 0," +
                "bucket_size INTEGER," +
                "bucket_price REAL," +
                "bucket_group TEXT," +
                "is_refillable INTEGER NOT NULL DEFAULT 0," +
                "refill_price REAL," +
                "is_active INTEGER NOT NULL DEFAULT 1," +
                "image_url TEXT," +
                "image_local_path TEXT," +
                "track_stock INTEGER NOT NULL DEFAULT 0," +
                "base_unit TEXT)");

        // AUTOINCREMENT keeps local ids from being reused after deletes, which matters because
        // sync_state refers to rows by (local_table, local_id).
        db.execSQL("CREATE TABLE tabs (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "tenant_id INTEGER NOT NULL," +
                "source TEXT NOT NULL DEFAULT 'staff'," +
                "requested_payment_mode TEXT," +
                "customer_id INTEGER," +
                "table_number TEXT," +
                "waiter_id INTEGER," +
                "status TEXT NOT NULL DEFAULT 'open'," +
                "opened_at TEXT NOT NULL," +
                "closed_at TEXT," +
                "is_takeaway INTEGER NOT NULL DEFAULT 0," +
                "rider_cost REAL NOT NULL DEFAULT 0," +
                "subtotal REAL NOT NULL DEFAULT 0," +
                "packaging_total REAL NOT NULL DEFAULT 0," +
                "total_amount REAL NOT NULL DEFAULT 0," +
                "credit_due_at TEXT," +
                "credit_settled_at TEXT," +
                "notes TEXT," +
                "receipt_token TEXT)");

        // The *_snapshot columns copy product name, price, cost, bucket size and packaging at
        // order time, so later product edits do not change past lines.
        db.execSQL("CREATE TABLE order_items (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "tenant_id INTEGER NOT NULL," +
                "tab_id INTEGER NOT NULL," +
                "idempotency_key TEXT," +
                "product_id INTEGER NOT NULL," +
                "performed_by INTEGER," +
                "product_name_snapshot TEXT NOT NULL," +
                "qty REAL NOT NULL," +
                "unit_price_snapshot REAL NOT NULL," +
                "cost_price_snapshot REAL," +
                "is_bucket INTEGER NOT NULL DEFAULT 0," +
                "is_exchange INTEGER NOT NULL DEFAULT 0," +
                "bucket_size_snapshot INTEGER," +
                "packaging_cost_snapshot REAL NOT NULL DEFAULT 0," +
                "line_total REAL NOT NULL," +
                "kitchen_status TEXT NOT NULL DEFAULT 'pending'," +
                "service_slot_label TEXT," +
                "service_returned_at TEXT," +
                "created_at TEXT NOT NULL)");

        // tab_id is nullable, so a payment row can exist without being tied to a tab.
        db.execSQL("CREATE TABLE payments (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "tenant_id INTEGER NOT NULL," +
                "tab_id INTEGER," +
                "amount REAL NOT NULL," +
                "mode TEXT NOT NULL," +
                "reference TEXT," +
                "paid_at TEXT NOT NULL," +
                "recorded_by INTEGER NOT NULL," +
                "rider_id INTEGER)");

        // Sync status of each local row, one entry per (table, row).
        db.execSQL("CREATE TABLE sync_state (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "local_table TEXT NOT NULL," +
                "local_id INTEGER NOT NULL," +
                "cloud_id INTEGER," +
                "status TEXT NOT NULL DEFAULT 'pending'," +
                "last_error TEXT," +
                "synced_at TEXT," +
                "UNIQUE(local_table, local_id))");

        // One row per sync run with its synced and failed counts.
        db.execSQL("CREATE TABLE sync_log (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "ran_at TEXT NOT NULL," +
                "synced_count INTEGER NOT NULL DEFAULT 0," +
                "failed_count INTEGER NOT NULL DEFAULT 0)");
        // The helper calls from here on follow the upgrade step order; moving a call above the
        // helper that creates its target table makes onCreate fail on a fresh install.
        createSaunaCheckpointScansTable(db);
        createSaunaTicketsTable(db);
        createOrderItemDeletionsTable(db);
        createLockerReturnsTable(db);
        createSaunaLinenStockTables(db);
        // Creates daily_stock and stock_count_saves, which addStockEntryType, addStockCountTime
        // and addStockReceiveCost alter further down.
        createStockTables(db);
        createCustomerTables(db);
        // Fresh installs have no sync_state rows, so the recorded legacy max starts at 0.
        createDeviceInfoTable(db, 0L);
        // product_updates must exist before addBarcodes adds its barcode column.
        createProductQueueTables(db);
        // tab_deletions must exist before addTabRemovalColumns adds force_remove and reason.
        createTabDeletionsTable(db);
        // tab_updates must exist before the complimentary, discount, tagged waiter and tagged
        // washer helpers alter it.
        createTabUpdatesTable(db);
        createActivityEventsTable(db);
        createCashHandoversTable(db);
        addComplimentaryColumns(db);
        addStockEntryType(db);
        addRoomsAndKitchenMenu(db);
        createTillCountsTable(db);
        addDiscountColumns(db);
        // Same statement as the version 24 upgrade step, kept inline because no helper wraps it.
        db.execSQL("ALTER TABLE tenants ADD COLUMN day_cutoff TEXT NOT NULL DEFAULT '06:00:00'");
        addTabRemovalColumns(db);
        addStockCountTime(db);
        addStockReceiveCost(db);
        addRemoveApproval(db);
        addBarcodes(db);
        addTabProductSearch(db);
        addTillOptions(db);
        addTaggedWaiter(db);
        addIngredients(db);
        // Last step, matching the final "oldVersion < 35" block; a new schema step is appended
        // after this.
        addWashersAndReceiptDetails(db);
    }

    /**
     * Version 35 step. It adds the washer tag to both tabs and tab_updates, so a tag set on an
     * already synced tab can be queued in tab_updates. It needs tab_updates, which exists from
     * version 15 on.
     */
    private static void addWashersAndReceiptDetails(SQLiteDatabase db) {
        // Tagged-washer columns; NULL by default.
        db.execSQL("ALTER TABLE tabs ADD COLUMN tagged_washer_id INTEGER");
        db.execSQL("ALTER TABLE tab_updates ADD COLUMN tagged_washer_id INTEGER");
        // Receipt details on the tenant record.
        db.execSQL("ALTER TABLE tenants ADD COLUMN address TEXT");
        db.execSQL("ALTER TABLE tenants ADD COLUMN phone TEXT");
        db.execSQL("ALTER TABLE tenants ADD COLUMN momo_details TEXT");
        db.execSQL("ALTER TABLE tenants ADD COLUMN airtel_details TEXT");
    }

    /**
     * Version 34 step. The NOT NULL column takes default 0, so existing products start as
     * non-ingredients. product_ingredients declares no key or unique constraint.
     */
    private static void addIngredients(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE products ADD COLUMN is_ingredient INTEGER NOT NULL DEFAULT 0");
        // Recipe map: units of each ingredient a product uses.
        db.execSQL("CREATE TABLE product_ingredients (" +
                "product_id INTEGER NOT NULL, ingredient_id INTEGER NOT NULL, units REAL NOT NULL)");
    }

    /**
     * Version 33 step. It adds the same nullable column to tabs and to tab_updates, following the
     * same mirror pattern as the washer, complimentary and discount columns.
     */
    private static void addTaggedWaiter(SQLiteDatabase db) {
        // Optional waiter tag on a tab; NULL by default.
        db.execSQL("ALTER TABLE tabs ADD COLUMN tagged_waiter_id INTEGER");
        db.execSQL("ALTER TABLE tab_updates ADD COLUMN tagged_waiter_id INTEGER");
    }

    /**
     * Version 32 step. Existing tenant rows receive 1 for cash_advance_on and -1 for ask_qty_price
     * through the column defaults.
     */
    private static void addTillOptions(SQLiteDatabase db) {
        // Till options: cash-advance feature on/off and the ask-quantity/price mode.
        db.execSQL("ALTER TABLE tenants ADD COLUMN cash_advance_on INTEGER NOT NULL DEFAULT 1");
        db.execSQL("ALTER TABLE tenants ADD COLUMN ask_qty_price INTEGER NOT NULL DEFAULT -1");
    }

    /**
     * Version 31 step. The default of 1 applies to existing tenant rows as well as new ones.
     */
    private static void addTabProductSearch(SQLiteDatabase db) {
        // Product-search toggle; default on.
        db.execSQL("ALTER TABLE tenants ADD COLUMN tab_product_search INTEGER NOT NULL DEFAULT 1");
    }

    /**
     * Version 30 step. It alters product_updates, which exists from version 14 on, so that product
     * edits queued for sync can carry the barcode too.
     */
    private static void addBarcodes(SQLiteDatabase db) {
        // Optional product barcode.
        db.execSQL("ALTER TABLE products ADD COLUMN barcode TEXT");
        db.execSQL("ALTER TABLE product_updates ADD COLUMN barcode TEXT");
        // Catalog scope flags: shop and bar.
        db.execSQL("ALTER TABLE tenants ADD COLUMN has_shop INTEGER NOT NULL DEFAULT 0");
        db.execSQL("ALTER TABLE tenants ADD COLUMN has_bar INTEGER NOT NULL DEFAULT 0");
    }

    /**
     * Version 28 step. Existing tenants get remove_needs_approval = 1 from the default.
     */
    private static void addRemoveApproval(SQLiteDatabase db) {
        // Whether removals need approval; default on.
        db.execSQL("ALTER TABLE tenants ADD COLUMN remove_needs_approval INTEGER NOT NULL DEFAULT 1");
    }

    /**
     * Version 27 step. The two cost columns are nullable, so entries recorded before this step
     * keep NULL costs.
     */
    private static void addStockReceiveCost(SQLiteDatabase db) {
        // Cost columns on stock entries.
        db.execSQL("ALTER TABLE daily_stock ADD COLUMN unit_cost REAL");
        db.execSQL("ALTER TABLE daily_stock ADD COLUMN total_cost REAL");
    }

    /**
     * Version 26 step. It needs stock_count_saves from the version 9 step, and existing saves get
     * NULL counted_at.
     */
    private static void addStockCountTime(SQLiteDatabase db) {
        // Counted-at time for saved stock counts.
        db.execSQL("ALTER TABLE stock_count_saves ADD COLUMN counted_at TEXT");
    }

    /**
     * Version 25 step. Existing removal rows get force_remove = 0 and a NULL reason.
     */
    private static void addTabRemovalColumns(SQLiteDatabase db) {
        // A removal request's force flag and reason.
        db.execSQL("ALTER TABLE tab_deletions ADD COLUMN force_remove INTEGER NOT NULL DEFAULT 0");
        db.execSQL("ALTER TABLE tab_deletions ADD COLUMN reason TEXT");
    }

    /**
     * Version 21 step. It adds two tenant flags, with kitchen on and accommodation off by default,
     * and creates product_photos for photo file paths.
     */
    private static void addRoomsAndKitchenMenu(SQLiteDatabase db) {
        // Tenant capability flags.
        db.execSQL("ALTER TABLE tenants ADD COLUMN has_accommodation INTEGER NOT NULL DEFAULT 0");
        db.execSQL("ALTER TABLE tenants ADD COLUMN has_kitchen INTEGER NOT NULL DEFAULT 1");
        // On-device paths of product menu photos.
        db.execSQL("CREATE TABLE product_photos (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, product_id INTEGER NOT NULL, " +
                "file_path TEXT NOT NULL, performed_by INTEGER NOT NULL, created_at TEXT NOT NULL)");
    }

    /**
     * Version 20 step. SQLite only accepts ADD COLUMN with NOT NULL when a non-null default is
     * given, so every existing daily_stock row becomes 'opening'.
     */
    private static void addStockEntryType(SQLiteDatabase db) {
        // Stock entry type; defaults to 'opening'.
        db.execSQL("ALTER TABLE daily_stock ADD COLUMN entry_type TEXT NOT NULL DEFAULT 'opening'");
    }

    /**
     * Version 19 step. It adds nullable columns to tabs and tab_updates alike, so existing rows
     * read as not complimentary.
     */
    private static void addComplimentaryColumns(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE tabs ADD COLUMN complimentary_reason TEXT");
        db.execSQL("ALTER TABLE tabs ADD COLUMN complimentary_by INTEGER");
        db.execSQL("ALTER TABLE tab_updates ADD COLUMN complimentary_reason TEXT");
        db.execSQL("ALTER TABLE tab_updates ADD COLUMN complimentary_by INTEGER");
    }

    /**
     * Version 23 step. discount_amount (NOT NULL, default 0) is added only to tabs; tab_updates
     * gets type, value, reason and by, but no amount column.
     */
    private static void addDiscountColumns(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE tabs ADD COLUMN discount_type TEXT");
        db.execSQL("ALTER TABLE tabs ADD COLUMN discount_value REAL");
        db.execSQL("ALTER TABLE tabs ADD COLUMN discount_amount REAL NOT NULL DEFAULT 0");
        db.execSQL("ALTER TABLE tabs ADD COLUMN discount_reason TEXT");
        db.execSQL("ALTER TABLE tabs ADD COLUMN discount_by INTEGER");
        db.execSQL("ALTER TABLE tab_updates ADD COLUMN discount_type TEXT");
        db.execSQL("ALTER TABLE tab_updates ADD COLUMN discount_value REAL");
        db.execSQL("ALTER TABLE tab_updates ADD COLUMN discount_reason TEXT");
        db.execSQL("ALTER TABLE tab_updates ADD COLUMN discount_by INTEGER");
    }

    /**
     * Version 22 step. counted, expected and variance are all stored as given; the schema does not
     * derive variance from the other two.
     */
    private static void createTillCountsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE till_counts (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "tenant_id INTEGER NOT NULL," +
                "user_id INTEGER NOT NULL," +
                "count_date TEXT NOT NULL," +
                "float_amount REAL NOT NULL DEFAULT 0," +
                "counts_json TEXT," +
                "counted REAL NOT NULL," +
                "expected REAL NOT NULL," +
                "variance REAL NOT NULL," +
                "reason TEXT," +
                "counted_at TEXT NOT NULL)");
    }

    /**
     * Version 18 step. A handover stores its denomination breakdown as JSON alongside a separate
     * total; handed_by is nullable while handed_to is free text.
     */
    private static void createCashHandoversTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE cash_handovers (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "tenant_id INTEGER NOT NULL," +
                "handed_by INTEGER," +
                "purpose TEXT NOT NULL," +
                "handed_to TEXT," +
                "notes TEXT," +
                // Denomination counts as JSON.
                "counts_json TEXT NOT NULL," +
                "total REAL NOT NULL," +
                "handed_over_at TEXT NOT NULL)");
    }

    /**
     * Version 16 step. tenant_id and user_id are nullable and username_attempted exists, so an
     * event can be stored without a resolved user; synced_at stays NULL until the row is marked
     * synced.
     */
    private static void createActivityEventsTable(SQLiteDatabase db) {
        // Audit log of user actions.
        db.execSQL("CREATE TABLE activity_events (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "tenant_id INTEGER," +
                "user_id INTEGER," +
                "user_name TEXT," +
                "user_role TEXT," +
                "username_attempted TEXT," +
                "action TEXT NOT NULL," +
                "outcome TEXT NOT NULL DEFAULT 'success'," +
                "description TEXT," +
                "occurred_at TEXT NOT NULL," +
                "synced_at TEXT)");
    }

    /**
     * Version 15 step. The status and credit timestamps mirror the matching columns on tabs.
     */
    private static void createTabUpdatesTable(SQLiteDatabase db) {
        // Status changes for tabs already known to the cloud, keyed by cloud tab id.
        db.execSQL("CREATE TABLE tab_updates (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "tenant_id INTEGER NOT NULL," +
                "cloud_tab_id INTEGER NOT NULL," +
                "status TEXT NOT NULL," +
                "closed_at TEXT," +
                "credit_due_at TEXT," +
                "credit_settled_at TEXT)");
    }

    /**
     * Version 14 step. product_creates points at a local product id, while product_updates carries
     * a full copy of the edited fields.
     */
    private static void createProductQueueTables(SQLiteDatabase db) {
        // Queues for locally created and edited products.
        db.execSQL("CREATE TABLE product_creates (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "tenant_id INTEGER NOT NULL," +
                "local_product_id INTEGER NOT NULL," +
                "performed_by INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE product_updates (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "tenant_id INTEGER NOT NULL," +
                "product_id INTEGER NOT NULL," +
                "performed_by INTEGER NOT NULL," +
                "name TEXT NOT NULL," +
                "type TEXT NOT NULL," +
                "category TEXT," +
                "base_unit TEXT," +
                "price REAL NOT NULL," +
                "cost_price REAL," +
                "track_stock INTEGER NOT NULL," +
                "is_active INTEGER NOT NULL)");
    }

    /**
     * Version 14 step. A queued removal refers to the tab only by cloud id; version 25 adds
     * force_remove and reason.
     */
    private static void createTabDeletionsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE tab_deletions (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "tenant_id INTEGER NOT NULL," +
                "cloud_tab_id INTEGER NOT NULL)");
    }

    /**
     * Version 10 step. customers holds locally created records, while customer_updates holds edits
     * to customers already known by cloud id.
     */
    private static void createCustomerTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE customers (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, tenant_id INTEGER NOT NULL," +
                "name TEXT, phone TEXT, table_number TEXT, notes TEXT, created_at TEXT NOT NULL)");
        db.execSQL("CREATE TABLE customer_updates (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, tenant_id INTEGER NOT NULL, " +
                "cloud_customer_id INTEGER NOT NULL, name TEXT, phone TEXT, table_number TEXT, notes TEXT)");
    }

    /**
     * Version 8 step. Each row refers to a cloud order item id.
     */
    private static void createLockerReturnsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE locker_returns (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, tenant_id INTEGER NOT NULL, " +
                "cloud_order_item_id INTEGER NOT NULL)");
    }

    /**
     * Version 8 step. sauna_linen_stock allows one row per tenant and date through its UNIQUE
     * constraint, while sauna_linen_stock_saves has no such constraint and can hold several rows
     * for the same date.
     */
    private static void createSaunaLinenStockTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE sauna_linen_stock (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, tenant_id INTEGER NOT NULL, " +
                "stock_date TEXT NOT NULL, towel_opening INTEGER NOT NULL DEFAULT 0, " +
                "slippers_opening INTEGER NOT NULL DEFAULT 0, wrapper_opening INTEGER NOT NULL DEFAULT 0, " +
                "recorded_by INTEGER, UNIQUE(tenant_id, stock_date))");
        db.execSQL("CREATE TABLE sauna_linen_stock_saves (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, tenant_id INTEGER NOT NULL, " +
                "stock_date TEXT NOT NULL, towel_opening INTEGER NOT NULL DEFAULT 0, " +
                "slippers_opening INTEGER NOT NULL DEFAULT 0, wrapper_opening INTEGER NOT NULL DEFAULT 0, " +
                "recorded_by INTEGER)");
    }

    /**
     * Version 6 step. Each row queues one cloud order item id.
     */
    private static void createOrderItemDeletionsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE order_item_deletions (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "tenant_id INTEGER NOT NULL," +
                "cloud_order_item_id INTEGER NOT NULL)");
    }

    /**
     * Version 9 step. It creates four stock tables; only stock_counts is unique per (tenant,
     * product, date), so repeated counts for a day conflict there but not in stock_count_saves.
     */
    private static void createStockTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE daily_stock (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, tenant_id INTEGER NOT NULL, " +
                "product_id INTEGER NOT NULL, stock_date TEXT NOT NULL, " +
                "qty_entered REAL NOT NULL, qty_base_units REAL NOT NULL, " +
                "recorded_by INTEGER, notes TEXT, created_at TEXT NOT NULL)");
        db.execSQL("CREATE TABLE stock_counts (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, tenant_id INTEGER NOT NULL, " +
                "product_id INTEGER NOT NULL, count_date TEXT NOT NULL, " +
                "qty_counted REAL NOT NULL, recorded_by INTEGER, notes TEXT, " +
                "UNIQUE(tenant_id, product_id, count_date))");
        db.execSQL("CREATE TABLE stock_count_saves (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, tenant_id INTEGER NOT NULL, " +
                "product_id INTEGER NOT NULL, count_date TEXT NOT NULL, " +
                "qty_counted REAL NOT NULL, recorded_by INTEGER, notes TEXT)");
        db.execSQL("CREATE TABLE daily_stock_deletions (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, tenant_id INTEGER NOT NULL, " +
                "cloud_stock_entry_id INTEGER NOT NULL)");
    }

    /**
     * Version 4 step. The three issued flags default to 0 per scan.
     */
    private static void createSaunaCheckpointScansTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE sauna_checkpoint_scans (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "tenant_id INTEGER NOT NULL," +
                "scanned_code TEXT NOT NULL," +
                "towel_issued INTEGER NOT NULL DEFAULT 0," +
                "slippers_issued INTEGER NOT NULL DEFAULT 0," +
                "wrapper_issued INTEGER NOT NULL DEFAULT 0," +
                "scanned_at TEXT NOT NULL," +
                "scanned_by INTEGER)");
    }

    /**
     * Version 5 step. Each ticket is tied to an order item and carries a code, a pin and an expiry
     * time.
     */
    private static void createSaunaTicketsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE sauna_tickets (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "tenant_id INTEGER NOT NULL," +
                "order_item_id INTEGER NOT NULL," +
                "code TEXT NOT NULL," +
                "pin TEXT NOT NULL," +
                "expires_at TEXT NOT NULL," +
                "created_at TEXT NOT NULL)");
    }

    /**
     * Each "if" is independent and not else-chained, so every step above oldVersion runs in
     * ascending order. For example, oldVersion 32 runs the 33, 34 and 35 steps. SQLiteOpenHelper
     * runs this inside a transaction, so a failing statement leaves the stored version unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE products ADD COLUMN image_url TEXT");
            db.execSQL("ALTER TABLE products ADD COLUMN image_local_path TEXT");
        }
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE tenants ADD COLUMN tagline TEXT");
            db.execSQL("ALTER TABLE tenants ADD COLUMN logo_url TEXT");
            db.execSQL("ALTER TABLE tenants ADD COLUMN logo_local_path TEXT");
        }
        // From here on, several steps call the same helpers onCreate uses, so the tables they
        // create match a fresh install exactly.
        if (oldVersion < 4) {
            createSaunaCheckpointScansTable(db);
        }
        if (oldVersion < 5) {
            db.execSQL("ALTER TABLE tenants ADD COLUMN sauna_checkpoint_enabled INTEGER NOT NULL DEFAULT 0");
            createSaunaTicketsTable(db);
        }
        if (oldVersion < 6) {
            createOrderItemDeletionsTable(db);
        }
        if (oldVersion < 7) {
            db.execSQL("ALTER TABLE users ADD COLUMN pin_hash TEXT");
        }
        if (oldVersion < 8) {
            db.execSQL("ALTER TABLE tenants ADD COLUMN sauna_locker_count INTEGER NOT NULL DEFAULT 0");
            createLockerReturnsTable(db);
            createSaunaLinenStockTables(db);
        }
        if (oldVersion < 9) {
            db.execSQL("ALTER TABLE products ADD COLUMN track_stock INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE products ADD COLUMN base_unit TEXT");
            createStockTables(db);
        }
        if (oldVersion < 10) {
            createCustomerTables(db);
        }
        if (oldVersion < 11) {
            db.execSQL("ALTER TABLE products ADD COLUMN category TEXT");
            db.execSQL("ALTER TABLE tenants ADD COLUMN show_product_images INTEGER NOT NULL DEFAULT 1");
        }
        if (oldVersion < 12) {
            db.execSQL("ALTER TABLE tenants ADD COLUMN no_image_depts TEXT");
        }
        // Version 13 step. It creates device_info and reorders failed sync_state rows. Rows whose
        // error is the malformed-response message, or whose error is NULL, are left untouched.
        if (oldVersion < 13) {
            // Record the highest existing sync_state id before the failed rows are re-queued
            // below, since re-queuing gives them new ids.
            long legacyMax = 0;
            // COALESCE makes an empty sync_state yield 0 rather than NULL, so legacyMax is 0 when
            // there are no rows.
            Cursor c = db.rawQuery("SELECT COALESCE(MAX(id), 0) FROM sync_state", null);
            // The cursor is closed in finally even if reading fails, and it is closed before any
            // further statements run.
            try { if (c.moveToFirst()) legacyMax = c.getLong(0); } finally { c.close(); }
            // The max is captured before the delete and re-insert below, so every re-queued row
            // gets an id above legacy_max_state_id.
            createDeviceInfoTable(db, legacyMax);
            // Re-queue failed rows that have a recorded error other than the malformed-response
            // one, moving them to the end of the queue.
            db.execSQL("CREATE TEMP TABLE requeue AS SELECT local_table, local_id, last_error " +
                    "FROM sync_state WHERE status = 'failed' AND last_error IS NOT NULL " +
                    "AND last_error <> 'Malformed response from cloud'");
            // The matching rows are first copied into the temp table, so they survive this delete.
            // The delete has to come before the insert, because UNIQUE(local_table, local_id)
            // would reject re-inserting the same pair.
            db.execSQL("DELETE FROM sync_state WHERE status = 'failed' AND last_error IS NOT NULL " +
                    "AND last_error <> 'Malformed response from cloud'");
            // AUTOINCREMENT hands out fresh, increasing ids in local_id order. For example, if the
            // max id was 40 and rows with local_id 7 and 3 are re-queued, local_id 3 gets id 41
            // and local_id 7 gets id 42. cloud_id and synced_at are not copied, so they come back
            // NULL.
            db.execSQL("INSERT INTO sync_state (local_table, local_id, status, last_error) " +
                    "SELECT local_table, local_id, 'failed', last_error FROM requeue ORDER BY local_id");
            // The temp table is dropped so the name is free and nothing stays behind for the rest
            // of the connection.
            db.execSQL("DROP TABLE requeue");
        }
        if (oldVersion < 14) {
            createProductQueueTables(db);
            createTabDeletionsTable(db);
        }
        // Version 15 step. It backfills tab_updates from closed tabs that sync_state marks as
        // synced with a cloud id. Then INSERT OR IGNORE registers each new tab_updates row as
        // pending; any (table, id) pair already present is skipped rather than aborting the
        // upgrade.
        if (oldVersion < 15) {
            createTabUpdatesTable(db);
            // Copy closed tabs that are already synced and have a cloud id into tab_updates.
            db.execSQL("INSERT INTO tab_updates (tenant_id, cloud_tab_id, status, closed_at, credit_due_at, credit_settled_at) "
                + "SELECT t.tenant_id, s.cloud_id, t.status, t.closed_at, t.credit_due_at, t.credit_settled_at "
                + "FROM tabs t JOIN sync_state s ON s.local_table = 'tabs' AND s.local_id = t.id AND s.status = 'synced' "
                + "WHERE t.status = 'closed' AND s.cloud_id IS NOT NULL");
            // Queue those rows for sync.
            db.execSQL("INSERT OR IGNORE INTO sync_state (local_table, local_id, status) "
                + "SELECT 'tab_updates', id, 'pending' FROM tab_updates");
        }
        if (oldVersion < 16) {
            createActivityEventsTable(db);
        }
        if (oldVersion < 17) {
            db.execSQL("ALTER TABLE tenants ADD COLUMN has_spa INTEGER NOT NULL DEFAULT 1");
        }
        if (oldVersion < 18) {
            createCashHandoversTable(db);
        }
        if (oldVersion < 19) {
            addComplimentaryColumns(db);
        }
        if (oldVersion < 20) {
            addStockEntryType(db);
        }
        if (oldVersion < 21) {
            addRoomsAndKitchenMenu(db);
        }
        if (oldVersion < 22) {
            createTillCountsTable(db);
        }
        if (oldVersion < 23) {
            addDiscountColumns(db);
        }
        if (oldVersion < 24) {
            db.execSQL("ALTER TABLE tenants ADD COLUMN day_cutoff TEXT NOT NULL DEFAULT '06:00:00'");
        }
        if (oldVersion < 25) {
            addTabRemovalColumns(db);
        }
        if (oldVersion < 26) {
            addStockCountTime(db);
        }
        if (oldVersion < 27) {
            addStockReceiveCost(db);
        }
        if (oldVersion < 28) {
            addRemoveApproval(db);
        }
        if (oldVersion < 29) {
            db.execSQL("ALTER TABLE products ADD COLUMN bucket_group TEXT");
        }
        if (oldVersion < 30) {
            addBarcodes(db);
        }
        if (oldVersion < 31) {
            addTabProductSearch(db);
        }
        if (oldVersion < 32) {
            addTillOptions(db);
        }
        if (oldVersion < 33) {
            addTaggedWaiter(db);
        }
        if (oldVersion < 34) {
            addIngredients(db);
        }
        // Newest step; its helper is also the final call in onCreate.
        if (oldVersion < 35) {
            addWashersAndReceiptDetails(db);
        }
    }

    /**
     * Creates the single-row device_info table and fills it straight away. It runs once per
     * database: at creation with 0, or in the version 13 step with the recorded max sync_state id.
     */
    private static void createDeviceInfoTable(SQLiteDatabase db, long legacyMaxStateId) {
        db.execSQL("CREATE TABLE device_info (" +
                "install_id TEXT NOT NULL," +
                "legacy_max_state_id INTEGER NOT NULL)");
        ContentValues cv = new ContentValues();
        // A random UUID with its dashes removed is 32 hex characters, so this keeps the first 16
        // as the install id.
        cv.put("install_id", UUID.randomUUID().toString().replace("-", "").substring(0, 16));
        cv.put("legacy_max_state_id", legacyMaxStateId);
        // insertOrThrow raises on failure instead of returning -1, which aborts onCreate or
        // onUpgrade rather than leaving device_info empty.
        db.insertOrThrow("device_info", null, cv);
    }
}
