/*
 * Drives the server-render template 1003 the way a user would. It copies the template folders into
 * place as if they had been downloaded, opens TemplateEditActivity through its start method from a
 * host activity, and edits pictures and text. It then saves and reopens the draft, previews, and
 * generates on the test server. The file the server returns holds JSON describing the render
 * request, so the test reads back what the editor sent. The static helpers open, pick, shown,
 * picture and generate are shared with the other editor tests.
 */
package com.pelreno.app.standardtemplate;

import static com.pelreno.app.standardtemplate.TemplateRealtimeEditTest.tap;
import static com.pelreno.app.standardtemplate.TemplateRealtimeEditTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelreno.app.App;
import com.pelreno.app.R;
import com.pelreno.app.TestSupport;
import com.pelreno.app.homepage.data.DraftData;
import com.pelreno.app.standardtemplate.model.MediaUiModel2;
import com.pelreno.app.standardtemplate.model.TextUiModel;
import com.pelreno.app.standardtemplate.widget.TemplateView;
import com.pelreno.app.utils.CacheHelper;
import com.pelreno.server.EditApi;
import com.zhihu.matisse.ui.MatisseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/** The server-render template 1003 edited, previewed, generated on the server, charged and exported. */
@RunWith(RobolectricTestRunner.class)
public class TemplateEditTest {
    /**
     * ifRenderServer true makes this a server-render template; the same info JSON is passed on
     * every open.
     */
    static final String INFO = "{\"templateId\":\"1003\",\"templateName\":\"企业宣传片\",\"coverImage\":\"\",\"ifRenderServer\":true}";

