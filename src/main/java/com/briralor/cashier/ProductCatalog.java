package com.briralor.cashier;

import android.content.Context;

import com.briralor.cashier.sync.Prefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Product types and category simplification.
 *
 * A product has a type code and a free-text category ("Wines", "Energy Drinks"...);
 * simplifyCategory folds spirit and beer variants into two big groups.
 */
public final class ProductCatalog {

    private ProductCatalog() {}

    public static final String BEERS   = "Beers";
    public static final String SPIRITS = "Spirits & Whiskies";

    /**
     * Spirits are tested first, so "Malt Whisky" becomes Spirits. The \b bounds keep "Ginger Beer"
     * out of gin, so it becomes Beers. "whisk" covers both whisky and whiskey.
     */
    private static final Pattern SPIRIT_PATTERN = Pattern.compile(
            "spirit|liquor|liqueur|whisk|\\bgin\\b|\\brum\\b|vodka|brandy|tequila|cognac|waragi",
            Pattern.CASE_INSENSITIVE);
    /**
     * \bmalt\b matches the word "malt" only, not "Malted".
     */
    private static final Pattern BEER_PATTERN = Pattern.compile(
            "beer|cider|lager|stout|\\bmalt\\b", Pattern.CASE_INSENSITIVE);

    /** Sentinel meaning "products with no category". */
    public static final String CATEGORY_NONE = "__none";

    /** Display label for each product-type code. */
    private static final Map<String, String> TYPE_LABELS = new LinkedHashMap<>();
    /**
     * Per-type label for the form chooser (Add/Edit Product screen). Other types
     * fall back to their standard label.
     */
    private static final Map<String, String> TYPE_FORM_LABELS = new HashMap<>();
    /** Preset sub-categories per product type. */
    private static final Map<String, String[]> PRESET_CATEGORIES = new HashMap<>();
    static {
        TYPE_LABELS.put("drink",     "Bar");
        TYPE_LABELS.put("food",      "Kitchen");
        TYPE_LABELS.put("shop",      "Shop");
        TYPE_LABELS.put("fuel",      "Fuel Station");
        TYPE_LABELS.put("fuel_shop", "Fuel Shop");
        TYPE_LABELS.put("sauna",     "Sauna");
        TYPE_LABELS.put("massage",   "Massage");
        TYPE_LABELS.put("car_wash",  "Car Wash");
        TYPE_LABELS.put("gym",       "Gym");
        TYPE_LABELS.put("salon",     "Salon");

        // Form-specific labels; unlisted types fall back to TYPE_LABELS.
        TYPE_FORM_LABELS.put("drink",     "Drink (Bar)");
        TYPE_FORM_LABELS.put("food",      "Food (Kitchen)");
        TYPE_FORM_LABELS.put("shop",      "Shop");
        TYPE_FORM_LABELS.put("fuel",      "Fuel (Fuel Station)");
        TYPE_FORM_LABELS.put("fuel_shop", "Fuel Shop (LPG, Oil, Parts)");
        TYPE_FORM_LABELS.put("sauna",     "Sauna Session");
        TYPE_FORM_LABELS.put("massage",   "Massage");
        TYPE_FORM_LABELS.put("car_wash",  "Car Wash");
        TYPE_FORM_LABELS.put("gym",       "Gym (walk-in ticket)");
        TYPE_FORM_LABELS.put("salon",     "Salon service");

        // The drink presets reuse BEERS and SPIRITS, so simplifyCategory output always matches a
        // preset entry.
        PRESET_CATEGORIES.put("drink",   new String[]{ BEERS, SPIRITS,
                                                       "Wines", "Sodas & Soft Drinks",
                                                       "Energy Drinks", "Waters", "Juices" });
        PRESET_CATEGORIES.put("food",    new String[]{ "Breakfast", "Starters", "Main Course",
                                                       "Grills", "Snacks", "Sides", "Desserts" });
        PRESET_CATEGORIES.put("sauna",   new String[]{ "Sauna & Steam" });
        PRESET_CATEGORIES.put("massage", new String[]{ "Massage", "Scrubs" });
        PRESET_CATEGORIES.put("car_wash",new String[]{ "Car Wash" });
    }

    /**
     * Raw category -> simplified category ("Beers", "Spirits & Whiskies", or the trimmed
     * raw value). Null stays null; a blank value comes back empty.
     */
    public static String simplifyCategory(String raw) {
        if (raw == null) return null;
        String v = raw.trim();
        if (v.isEmpty()) return v;
        if (SPIRIT_PATTERN.matcher(v).find()) return SPIRITS;
        if (BEER_PATTERN.matcher(v).find())   return BEERS;
        return v;
    }

    /** Human label for a type code (falls back to a capitalised code). */
    public static String typeLabel(String type) {
        if (TYPE_LABELS.containsKey(type)) return TYPE_LABELS.get(type);
        // Unknown codes are capitalised, e.g. "spa" -> "Spa". Null or empty gives "".
        return type == null || type.isEmpty() ? "" : Character.toUpperCase(type.charAt(0)) + type.substring(1);
    }

    /** Form-specific label for a type code. */
    public static String typeFormLabel(String type) {
        if (TYPE_FORM_LABELS.containsKey(type)) return TYPE_FORM_LABELS.get(type);
        return typeLabel(type);
    }

    /** All type codes, in display order. */
    public static List<String> allTypes() {
        // Returns a new list, so callers may change it freely.
        return new ArrayList<>(TYPE_LABELS.keySet());
    }

    /** Preset sub-categories for a type, or an empty list if none are defined. */
    public static List<String> presetCategories(String type) {
        // A fresh copy each call; changing it never touches PRESET_CATEGORIES.
        List<String> out = new ArrayList<>();
        if (type != null && PRESET_CATEGORIES.containsKey(type)) {
            for (String c : PRESET_CATEGORIES.get(type)) out.add(c);
        }
        return out;
    }

    /**
     * Preset sub-categories for a type, including any user-customised list.
     * Only the shop type honours user customisation; other types (and a shop
     * without a saved list) fall back to the compile-time defaults.
     */
    public static List<String> presetCategories(Context ctx, String type) {
        if ("shop".equals(type)) {
            Prefs prefs = new Prefs(ctx);
            String joined = prefs.getShopCategories();
            List<String> out = new ArrayList<>();
            // Null means no saved list. A saved list that is empty or blank-only returns an empty
            // list rather than the defaults. Entries are one per line, trimmed, with blank lines
            // dropped.
            if (joined != null) {
                for (String s : joined.split("\n")) {
                    if (!s.trim().isEmpty()) out.add(s.trim());
                }
                return out;
            }
        }
        return presetCategories(type);
    }
}
