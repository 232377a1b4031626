/*
 * Checks two rules of the local-render editor apart from the full flow. Text fitting runs on a
 * TemplateModel built straight from the seeded t1001 ve.json, with no activity involved. The
 * points and server-error cases open TemplateRealtimeEditActivity through
 * TemplateRealtimeEditTest.open and press the button found by its label. The stub server's
 * per-user rights and seed template list are changed in place, so the withdrawal case puts the id
 * back in a finally block.
 */
package com.pelreno.app.standardtemplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelreno.app.R;
import com.pelreno.app.TestSupport;
import com.pelreno.app.standardtemplate.model.TemplateModel;
import com.pelreno.app.standardtemplate.model.TextUiModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** The rules the local-render editor rests on: text fitted to its box or refused, and the points-not-enough branch. */
@RunWith(RobolectricTestRunner.class)
public class TemplateRealtimeEditRulesTest {

    @Test
    public void aLongerTextShrinksToItsBoxAndOneThatWouldFallTo12OrLessIsRefused() throws Exception {
        File dir = new File(TestSupport.server().store.dataDir, "templates/t1001");
        // The model reads the seed template's ve.json as UTF-8 text, with its folder as the base
        // for asset paths and null as the third argument.
        TemplateModel m = new TemplateModel(dir.getPath(), new String(Files.readAllBytes(new File(dir, "ve.json").toPath()), "UTF-8"), null);
        // Asset index 1 of group 1 is the text box in this template; the cast fails if the seed's
        // layout changes.
        TextUiModel text = (TextUiModel) m.groups.get(1).getAssets().get(1).ui;
        text.setText("限时特惠全场五折起", false);
        float fitted = text.getTextSize();
        assertEquals(66, fitted, 0.01);
        // mAssets index 3 is the same text seen through the flat list, and its serialized attr
        // size must equal the shrunk size, so any render gets the fitted size and not the template
        // default.
        assertEquals(fitted, (float) m.mAssets.get(3).ui.getJSONObj("", false).getJSONObject("attr").getDouble("size"), 0.01);

        // Seven copies of the string would need a size of 12 or less, so the model refuses the
        // text and keeps the previous one together with its size.
        text.setText("限时特惠全场五折起".repeat(7), false);
        TestSupport.run(100);
        assertEquals("限时特惠全场五折起", text.getText());
        assertEquals(fitted, text.getTextSize(), 0.01);
        // The toast uses a custom layout, so its message is read from the TextView with id tv
        // instead of from the toast's own text.
        assertEquals("字数已达到模板最大限制", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv)).getText().toString());
    }

    @Test
    public void withFewerPointsThanTheRenderCostsThePayNotEnoughPanelShowsAndNothingIsCharged() throws Exception {
        TestSupport.signIn("13900000712");
        // With 90 points already used, 100 - 90 leaves 10, below the 15 this render costs, which
        // is what the panel's two numbers show below.
        TestSupport.server().store.user("13900000712").rights.addProperty("point_used", 90);
        TemplateRealtimeEditActivity act = TemplateRealtimeEditTest.open(0, null).get();
        TemplateRealtimeEditTest.withText(act.getWindow().getDecorView(), "生成视频").performClick();
        // tv_upgrade is null until the panel is added to the window, so the test polls for it
        // before reading the numbers.
        assertTrue(TestSupport.await(() -> act.findViewById(R.id.tv_upgrade) != null, 10000));
        assertEquals("15", ((TextView) act.findViewById(R.id.tv_number)).getText().toString());
        assertEquals("10", ((TextView) act.findViewById(R.id.tv_number_2)).getText().toString());
        assertEquals(View.VISIBLE, act.findViewById(R.id.ll).getVisibility());
        // point_used still at 90 proves nothing was charged when the user stopped at the panel.
        assertEquals(90, TestSupport.server().store.user("13900000712").rights.get("point_used").getAsInt());
    }

    @Test
    public void whenTheServerWillNotMakeTheWorkTheProgressGoesAndAToastSaysSo() throws Exception {
        TestSupport.signIn("13900000713");
        TemplateRealtimeEditActivity act = TemplateRealtimeEditTest.open(0, null).get();
        // the server has withdrawn template 1001 meanwhile, so create_product answers an error for the new draft
        JsonObject t1001 = null;
        // If no seed template has id 1001, t1001 stays null and the rename below throws.
        for (JsonElement t : TestSupport.server().store.seed.getAsJsonArray("templates"))
            if ("1001".equals(t.getAsJsonObject().get("id").getAsString())) t1001 = t.getAsJsonObject();
        // Renaming the id leaves template 1001 unknown to the server while the editor still holds
        // it.
        t1001.addProperty("id", "1001-withdrawn");
        try {
            TemplateRealtimeEditTest.withText(act.getWindow().getDecorView(), "生成视频").performClick();
            // All three conditions must hold at once: the error toast showing and the progress
            // dialog fragment removed, so a toast raised while progress was still showing doesn't
            // end the wait.
            assertTrue(TestSupport.await(() -> ShadowToast.getLatestToast() != null
                    && "请求失败，请重试。".equals(((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv)).getText().toString())
                    && act.getSupportFragmentManager().findFragmentByTag("ProgressDialog") == null, 10000));
            assertEquals(View.GONE, act.findViewById(R.id.dialog_container).getVisibility());
        } finally {
            // The original id goes back even on failure, because other test classes use the same
            // seed template.
            t1001.addProperty("id", "1001");
        }
    }
}
