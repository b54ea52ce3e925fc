package com.briralor.cashier;

import android.content.Context;

import com.briralor.cashier.sync.Prefs;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers for the tagged-waiters feature. The list of waiters is read from
 * prefs - see {@link Prefs#getTabWaiters()}.
 */
public final class TabWaiters {

    private TabWaiters() {}

    /** One waiter from the synced config - the id is what gets saved on a tab,
     *  the name is only for display. */
    public static final class Waiter {
        public final long id;
        public final String name;
        Waiter(long id, String name) { this.id = id; this.name = name; }
    }

    public static List<Waiter> list(Prefs prefs) {
        List<Waiter> out = new ArrayList<Waiter>();
        String json = prefs.getTabWaiters();
        // Without a stored config the list is empty, which also turns the feature off through
        // enabled().
        if (json == null) {
            return out;
        }
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                // A missing id throws; the catch below then returns only the waiters parsed before
                // the bad entry. A missing name becomes an empty string.
                out.add(new Waiter(o.getLong("id"), o.optString("name", "")));
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    public static boolean enabled(Prefs prefs) {
        return !list(prefs).isEmpty();
    }

    /** Button-ready label for a tab's current tag. */
    public static String label(Prefs prefs, Long waiterId) {
        if (waiterId == null) {
            return "Waiter: tap to choose";
        }
        for (Waiter w : list(prefs)) {
            // waiterId is unboxed here; it is known to be non-null because of the check above.
            if (w.id == waiterId) {
                return "Waiter: " + w.name;
            }
        }
        // An id not in the current config still gets a label, made from the raw number.
        return "Waiter #" + waiterId;
    }

    /** Shows the quick picker: "Not tagged" plus every configured waiter. */
    public static void pick(Context context, Prefs prefs, final OnPicked callback) {
        final List<Waiter> waiters = list(prefs);
        CharSequence[] options = new CharSequence[waiters.size() + 1];
        options[0] = "Not tagged";
        for (int i = 0; i < waiters.size(); i++) {
            options[i + 1] = waiters.get(i).name;
        }
        new Glyphs.Dialog(context)
                .setTitle("Who is serving?")
                .setItems(options, (dialog, which) -> {
                    // Index 0 is "Not tagged", so waiter entries start at which - 1; the list
                    // captured above is the same one the options were built from.
                    if (which == 0) {
                        callback.onPicked(null, label(prefs, null));
                    } else {
                        callback.onPicked(waiters.get(which - 1).id,
                                "Waiter: " + waiters.get(which - 1).name);
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /** Null id means "Not tagged". */
    public interface OnPicked {
        void onPicked(Long waiterId, String label);
    }
}
