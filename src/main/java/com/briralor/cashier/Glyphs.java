package com.briralor.cashier;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Swaps emoji that older Android versions can't draw for similar ones they can. Each entry records
 * the API level from which the emoji is drawn and the replacement shown below that level.
 */
public final class Glyphs {
    /** Emoji to (minimum API it is drawn from, replacement shown below that). */
    private static final Map<String, Object[]> MAP = new LinkedHashMap<>();

    /** Below API 30 some entry may apply; from there on nothing is replaced. */
    private static final boolean ACTIVE = Build.VERSION.SDK_INT < Build.VERSION_CODES.R;

    static {
        put("\uD83D\uDECE", 23, "\uD83D\uDD14"); // bellhop bell - bell
        put("\uD83C\uDFF7", 23, "\uD83D\uDD16"); // label - bookmark
        put("\uD83D\uDDA8", 23, "\uD83D\uDCE0"); // printer - fax machine
        put("\uD83C\uDF7D", 23, "\uD83C\uDF74"); // fork and knife with plate - fork and knife
        put("\uD83D\uDDBC", 23, "\uD83C\uDFA8"); // framed picture - artist palette
        put("\uD83C\uDFCB", 23, "\uD83D\uDCAA"); // weight lifter - flexed biceps
        put("\uD83D\uDECC", 23, "\uD83D\uDCA4"); // sleeping accommodation - zzz
        put("\uD83D\uDECF", 23, "\uD83D\uDCA4"); // bed - zzz
        put("\uD83D\uDDD1", 23, "\uD83D\uDEAE"); // wastebasket - litter in bin sign
        put("\uD83D\uDD79", 23, "\uD83C\uDFAE"); // joystick - video game
        put("\u2699", 23, "\uD83D\uDD27");       // gear - wrench
        put("\u23F1", 23, "\u23F0");             // stopwatch - alarm clock
        put("\u2328", 23, "\uD83D\uDCBB");       // keyboard - laptop
        put("\uD83D\uDECD", 23, "\uD83D\uDECD"); // shopping bags - same glyph, so put() skips it
        put("\uD83E\uDDD6", 26, "\u2668");       // person in steamy room - hot springs
        put("\uD83E\uDDFE", 28, "\uD83D\uDCC3"); // receipt - page with curl
        put("\uD83E\uDDF3", 28, "\uD83D\uDCBC"); // luggage - briefcase
        put("\uD83E\uDDF9", 28, "\uD83D\uDEAE"); // broom - litter in bin sign
        put("\uD83E\uDDED", 28, "\uD83C\uDF10"); // compass - globe
        put("\uD83E\uDDEE", 28, "\uD83D\uDCCA"); // abacus - bar chart
        put("\uD83E\uDDD1\u200D\uD83C\uDFEB", 29, "\uD83D\uDC64"); // teacher - bust in silhouette
        put("\uD83E\uDEA3", 30, "\uD83C\uDF7B"); // bucket - clinking beer mugs
    }

    /**
     * An entry mapped to itself would cost a contains() scan on every call and change nothing.
     */
    private static void put(String emoji, int minApi, String replacement) {
        // An emoji mapped to itself needs no entry.
        if (!emoji.equals(replacement)) MAP.put(emoji, new Object[]{minApi, replacement});
    }

    private Glyphs() {}

    /** Swaps undrawable emoji in one piece of text; returns it untouched when nothing needed changing. */
    public static CharSequence fix(CharSequence text) {
        // Text from API 30 on, null and empty text all come back as the same reference, so a
        // caller can tell "unchanged" by identity alone.
        if (!ACTIVE || text == null || text.length() == 0) return text;
        String s = text.toString();
        String out = s;
        // Text with spans (links, bold, colour) gets the same swaps in place, so its spans stay.
        SpannableStringBuilder spanned = text instanceof Spanned ? new SpannableStringBuilder(text) : null;
        for (Map.Entry<String, Object[]> e : MAP.entrySet()) {
            // The entry's API level is compared to the running device, so on API 28 only entries
            // at 29 or 30 apply. Each entry applies to the output of the ones before it, in
            // insertion order.
            if (Build.VERSION.SDK_INT < (int) e.getValue()[0] && out.contains(e.getKey())) {
                out = out.replace(e.getKey(), (String) e.getValue()[1]);
                if (spanned != null) replaceIn(spanned, e.getKey(), (String) e.getValue()[1]);
            }
        }
        // Returning the original object here is what lets apply() skip setText/setHint when
        // nothing was swapped. A new but equal String would trigger a needless relayout.
        if (out.equals(s)) return text;
        // A replacement can leave two variation selectors side by side; collapse them into one.
        if (spanned != null) {
            replaceIn(spanned, "\uFE0F\uFE0F", "\uFE0F");
            return spanned;
        }
        return out.replace("\uFE0F\uFE0F", "\uFE0F");
    }

