/*
 * Exercises the settings screen against the test server: redeeming codes, the two records pages,
 * clearing the cache and closing the account. The helpers are shared by the tests. redeem blanks
 * the reused toast text before each attempt so its await sees only the new reply. records builds
 * PayRecordsActivity from the intent the clicked row queued. rows joins one TextView per laid-out
 * RecyclerView child. The assertions read both the screen and the server store, so each action is
 * checked on the account itself.
 */
package com.pelreno.app.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.pelreno.app.App;
import com.pelreno.app.R;
import com.pelreno.app.TestSupport;
import com.pelreno.app.removesubtitle.RemoveSubtitleActivity;
import com.pelreno.app.removesubtitle.RemoveSubtitleTest;
import com.pelreno.app.utils.CacheHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Year;

/** Redeem cdkeys, read the recharge records and the points ledger; close the account. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h3000dp")
public class SettingTest {

    static void redeem(SettingActivity s, String code, String told) {
        // Without this blanking, a redeem that expects the same text as the previous one would
        // pass at once on the stale text.
        if (ShadowToast.getLatestToast() != null) // the app reuses one toast view: forget the last reply's text
            ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv)).setText("");
        // This tap opens the code entry view; et_code and the confirm button are used inside it.
        s.findViewById(R.id.fl_change_code).performClick();
        ((EditText) s.findViewById(R.id.et_code)).setText(code);
        s.findViewById(R.id.tv_change_confirm).performClick();
        assertTrue(TestSupport.await(() -> told.equals(PayTest.toast()), 5000));
    }

    /** The texts of view id in the rows a records page shows. */
    static String rows(Activity a, int id) {
        RecyclerView rv = a.findViewById(R.id.recycler);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rv.getChildCount(); i++)
            sb.append(((TextView) rv.getChildAt(i).findViewById(id)).getText()).append(';');
        return sb.toString();
    }

    static Activity records(SettingActivity s, int row) {
        s.findViewById(row).performClick();
        // Both records rows open PayRecordsActivity; which list it shows comes from the intent the
        // clicked row started.
        return Robolectric.buildActivity(PayRecordsActivity.class, shadowOf(s).getNextStartedActivity()).setup().get();
    }

    @Test
    public void redeemCdkeysAndReadBothRecords() {
        TestSupport.signIn("13900001321");
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
        redeem(s, "pelvipmonth", "兑换码兑换成功");
        // After a successful redeem the code entry view is hidden.
        assertEquals(View.GONE, s.findViewById(R.id.view_change_code).getVisibility());
        redeem(s, "PELPOINT500", "兑换码兑换成功");
        // A second redeem of the same code is refused; point_size below must still show only one
        // grant of the package.
        redeem(s, "PELPOINT500", "兑换码已被使用");
        JsonObject rights = TestSupport.server().store.user("13900001321").rights;
        assertEquals(1, rights.getAsJsonObject("user_membership").get("vip_grade").getAsInt());
        assertEquals(900, rights.get("point_size").getAsInt());

        Activity pay = records(s, R.id.fl_pay_records);
        // Redeemed orders are listed at a price of zero. The plan list is shown first, and
        // tv_package switches to the packages list.
        assertTrue(TestSupport.await(() -> rows(pay, R.id.tv_money).equals("月会员：￥0;"), 5000));
        pay.findViewById(R.id.tv_package).performClick();
        assertTrue(TestSupport.await(() -> rows(pay, R.id.tv_money).equals("视频点500个：￥0;"), 5000));
        // tv_left shows the points still left in the redeemed package.
        assertEquals("500;", rows(pay, R.id.tv_left));

        Activity ledger = records(s, R.id.fl_count_records);
        // The match is exact, so both the order of the entries and their signs are part of the
        // expectation.
        assertTrue(TestSupport.await(() -> rows(ledger, R.id.tv_amount).equals("+500;+300;"), 5000));
    }

    @Test
    public void aGrabChargeShowsInThePointsRecordWithThisYearsDate() {
        RemoveSubtitleActivity grab = RemoveSubtitleTest.grab("13900001323", RemoveSubtitleTest.LINK);
        // The ledger is opened only after the grab screen has started its next activity, so the
        // charge is already stored when the ledger loads.
        assertTrue(TestSupport.await(() -> shadowOf(grab).getNextStartedActivity() != null, 5000));
        Activity ledger = records(Robolectric.buildActivity(SettingActivity.class).setup().get(), R.id.fl_count_records);
        assertTrue(TestSupport.await(() -> rows(ledger, R.id.tv_amount).equals("-1;"), 5000));
        assertEquals("视频提取;", rows(ledger, R.id.tv_reason));
        // Only the year prefix is checked, so the test does not depend on the day it runs.
        assertTrue(rows(ledger, R.id.tv_time).startsWith(Year.now() + "-"));
    }

    @Test
    public void clearCacheEmptiesTheDownloadedTemplates() throws Exception {
        TestSupport.signIn("13900001324");
        // The size check below expects 0.1MB while this file is present and 0.0MB after clearing.
        File template = new File(App.getInstance().getTemplateSavePath(), "t1001/ve.json");
        template.getParentFile().mkdirs();
        Files.write(template.toPath(), "{}".getBytes());
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
        TextView size = s.findViewById(R.id.tv_cache);
        assertTrue(TestSupport.await(() -> "0.1MB".contentEquals(size.getText()), 5000));
        s.findViewById(R.id.fl_clear_cache).performClick();
        // The first tap only opens the confirmation; clearing happens on tv_clear_cache_confirm.
        s.findViewById(R.id.tv_clear_cache_confirm).performClick();
        assertTrue(TestSupport.await(() -> "0.0MB".contentEquals(size.getText()), 5000));
        // Clearing must delete the file itself, not only reset the displayed size.
        assertFalse(template.exists());
    }

    @Test
    public void closeAccountSignsOutAndRemovesTheAccount() {
        TestSupport.signIn("13900001322");
        // The user id is put into the cache first so the check below proves that closing the
        // account clears it.
        CacheHelper.getInstance().put("user_id", TestSupport.server().store.user("13900001322").id);
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
        s.findViewById(R.id.fl_logoff).performClick();
        s.findViewById(R.id.tv_agree).performClick();
        assertTrue(TestSupport.await(s::isFinishing, 5000));
        assertEquals("注销成功", PayTest.toast());
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        // After closing the account, the token and the cached id read as empty strings, and the
        // store no longer finds the user.
        assertEquals("", App.getInstance().getToken());
        assertEquals("", CacheHelper.getInstance().getAsString("user_id"));
        assertNull(TestSupport.server().store.user("13900001322"));
    }
}
