/*
 * Lists the launcher activities that the package manager holds for this package and brings each
 * one through Robolectric's setup. It then calls the host and lays the window's decor view out at
 * 480 by 800. rows and text turn that view tree into one printed line per RecyclerView child. The
 * same laid-out tree is then drawn to a PNG named after the activity class.
 */
package net.quatalor.shariah;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as its host does (ScreenHost: the media-host stand-in, the services): opens
 * every launcher activity of the packaged manifest, prints what each screen shows and draws it to
 * target/screens/. Run by the README's start command; not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ScreenHost host = new ScreenHost();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        File dir = new File("target/screens");
        dir.mkdirs();
        for (ResolveInfo entry : entries) {
            String name = entry.activityInfo.name;
            Class<?> type;
            try {
                // A manifest entry whose class is not on the classpath is reported and skipped, so
                // the remaining screens still run.
                type = Class.forName(name);
            } catch (ClassNotFoundException e) {
                System.out.println("== " + name + ": not built yet");
                continue;
            }
            // Each activity gets its own copy of the launcher intent aimed at its class; setup()
            // takes it through create, start and resume and makes it visible.
            Activity activity = Robolectric.buildActivity(type.asSubclass(Activity.class),
                    new Intent(launcher).setClassName(launcher.getPackage(), name)).setup().get();
            // Runs after setup and before the measuring below, so the printout and the picture
            // both come after it.
            host.run();
            View root = activity.getWindow().getDecorView();
            // Fixed EXACTLY specs give every screen the same 480 by 800 size, matching the bitmap
            // drawn below.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            System.out.println("== " + name + ": " + activity.getTitle());
            for (String row : rows(root)) {
                System.out.println("   " + row);
            }
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File(dir, type.getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   drawn to " + png);
        }
        if (entries.isEmpty()) {
            System.out.println("== no launcher activity in the manifest");
        }
    }

    /**
     * Stops at the first RecyclerView on each branch and makes one row of each of its children.
     * Only the item views the list has laid out are children, so rows beyond the 800-pixel height
     * are usually not listed. A view outside any RecyclerView adds nothing.
     */
    private static List<String> rows(View view) {
        List<String> rows = new ArrayList<>();
        if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                rows.add(text(list.getChildAt(i)));
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                rows.addAll(rows(group.getChildAt(i)));
            }
        }
        return rows;
    }

    private static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        // A group joins its children's non-empty texts depth first with " | ", and any other view
        // gives an empty string; a row holding TextViews "A", an empty one and "B" gives "A | B".
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String part = text(group.getChildAt(i));
                if (!part.isEmpty()) {
                    text.append(text.length() > 0 ? " | " : "").append(part);
                }
            }
        }
        return text.toString();
    }
}
