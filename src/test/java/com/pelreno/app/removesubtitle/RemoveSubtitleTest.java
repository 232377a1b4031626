/*
 * Runs the grab-then-erase flow end to end against the test server. A grab starts
 * DoRemoveSubtitleActivity with the path of the downloaded video. The test then supplies a frame,
 * switches to manual mode, drags a corner of the crop rectangle, erases, confirms the pay panel
 * and finds the result in the camera folder. The static helpers grab and shown are shared with
 * GrabBranchesTest.
 */
package com.pelreno.app.removesubtitle;

import static com.pelreno.app.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.pelreno.app.R;
import com.pelreno.app.TestSupport;
import com.pelreno.app.widget.CropRectView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;

/** A video grabbed by its share link has its subtitles erased in a drawn area and the result saved. */
@RunWith(RobolectricTestRunner.class)
public class RemoveSubtitleTest {
    /**
     * The link sits between other words, so the grabber has to pick it out of the surrounding
     * text.
     */
    public static final String LINK = "看看这个视频 https://v.share.video/s/8Kd2x/ 复制此链接打开";

    /**
     * Returns as soon as the click is made; the grab finishes later, so callers must await its
     * outcome. The write-storage permission is granted before the activity is built so the save
     * step is not blocked.
     */
    public static RemoveSubtitleActivity grab(String phone, String text) {
        TestSupport.signIn(phone);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RemoveSubtitleActivity a = Robolectric.buildActivity(RemoveSubtitleActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.et_title)).setText(text);
        ((CheckBox) a.findViewById(R.id.checkbox)).setChecked(true);
        a.findViewById(R.id.tv_grab).performClick();
        return a;
    }

    static boolean shown(View v) {
        return v.getVisibility() == View.VISIBLE;
    }

    /**
     * Down time and event time are the same instant because only the position matters to the crop
     * view's drag handling; the event goes straight to the view.
     */
    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    @Test
    public void grabbedVideoIsErasedInTheDrawnAreaAndSaved() {
        String phone = "13900016001";
        RemoveSubtitleActivity a = grab(phone, LINK);
        Intent[] next = new Intent[1];
        // The one-slot array lets the lambda keep the started intent for the assertions that
        // follow the wait.
        assertTrue(await(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null, 5000));
        assertEquals(DoRemoveSubtitleActivity.class.getName(), next[0].getComponent().getClassName());
        String album = next[0].getStringExtra("url");
        // The "url" extra is a local path to the grabbed file, so it must already exist on disk.
        assertTrue(new File(album).isFile());
        // Robolectric decodes no video: the first frame the screen shows is given here.
        ShadowMediaMetadataRetriever.addFrame(album, -1, Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888));
        DoRemoveSubtitleActivity d = Robolectric.buildActivity(DoRemoveSubtitleActivity.class, next[0]).setup().get();
        TestSupport.run(300);

        d.findViewById(R.id.btn_manual).performClick();
        TestSupport.run(300);
        CropRectView crop = d.findViewById(R.id.view_select);
        // four_corner_coordinate_positions is static, so the test reads it without the view
        // instance; row 0 holds the x and y of the first corner.
        float x = CropRectView.four_corner_coordinate_positions[0][0], y = CropRectView.four_corner_coordinate_positions[0][1];
        touch(crop, MotionEvent.ACTION_DOWN, x, y);
        // The corner is dragged by (-10, -8) from where it starts, so the assertion below expects
        // x to have moved by more than the 0.1 tolerance.
        touch(crop, MotionEvent.ACTION_MOVE, x - 10, y - 8);
        touch(crop, MotionEvent.ACTION_UP, x - 10, y - 8);
        assertNotEquals(x, CropRectView.four_corner_coordinate_positions[0][0], 0.1f);

        d.findViewById(R.id.tv_remove).performClick();
        View pay = d.findViewById(R.id.view_pay_download);
        assertTrue(await(() -> shown(pay), 5000));
        pay.findViewById(R.id.tv_right).performClick();
        View result = d.findViewById(R.id.view_result_dialog);
        assertTrue(await(() -> shown(result), 8000));
        assertEquals("擦除完成", ((TextView) result.findViewById(R.id.tv_title)).getText().toString());
        // The saved name is the grabbed name with its extension suffix replaced; for example,
        // "v.mp4" becomes "v_去字幕.mp4" under DCIM/Camera.
        String name = new File(album).getName().replace(".mp4", "_去字幕.mp4");
        assertTrue(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + name).isFile());
        // a grab of a video under a minute costs 1 point, its erase 2
        assertEquals(3, TestSupport.server().store.user(phone).rights.get("point_used").getAsInt());
    }
}
