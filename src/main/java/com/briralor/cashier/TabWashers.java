package com.briralor.cashier;

import android.content.Context;

import com.briralor.cashier.sync.Prefs;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pick-from-list "who washed the car?" support, a lighter cousin of
 * {@link TabWaiters}. The roster comes from {@link Prefs#getTabWashers()}, so staff
 * tap a name instead of typing one.
 */
public final class TabWashers {

    private TabWashers() {}

    /**
     * One roster entry; id is what gets stored on a tab, name is only shown.
     */
    public static final class Washer {
        public final long id;
        public final String name;
        Washer(long id, String name) { this.id = id; this.name = name; }
    }

    /** The stored roster, or empty when none is stored. */
    public static List<Washer> list(Prefs prefs) {
        List<Washer> out = new ArrayList<>();
        String json = prefs.getTabWashers();
        if (json == null) return out;
        try {
            JSONArray a = new JSONArray(json);
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                // A missing "id" throws and ends the loop, keeping earlier entries; a missing name
                // becomes the empty string.
                out.add(new Washer(o.getLong("id"), o.optString("name", "")));
            }
        } catch (Exception ignored) {
            // a malformed roster just yields what was parsed so far
        }
        return out;
    }

    /** True iff the washer row should show at all, i.e. a roster exists. */
    public static boolean enabled(Prefs prefs) {
        return !list(prefs).isEmpty();
    }

    /** The tap-to-open row label, also the resting state. */
    public static String label(Prefs prefs, Long washerId) {
        if (washerId == null) return "Washed by: tap to choose";
        // Unboxes washerId for the compare. An id no longer in the roster falls through to a bare
        // number label.
        for (Washer w : list(prefs)) if (w.id == washerId) return "Washed by: " + w.name;
        return "Washer #" + washerId;
    }

    public interface OnPicked {
        /** {@code null} when the user picked "Not tagged". */
        void onPicked(Long washerId, String newLabel);
    }

    public static void pick(Context context, Prefs prefs, OnPicked callback) {
        List<Washer> washers = list(prefs);
        // Slot 0 is reserved for "Not tagged", so roster entry i sits at i + 1 and the click index
        // is shifted back by one.
        CharSequence[] items = new CharSequence[washers.size() + 1];
        items[0] = "Not tagged";
        for (int i = 0; i < washers.size(); i++) items[i + 1] = washers.get(i).name;
        new Glyphs.Dialog(context)
                .setTitle("Who washed the car?")
                .setItems(items, (dialog, which) -> {
                    // Choosing "Not tagged" reports null with the resting label, which clears any
                    // earlier pick.
                    if (which == 0) callback.onPicked(null, label(prefs, null));
                    else callback.onPicked(washers.get(which - 1).id,
                            "Washed by: " + washers.get(which - 1).name);
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
