/*
 * Opens DeepLinkActivity with a VIEW intent for each supported URL form. One form is a path-style
 * template link; the other is an open link whose query parameter carries URL-encoded JSON with a
 * type field. Each case checks which activity is started and the extras or App state the link
 * sets. The helper only() waits for exactly one started activity and for the link screen to
 * finish, so every case also proves that no second screen is launched. Sign-in state, set through
 * TestSupport, decides whether a template link reaches the preview or falls back to MainActivity.
 */
package com.pelreno.app.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.pelreno.app.App;
import com.pelreno.app.TestSupport;
import com.pelreno.app.standardtemplate.TemplatePreviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Each link kind DeepLinkActivity parses starts the screen it names, once. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    /**
     * setup() runs create, start and resume, so the link has already been read by the time the
     * activity is returned.
     */
    static DeepLinkActivity link(String url) {
        return Robolectric.buildActivity(DeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
    }

    static String query(String json) {
        // UTF-8 URL encoding keeps the JSON's quotes, braces and non-ASCII titles intact inside a
        // single query parameter.
        return "pelreno://open?query=" + URLEncoder.encode(json, StandardCharsets.UTF_8);
    }

    /** The one screen the link started (none after it), and the link screen closed. */
    static Intent only(DeepLinkActivity d) {
        // A one-element array lets the polling lambda keep the intent it found, since a local
        // captured by a lambda must be effectively final.
        Intent[] next = new Intent[1];
        assertTrue(TestSupport.await(() -> (next[0] = shadowOf(d).getNextStartedActivity()) != null, 5000));
        // After 300 ms more of run time, any second start would have been recorded, so its absence
        // shows the link started one screen only.
        TestSupport.run(300);
        assertNull(shadowOf(d).getNextStartedActivity());
        assertTrue(d.isFinishing());
        return next[0];
    }

    @Test
    public void eachLinkKindOpensItsScreen() {
        TestSupport.server();
        // An empty token counts as signed out, so the template link is sent to MainActivity
        // instead of the preview.
        App.getInstance().getCacheHelper().put("token", "");
        Intent i = only(link("pelreno://app/template/1002"));
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());

        TestSupport.signIn("13900001501");
        i = only(link("pelreno://app/template/1002"));
        assertEquals(TemplatePreviewActivity.class.getName(), i.getComponent().getClassName());
        // The preview receives the template as JSON in the data extra, filled from the server's
        // record for that id.
        assertTrue(i.getStringExtra("data").contains("\"templateName\":\"美食探店\""));
        i = only(link(query("{\"type\":\"template\",\"id\":\"1003\"}")));
        assertTrue(i.getStringExtra("data").contains("\"templateId\":\"1003\""));

        i = only(link(query("{\"type\":\"group\",\"id\":\"2\"}")));
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        // A group link opens MainActivity and leaves the group id on App for the home page to
        // read.
        assertEquals("2", App.getInstance().getGroup_id());

        i = only(link(query("{\"type\":\"create\",\"industry_id\":\"11\"}")));
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("11", App.getInstance().getMessageInfo().industry_id);

        String page = TestSupport.server().url() + "/files/pages/activity.html";
        i = only(link(query("{\"type\":\"url\",\"url\":\"" + page + "\"}")));
        assertEquals(WebViewActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(page, i.getStringExtra("url"));

        i = only(link(query("{\"type\":\"collection\",\"id\":\"102\",\"title\":\"电商必备\"}")));
        assertEquals(CollectFolderActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("102", i.getStringExtra("id"));

        // An open link without a query still lands on MainActivity.
        i = only(link("pelreno://open"));
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
    }

    @Test
    public void templateLinkGoesHomeWhenTheServerFails() {
        String server = TestSupport.server().url();
        TestSupport.signIn("13900001502");
        // nothing answers at the server's address: the template fetch throws
        System.setProperty("pelreno.server", "http://127.0.0.1:1");
        try {
            Intent i = only(link("pelreno://app/template/1002"));
            assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        } finally {
            // Restoring the property in finally keeps later tests in the same JVM on the working
            // server address even if the assertion throws.
            System.setProperty("pelreno.server", server);
        }
    }
}
