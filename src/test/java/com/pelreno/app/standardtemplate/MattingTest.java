/*
 * Exercises matting in the template editor in three ways: phone-side MattingActivity on a trimmed
 * video, cloud-side ApiMattingActivity on a picture, and template groups whose assets are paired
 * so that a pick for one slot fills another with a server result. Each screen is built from the
 * intent the editor started, and its result intent is handed back with receiveResult. Helpers from
 * VideoClipTest, TemplateEditTest and TemplateRealtimeEditTest open the editor, pick media and tap
 * the canvas.
 */
package com.pelreno.app.standardtemplate;

import static com.pelreno.app.standardtemplate.TemplateRealtimeEditTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelreno.app.App;
import com.pelreno.app.R;
import com.pelreno.app.TestSupport;
import com.pelreno.app.standardtemplate.model.MediaUiModel2;
import com.pelreno.app.standardtemplate.widget.TemplateView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** Matting and the AI assets: a video matted on the phone, a picture matted in the cloud, a keying asset. */
@RunWith(RobolectricTestRunner.class)
public class MattingTest {

    /**
     * Casts the first asset's UI model of a group; if asset 0 of that group is not media, the cast
     * throws ClassCastException.
     */
    static MediaUiModel2 media(TemplateEditActivity act, int group) {
        return (MediaUiModel2) act.mTemplateModel.groups.get(group).getAssets().get(0).ui;
    }

