package com.pelreno.app.standardtemplate;

import static com.pelreno.app.standardtemplate.TemplateEditTest.generate;
import static com.pelreno.app.standardtemplate.TemplateEditTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelreno.app.R;
import com.pelreno.app.TestSupport;
import com.pelreno.app.homepage.PayActivity;
import com.pelreno.app.homepage.data.DraftData;
import com.pelreno.app.utils.CacheHelper;
import com.pelreno.server.EditApi;
import com.pelreno.server.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The branches the server-render editor's "generate" rests on: points, phone binding, a failed render, a failed charge, product reuse. */
@RunWith(RobolectricTestRunner.class)
public class TemplateEditRulesTest {

    static EditApi edits() {
        return TestSupport.server().store.area(EditApi.class);
    }

    static EditApi.Product lastProduct(Store.User u) {
        EditApi.Product last = null;
        for (EditApi.Product p : edits().products.values()) if (p.uid.equals(u.id)) last = p;
        return last;
    }

    static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv)).getText().toString();
    }

    @Test
    public void withTooFewPointsPackagesAndTheUpgradeAreOfferedAndAReopenedDraftOrProductKeepsItsProduct() throws Exception {
        TestSupport.signIn("13900001202");
        Store.User u = TestSupport.server().store.user("13900001202");
        u.rights.addProperty("point_used", 90);
        ActivityController<TemplateEditActivity> c = open(0, null);
        TemplateEditActivity act = c.get();
        generate(act, R.id.tv_upgrade);
        assertEquals("30", ((TextView) act.findViewById(R.id.tv_number)).getText().toString());
        assertEquals("10", ((TextView) act.findViewById(R.id.tv_number_2)).getText().toString());
        act.findViewById(R.id.tv_upgrade).performClick();
        Intent pay = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        act.findViewById(R.id.tv_pay1).performClick();
        assertTrue(TestSupport.await(() -> act.findViewById(R.id.tv_total_count_1) != null && act.findViewById(R.id.tv_total_count_1).isShown(), 5000));
        assertEquals(90, u.rights.get("point_used").getAsInt());

        // the draft reopened from "my works" renders as the product made for it, not a new one
        EditApi.Product made = lastProduct(u);
        c.pause();
        String draftId = CacheHelper.getInstance().getAsString("draftId");
        DraftData draft = LitePal.findAll(DraftData.class).stream().filter(d -> draftId.equals(d.getId() + "")).findFirst().get();
        generate(open(1, draft).get(), R.id.tv_upgrade);
        assertEquals(made, lastProduct(u));
        // so does the product opened from its detail
        generate(open(3, null, "{\"product\":{\"id\":\"" + made.id + "\",\"product_id\":\"" + made.id + "\",\"draft\":\"\"}}").get(), R.id.tv_upgrade);
        assertEquals(made, lastProduct(u));
    }

    @Test
    public void anAccountWithoutAPhoneIsAskedToBindOneFirst() throws Exception {
        TestSupport.signIn("13900001203");
        Store.User u = TestSupport.server().store.user("13900001203");
        bindPanel("13900001203", "wx-bind-first");
        assertNull(lastProduct(u));
    }

    /** Opens the editor signed in as a WeChat account that has no phone yet and taps 生成视频 up to the bind panel. */
    static ActivityController<TemplateEditActivity> bindPanel(String phone, String unionid) throws Exception {
        TestSupport.signIn(phone);
        Store.User u = TestSupport.server().store.user(phone);
        u.tel_phone = "";
        u.unionid = unionid;
        ActivityController<TemplateEditActivity> c = open(0, null);
        TemplateRealtimeEditTest.withText(c.get().getWindow().getDecorView(), "生成视频").performClick();
        assertTrue(TestSupport.await(() -> c.get().findViewById(R.id.cv1) != null && c.get().findViewById(R.id.cv1).isShown(), 10000));
        return c;
    }

    @Test
    public void theBindPanelSurvivesARecreatedScreenAndStillBindsItsWeChat() throws Exception {
        ActivityController<TemplateEditActivity> c = bindPanel("13900001221", "wx-bind-recreated");
        // e.g. a rotation while the panel is open: the system restores the panel with the screen
        c.recreate();
        TemplateEditActivity act = c.get();
        assertTrue(TestSupport.await(() -> act.findViewById(R.id.view_init).getVisibility() == View.GONE, 10000));
        assertNotNull(act.findViewById(R.id.cv1));

        // binding a new phone from the restored panel gives this WeChat's account that phone
        // (the screen does not show its dialog container again, so the panel's views are used directly)
        String phone = "13900001222";
        ((EditText) act.findViewById(R.id.et_account)).setText(phone);
        act.findViewById(R.id.tv_verify).performClick();
        assertTrue(TestSupport.await(() -> TestSupport.server().store.smsCode(phone, 2) != null, 5000));
        ((EditText) act.findViewById(R.id.et_verify)).setText(TestSupport.server().store.smsCode(phone, 2));
        act.findViewById(R.id.tv_login).performClick();
        assertTrue(TestSupport.await(() -> TestSupport.server().store.user(phone) != null, 5000));
        assertEquals("wx-bind-recreated", TestSupport.server().store.user(phone).unionid);
    }

    @Test
    public void closingTheBindPanelBeforeTheSmsReplyLeavesNoCountdownBehind() throws Exception {
        TemplateEditActivity act = bindPanel("13900001223", "wx-bind-closed").get();
        String phone = "13900001224";
        ((EditText) act.findViewById(R.id.et_account)).setText(phone);
        act.findViewById(R.id.tv_verify).performClick();
        // the GeeTest stand-in and send_sms run; the reply's countdown is left waiting on the main thread
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 100 && TestSupport.server().store.smsCode(phone, 2) == null; i++) {
            main.idle();
            Thread.sleep(50);
        }
        assertNotNull(TestSupport.server().store.smsCode(phone, 2));
        Thread.sleep(500);
        // the user closes the panel, then the reply's countdown runs
        act.onBackPressed();
        assertNull(act.findViewById(R.id.cv1));
        TestSupport.run(500);
        assertEquals(View.GONE, act.findViewById(R.id.dialog_container).getVisibility());
    }

    @Test
    public void aQuickDoubleTapOnGenerateShowsTheProgressOnceAndThenThePayPanel() throws Exception {
        TestSupport.signIn("13900001225");
        TemplateEditActivity act = open(0, null).get();
        View generate = TemplateRealtimeEditTest.withText(act.getWindow().getDecorView(), "生成视频");
        // the second tap comes before the first tap's progress dialog is added
        generate.performClick();
        generate.performClick();
        assertTrue(TestSupport.await(() -> act.findViewById(R.id.tv_confirm) != null && act.findViewById(R.id.tv_confirm).isShown(), 10000));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertNull(act.getSupportFragmentManager().findFragmentByTag("ProgressDialog"));
    }

    @Test
    public void aFailedRenderOffersARetryAndAFailedChargeStopsWithTheServersMessage() throws Exception {
        TestSupport.signIn("13900001204");
        Store.User u = TestSupport.server().store.user("13900001204");
        TemplateEditActivity act = open(0, null).get();
        generate(act, R.id.tv_confirm);
        EditApi.Product product = lastProduct(u);
        String replaced = product.replaceable_json;
        product.replaceable_json = "[]";
        act.findViewById(R.id.tv_confirm).performClick();
        assertTrue(TestSupport.await(() -> act.findViewById(R.id.fl_fail).isShown(), 15000));

        // retried with the work fixed, it renders; but the points were spent meanwhile
        product.replaceable_json = replaced;
        u.rights.addProperty("point_used", 80);
        act.findViewById(R.id.tv_fail_retry).performClick();
        assertTrue(TestSupport.await(() -> ShadowToast.getLatestToast() != null && "点数不足".equals(toast()), 15000));
        TestSupport.run(1100);
        assertNull(shadowOf(act).getNextStartedActivity());
        assertEquals(80, u.rights.get("point_used").getAsInt());
        for (EditApi.Log l : edits().logs.values()) if (l.product_id.equals(product.id)) assertEquals(1, l.status);
        assertEquals(View.VISIBLE, act.findViewById(R.id.export_view).getVisibility());
    }
}
