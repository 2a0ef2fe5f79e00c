package com.beltafen.lookbook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import stubs.backend.BackendServer;

/**
 * "Run the app": not a unit test (its name doesn't match surefire's includes, so plain `mvn test`
 * skips it). Start with:  mvn test -Dtest=LaunchApp [-Dapp.seconds=5] [-Dapp.screenshot=target/app.png]
 * It starts the backend replacement, resolves the MAIN/LAUNCHER activity from the merged manifest,
 * starts it, pumps the main looper for app.seconds, prints the view tree of the activity in front
 * and writes a PNG (native graphics).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class LaunchApp {

    @Test
    public void run() throws Exception {
        // The launcher activity is looked up in this package's manifest rather than named here.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        if (ri == null) throw new AssertionError("no MAIN/LAUNCHER activity in the manifest");
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(ri.activityInfo.name);
        main.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
        // The backend is up before the activity starts, so its first requests reach it.
        BackendServer server = new BackendServer();
        server.start();
        System.out.println("[app] backend replacement on 127.0.0.1:" + server.port());
        new stubs.twitter.TwitterServer().start();   // Twitter replacement: http 127.0.0.1:18081
        new stubs.tumblr.TumblrServer().start();     // Tumblr replacement: http 127.0.0.1:18082, https 127.0.0.1:443 (api.tumblr.com)
        System.out.println("[app] launching " + cls.getName());
        Activity activity = Robolectric.buildActivity(cls, main).setup().get();

        // counted in real sleeps: Robolectric's clock stands still while the looper idles
        for (long i = 0; i < 50L * Long.getLong("app.seconds", 2); i++) {
            // 50 passes of 20 ms make a second of real time. The default of 2 seconds gives 100
            // passes.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // the activity in front: the one the launched activity started last, if any
        Intent next = shadowOf(activity).peekNextStartedActivity();
        // A started intent may name no component (an implicit one). It is then left unbuilt.
        if (next != null && next.getComponent() != null) {
            System.out.println("[app] " + cls.getSimpleName() + " started " + next.getComponent().getClassName());
            cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            // The started activity is built anew from its intent. The first one stays where it is
            // and is not shown.
            activity = Robolectric.buildActivity(cls, next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
        }

        View root = activity.getWindow().getDecorView();
        dump(root, "");
        String out = System.getProperty("app.screenshot", "target/screenshots/" + cls.getSimpleName() + ".png");
        // The decor view must be laid out by now. A zero width or height makes createBitmap throw.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File f = new File(out);
        // Made absolute so that a bare file name still has a parent folder.
        f.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(f)) {
            // PNG is lossless; the quality of 100 does not change it.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("[app] screenshot " + root.getWidth() + "x" + root.getHeight() + " -> " + f.getAbsolutePath());
        server.stop();
    }

    /**
     * Prints each view with class, id name, text and bounds, indented two spaces per level.
     */
    private static void dump(View v, String indent) {
        String extra = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        // Views with no id (NO_ID is -1) print none.
        String id = v.getId() > 0 ? " id=" + safeName(v) : "";
        System.out.println("[app] " + indent + v.getClass().getName() + id + extra
                + " [" + v.getLeft() + "," + v.getTop() + " " + v.getWidth() + "x" + v.getHeight() + "]");
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }

    private static String safeName(View v) {
        // Ids that are not resources, such as generated ones, make getResourceEntryName throw, so
        // they print in hex.
        try { return v.getResources().getResourceEntryName(v.getId()); } catch (Exception e) { return "0x" + Integer.toHexString(v.getId()); }
    }
}
