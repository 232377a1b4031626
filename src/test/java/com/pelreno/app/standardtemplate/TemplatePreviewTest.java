/*
 * Drives the template preview screen under Robolectric, reached either by tapping the first card
 * of the Chosen tab or by building it straight from an info JSON with open. After setup, make
 * presses submit and returns whatever activity the preview starts next, so a test can tell which
 * editor opened and with which folders and extras. The second test marks a seed template as
 * needing a newer app and expects no activity, the upgrade panel and no download. Both tests share
 * the StubServer from TestSupport, so a seed change must be undone in a finally block or later
 * tests see it.
 */
package com.pelreno.app.standardtemplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.pelreno.app.App;
import com.pelreno.app.R;
import com.pelreno.app.TestSupport;
import com.pelreno.app.homepage.MainActivity;
import com.pelreno.app.homepage.fragment.ChosenFragment;
import com.pelreno.app.utils.CacheHelper;
import com.pelreno.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/** A template from the Chosen tab, its preview, "make" (download, then the right editor) and the version gate. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h3000dp")
public class TemplatePreviewTest {
    /**
     * Builds the "data" extra by hand with id, name, a 9:16 demo video and a cover named after the
     * id, so open("1003", ...) asks for /files/img/t1003.png; setup() then takes the activity
     * through create, start and resume before it is returned.
     */
    static TemplatePreviewActivity open(String id, String name) {
        String info = "{\"templateId\":\"" + id + "\",\"templateName\":\"" + name + "\",\"demoVideo\":\"" + TestSupport.server().url()
                + "/files/video/v916.mp4\",\"ratio\":\"9:16\",\"coverImage\":\"" + TestSupport.server().url() + "/files/img/t" + id + ".png\"}";
        return Robolectric.buildActivity(TemplatePreviewActivity.class,
                new Intent(App.getInstance(), TemplatePreviewActivity.class).putExtra("data", info)).setup().get();
    }

    /**
     * Gives null when no activity is started before the 10000 limit runs out, which the
     * version-gate test relies on.
     */
    static Intent make(TemplatePreviewActivity p) {
        TestSupport.run(1100);
        p.findViewById(R.id.tv_submit).performClick();
        Intent[] started = new Intent[1];
        // The lambda can only capture effectively final locals, so the started Intent is written
        // into a one-element array and read back after the await.
        TestSupport.await(() -> (started[0] = shadowOf(p).getNextStartedActivity()) != null, 10000);
        return started[0];
    }

    @Test
    public void chosenCardOpensItsPreviewAndMakeDownloadsAndOpensTheEditor() {
        StubServer server = TestSupport.server();
        TestSupport.signIn("13900001001");
        // Both cache entries are written before MainActivity is built, so its setup already finds
        // them set to "false".
        CacheHelper.getInstance().put("first", "false");
        CacheHelper.getInstance().put("ifShowTips", "false");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.run(MainActivity.DELAY_TIME + 200);
        View chosen = null;
        // If no ChosenFragment is attached, chosen stays null and the findViewById on the next
        // line throws instead of failing an assertion.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof ChosenFragment) chosen = f.getView();
        RecyclerView list = chosen.findViewById(R.id.recycler_template_list);
        assertTrue(TestSupport.await(() -> list.findViewHolderForAdapterPosition(0) != null, 5000));
        TestSupport.run(1100);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The card click only records an Intent on the shadow; the preview is built from that same
        // Intent so it gets the extras the card put in.
        Intent open = shadowOf(main).getNextStartedActivity();
        TemplatePreviewActivity p = Robolectric.buildActivity(TemplatePreviewActivity.class, open).setup().get();
        assertEquals("夏日新品上市", ((TextView) p.findViewById(R.id.tv_template_name)).getText().toString());
        StyledPlayerView player = p.findViewById(R.id.player_view);
        assertEquals(server.url() + "/files/video/v916.mp4", player.getPlayer().getCurrentMediaItem().playbackProperties.uri.toString());

        Intent editor = make(p);
        assertEquals(TemplateRealtimeEditActivity.class.getName(), editor.getComponent().getClassName());
        // Both folders from the editor Intent must already hold a ve.json, which shows the
        // download finished before the editor was started.
        File folder = new File(editor.getStringExtra("KEY_FOLDER")), ratio = new File(editor.getStringExtra("RATIO_FOLDER"));
        assertTrue(new File(folder, "ve.json").isFile() && new File(ratio, "ve.json").isFile());
        assertEquals("t1001_ve50", ratio.getName());
        // TYPE 0 is the value the local-render tests pass for a fresh edit, while 1 is passed when
        // a saved draft is reopened.
        assertEquals(0, editor.getIntExtra("TYPE", -1));
        assertTrue(editor.getStringExtra("templateInfoJson").contains("\"templateId\":\"1001\""));

        // a server-render template opens the flat editor
        editor = make(open("1003", "企业宣传片"));
        assertEquals(TemplateEditActivity.class.getName(), editor.getComponent().getClassName());
        assertTrue(new File(editor.getStringExtra("KEY_FOLDER"), "ve.json").isFile());
    }

    @Test
    public void aTemplateNeedingANewerAppShowsTheUpgradePanelInsteadOfTheEditor() {
        StubServer server = TestSupport.server();
        TestSupport.signIn("13900001002");
        // The fourth entry of the seed template list is given a min_app_version; it must be the
        // entry served for id 1004, which the test opens.
        server.store.seed.getAsJsonArray("templates").get(3).getAsJsonObject().addProperty("min_app_version", "9.0.0");
        try {
            TemplatePreviewActivity p = open("1004", "招聘海报");
            // No editor is started while the gate applies, so make gives null after waiting its
            // full limit.
            assertNull(make(p));
            assertEquals(View.VISIBLE, p.findViewById(R.id.view_check_update).getVisibility());
            assertTrue(((TextView) p.findViewById(R.id.tv_update_content)).getText().toString().contains("9.0.0"));
            // No t1004 folder under the template save path means the download never ran.
            assertFalse(new File(App.getInstance().getTemplateSavePath(), "t1004").exists());
        } finally {
            // Removing the property returns the shared seed to its first state even when an
            // assertion above fails.
            server.store.seed.getAsJsonArray("templates").get(3).getAsJsonObject().remove("min_app_version");
        }
    }
}
