/*
 * Runs the full local-render flow on TemplateRealtimeEditActivity. downloadSeed copies the stub
 * server's t1001 and t1001_ve50 folders to where downloads end up, and open starts the editor the
 * way the app does and waits for the template to load. tap and withText let a test touch a point
 * inside a TemplateView or find a button by its label; they are static so the rules and video
 * tests reuse them. The main test replaces a picture and a text in group 1, pauses to save a
 * draft, reopens it in a second activity, then renders, confirms and checks the exported file, the
 * product and the points charged.
 */
package com.pelreno.app.standardtemplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelreno.app.App;
import com.pelreno.app.R;
import com.pelreno.app.TestSupport;
import com.pelreno.app.homepage.data.DraftData;
import com.pelreno.app.standardtemplate.model.MediaUiModel2;
import com.pelreno.app.standardtemplate.model.TextUiModel;
import com.pelreno.app.standardtemplate.widget.TemplateView;
import com.pelreno.server.EditApi;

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

/** A downloaded local-render template edited, rendered, charged and exported; its draft reopened. */
@RunWith(RobolectricTestRunner.class)
public class TemplateRealtimeEditTest {
    /**
     * The cover is empty and the id and name match the seed template t1001, so the editor can be
     * opened without going through the preview.
     */
    static final String INFO = "{\"templateId\":\"1001\",\"templateName\":\"夏日新品上市\",\"coverImage\":\"\"}";

