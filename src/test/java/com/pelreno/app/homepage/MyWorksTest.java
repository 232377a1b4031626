package com.pelreno.app.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.widget.Spinner;
import android.widget.TextView;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.pelreno.app.App;
import com.pelreno.app.R;
import com.pelreno.app.TestSupport;
import com.pelreno.app.homepage.data.DraftData;
import com.pelreno.app.standardtemplate.TemplateRealtimeEditActivity;
import com.pelreno.app.utils.CacheHelper;
import com.pelreno.server.EditApi;
import com.pelreno.server.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** My works (server works merged with local drafts), preview, delete; sync and storage full. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h3000dp")
public class MyWorksTest {
    static final String INFO = "{\"templateId\":\"1001\",\"templateName\":\"夏日新品上市\",\"coverImage\":\"\"}";

    /** A work on the server as the editors leave it: exported (closed) with its render's video, or a draft. */
    static EditApi.Product work(String phone, boolean exported, long time) {
        Store st = TestSupport.server().store;
        EditApi e = st.area(EditApi.class);
        EditApi.Product p = new EditApi.Product();
        p.id = String.valueOf(900000 + e.products.size());
        p.uid = st.user(phone).id;
        p.template_id = "1001";
        p.template_type = "1";
        p.art_name = "夏日新品上市";
        p.cover_image = TestSupport.server().url() + "/files/img/t1001.png";
        p.is_draft = exported ? 0 : 1;
        p.update_time = time;
        e.products.put(p.id, p);
        if (exported) {
            EditApi.Log l = new EditApi.Log();
            l.id = "L" + p.id;
            l.product_id = p.id;
            l.uid = p.uid;
            l.result_video_url = TestSupport.server().url() + "/files/video/v916.mp4";
            e.logs.put(l.id, l);
        }
        return p;
    }

    /** A draft as the editors save it: its cover snapshot, replace JSON and time. */
    static DraftData localDraft(String draftId, long time, boolean product) throws Exception {
        File cover = new File(App.getInstance().getExternalCacheDir(), draftId + ".png");
        try (java.io.FileOutputStream os = new java.io.FileOutputStream(cover)) {
            android.graphics.Bitmap.createBitmap(36, 64, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, os);
        }
        DraftData d = new DraftData();
        d.setCoverUrl(cover.getPath());
        d.setReplaceJson("[]");
        d.setDraftId(draftId);
        d.setTemplateInfoJson(INFO);
        d.setUserId(CacheHelper.getInstance().getAsString("user_id"));
        d.setTime(time);
        d.setProduct(product);
        d.save();
        return d;
    }

    /** The app started by a returning user, on the My tab. */
    static MainActivity openMy() {
        CacheHelper.getInstance().put("first", "false");
        CacheHelper.getInstance().put("ifShowTips", "false");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.run(MainActivity.DELAY_TIME + 200);
        a.findViewById(R.id.btn_my).performClick();
        return a;
    }

    static View item(View my, int i) {
        return ((RecyclerView) my.findViewById(R.id.recycler_product)).getChildAt(i);
    }

    static int count(View my) {
        return ((RecyclerView) my.findViewById(R.id.recycler_product)).getAdapter().getItemCount();
    }

