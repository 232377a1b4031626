/*
 * Robolectric tests of the AI cut screens against the StubServer's store. Helpers sign in, copy
 * held files into the gallery, and fill in the compose screen to obtain the render intent. Each
 * test then builds the next screens itself from captured intents and checks both the UI and the
 * server-side records: the product JSON, points, batches and logs. The very tall screen keeps long
 * lists laid out, which the position-based getChildAt lookups rely on.
 */
package com.pelreno.app.aicut;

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

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelreno.app.App;
import com.pelreno.app.R;
import com.pelreno.app.TestSupport;
import com.pelreno.app.aicut.adapter.AiProductGroupAdapter;
import com.pelreno.app.aicut.adapter.AssetAdapter;
import com.pelreno.app.homepage.MainActivity;
import com.pelreno.app.homepage.data.UserRights;
import com.pelreno.app.utils.CacheHelper;
import com.pelreno.server.AiCutApi;
import com.pelreno.server.EditApi;
import com.pelreno.server.Store;
import com.zhihu.matisse.Matisse;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** AI cut: compose from uploaded assets, render a preview, batch, download with points; find, buy and delete from My works. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h3000dp")
public class AiCutTest {
    /** The screens started here; destroyed after each test, so that their hint timers stop posting into the next one. */
    private static final List<ActivityController<AiCutActivity>> started = new ArrayList<>();

    /**
     * Every screen built here is recorded so that destroyScreens can tear it down.
     */
    static AiCutActivity start() {
        ActivityController<AiCutActivity> c = Robolectric.buildActivity(AiCutActivity.class).setup();
        started.add(c);
        return c.get();
    }

    @After
    public void destroyScreens() {
        for (ActivityController<AiCutActivity> c : started) c.pause().stop().destroy();
        started.clear();
    }

    /** Signs phone in as the app does on start (rights and user id cached) with storage allowed. */
    static Store signIn(String phone) throws Exception {
        TestSupport.signIn(phone);
        Store st = TestSupport.server().store;
        CacheHelper.getInstance().put("user_id", st.user(phone).id);
        UserRights.getRights();
        // Storage permission is granted on the app so that saves and downloads go ahead without a
        // prompt.
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return st;
    }

    /** Files in the phone's gallery, copied from the server's held files. */
    static ArrayList<String> gallery(String... held) throws Exception {
        ArrayList<String> l = new ArrayList<>();
        for (String h : held) {
            // The nanoTime prefix keeps names distinct when a file is picked twice, because
            // Files.copy without REPLACE_EXISTING throws if the target exists.
            File f = new File(App.getInstance().getExternalFilesDir(Environment.DIRECTORY_PICTURES), System.nanoTime() + "_" + new File(h).getName());
            Files.copy(new File(TestSupport.server().store.dataDir, "files/" + h).toPath(), f.toPath());
            l.add(f.getPath());
        }
        return l;
    }

    static String toast() {
        android.widget.Toast t = ShadowToast.getLatestToast();
        // The text is read from the toast's custom view by R.id.tv; the result is null when no
        // toast has been shown.
        return t == null ? null : ((TextView) t.getView().findViewById(R.id.tv)).getText().toString();
    }

