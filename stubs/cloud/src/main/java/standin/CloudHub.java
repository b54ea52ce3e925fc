/*
 * Stand-in for the cloud hub that the cashier app pairs with and syncs to. The real hub (PHP
 * endpoints) can't be had here, so this is a small working replacement written from the app's own
 * calls (sync/SyncManager, LicenseManager, UpdateChecker, ActivityLogger, ImageCache and the
 * screens that call hub endpoints) and from ../shared/CLOUD.md. It keeps one tenant's data in
 * memory, seeded from a JSON file (seed.json), checks biz + secret on every hub call, stores every
 * pushed row, hands out ids and keeps them stable, dedupes pushes on local_ref, recomputes tab
 * totals from the items, and computes every report from the stored rows (see Reports). It listens
 * on 127.0.0.1 only.
 *
 *   java -jar cloud-hub.jar [port] [seed-file] [--app-version CODE[:NAME]]
 *
 * port 0 takes any free port; "listening on http://127.0.0.1:PORT" is printed once it is ready.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mindrot.jbcrypt.BCrypt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;

public class CloudHub {

    static final DateTimeFormatter SQL = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US);

    /** A refusal: answered as {ok:false, <key>: message} with the given HTTP status. */
    static class Refusal extends RuntimeException {
        final int status; final String key;
        Refusal(String message) { this(400, "error", message); }
        Refusal(int status, String key, String message) { super(message); this.status = status; this.key = key; }
    }

    // ── state ───────────────────────────────────────────────────────────

    final JSONObject tenant;
    final JSONObject settings;
    final long tenantId;
    /** Every table, by name, then by id (insertion order kept). */
    final Map<String, Map<Long, JSONObject>> tables = new HashMap<>();
    final Map<String, Long> nextId = new HashMap<>();
    final Set<String> secrets = new HashSet<>();
    /** Replies already given to a push, by local_ref (or client_ref): sent again unchanged. */
    final Map<String, String> replied = new HashMap<>();
    final Map<String, byte[]> images = new HashMap<>();
    final JSONObject appVersion = new JSONObject().put("version_code", 0).put("version_name", "").put("notes", "");
    final Reports reports = new Reports(this);
    int port;

    /** First ids handed out per table, so cloud ids never look like a device's local ids. */
    private static final Map<String, Long> FIRST_ID = Map.of(
            "tabs", 5001L, "order_items", 7001L, "payments", 9001L, "customers", 3001L,
            "products", 2001L, "sauna_tickets", 11001L, "daily_stock", 13001L);

    CloudHub(JSONObject seed) {
        tenant = seed.getJSONObject("tenant");
        tenantId = tenant.getLong("id");
        settings = seed.getJSONObject("business_settings");
        for (String t : new String[] {"users", "products", "customers", "waiters", "washers"}) {
            JSONArray a = seed.optJSONArray(t);
            for (int i = 0; a != null && i < a.length(); i++) {
                JSONObject r = a.getJSONObject(i);
                if (!"waiters".equals(t) && !"washers".equals(t)) r.put("tenant_id", tenantId);
                put(t, r.getLong("id"), r);
            }
        }
        JSONArray pi = seed.optJSONArray("product_ingredients");
        for (int i = 0; pi != null && i < pi.length(); i++) insert("product_ingredients", pi.getJSONObject(i));
        JSONArray rooms = seed.optJSONArray("rooms");
        for (int i = 0; rooms != null && i < rooms.length(); i++) insert("rooms", rooms.getJSONObject(i));
        JSONObject imgs = seed.optJSONObject("images");
        if (imgs != null) for (String k : imgs.keySet()) images.put(k, Base64.getDecoder().decode(imgs.getString(k)));
        JSONArray orders = seed.optJSONArray("online_orders");
        for (int i = 0; orders != null && i < orders.length(); i++) addOnlineOrder(orders.getJSONObject(i));
    }

    Map<Long, JSONObject> table(String name) { return tables.computeIfAbsent(name, k -> new LinkedHashMap<>()); }

    JSONObject get(String name, long id) { return table(name).get(id); }

    void put(String name, long id, JSONObject row) {
        row.put("id", id);
        table(name).put(id, row);
        nextId.merge(name, id + 1, Math::max);
    }

    long insert(String name, JSONObject row) {
        long id = Math.max(nextId.getOrDefault(name, 1L), FIRST_ID.getOrDefault(name, 1L));
        put(name, id, row);
        return id;
    }

    List<JSONObject> rows(String name, Predicate<JSONObject> keep) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : table(name).values()) if (keep.test(r)) out.add(r);
        return out;
    }

    // ── small value helpers ────────────────────────────────────────────

    static String now() { return LocalDateTime.now().format(SQL); }

    /** The business day of a "yyyy-MM-dd HH:mm:ss" time: its date after taking off the cutoff. */
    String bday(String ts) {
        if (ts == null || ts.length() < 10) return null;
        LocalDateTime t = ts.length() >= 19 ? LocalDateTime.parse(ts.substring(0, 19), SQL)
                : LocalDateTime.parse(ts.substring(0, 10) + " 12:00:00", SQL);
        String[] c = tenant.optString("day_cutoff", "00:00:00").split(":");
        return t.minusHours(Integer.parseInt(c[0])).minusMinutes(Integer.parseInt(c[1]))
                .toLocalDate().toString();
    }

    String today() { return bday(now()); }

    static String str(JSONObject o, String k) {
        Object v = o.opt(k);
        return v == null || v == JSONObject.NULL ? null : v.toString();
    }

    static double num(JSONObject o, String k) { return o.optDouble(k, 0); }

    static Long id(JSONObject o, String k) {
        Object v = o.opt(k);
        if (v == null || v == JSONObject.NULL || "".equals(v)) return null;
        long l = o.optLong(k, 0);
        return l == 0 ? null : l;
    }

    /** Truthy the way the hub's database reads it: non-zero numbers, true, "1". */
    static boolean flag(JSONObject o, String k) {
        Object v = o.opt(k);
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return ((Number) v).doubleValue() != 0;
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    static Object nul(Object v) { return v == null ? JSONObject.NULL : v; }

    static double round2(double v) { return Math.round(v * 100.0) / 100.0; }

    /** Copies the listed keys, JSON null for absent ones. */
    static JSONObject pick(JSONObject from, String... keys) {
        JSONObject o = new JSONObject();
        for (String k : keys) o.put(k, nul(from.opt(k)));
        return o;
    }

    // ── tabs ────────────────────────────────────────────────────────────

    List<JSONObject> itemsOf(long tabId) { return rows("order_items", r -> r.getLong("tab_id") == tabId); }

    List<JSONObject> paymentsOf(long tabId) { return rows("payments", r -> id(r, "tab_id") != null && r.getLong("tab_id") == tabId); }

    double paid(long tabId) {
        double s = 0;
        for (JSONObject p : paymentsOf(tabId)) s += num(p, "amount");
        return s;
    }

    /** Subtotal, packaging, discount and total from the tab's items (CashierRepository.recalcTabTotals). */
    void recalc(JSONObject tab) {
        double subtotal = 0, packaging = 0;
        for (JSONObject it : itemsOf(tab.getLong("id"))) {
            subtotal += num(it, "line_total");
            packaging += num(it, "packaging_cost_snapshot") * num(it, "qty");
        }
        double discount = 0;
        if (str(tab, "discount_type") != null) {
            double v = num(tab, "discount_value");
            discount = "percent".equals(str(tab, "discount_type"))
                    ? Math.round(subtotal * Math.min(100, v) / 100.0) : Math.min(subtotal, v);
        }
        tab.put("subtotal", subtotal).put("packaging_total", packaging).put("discount_amount", discount)
                .put("total_amount", subtotal + num(tab, "rider_cost") - discount);
    }

    JSONObject tabOrRefuse(long tabId) {
        JSONObject t = get("tabs", tabId);
        if (t == null) throw new Refusal(404, "error", "Tab #" + tabId + " is not on the hub.");
        return t;
    }

    /** Deletes an order item with its sauna tickets, then recomputes its tab. */
    void deleteItem(JSONObject item) {
        table("order_items").remove(item.getLong("id"));
        table("sauna_tickets").values().removeIf(s -> s.getLong("order_item_id") == item.getLong("id"));
        JSONObject tab = get("tabs", item.getLong("tab_id"));
        if (tab != null) recalc(tab);
    }

    /** A pending online order: a tab with source "online" and status "pending", priced from the products. */
    long addOnlineOrder(JSONObject o) {
        boolean delivery = !"pickup".equals(o.optString("fulfillment", "delivery"));
        JSONObject tab = new JSONObject().put("tenant_id", tenantId).put("source", "online").put("status", "pending")
                .put("opened_at", o.optString("ordered_at", now())).put("is_takeaway", 1)
                .put("rider_cost", num(o, "rider_cost")).put("receipt_token", token(16))
                .put("online_customer_name", nul(str(o, "customer_name")))
                .put("online_customer_phone", nul(str(o, "customer_phone")))
                .put("fulfillment", delivery ? "delivery" : "pickup").put("notes", nul(str(o, "notes")))
                .put("map_url", nul(str(o, "map_url"))).put("distance_km", nul(o.opt("distance_km")))
                .put("requested_payment_mode", nul(str(o, "pay_mode")));
        long tabId = insert("tabs", tab);
        JSONArray items = o.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject line = items.getJSONObject(i);
            JSONObject p = get("products", line.getLong("product_id"));
            if (p == null || !flag(p, "is_active")) throw new Refusal("Product #" + line.getLong("product_id") + " is not on sale.");
            double qty = line.optDouble("qty", 1), pkg = num(p, "packaging_cost");
            insert("order_items", new JSONObject().put("tenant_id", tenantId).put("tab_id", tabId)
                    .put("idempotency_key", token(16)).put("product_id", p.getLong("id"))
                    .put("product_name_snapshot", p.getString("name")).put("qty", qty)
                    .put("unit_price_snapshot", num(p, "price")).put("cost_price_snapshot", nul(p.opt("cost_price")))
                    .put("is_bucket", 0).put("is_exchange", 0).put("packaging_cost_snapshot", pkg)
                    .put("line_total", (num(p, "price") + pkg) * qty).put("kitchen_status", "pending")
                    .put("created_at", tab.getString("opened_at")));
        }
        recalc(tab);
        return tabId;
    }

    static String token(int bytes) {
        byte[] b = new byte[bytes];
        new SecureRandom().nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    // ── HTTP ────────────────────────────────────────────────────────────

    synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        try {
            if ("HEAD".equals(ex.getRequestMethod())) { ex.sendResponseHeaders(path.equals("/auth/login") ? 200 : 404, -1); return; }
            String name = path.startsWith("/") ? path.substring(1) : path;
            if (name.startsWith("images/")) { image(ex, name); return; }
            if (name.equals("auth/login")) { raw(ex, 200, "text/html", "<html><body>Hub stand-in login</body></html>".getBytes(StandardCharsets.UTF_8)); return; }
            JSONObject body = new JSONObject();
            if ("POST".equals(ex.getRequestMethod())) {
                String text = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8).trim();
                if (!text.isEmpty()) body = new JSONObject(text);
            }
            JSONObject reply;
            if (name.startsWith("admin/")) reply = admin(name.substring(6), body);
            else if (name.equals("app_latest.php")) reply = appLatest();
            else if (name.equals("hub_pair.php")) reply = pair(q);
            else {
                if (!name.endsWith(".php") || !name.startsWith("hub_")) throw new Refusal(404, "error", "No such page: /" + name);
                auth(q);
                reply = route(name, q, body, ex.getRequestMethod());
            }
            json(ex, 200, reply);
        } catch (Refusal r) {
            json(ex, r.status, new JSONObject().put("ok", false).put(r.key, r.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            json(ex, 500, new JSONObject().put("ok", false).put("error", "Hub stand-in failed: " + e));
        }
    }

    void auth(Map<String, String> q) {
        if (!tenant.getString("slug").equalsIgnoreCase(q.getOrDefault("biz", "")) || !secrets.contains(q.get("secret"))) {
            throw new Refusal(403, "error", "This device is not paired with this business - pair it again.");
        }
    }

    JSONObject pair(Map<String, String> q) {
        if (!tenant.getString("slug").equalsIgnoreCase(q.getOrDefault("biz", "").trim())) {
            throw new Refusal(404, "error", "No business uses the code \"" + q.getOrDefault("biz", "") + "\".");
        }
        if (!tenant.getString("pairing_code").equals(q.getOrDefault("code", "").trim())) {
            throw new Refusal(403, "error", "That pairing code is wrong or has expired - check Business Settings.");
        }
        String secret = token(24);
        secrets.add(secret);
        return new JSONObject().put("ok", true).put("secret", secret);
    }

    JSONObject appLatest() {
        return new JSONObject().put("ok", true).put("version_code", appVersion.getInt("version_code"))
                .put("version_name", appVersion.getString("version_name"))
                .put("page", "http://127.0.0.1:" + port + "/download").put("url", "")
                .put("notes", appVersion.getString("notes"));
    }

    JSONObject admin(String what, JSONObject body) {
        switch (what) {
            case "online_order": return ok().put("tab_id", addOnlineOrder(body));
            case "app_version":
                appVersion.put("version_code", body.getInt("version_code"))
                        .put("version_name", body.optString("version_name", String.valueOf(body.getInt("version_code"))))
                        .put("notes", body.optString("notes", ""));
                return ok().put("app_version", appVersion);
            default: throw new Refusal(404, "error", "No such admin call: " + what);
        }
    }

    static JSONObject ok() { return new JSONObject().put("ok", true); }

    /** Replies to a push once; the same local_ref (or client_ref) gets the same reply again. */
    JSONObject once(String ref, java.util.function.Supplier<JSONObject> work) {
        if (ref == null || ref.isEmpty()) return work.get();
        String key = tenantId + "|" + ref;
        if (replied.containsKey(key)) return new JSONObject(replied.get(key));
        JSONObject r = work.get();
        replied.put(key, r.toString());
        return r;
    }

    JSONObject route(String name, Map<String, String> q, JSONObject b, String method) {
        String ref = str(b, "local_ref");
        switch (name) {
            case "hub_export.php": return export();
            case "hub_license.php":
                throw new Refusal(403, "error", "Licences are not issued by this hub stand-in.");
            case "hub_tabs_sync.php": return tabsSync(b);
            case "hub_import.php": return once(ref, () -> importRow(b));
            case "hub_product_save.php": return once(ref, () -> saveProduct(b));
            case "hub_product_photo.php": return productPhoto(b);
            case "hub_tab_update.php": return once(ref, () -> tabUpdate(b));
            case "hub_tab_delete.php": return once(ref, () -> tabDelete(b));
            case "hub_customer_update.php": return once(ref, () -> customerUpdate(b));
            case "hub_sauna_checkin_import.php": return once(ref, () -> saunaCheckin(b));
            case "hub_order_item_delete.php": return once(ref, () -> {
                JSONObject it = get("order_items", b.getLong("order_item_id"));
                if (it != null) deleteItem(it);   // already gone counts as done
                return ok();
            });
            case "hub_locker_return.php": return once(ref, () -> {
                JSONObject it = get("order_items", b.getLong("order_item_id"));
                if (it == null) throw new Refusal(404, "error", "Order item #" + b.getLong("order_item_id") + " is not on the hub.");
                if (str(it, "service_returned_at") == null) it.put("service_returned_at", now());
                return ok();
            });
            case "hub_sauna_linen_stock_save.php": return once(ref, () -> {
                String day = b.getString("stock_date");
                table("sauna_linen_stock").values().removeIf(r -> day.equals(r.getString("stock_date")));
                insert("sauna_linen_stock", pick(b, "stock_date", "towel_opening", "slippers_opening", "wrapper_opening", "recorded_by"));
                return ok();
            });
            case "hub_stock_count_save.php": return once(ref, () -> {
                long pid = productOrRefuse(b.getLong("product_id")).getLong("id");
                String day = b.getString("count_date");
                table("stock_counts").values().removeIf(r -> r.getLong("product_id") == pid && day.equals(r.getString("count_date")));
                insert("stock_counts", pick(b, "product_id", "count_date", "qty_counted", "counted_at", "recorded_by", "notes"));
                return ok();
            });
            case "hub_stock_entry_delete.php": return once(ref, () -> {
                table("daily_stock").remove(b.getLong("stock_entry_id"));
                return ok();
            });
            case "hub_cash_handover_import.php": return once(ref, () -> cashHandover(b));
            case "hub_till_count_import.php": return once(ref, () -> tillCount(b));
            case "hub_tab_reopen.php": return tabReopen(b);
            case "hub_cash_advance.php": return cashAdvance(b);
            case "hub_credit.php": return credit(b);
            case "hub_order_requests.php": return "POST".equals(method) ? claimOrder(b) : orderRequests();
            case "hub_accounts.php":
                if ("POST".equals(method)) return deposit(b);
                return q.containsKey("balance") ? ok().put("balance", accountBalance(Long.parseLong(q.get("balance")))) : accounts();
            case "hub_activity_import.php": return activity(b);
            case "hub_reports.php": return reports.report(q);
            case "hub_rooms.php": return "POST".equals(method) ? roomsPost(b) : rooms();
            default: throw new Refusal(404, "error", "No such page: /" + name);
        }
    }

    // ── reference pull ─────────────────────────────────────────────────

    static final String[] TENANT_KEYS = {"id", "name", "slug", "currency_code", "country_code", "day_cutoff",
            "has_spa", "has_accommodation", "has_shop", "has_bar", "remove_needs_approval", "tab_product_search",
            "cash_advance_on", "has_kitchen", "ask_qty_price"};
    static final String[] PRODUCT_KEYS = {"id", "tenant_id", "name", "type", "category", "price", "cost_price",
            "packaging_cost", "is_bucket_eligible", "bucket_size", "bucket_price", "bucket_group", "is_refillable",
            "refill_price", "is_active", "image_url", "track_stock", "base_unit", "is_ingredient", "barcode"};
    static final String[] CUSTOMER_KEYS = {"id", "name", "phone", "table_number", "notes", "created_at"};

    JSONObject export() {
        // The app fetches logo_url as it is given, so a logo kept here goes out as its full address.
        JSONObject bs = new JSONObject(settings.toString());
        String logo = str(bs, "logo_url");
        if (logo != null && !logo.contains("://")) bs.put("logo_url", "http://127.0.0.1:" + port + "/" + logo);
        JSONObject out = ok().put("tenant", pick(tenant, TENANT_KEYS)).put("business_settings", bs);
        JSONArray users = new JSONArray();
        for (JSONObject u : table("users").values()) {
            users.put(pick(u, "id", "tenant_id", "name", "username", "password_hash", "pin_hash", "role", "is_active"));
        }
        JSONArray products = new JSONArray();
        Set<String> shopCats = new java.util.TreeSet<>();
        Set<String> types = new java.util.LinkedHashSet<>();
        for (JSONObject p : table("products").values()) {
            products.put(pick(p, PRODUCT_KEYS));
            types.add(p.getString("type"));
            if ("shop".equals(p.getString("type")) && str(p, "category") != null) shopCats.add(p.getString("category"));
        }
        JSONArray ingredients = new JSONArray();
        for (JSONObject r : table("product_ingredients").values()) {
            ingredients.put(pick(r, "product_id", "ingredient_id", "units", "valid_to"));
        }
        JSONArray customers = new JSONArray();
        for (JSONObject c : table("customers").values()) customers.put(pick(c, CUSTOMER_KEYS));
        return out.put("users", users).put("products", products).put("product_types", new JSONArray(types))
                .put("shop_categories", new JSONArray(shopCats)).put("tab_waiters", roster("waiters"))
                .put("tab_washers", roster("washers")).put("product_ingredients", ingredients)
                .put("customers", customers);
    }

    JSONArray roster(String name) {
        JSONArray a = new JSONArray();
        for (JSONObject r : table(name).values()) a.put(pick(r, "id", "name"));
        return a;
    }

    // ── pushes ──────────────────────────────────────────────────────────

    /** Columns accepted per pushed table (SyncManager's COLUMNS). */
    static final Map<String, String[]> COLUMNS = Map.of(
            "customers", new String[] {"name", "phone", "table_number", "notes"},
            "tabs", new String[] {"source", "requested_payment_mode", "customer_id", "table_number", "waiter_id",
                    "status", "opened_at", "closed_at", "is_takeaway", "rider_cost", "credit_due_at",
                    "credit_settled_at", "notes", "receipt_token", "complimentary_reason", "complimentary_by",
                    "discount_type", "discount_value", "discount_reason", "discount_by", "tagged_waiter_id",
                    "tagged_washer_id"},
            "order_items", new String[] {"tab_id", "idempotency_key", "product_id", "performed_by",
                    "product_name_snapshot", "qty", "unit_price_snapshot", "cost_price_snapshot", "is_bucket",
                    "is_exchange", "bucket_size_snapshot", "packaging_cost_snapshot", "line_total",
                    "kitchen_status", "service_slot_label", "service_returned_at", "created_at"},
            "payments", new String[] {"tab_id", "amount", "mode", "reference", "paid_at", "recorded_by", "rider_id"},
            "sauna_tickets", new String[] {"order_item_id", "code", "pin", "expires_at"},
            "daily_stock", new String[] {"product_id", "stock_date", "qty_entered", "qty_base_units", "recorded_by",
                    "notes", "entry_type", "unit_cost", "total_cost"});

    static final Map<String, String[]> REQUIRED = Map.of(
            "customers", new String[] {},
            "tabs", new String[] {"opened_at", "status"},
            "order_items", new String[] {"tab_id", "product_id", "product_name_snapshot", "qty", "unit_price_snapshot", "line_total", "created_at"},
            "payments", new String[] {"amount", "mode", "paid_at", "recorded_by"},
            "sauna_tickets", new String[] {"order_item_id", "code", "pin", "expires_at"},
            "daily_stock", new String[] {"product_id", "stock_date", "qty_base_units"});

    JSONObject importRow(JSONObject b) {
        String t = b.optString("table");
        String[] cols = COLUMNS.get(t);
        if (cols == null) throw new Refusal("Unknown table \"" + t + "\".");
        JSONObject row = new JSONObject().put("tenant_id", tenantId).put("local_ref", b.getString("local_ref"));
        for (String c : cols) if (b.has(c) && !b.isNull(c)) row.put(c, b.get(c));
        for (String c : REQUIRED.get(t)) if (!row.has(c)) throw new Refusal("Missing " + c + " for " + t + ".");
        switch (t) {
            case "customers":
                if (str(row, "name") == null && str(row, "phone") == null && str(row, "table_number") == null) {
                    throw new Refusal("A customer needs a name, phone or table.");
                }
                row.put("created_at", now());
                break;
            case "tabs":
                if (id(row, "customer_id") != null && get("customers", row.getLong("customer_id")) == null) {
                    throw new Refusal("Customer #" + row.getLong("customer_id") + " is not on the hub.");
                }
                row.put("source", row.optString("source", "staff"));
                row.put("is_takeaway", flag(row, "is_takeaway") ? 1 : 0).put("rider_cost", num(row, "rider_cost"));
                break;
            case "order_items":
                tabOrRefuse(row.getLong("tab_id"));
                productOrRefuse(row.getLong("product_id"));
                row.put("is_bucket", flag(row, "is_bucket") ? 1 : 0).put("is_exchange", flag(row, "is_exchange") ? 1 : 0)
                        .put("packaging_cost_snapshot", num(row, "packaging_cost_snapshot"))
                        .put("kitchen_status", row.optString("kitchen_status", "pending"));
                break;
            case "payments":
                if (id(row, "tab_id") != null) tabOrRefuse(row.getLong("tab_id"));
                break;
            case "sauna_tickets":
                if (get("order_items", row.getLong("order_item_id")) == null) {
                    throw new Refusal(404, "error", "Order item #" + row.getLong("order_item_id") + " is not on the hub.");
                }
                row.put("created_at", now());
                break;
            case "daily_stock":
                productOrRefuse(row.getLong("product_id"));
                row.put("entry_type", row.optString("entry_type", "opening")).put("created_at", now());
                break;
        }
        long cloudId = insert(t, row);
        if (t.equals("tabs")) recalc(row);
        if (t.equals("order_items")) recalc(get("tabs", row.getLong("tab_id")));
        if (t.equals("payments") && id(row, "tab_id") != null) settleIfPaid(get("tabs", row.getLong("tab_id")), row.getString("paid_at"));
        return ok().put("cloud_id", cloudId);
    }

    /** A closed tab on credit is settled once its payments cover the total. */
    void settleIfPaid(JSONObject tab, String at) {
        if ("closed".equals(str(tab, "status")) && str(tab, "credit_due_at") != null && str(tab, "credit_settled_at") == null
                && round2(num(tab, "total_amount") - paid(tab.getLong("id"))) <= 0.01) {
            tab.put("credit_settled_at", at);
        }
    }

    JSONObject productOrRefuse(long id) {
        JSONObject p = get("products", id);
        if (p == null) throw new Refusal(404, "error", "Product #" + id + " is not on the hub.");
        return p;
    }

    JSONObject saveProduct(JSONObject b) {
        String name = b.optString("name", "").trim(), type = b.optString("type", "").trim();
        if (name.isEmpty() || type.isEmpty()) throw new Refusal("A product needs a name and a type.");
        if (num(b, "price") < 0) throw new Refusal("The price can't be negative.");
        long pid = b.optLong("product_id", 0);
        JSONObject p = pid > 0 ? productOrRefuse(pid) : new JSONObject().put("tenant_id", tenantId)
                .put("packaging_cost", 0).put("is_bucket_eligible", 0).put("is_refillable", 0).put("is_ingredient", 0);
        String barcode = b.has("barcode") ? b.optString("barcode", "").trim() : str(p, "barcode");
        if (barcode != null && !barcode.isEmpty()) {
            for (JSONObject o : table("products").values()) {
                if (o != p && barcode.equals(str(o, "barcode"))) throw new Refusal("Barcode " + barcode + " is already on " + o.getString("name") + ".");
            }
        }
        String cost = b.optString("cost_price", "");
        p.put("name", name).put("type", type)
                .put("category", nul(b.optString("category", "").isEmpty() ? null : b.getString("category")))
                .put("base_unit", nul(b.optString("base_unit", "").isEmpty() ? null : b.getString("base_unit")))
                .put("price", num(b, "price")).put("cost_price", cost.isEmpty() ? JSONObject.NULL : Double.parseDouble(cost))
                .put("track_stock", flag(b, "track_stock") ? 1 : 0).put("is_active", flag(b, "is_active") ? 1 : 0)
                .put("barcode", nul(barcode == null || barcode.isEmpty() ? null : barcode));
        if (pid <= 0) insert("products", p);
        return ok().put("product", pick(p, PRODUCT_KEYS));
    }

    JSONObject productPhoto(JSONObject b) {
        JSONObject p = productOrRefuse(b.getLong("product_id"));
        byte[] bytes;
        try { bytes = Base64.getDecoder().decode(b.getString("image_base64")); }
        catch (IllegalArgumentException e) { throw new Refusal("The photo is not valid base64."); }
        if (bytes.length == 0) throw new Refusal("The photo is empty.");
        String file = "product_" + p.getLong("id") + "_" + token(4) + ".jpg";
        images.put(file, bytes);
        p.put("image_url", "images/" + file);
        return ok().put("image_url", "images/" + file);
    }

    JSONObject tabUpdate(JSONObject b) {
        JSONObject tab = tabOrRefuse(b.getLong("tab_id"));
        tab.put("status", b.getString("status"));
        for (String k : new String[] {"closed_at", "credit_due_at", "credit_settled_at"}) tab.put(k, nul(str(b, k)));
        if (b.has("complimentary_reason")) {
            tab.put("complimentary_reason", b.getString("complimentary_reason")).put("complimentary_by", nul(id(b, "complimentary_by")));
        }
        // The update carries the tab's discount as it was at the close: none sent means none.
        for (String k : new String[] {"discount_type", "discount_value", "discount_reason"}) tab.put(k, nul(b.opt(k)));
        tab.put("discount_by", nul(id(b, "discount_by")));
        if (b.has("tagged_waiter_id")) tab.put("tagged_waiter_id", nul(id(b, "tagged_waiter_id")));
        if (b.has("tagged_washer_id")) tab.put("tagged_washer_id", nul(id(b, "tagged_washer_id")));
        recalc(tab);
        return ok();
    }

    JSONObject tabDelete(JSONObject b) {
        long tabId = b.getLong("tab_id");
        JSONObject tab = get("tabs", tabId);
        if (tab == null) return ok();   // already gone
        boolean force = flag(b, "force");
        if (!force && (!itemsOf(tabId).isEmpty() || !paymentsOf(tabId).isEmpty())) {
            throw new Refusal("Tab #" + tabId + " has items or payments - it can only be removed with a reason.");
        }
        if (force && b.optString("reason", "").trim().isEmpty()) throw new Refusal("Give a reason for removing tab #" + tabId + ".");
        for (JSONObject it : itemsOf(tabId)) deleteItem(it);
        table("payments").values().removeIf(p -> id(p, "tab_id") != null && p.getLong("tab_id") == tabId);
        table("tabs").remove(tabId);
        return ok();
    }

    JSONObject customerUpdate(JSONObject b) {
        JSONObject c = get("customers", b.getLong("customer_id"));
        if (c == null) throw new Refusal(404, "error", "Customer #" + b.getLong("customer_id") + " is not on the hub.");
        for (String k : new String[] {"name", "phone", "table_number", "notes"}) {
            String v = b.optString(k, "").trim();
            c.put(k, nul(v.isEmpty() ? null : v));
        }
        return ok();
    }

    /** The ticket a scanned code or 4-digit PIN stands for (newest for a PIN), or null. */
    JSONObject findTicket(String codeOrPin) {
        String col = codeOrPin.matches("\\d{4}") ? "pin" : "code";
        JSONObject found = null;
        for (JSONObject s : table("sauna_tickets").values()) if (codeOrPin.equalsIgnoreCase(s.optString(col))) found = s;
        return found;
    }

    JSONObject saunaCheckin(JSONObject b) {
        String code = b.optString("scanned_code", "").trim();
        JSONObject ticket = findTicket(code);
        if (ticket == null) throw new Refusal(404, "reason", "No sauna ticket has the code " + code + ".");
        String at = b.optString("scanned_at", now());
        for (JSONObject s : table("sauna_scans").values()) {
            if (s.getLong("ticket_id") == ticket.getLong("id")) {
                throw new Refusal(409, "reason", "Ticket " + ticket.getString("pin") + " was already used at " + s.getString("redeemed_at") + ".");
            }
        }
        if (at.compareTo(ticket.getString("expires_at")) > 0) {
            throw new Refusal(409, "reason", "Ticket " + ticket.getString("pin") + " expired at " + ticket.getString("expires_at") + ".");
        }
        insert("sauna_scans", new JSONObject().put("ticket_id", ticket.getLong("id")).put("scanned_code", code)
                .put("redeemed_at", at).put("towel", flag(b, "towel_issued") ? 1 : 0)
                .put("slippers", flag(b, "slippers_issued") ? 1 : 0).put("wrapper", flag(b, "wrapper_issued") ? 1 : 0)
                .put("scanned_by", nul(id(b, "scanned_by"))));
        return ok();
    }

    /** "3 x 50,000, 2 x 1,000" from denomination counts, largest first. */
    static String countsLabel(JSONObject counts) {
        if (counts == null || counts.isEmpty()) return "Total only";
        TreeMap<Long, Long> byDenom = new TreeMap<>(java.util.Comparator.reverseOrder());
        for (String k : counts.keySet()) byDenom.put(Long.parseLong(k), counts.getLong(k));
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Long, Long> e : byDenom.entrySet()) {
            if (e.getValue() == 0) continue;
            if (sb.length() > 0) sb.append(", ");
            sb.append(e.getValue()).append(" x ").append(String.format(Locale.US, "%,d", e.getKey()));
        }
        return sb.length() > 0 ? sb.toString() : "Total only";
    }

    static double countsTotal(JSONObject counts) {
        double t = 0;
        for (String k : counts.keySet()) t += Double.parseDouble(k) * counts.getDouble(k);
        return t;
    }

    JSONObject cashHandover(JSONObject b) {
        JSONObject counts = b.optJSONObject("counts");
        double total = flag(b, "total_only") ? num(b, "total") : countsTotal(counts == null ? new JSONObject() : counts);
        if (total <= 0) throw new Refusal("A handover needs an amount.");
        insert("cash_handovers", pick(b, "handed_by", "purpose", "handed_to", "notes", "handed_over_at")
                .put("counts", counts == null ? new JSONObject() : counts).put("total", total));
        return ok();
    }

    JSONObject tillCount(JSONObject b) {
        long user = b.getLong("user_id");
        String day = b.getString("count_date");
        double counted = flag(b, "total_only") ? num(b, "total") : countsTotal(b.optJSONObject("counts"));
        // Expected = the float plus the user's cash for the day less what they handed over.
        JSONObject sales = reports.cashier(day, day, user);
        double expected = num(b, "float") + sales.getDouble("cash_expected");
        insert("till_counts", new JSONObject().put("user_id", user).put("count_date", day).put("float", num(b, "float"))
                .put("counts", nul(b.optJSONObject("counts"))).put("counted", counted).put("expected", expected)
                .put("variance", counted - expected).put("reason", nul(str(b, "reason")))
                .put("counted_at", b.optString("counted_at", now())));
        return ok().put("expected", expected).put("variance", counted - expected);
    }

    JSONObject tabReopen(JSONObject b) {
        JSONObject approver = null;
        for (JSONObject u : table("users").values()) {
            if (u.getString("username").equalsIgnoreCase(b.optString("approver_username", "").trim()) && flag(u, "is_active")) approver = u;
        }
        String pw = b.optString("approver_password", "");
        boolean good;
        try { good = approver != null && BCrypt.checkpw(pw, approver.getString("password_hash").replaceFirst("^\\$2y\\$", "\\$2a\\$")); }
        catch (IllegalArgumentException e) { good = false; }
        if (!good) throw new Refusal(403, "error", "Wrong approver username or password.");
        String role = approver.getString("role");
        if (!"supervisor".equals(role) && !"manager".equals(role)) throw new Refusal(403, "error", "Only a supervisor or manager can approve a reversal.");
        if (b.optString("reason", "").trim().isEmpty()) throw new Refusal("Give a reason for the reversal.");
        JSONObject tab = tabOrRefuse(b.getLong("tab_id"));
        if (!"closed".equals(str(tab, "status"))) throw new Refusal("Tab #" + tab.getLong("id") + " is not closed.");
        for (String k : new String[] {"closed_at", "credit_due_at", "credit_settled_at", "complimentary_reason", "complimentary_by"}) tab.put(k, JSONObject.NULL);
        tab.put("status", "open").put("reopened_by", approver.getLong("id")).put("reopen_reason", b.getString("reason"));
        // The money taken at the close is cancelled; cash advances stay on the tab.
        table("payments").values().removeIf(p -> id(p, "tab_id") != null && p.getLong("tab_id") == tab.getLong("id") && num(p, "amount") > 0);
        return ok();
    }

    JSONObject cashAdvance(JSONObject b) {
        JSONObject p = get("payments", b.getLong("payment_id"));
        if (p == null || num(p, "amount") >= 0) throw new Refusal(404, "error", "Payment #" + b.getLong("payment_id") + " is not a cash advance on the hub.");
        JSONObject tab = id(p, "tab_id") == null ? null : get("tabs", p.getLong("tab_id"));
        if (tab != null && !"open".equals(str(tab, "status"))) throw new Refusal("The tab is closed - reverse the sale first.");
        if ("remove".equals(b.optString("action"))) {
            table("payments").remove(p.getLong("id"));
        } else {
            if (num(b, "amount") <= 0) throw new Refusal("Enter the new amount.");
            String ref = "Cash advance - " + b.optString("reason", "");
            p.put("amount", -Math.abs(num(b, "amount"))).put("reference", ref.length() > 100 ? ref.substring(0, 100) : ref);
        }
        return ok();
    }

    /** A credit payment; the same client_ref again is answered with the first reply, marked duplicate. */
    JSONObject credit(JSONObject b) {
        String key = tenantId + "|credit:" + b.optString("client_ref");
        if (!b.optString("client_ref").isEmpty() && replied.containsKey(key)) {
            return new JSONObject(replied.get(key)).put("duplicate", true);
        }
        JSONObject tab = tabOrRefuse(b.getLong("tab_id"));
        double amount = num(b, "amount");
        if (amount <= 0) throw new Refusal("Enter an amount.");
        if (!"closed".equals(str(tab, "status"))) throw new Refusal("Tab #" + tab.getLong("id") + " is still open - close it instead.");
        double owed = round2(num(tab, "total_amount") - paid(tab.getLong("id")));
        if (owed <= 0.01) throw new Refusal("Tab #" + tab.getLong("id") + " is already paid.");
        if ("account".equals(b.optString("mode")) && id(tab, "customer_id") != null
                && accountBalance(tab.getLong("customer_id")) + 0.004 < amount) {
            throw new Refusal("Not enough money on the customer's account.");
        }
        String at = now();
        long pid = insert("payments", new JSONObject().put("tenant_id", tenantId).put("tab_id", tab.getLong("id"))
                .put("amount", amount).put("mode", b.optString("mode", "cash"))
                .put("reference", nul(b.optString("reference", "").isEmpty() ? null : b.getString("reference")))
                .put("paid_at", at).put("recorded_by", b.optLong("performed_by", 0)));
        settleIfPaid(tab, at);
        JSONObject r = ok().put("payment_id", pid).put("balance", Math.max(0, round2(owed - amount))).put("duplicate", false);
        if (!b.optString("client_ref").isEmpty()) replied.put(key, r.toString());
        return r;
    }

    // ── live tabs ───────────────────────────────────────────────────────

    static final String[] TAB_KEYS = {"id", "status", "receipt_token", "source", "customer_id", "table_number",
            "waiter_id", "opened_at", "is_takeaway", "rider_cost", "notes", "tagged_waiter_id", "tagged_washer_id",
            "discount_type", "discount_value", "discount_reason", "closed_at", "credit_due_at", "credit_settled_at",
            "complimentary_reason", "subtotal", "packaging_total", "discount_amount", "total_amount"};
    static final String[] ITEM_KEYS = {"id", "qty", "line_total", "kitchen_status", "service_returned_at",
            "idempotency_key", "product_id", "performed_by", "product_name_snapshot", "unit_price_snapshot",
            "cost_price_snapshot", "is_bucket", "is_exchange", "bucket_size_snapshot", "packaging_cost_snapshot",
            "service_slot_label", "created_at"};
    static final String[] PAYMENT_KEYS = {"id", "amount", "mode", "reference", "paid_at", "recorded_by", "rider_id"};

    /** Every open tab, plus each known id with its status; known ids no longer here are "missing". */
    JSONObject tabsSync(JSONObject b) {
        Set<Long> known = new java.util.LinkedHashSet<>();
        JSONArray k = b.optJSONArray("known");
        for (int i = 0; k != null && i < k.length(); i++) known.add(k.getLong(i));
        JSONArray tabs = new JSONArray(), missing = new JSONArray();
        for (JSONObject t : table("tabs").values()) {
            if ("open".equals(str(t, "status")) || known.contains(t.getLong("id"))) tabs.put(fullTab(t));
        }
        for (long id : known) if (get("tabs", id) == null) missing.put(id);
        int pending = rows("tabs", r -> "online".equals(str(r, "source")) && "pending".equals(str(r, "status"))).size();
        return ok().put("tabs", tabs).put("missing", missing).put("pending_online_orders", pending);
    }

    JSONObject fullTab(JSONObject t) {
        JSONObject o = pick(t, TAB_KEYS);
        JSONArray items = new JSONArray(), pays = new JSONArray();
        for (JSONObject it : itemsOf(t.getLong("id"))) items.put(pick(it, ITEM_KEYS));
        for (JSONObject p : paymentsOf(t.getLong("id"))) pays.put(pick(p, PAYMENT_KEYS));
        return o.put("items", items).put("payments", pays);
    }

    // ── online orders ──────────────────────────────────────────────────

    JSONObject orderRequests() {
        JSONArray orders = new JSONArray();
        for (JSONObject t : rows("tabs", r -> "online".equals(str(r, "source")) && "pending".equals(str(r, "status")))) {
            JSONArray items = new JSONArray();
            for (JSONObject it : itemsOf(t.getLong("id"))) items.put(new JSONObject().put("qty", num(it, "qty")).put("name", it.getString("product_name_snapshot")));
            orders.put(new JSONObject().put("tab_id", t.getLong("id")).put("customer_name", nul(str(t, "online_customer_name")))
                    .put("customer_phone", nul(str(t, "online_customer_phone"))).put("fulfillment", t.getString("fulfillment"))
                    .put("items", items).put("notes", nul(str(t, "notes"))).put("map_url", nul(str(t, "map_url")))
                    .put("distance_km", nul(t.opt("distance_km"))).put("total", num(t, "total_amount"))
                    .put("pay_mode", nul(str(t, "requested_payment_mode"))).put("ordered_at", t.getString("opened_at")));
        }
        return ok().put("orders", orders);
    }

    JSONObject claimOrder(JSONObject b) {
        if (!"claim".equals(b.optString("action"))) throw new Refusal("Unknown action \"" + b.optString("action") + "\".");
        JSONObject t = get("tabs", b.optLong("tab_id"));
        if (t == null || !"online".equals(str(t, "source"))) throw new Refusal(404, "error", "Order #" + b.optLong("tab_id") + " is not on the hub.");
        if (!"pending".equals(str(t, "status"))) throw new Refusal(409, "error", "Order #" + t.getLong("id") + " was already claimed.");
        t.put("status", "open").put("waiter_id", b.getLong("performed_by")).put("claimed_at", now());
        return ok().put("tab_id", t.getLong("id"));
    }

    // ── customer accounts ──────────────────────────────────────────────

    double accountBalance(long customerId) {
        double bal = 0;
        for (JSONObject d : table("account_deposits").values()) if (d.getLong("customer_id") == customerId) bal += num(d, "amount");
        for (JSONObject p : table("payments").values()) {
            if (!"account".equals(str(p, "mode")) || id(p, "tab_id") == null) continue;
            JSONObject tab = get("tabs", p.getLong("tab_id"));
            if (tab != null && id(tab, "customer_id") != null && tab.getLong("customer_id") == customerId) bal -= num(p, "amount");
        }
        return round2(bal);
    }

    JSONObject accounts() {
        Set<Long> withActivity = new java.util.TreeSet<>();
        for (JSONObject d : table("account_deposits").values()) withActivity.add(d.getLong("customer_id"));
        for (JSONObject p : table("payments").values()) {
            JSONObject tab = "account".equals(str(p, "mode")) && id(p, "tab_id") != null ? get("tabs", p.getLong("tab_id")) : null;
            if (tab != null && id(tab, "customer_id") != null) withActivity.add(tab.getLong("customer_id"));
        }
        JSONArray list = new JSONArray();
        for (long cid : withActivity) {
            JSONObject c = get("customers", cid);
            if (c == null) continue;
            list.put(new JSONObject().put("customer_id", cid).put("name", nul(str(c, "name"))).put("phone", nul(str(c, "phone")))
                    .put("balance", accountBalance(cid)));
        }
        return ok().put("accounts", list);
    }

    JSONObject deposit(JSONObject b) {
        if (!"deposit".equals(b.optString("action"))) throw new Refusal("Unknown action \"" + b.optString("action") + "\".");
        String key = tenantId + "|deposit:" + b.optString("client_ref");
        if (!b.optString("client_ref").isEmpty() && replied.containsKey(key)) {
            return new JSONObject(replied.get(key)).put("duplicate", true);
        }
        long cid = b.getLong("customer_id");
        if (get("customers", cid) == null) throw new Refusal(404, "error", "Customer #" + cid + " is not on the hub.");
        if (num(b, "amount") <= 0) throw new Refusal("Enter an amount.");
        insert("account_deposits", pick(b, "customer_id", "amount", "mode", "reference", "performed_by", "client_ref").put("deposited_at", now()));
        JSONObject r = ok().put("balance", accountBalance(cid)).put("duplicate", false);
        if (!b.optString("client_ref").isEmpty()) replied.put(key, r.toString());
        return r;
    }

    // ── activity log ───────────────────────────────────────────────────

    JSONObject activity(JSONObject b) {
        JSONArray events = b.optJSONArray("events");
        JSONArray accepted = new JSONArray();
        for (int i = 0; events != null && i < events.length(); i++) {
            JSONObject e = events.getJSONObject(i);
            String ref = e.optString("local_ref", "");
            if (ref.isEmpty() || e.optString("action", "").isEmpty()) continue;
            if (replied.putIfAbsent(tenantId + "|" + ref, "{\"ok\":true}") == null) {
                insert("activity_events", e.put("device", b.optString("device", "")));
            }
            accepted.put(ref);
        }
        return ok().put("accepted", accepted);
    }

    // ── rooms ───────────────────────────────────────────────────────────

    JSONObject activeStay(long roomId) {
        for (JSONObject s : table("stays").values()) if (s.getLong("room_id") == roomId && "in".equals(s.getString("status"))) return s;
        return null;
    }

    JSONObject rooms() {
        JSONArray rooms = new JSONArray();
        for (JSONObject r : table("rooms").values()) {
            JSONObject stay = activeStay(r.getLong("id"));
            rooms.put(new JSONObject().put("id", r.getLong("id")).put("name", r.getString("name")).put("rate", num(r, "rate"))
                    .put("status", stay == null ? "free" : "occupied").put("guest", nul(stay == null ? null : stay.getString("guest")))
                    .put("check_in", nul(stay == null ? null : stay.getString("check_in")))
                    .put("check_out", nul(stay == null ? null : stay.getString("check_out"))));
        }
        JSONArray stays = new JSONArray();
        for (JSONObject s : table("stays").values()) stays.put(s);
        return ok().put("rooms", rooms).put("stays", stays);
    }

    JSONObject roomOrRefuse(JSONObject b) {
        JSONObject r = get("rooms", b.optLong("room_id"));
        if (r == null) throw new Refusal(404, "error", "Room #" + b.optLong("room_id") + " is not on the hub.");
        return r;
    }

    JSONObject roomsPost(JSONObject b) {
        String action = b.optString("action");
        switch (action) {
            case "add": case "edit": {
                String name = b.optString("name", "").trim();
                if (name.isEmpty()) throw new Refusal("A room needs a name.");
                if (num(b, "rate") < 0) throw new Refusal("The rate can't be negative.");
                JSONObject r = "add".equals(action) ? new JSONObject() : roomOrRefuse(b);
                for (JSONObject o : table("rooms").values()) if (o != r && o.getString("name").equalsIgnoreCase(name)) throw new Refusal("There is already a room called " + name + ".");
                r.put("name", name).put("rate", num(b, "rate"));
                if ("add".equals(action)) insert("rooms", r);
                return ok().put("room_id", r.getLong("id"));
            }
            case "remove": {
                JSONObject r = roomOrRefuse(b);
                if (activeStay(r.getLong("id")) != null) throw new Refusal(r.getString("name") + " has a guest - check them out first.");
                table("rooms").remove(r.getLong("id"));
                return ok();
            }
            case "check_in": {
                JSONObject r = roomOrRefuse(b);
                if (activeStay(r.getLong("id")) != null) throw new Refusal(r.getString("name") + " is occupied.");
                String guest = b.optString("guest", "").trim();
                int nights = b.optInt("nights", 1);
                if (guest.isEmpty()) throw new Refusal("Enter the guest's name.");
                if (nights < 1) throw new Refusal("A stay is at least one night.");
                String in = b.optString("check_in", today());
                String out = java.time.LocalDate.parse(in).plusDays(nights).toString();
                long sid = insert("stays", new JSONObject().put("room_id", r.getLong("id")).put("room_name", r.getString("name"))
                        .put("guest", guest).put("phone", nul(str(b, "phone"))).put("check_in", in).put("check_out", out)
                        .put("nights", nights).put("rate", num(r, "rate")).put("total", nights * num(r, "rate"))
                        .put("status", "in").put("checked_in_at", now()).put("checked_out_at", JSONObject.NULL)
                        .put("performed_by", nul(id(b, "performed_by"))));
                return ok().put("stay_id", sid);
            }
            case "check_out": {
                JSONObject s = b.has("stay_id") ? get("stays", b.getLong("stay_id")) : activeStay(roomOrRefuse(b).getLong("id"));
                if (s == null || !"in".equals(s.getString("status"))) throw new Refusal("Nobody is checked in there.");
                s.put("status", "out").put("checked_out_at", now());
                return ok();
            }
            default: throw new Refusal("Unknown action \"" + action + "\".");
        }
    }

    // ── plumbing ────────────────────────────────────────────────────────

    void image(HttpExchange ex, String name) throws IOException {
        byte[] bytes = images.get(name.substring("images/".length()));
        if (bytes == null) { raw(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8)); return; }
        raw(ex, 200, name.endsWith(".png") ? "image/png" : "image/jpeg", bytes);
    }

    static void json(HttpExchange ex, int status, JSONObject o) throws IOException {
        raw(ex, status, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void raw(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), StandardCharsets.UTF_8);
            q.put(k, eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    public static void main(String[] args) throws IOException {
        List<String> plain = new ArrayList<>();
        String version = null;
        for (int i = 0; i < args.length; i++) {
            if ("--app-version".equals(args[i]) && i + 1 < args.length) version = args[++i];
            else plain.add(args[i]);
        }
        int port = plain.size() > 0 ? Integer.parseInt(plain.get(0)) : 8787;
        Path seed = Path.of(plain.size() > 1 ? plain.get(1) : "stubs/cloud/seed.json");
        CloudHub hub = new CloudHub(new JSONObject(Files.readString(seed, StandardCharsets.UTF_8)));
        if (version != null) {
            String[] v = version.split(":", 2);
            hub.appVersion.put("version_code", Integer.parseInt(v[0])).put("version_name", v.length > 1 ? v[1] : v[0]);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", hub::handle);
        server.start();
        hub.port = server.getAddress().getPort();
        System.out.println("listening on http://127.0.0.1:" + hub.port);
        System.out.flush();
    }
}
