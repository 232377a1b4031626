package com.pelreno.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

/**
 * Starts the app the way a person does: launches the manifest's LAUNCHER activity, lets the clock run
 * (the splash, then the tabs), prints the shown texts with their id names and saves a screenshot of each stage.
 * <pre>
 *   mvn -q test -Dtest=StartApp -Dpelreno.server=http://127.0.0.1:8089   [-Dstart.seconds=8] [-Dstart.tap=tv_agree]
 * </pre>
 * Not matched by Surefire's default includes, so a plain "mvn test" does not run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
        String name = found.get(0).activityInfo.name;
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
        try (ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent.setClassName(app, name)).setup()) {
            Activity activity = controller.get();
            run(1000);
            show(activity, "splash");
            for (String id : System.getProperty("start.tap", "").split(",")) {
                if (!id.isEmpty()) {
                    // a person's tap on the view with that id name
                    activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName())).performClick();
                }
            }
            run(1000L * Integer.getInteger("start.seconds", 8));
            show(activity, "started");
        }
    }

    /** Lets the app's clock and its background threads run for the given time. */
    private static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static void show(Activity activity, String stage) throws Exception {
        View decor = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getName() + ": " + stage);
        dump(decor, 1);
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/screenshots/StartApp-" + stage + ".png");
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("== screenshot " + png.getAbsolutePath());
    }

    private static void dump(View v, int depth) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            String id = "";
            if (v.getId() != View.NO_ID) {
                try {
                    id = "#" + v.getResources().getResourceEntryName(v.getId());
                } catch (RuntimeException e) {
                    id = "#" + Integer.toHexString(v.getId());
                }
            }
            System.out.println("  ".repeat(depth) + v.getClass().getSimpleName() + id + ": " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                dump(((ViewGroup) v).getChildAt(i), depth + 1);
            }
        }
    }
}
