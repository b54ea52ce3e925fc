/*
 * The reports of the cloud hub stand-in (hub_reports.php), computed from the rows CloudHub holds,
 * counted by the tenant's business day (day_cutoff). The shapes are the ones the app's screens read
 * (MySalesActivity, ClosedTabsActivity, InventoryActivity, SaunaCheckinActivity, SpaActivity,
 * ReceiptHtmlBuilder, SyncManager.reconcile) and, for the screens that were missing, the ones
 * ../shared/CLOUD.md and README.md beside the pom name.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static standin.CloudHub.flag;
import static standin.CloudHub.id;
import static standin.CloudHub.nul;
import static standin.CloudHub.num;
import static standin.CloudHub.str;

class Reports {

    private final CloudHub hub;

    Reports(CloudHub hub) { this.hub = hub; }

    JSONObject report(Map<String, String> q) {
        String name = q.getOrDefault("report", "");
        String from = q.get("from"), to = q.get("to");
        if (from == null) from = to != null ? to : hub.today();
        if (to == null) to = from;
        Long staff = q.containsKey("performed_by") && !q.get("performed_by").isEmpty() ? Long.parseLong(q.get("performed_by")) : null;
        switch (name) {
            case "cashier": return cashier(from, to, staff);
            case "closed_tabs": return closedTabs(from, to);
            case "unpaid": return unpaid();
            case "inventory": return inventory();
            case "stock": return stock(from, to);
            case "sauna_checkpoint": return saunaCheckpoint();
            case "spa_sessions": return spaSessions(from, to, staff);
            case "sauna_ticket": return saunaTicket(q.getOrDefault("lookup", "").trim());
            case "tab_detail": return tabDetail(Long.parseLong(q.getOrDefault("tab_id", "0")));
            case "reconcile": return reconcile(q.getOrDefault("table", ""), q.getOrDefault("ids", ""));
            case "sales": return sales(from, to);
            case "profit": return profit(from, to);
            case "trial_balance": return trialBalance(from, to);
            case "period": return period(from, to);
            default: throw new CloudHub.Refusal("unknown report: " + name);
        }
    }

    // ── shared pieces ──────────────────────────────────────────────────

    boolean in(String ts, String from, String to) {
        String d = hub.bday(ts);
        return d != null && d.compareTo(from) >= 0 && d.compareTo(to) <= 0;
    }

    /** Tabs closed in the range by the business day of closed_at. */
    List<JSONObject> closedIn(String from, String to) {
        return hub.rows("tabs", t -> "closed".equals(str(t, "status")) && in(str(t, "closed_at"), from, to));
    }

    static boolean comp(JSONObject tab) { return str(tab, "complimentary_reason") != null; }

    String userName(Long id) {
        JSONObject u = id == null ? null : hub.get("users", id);
        return u == null ? null : u.getString("name");
    }

    static String modeLabel(String mode) {
        switch (mode == null ? "" : mode) {
            case "cash": return "Cash";
            case "momo": return "MTN MoMo";
            case "airtel": return "Airtel Money";
            case "mpesa": return "M-Pesa";
            case "card": return "Card";
            case "account": return "Customer account";
            default: return mode;
        }
    }

    /** Units of stock one order line takes out: buckets count their size. */
    static double units(JSONObject item) {
        return num(item, "qty") * (flag(item, "is_bucket") && id(item, "bucket_size_snapshot") != null
                ? num(item, "bucket_size_snapshot") : 1);
    }

    /** Order lines that took stock: every line on a tab that is not a still-unclaimed online order. */
    List<JSONObject> soldLines() {
        return hub.rows("order_items", it -> {
            JSONObject t = hub.get("tabs", it.getLong("tab_id"));
            return t != null && !"pending".equals(str(t, "status"));
        });
    }

    static void add(Map<String, double[]> m, String key, double... v) {
        double[] a = m.computeIfAbsent(key, k -> new double[v.length]);
        for (int i = 0; i < v.length; i++) a[i] += v[i];
    }

    // ── cashier day (MySalesActivity) ──────────────────────────────────

    JSONObject cashier(String from, String to, Long staff) {
        boolean all = staff == null || staff == 0;
        Map<String, double[]> modes = new LinkedHashMap<>();
        Map<Long, double[]> byStaff = new LinkedHashMap<>();
        double collected = 0, cash = 0;
        for (JSONObject p : hub.table("payments").values()) {
            if ("account".equals(str(p, "mode")) || !in(str(p, "paid_at"), from, to)) continue;
            long by = p.optLong("recorded_by", 0);
            boolean isCash = "cash".equals(str(p, "mode"));
            byStaff.computeIfAbsent(by, k -> new double[2]);
            byStaff.get(by)[0] += num(p, "amount");
            if (isCash) byStaff.get(by)[1] += num(p, "amount");
            if (!all && by != staff) continue;
            add(modes, str(p, "mode"), 1, num(p, "amount"));
            collected += num(p, "amount");
            if (isCash) cash += num(p, "amount");
        }
        JSONArray byMode = new JSONArray();
        modes.entrySet().stream().sorted((a, b) -> Double.compare(b.getValue()[1], a.getValue()[1])).forEach(e ->
                byMode.put(new JSONObject().put("mode", e.getKey()).put("label", modeLabel(e.getKey()))
                        .put("count", (int) e.getValue()[0]).put("total", e.getValue()[1])));

        JSONObject handed = new JSONObject().put("banking", 0).put("safekeeping", 0);
        JSONArray handovers = new JSONArray();
        double handedTotal = 0;
        for (JSONObject h : hub.table("cash_handovers").values()) {
            if (!in(str(h, "handed_over_at"), from, to) || (!all && h.optLong("handed_by", 0) != staff)) continue;
            handed.put(h.getString("purpose"), handed.optDouble(h.getString("purpose"), 0) + num(h, "total"));
            handedTotal += num(h, "total");
            handovers.put(new JSONObject().put("purpose", h.getString("purpose")).put("total", num(h, "total"))
                    .put("handed_to", nul(str(h, "handed_to"))).put("notes", nul(str(h, "notes")))
                    .put("count", CloudHub.countsLabel(h.optJSONObject("counts"))).put("at", str(h, "handed_over_at"))
                    .put("by", nul(userName(id(h, "handed_by")))));
        }

        int tabs = 0;
        double tabsTotal = 0, credit = 0;
        Map<String, double[]> items = new LinkedHashMap<>();
        JSONArray compTabs = new JSONArray();
        double compValue = 0, compCost = 0;
        boolean costKnown = true;
        for (JSONObject t : closedIn(from, to)) {
            if (!all && t.optLong("waiter_id", 0) != staff) continue;
            List<JSONObject> lines = hub.itemsOf(t.getLong("id"));
            if (comp(t)) {
                double cost = 0;
                StringBuilder names = new StringBuilder();
                for (JSONObject it : lines) {
                    if (!it.has("cost_price_snapshot") || it.isNull("cost_price_snapshot")) costKnown = false;
                    cost += it.optDouble("cost_price_snapshot", 0) * num(it, "qty");
                    if (names.length() > 0) names.append(", ");
                    names.append(qty(num(it, "qty"))).append(" x ").append(it.getString("product_name_snapshot"));
                }
                compTabs.put(new JSONObject().put("id", t.getLong("id")).put("value", num(t, "total_amount"))
                        .put("reason", t.getString("complimentary_reason")).put("cost", cost).put("items", names.toString())
                        .put("approved_by", nul(userName(id(t, "complimentary_by")))));
                compValue += num(t, "total_amount");
                compCost += cost;
                continue;
            }
            tabs++;
            tabsTotal += num(t, "total_amount");
            credit += Math.max(0, num(t, "total_amount") - hub.paid(t.getLong("id")));
            for (JSONObject it : lines) add(items, it.getString("product_name_snapshot"), num(it, "qty"), num(it, "line_total"));
        }
        JSONArray itemList = new JSONArray();
        items.entrySet().stream().sorted((a, b) -> Double.compare(b.getValue()[1], a.getValue()[1])).forEach(e ->
                itemList.put(new JSONObject().put("name", e.getKey()).put("qty", e.getValue()[0]).put("amount", e.getValue()[1])));

        int open = hub.rows("tabs", t -> "open".equals(str(t, "status")) && (all || t.optLong("waiter_id", 0) == staff)).size();

        JSONArray counts = new JSONArray();
        for (JSONObject c : hub.table("till_counts").values()) {
            String d = c.getString("count_date");
            if (d.compareTo(from) < 0 || d.compareTo(to) > 0 || (!all && c.getLong("user_id") != staff)) continue;
            counts.put(new JSONObject().put("counted_at", c.getString("counted_at")).put("counted", num(c, "counted"))
                    .put("expected", num(c, "expected")).put("variance", num(c, "variance"))
                    .put("reason", nul(str(c, "reason"))).put("user_name", nul(userName(c.getLong("user_id")))));
        }

        JSONObject out = CloudHub.ok().put("date", from).put("from", from).put("to", to).put("by_mode", byMode)
                .put("collected", collected).put("cash_collected", cash).put("handed_over", handed)
                .put("handovers", handovers).put("cash_expected", cash - handedTotal).put("tabs_closed", tabs)
                .put("tabs_total", tabsTotal).put("credit_given", credit).put("open_tabs", open).put("items", itemList)
                .put("till_counts", counts)
                .put("complimentary", new JSONObject().put("count", compTabs.length()).put("value", compValue)
                        .put("cost", compCost).put("cost_known", costKnown).put("tabs", compTabs));
        if (all) {
            JSONArray staffList = new JSONArray();
            for (Map.Entry<Long, double[]> e : byStaff.entrySet()) {
                String n = userName(e.getKey());
                staffList.put(new JSONObject().put("id", e.getKey()).put("name", n != null ? n : "Staff #" + e.getKey())
                        .put("collected", e.getValue()[0]).put("cash", e.getValue()[1]));
            }
            out.put("by_staff", staffList);
        }
        return out;
    }

    static String qty(double q) { return q == Math.rint(q) ? String.valueOf((long) q) : String.valueOf(q); }

    // ── receipts and credit (ClosedTabsActivity) ───────────────────────

    String customerName(JSONObject tab) {
        JSONObject c = id(tab, "customer_id") == null ? null : hub.get("customers", tab.getLong("customer_id"));
        if (c == null) return str(tab, "online_customer_name");
        return str(c, "name") != null ? str(c, "name") : str(c, "phone");
    }

    JSONObject closedTabs(String from, String to) {
        JSONArray list = new JSONArray();
        List<JSONObject> tabs = closedIn(from, to);
        tabs.sort(Comparator.comparing((JSONObject t) -> t.getString("closed_at")).reversed());
        for (JSONObject t : tabs) {
            // Receipts list a bill only when it is settled or on the house, as the app's own list does.
            if (!comp(t) && CloudHub.round2(num(t, "total_amount") - hub.paid(t.getLong("id"))) > 0.01) continue;
            list.put(CloudHub.pick(t, "id", "table_number", "closed_at", "total_amount", "complimentary_reason")
                    .put("customer", nul(customerName(t))).put("paid", hub.paid(t.getLong("id"))));
        }
        return CloudHub.ok().put("from", from).put("to", to).put("tabs", list);
    }

    JSONObject unpaid() {
        int overdueAfter = hub.tenant.optInt("credit_days", 7);
        LocalDate today = LocalDate.parse(hub.today());
        JSONArray bills = new JSONArray();
        List<JSONObject> tabs = hub.rows("tabs", t -> "closed".equals(str(t, "status")) && !comp(t) && num(t, "total_amount") > 0);
        tabs.sort(Comparator.comparing((JSONObject t) -> t.getString("closed_at")));
        for (JSONObject t : tabs) {
            double balance = CloudHub.round2(num(t, "total_amount") - hub.paid(t.getLong("id")));
            if (balance <= 0.01) continue;
            long days = ChronoUnit.DAYS.between(LocalDate.parse(hub.bday(t.getString("closed_at"))), today);
            bills.put(new JSONObject().put("tab_id", t.getLong("id")).put("customer", nul(customerName(t)))
                    .put("table", nul(str(t, "table_number"))).put("closed_at", t.getString("closed_at"))
                    .put("days", days).put("overdue", days > overdueAfter).put("balance", balance));
        }
        return CloudHub.ok().put("bills", bills);
    }

    // ── stock (InventoryActivity, the Stock screen) ────────────────────

    /** Per business day: {added, sold} for one product, plus counts by day. */
    class Ledger {
        final java.util.TreeMap<String, double[]> days = new java.util.TreeMap<>();
        final java.util.TreeMap<String, JSONObject> counts = new java.util.TreeMap<>();

        double[] day(String d) { return days.computeIfAbsent(d, k -> new double[2]); }

        /** Balance at the end of each day before {@code until}: a count sets it, as counted. */
        double balanceBefore(String until) {
            Set<String> all = new java.util.TreeSet<>(days.keySet());
            all.addAll(counts.keySet());
            double bal = 0;
            for (String d : all) {
                if (d.compareTo(until) >= 0) break;
                double[] v = days.getOrDefault(d, new double[2]);
                bal += v[0] - v[1];
                if (counts.containsKey(d)) bal = num(counts.get(d), "qty_counted");
            }
            return bal;
        }
    }

    Map<Long, Ledger> ledgers() {
        Map<Long, Ledger> out = new LinkedHashMap<>();
        for (JSONObject p : hub.table("products").values()) if (flag(p, "track_stock")) out.put(p.getLong("id"), new Ledger());
        for (JSONObject e : hub.table("daily_stock").values()) {
            Ledger l = out.get(e.getLong("product_id"));
            if (l != null) l.day(e.getString("stock_date"))[0] += num(e, "qty_base_units");
        }
        for (JSONObject c : hub.table("stock_counts").values()) {
            Ledger l = out.get(c.getLong("product_id"));
            if (l != null) l.counts.put(c.getString("count_date"), c);
        }
        for (JSONObject it : soldLines()) {
            String d = hub.bday(it.getString("created_at"));
            Ledger l = out.get(it.getLong("product_id"));
            if (l != null) l.day(d)[1] += units(it);
            for (JSONObject link : hub.table("product_ingredients").values()) {
                if (link.getLong("product_id") != it.getLong("product_id") || str(link, "valid_to") != null) continue;
                Ledger ing = out.get(link.getLong("ingredient_id"));
                if (ing != null) ing.day(d)[1] += units(it) * num(link, "units");
            }
        }
        return out;
    }

    JSONObject stock(String from, String to) {
        JSONArray rows = new JSONArray();
        for (Map.Entry<Long, Ledger> e : ledgers().entrySet()) {
            JSONObject p = hub.get("products", e.getKey());
            if (!flag(p, "is_active")) continue;
            Ledger l = e.getValue();
            double opening = l.balanceBefore(from), added = 0, sold = 0;
            for (Map.Entry<String, double[]> d : l.days.subMap(from, true, to, true).entrySet()) {
                added += d.getValue()[0];
                sold += d.getValue()[1];
            }
            double remaining = opening + added - sold;
            Map.Entry<String, JSONObject> count = l.counts.subMap(from, true, to, true).lastEntry();
            Double counted = count == null ? null : num(count.getValue(), "qty_counted");
            // Portions: a stock item that goes into another product as an ingredient is sold in
            // portions of that product (e.g. tots from a bottle).
            String portionName = null;
            double perUnit = 0;
            for (JSONObject link : hub.table("product_ingredients").values()) {
                if (link.getLong("ingredient_id") == e.getKey() && str(link, "valid_to") == null && num(link, "units") > 0) {
                    JSONObject portion = hub.get("products", link.getLong("product_id"));
                    portionName = portion == null ? null : portion.getString("name");
                    perUnit = 1 / num(link, "units");
                    break;
                }
            }
            rows.put(new JSONObject().put("product_id", e.getKey()).put("product_name", p.getString("name"))
                    .put("base_unit", nul(str(p, "base_unit"))).put("opening", opening).put("added", added)
                    .put("sold", sold).put("remaining", remaining).put("counted", nul(counted))
                    .put("variance", nul(counted == null ? null : counted - remaining))
                    .put("portion_name", nul(portionName)).put("portions_per_unit", perUnit));
        }
        return CloudHub.ok().put("from", from).put("to", to).put("rows", rows);
    }

    JSONObject inventory() {
        String today = hub.today();
        String tomorrow = LocalDate.parse(today).plusDays(1).toString();
        int lowAt = hub.tenant.optInt("low_stock_at", 5);
        JSONArray items = new JSONArray();
        Map<String, double[]> groups = new LinkedHashMap<>();   // products, sold, remaining
        int products = 0, low = 0, out = 0;
        double value = 0;
        for (Map.Entry<Long, Ledger> e : ledgers().entrySet()) {
            JSONObject p = hub.get("products", e.getKey());
            if (!flag(p, "is_active")) continue;
            Ledger l = e.getValue();
            double current = l.balanceBefore(tomorrow);
            double soldToday = l.days.containsKey(today) ? l.days.get(today)[1] : 0;
            Map.Entry<String, JSONObject> last = l.counts.lastEntry();
            String state = current <= 0 ? "out" : current <= lowAt ? "low" : "ok";
            Double itemValue = p.isNull("cost_price") || !p.has("cost_price") ? null : Math.max(0, current) * num(p, "cost_price");
            String group = str(p, "bucket_group");
            products++;
            if ("low".equals(state)) low++;
            if ("out".equals(state)) out++;
            if (itemValue != null) value += itemValue;
            if (group != null) add(groups, group, 1, soldToday, current);
            items.put(new JSONObject().put("product_id", e.getKey()).put("name", p.getString("name"))
                    .put("group", nul(group)).put("category", nul(str(p, "category")))
                    .put("base_unit", nul(str(p, "base_unit"))).put("current", current).put("sold_today", soldToday)
                    .put("last_count_date", nul(last == null ? null : last.getKey()))
                    .put("last_count_qty", nul(last == null ? null : num(last.getValue(), "qty_counted")))
                    .put("value", nul(itemValue)).put("state", state));
        }
        JSONArray groupList = new JSONArray();
        for (Map.Entry<String, double[]> g : groups.entrySet()) {
            groupList.put(new JSONObject().put("label", g.getKey()).put("products", (int) g.getValue()[0])
                    .put("sold", g.getValue()[1]).put("remaining", g.getValue()[2]));
        }
        return CloudHub.ok().put("low_at", lowAt).put("totals", new JSONObject().put("products", products)
                .put("value", value).put("low", low).put("out", out)).put("groups", groupList).put("items", items);
    }

    // ── sauna and spa (SaunaCheckinActivity, SpaActivity) ─────────────

    String productType(JSONObject item) {
        JSONObject p = hub.get("products", item.getLong("product_id"));
        return p == null ? null : p.getString("type");
    }

    JSONObject saunaCheckpoint() {
        String today = hub.today();
        JSONArray issued = new JSONArray();
        for (JSONObject s : hub.table("sauna_scans").values()) {
            if (!today.equals(hub.bday(s.getString("redeemed_at")))) continue;
            JSONObject ticket = hub.get("sauna_tickets", s.getLong("ticket_id"));
            JSONObject item = ticket == null ? null : hub.get("order_items", ticket.getLong("order_item_id"));
            JSONObject tab = item == null ? null : hub.get("tabs", item.getLong("tab_id"));
            issued.put(new JSONObject().put("redeemed_at", s.getString("redeemed_at"))
                    .put("pin", nul(ticket == null ? null : ticket.getString("pin")))
                    .put("tab_id", tab == null ? 0 : tab.getLong("id")).put("table_number", nul(tab == null ? null : str(tab, "table_number")))
                    .put("product_name", item == null ? "" : item.getString("product_name_snapshot"))
                    .put("locker", nul(item == null ? null : str(item, "service_slot_label")))
                    .put("towel", s.getInt("towel")).put("slippers", s.getInt("slippers")).put("wrapper", s.getInt("wrapper"))
                    .put("by", nul(userName(id(s, "scanned_by")))));
        }
        double sold = 0;
        JSONArray lockers = new JSONArray();
        for (JSONObject it : soldLines()) {
            if (!"sauna".equals(productType(it))) continue;
            if (today.equals(hub.bday(it.getString("created_at")))) sold += num(it, "qty");
            if (str(it, "service_returned_at") == null && str(it, "service_slot_label") != null) {
                JSONObject tab = hub.get("tabs", it.getLong("tab_id"));
                lockers.put(new JSONObject().put("order_item_id", it.getLong("id")).put("tab_id", tab.getLong("id"))
                        .put("locker", it.getString("service_slot_label")).put("product_name", it.getString("product_name_snapshot"))
                        .put("table_number", nul(str(tab, "table_number"))));
            }
        }
        JSONObject out = CloudHub.ok().put("date", today).put("issued", issued).put("sauna_sold", sold).put("lockers", lockers);
        for (JSONObject l : hub.table("sauna_linen_stock").values()) {
            if (today.equals(l.getString("stock_date"))) {
                out.put("linen_opening", new JSONObject().put("towel", l.optInt("towel_opening"))
                        .put("slippers", l.optInt("slippers_opening")).put("wrapper", l.optInt("wrapper_opening")));
            }
        }
        return out;
    }

    JSONObject spaSessions(String from, String to, Long staff) {
        JSONArray lockers = new JSONArray(), sessions = new JSONArray();
        Map<Long, double[]> perf = new LinkedHashMap<>();   // qty, amount
        double total = 0;
        List<JSONObject> lines = soldLines();
        lines.sort(Comparator.comparing((JSONObject it) -> it.getString("created_at")).reversed());
        for (JSONObject it : lines) {
            String type = productType(it);
            if (!"sauna".equals(type) && !"massage".equals(type)) continue;
            JSONObject tab = hub.get("tabs", it.getLong("tab_id"));
            if ("sauna".equals(type) && str(it, "service_returned_at") == null) {
                lockers.put(new JSONObject().put("order_item_id", it.getLong("id")).put("tab_id", tab.getLong("id"))
                        .put("locker", it.optString("service_slot_label", "")).put("created_at", it.getString("created_at"))
                        .put("started_at", it.getString("created_at")).put("table_number", tab.optString("table_number", ""))
                        .put("product_name", it.getString("product_name_snapshot")).put("local", false));
            }
            if (!in(it.getString("created_at"), from, to)) continue;
            Long by = id(it, "performed_by");
            if ("massage".equals(type)) add(perf, by == null ? 0 : by, num(it, "qty"), num(it, "line_total"));
            if (staff != null && staff != 0 && (by == null || by.longValue() != staff)) continue;
            sessions.put(new JSONObject().put("tab_id", tab.getLong("id")).put("amount", num(it, "line_total"))
                    .put("created_at", it.getString("created_at")).put("started_at", it.getString("created_at"))
                    .put("locker", nul(str(it, "service_slot_label"))).put("returned", str(it, "service_returned_at") != null)
                    .put("returned_at", nul(str(it, "service_returned_at"))).put("type", type)
                    .put("name", it.getString("product_name_snapshot")).put("table_number", nul(str(tab, "table_number")))
                    .put("masseuse", nul(userName(by))));
            total += num(it, "line_total");
        }
        double pct = hub.tenant.optDouble("massage_commission_pct", 0);
        JSONArray perfList = new JSONArray();
        for (Map.Entry<Long, double[]> e : perf.entrySet()) {
            String n = e.getKey() == 0 ? "Not tagged" : userName(e.getKey());
            perfList.put(new JSONObject().put("id", e.getKey()).put("name", n != null ? n : "Staff #" + e.getKey())
                    .put("qty", e.getValue()[0]).put("amount", e.getValue()[1])
                    .put("commission", e.getKey() == 0 ? 0 : CloudHub.round2(e.getValue()[1] * pct / 100)));
        }
        return CloudHub.ok().put("from", from).put("to", to).put("lockers_in_use", lockers).put("sessions", sessions)
                .put("total_earnings", total).put("masseuse_performance", perfList);
    }

    static void add(Map<Long, double[]> m, long key, double a, double b) {
        double[] v = m.computeIfAbsent(key, k -> new double[2]);
        v[0] += a;
        v[1] += b;
    }

    JSONObject saunaTicket(String lookup) {
        if (lookup.isEmpty()) throw new CloudHub.Refusal("Enter the ticket code or PIN.");
        JSONObject ticket = hub.findTicket(lookup);
        JSONObject item = ticket == null ? null : hub.get("order_items", ticket.getLong("order_item_id"));
        JSONObject tab = item == null ? null : hub.get("tabs", item.getLong("tab_id"));
        if (tab == null) return CloudHub.ok().put("valid", false).put("reason", "No sauna ticket matches " + lookup + ".");
        for (JSONObject s : hub.table("sauna_scans").values()) {
            if (s.getLong("ticket_id") == ticket.getLong("id")) {
                return CloudHub.ok().put("valid", false).put("reason", "Already used at " + s.getString("redeemed_at") + ".");
            }
        }
        if (CloudHub.now().compareTo(ticket.getString("expires_at")) > 0) {
            return CloudHub.ok().put("valid", false).put("reason", "Expired at " + ticket.getString("expires_at") + ".");
        }
        JSONArray lines = new JSONArray();
        for (JSONObject it : hub.itemsOf(tab.getLong("id"))) {
            lines.put(new JSONObject().put("product_name", it.getString("product_name_snapshot"))
                    .put("qty", num(it, "qty")).put("line_total", num(it, "line_total")));
        }
        return CloudHub.ok().put("valid", true).put("ticket", new JSONObject().put("code", ticket.getString("code"))
                .put("pin", ticket.getString("pin")).put("expires_at", ticket.getString("expires_at"))
                .put("product_name", item.getString("product_name_snapshot")).put("locker", nul(str(item, "service_slot_label")))
                .put("tab_id", tab.getLong("id")).put("tab_number", nul(str(tab, "table_number")))
                .put("tab_total", num(tab, "total_amount")).put("items", lines));
    }

    // ── one tab, and the reconcile check ──────────────────────────────

    JSONObject tabDetail(long tabId) {
        JSONObject t = hub.tabOrRefuse(tabId);
        JSONObject tab = CloudHub.pick(t, "id", "table_number", "status", "opened_at", "closed_at", "subtotal",
                "packaging_total", "rider_cost", "total_amount", "complimentary_reason", "discount_amount",
                "discount_type", "discount_value", "discount_reason", "credit_due_at", "credit_settled_at")
                .put("is_takeaway", flag(t, "is_takeaway")).put("waiter_name", nul(userName(id(t, "waiter_id"))));
        JSONArray items = new JSONArray(), payments = new JSONArray(), tickets = new JSONArray();
        for (JSONObject it : hub.itemsOf(tabId)) {
            items.put(CloudHub.pick(it, "id", "product_id", "product_name_snapshot", "qty", "unit_price_snapshot",
                    "line_total", "bucket_size_snapshot", "packaging_cost_snapshot", "service_slot_label")
                    .put("is_bucket", flag(it, "is_bucket")).put("is_exchange", flag(it, "is_exchange")));
            for (JSONObject s : hub.table("sauna_tickets").values()) {
                if (s.getLong("order_item_id") == it.getLong("id")) tickets.put(CloudHub.pick(s, "code", "pin", "expires_at"));
            }
        }
        for (JSONObject p : hub.paymentsOf(tabId)) payments.put(CloudHub.pick(p, "id", "amount", "mode", "reference", "paid_at"));
        return CloudHub.ok().put("tab", tab).put("items", items).put("payments", payments).put("tickets", tickets);
    }

    JSONObject reconcile(String table, String ids) {
        if (!CloudHub.COLUMNS.containsKey(table)) throw new CloudHub.Refusal("Unknown table \"" + table + "\".");
        JSONArray existing = new JSONArray();
        JSONObject statuses = new JSONObject();
        for (String s : ids.split(",")) {
            if (s.trim().isEmpty()) continue;
            JSONObject row = hub.get(table, Long.parseLong(s.trim()));
            if (row == null) continue;
            existing.put(row.getLong("id"));
            if ("tabs".equals(table)) statuses.put(String.valueOf(row.getLong("id")), row.getString("status"));
        }
        JSONObject out = CloudHub.ok().put("existing_ids", existing);
        return "tabs".equals(table) ? out.put("statuses", statuses) : out;
    }

    // ── manager reports (ReportsActivity) ──────────────────────────────

    JSONObject sales(String from, String to) {
        Map<Long, double[]> per = new LinkedHashMap<>();   // qty, amount
        int tabs = 0;
        double gross = 0, discounts = 0, net = 0, qty = 0;
        for (JSONObject t : closedIn(from, to)) {
            if (comp(t)) continue;
            tabs++;
            discounts += num(t, "discount_amount");
            net += num(t, "total_amount");
            for (JSONObject it : hub.itemsOf(t.getLong("id"))) {
                add(per, it.getLong("product_id"), num(it, "qty"), num(it, "line_total"));
                gross += num(it, "line_total");
                qty += num(it, "qty");
            }
        }
        JSONArray products = new JSONArray();
        per.entrySet().stream().sorted((a, b) -> Double.compare(b.getValue()[1], a.getValue()[1])).forEach(e -> {
            JSONObject p = hub.get("products", e.getKey());
            products.put(new JSONObject().put("product_id", e.getKey()).put("name", p == null ? "Product #" + e.getKey() : p.getString("name"))
                    .put("type", nul(p == null ? null : p.getString("type"))).put("qty", e.getValue()[0]).put("amount", e.getValue()[1]));
        });
        return CloudHub.ok().put("from", from).put("to", to).put("tabs", tabs).put("qty", qty).put("gross", gross)
                .put("discounts", discounts).put("net", net).put("products", products);
    }

    JSONObject profit(String from, String to) {
        Map<Long, double[]> per = new LinkedHashMap<>();   // qty, revenue, cost, unknown-cost lines
        double discounts = 0;
        for (JSONObject t : closedIn(from, to)) {
            if (comp(t)) continue;
            discounts += num(t, "discount_amount");
            for (JSONObject it : hub.itemsOf(t.getLong("id"))) {
                double[] v = per.computeIfAbsent(it.getLong("product_id"), k -> new double[4]);
                boolean known = it.has("cost_price_snapshot") && !it.isNull("cost_price_snapshot");
                v[0] += num(it, "qty");
                v[1] += num(it, "line_total");
                v[2] += known ? num(it, "cost_price_snapshot") * num(it, "qty") : 0;
                v[3] += known ? 0 : 1;
            }
        }
        JSONArray products = new JSONArray();
        double revenue = 0, cost = 0;
        boolean allKnown = true;
        for (Map.Entry<Long, double[]> e : per.entrySet()) {
            JSONObject p = hub.get("products", e.getKey());
            double[] v = e.getValue();
            revenue += v[1];
            cost += v[2];
            allKnown &= v[3] == 0;
            products.put(new JSONObject().put("product_id", e.getKey()).put("name", p == null ? "Product #" + e.getKey() : p.getString("name"))
                    .put("qty", v[0]).put("revenue", v[1]).put("cost", v[2]).put("profit", v[1] - v[2]).put("cost_known", v[3] == 0));
        }
        return CloudHub.ok().put("from", from).put("to", to).put("revenue", revenue).put("discounts", discounts)
                .put("cost", cost).put("profit", revenue - discounts - cost).put("cost_known", allKnown).put("products", products);
    }

    JSONObject trialBalance(String from, String to) {
        Map<String, double[]> lines = new LinkedHashMap<>();   // debit, credit
        double sales = 0, creditGiven = 0, discounts = 0, compValue = 0, overpaid = 0, settled = 0, deposits = 0;
        Set<Long> counted = new HashSet<>();
        for (JSONObject t : closedIn(from, to)) {
            sales += num(t, "total_amount") + num(t, "discount_amount");
            discounts += num(t, "discount_amount");
            if (comp(t)) { compValue += num(t, "total_amount"); continue; }
            double atClose = 0;
            for (JSONObject p : hub.paymentsOf(t.getLong("id"))) {
                if (p.getString("paid_at").compareTo(t.getString("closed_at")) > 0) continue;
                add(lines, modeLabel(str(p, "mode")), num(p, "amount"), 0);
                atClose += num(p, "amount");
                counted.add(p.getLong("id"));
            }
            creditGiven += Math.max(0, num(t, "total_amount") - atClose);
            overpaid += Math.max(0, atClose - num(t, "total_amount"));
        }
        for (JSONObject p : hub.table("payments").values()) {
            JSONObject t = id(p, "tab_id") == null ? null : hub.get("tabs", p.getLong("tab_id"));
            if (counted.contains(p.getLong("id")) || t == null || !"closed".equals(str(t, "status"))
                    || p.getString("paid_at").compareTo(t.getString("closed_at")) <= 0 || !in(p.getString("paid_at"), from, to)) continue;
            add(lines, modeLabel(str(p, "mode")), num(p, "amount"), 0);
            settled += num(p, "amount");
        }
        for (JSONObject d : hub.table("account_deposits").values()) {
            if (!in(d.getString("deposited_at"), from, to)) continue;
            add(lines, modeLabel(d.optString("mode", "cash")), num(d, "amount"), 0);
            deposits += num(d, "amount");
        }
        add(lines, "Credit given", creditGiven, 0);
        add(lines, "Discounts", discounts, 0);
        add(lines, "On the house", compValue, 0);
        add(lines, "Sales", 0, sales);
        add(lines, "Credit settled", 0, settled);
        add(lines, "Customer deposits", 0, deposits);
        add(lines, "Overpaid", 0, overpaid);
        JSONArray out = new JSONArray();
        double debit = 0, credit = 0;
        for (Map.Entry<String, double[]> e : lines.entrySet()) {
            if (e.getValue()[0] == 0 && e.getValue()[1] == 0) continue;
            out.put(new JSONObject().put("account", e.getKey()).put("debit", e.getValue()[0]).put("credit", e.getValue()[1]));
            debit += e.getValue()[0];
            credit += e.getValue()[1];
        }
        return CloudHub.ok().put("from", from).put("to", to).put("lines", out).put("total_debit", debit)
                .put("total_credit", credit).put("credit_given", creditGiven).put("credit_settled", settled)
                .put("discounts", discounts).put("complimentary", compValue);
    }

    JSONObject period(String from, String to) {
        LocalDate a = LocalDate.parse(from), b = LocalDate.parse(to);
        if (b.isBefore(a) || ChronoUnit.DAYS.between(a, b) > 366) throw new CloudHub.Refusal("Pick a range of at most a year.");
        Map<String, double[]> days = new LinkedHashMap<>();   // tabs, sales, collected, credit, discounts, complimentary
        for (LocalDate d = a; !d.isAfter(b); d = d.plusDays(1)) days.put(d.toString(), new double[6]);
        for (JSONObject t : closedIn(from, to)) {
            double[] v = days.get(hub.bday(t.getString("closed_at")));
            v[4] += num(t, "discount_amount");
            if (comp(t)) { v[5] += num(t, "total_amount"); continue; }
            v[0]++;
            v[1] += num(t, "total_amount");
            v[3] += Math.max(0, num(t, "total_amount") - hub.paid(t.getLong("id")));
        }
        for (JSONObject p : hub.table("payments").values()) {
            if ("account".equals(str(p, "mode")) || !in(p.getString("paid_at"), from, to)) continue;
            days.get(hub.bday(p.getString("paid_at")))[2] += num(p, "amount");
        }
        String[] keys = {"tabs", "sales", "collected", "credit", "discounts", "complimentary"};
        JSONArray list = new JSONArray();
        double[] sum = new double[6];
        for (Map.Entry<String, double[]> e : days.entrySet()) {
            JSONObject day = new JSONObject().put("date", e.getKey());
            for (int i = 0; i < 6; i++) { day.put(keys[i], i == 0 ? (Object) (int) e.getValue()[i] : e.getValue()[i]); sum[i] += e.getValue()[i]; }
            list.put(day);
        }
        JSONObject totals = new JSONObject();
        for (int i = 0; i < 6; i++) totals.put(keys[i], i == 0 ? (Object) (int) sum[i] : sum[i]);
        return CloudHub.ok().put("from", from).put("to", to).put("days", list).put("totals", totals);
    }
}
