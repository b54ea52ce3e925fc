package com.briralor.cashier.logic;

import java.util.List;

/**
 * Tab total recalculation — order-independent.
 *
 * Everything is recalculated from the line list, so the result is identical
 * however the lines were added/removed.
 */
public class TabTotals {

    public static class Totals {
        public double subtotal;        // sum of line totals
        public double packagingTotal;  // informational — already in subtotal
        public double totalAmount;     // subtotal + rider
    }

    public static Totals recalc(List<Double> lineTotals, List<Double> packagingPerLineTimesQty,
                                double riderCost) {
        double subtotal = 0;
        // Unboxing throws if either list holds a null.
        for (double lt : lineTotals) subtotal += lt;
        double packaging = 0;
        for (double p : packagingPerLineTimesQty) packaging += p;

        Totals t = new Totals();
        t.subtotal = subtotal;
        t.packagingTotal = packaging;
        // Packaging is not added again; it is already inside each line total.
        t.totalAmount = subtotal + riderCost;
        return t;
    }
}