    /** Replaces every occurrence of {@code from} in a spanned text, keeping its spans. */
    private static void replaceIn(SpannableStringBuilder b, String from, String to) {
        for (int i = TextUtils.indexOf(b, from); i >= 0; i = TextUtils.indexOf(b, from, i + to.length())) {
            b.replace(i, i + from.length(), to);
        }
    }

    /**
     * This overload keeps String callers from getting a CharSequence back. It passes null through
     * as null.
     */
    public static String fix(String text) {
        CharSequence c = fix((CharSequence) text);
        return c == null ? null : c.toString();
    }

    /** Fixes the text and hints of every TextView in a view tree. */
    public static void apply(View root) {
        if (!ACTIVE || root == null) return;
        if (root instanceof TextView) {
            TextView tv = (TextView) root;
            CharSequence t = tv.getText();
            CharSequence f = fix(t);
            // Reference comparison is deliberate: fix() returns the same object when nothing
            // changed. Skipping setText then keeps a layout pass from firing the global-layout
            // listener again in a loop.
            if (f != t) tv.setText(f);
            CharSequence h = tv.getHint();
            CharSequence fh = fix(h);
            if (fh != h) tv.setHint(fh);
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            // Recursion is depth-first over the whole tree, so the cost grows with view count on
            // every layout pass watch() triggers.
            for (int i = 0; i < g.getChildCount(); i++) apply(g.getChildAt(i));
        }
    }

    /** Fixes a window now and again on every layout pass - covers labels set in code after inflating. */
    public static void watch(final View decor) {
        if (!ACTIVE || decor == null) return;
        // The tag stops a second listener from being added when the same window resumes again.
        // Without it every onResume would stack another full-tree scan per layout.
        if (decor.getTag(R.id.glyphsWatched) != null) return; // once per window
        decor.setTag(R.id.glyphsWatched, Boolean.TRUE);
        apply(decor);
        // The listener is never removed, so it lives as long as the decor view and its tree.
        decor.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() { apply(decor); }
        });
    }

    /** Watches every activity's window as it resumes. */
    public static void install(Application app) {
        if (!ACTIVE) return;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // onResume rather than onCreate, so the decor view exists and content set in onCreate
            // is already inflated.
            @Override public void onActivityResumed(Activity a) { watch(a.getWindow().getDecorView()); }
            @Override public void onActivityCreated(Activity a, Bundle b) {}
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            @Override public void onActivityDestroyed(Activity a) {}
        });
    }

    /**
     * An AlertDialog builder that fixes its strings before they become views, and watches the
     * dialog's window once it is shown.
     */
    public static class Dialog extends AlertDialog.Builder {
        public Dialog(Context context) { super(context); }

        /**
         * The builder overrides catch text before AlertDialog builds its views. Strings set later
         * through the dialog's own setters only get fixed by the watch() started in create().
         */
        @Override public AlertDialog.Builder setTitle(CharSequence title) { return super.setTitle(fix(title)); }
        @Override public AlertDialog.Builder setMessage(CharSequence message) { return super.setMessage(fix(message)); }
        @Override public AlertDialog.Builder setItems(CharSequence[] items, DialogInterface.OnClickListener l) {
            return super.setItems(fixAll(items), l);
        }
        @Override public AlertDialog.Builder setSingleChoiceItems(CharSequence[] items, int checked, DialogInterface.OnClickListener l) {
            return super.setSingleChoiceItems(fixAll(items), checked, l);
        }
        @Override public AlertDialog.Builder setMultiChoiceItems(CharSequence[] items, boolean[] checked, DialogInterface.OnMultiChoiceClickListener l) {
            return super.setMultiChoiceItems(fixAll(items), checked, l);
        }
        @Override public AlertDialog.Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener l) {
            return super.setPositiveButton(fix(text), l);
        }
        @Override public AlertDialog.Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener l) {
            return super.setNegativeButton(fix(text), l);
        }
        @Override public AlertDialog.Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener l) {
            return super.setNeutralButton(fix(text), l);
        }

        @Override public AlertDialog create() {
            final AlertDialog d = super.create();
            // Wait for the dialog to be shown (polling every 200 ms, up to 150 times), then watch its window.
            if (ACTIVE) {
                // The main looper is used because watch() touches views and must run on the UI
                // thread whatever thread calls create().
                final Handler h = new Handler(Looper.getMainLooper());
                h.post(new Runnable() {
                    int n = 0;
                    @Override public void run() {
                        // The dialog is often created and then shown by the caller, so its window
                        // may not be showing yet. Polling every 200 ms for up to 150 tries gives
                        // up after about 30 s if the dialog is never shown.
                        if (d.isShowing() && d.getWindow() != null) watch(d.getWindow().getDecorView());
                        else if (++n < 150) h.postDelayed(this, 200);
                    }
                });
            }
            return d;
        }

        private static CharSequence[] fixAll(CharSequence[] items) {
            // A new array is returned so the caller's array is not altered. Null and inactive
            // cases return the input itself.
            if (!ACTIVE || items == null) return items;
            CharSequence[] out = new CharSequence[items.length];
            for (int i = 0; i < items.length; i++) out[i] = fix(items[i]);
            return out;
        }
    }
}
