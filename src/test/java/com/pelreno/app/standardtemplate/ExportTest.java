/*
 * Adds a product owned by the signed-in user and copies a sample video into the outputs folder. It
 * then launches ExportActivity through its static start from a plain host activity and builds the
 * screen from the intent that start fired. The test checks three things: the player has a media
 * item loaded, the copy button puts a share link for that product on the clipboard, and "my works"
 * sets the goProduct cache flag and finishes with RESULT_OK.
 */
package com.pelreno.app.standardtemplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import com.pelreno.app.App;
import com.pelreno.app.R;
import com.pelreno.app.TestSupport;
import com.pelreno.app.utils.CacheHelper;
import com.pelreno.server.EditApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** The exported work plays, its link is shared (copied), and "my works" leaves the editor. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    @Test
    public void theWorkPlaysItsLinkIsCopiedAndMyWorksClosesWithOk() throws Exception {
        TestSupport.signIn("13900001205");
        EditApi.Product p = new EditApi.Product();
        p.id = "9120";
        p.uid = TestSupport.server().store.user("13900001205").id;
        // The product must be in the store, owned by this user's id, for the share link for id
        // 9120 to be built.
        TestSupport.server().store.area(EditApi.class).products.put(p.id, p);
        File video = new File(App.getInstance().getExternalFilesDir("outputs"), "export.mp4");
        // REPLACE_EXISTING keeps the copy from throwing when export.mp4 is already there.
        Files.copy(new File(TestSupport.server().store.dataDir, "files/video/v169.mp4").toPath(), video.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ExportActivity.start(host, video.getPath(), "企业宣传片", "", p.id, 0x0047);
        // start only fires an intent from the host, so the screen is built from the intent the
        // host recorded.
        ExportActivity act = Robolectric.buildActivity(ExportActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        assertNotNull(((com.google.android.exoplayer2.ui.StyledPlayerView) act.findViewById(R.id.player_view)).getPlayer().getCurrentMediaItem());

        act.findViewById(R.id.tv_copy).performClick();
        ClipboardManager clip = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard is filled asynchronously; await polls for up to 5000 ms.
        assertTrue(TestSupport.await(() -> clip.hasPrimaryClip(), 5000));
        String link = clip.getPrimaryClip().getItemAt(0).getText().toString();
        // The message argument prints the actual link if the prefix check fails.
        assertTrue(link, link.startsWith(TestSupport.server().url() + "/product/9120?invite_code="));

        act.findViewById(R.id.tv_product).performClick();
        assertEquals("1", CacheHelper.getInstance().getAsString("goProduct"));
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        assertTrue(act.isFinishing());
    }
}