    static boolean shown(Activity a, int id) {
        // Only VISIBLE counts; both INVISIBLE and GONE give false.
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The next activity a started of class c, skipping others, within ms. */
    static Intent started(Activity a, Class<?> c, long ms) {
        Intent[] i = new Intent[1];
        // Each poll consumes one recorded start, so intents for other classes are discarded. The
        // one-slot array lets the lambda keep the match, and a timeout fails the assertion.
        assertTrue(await(() -> (i[0] = shadowOf(a).getNextStartedActivity()) != null && i[0].getComponent().getClassName().equals(c.getName()), ms));
        return i[0];
    }

    /** Title, description, streamed copy, AI selling points and the picked files, then "done": the render screen's intent. */
    static Intent compose(String title, ArrayList<String> picked) {
        AiCutActivity a = start();
        TextView voice = a.findViewById(R.id.tv_voice);
        RecyclerView templates = a.findViewById(R.id.recycler_ai_template_list), music = a.findViewById(R.id.recycler_hot_music);
        // The screen is ready once the default voice label and both server-loaded lists have
        // appeared.
        assertTrue(await(() -> "知莎".contentEquals(voice.getText()) && templates.getAdapter().getItemCount() > 0
                && music.getAdapter().getItemCount() > 0, 5000));
        ((EditText) a.findViewById(R.id.et_title)).setText(title);
        ((EditText) a.findViewById(R.id.et_description)).setText("轻盈雪纺、气质长袖");
        // The tv_ai button is disabled while the copy streams in, so its re-enabling below marks
        // the end of the stream; the copy must then contain a phrase from the description.
        a.findViewById(R.id.tv_ai).performClick();
        EditText copy = a.findViewById(R.id.et_subtitle);
        assertTrue(await(() -> a.findViewById(R.id.tv_ai).isEnabled(), 5000));
        assertTrue(copy.getText().toString(), copy.getText().toString().contains("轻盈雪纺"));
        // Requesting selling points shows the loading overlay until they arrive.
        a.findViewById(R.id.tv_ai_4).performClick();
        assertTrue(await(() -> !shown(a, R.id.view_loading), 5000));
        // The fourth sticker row's edited text later appears as the last selling point in the
        // product JSON.
        RecyclerView stickers = a.findViewById(R.id.recycler_sticker);
        ((EditText) stickers.getChildAt(3).findViewById(R.id.et)).setText("现货速发");
        RecyclerView assets = a.findViewById(R.id.recycler_asset);
        assets.getChildAt(0).findViewById(R.id.btn_add).performClick();
        // The add button starts the picker for a result; the test answers it directly with the
        // gallery paths as Matisse's selection extra.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra(Matisse.EXTRA_RESULT_SELECTION_PATH, picked));
        a.findViewById(R.id.tv_done).performClick();
        // The intent that "done" starts for a result is what every test uses to build the render
        // screen.
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    static EditApi.Product product(Store st, String phone) {
        return st.area(AiCutApi.class).products(st.user(phone).id).get(0);
    }

    @Test
    public void composeRenderPreviewAndDownloadWithPoints() throws Exception {
        Store st = signIn("13900015001");
        Intent render = compose("夏季纯色A字裙", gallery("video/v916.mp4", "img/t1001.png"));
        AiCutRenderActivity r = Robolectric.buildActivity(AiCutRenderActivity.class, render).setup().get();
        TextView progress = r.findViewById(R.id.tv_progress);
        assertTrue(await(() -> "100%".contentEquals(progress.getText()), 10000));

        // The stored product must hold the voice, the audio, both picked media, the selling points
        // in order (the description's two phrases, the title, the edited sticker), and copy that
        // names the title.
        JsonObject p = JsonParser.parseString(product(st, "13900015001").replaceable_json).getAsJsonObject();
        assertEquals("zhisha", p.get("voice_style").getAsString());
        assertEquals("8101", p.getAsJsonObject("assets").getAsJsonArray("audio").get(0).getAsJsonObject().get("path").getAsString());
        assertEquals(2, p.getAsJsonObject("assets").getAsJsonArray("media").size());
        assertEquals("[\"轻盈雪纺\",\"气质长袖\",\"夏季纯色A字裙\",\"现货速发\"]", p.getAsJsonObject("assets").get("selling_points").toString());
        assertTrue(p.getAsJsonObject("assets").getAsJsonArray("text").get(0).getAsJsonObject().get("content").getAsString().contains("这件夏季纯色A字裙"));

        r.findViewById(R.id.tv_download).performClick();
        View dialog = r.findViewById(R.id.view_download);
        assertTrue(await(() -> dialog.getVisibility() == View.VISIBLE, 5000));
        assertEquals("确认下载", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        dialog.findViewById(R.id.tv_right).performClick();
        // Confirming the dialog starts the export screen with the saved path. The saved file has
        // the same length as the server's source video, and the download has used one point.
        File saved = new File(started(r, AiExportActivity.class, 8000).getStringExtra("path"));
        assertEquals(new File(st.dataDir, "files/video/v916.mp4").length(), saved.length());
        assertEquals(1, st.user("13900015001").rights.get("point_used").getAsInt());
    }

    static AiCutRenderActivity rendered(Intent render) {
        AiCutRenderActivity r = Robolectric.buildActivity(AiCutRenderActivity.class, render).setup().get();
        TextView progress = r.findViewById(R.id.tv_progress);
        assertTrue(await(() -> "100%".contentEquals(progress.getText()), 10000));
        return r;
    }

    @Test
    public void batchRenderFoundInMyWorksPreviewedBoughtAndDeleted() throws Exception {
        Store st = signIn("13900015002");
        AiCutRenderActivity r = rendered(compose("探店火锅", gallery("video/v169.mp4")));
        // Switching to batch mode, picking the tv2 option and confirming closes the render screen
        // at once; the batch is then awaited on the server until it is marked formal.
        r.findViewById(R.id.tv_multi_product).performClick();
        r.findViewById(R.id.tv2).performClick();
        r.findViewById(R.id.iv_confirm_multi).performClick();
        assertTrue(r.isFinishing());
        assertTrue(await(() -> st.area(AiCutApi.class).batches.values().stream().anyMatch(b -> b.formal), 5000));

        // Both cache flags are set to "false" before MainActivity is built, and the clock then
        // runs past its DELAY_TIME so the tabs can be used.
        CacheHelper.getInstance().put("first", "false");
        CacheHelper.getInstance().put("ifShowTips", "false");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.run(MainActivity.DELAY_TIME + 200);
        a.findViewById(R.id.btn_my).performClick();
        View my = a.getFragment().getView();
        my.findViewById(R.id.tv_ai).performClick();
        RecyclerView grid = my.findViewById(R.id.recycler_ai_product);
        assertTrue(await(() -> grid.getChildCount() == 1, 8000));
        grid.getChildAt(0).findViewById(R.id.iv).performClick();
        AiProductManageActivity m = Robolectric.buildActivity(AiProductManageActivity.class, started(a, AiProductManageActivity.class, 5000)).setup().get();
        RecyclerView groups = m.findViewById(R.id.recycler_group);
        AiProductGroupAdapter adapter = (AiProductGroupAdapter) groups.getAdapter();
        // The list expects two groups with three videos in all: the batch's two in the first
        // group, and the single render in the second.
        assertTrue(await(() -> groups.getChildCount() == 2 && adapter.getAllCount() == 3, 8000));
        RecyclerView batch = groups.getChildAt(0).findViewById(R.id.recycler_item_detail);
        assertEquals(2, batch.getAdapter().getItemCount());

        batch.getChildAt(0).findViewById(R.id.iv).performClick();
        AiProductPreviewActivity p = Robolectric.buildActivity(AiProductPreviewActivity.class, started(m, AiProductPreviewActivity.class, 5000)).setup().get();
        p.findViewById(R.id.tv_download).performClick();
        View dialog = p.findViewById(R.id.view_download);
        assertTrue(await(() -> dialog.getVisibility() == View.VISIBLE, 5000));
        dialog.findViewById(R.id.tv_right).performClick();
        // A download from the preview shows the success toast and uses exactly one point.
        assertTrue(await(() -> "视频下载成功，已保存到相册".equals(toast()), 8000));
        assertEquals(1, st.user("13900015002").rights.get("point_used").getAsInt());

        // deleting the preview's only video leaves one group
        m.findViewById(R.id.tv_manage_ai).performClick();
        ((RecyclerView) groups.getChildAt(1).findViewById(R.id.recycler_item_detail)).getChildAt(0).findViewById(R.id.view_select).performClick();
        // In manage mode, the second group's only video is selected and deleted. The test then
        // waits for two log entries on that product and for the list to shrink to one group of
        // two.
        m.findViewById(R.id.tv_delete).performClick();
        String id = product(st, "13900015002").id;
        assertTrue(await(() -> st.area(EditApi.class).logs.values().stream().filter(l -> l.product_id.equals(id)).count() == 2, 5000));
        assertTrue(await(() -> groups.getChildCount() == 1 && adapter.getAllCount() == 2, 5000));
    }

    @Test
    public void emptyFieldsFailedRenderFullStorageAndTooFewPoints() throws Exception {
        Store st = signIn("13900015003");
        AiCutActivity a = start();
        a.findViewById(R.id.tv_ai).performClick();
        // Asking for AI copy with an empty title and description shows the not-filled notice, and
        // "done" with no assets shows the asset notice.
        assertTrue(shown(a, R.id.view_not_fill));
        a.findViewById(R.id.tv_done).performClick();
        assertTrue(shown(a, R.id.view_asset_not_fill));

        // no video to cut from: the render fails
        Intent render = compose("纯图海报", gallery("img/t1002.png"));
        Robolectric.buildActivity(AiCutRenderActivity.class, render).setup();
        assertTrue(await(() -> "渲染失败".equals(toast()), 8000));

        // storage full: refused with 41025, the caller is told to show the space screen
        Store.User u = st.user("13900015003");
        // Setting storage_used to storage_size fills the storage. The render screen then finishes
        // by itself with result code 500 and the "space" extra set.
        u.rights.addProperty("storage_used", u.rights.get("storage_size").getAsInt());
        AiCutRenderActivity full = Robolectric.buildActivity(AiCutRenderActivity.class, render).setup().get();
        assertTrue(await(full::isFinishing, 5000));
        assertEquals(500, shadowOf(full).getResultCode());
        assertTrue(shadowOf(full).getResultIntent().getBooleanExtra("space", false));

        // a video render, but fewer points than it costs
        u.rights.addProperty("storage_used", 0);
        u.rights.addProperty("point_used", u.rights.get("point_size").getAsInt());
        ArrayList<AssetAdapter.Asset> video = new ArrayList<>();
        video.add(new AssetAdapter.Asset(gallery("video/v34.mp4").get(0)));
        AiCutRenderActivity r = rendered(new Intent(render).putParcelableArrayListExtra("assetList", video));
        r.findViewById(R.id.tv_download).performClick();
        View dialog = r.findViewById(R.id.view_download);
        assertTrue(await(() -> dialog.getVisibility() == View.VISIBLE, 5000));
        assertEquals("视频点不足", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("购买加量包", ((TextView) dialog.findViewById(R.id.tv_left)).getText().toString());
    }
}
