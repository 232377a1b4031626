/*
 * Drives an event page's JavaScript bridge without running any script. js takes the object
 * registered as AndroidBridge on the shadow WebView, calls its methods by name through reflection,
 * then advances the looper. The single test makes the page's calls in order: open a template
 * preview, save a QR image to the camera folder, answer the share-data request, then go make,
 * which finishes the activity with RESULT_OK.
 */
package com.pelreno.app.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;

import com.pelreno.app.App;
import com.pelreno.app.R;
import com.pelreno.app.TestSupport;
import com.pelreno.app.standardtemplate.TemplatePreviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Method;

/** An event page's JS bridge calls (template detail, save QR code, share, go make). */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    /** What the page's script does through the bridge's JavaScript interface. */
    static void js(WebView w, String method, String... args) throws Exception {
        Object bridge = shadowOf(w).getJavascriptInterface("AndroidBridge");
        // Every declared method with that name is invoked with the strings as its arguments; one
        // whose parameter count differs would throw IllegalArgumentException.
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                // The cast to Object[] spreads args as separate arguments instead of passing the
                // array as one.
                m.invoke(bridge, (Object[]) args);
            }
        }
        // Running 100 ms lets work the bridge posted to the main looper take effect before the
        // assertions.
        TestSupport.run(100);
    }

    @Test
    public void thePageOpensATemplateSavesItsQrCodeSharesAndGoesMaking() throws Exception {
        String server = TestSupport.server().url();
        String token = TestSupport.signIn("13900001601");
        // The permission is granted up front so the QR save below does not stop at a permission
        // request.
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WebViewActivity a = Robolectric.buildActivity(WebViewActivity.class, new Intent(App.getInstance(), WebViewActivity.class)
                .putExtra("url", server + "/files/pages/activity.html")).setup().get();
        WebView w = a.findViewById(R.id.webview);
        // The activity loads the given URL with the signed-in token added as a query parameter.
        assertEquals(server + "/files/pages/activity.html?token=" + token, shadowOf(w).getLastLoadedUrl());

        js(w, "send", "templateDetail", "{\"type\":\"template\",\"id\":\"1005\"}", "");
        Intent[] next = new Intent[1];
        assertTrue(TestSupport.await(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null, 5000));
        assertEquals(TemplatePreviewActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(next[0].getStringExtra("data").contains("\"templateName\":\"店铺上新\""));

        js(w, "send", "saveQrCode", "{\"imgAddress\":\"" + server + "/files/img/qrcode.png\"}", "");
        File dcim = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM + "/Camera");
        // list returns null while the directory is missing, hence the null check; exactly one
        // saved file must match the prefix.
        assertTrue(TestSupport.await(() -> dcim.list((d, n) -> n.startsWith("模力视频活动")) != null
                && dcim.list((d, n) -> n.startsWith("模力视频活动")).length == 1, 5000));

        a.findViewById(R.id.tv_share).performClick();
        String link = server + "/files/pages/activity.html";
        String ch = "{\"status\":true,\"data\":{\"title\":\"活动\",\"desc\":\"\",\"img_url\":\"\",\"url\":\"" + link + "\"}}";
        // The reply answers request id java_1, which the share tap is expected to have sent. It
        // gives the same title and link for each channel, and the copied link must equal that url.
        js(w, "reply", "java_1", "{\"WeiXinFriend\":" + ch + ",\"FriendCircle\":" + ch + ",\"QQ\":" + ch + ",\"CopyLink\":" + ch + "}");
        assertEquals(View.VISIBLE, a.findViewById(R.id.view_share).getVisibility());
        a.findViewById(R.id.tv_copy).performClick();
        assertEquals(link, ShareTest.clip());

        js(w, "send", "nowGoMake", "", "");
        // go make closes the page with RESULT_OK for whatever opened it.
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }
}
