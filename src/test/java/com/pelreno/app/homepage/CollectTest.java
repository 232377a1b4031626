/*
 * Tests template collection end to end against the stub server. It covers collecting into the
 * default folder and creating a new folder with an uploaded cover, then browsing that folder from
 * the My tab. It also covers re-collecting, removing a taken-down template, and sharing a folder
 * whose template picture is missing. The static helpers open a preview activity, test a view's
 * visibility, read the latest custom toast, and list one user's folders straight from the server
 * store. Tests that change the shared seed JSON undo the change in a finally block, so later tests
 * see the seed unchanged.
 */
package com.pelreno.app.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.pelreno.app.App;
import com.pelreno.app.R;
import com.pelreno.app.TestSupport;
import com.pelreno.app.standardtemplate.TemplatePreviewActivity;
import com.pelreno.app.utils.CacheHelper;
import com.pelreno.server.CollectApi;
import com.pelreno.server.StubServer;
import com.zhihu.matisse.Matisse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Collect a template into a new folder with an uploaded cover; the folder from the My tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h3000dp")
public class CollectTest {
    /**
     * The info JSON carries the template id, a name and a demo video URL on the stub server; the
     * preview is fully set up before it is returned.
     */
    static TemplatePreviewActivity preview(String id) {
        String info = "{\"templateId\":\"" + id + "\",\"templateName\":\"t\",\"demoVideo\":\"" + TestSupport.server().url() + "/files/video/v916.mp4\"}";
        return Robolectric.buildActivity(TemplatePreviewActivity.class,
                new Intent(App.getInstance(), TemplatePreviewActivity.class).putExtra("data", info)).setup().get();
    }