    @Test
    public void aTrimmedVideoIsMattedOnThePhoneAndStaysMattedWhenTrimmedAgain() throws Exception {
        TestSupport.signIn("13900001207");
        File video = VideoClipTest.video();
        TemplateEditActivity act = TemplateEditTest.open(0, null).get();
        Intent trim = VideoClipTest.pickVideo(act, video);
        // Picks the video and runs the trim screen to completion, so group 1 holds a trimmed video
        // before matting starts.
        VideoClipTest.next(act, trim, Robolectric.buildActivity(VideoClipActivity2.class, trim).setup().get());

        act.findViewById(R.id.tv_matting).performClick();
        Intent matting = shadowOf(act).getNextStartedActivity();
        MattingActivity screen = Robolectric.buildActivity(MattingActivity.class, matting).setup().get();
        TextView button = screen.findViewById(R.id.tv_matting);
        button.performClick();
        // Phone-side matting finishes within a short looper run; the button switching to its
        // restore label marks the media as matted.
        TestSupport.run(100);
        assertEquals("还原", button.getText().toString());
        screen.findViewById(R.id.iv_submit).performClick();
        // Activities built separately in Robolectric do not pass results to each other, so the
        // matting screen's result intent is delivered by hand.
        shadowOf(act).receiveResult(matting, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        assertTrue(media(act, 1).getIfMatting());

        act.findViewById(R.id.tv_clip).performClick();
        trim = shadowOf(act).getNextStartedActivity();
        VideoClipTest.next(act, trim, Robolectric.buildActivity(VideoClipActivity2.class, trim).setup().get());
        // A second trim must keep the matting flag set on group 1's media.
        assertTrue(media(act, 1).getIfMatting());
    }

    @Test
    public void aPictureIsMattedInTheCloudAndAKeyingAssetGetsItsCutOut() throws Exception {
        TestSupport.signIn("13900001208");
        File picture = new File(App.getInstance().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "person.png");
        Bitmap b = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        // This draws a red 20x30 block on a white 40x60 picture. Pixel (2,2) lies in the white
        // background and (20,30) inside the block, and the alpha and colour checks below depend on
        // these coordinates.
        for (int y = 15; y < 45; y++) for (int x = 10; x < 30; x++) b.setPixel(x, y, Color.RED);
        try (FileOutputStream os = new FileOutputStream(picture)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        TemplateEditActivity act = TemplateEditTest.open(0, null).get();
        TemplateView group1 = TemplateEditTest.shown(act);
        // The centre of group 1's view hits its picture asset.
        tap(group1, group1.getWidth() / 2f, group1.getHeight() / 2f);
        act.findViewById(R.id.tv_replace).performClick();
        TemplateEditTest.pick(act, picture.getPath());

        // 抠图: uploaded, matted by the server, the mask downloaded; the background is gone
        act.findViewById(R.id.tv_matting).performClick();
        Intent matting = shadowOf(act).getNextStartedActivity();
        ApiMattingActivity screen = Robolectric.buildActivity(ApiMattingActivity.class, matting).setup().get();
        TextView button = screen.findViewById(R.id.tv_matting);
        button.performClick();
        // Cloud matting means an upload, work on the server and a download, hence the longer 10 s
        // wait for the label to change.
        assertTrue(TestSupport.await(() -> "还原".contentEquals(button.getText()), 10000));
        screen.findViewById(R.id.iv_submit).performClick();
        shadowOf(act).receiveResult(matting, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        Bitmap matte = BitmapFactory.decodeFile(media(act, 1).getApiMattingPath());
        // Alpha 0 at (2,2) shows the background was removed, and full red at (20,30) shows the
        // subject was kept.
        assertEquals(0, Color.alpha(matte.getPixel(2, 2)));
        assertEquals(Color.RED, matte.getPixel(20, 30));

        // group 5 is a "keying" asset: the picture goes to its "origin" partner, the cut-out to it
        RecyclerView thumbs = act.findViewById(R.id.list_thumb);
        // Scrolling first makes sure the holder for position 4 is bound, because
        // findViewHolderForAdapterPosition returns null for positions without a bound holder.
        thumbs.scrollToPosition(4);
        TestSupport.run(100);
        thumbs.findViewHolderForAdapterPosition(4).itemView.performClick();
        TemplateView group5 = TemplateEditTest.shown(act);
        // The newly shown group view may not be laid out yet; with a width of 0 the tap would land
        // at the origin.
        assertTrue(TestSupport.await(() -> group5.getWidth() > 0, 3000));
        tap(group5, group5.getWidth() / 2f, group5.getHeight() / 2f);
        act.findViewById(R.id.tv_replace).performClick();
        TemplateEditTest.pick(act, picture.getPath());
        // The cut-out is written under the external cache dir, so a path there shows the server
        // result has arrived. Group 4 keeps the picked file itself.
        assertTrue(TestSupport.await(() -> media(act, 5).getAssetPath().startsWith(App.getInstance().getExternalCacheDir().getPath()), 10000));
        assertEquals(picture.getPath(), media(act, 4).getAssetPath());
        Bitmap cut = BitmapFactory.decodeFile(media(act, 5).getAssetPath());
        assertEquals(0, Color.alpha(cut.getPixel(2, 2)));
        assertEquals(Color.RED, cut.getPixel(20, 30));
    }

    @Test
    public void theAgeTemplateShowsTheYoungerPictureNextToThePickedOne() throws Exception {
        TestSupport.signIn("13900001211");
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File picture = TemplateEditTest.picture("face.png", 0xff404040);
        // Template 1006 is opened through the preview screen's helpers, and the editor is built
        // from the intent that make returns.
        Intent editor = TemplatePreviewTest.make(TemplatePreviewTest.open("1006", "AI趣味照"));
        TemplateEditActivity act = Robolectric.buildActivity(TemplateEditActivity.class, editor).setup().get();
        assertTrue(TestSupport.await(() -> act.findViewById(R.id.view_init).getVisibility() == View.GONE, 10000));

        // group 1: "girl_young_origin" on the left takes the picture, "girl_young_new" on the right its younger look
        TemplateView group1 = TemplateEditTest.shown(act);
        // A quarter of the width hits the left slot; the second tap below uses three quarters to
        // hit the right slot.
        tap(group1, group1.getWidth() / 4f, group1.getHeight() / 2f);
        act.findViewById(R.id.tv_replace).performClick();
        TemplateEditTest.pick(act, picture.getPath());
        MediaUiModel2 young = (MediaUiModel2) act.mTemplateModel.groups.get(1).getAssets().get(1).ui;
        // Asset 1 of group 1 is the right-hand slot; its path moving under the cache dir marks the
        // server's output.
        assertTrue(TestSupport.await(() -> young.getAssetPath().startsWith(App.getInstance().getExternalCacheDir().getPath()), 10000));
        assertEquals(picture.getPath(), media(act, 1).getAssetPath());
        // the slot holds the file the server made, not the picked picture
        assertNotEquals(picture.getPath(), young.getAssetPath());
        assertTrue(new File(young.getAssetPath()).length() > 0);

        // a picture for "girl_young_new" itself has no AI step: the progress comes up and goes away again
        tap(group1, group1.getWidth() * 3 / 4f, group1.getHeight() / 2f);
        act.findViewById(R.id.tv_replace).performClick();
        TemplateEditTest.pick(act, picture.getPath());
        // Advancing only 50 ms lets the dialog show before the replacement work can finish and
        // dismiss it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // drawn at once, as on a phone
        assertNotNull(act.getSupportFragmentManager().findFragmentByTag("ProgressDialog"));
        // The dialog's removal marks the end of the replacement.
        assertTrue(TestSupport.await(() -> act.getSupportFragmentManager().findFragmentByTag("ProgressDialog") == null, 10000));
    }
}
