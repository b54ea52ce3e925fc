/*
 * Reads optional values from org.json objects so that an absent key, an explicit JSON null and a
 * value that can't be converted all give null, instead of the library's zero or empty defaults.
 * optBool builds on optInt and returns true only for a non-zero number.
 */
package com.briralor.cashier.sync;

import org.json.JSONException;
import org.json.JSONObject;

final class JsonUtil {

    private JsonUtil() {}

    /** Null when the key is absent or JSON null, never a default value. */
    static Double optDouble(JSONObject o, String key) {
        if (!o.has(key) || o.isNull(key)) return null;
        try { return o.getDouble(key); } catch (JSONException e) { return null; }
    }

    static Integer optInt(JSONObject o, String key) {
        if (!o.has(key) || o.isNull(key)) return null;
        try { return o.getInt(key); } catch (JSONException e) { return null; }
    }

    static Long optLong(JSONObject o, String key) {
        if (!o.has(key) || o.isNull(key)) return null;
        try { return o.getLong(key); } catch (JSONException e) { return null; }
    }

    static boolean optBool(JSONObject o, String key) {
        // 1 or 2 give true. 0, a missing key, or a value getInt rejects give false.
        Integer i = optInt(o, key);
        return i != null && i != 0;
    }

    static String optString(JSONObject o, String key) {
        if (!o.has(key) || o.isNull(key)) return null;
        // The has and isNull check has already handled both kinds of null, so the null fallback
        // here only matters for odd values.
        return o.optString(key, null);
    }
}
