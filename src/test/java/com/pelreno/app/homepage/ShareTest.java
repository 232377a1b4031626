package com.pelreno.app.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.sdk.open.aweme.share.Share;
import com.pelreno.app.App;
import com.pelreno.app.R;
import com.pelreno.app.TestSupport;
import com.pelreno.app.douyinapi.DouYinEntryActivity;
import com.pelreno.app.homepage.fragment.ChosenFragment;
import com.pelreno.app.standardtemplate.TemplatePreviewActivity;
import com.pelreno.app.utils.CacheHelper;
import com.pelreno.server.CollectApi;
import com.pelreno.server.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The share sheet of a template, a followed topic's link, an own folder's share gate. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h3000dp")
public class ShareTest {
    static String clip() {
        CharSequence t = ((ClipboardManager) App.getInstance().getSystemService(Context.CLIPBOARD_SERVICE)).getText();
        return t == null ? "" : t.toString();
    }

    /** What the app starts when the link is opened. */
    static Intent openLink(String url) {
        DeepLinkActivity d = Robolectric.buildActivity(DeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
        Intent[] next = new Intent[1];
        TestSupport.await(() -> (next[0] = shadowOf(d).getNextStartedActivity()) != null, 5000);
        return next[0];
    }

    @Test
    public void theTemplateShareSheetShowsTheInviteCodeAndCopiesALinkThatOpensTheTemplate() {
        TestSupport.signIn("13900001201");
        Store.User u = TestSupport.server().store.user("13900001201");
        TemplatePreviewActivity p = CollectTest.preview("1004");
        p.findViewById(R.id.tv_share).performClick();
        assertTrue(TestSupport.await(() -> p.findViewById(R.id.tv_code) != null
                && u.invite_code.equals(((TextView) p.findViewById(R.id.tv_code)).getText().toString()), 5000));
        p.findViewById(R.id.tv_copy1).performClick();
        assertTrue(TestSupport.await(() -> clip().contains("/template/1004"), 5000));
        assertTrue(TestSupport.await(() -> p.findViewById(R.id.fragment_container).getVisibility() == View.GONE, 5000));
        Intent open = openLink(clip());
        assertEquals(TemplatePreviewActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getStringExtra("data").contains("\"templateId\":\"1004\""));
    }

    @Test
    public void aFollowedTopicShowsInMyTopicsAndItsCopiedLinkOpensIt() {
        TestSupport.signIn("13900001202");
        CacheHelper.getInstance().put("first", "false");
        CacheHelper.getInstance().put("ifShowTips", "false");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.run(MainActivity.DELAY_TIME + 200);
        View chosen = MainActivityTest.page(main, ChosenFragment.class);
        chosen.findViewById(R.id.btn_collect).performClick();
        assertTrue(TestSupport.await(() -> chosen.findViewById(R.id.btn_collect).isSelected(), 5000));
        assertTrue(TestSupport.server().store.user("13900001202").follows.contains("101"));
        chosen.findViewById(R.id.iv_share).performClick();
        chosen.findViewById(R.id.tv_copy).performClick();
        assertTrue(TestSupport.await(() -> clip().contains("query="), 5000));
        Intent open = openLink(clip());
        assertEquals(CollectFolderActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("101", open.getStringExtra("id"));
        assertEquals(2, open.getIntExtra("type", -1));

        View my = MainActivityTest.page(main, com.pelreno.app.homepage.fragment.MyFragment.class);
        main.findViewById(R.id.btn_my).performClick();
        my.findViewById(R.id.btn_group).performClick();
        RecyclerView topics = my.findViewById(R.id.recycler_group);
        assertTrue(TestSupport.await(() -> topics.findViewHolderForAdapterPosition(0) != null, 5000));
        assertEquals("热门推荐", ((TextView) topics.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_name)).getText().toString());
    }

    @Test
    public void anOwnFolderAsksForIntroAndCoverBeforeItsShareSheet() {
        TestSupport.signIn("13900001203");
        TemplatePreviewActivity p = CollectTest.preview("1001");
        p.findViewById(R.id.btn_collect).performClick();
        assertTrue(TestSupport.await(() -> !CollectTest.folders("13900001203").isEmpty(), 5000));
        CollectApi.Folder def = CollectTest.folders("13900001203").get(0);
        CollectFolderActivity f = Robolectric.buildActivity(CollectFolderActivity.class, new Intent(App.getInstance(), CollectFolderActivity.class)
                .putExtra("type", 1).putExtra("id", def.id).putExtra("name", def.title)).setup().get();
        f.findViewById(R.id.iv_share).performClick();
        View form = f.findViewById(R.id.edit_view);
        assertEquals(View.VISIBLE, form.getVisibility());
        assertEquals(View.GONE, f.findViewById(R.id.view_share).getVisibility());
        assertEquals("收藏夹信息未填写完全！", CollectTest.toast());
        ((EditText) form.findViewById(R.id.et_description)).setText("常用模板");
        RecyclerView presets = form.findViewById(R.id.recycler);
        assertTrue(TestSupport.await(() -> presets.findViewHolderForAdapterPosition(0) != null, 5000));
        presets.findViewHolderForAdapterPosition(0).itemView.performClick();
        form.findViewById(R.id.iv_submit).performClick();
        assertTrue(TestSupport.await(() -> f.findViewById(R.id.view_share).getVisibility() == View.VISIBLE, 5000));
        assertEquals("常用模板", def.intro);
        assertEquals("img/g1.png", def.cover);
        f.findViewById(R.id.tv_copy).performClick();
        assertTrue(TestSupport.await(() -> clip().contains("query="), 5000));
    }

    @Test
    public void theDouyinReturnScreenClosesOnceTheShareResponseArrives() {
        // Douyin opens this screen to hand back the share's result; the SDK passes it to onResp
        DouYinEntryActivity d = Robolectric.buildActivity(DouYinEntryActivity.class).setup().get();
        d.onResp(new Share.Response());
        assertTrue(d.isFinishing());
    }
}
