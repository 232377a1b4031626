package com.pelreno.app.clipedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.pelreno.app.App;
import com.pelreno.app.R;
import com.pelreno.app.TestSupport;
import com.pelreno.app.clipedit.data.ResourceInfo;
import com.pelreno.app.clipedit.model.ClipGroupModel;
import com.pelreno.app.clipedit.model.ClipTemplateModel;
import com.pelreno.app.clipedit.model.MediaTrackModel;
import com.pelreno.app.clipedit.model.StickerTrackModel;
import com.pelreno.app.clipedit.model.TemplateTrackModel;
import com.pelreno.app.clipedit.model.TextStickerTrackModel;
import com.pelreno.app.clipedit.model.TextTrackModel;
import com.pelreno.app.clipedit.widget.ClipGroupThumbView;
import com.pelreno.app.clipedit.widget.ClipTrackThumbView;
import com.pelreno.app.homepage.data.DraftData;
import com.pelreno.app.standardtemplate.model.MediaUiModel2;
import com.pelreno.app.utils.CacheHelper;
import com.pelreno.app.utils.FileUtils;
import com.quaveren.stub.EngineModel;
import com.quaveren.sxedit.SXEditManager;
import com.quaveren.sxedit.SXEditOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

/** The rules the clip editor rests on: edit_json into tracks, drafts (local and server), hide/show, packages. */
@RunWith(RobolectricTestRunner.class)
public class ClipTemplateEditRulesTest {

    @Test
    public void theConfigBuildsItsTracksAndADisabledGroupLeavesTheOthersToRender() throws Exception {
        File config = new File(TestSupport.server().store.dataDir, "files/clip/c3001.json");
        ClipTemplateModel m = new ClipTemplateModel(FileUtils.readJsonFromFile(config), null, null, null);
        // a disabled first group is skipped; the groups after it are still restored
        m.editEntity.comps.get(0).groups.get(0).enable = false;
        m.setTemplateData();
        assertTrue(m.groups.get(0).getAssets().get(0) instanceof TextTrackModel);
        assertTrue(m.groups.get(0).getAssets().get(1) instanceof StickerTrackModel);
        assertTrue(m.groups.get(0).getAssets().get(2) instanceof MediaTrackModel);
        assertTrue(m.groups.get(1).getAssets().get(0) instanceof TextStickerTrackModel);
        TemplateTrackModel tpl = (TemplateTrackModel) m.groups.get(1).getAssets().get(1);
        assertTrue(((MediaTrackModel) m.groups.get(1).getAssets().get(2)).ifVideo);
        // edit_json's template asset 9102 went into the template's first picture
        MediaUiModel2 inner = (MediaUiModel2) tpl.getTemplateGroupModel().getAssets().get(0).ui;
        assertTrue(inner.getAssetPath().endsWith("t1003.png"));

        SXEditManager manager = new SXEditManager(new SXEditOptions("", m.width, m.height, 30));
        m.setRenderData(manager, true, false);
        assertEquals(9, manager.getDuration(), 1e-6);
        String json = EngineModel.get(manager.getNativeManager(), EngineModel.Editor.class).get("replace_json", "");
        assertTrue(json.contains("\"model_id\":201"));
    }

