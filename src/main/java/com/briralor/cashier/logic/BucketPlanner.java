package com.briralor.cashier.logic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Bucket pricing planner.
 *
 * A bucket burns N units from the customer's available source rows, oldest
 * added first, and charges a FIXED bucket price. The exact units consumed are
 * returned so cost snapshots stay honest. Profit = bucketPrice − Σ(cost).
 *
 * Pure logic, no I/O and no Android dependencies.
 *
 * `rows` are the planner's view of a tab: the non-bucket source rows
 * (createdAt is a lexicographically-sortable ISO string, id the tiebreaker).
 * Composition keys are product names.
 */
public class BucketPlanner {

    private static final double EPS = 1e-7;

    public static class Row {
        public long id;
        public long productId;
        public String name;
        public double qty;
        public double unitPrice;
        /** nullable: unknown cost propagates to consumedCost = null */
        public Double costPrice;
        public String createdAt;   // ISO-sortable

        public Row(long id, long productId, String name, double qty,
                   double unitPrice, Double costPrice, String createdAt) {
            this.id = id; this.productId = productId; this.name = name;
            this.qty = qty; this.unitPrice = unitPrice; this.costPrice = costPrice;
            this.createdAt = createdAt;
        }
    }

    public static class Product {
        public long id;
        /** shared group name; null/blank = the shared default group */
        public String bucketGroup;
        public int bucketSize;
        public double bucketPrice;
        public double packagingCost;

        public Product(long id, String bucketGroup, int bucketSize,
                       double bucketPrice, double packagingCost) {
            this.id = id; this.bucketGroup = bucketGroup;
            this.bucketSize = bucketSize; this.bucketPrice = bucketPrice;
            this.packagingCost = packagingCost;
        }
    }

    public static class Consumed {
        public final Row row;
        public final double take;
        Consumed(Row row, double take) { this.row = row; this.take = take; }
        /** true when the whole source row was taken */
        public boolean isWholeRow() { return take >= row.qty - EPS; }
    }

    public static class Plan {
        public int numBuckets;
        public double totalQty;
        /** ordered: oldest row → newest */
        public List<Consumed> consumed = new ArrayList<Consumed>();
        /** name => summed qty, in insertion order */
        public LinkedHashMap<String, Double> composition = new LinkedHashMap<String, Double>();
        /** Σ qty×unit_price — pre-bucket manual total */
        public double consumedPrice;
        /** Σ qty×cost; null if any consumed row's cost is unknown */
        public Double consumedCost;
        /** product with the largest quantity in the bucket */
        public long anchorProductId;
    }

    /**
     * Plan a bucket against available tab rows. `rows` is not modified.
     *
     * @return the plan, or null if the tab can't fill even one bucket
     */
    public static Plan plan(List<Row> rows, int bucketSize) {
        if (rows == null || rows.isEmpty() || bucketSize <= 0) return null;

        List<Row> sorted = new ArrayList<Row>(rows);
        Collections.sort(sorted, new Comparator<Row>() {
            @Override
            public int compare(Row a, Row b) {
                String ca = a.createdAt != null ? a.createdAt : "";
                String cb = b.createdAt != null ? b.createdAt : "";
                int c = ca.compareTo(cb);
                return (c != 0) ? c : Long.compare(a.id, b.id);
            }
        });

        Plan p = new Plan();
        for (Row r : sorted) p.totalQty += r.qty;

        p.numBuckets = (int) Math.floor(p.totalQty / bucketSize + EPS);
        if (p.numBuckets < 1) return null;

        double need = (double) p.numBuckets * bucketSize;
        // product → quantity taken in this bucket
        LinkedHashMap<Long, Double> perProduct = new LinkedHashMap<Long, Double>();
        double cost = 0.0;
        boolean costUnknown = false;

        for (Row r : sorted) {
            if (need <= EPS) break;
            double take = Math.min(r.qty, need);
            p.consumed.add(new Consumed(r, take));

            Double prev = p.composition.get(r.name);
            p.composition.put(r.name, (prev != null ? prev : 0.0) + take);
            Double pq = perProduct.get(r.productId);
            perProduct.put(r.productId, (pq != null ? pq : 0.0) + take);

            p.consumedPrice += take * r.unitPrice;
            if (r.costPrice != null) cost += take * r.costPrice;
            else costUnknown = true;

            need -= take;
        }

        p.consumedCost = costUnknown ? null : Double.valueOf(cost);

        // anchor: strict > in oldest→newest order makes ties pick the OLDEST
        double best = -1.0;
        for (Map.Entry<Long, Double> e : perProduct.entrySet()) {
            if (e.getValue() > best + EPS) {
                best = e.getValue();
                p.anchorProductId = e.getKey();
            }
        }
        return p;
    }

