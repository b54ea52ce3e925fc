package com.briralor.cashier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The hand-written R classes are what the code is compiled against; aapt's R.txt is what the
 * packaged resources hold. A field missing from res/values/public.xml (or pinned to the wrong
 * value) would make a screen look up the wrong view, so every field must match R.txt.
 */
public class ResourceIdsTest {

    @Test
    public void everyRFieldMatchesTheCompiledResources() throws Exception {
        // "int <type> <name> <value>" lines, e.g. "int id drawerPanel 0x7f050080".
        File rTxt = new File(System.getProperty("buildDir", "target"), "aapt/R.txt");
        Map<String, Integer> compiled = new HashMap<>();
        for (String line : Files.readAllLines(rTxt.toPath(), StandardCharsets.UTF_8)) {
            String[] p = line.trim().split("\\s+");
            if (p.length == 4 && p[0].equals("int")) {
                compiled.put(p[1] + "/" + p[2], Integer.decode(p[3]));
            }
        }

        List<String> wrong = new ArrayList<>();
        int checked = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) checked += compare(type, compiled, wrong);
        checked += compare(androidx.lifecycle.runtime.R.id.class, compiled, wrong);

        assertTrue("no R fields found", checked > 400);
        assertEquals("R fields missing from or differing in " + rTxt, "[]", wrong.toString());
    }

    private static int compare(Class<?> type, Map<String, Integer> compiled, List<String> wrong)
            throws IllegalAccessException {
        int n = 0;
        for (Field f : type.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers()) || f.getType() != int.class) continue;
            n++;
            String key = type.getSimpleName() + "/" + f.getName();
            Integer expected = compiled.get(key);
            int actual = f.getInt(null);
            if (expected == null || expected != actual) {
                wrong.add(key + "=0x" + Integer.toHexString(actual)
                        + (expected == null ? " (absent)" : " (R.txt 0x" + Integer.toHexString(expected) + ")"));
            }
        }
        return n;
    }
}