    @Test
    public void seeWorksAndDraftsSyncPreviewAndDelete() throws Exception {
        TestSupport.signIn("13900001301");
        Store st = TestSupport.server().store;
        String uid = st.user("13900001301").id;
        CacheHelper.getInstance().put("user_id", uid);
        long now = System.currentTimeMillis();
        EditApi.Product exported = work("13900001301", true, now - 60000);
        localDraft(String.valueOf(now), now, false);
        MainActivity a = openMy();
        View my = a.getFragment().getView();
        assertTrue(TestSupport.await(() -> count(my) == 2, 8000));
        Spinner filter = my.findViewById(R.id.template_spinner);
        filter.setSelection(1);
        TestSupport.run(200);
        assertEquals(1, count(my));
        filter.setSelection(2);
        TestSupport.run(200);
        assertEquals(1, count(my));
        filter.setSelection(0);
        TestSupport.run(200);

        // the local draft (first, newest) is not in the cloud: sync it
        assertEquals(View.VISIBLE, item(my, 0).findViewById(R.id.iv_status).getVisibility());
        item(my, 0).findViewById(R.id.iv_status).performClick();
        a.findViewById(R.id.tv_async_close).performClick();
        assertTrue(TestSupport.await(() -> "已同步1个作品".contentEquals(((TextView) a.findViewById(R.id.tv_product_number)).getText()), 20000));
        EditApi.Product synced = null;
        for (EditApi.Product p : st.area(EditApi.class).products.values())
            if (p.uid.equals(uid) && p != exported) synced = p;
        assertTrue(synced.draft.contains("DRAFT_ANDROID"));
        assertTrue(TestSupport.await(() -> count(my) == 2 && item(my, 0).findViewById(R.id.iv_status).getVisibility() == View.GONE, 5000));

        // preview the exported work and save it to the gallery
        item(my, 1).findViewById(R.id.iv).performClick();
        Intent[] preview = new Intent[1];
        assertTrue(TestSupport.await(() -> (preview[0] = shadowOf(a).getNextStartedActivity()) != null, 5000));
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ProductPreviewActivity p = Robolectric.buildActivity(ProductPreviewActivity.class, preview[0]).setup().get();
        assertEquals("夏日新品上市", ((TextView) p.findViewById(R.id.tv_template_name)).getText().toString());
        p.findViewById(R.id.tv_output).performClick();
        assertTrue(TestSupport.await(() -> "已导出到相册".equals(PayTest.toast()), 5000));
        File[] saved = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera").listFiles();
        assertEquals(new File(st.dataDir, "files/video/v916.mp4").length(), saved[0].length());
        // edit it again: rebuilt from the server copy into the template's editor
        p.findViewById(R.id.tv_edit).performClick();
        Intent[] editor = new Intent[1];
        assertTrue(TestSupport.await(() -> (editor[0] = shadowOf(p).getNextStartedActivity()) != null, 10000));
        assertEquals(TemplateRealtimeEditActivity.class.getName(), editor[0].getComponent().getClassName());

        // delete it
        my.findViewById(R.id.tv_manage).performClick();
        item(my, 1).findViewById(R.id.view_select).performClick();
        a.findViewById(R.id.tv_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        assertTrue(TestSupport.await(() -> !st.area(EditApi.class).products.containsKey(exported.id), 5000));
        assertEquals(1, count(my));

        // delete the other one from the drafts tab: the all tab no longer shows it either
        filter.setSelection(2);
        TestSupport.run(200);
        my.findViewById(R.id.tv_manage).performClick();
        item(my, 0).findViewById(R.id.view_select).performClick();
        a.findViewById(R.id.tv_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        filter.setSelection(0);
        TestSupport.run(200);
        assertEquals(0, count(my));
    }

    @Test
    public void localNewerThanServerIsUnsyncedAndStorageFullStopsSync() throws Exception {
        TestSupport.signIn("13900001302");
        Store st = TestSupport.server().store;
        CacheHelper.getInstance().put("user_id", st.user("13900001302").id);
        CacheHelper.getInstance().put("ifShowAsyncTips", "false");
        long now = System.currentTimeMillis();
        EditApi.Product draft = work("13900001302", false, now - 10000);
        localDraft(draft.id, now - 40000, false);
        EditApi.Product noVideo = work("13900001302", true, now - 20000);
        st.area(EditApi.class).logs.remove("L" + noVideo.id);
        EditApi.Product edited = work("13900001302", true, now - 30000);
        localDraft(edited.id, now, true);
        st.user("13900001302").rights.addProperty("storage_used", 1024);
        MainActivity a = openMy();
        View my = a.getFragment().getView();
        assertTrue(TestSupport.await(() -> count(my) == 3, 8000));
        assertEquals(View.GONE, item(my, 0).findViewById(R.id.iv_status).getVisibility());
        assertEquals(View.VISIBLE, item(my, 2).findViewById(R.id.iv_status).getVisibility());

        item(my, 2).findViewById(R.id.iv_status).performClick();
        assertTrue(TestSupport.await(() -> a.getSupportFragmentManager().findFragmentByTag("space") != null, 5000));
        assertEquals(now - 30000, edited.update_time);
    }

    @Test
    public void previewByDraftIdShowsTheLocalDraft() throws Exception {
        TestSupport.signIn("13900001303");
        Store st = TestSupport.server().store;
        CacheHelper.getInstance().put("user_id", st.user("13900001303").id);
        long now = System.currentTimeMillis();
        DraftData d = localDraft(String.valueOf(now), now, true);
        d.setVideoPath(new File(st.dataDir, "files/video/v916.mp4").getPath());
        d.save();
        MainActivity a = openMy();
        // the preview opened by the draft's id alone
        ProductPreviewActivity.start(a, d.getDraftId());
        Intent preview = shadowOf(a).getNextStartedActivity();
        assertEquals(ProductPreviewActivity.class.getName(), preview.getComponent().getClassName());
        ProductPreviewActivity p = Robolectric.buildActivity(ProductPreviewActivity.class, preview).setup().get();
        assertEquals("夏日新品上市", ((TextView) p.findViewById(R.id.tv_template_name)).getText().toString());
    }
}
