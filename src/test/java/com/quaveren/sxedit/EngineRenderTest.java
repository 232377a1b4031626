package com.quaveren.sxedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.pelreno.app.TestSupport;
import com.quaveren.SXVideoSDK;
import com.quaveren.common.editable.SXCatchEditable;
import com.quaveren.common.util.PointF;
import com.quaveren.sxedit.types.SXResourceType;
import com.quaveren.sxvideoengine.SXRenderListener;
import com.quaveren.sxvideoengine.SXTemplate;
import com.quaveren.sxvideoengine.SXTemplateRender;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The engine stand-in renders what the app builds: an edit composite and a template, each to its file. */
@RunWith(RobolectricTestRunner.class)
public class EngineRenderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void compositeBuiltLikeClipTemplateModelRendersWithProgressAndFinish() throws Exception {
        File video = tmp.newFile("in.mp4");
        Files.write(video.toPath(), new byte[]{1, 2, 3});
        SXEditManager manager = new SXEditManager(new SXEditOptions("", 720, 1280, 30));
        SXTrackGroup group = manager.addNewGroup();
        SXTrack media = manager.createMediaTrack(video.getPath());
        media.setStartTime(0);
        media.setDuration(2);
        group.addTrack(media, 0);
        SXTrack sticker = manager.createStickerTrack(new SXResource(SXResourceType.Sticker, tmp.newFolder("sticker").getPath()), 0);
        sticker.setStartTime(0.5);
        sticker.setDuration(3);
        group.addTrack(sticker, 0.5);
        manager.setDuration(manager.getContentMaxTime(true));
        assertEquals(3.5, manager.getDuration(), 1e-6);
        assertEquals(105, manager.getFrames());
        assertEquals(0, media.getType());
        assertEquals(1, sticker.getType());

        List<Float> progress = new ArrayList<>();
        String[] finished = new String[1];
        manager.setRenderListener(new SXEditManager.RenderListener() {
            public void renderProgress(float p) { progress.add(p); }
            public void renderFinished(String path) {
                assertTrue(Looper.myLooper() == Looper.getMainLooper());
                finished[0] = path;
            }
        });
        File out = new File(tmp.getRoot(), "out.mp4");
        manager.render(out.getPath());
        assertTrue(TestSupport.await(() -> finished[0] != null, 5000));
        assertEquals(out.getPath(), finished[0]);
        assertEquals(0f, progress.get(0), 0);
        assertEquals(1f, progress.get(progress.size() - 1), 0);
        assertTrue(out.length() > 0);
    }

    @Test
    public void templateFolderLoadsItsLayersAndRendersToItsFile() throws Exception {
        File dir = tmp.newFolder("tpl");
        String cfg = "{\"fps\":25,\"duration\":50,\"size\":[720,1280],\"assets\":[{\"name\":\"a.png\",\"size\":[720,1280],"
                + "\"ui\":{\"type\":1,\"group\":1,\"index\":0,\"rect\":[10,20,200,100]}}]}";
        SXTemplate template = new SXTemplate(dir.getPath(), cfg, SXTemplate.ConfigType.kJsonString, SXTemplate.TemplateUsage.kForRender);
        template.setReplaceableJson("[]");
        template.commit();
        assertEquals(50, template.realDuration());
        List<SXCatchEditable.SXCatchLayerProperty> layers = template.getCatchEditable().getCurrentAVLayersProperty();
        assertEquals(1, layers.size());
        PointF corner = layers.get(0).multiVertexes.get(0).get(2);
        assertEquals(210, corner.x, 1e-3);
        assertEquals(120, corner.y, 1e-3);

        File out = new File(tmp.getRoot(), "t.mp4");
        Object[] result = new Object[2];
        SXTemplateRender render = new SXTemplateRender(template, null, out.getPath());
        render.setRenderListener(new SXRenderListener() {
            public void onStart() { }
            public void onUpdate(int percentage) { }
            public void onFinish(boolean success, String message) { result[0] = success; result[1] = message; }
            public void onCancel() { }
        });
        render.start();
        assertTrue(TestSupport.await(() -> result[0] != null, 5000));
        assertEquals(true, result[0]);
        assertEquals(out.getPath(), result[1]);
        assertTrue(out.isFile());
    }

    @Test
    public void licenceStaysInvalid() {
        assertFalse(SXVideoSDK.instance().isValid());
    }
}
