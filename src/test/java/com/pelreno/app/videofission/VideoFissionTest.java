package com.pelreno.app.videofission;

import static com.pelreno.app.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelreno.app.R;
import com.pelreno.app.TestSupport;
import com.pelreno.app.homepage.data.UserRights;
import com.zhihu.matisse.Matisse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** A picked video is turned into several styled videos, each saved to the album. */
@RunWith(RobolectricTestRunner.class)
public class VideoFissionTest {

    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent[] i = new Intent[1];
        assertTrue(await(() -> (i[0] = shadowOf(from).getNextStartedActivity()) != null, 8000));
        assertEquals(type.getName(), i[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, i[0]).setup().get();
    }

    static boolean shown(View v) {
        return v.getVisibility() == View.VISIBLE;
    }

    /** From the count screen on: count, the style chosen by pick, pricing and its confirmation. */
    static VideoFissionStyleActivity run(VideoFissionNumberActivity number, String count, int... pick) {
        ((EditText) number.findViewById(R.id.et)).setText(count);
        number.findViewById(R.id.tv_done).performClick();
        VideoFissionStyleActivity style = next(number, VideoFissionStyleActivity.class);
        for (int id : pick) style.findViewById(id).performClick();
        style.findViewById(R.id.tv_done).performClick();
        View pay = style.findViewById(R.id.view_pay_download);
        assertTrue(await(() -> shown(pay), 8000));
        pay.findViewById(R.id.tv_right).performClick();
        assertTrue(await(() -> shown(style.findViewById(R.id.view_result_dialog)), 8000));
        return style;
    }

    static String title(Activity a) {
        return ((TextView) a.findViewById(R.id.view_result_dialog).findViewById(R.id.tv_title)).getText().toString();
    }

    @Test
    public void pickedVideoBecomesSeveralStyledVideos() throws Exception {
        String phone = "13900016101";
        TestSupport.signIn(phone);
        UserRights.getRights();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File clip = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "shop.mp4");
        Files.copy(new File("stubs/server/data/files/video/v916.mp4").toPath(), clip.toPath());

        VideoFissionActivity a = Robolectric.buildActivity(VideoFissionActivity.class).setup().get();
        a.findViewById(R.id.btn_upload_video).performClick();
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        ArrayList<String> paths = new ArrayList<>(List.of(clip.getPath()));
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra(Matisse.EXTRA_RESULT_SELECTION_PATH, paths));

        VideoFissionStyleActivity style = run(next(a, VideoFissionNumberActivity.class), "3", R.id.rb_medium);
        assertEquals("裂变完成", title(style));
        for (int i = 1; i <= 3; i++)
            assertTrue(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/shop_裂变" + i + ".mp4").isFile());
        // 3 videos of under a minute with 6 features: 3 × 1 × (1 + 6 / 4) points
        assertEquals(6, TestSupport.server().store.user(phone).rights.get("point_used").getAsInt());
    }
}