    @Test
    public void aLocalDraftAndAServerDraftBringTheEditsBack() throws Exception {
        TestSupport.signIn("13900001402");
        ActivityController<ClipTemplateEditActivity> c = ClipTemplateEditTest.open(null, null);
        ClipTemplateModel m = ClipTemplateEditTest.model(c.get());
        ((TextTrackModel) m.groups.get(0).getAssets().get(0)).setText("周末特价", false);
        ((StickerTrackModel) m.groups.get(0).getAssets().get(1)).processResourceId("9302");
        m.groups.get(1).getAssets().get(0).setEnable(false);
        c.pause();
        DraftData draft = null;
        for (DraftData d : LitePal.findAll(DraftData.class)) if (String.valueOf(d.getId()).equals(CacheHelper.getInstance().getAsString("draftId"))) draft = d;
        assertNotNull(draft);

        ClipTemplateModel local = ClipTemplateEditTest.model(ClipTemplateEditTest.open(draft, null).get());
        assertEquals("周末特价", ((TextTrackModel) local.groups.get(0).getAssets().get(0)).getText());
        assertEquals("9302", ((StickerTrackModel) local.groups.get(0).getAssets().get(1)).getResource());
        assertFalse(local.groups.get(1).getAssets().get(0).isEnable());

        String server = "{\"templateDraft\":{\"assets\":{\"replace\":["
                + "{\"model_id\":101,\"enable\":true,\"media_resource\":\"link_a\",\"p\":[360,640],\"s\":[1,1],\"r\":0,\"a_draft\":[64,36]},"
                + "{\"model_id\":102,\"enable\":true,\"p\":[360,1060],\"s\":[1,1],\"r\":0,\"text\":{\"content\":\"云端草稿\",\"size\":70,\"fill\":\"#FF0000\",\"stroke\":\"#000000\"}}],"
                + "\"resource\":[{\"link_id\":\"link_a\",\"id\":\"9102\",\"hold\":true}]}}}";
        ClipTemplateModel fromServer = ClipTemplateEditTest.model(ClipTemplateEditTest.open(draft, server).get());
        assertTrue(((MediaTrackModel) fromServer.groups.get(0).getAssets().get(2)).getAssetPath().endsWith("t1003.png"));
        assertEquals("云端草稿", ((TextTrackModel) fromServer.groups.get(0).getAssets().get(0)).getText());

        // a server draft whose picture the server no longer has (9199) keeps the template's picture and restores the rest
        ClipTemplateModel gone = ClipTemplateEditTest.model(ClipTemplateEditTest.open(draft, server.replace("\"9102\"", "\"9199\"")).get());
        assertTrue(((MediaTrackModel) gone.groups.get(0).getAssets().get(2)).getAssetPath().endsWith("t1002.png"));
        assertEquals("云端草稿", ((TextTrackModel) gone.groups.get(0).getAssets().get(0)).getText());
    }

    @Test
    public void hidingATemplateTrackHidesItsLinkedTrackUntilShown() throws Exception {
        TestSupport.signIn("13900001403");
        ClipTemplateEditActivity act = ClipTemplateEditTest.open(null, null).get();
        ClipTemplateModel m = ClipTemplateEditTest.model(act);
        ClipTemplateEditTest.tapRow(act, R.id.recycler_group, 1);
        ClipTemplateEditTest.tapRow(act, R.id.recycler_child, 1);
        act.findViewById(R.id.tv_hide).performClick();
        assertFalse(m.groups.get(1).getAssets().get(1).isEnable());
        assertFalse(m.groups.get(2).getAssets().get(0).isEnable());
        assertTrue(act.findViewById(R.id.tv_done).isEnabled());

        // a hidden row takes no tap; its overlay shows it again
        ClipTemplateEditTest.row(act, R.id.recycler_child, 1).findViewById(R.id.tv_hide_child).performClick();
        assertTrue(m.groups.get(2).getAssets().get(0).isEnable());
        assertEquals(View.VISIBLE, act.findViewById(R.id.tv_preview).getVisibility());
    }

    @Test
    public void aPackageIsUnpackedIntoTheStickerFolderOnceAndThenReused() throws Exception {
        ResourceInfo first = ResourceInfo.downloadResource("9301", true);
        File config = new File(first.localPath, "ve.json");
        assertTrue(first.localPath.startsWith(App.getInstance().getStickerTemplateSavePath().getPath()));
        assertTrue(config.isFile());
        Files.write(config.toPath(), "{\"size\":[1,1]}".getBytes());
        assertEquals(first.localPath, ResourceInfo.downloadResource("9301", true).localPath);
        assertEquals("{\"size\":[1,1]}", new String(Files.readAllBytes(config.toPath())));
    }

    @Test
    public void thumbViewsLaidOutEmptyTakeTheirSizeOnceAGroupOrTrackIsSet() throws Exception {
        TestSupport.signIn("13900001405");
        ClipTemplateEditActivity act = ClipTemplateEditTest.open(null, null).get();
        ClipGroupModel group = ClipTemplateEditTest.model(act).groups.get(0);
        // empty thumbs in a laid-out 200x300 box measure 0x0
        FrameLayout box = new FrameLayout(act);
        ClipGroupThumbView groupThumb = new ClipGroupThumbView(act);
        ClipTrackThumbView trackThumb = new ClipTrackThumbView(act);
        box.addView(groupThumb, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        box.addView(trackThumb, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ((ViewGroup) act.findViewById(android.R.id.content)).addView(box, new FrameLayout.LayoutParams(200, 300));
        TestSupport.run(200);
        assertEquals(0, groupThumb.getWidth());

        // setting a group and a track fills the box on the next layout
        groupThumb.setGroup(group);
        trackThumb.setTrack(group.getAssets().get(2));
        TestSupport.run(200);
        assertEquals(200, groupThumb.getWidth());
        assertEquals(300, groupThumb.getHeight());
        assertEquals(200, trackThumb.getWidth());
        assertEquals(300, trackThumb.getHeight());
    }
}