    static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static String toast() {
        // The toast uses a custom view whose text sits in R.id.tv; the method returns null when no
        // toast has been shown yet.
        return ShadowToast.getLatestToast() == null ? null : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv)).getText().toString();
    }

    static List<CollectApi.Folder> folders(String phone) {
        StubServer s = TestSupport.server();
        List<CollectApi.Folder> l = new ArrayList<>();
        // Folders are filtered by the owner's server user id and kept in the order the store's map
        // yields them; the tests treat index 0 as the default folder.
        for (CollectApi.Folder f : s.store.area(CollectApi.class).folders.values()) if (f.uid.equals(s.store.user(phone).id)) l.add(f);
        return l;
    }

    @Test
    public void collectIntoANewFolderWithAnUploadedCoverThenSeeItFromTheMyTab() throws Exception {
        String phone = "13900001101";
        TestSupport.signIn(phone);
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TemplatePreviewActivity p = preview("1002");
        p.findViewById(R.id.btn_collect).performClick();
        assertTrue(TestSupport.await(() -> shown(p, R.id.view_collect), 5000));
        // A first collect goes straight into the default folder and shows the banner that names
        // it.
        assertEquals("已放入到【默认收藏夹】", ((TextView) p.findViewById(R.id.tv_collect_name)).getText().toString());
        // 修改 → folder picker → 新建收藏夹 with a picked cover
        p.findViewById(R.id.tv).performClick();
        assertTrue(TestSupport.await(() -> shown(p, R.id.view_collect_detail), 5000));
        p.findViewById(R.id.cv).performClick();
        View form = p.findViewById(R.id.edit_view);
        ((EditText) form.findViewById(R.id.et_name)).setText("美食合集");
        ((EditText) form.findViewById(R.id.et_description)).setText("探店用");
        form.findViewById(R.id.btn_upload).performClick();
        // The upload button starts an image picker; its intent is captured so a result can be sent
        // back for it.
        Intent pick = shadowOf(p).getNextStartedActivity();
        File picture = new File(App.getInstance().getExternalCacheDir(), "cover.png");
        try (FileOutputStream os = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        ArrayList<String> paths = new ArrayList<>(List.of(picture.getPath()));
        // The picker's result is faked with Matisse's selection-path extra holding the one PNG
        // just written.
        shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra(Matisse.EXTRA_RESULT_SELECTION_PATH, paths));
        form.findViewById(R.id.iv_submit).performClick();
        // Submitting the form creates the second folder and returns to the folder picker; both
        // must hold before moving on.
        assertTrue(TestSupport.await(() -> folders(phone).size() == 2 && shown(p, R.id.view_collect_detail), 15000));
        CollectApi.Folder made = folders(phone).get(1);
        // The cover is stored under the stub server's files folder, and the byte length matching
        // the source PNG shows that the upload arrived whole.
        assertEquals(picture.length(), new File("stubs/server/data/files/" + made.cover).length());
        p.findViewById(R.id.iv_submit).performClick();
        assertTrue(TestSupport.await(() -> "模板已收藏".equals(toast()), 5000));
        // Confirming the picker puts template 1002 in the new folder only, which leaves the
        // default folder empty.
        assertEquals(List.of("1002"), made.templates);
        assertTrue(folders(phone).get(0).templates.isEmpty());

        // My tab → 收藏 → the new folder → its templates
        CacheHelper.getInstance().put("first", "false");
        CacheHelper.getInstance().put("ifShowTips", "false");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity.DELAY_TIME plus 200 ms lets the launcher's delayed start-up run before the
        // My tab is clicked.
        TestSupport.run(MainActivity.DELAY_TIME + 200);
        main.findViewById(R.id.btn_my).performClick();
        View my = MainActivityTest.page(main, com.pelreno.app.homepage.fragment.MyFragment.class);
        my.findViewById(R.id.btn_collect).performClick();
        RecyclerView grid = my.findViewById(R.id.recycler_collect);
        // The grid shows three items with the new folder at position 1, and waits until that
        // holder is bound as well.
        assertTrue(TestSupport.await(() -> grid.getAdapter().getItemCount() == 3 && grid.findViewHolderForAdapterPosition(1) != null, 5000));
        View tile = grid.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("美食合集", ((TextView) tile.findViewById(R.id.tv_name)).getText().toString());
        tile.findViewById(R.id.fl).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        // The intent that the folder tile started is replayed to build CollectFolderActivity.
        CollectFolderActivity folder = Robolectric.buildActivity(CollectFolderActivity.class, open).setup().get();
        RecyclerView list = folder.findViewById(R.id.recycler);
        assertTrue(TestSupport.await(() -> list.findViewHolderForAdapterPosition(0) != null
                && list.getAdapter().getItemCount() == 2, 5000));
        assertEquals("美食探店", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_template_name)).getText().toString());
    }

    @Test
    public void anAlreadyCollectedTemplateOpensThePickerAndATakenDownOneCanBeRemoved() {
        String phone = "13900001102";
        StubServer s = TestSupport.server();
        TestSupport.signIn(phone);
        TemplatePreviewActivity p = preview("1005");
        p.findViewById(R.id.btn_collect).performClick();
        assertTrue(TestSupport.await(() -> shown(p, R.id.view_collect), 5000));
        TemplatePreviewActivity again = preview("1005");
        again.findViewById(R.id.btn_collect).performClick();
        // A template that is already collected opens the folder picker at once and skips the
        // banner.
        assertTrue(TestSupport.await(() -> shown(again, R.id.view_collect_detail), 5000));
        assertTrue(!shown(again, R.id.view_collect));

        CollectApi.Folder def = folders(phone).get(0);
        // Template 1005 corresponds to seed index 4; setting is_show to 2 is what makes the folder
        // list show it as disabled.
        s.store.seed.getAsJsonArray("templates").get(4).getAsJsonObject().addProperty("is_show", 2);
        try {
            CollectFolderActivity f = Robolectric.buildActivity(CollectFolderActivity.class, new Intent(App.getInstance(), CollectFolderActivity.class)
                    .putExtra("type", 1).putExtra("id", def.id).putExtra("name", def.title)).setup().get();
            RecyclerView list = f.findViewById(R.id.recycler);
            assertTrue(TestSupport.await(() -> list.findViewHolderForAdapterPosition(0) != null && list.getAdapter().getItemCount() == 2, 5000));
            View card = list.findViewHolderForAdapterPosition(0).itemView;
            assertEquals(View.VISIBLE, card.findViewById(R.id.view_disable).getVisibility());
            card.findViewById(R.id.tv_cancel_collect).performClick();
            assertTrue(TestSupport.await(() -> shown(f, R.id.tv_empty), 5000));
            // def is the store's live folder object, so removing the template from the card
            // empties its templates list directly.
            assertTrue(def.templates.isEmpty());
        } finally {
            s.store.seed.getAsJsonArray("templates").get(4).getAsJsonObject().remove("is_show");
        }
    }

    @Test
    public void aFolderWhoseTemplatePictureIsGoneStillSharesToWechat() {
        String phone = "13900001103";
        TestSupport.signIn(phone);
        // Both templates go into the default folder, so the folder has pictures but no cover of
        // its own.
        for (String id : new String[]{"1001", "1004"}) {
            TemplatePreviewActivity p = preview(id);
            p.findViewById(R.id.btn_collect).performClick();
            assertTrue(TestSupport.await(() -> shown(p, R.id.view_collect), 5000));
        }
        CollectApi.Folder def = folders(phone).get(0);
        // the picture of 1004 is gone from the server; the folder has no cover of its own
        JsonObject t = TestSupport.server().store.seed.getAsJsonArray("templates").get(3).getAsJsonObject();
        String picture = t.get("cover").getAsString();
        t.addProperty("cover", "img/gone.png");
        try {
            CacheHelper.getInstance().put("first", "false");
            Robolectric.buildActivity(MainActivity.class).setup(); // the launcher registers the WeChat API
            // opened as a shared link opens a folder (type 2): share sheet → 微信, the cover drawn from the pictures
            CollectFolderActivity f = Robolectric.buildActivity(CollectFolderActivity.class, new Intent(App.getInstance(), CollectFolderActivity.class)
                    .putExtra("type", 2).putExtra("id", def.id).putExtra("name", def.title)).setup().get();
            f.findViewById(R.id.iv_share).performClick();
            assertTrue(shown(f, R.id.view_share));
            f.findViewById(R.id.tv_wechat).performClick();
            // The share sheet closes once sharing has been attempted, even though one template
            // picture cannot be loaded.
            assertTrue(TestSupport.await(() -> !shown(f, R.id.view_share), 10000));
            // With no WeChat app installed under Robolectric, the attempt ends with this toast
            // instead of a share.
            assertEquals("请先安装微信", toast());
        } finally {
            t.addProperty("cover", picture);
        }
    }
}