    /**
     * Human label for the bucket line.
     *   single drink, no group → just its name;
     *   otherwise → "<GroupLabel>: 2x A, 4x B" (truncated to 150 chars).
     */
    public static String describe(Map<String, Double> composition, String groupLabel) {
        boolean noGroup = (groupLabel == null || groupLabel.trim().isEmpty());
        if (composition.size() == 1 && noGroup) {
            // return the only key
            return composition.keySet().iterator().next();
        }
        StringBuilder sb = new StringBuilder(noGroup ? "Bucket" : groupLabel.trim());
        sb.append(": ");
        boolean firstItem = true;
        for (Map.Entry<String, Double> e : composition.entrySet()) {
            if (!firstItem) sb.append(", ");
            sb.append(formatQty(e.getValue())).append("x ").append(e.getKey());
            firstItem = false;
        }
        String s = sb.toString();
        return s.length() > 150 ? s.substring(0, 147) + "..." : s;
    }

    /**
     * Cross-product offers: bucket-eligible products sharing a bucket group
     * (case-insensitive; null/blank groups share one default group) are
     * planned together across those products' non-bucket rows.
     * Offers whose bucket isn't cheaper than selling the consumed rows raw are
     * dropped.
     */
    public static List<Offer> findOffers(List<Product> eligible, List<Row> nonBucketRows) {
        LinkedHashMap<String, Offer> groups = new LinkedHashMap<String, Offer>();
        for (Product prod : eligible) {
            String trimmed = prod.bucketGroup != null ? prod.bucketGroup.trim() : "";
            boolean blank = trimmed.isEmpty();
            String key = blank ? "\u0000default" : trimmed.toLowerCase(Locale.ROOT);
            Offer g = groups.get(key);
            if (g == null) {
                g = new Offer();
                g.groupLabel = blank ? null : trimmed;
                g.bucketSize = prod.bucketSize;
                g.bucketPrice = prod.bucketPrice;
                g.packagingCost = prod.packagingCost;
                groups.put(key, g);
            }
            // distinct bucket sizes / prices within a group: the first seen
            // wins for planning; all the group's products feed the pool.
            g.productIds.add(prod.id);
        }
        List<Offer> offers = new ArrayList<Offer>();
        for (Offer g : groups.values()) {
            List<Row> pool = new ArrayList<Row>();
            for (Row r : nonBucketRows) {
                if (g.productIds.contains(r.productId)) pool.add(r);
            }
            Plan p = plan(pool, g.bucketSize);
            if (p == null) continue;
            double total = p.numBuckets * g.bucketPrice;
            if (total >= p.consumedPrice) continue; // not cheaper -> no offer
            g.plan = p;
            g.label = describe(p.composition, g.groupLabel);
            g.oldTotal = p.consumedPrice;
            g.newTotal = total;
            offers.add(g);
        }
        return offers;
    }

    public static class Offer {
        /** null = the default (ungrouped) group */
        public String groupLabel;
        public int bucketSize;
        public double bucketPrice;
        public double packagingCost;
        public List<Long> productIds = new ArrayList<Long>();
        public Plan plan;
        public String label;
        public double oldTotal;
        public double newTotal;
    }

    static String formatQty(double q) {
        // "2" not "2.00" (as long as integral)
        String s = String.format(Locale.US, "%.2f", q);
        if (s.contains(".")) s = s.replaceAll("0+$", "").replaceAll("\\.$", "");
        return s;
    }
}
