package com.pelreno.app.clipedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelreno.app.App;
import com.pelreno.app.R;
import com.pelreno.app.TestSupport;
import com.pelreno.app.standardtemplate.TemplateEditTest;
import com.pelreno.app.clipedit.model.ClipTemplateModel;
import com.pelreno.app.clipedit.model.MediaTrackModel;
import com.pelreno.app.clipedit.model.StickerTrackModel;
import com.pelreno.app.clipedit.model.TextTrackModel;
import com.pelreno.app.homepage.data.DraftData;
import com.pelreno.app.standardtemplate.ExportActivity;
import com.pelreno.app.standardtemplate.TemplatePreviewActivity;
import com.pelreno.app.utils.OkHttpPool;
import com.pelreno.server.EditApi;
import com.quaveren.stub.EngineModel;
import com.quaveren.sxedit.SXEditManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

/** The clip editor on the seeded clip template 3001: replace a media, a text and a sticker, preview, export with points. */
@RunWith(RobolectricTestRunner.class)
public class ClipTemplateEditTest {
    static final String INFO = "{\"templateId\":\"3001\",\"templateName\":\"夏日卡点快剪\",\"coverImage\":\"\"}";

    /** Opens the editor as TemplatePreviewActivity does for a type 7 template and waits for it to load. */
    static ActivityController<ClipTemplateEditActivity> open(DraftData draft, String detail) throws Exception {
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String config = OkHttpPool.download(TestSupport.server().url() + "/files/clip/c3001.json", App.getInstance().getTemplateSavePath(), "");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ClipTemplateEditActivity.start(host, config, INFO, draft, detail);
        ActivityController<ClipTemplateEditActivity> c = Robolectric.buildActivity(ClipTemplateEditActivity.class,
                shadowOf(host).getNextStartedActivity()).setup();
        assertTrue(TestSupport.await(() -> c.get().findViewById(R.id.view_init).getVisibility() == View.GONE, 20000));
        return c;
    }

    static ClipTemplateModel model(ClipTemplateEditActivity a) {
        return ReflectionHelpers.getField(a, "mClipTemplateModel");
    }

