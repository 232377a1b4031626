/*
 * Drives both pay flows under Robolectric and expects every payment to be reported as unpaid. A
 * signed-in user opens the My page through MyWorksTest, buys the preselected plan, then buys the
 * recommended points package from the sheet. installAlipay adds a resolver entry for the alipays
 * scheme so the app finds an app to hand the payment to. toast reads the app's custom toast view
 * and is reused by SettingTest. The second test removes the server's package list and restores it
 * in a finally block, because that data object lives as long as the server.
 */
package com.pelreno.app.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelreno.app.App;
import com.pelreno.app.R;
import com.pelreno.app.TestSupport;
import com.pelreno.server.MyApi;
import com.pelreno.server.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Buying a VIP plan and a points package through Alipay, which answers unpaid. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h3000dp")
public class PayTest {

    /** Alipay installed on the phone (its stand-in answers every order unpaid). */
    static void installAlipay() {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.eg.android.AlipayGphone";
        ri.activityInfo.name = "PayEntry";
        // The entry is matched against an ACTION_VIEW intent with exactly this URI, so the app's
        // query must use the same action and URI to find it.
        shadowOf(App.getInstance().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("alipays://platformapi/startApp")), ri);
    }

    /** The text of the last toast (ToastUtil shows its own view). */
    static String toast() {
        android.widget.Toast t = ShadowToast.getLatestToast();
        // The text is read from R.id.tv inside the toast's own view, not from a plain message; the
        // result is null when no toast has appeared since the last reset.
        return t == null ? null : ((TextView) t.getView().findViewById(R.id.tv)).getText().toString();
    }

    @Test
    public void buyPlanAndPackageIsToldUnpaidAndRightsStay() throws Exception {
        TestSupport.signIn("13900001311");
        installAlipay();
        Store st = TestSupport.server().store;
        // deepCopy is needed because rights is the live JsonObject held by the store; comparing
        // the same reference at the end would always pass.
        JsonObject before = st.user("13900001311").rights.deepCopy();
        MainActivity main = MyWorksTest.openMy();
        View my = main.getFragment().getView();

        // 立即订阅 → the year plan (preselected) → agree → Alipay → not completed
        assertTrue(TestSupport.await(() -> "立即订阅".contentEquals(((TextView) my.findViewById(R.id.lt)).getText()), 5000));
        my.findViewById(R.id.lt).performClick();
        // The click only records the started intent on the shadow, so the test builds PayActivity
        // from that intent itself.
        PayActivity pay = Robolectric.buildActivity(PayActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertTrue(TestSupport.await(() -> "月会员".contentEquals(((TextView) pay.findViewById(R.id.tv_tab1_name)).getText()), 5000));
        // The amount belongs to the preselected plan, not to the first tab whose name is checked
        // just above.
        assertEquals("299.00", ((TextView) pay.findViewById(R.id.tv_pay_amount)).getText().toString());
        pay.findViewById(R.id.tv_pay).performClick();
        // The first pay tap only shows the agreement view; payment starts on the tv_agree tap.
        assertEquals(View.VISIBLE, pay.findViewById(R.id.view_agreement).getVisibility());
        pay.findViewById(R.id.tv_agree).performClick();
        assertTrue(TestSupport.await(() -> "充值未成功".equals(toast()), 5000));
        // An unpaid reply must leave the pay screen open.
        assertTrue(!pay.isFinishing());

        // 视频点 → the recommended package (500 for 45) → agree → Alipay → not completed
        ShadowToast.reset();
        my.findViewById(R.id.tv_pay_count).performClick();
        // The sheet fragment has to be added before it is looked up by tag; otherwise
        // findFragmentByTag returns null and getView throws.
        TestSupport.run(300);
        View sheet = main.getSupportFragmentManager().findFragmentByTag("pay_package").getView();
        assertTrue(TestSupport.await(() -> "45".contentEquals(((TextView) sheet.findViewById(R.id.tv_pay_amount)).getText()), 5000));
        ((CheckBox) sheet.findViewById(R.id.checkbox)).setChecked(true);
        sheet.findViewById(R.id.tv_pay).performClick();
        assertTrue(TestSupport.await(() -> "充值未成功".equals(toast()), 5000));

        // both orders stay unpaid on the server, and the rights are as they were
        MyApi orders = st.area(MyApi.class);
        int mine = 0;
        for (MyApi.Order o : orders.orders.values())
            if (o.uid.equals(st.user("13900001311").id)) {
                assertEquals(0, o.status);
                mine++;
            }
        // Exactly two orders, one for the plan and one for the package; an extra order from a
        // repeated tap would fail this.
        assertEquals(2, mine);
        assertEquals(before, st.user("13900001311").rights);
    }

    @Test
    public void noPackagesOnSaleShowsNoCards() {
        TestSupport.signIn("13900001312");
        // the server has no points packages on sale
        JsonObject my = TestSupport.server().store.area(MyApi.class).data;
        // remove returns the element, so the finally block can put the same list back for later
        // tests.
        JsonElement packages = my.remove("increments");
        try {
            MainActivity main = MyWorksTest.openMy();
            main.getFragment().getView().findViewById(R.id.tv_pay_count).performClick();
            TestSupport.run(300);
            View sheet = main.getSupportFragmentManager().findFragmentByTag("pay_package").getView();
            // With no packages the card buttons become INVISIBLE, not GONE; the test waits for the
            // first card, lets the looper run again, then checks the third.
            assertTrue(TestSupport.await(() -> sheet.findViewById(R.id.btn_pay_1).getVisibility() == View.INVISIBLE, 5000));
            TestSupport.run(300);
            assertEquals(View.INVISIBLE, sheet.findViewById(R.id.btn_pay_3).getVisibility());
        } finally {
            my.add("increments", packages);
        }
    }
}