    /** The template folders as downloadTemplate leaves them: unzipped under getTemplateSavePath(). */
    static String[] downloadSeed() throws Exception {
        // The main folder and its t1001_ve50 companion are copied as a pair, because the editor is
        // given both paths.
        for (String name : new String[]{"t1001", "t1001_ve50"}) {
            Path src = new File(TestSupport.server().store.dataDir, "templates/" + name).toPath();
            Path dst = new File(App.getInstance().getTemplateSavePath(), name).toPath();
            try (Stream<Path> s = Files.walk(src)) {
                // The Stream from Files.walk is turned into an Iterable through its iterator, and
                // the try-with-resources above closes it, which releases the directory handles
                // walk keeps open.
                for (Path p : (Iterable<Path>) s::iterator) {
                    if (Files.isRegularFile(p)) {
                        // Files.copy doesn't create missing parents, so each target directory is
                        // made first; REPLACE_EXISTING lets a second open in the same test copy
                        // over the first.
                        Files.createDirectories(dst.resolve(src.relativize(p)).getParent());
                        Files.copy(p, dst.resolve(src.relativize(p)), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
        File dir = App.getInstance().getTemplateSavePath();
        // The order matters: index 0 is the main folder and index 1 the ratio folder, matching the
        // second and third arguments of start.
        return new String[]{new File(dir, "t1001").getPath(), new File(dir, "t1001_ve50").getPath()};
    }

    /** Opens the editor as TemplatePreviewActivity/MyFragment do and waits for the template to load. */
    static ActivityController<TemplateRealtimeEditActivity> open(int type, DraftData draft) throws Exception {
        // Storage permission is granted on the application shadow before the editor starts, so no
        // permission prompt stops it.
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String[] folders = downloadSeed();
        // A plain host Activity only receives the Intent from start; the editor is then built from
        // that recorded Intent so it gets exactly the extras start put in.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        TemplateRealtimeEditActivity.start(host, folders[0], folders[1], INFO, type, draft, null);
        ActivityController<TemplateRealtimeEditActivity> c = Robolectric.buildActivity(TemplateRealtimeEditActivity.class,
                shadowOf(host).getNextStartedActivity()).setup();
        // view_init going GONE is taken as the end of loading, and a non-null mTemplateModel
        // confirms the template was parsed.
        assertTrue(TestSupport.await(() -> c.get().findViewById(R.id.view_init).getVisibility() == View.GONE, 10000));
        assertNotNull(c.get().mTemplateModel);
        return c;
    }

    /**
     * Sends a down and an up at the same point, 50 apart on the uptime clock with one shared down
     * time, so the view gets a complete tap; the run afterwards gives the editor's follow-up work
     * a chance to finish.
     */
    static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        TestSupport.run(400);
    }

    /**
     * Depth-first search returning the first TextView whose text equals the given string, or null;
     * callers click the result directly, so a missing label ends in a NullPointerException.
     */
    static View withText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = withText(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    @Test
    public void editRenderChargeExportAndReopenTheDraft() throws Exception {
        TestSupport.signIn("13900000711");
        File picture = new File(App.getInstance().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "mine.png");
        try (FileOutputStream os = new FileOutputStream(picture)) {
            // A 40x60 PNG is written to the app's Pictures folder so the picker has a real file to
            // return.
            Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        ActivityController<TemplateRealtimeEditActivity> c = open(0, null);
        TemplateRealtimeEditActivity act = c.get();
        ViewGroup container = act.findViewById(R.id.edit_view_container);
        TemplateView group1 = null;
        // The loop keeps the last visible TemplateView, taken as the group shown on screen.
        for (int i = 0; i < container.getChildCount(); i++)
            if (container.getChildAt(i) instanceof TemplateView && container.getChildAt(i).getVisibility() == View.VISIBLE)
                group1 = (TemplateView) container.getChildAt(i);
        assertNotNull(group1);

        // tap the picture of group 1, replace it through the picker
        tap(group1, group1.getWidth() / 2f, group1.getHeight() / 3f);
        act.findViewById(R.id.tv_replace).performClick();
        TemplateEditTest.pick(act, picture.getPath());
        MediaUiModel2 image = (MediaUiModel2) act.mTemplateModel.groups.get(1).getAssets().get(0).ui;
        assertEquals(picture.getPath(), image.getAssetPath());

        // tap the text of group 1 (rect [60,1000,600,120] of 720x1280) and type a new one
        float scale = Math.min(group1.getWidth() / 720f, group1.getHeight() / 1280f);
        tap(group1, group1.getWidth() / 2f, group1.getHeight() / 2f + (1060 - 640) * scale);
        ((EditText) act.findViewById(R.id.edit_text)).setText("限时特惠");
        TextUiModel text = (TextUiModel) act.mTemplateModel.groups.get(1).getAssets().get(1).ui;
        assertEquals("限时特惠", text.getText());

        // leaving the screen saves the draft; reopening it brings the edits back
        c.pause();
        String draftId = com.pelreno.app.utils.CacheHelper.getInstance().getAsString("draftId");
        DraftData draft = null;
        for (DraftData d : LitePal.findAll(DraftData.class)) if (String.valueOf(d.getId()).equals(draftId)) draft = d;
        assertNotNull(draft);
        // The draft opens in a second activity with TYPE 1; open copies the seed folders again,
        // overwriting them, so the edits that come back can only come from the draft.
        ActivityController<TemplateRealtimeEditActivity> again = open(1, draft);
        assertEquals("限时特惠", ((TextUiModel) again.get().mTemplateModel.groups.get(1).getAssets().get(1).ui).getText());
        assertEquals(picture.getPath(), ((MediaUiModel2) again.get().mTemplateModel.groups.get(1).getAssets().get(0).ui).getAssetPath());
        // The second editor is fully torn down before the first is resumed, so only one editor is
        // active when the render starts.
        again.pause().stop().destroy();
        c.resume();

        // 生成视频: product, log, cost 15 points of 100, confirm, render, upload, charge, album, export
        withText(act.getWindow().getDecorView(), "生成视频").performClick();
        // The await needs both the dialog container shown and the confirm button present, since
        // the confirm view is only found once the dialog has been added.
        assertTrue(TestSupport.await(() -> act.findViewById(R.id.dialog_container).getVisibility() == View.VISIBLE
                && act.findViewById(R.id.tv_confirm) != null, 10000));
        assertEquals("15", ((TextView) act.findViewById(R.id.tv_number)).getText().toString());
        act.findViewById(R.id.tv_confirm).performClick();
        Intent[] export = new Intent[1];
        assertTrue(TestSupport.await(() -> (export[0] = shadowOf(act).getNextStartedActivity()) != null, 15000));
        assertEquals(ExportActivity.class.getName(), export[0].getComponent().getClassName());
        File video = new File(export[0].getStringExtra("path"));
        assertTrue(video.getPath().contains("DCIM/Camera/pelreno"));
        // the paid render: the replaced picture and text, no watermark
        org.json.JSONObject rendered = new org.json.JSONObject(new String(Files.readAllBytes(video.toPath()), "UTF-8"));
        org.json.JSONArray replaced = new org.json.JSONArray(rendered.getString("replaceable_json"));
        // In the replaceable JSON the picture is entry 0 and the text entry 3, the same positions
        // mAssets has in the template.
        assertEquals(picture.getPath(), replaced.getJSONObject(0).getJSONObject("attr").getString("path"));
        assertEquals("限时特惠", replaced.getJSONObject(3).getJSONObject("attr").getString("text"));
        assertTrue(!rendered.has("watermark"));
        EditApi edits = TestSupport.server().store.area(EditApi.class);
        EditApi.Product product = edits.products.get(export[0].getStringExtra("product_id"));
        // is_draft 0 shows the product stopped being a draft once the paid render finished.
        assertEquals(0, product.is_draft);
        // All 15 points of the cost were recorded for this user.
        assertEquals(15, TestSupport.server().store.user("13900000711").rights.get("point_used").getAsInt());
    }
}
