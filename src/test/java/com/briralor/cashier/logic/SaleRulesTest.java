package com.briralor.cashier.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The money rules a tab line and a bucket rest on (plain JUnit). */
public class SaleRulesTest {

    private static PricingCalculator.Product beer() {
        PricingCalculator.Product p = new PricingCalculator.Product();
        p.price = 5000;
        p.packagingCost = 200;
        p.isBucketEligible = true;
        p.bucketSize = 5;
        p.bucketPrice = 22000.0;
        p.costPrice = 3000.0;
        return p;
    }

    @Test
    public void pricingPicksBucketExchangeAndTakeawayPackaging() {
        PricingCalculator.Product p = beer();
        // Bucket on a takeaway tab: bucket price plus one packaging per bucket; cost of 5 bottles.
        PricingCalculator.Result b = PricingCalculator.calculate(p, 2, true, false, true);
        assertTrue(b.isBucket);
        assertEquals(44400, b.lineTotal, 0.001);
        assertEquals(15000, b.costPriceSnapshot, 0.001);
        assertEquals(Integer.valueOf(5), b.bucketSizeSnapshot);

        // Exchange asked for on a product that is not refillable: plain price, no packaging in house.
        PricingCalculator.Result loose = PricingCalculator.calculate(p, 3, false, true, false);
        assertFalse(loose.isExchange);
        assertEquals(15000, loose.lineTotal, 0.001);

        // Refillable with a refill price: the exchange price; without one the list price.
        p.isRefillable = true;
        p.refillPrice = 4000.0;
        assertEquals(4000, PricingCalculator.calculate(p, 1, false, true, false).lineTotal, 0.001);
        p.refillPrice = null;
        assertEquals(5000, PricingCalculator.calculate(p, 1, false, true, false).lineTotal, 0.001);

        // Bucket asked for on an eligible product with no bucket price set: loose at the list price.
        p.bucketPrice = null;
        PricingCalculator.Result unpriced = PricingCalculator.calculate(p, 2, true, false, false);
        assertFalse(unpriced.isBucket);
        assertEquals(10000, unpriced.lineTotal, 0.001);

        // Bucket asked for on a product that is not eligible falls back to loose.
        p.isBucketEligible = false;
        PricingCalculator.Result fallback = PricingCalculator.calculate(p, 1, true, false, false);
        assertFalse(fallback.isBucket);
        assertNull(fallback.bucketSizeSnapshot);
        assertEquals(3000, fallback.costPriceSnapshot, 0.001);
    }

    @Test
    public void totalsDoNotCountPackagingTwice() {
        TabTotals.Totals t = TabTotals.recalc(Arrays.asList(10400.0, 3000.0),
                Arrays.asList(400.0, 0.0), 1500);
        assertEquals(13400, t.subtotal, 0.001);
        assertEquals(400, t.packagingTotal, 0.001);
        assertEquals(14900, t.totalAmount, 0.001);
    }

    @Test
    public void bucketPlanTakesOldestRowsFirstAndSplitsTheLast() {
        List<BucketPlanner.Row> rows = Arrays.asList(
                new BucketPlanner.Row(3, 2, "Nile", 4, 5000, 3000.0, "2024-05-01 20:10:00"),
                new BucketPlanner.Row(1, 1, "Club", 3, 5000, null, "2024-05-01 20:00:00"));
        BucketPlanner.Plan plan = BucketPlanner.plan(rows, 5);
        assertEquals(1, plan.numBuckets);
        assertEquals(1, plan.consumed.get(0).row.id);          // oldest first
        assertEquals(2, plan.consumed.get(1).take, 0.001);     // the newer row is split
        assertFalse(plan.consumed.get(1).isWholeRow());
        assertNull(plan.consumedCost);                         // one unknown cost
        assertEquals(1, plan.anchorProductId);                 // Club gives most of the bucket
        assertEquals("Bucket: 3x Club, 2x Nile", BucketPlanner.describe(plan.composition, null));
        assertNull(BucketPlanner.plan(rows.subList(0, 1), 5)); // 4 bottles fill no bucket
    }

    @Test
    public void offersGroupByBucketGroupAndDropBucketsThatAreNotCheaper() {
        List<BucketPlanner.Product> eligible = Arrays.asList(
                new BucketPlanner.Product(1, "Lagers", 5, 22000, 0),
                new BucketPlanner.Product(2, " lagers ", 5, 22000, 0),
                new BucketPlanner.Product(3, null, 2, 10000, 0));
        List<BucketPlanner.Row> rows = Arrays.asList(
                new BucketPlanner.Row(1, 1, "Club", 3, 5000, 3000.0, "2024-05-01 20:00:00"),
                new BucketPlanner.Row(2, 2, "Nile", 3, 5000, 3000.0, "2024-05-01 20:01:00"),
                new BucketPlanner.Row(3, 3, "Soda", 2, 5000, 1000.0, "2024-05-01 20:02:00"));
        List<BucketPlanner.Offer> offers = BucketPlanner.findOffers(eligible, rows);
        // Lagers pool both products (6 bottles -> 1 bucket of 5); the soda bucket costs the same
        // as two loose sodas, so it is no offer.
        assertEquals(1, offers.size());
        BucketPlanner.Offer o = offers.get(0);
        assertEquals("Lagers", o.groupLabel);
        assertEquals("Lagers: 3x Club, 2x Nile", o.label);
        assertEquals(25000, o.oldTotal, 0.001);
        assertEquals(22000, o.newTotal, 0.001);
    }
}
