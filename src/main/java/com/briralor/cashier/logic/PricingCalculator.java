package com.briralor.cashier.logic;

/**
 * Single source of truth for the money on a tab line: takeaway charges,
 * bucket pricing and sale-time cost snapshots.
 * Pure logic — no I/O, no UI.
 */
public class PricingCalculator {

    public static class Product {
        public double price;             // standard unit price
        public double packagingCost;     // takeaway/wrapping charge per unit
        public boolean isBucketEligible;
        public Integer bucketSize;       // units per bucket
        public Double bucketPrice;       // selling price of one bucket
        public boolean isRefillable;     // empty-bottle exchange allowed
        public Double refillPrice;       // exchange price (requires refillable)
        public Double costPrice;         // cost per unit — nullable
    }

    public static class Result {
        public double unitPrice;            // price before packaging
        public double packagingCost;        // added charge (per unit if loose, per bucket if bucket)
        public double lineTotal;            // final total for this item
        public Double costPriceSnapshot;    // cost for margin reporting — nullable
        public Integer bucketSizeSnapshot;  // set for bucket purchases
        public boolean isBucket;
        public boolean isExchange;
    }

    /**
     * Calculate one tab line.
     *
     * Bucket is chosen when requested AND eligible AND a bucket price is set;
     * otherwise loose. Exchange chosen when requested AND refillable AND a
     * refill price is set. If a bucket is requested on a non-eligible product,
     * or one without a bucket price, it silently falls back to loose.
     */
    public static Result calculate(Product p, double quantity,
                                   boolean requestBucket, boolean requestExchange,
                                   boolean isTakeaway) {
        Result r = new Result();

        r.isBucket = requestBucket && p.isBucketEligible && p.bucketPrice != null;
        r.isExchange = requestExchange && p.isRefillable && p.refillPrice != null;

        if (r.isBucket) {
            // bucketPrice is non-null whenever isBucket is true, so the unboxing cannot throw.
            r.unitPrice = p.bucketPrice;
            r.bucketSizeSnapshot = p.bucketSize;
        } else {
            // refillPrice is non-null whenever isExchange is true, so the unboxing cannot throw.
            r.unitPrice = r.isExchange ? p.refillPrice : p.price;
            r.bucketSizeSnapshot = null;
        }

        // Packaging: one charge per unit when loose, one per bucket when bucket.
        r.packagingCost = isTakeaway ? p.packagingCost : 0;

        // For buckets, quantity counts buckets, so packaging is charged once per bucket; e.g.
        // price 500, packaging 20, quantity 2 gives 1040.
        r.lineTotal = (r.unitPrice + r.packagingCost) * quantity;

        // Cost snapshot for honest margin. A bucket sale costs
        // bucketSize × costPrice, not just one unit's cost.
        if (p.costPrice != null) {
            if (r.isBucket && r.bucketSizeSnapshot != null) {
                // An eligible product with null bucketSize falls through to a single unit's cost.
                r.costPriceSnapshot = p.costPrice * r.bucketSizeSnapshot;
            } else {
                r.costPriceSnapshot = p.costPrice;
            }
        } else {
            r.costPriceSnapshot = null;
        }

        return r;
    }
}