    /** The template folders as downloadTemplate leaves them: unzipped under getTemplateSavePath(). */
    static String[] downloadSeed() throws Exception {
        File dir = App.getInstance().getTemplateSavePath();
        // Copies both folders from the store's data dir; they are returned in this order and
        // passed as start's first two arguments.
        for (String name : new String[]{"t1003", "t1003_ve50"}) {
            Path src = new File(TestSupport.server().store.dataDir, "templates/" + name).toPath();
            try (Stream<Path> s = Files.walk(src)) {
                // Files.walk yields a stream of paths, which is cast to Iterable so it can be used
                // in a for-each loop. Try-with-resources closes the walk.
                for (Path p : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
                    // relativize keeps each file's place in the folder layout under the
                    // destination.
                    Path dst = new File(dir, name).toPath().resolve(src.relativize(p));
                    Files.createDirectories(dst.getParent());
                    Files.copy(p, dst, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        return new String[]{new File(dir, "t1003").getPath(), new File(dir, "t1003_ve50").getPath()};
    }

    /** Opens the editor as TemplatePreviewActivity/MyFragment do and waits for the template to load. */
    static ActivityController<TemplateEditActivity> open(int type, DraftData draft) throws Exception {
        return open(type, draft, null);
    }

    /** product: the product detail JSON MyFragment/ProductPreviewActivity pass (type 3), or null. */
    static ActivityController<TemplateEditActivity> open(int type, DraftData draft, String product) throws Exception {
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String[] folders = downloadSeed();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The two start overloads take different argument orders: without a product the type and
        // draft are passed, and with one the product JSON takes the type's place.
        if (product == null) TemplateEditActivity.start(host, folders[0], folders[1], INFO, type, draft, null);
        else TemplateEditActivity.start(host, folders[0], folders[1], INFO, product, null, draft);
        ActivityController<TemplateEditActivity> c = Robolectric.buildActivity(TemplateEditActivity.class,
                shadowOf(host).getNextStartedActivity()).setup();
        // view_init becoming GONE is the sign that the template has loaded; mTemplateModel must
        // then be set.
        assertTrue(TestSupport.await(() -> c.get().findViewById(R.id.view_init).getVisibility() == View.GONE, 10000));
        assertNotNull(c.get().mTemplateModel);
        return c;
    }

    /**
     * Writes a single-colour 40x60 PNG, so pictures differ only by name and colour.
     */
    static File picture(String name, int color) throws Exception {
        File f = new File(App.getInstance().getExternalFilesDir(Environment.DIRECTORY_PICTURES), name);
        Bitmap b = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream os = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return f;
    }

    /** Picks paths in the picker the activity just opened and hands the result back. */
    public static void pick(Activity act, String... paths) {
        Intent pick = shadowOf(act).getNextStartedActivity();
        MatisseActivity picker = Robolectric.buildActivity(MatisseActivity.class, pick).setup().get();
        // Relies on the picker's layout: under the content root, child 0 is the grid and child 1
        // is the confirm view.
        ViewGroup root = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        GridView grid = (GridView) root.getChildAt(0);
        for (String p : paths)
            for (int i = 0; i < grid.getCount(); i++) if (p.equals(grid.getItemAtPosition(i))) grid.performItemClick(null, i, 0);
        // A click may already finish the picker, so confirm is only clicked while it is still
        // open.
        if (!picker.isFinishing()) root.getChildAt(1).performClick();
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
    }

    /**
     * The container holds one TemplateView per group; returns the visible one, or null if none is
     * visible.
     */
    static TemplateView shown(Activity act) {
        ViewGroup container = act.findViewById(R.id.edit_view_container);
        for (int i = 0; i < container.getChildCount(); i++)
            if (container.getChildAt(i) instanceof TemplateView && container.getChildAt(i).getVisibility() == View.VISIBLE)
                return (TemplateView) container.getChildAt(i);
        return null;
    }

    /** Taps 生成视频 and waits for the pay panel (tv_confirm: enough, tv_upgrade: not enough). */
    static void generate(TemplateEditActivity act, int panel) {
        // Which panel appears depends on points: tv_confirm when there are enough, tv_upgrade when
        // there are not.
        withText(act.getWindow().getDecorView(), "生成视频").performClick();
        assertTrue(TestSupport.await(() -> act.findViewById(panel) != null && act.findViewById(panel).isShown(), 10000));
    }

    @Test
    public void editPreviewGenerateOnTheServerChargeAndExport() throws Exception {
        TestSupport.signIn("13900001201");
        File mine = picture("server-mine.png", Color.RED), second = picture("server-second.png", Color.BLUE);
        ActivityController<TemplateEditActivity> c = open(0, null);
        TemplateEditActivity act = c.get();
        TemplateView group1 = shown(act);

        // tap the picture of group 1, replace it, fit it; type the text of group 1 (rect [240,560,800,120] of 1280x720)
        tap(group1, group1.getWidth() / 2f, group1.getHeight() / 2f);
        act.findViewById(R.id.tv_replace).performClick();
        pick(act, mine.getPath());
        MediaUiModel2 image = (MediaUiModel2) act.mTemplateModel.groups.get(1).getAssets().get(0).ui;
        assertEquals(mine.getPath(), image.getAssetPath());
        act.findViewById(R.id.tv_fit).performClick();
        // The 1280x720 design is fitted into the view. In a 640x360 view the scale is 0.5. The
        // text rect's centre y is 560 + 120/2 = 620, which is 260 design px below the canvas
        // centre (360), or 130 px in the view.
        float scale = Math.min(group1.getWidth() / 1280f, group1.getHeight() / 720f);
        tap(group1, group1.getWidth() / 2f, group1.getHeight() / 2f + (620 - 360) * scale);
        ((EditText) act.findViewById(R.id.edit_text)).setText("新品发布会");
        // Back closes the text editor.
        act.onBackPressed();

        // batch import fills the next unreplaced picture
        withText(act.getWindow().getDecorView(), "批量导入").performClick();
        pick(act, second.getPath());
        // Batch import fills group 2 because group 1's picture was already replaced.
        assertTrue(TestSupport.await(() -> second.getPath().equals(((MediaUiModel2) act.mTemplateModel.groups.get(2).getAssets().get(0).ui).getAssetPath()), 5000));

        // leaving saves the draft; reopening it brings the edits back
        c.pause();
        String draftId = CacheHelper.getInstance().getAsString("draftId");
        DraftData draft = LitePal.findAll(DraftData.class).stream().filter(d -> draftId.equals(d.getId() + "")).findFirst().get();
        TemplateEditActivity again = open(1, draft).get();
        assertEquals("新品发布会", ((TextUiModel) again.mTemplateModel.groups.get(1).getAssets().get(1).ui).getText());
        assertEquals(mine.getPath(), ((MediaUiModel2) again.mTemplateModel.groups.get(1).getAssets().get(0).ui).getAssetPath());
        c.resume();

        // 预览: a watermarked server render played in the preview
        withText(act.getWindow().getDecorView(), "预览").performClick();
        // tv1 being shown marks the preview with its server render.
        assertTrue(TestSupport.await(() -> act.findViewById(R.id.tv1) != null && act.findViewById(R.id.tv1).isShown(), 15000));
        act.findViewById(R.id.tv_exit).performClick();
        TestSupport.run(200);

        // 生成视频: 30 s template costs 30 of 100 points; render, charge, download, album, export
        generate(act, R.id.tv_confirm);
        // tv_number shows the cost of 30 and tv_number_2 the 100 points remaining.
        assertEquals("30", ((TextView) act.findViewById(R.id.tv_number)).getText().toString());
        assertEquals("100", ((TextView) act.findViewById(R.id.tv_number_2)).getText().toString());
        act.findViewById(R.id.tv_confirm).performClick();
        Intent[] export = new Intent[1];
        assertTrue(TestSupport.await(() -> (export[0] = shadowOf(act).getNextStartedActivity()) != null
                && export[0].getComponent() != null, 20000));
        assertEquals(ExportActivity.class.getName(), export[0].getComponent().getClassName());
        File video = new File(export[0].getStringExtra("path"));
        // The generated file is saved under DCIM/Camera/pelreno.
        assertTrue(video.getPath().contains("DCIM/Camera/pelreno"));
        JsonObject rendered = JsonParser.parseString(new String(Files.readAllBytes(video.toPath()), "UTF-8")).getAsJsonObject();
        JsonArray replaced = rendered.getAsJsonArray("replaceable_json");
        // The generated work carries no watermark, unlike the preview.
        assertFalse(rendered.get("watermark").getAsBoolean());
        assertFalse(replaced.get(0).getAsJsonObject().get("main_file").getAsString().isEmpty());
        // adapt_type 1 records the fit applied to group 1's picture.
        assertEquals(1, replaced.get(0).getAsJsonObject().getAsJsonObject("attr").get("adapt_type").getAsInt());
        // Entry 5 of the list holds group 1's text.
        assertEquals("新品发布会", replaced.get(5).getAsJsonObject().getAsJsonObject("attr").get("text").getAsString());
        EditApi.Product product = TestSupport.server().store.area(EditApi.class).products.get(export[0].getStringExtra("product_id"));
        // is_draft 0 shows the product was completed after the charge.
        assertEquals(0, product.is_draft);
        assertEquals(30, TestSupport.server().store.user("13900001201").rights.get("point_used").getAsInt());
    }

    @Test
    public void theRealtimePreviewPlaysTheLocalTemplateOnTheEnginePlayer() throws Exception {
        TestSupport.signIn("13900001209");
        TemplateRealtimeEditActivity act = TemplateRealtimeEditTest.open(0, null).get();
        withText(act.getWindow().getDecorView(), "预览").performClick();
        View fragment = act.findViewById(R.id.fragment_container);
        assertTrue(TestSupport.await(() -> fragment.findViewById(R.id.iv_play) != null && fragment.findViewById(R.id.iv_play).isSelected(), 10000));
        // The total time shows 00:15 for the local template played by the engine player.
        assertEquals("00:15", ((TextView) fragment.findViewById(R.id.tv_total)).getText().toString());
    }
}
