/*
 * Tests the video trimmer VideoClipActivity2 as both editors reach it. video copies a stub clip
 * into the app's Movies folder and registers its duration, size and frames with Robolectric's
 * ShadowMediaMetadataRetriever, since nothing really decodes the file. pickVideo taps the shown
 * group and picks the file, so the editor starts the trimmer and its Intent is returned. next
 * presses the button labelled 下一步 and feeds the trimmer's result back to the editor as an activity
 * result. The first test checks the start against the strip's scroll position; the second checks
 * the duration the local-render editor passes from the template.
 */
package com.pelreno.app.standardtemplate;

import static com.pelreno.app.standardtemplate.TemplateRealtimeEditTest.tap;
import static com.pelreno.app.standardtemplate.TemplateRealtimeEditTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.pelreno.app.App;
import com.pelreno.app.R;
import com.pelreno.app.TestSupport;
import com.pelreno.app.standardtemplate.model.MediaUiModel2;
import com.pelreno.app.standardtemplate.widget.TemplateView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.nio.file.Files;

/** A video picked for a picture is trimmed from the start chosen on the thumbnail strip. */
@RunWith(RobolectricTestRunner.class)
public class VideoClipTest {

    /** A video in the phone's Movies, with what the phone's decoder reads from it (20 s, 640x360, frames). */
    static File video() throws Exception {
        File f = new File(App.getInstance().getExternalFilesDir(Environment.DIRECTORY_MOVIES), "clip.mp4");
        Files.copy(new File(TestSupport.server().store.dataDir, "files/video/v169.mp4").toPath(), f.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // The shadow keys metadata by path, so it must be registered with the same path the picker
        // hands over; 20000 is the duration in milliseconds.
        ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "20000");
        ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
        // Frames are registered at times -1 and 0 before the test adds one at the chosen start.
        frame(f, -1);
        frame(f, 0);
        return f;
    }

    static void frame(File f, long timeUs) {
        Bitmap b = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        // The colour depends on the time, with 0xff000000 keeping it opaque, so frames at
        // different times differ; time 0 gives opaque black.
        b.eraseColor(0xff000000 | (int) timeUs);
        ShadowMediaMetadataRetriever.addFrame(f.getPath(), timeUs, b);
    }

    /** In the editor: tap the picture of the shown group, replace it with the video; the trimmer opens. */
    static Intent pickVideo(Activity act, File video) {
        TemplateView group = TemplateEditTest.shown(act);
        tap(group, group.getWidth() / 2f, group.getHeight() / 2f);
        act.findViewById(R.id.tv_replace).performClick();
        TemplateEditTest.pick(act, video.getPath());
        // The next activity the editor starts after the pick is the trimmer, and its Intent is
        // later used to match the result.
        return shadowOf(act).getNextStartedActivity();
    }

    /** Taps 下一步 and hands the trimmer's result back to the editor. */
    static Intent next(TemplateEditActivity act, Intent trim, VideoClipActivity2 clip) {
        withText(clip.getWindow().getDecorView(), "下一步").performClick();
        // The Intent the trimmer set as its result is passed to receiveResult together with the
        // trim Intent, so the editor sees an answer to the request it started.
        Intent result = shadowOf(clip).getResultIntent();
        shadowOf(act).receiveResult(trim, Activity.RESULT_OK, result);
        return result;
    }

    @Test
    public void theTrimmerReturnsTheVideoAndTheStartChosenOnTheStrip() throws Exception {
        TestSupport.signIn("13900001206");
        File video = video();
        TemplateEditActivity act = TemplateEditTest.open(0, null).get();
        Intent trim = pickVideo(act, video);
        assertEquals(VideoClipActivity2.class.getName(), trim.getComponent().getClassName());
        VideoClipActivity2 clip = Robolectric.buildActivity(VideoClipActivity2.class, trim).setup().get();
        // The strip can only scroll once the thumbnails are wider than the scroll view, so the
        // test waits for that.
        assertTrue(TestSupport.await(() -> clip.findViewById(R.id.thumb).getWidth() > clip.findViewById(R.id.scroll_view).getWidth(), 5000));

        // scroll the strip along: the start is the scrolled share of the 20 s video
        HorizontalScrollView strip = clip.findViewById(R.id.scroll_view);
        // scrollTo limits the offset to the thumb width minus the view width, so the real offset
        // is read back from getScrollX before the start is worked out.
        strip.scrollTo(clip.findViewById(R.id.thumb).getWidth() / 2, 0);
        TestSupport.run(100);
        // The start is the scrolled share of the 20000 ms video: a 2000 px strip scrolled by 1000
        // px gives 10000 ms.
        int ms = (int) (strip.getScrollX() / (float) clip.findViewById(R.id.thumb).getWidth() * 20000);
        assertTrue(ms > 1000);
        // The label shows whole seconds only, so 10500 ms reads "00:10".
        assertEquals(String.format("00:%02d", ms / 1000), ((TextView) clip.findViewById(R.id.tv_start)).getText().toString());
        // The frame is registered in microseconds and keeps the fraction, so 10500 ms becomes
        // 10,500,000.
        frame(video, (long) (ms / 1000f * 1000 * 1000));
        Intent result = next(act, trim, clip);
        assertEquals(video.getPath(), result.getStringExtra("path"));
        // start_time is a float in seconds, and 10500 ms comes back as 10.5.
        assertEquals(ms / 1000f, result.getFloatExtra("start_time", 0), 0.001);
        MediaUiModel2 model = (MediaUiModel2) act.mTemplateModel.groups.get(1).getAssets().get(0).ui;
        assertEquals(video.getPath(), model.getAssetPath());
        assertEquals("抠像", ((TextView) act.findViewById(R.id.tv_matting)).getText().toString());
    }

    @Test
    public void aVideoIsTrimmedToItsPlaceInTheLocalRenderEditor() throws Exception {
        TestSupport.signIn("13900001210");
        TemplateRealtimeEditActivity act = TemplateRealtimeEditTest.open(0, null).get();
        Intent trim = pickVideo(act, video());
        // the picture's place lasts the whole 15 s template (375 frames at 25 fps)
        assertEquals(15f, trim.getFloatExtra(VideoClipActivity2.KEY_TEMPLATE_DURATION, 0), 0.001f);
        VideoClipActivity2 clip = Robolectric.buildActivity(VideoClipActivity2.class, trim).setup().get();
        assertTrue(TestSupport.await(() -> clip.findViewById(R.id.thumb).getWidth() > 0, 5000));
        assertEquals("15.0s", ((TextView) clip.findViewById(R.id.duration)).getText().toString());
    }
}
