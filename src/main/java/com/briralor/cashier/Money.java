package com.briralor.cashier;

import java.text.NumberFormat;

/**
 * Currency formatting. Amounts are shown as plain whole numbers.
 */
public final class Money {
    private Money() {}

    /** Formats an amount with the tenant's currency code, e.g. {@code "UGX 1,250"}. */
    public static String format(android.content.Context context, double amount) {
        return currencyCode(context) + " " + plain(amount);
    }

    /** The plain thousands-grouped number, e.g. {@code "1,250"} — when a screen prints the currency as a prefix label itself. */
    public static String plain(double amount) {
        // Integer formatting rounds away the fraction, using half-even rounding by default, e.g.
        // 1250.5 becomes "1,250" and 1251.5 becomes "1,252"; the US locale always groups with
        // commas.
        return NumberFormat.getIntegerInstance(java.util.Locale.US).format(amount);
    }

    /**
     * Cached for the life of the process with the tenant it was read for; a lookup before login,
     * or a later login as another tenant, reads the code again.
     */
    private static String currency;
    private static long currencyTenant;

    /** The tenant's currency code from the local DB, falling back to UGX. Cached per logged-in tenant. */
    public static String currencyCode(android.content.Context context) {
        long tenant = new com.briralor.cashier.sync.Prefs(context).getLoggedInTenantId();
        if (currency == null || currencyTenant != tenant) {
            String code = "UGX";
            android.database.Cursor c = new com.briralor.cashier.db.CashierDbHelper(context)
                    .getReadableDatabase()
                    .rawQuery("SELECT currency_code FROM tenants WHERE id = ?",
                            new String[] { String.valueOf(tenant) });
            try {
                if (c.moveToFirst() && !c.isNull(0)) code = c.getString(0);
            } finally {
                c.close();
            }
            currency = code;
            currencyTenant = tenant;
        }
        return currency;
    }
}