    static View row(Activity a, int list, int position) {
        RecyclerView rv = a.findViewById(list);
        assertTrue(TestSupport.await(() -> rv.findViewHolderForAdapterPosition(position) != null, 5000));
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    static void tapRow(Activity a, int list, int position) {
        row(a, list, position).performClick();
        TestSupport.run(200);
    }

    @Test
    public void replaceMediaTextAndStickerPreviewAndExportWithPoints() throws Exception {
        TestSupport.signIn("13900001401");
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File picture = new File(App.getInstance().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "beach.png");
        try (FileOutputStream os = new FileOutputStream(picture)) {
            Bitmap.createBitmap(30, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        // the seeded clip template (type 7) from its preview: 制作 downloads its config and opens the editor
        TemplatePreviewActivity preview = Robolectric.buildActivity(TemplatePreviewActivity.class,
                new Intent(App.getInstance(), TemplatePreviewActivity.class).putExtra("data", INFO.replace("}",
                        ",\"templateType\":7,\"duration\":9,\"demoVideo\":\"" + TestSupport.server().url() + "/files/video/v916.mp4\"}"))).setup().get();
        TestSupport.run(1100);
        preview.findViewById(R.id.tv_submit).performClick();
        Intent[] editor = new Intent[1];
        assertTrue(TestSupport.await(() -> (editor[0] = shadowOf(preview).getNextStartedActivity()) != null, 10000));
        ClipTemplateEditActivity act = Robolectric.buildActivity(ClipTemplateEditActivity.class, editor[0]).setup().get();
        assertTrue(TestSupport.await(() -> act.findViewById(R.id.view_init).getVisibility() == View.GONE, 20000));
        ClipTemplateModel m = model(act);
        assertEquals(3, m.groups.size());

        // group 1: its rows are text, sticker, media (the last config track on top)
        tapRow(act, R.id.recycler_group, 0);
        tapRow(act, R.id.recycler_child, 2);
        act.findViewById(R.id.tv_clip_replace).performClick();
        TemplateEditTest.pick(act, picture.getPath());
        MediaTrackModel media = (MediaTrackModel) m.groups.get(0).getAssets().get(2);
        assertEquals(picture.getPath(), media.getAssetPath());
        tapRow(act, R.id.recycler_child, 0);
        act.findViewById(R.id.tv_text_content).performClick();
        ((EditText) act.findViewById(R.id.edit_text)).setText("清凉一夏");
        TextTrackModel text = (TextTrackModel) m.groups.get(0).getAssets().get(0);
        assertEquals("清凉一夏", text.getText());
        act.onBackPressed();

        tapRow(act, R.id.recycler_child, 1);
        act.findViewById(R.id.tv_replace_sticker).performClick();
        RecyclerView stickers = act.findViewById(R.id.recycler_sticker_list);
        assertTrue(TestSupport.await(() -> stickers.getAdapter().getItemCount() == 1, 5000));
        tapRow(act, R.id.recycler_sticker_list, 0);
        StickerTrackModel sticker = (StickerTrackModel) m.groups.get(0).getAssets().get(1);
        assertTrue(TestSupport.await(() -> "9302".equals(sticker.getResource()), 5000));
        act.findViewById(R.id.confirm).performClick();
        // preview: all three groups in the composite (9 s), the edits in what the engine plays
        act.findViewById(R.id.tv_preview).performClick();
        assertTrue(TestSupport.await(() -> act.findViewById(R.id.tv_total) != null
                && "00:09".equals(((TextView) act.findViewById(R.id.tv_total)).getText().toString()), 10000));
        SXEditManager manager = ReflectionHelpers.getField(act.getSupportFragmentManager().getFragments().get(0), "editManager");
        String played = EngineModel.get(manager.getNativeManager(), EngineModel.Editor.class).get("replace_json", "").replace("\\/", "/");
        assertTrue(played.contains(picture.getPath()) && played.contains("清凉一夏") && played.contains("\"sticker_resource\":\"9302\""));
        act.onBackPressed();

        // 导出: product, log, cost 9 points of 100, confirm, render, upload, charge, album, export
        act.findViewById(R.id.tv_done).performClick();
        assertTrue(TestSupport.await(() -> act.findViewById(R.id.dialog_container).getVisibility() == View.VISIBLE
                && act.findViewById(R.id.tv_confirm) != null, 10000));
        assertEquals("9", ((TextView) act.findViewById(R.id.dialog_container).findViewById(R.id.tv_number)).getText().toString());
        act.findViewById(R.id.tv_confirm).performClick();
        Intent[] export = new Intent[1];
        assertTrue(TestSupport.await(() -> (export[0] = shadowOf(act).getNextStartedActivity()) != null, 15000));
        assertEquals(ExportActivity.class.getName(), export[0].getComponent().getClassName());
        assertTrue(new File(export[0].getStringExtra("path")).isFile());
        EditApi edits = TestSupport.server().store.area(EditApi.class);
        EditApi.Product product = edits.products.get(export[0].getStringExtra("product_id"));
        assertNotNull(product);
        assertEquals(0, product.is_draft);
        assertEquals(9, TestSupport.server().store.user("13900001401").rights.get("point_used").getAsInt());
    }

    @Test
    public void anOpenPreviewSurvivesTheScreenBeingRecreated() throws Exception {
        TestSupport.signIn("13900001404");
        ActivityController<ClipTemplateEditActivity> c = open(null, null);
        c.get().findViewById(R.id.tv_preview).performClick();
        assertTrue(TestSupport.await(() -> c.get().findViewById(R.id.tv_total) != null, 10000));
        // a rotation while the preview is shown: the restored preview has no manager, the editor loads again
        c.recreate();
        ClipTemplateEditActivity again = c.get();
        assertFalse(again.isFinishing());
        assertTrue(TestSupport.await(() -> again.findViewById(R.id.view_init).getVisibility() == View.GONE, 20000));
        assertNotNull(again.findViewById(R.id.recycler_group));
    }
}
