/*
 * A single Robolectric test drives the app from its launcher entry. A deque of Started records
 * plays the task's back stack, follow() settles the starts and finishes the app requested, run()
 * advances real time and the main looper together, and show() prints texts and writes a PNG for
 * each stage. The top activity must be fetched through follow() before each step, because
 * Robolectric only records the app's start requests until follow picks them up.
 */
package com.pelreno.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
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
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.List;

/**
 * Starts the app the way a person does: launches the manifest's LAUNCHER activity, lets the clock run
 * (the splash, then the tabs), prints the shown texts with their id names and saves a screenshot of each stage.
 * Taps (view id names, or "back") go to the activity on top; as the phone does, the activities and services the
 * app starts are brought up, and a finished activity hands its result to the one below.
 * <pre>
 *   mvn -q test -Dtest=StartApp -Dpelreno.server=http://127.0.0.1:8089   [-Dstart.seconds=8] [-Dstart.tap=tv_agree,...]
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
        // The first match is taken; if the manifest has no LAUNCHER activity, the list is empty
        // and get(0) throws.
        String name = found.get(0).activityInfo.name;
        ArrayDeque<Started> stack = new ArrayDeque<>();
        // The launcher activity is pushed with -1, since no one waits for its result.
        stack.push(new Started(Robolectric.buildActivity(activityClass(name), intent.setClassName(app, name)).setup(), -1));
        run(1000);
        show(stack.peek().activity(), "splash");
        // The default "" splits to a single empty entry, which the isEmpty check skips.
        // "tv_agree,back", for example, gives a tap followed by a back press.
        for (String id : System.getProperty("start.tap", "").split(",")) {
            if (id.isEmpty()) {
                continue;
            }
            Activity top = follow(stack);
            if (id.equals("back")) {
                // a person's press on the back key
                top.onBackPressed();
            } else {
                // a person's tap on the view with that id name, once it shows (10 s at most)
                View view = null;
                // This polls every 500 ms, 21 times at most (0 through 10000), and calls follow
                // again each time so a screen opened meanwhile is searched. An id that never shows
                // leaves view null, and performClick then fails the test with a
                // NullPointerException.
                for (int waited = 0; waited <= 10000 && view == null; waited += 500) {
                    run(500);
                    top = follow(stack);
                    view = topmost(top.getWindow().getDecorView(), top.getResources().getIdentifier(id, "id", top.getPackageName()));
                }
                view.performClick();
            }
            // The tap gets 4 s to take effect before its snapshot.
            run(4000);
            show(follow(stack), "tap-" + id);
        }
        // Integer.getInteger falls back to 8, so the final wait is 8000 ms by default.
        run(1000L * Integer.getInteger("start.seconds", 8));
        show(follow(stack), "started");
    }

    /** An activity the host started, with the request code it was started for (-1: no result wanted). */
    private record Started(ActivityController<? extends Activity> controller, int requestCode) {
        Activity activity() {
            return controller.get();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(String name) throws ClassNotFoundException {
        // The cast is unchecked; a class that is not an Activity fails only when it is built.
        return (Class<? extends Activity>) Class.forName(name);
    }

    /**
     * The host's part between taps: starts the services and activities the app asked for, and closes finished
     * activities, handing their result to the one below. Returns the activity on top.
     */
    private static Activity follow(ArrayDeque<Started> stack) throws Exception {
        // The loop repeats until a pass neither pushes nor pops, since a new activity may itself
        // start something or finish at once.
        boolean changed = true;
        while (changed) {
            changed = false;
            Intent service;
            // Only services started by the top activity are drained. Each one is created and given
            // a single start command with startId 1.
            while ((service = shadowOf(stack.peek().activity()).getNextStartedService()) != null) {
                @SuppressWarnings("unchecked")
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(service.getComponent().getClassName());
                Robolectric.buildService(cls, service).create().startCommand(0, 1);
                System.out.println("== service started: " + cls.getName());
            }
            // An intent without a component is consumed here but never followed.
            ShadowActivity.IntentForResult next = shadowOf(stack.peek().activity()).getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent() != null) {
                // The lower activity is paused and stopped before the new one is set up, in the
                // order a device uses.
                stack.peek().controller().pause().stop();
                ActivityController<? extends Activity> started = Robolectric.buildActivity(activityClass(next.intent.getComponent().getClassName()), next.intent).setup();
                // one task: only the launcher's activity is its root, so back finishes the others
                shadowOf(started.get()).setIsTaskRoot(false);
                stack.push(new Started(started, next.requestCode));
                run(1000);
                changed = true;
            } else if (stack.size() > 1 && stack.peek().activity().isFinishing()) {
                Started done = stack.pop();
                done.controller().pause().stop().destroy();
                // Only activities started with a request code of 0 or more deliver a result;
                // receiveResult finds that code from the intent they were started with.
                if (done.requestCode() >= 0) {
                    shadowOf(stack.peek().activity()).receiveResult(done.activity().getIntent(),
                            shadowOf(done.activity()).getResultCode(), shadowOf(done.activity()).getResultIntent());
                }
                // restart() and resume() give the uncovered activity onRestart, onStart and
                // onResume.
                stack.peek().controller().restart().resume();
                run(1000);
                changed = true;
            }
        }
        return stack.peek().activity();
    }

    /** The shown view with that id that is drawn last (on top), or null. */
    private static View topmost(View v, int id) {
        // The tree is walked pre-order, and every later match replaces the earlier one, so the
        // last match in child order wins, for example a dialog's button over a view with the same
        // id underneath.
        View found = v.getId() == id && v.isShown() ? v : null;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View child = topmost(((ViewGroup) v).getChildAt(i), id);
                found = child != null ? child : found;
            }
        }
        return found;
    }

    /** Lets the app's clock and its background threads run for the given time. */
    private static void run(long millis) throws InterruptedException {
        // Each round sleeps 100 ms of real time for background threads, then advances the looper's
        // clock by 100 ms; 1000 ms gives 10 rounds.
        for (long t = 0; t < millis; t += 100) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static void show(Activity activity, String stage) throws Exception {
        View decor = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getName() + ": " + stage);
        dump(decor, 1);
        // The decor must already be laid out, because createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and names come from the stage, so
        // repeating a tap id overwrites its earlier screenshot.
        File png = new File("target/screenshots/StartApp-" + stage + ".png");
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("== screenshot " + png.getAbsolutePath());
    }

    private static void dump(View v, int depth) {
        // A hidden view hides its whole subtree from the dump.
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            String id = "";
            if (v.getId() != View.NO_ID) {
                try {
                    // Ids generated at run time have no entry name, so getResourceEntryName throws
                    // NotFoundException and the id is printed in hex instead.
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
