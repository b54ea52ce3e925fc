/*
 * Starts the app's launcher activity under Robolectric with native graphics, prints an indented
 * tree of its visible views, and saves a PNG of the window. launch() finds the activity through
 * the package's launch intent and runs it through setup(). It then drains the main looper, passes
 * the decor view to dump(), and draws the same view into a bitmap. dump() walks the tree depth
 * first and stops at any view that is not visible.
 */
package com.briralor.cashier;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** Not a test: starts the manifest's LAUNCHER activity and prints the screen. mvn test -Dtest=AppLauncher */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent is resolved from the manifest, so whichever activity declares
        // MAIN/LAUNCHER is found without naming it here.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) throw new AssertionError("no MAIN/LAUNCHER activity in the manifest");
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(cls, launch).setup().get();
        // Idling the main looper runs work posted during creation and resume, so the dump and
        // picture show the screen after that work has run.
        ShadowLooper.idleMainLooper();
        StringBuilder sb = new StringBuilder();
        sb.append("=== ").append(app.getClass().getSimpleName()).append(" launched ").append(cls.getName())
          .append(" title='").append(a.getTitle()).append("'\n");
        dump(a.getWindow().getDecorView(), 0, sb);
        System.out.println(sb);
        View root = a.getWindow().getDecorView();
        // The bitmap takes the size that setup()'s layout pass gave the decor view.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File("target/screenshots/launch.png");
        // Creates target/screenshots relative to the working directory, so the file lands beside
        // the build output.
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, fos); }
        System.out.println("=== screenshot: " + out.getAbsolutePath());
    }

    private static void dump(View v, int depth, StringBuilder sb) {
        // INVISIBLE and GONE views are skipped together with their whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        String id = "";
        if (v.getId() != View.NO_ID) {
            // Ids with no resource entry, such as generated ones, throw on lookup and are printed
            // as hex instead.
            try { id = " #" + v.getResources().getResourceEntryName(v.getId()); } catch (Exception e) { id = " #0x" + Integer.toHexString(v.getId()); }
        }
        String text = "";
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            text = " text='" + t.getText() + "'";
            // Only edit fields show a hint, and only when one is set.
            if (v instanceof EditText && t.getHint() != null) text += " hint='" + t.getHint() + "'";
        }
        // A view with no id and no text is printed only in the top three levels, which keeps the
        // outer frame readable; its children are still visited.
        if (!text.isEmpty() || !id.isEmpty() || depth < 3) {
            sb.append("  ".repeat(depth)).append(v.getClass().getSimpleName()).append(id).append(text).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1, sb);
        }
    }
}
