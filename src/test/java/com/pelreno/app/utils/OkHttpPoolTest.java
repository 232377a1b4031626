package com.pelreno.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.FrameLayout;

import com.pelreno.app.App;
import com.pelreno.app.R;
import com.pelreno.app.TestSupport;
import com.pelreno.app.homepage.SettingActivity;
import com.pelreno.app.standardtemplate.TemplateRealtimeEditActivity;
import com.pelreno.app.standardtemplate.model.Template;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/** The core rules the jobs rest on: request/header pairing, download naming and unzip layout, the token in the cache. */
@RunWith(RobolectricTestRunner.class)
public class OkHttpPoolTest {

    @Test
    public void loginFetchesRightsThroughThePathInTheHeaderAndLogoutEmptiesTheToken() {
        String token = TestSupport.signIn("13800000356");
        App.getInstance().login(token, true);
        assertTrue(TestSupport.await(() -> App.getInstance().getUserRights() != null, 5000));
        assertEquals(0, App.getInstance().getUserRights().errno);
        assertNotNull(App.getInstance().getUserRights().data);
        // the token lives in the "cache" preferences, read again on every call
        assertEquals(token, App.getInstance().getSharedPreferences("cache", 0).getString("token", null));

        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.tv_exit).performClick();
        assertEquals("", App.getInstance().getToken());
        assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
    }

    @Test
    public void templateDownloadUnpacksEachZipIntoAFolderNamedAfterItsUrl() {
        String base = TestSupport.server().url() + "/files/templates/";
        Template template = OkHttpPool.GSON_INSTANCE.fromJson("{data:{template:{encryption_url:'" + base + "t1001.zip?v=1',"
                + "resolutions:[{resolution_rate:100,encrypt_url:'x'},{resolution_rate:50,encrypt_url:'" + base + "t1001_ve50.zip'}]}}}", Template.class);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<File> done = new AtomicReference<>();
        AtomicInteger progress = new AtomicInteger();
        OkHttpPool.downloadTemplate(true, activity, new FrameLayout(activity), template, "{}", 0, null, null, new OkHttpPool.DownloadListener() {
            public void onSuccess(File file) { done.set(file); }
            public void onProgress(int p) { progress.set(p); }
            public void onFail(Exception e) { throw new AssertionError(e); }
        });
        assertTrue(TestSupport.await(() -> shadowOf(activity).peekNextStartedActivity() != null, 8000));
        File dir = App.getInstance().getTemplateSavePath();
        assertEquals(new File(dir, "t1001"), done.get());
        assertEquals(100, progress.get());
        assertEquals(new File(dir, "t1001/t1001").getPath(), FileUtils.findTemplateFolder(done.get()));
        assertNotNull(FileUtils.findTemplateFolder(new File(dir, "t1001_ve50")));
        assertFalse(new File(dir, "t1001.zip").exists());
        assertEquals(TemplateRealtimeEditActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
