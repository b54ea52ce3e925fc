package com.briralor.cashier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Typeface;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Job 6: emoji replacement below API 30. The project runs SDK 35 only; Glyphs fixes ACTIVE when
 * its class initialises and compares each entry with Build.VERSION.SDK_INT as it runs, so a fresh
 * copy of the class is loaded while SDK_INT reads an older level, and driven through fix().
 */
@RunWith(RobolectricTestRunner.class)
public class GlyphsTest {

    private static String fixOn(int sdk, String text) throws Exception {
        return (String) fixOn(sdk, text, String.class);
    }

    private static Object fixOn(int sdk, CharSequence text, Class<?> overload) throws Exception {
        int real = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        try {
            Class<?> glyphs = Class.forName(Glyphs.class.getName(), true, new FreshGlyphs());
            return glyphs.getMethod("fix", overload).invoke(null, text);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", real);
        }
    }

    @Test
    public void replacesOnlyWhatTheRunningLevelCannotDraw() throws Exception {
        String receipts = "\uD83E\uDDFE Receipts";                 // receipt, drawn from 28
        String bucket = "\uD83E\uDEA3 Bucket";                      // bucket, drawn from 30
        String gear = "\u2699\uFE0F Settings";                      // gear, drawn from 23
        String bell = "\uD83D\uDECE\uFE0F Online orders (2)";       // bellhop bell, from 23

        // API 28: the receipt stays, the bucket becomes clinking beer mugs.
        assertEquals(receipts, fixOn(28, receipts));
        assertEquals("\uD83C\uDF7B Bucket", fixOn(28, bucket));
        // API 22: older glyphs are swapped too.
        assertEquals("\uD83D\uDCC3 Receipts", fixOn(22, receipts));
        assertEquals("\uD83D\uDD27\uFE0F Settings", fixOn(22, gear));
        assertEquals("\uD83D\uDD14\uFE0F Online orders (2)", fixOn(22, bell));
        // From API 30 (the running 35) nothing is touched, the same reference comes back.
        assertSame(bucket, Glyphs.fix(bucket));

        // A label with a link or bold keeps them.
        SpannableString bold = new SpannableString(bucket + " \uD83E\uDEA3");
        bold.setSpan(new StyleSpan(Typeface.BOLD), 3, 9, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        Spanned fixed = (Spanned) fixOn(28, bold, CharSequence.class);
        assertEquals("\uD83C\uDF7B Bucket \uD83C\uDF7B", fixed.toString());
        StyleSpan[] kept = fixed.getSpans(0, fixed.length(), StyleSpan.class);
        assertEquals(1, kept.length);
        assertEquals("Bucket", fixed.subSequence(fixed.getSpanStart(kept[0]), fixed.getSpanEnd(kept[0])).toString());
    }

    /** Defines Glyphs (and its nested classes) anew; everything else comes from the sandbox. */
    private static final class FreshGlyphs extends ClassLoader {
        FreshGlyphs() { super(Glyphs.class.getClassLoader()); }

        @Override protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (!name.startsWith(Glyphs.class.getName())) return super.loadClass(name, resolve);
            synchronized (getClassLoadingLock(name)) {
                Class<?> c = findLoadedClass(name);
                if (c != null) return c;
                try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    in.transferTo(out);
                    byte[] b = out.toByteArray();
                    return defineClass(name, b, 0, b.length);
                } catch (java.io.IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
        }
    }
}
