/*
 * Builds TemplateModel from the CONFIG string and checks how assets with a ui block become groups
 * and how a replaced path, a rotation and a text travel through getReplaceableJson and
 * recoverFromReplaceJson onto a new model. It also checks how GroupModel.singleTap finds the
 * topmost asset under a point and reports its rect through the view matrix, and how GestureOverLay
 * turns a two-finger turn into a rotation of the bound asset. The private helpers read the 3x3
 * transform back from an asset's serialized attr and build multi-pointer MotionEvents.
 */
package com.pelreno.app.standardtemplate.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.pelreno.app.App;
import com.pelreno.app.widget.GestureOverLay;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** A template's groups, its replace JSON round trip, and taps and two-finger turns reaching the right asset. */
@RunWith(RobolectricTestRunner.class)
public class TemplateModelTest {
    /**
     * The relative path is resolved against the working directory of the test run, so the asset
     * files under the stub data must be there.
     */
    private static final String DIR = new File("stubs/server/data/templates/t1001").getAbsolutePath();
    // the seed template t1001 with rects, a second picture in group 1 and a text in group 2
    private static final String CONFIG = "{version:'1.0.0',ui_version:'2.0.0',fps:25,size:[720,1280],duration:375,"
            + "ui_group:[{size:[720,1280],v:true},{size:[360,640]}],assets:["
            + "{name:'img1.png',size:[720,1280],ui:{type:1,group:1,index:0,rect:[0,0,720,640]}},"
            + "{name:'img2.png',size:[720,1280],ui:{type:1,group:1,index:1,rect:[0,640,720,640]}},"
            + "{name:'img3.png',size:[720,1280]},"
            + "{name:'t.png',size:[400,100],ui:{type:2,group:2,index:0,rect:[100,100,400,100],'default':'你好',size:40}}]}";

    /**
     * Each call parses CONFIG again, so every test and the fresh model in the round trip start
     * from an unedited state.
     */
    private static TemplateModel model() throws Exception {
        return new TemplateModel(DIR, CONFIG, null);
    }

    private static float[] transform(AssetUi ui) throws Exception {
        // The nine transform values are in the same row-major order that Matrix uses, so the
        // MSCALE_X and MSKEW_Y indices apply to them.
        JSONArray t = ui.getJSONObj("", false).getJSONObject("attr").getJSONArray("transform");
        float[] v = new float[9];
        for (int i = 0; i < 9; i++) v[i] = (float) t.getDouble(i);
        return v;
    }

    @Test
    public void assetsWithUiAreGroupedByGroupAndKeyedByIndex() throws Exception {
        TemplateModel m = model();
        // img3.png has no ui block, so only three of the four assets are counted.
        assertEquals(3, m.mAssets.size());
        assertEquals(2, m.groups.size());
        MediaUiModel2 second = (MediaUiModel2) m.groups.get(1).getAssets().get(1).ui;
        // The rect [0,640,720,640] is x, y, width, height, so as a RectF it becomes left 0, top
        // 640, right 720, bottom 1280.
        assertEquals(new RectF(0, 640, 720, 1280), second.getRect());
        assertEquals(2, m.groups.get(1).getReplaceAssets().size());
        assertTrue(m.groups.get(2).getAssets().get(0).ui instanceof TextAnimationModel);
        // Groups are numbered from 1, so group 2 takes the second ui_group entry, 360x640, and
        // group 1, whose entry has v:true, is the visible one.
        assertEquals(360, m.groups.get(2).getSize().getWidth());
        assertTrue(m.groups.get(1).getVisibility());
        assertTrue(!m.groups.get(2).getVisibility());
    }

