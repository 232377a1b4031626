package com.pelreno.app.videofission;

import static com.pelreno.app.TestSupport.await;
import static com.pelreno.app.videofission.VideoFissionTest.next;
import static com.pelreno.app.videofission.VideoFissionTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.EditText;

import com.pelreno.app.R;
import com.pelreno.app.TestSupport;
import com.pelreno.server.VideoToolsApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** A fission whose task fails downloads nothing and its retry runs the task again, uncharged. */
@RunWith(RobolectricTestRunner.class)
public class FissionFailureTest {

    private static String record() {
        return TestSupport.server().store.area(VideoToolsApi.class).tasks.values().stream()
                .filter(t -> t.type.equals("fission")).reduce((x, y) -> y).get().id;
    }

    @Test
    public void failedTaskStatusOffersRetryNotDownload() {
        String phone = "13900016102";
        TestSupport.signIn(phone);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        VideoFissionActivity a = Robolectric.buildActivity(VideoFissionActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.et_title)).setText("https://v.share.video/s/Fs01/");
        ((CheckBox) a.findViewById(R.id.checkbox)).setChecked(true);
        a.findViewById(R.id.tv_grab).performClick();

        // one feature gives a single variant, so a task for 2 videos fails
        VideoFissionStyleActivity style = VideoFissionTest.run(next(a, VideoFissionNumberActivity.class), "2",
                R.id.btn_by_feature, R.id.tv_lens_flip);
        assertEquals("裂变失败", title(style));
        String failed = record();
        TestSupport.run(500); // as a person reads the dialog
        style.findViewById(R.id.view_result_dialog).findViewById(R.id.tv_right).performClick();
        assertTrue(await(() -> !record().equals(failed), 5000));
        assertTrue(await(() -> VideoFissionTest.shown(style.findViewById(R.id.view_result_dialog)), 8000));
        assertEquals("裂变失败", title(style));
        File[] saved = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera").listFiles((d, n) -> n.contains("_裂变"));
        assertFalse(saved != null && saved.length > 0);
        // only the grab was charged
        assertEquals(1, TestSupport.server().store.user(phone).rights.get("point_used").getAsInt());
    }
}