    @Test
    public void replaceJsonRestoresPathMatrixAndTextOnAFreshModel() throws Exception {
        TemplateModel m = model();
        MediaUiModel2 media = (MediaUiModel2) m.groups.get(1).getAssets().get(0).ui;
        media.setImageAsset(DIR + "/assets/img3.png");
        // The pivot (360, 320) is the centre of the first picture's rect, 720/2 by 640/2.
        media.rotate(30, 360, 320);
        TextUiModel text = (TextUiModel) m.groups.get(2).getAssets().get(0).ui;
        text.setText("新的文字", false);
        String json = m.getReplaceableJson(App.getInstance().getCacheDir().getPath(), false);

        // The fresh model comes from the same CONFIG, so the path, matrix and text can only have
        // come through the JSON.
        TemplateModel fresh = model();
        fresh.recoverFromReplaceJson(json);
        AssetUi restored = fresh.groups.get(1).getAssets().get(0).ui;
        JSONObject attr = restored.getJSONObj("", false).getJSONObject("attr");
        assertEquals(DIR + "/assets/img3.png", attr.getString("path"));
        assertTrue(attr.getBoolean("replace"));
        float[] want = transform(media), got = transform(restored);
        // The matrices are compared element by element within 1e-4, allowing for rounding in the
        // serialized numbers.
        for (int i = 0; i < 9; i++) assertEquals(want[i], got[i], 1e-4);
        assertEquals("新的文字", ((TextUiModel) fresh.groups.get(2).getAssets().get(0).ui).getText());
    }

    @Test
    public void tapSelectsTheTopAssetUnderItAndReportsItsRectInViewCoordinates() throws Exception {
        TemplateModel m = model();
        RectF[] selected = new RectF[1];
        boolean[] unselected = new boolean[1];
        m.setOnAssetUnselectedListener(new TemplateModel.OnAssetUnselected() {
            public void onUnselect() { unselected[0] = true; }
            public void onMediaSelect(RectF r) { selected[0] = r; }
        });
        GroupModel group = m.groups.get(1);
        Matrix view = new Matrix();
        view.setScale(0.5f, 0.5f);
        group.setViewMatrix(view);
        // (100, 700) falls inside the second picture's rect, whose top is at 640 in template
        // units, and the reported rect is that rect scaled by 0.5: 0, 320, 360, 640.
        group.singleTap(new PointF(100, 700));
        assertEquals(new RectF(0, 320, 360, 640), selected[0]);
        assertTrue(((MediaUiModel2) group.getAssets().get(1).ui).getIfSelect());
        assertTrue(!((MediaUiModel2) group.getAssets().get(0).ui).getIfSelect());
        // x = 800 is beyond the 720-wide template, so nothing is hit, the listener hears an
        // unselect and no layer stays active.
        group.singleTap(new PointF(800, 100));
        assertTrue(unselected[0]);
        assertNull(group.getActiveLayer());
    }

    @Test
    public void twoFingerTurnOnTheOverlayRotatesTheAssetBy90Degrees() throws Exception {
        MediaUiModel2 media = (MediaUiModel2) model().groups.get(1).getAssets().get(0).ui;
        GestureOverLay overlay = new GestureOverLay(App.getInstance());
        overlay.setTemplateSize(new int[]{720, 1280});
        overlay.layout(0, 0, 720, 1280);
        overlay.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        overlay.setAssetUi(media);
        float before = angle(media);
        overlay.onTouchEvent(event(MotionEvent.ACTION_DOWN, 0, 0));
        // The second pointer goes down at (100, 0), so the line between the fingers points along
        // the x axis.
        overlay.onTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 0, 0, 100, 0));
        // Moving the second finger to (0, 100) turns that line from 0 degrees to 90, which the
        // asset's matrix must follow.
        overlay.onTouchEvent(event(MotionEvent.ACTION_MOVE, 0, 0, 0, 100));
        assertEquals(90, angle(media) - before, 0.01);
    }

    private static float angle(AssetUi ui) throws Exception {
        float[] v = transform(ui);
        // For a rotation with uniform scale the matrix holds sin in MSKEW_Y and cos in MSCALE_X,
        // so atan2 of the two gives the angle whatever the scale.
        return (float) Math.toDegrees(Math.atan2(v[Matrix.MSKEW_Y], v[Matrix.MSCALE_X]));
    }

    private static MotionEvent event(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids equal their indices, so index 1 in the POINTER_DOWN action names the
            // second pointer.
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down time 0 and event time 10, with meta state, button state, device id, edge flags,
        // source and flags all 0 and both precisions 1.
        return MotionEvent.obtain(0, 10, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
