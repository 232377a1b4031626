/*
 * Exercises MainActivity end to end under Robolectric against the local test server from
 * TestSupport. It covers first-run consent and its decline path, login routing after consent, the
 * update check, the onboarding guide, and the Chosen, Create, AI and My tabs. The static helpers
 * start, waitFor, page, names, awaitNames and tapItem are also used by CreateFragmentTest. They
 * advance the main looper's clock and read the RecyclerView each page shows, so assertions see
 * rows only after layout. Consent and the guide depend on the cached first and ifShowTips keys,
 * which start writes before the activity is built.
 */
package com.pelreno.app.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.pelreno.app.App;
import com.pelreno.app.R;
import com.pelreno.app.XService;
import com.pelreno.app.TestSupport;
import com.pelreno.app.aicut.AiCutActivity;
import com.pelreno.app.homepage.fragment.ChosenFragment;
import com.pelreno.app.homepage.fragment.CreateFragment;
import com.pelreno.app.homepage.fragment.WebViewFragment;
import com.pelreno.app.login.MainLoginActivity;
import com.pelreno.app.login.MainLoginActivity2;
import com.pelreno.app.standardtemplate.TemplatePreviewActivity;
import com.pelreno.app.utils.CacheHelper;

import cn.jiguang.verifysdk.AuthPageActivity;
import cn.jiguang.verifysdk.api.JVerificationInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/** The start (splash, consent, update, guide) and the four tabs, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h3000dp")
public class MainActivityTest {
    /** The first trade's templates (the clip template too) in recommended order. */
    static final String[] TRADE_1 = {"夏日新品上市", "美食探店", "店铺上新", "夏日卡点快剪"};

    /** Launches the app; an agreed (returning) user waits out the splash. */
    static MainActivity start(boolean agreed) {
        // Starting the server before the activity means every request fired during setup has
        // somewhere to go.
        TestSupport.server();
        if (agreed) {
            // Written before buildActivity so the launch below already sees a returning user who
            // has dismissed the guide.
            CacheHelper.getInstance().put("first", "false");
            CacheHelper.getInstance().put("ifShowTips", "false");
        }
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (agreed) {
            // Only an agreed user waits out the splash delay; a first-run user is left on the
            // consent view for the test to answer.
            waitFor(MainActivity.DELAY_TIME);
        }
        return a;
    }

    static void waitFor(long ms) {
        // Advances the paused main looper's clock by ms, running every task and delayed message
        // that falls due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static View page(MainActivity a, Class<? extends Fragment> c) {
        // Returns the first attached fragment of the requested type, and fails with the class name
        // when none is attached.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (c.isInstance(f)) return f.getView();
        }
        throw new AssertionError(c.getName());
    }

    /** The template names a page shows, in list order. */
    static List<String> names(View page) {
        RecyclerView rv = page.findViewById(R.id.recycler_template_list);
        // Rows are keyed by adapter position in a TreeMap so the result follows list order rather
        // than child order.
        TreeMap<Integer, String> m = new TreeMap<>();
        // A hidden list yields an empty result, because isShown is checked before any child is
        // read.
        for (int i = 0; rv.isShown() && i < rv.getChildCount(); i++) {
            TextView tv = rv.getChildAt(i).findViewById(R.id.tv_template_name);
            int p = rv.getChildAdapterPosition(rv.getChildAt(i)); // -1 while a change waits for layout
            if (tv != null && p >= 0) m.put(p, tv.getText().toString());
        }
        return new ArrayList<>(m.values());
    }

    static void awaitNames(View page, String... expected) {
        List<String> want = List.of(expected);
        // Polls for up to 8 s until the shown names equal the expected list exactly, with order
        // and count both counting.
        assertTrue(names(page) + " is not " + want, TestSupport.await(() -> names(page).equals(want), 8000));
    }

    static void tapItem(View page, int list, int position) {
        RecyclerView rv = page.findViewById(list);
        // Only a position already laid out has a view holder; the tall screen in @Config keeps
        // more rows laid out so these lookups find them.
        rv.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private static boolean shown(MainActivity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void firstRunAgreeStoresConsentAndShowsTheTabsWithTheGuide() {
        MainActivity a = start(false);
        // On a first run, the splash image and the consent view are both visible before anything
        // is tapped.
        assertTrue(shown(a, R.id.iv_waiting) && shown(a, R.id.first_view));
        a.findViewById(R.id.tv_agree).performClick();
        // Agreeing stores false under first at once, before the splash delay runs out.
        assertEquals("false", CacheHelper.getInstance().getAsString("first"));
        waitFor(MainActivity.DELAY_TIME);
        assertFalse(shown(a, R.id.iv_waiting));
        // without this phone's number there is no one-tap login: the login screen opens; the push service runs
        assertEquals(MainLoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(XService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
        // All guide images share one parent container, and each tap on it moves the guide to its
        // next step.
        View tips = (View) a.findViewById(R.id.iv_tips1).getParent();
        assertTrue(shown(a, R.id.iv_tips1) && tips.isShown());
        // While the guide shows, the My button does not take clicks.
        assertFalse(a.findViewById(R.id.btn_my).isClickable());
        View chosen = page(a, ChosenFragment.class);
        awaitNames(chosen, "夏日新品上市", "企业宣传片", "店铺上新", "美食探店");
        tips.performClick();
        assertTrue(shown(a, R.id.iv_tips2));
        tips.performClick();
        assertFalse(tips.isShown());
        assertTrue(a.findViewById(R.id.btn_my).isClickable());
        // the guide goes on from the first card tapped, then through the Create tab to the points notice
        TestSupport.signIn("13900000008");
        // A second of run time lets the sign-in settle before the first card is tapped.
        TestSupport.run(1000);
        tapItem(chosen, R.id.recycler_template_list, 0);
        waitFor(500);
        assertTrue(shown(a, R.id.iv_tips4) && tips.isShown());
        for (int id : new int[]{R.id.iv_tips5, R.id.iv_tips6, R.id.iv_tips7}) {
            tips.performClick();
            assertTrue(shown(a, id));
        }
        // After steps five to seven, the pager is on index 1, the Create tab.
        assertEquals(1, ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem());
        tips.performClick();
        assertFalse(tips.isShown());
        assertTrue(TestSupport.await(() -> shown(a, R.id.view_change_price), 5000));
        // The points notice shows the old and new values returned by the server.
        assertEquals("10", ((TextView) a.findViewById(R.id.tv_old)).getText().toString());
        assertEquals("100", ((TextView) a.findViewById(R.id.tv_new_point)).getText().toString());
    }

    @Test
    public void withThisPhonesNumberConsentOffersOneTapLoginWhichSignsIn() {
        // With this property set, consent leads to MainLoginActivity2 instead of
        // MainLoginActivity, as the assertion below checks.
        System.setProperty(JVerificationInterface.PHONE_PROPERTY, "13900001901");
        try {
            CacheHelper.getInstance().put("ifShowTips", "false");
            MainActivity a = start(false);
            a.findViewById(R.id.tv_agree).performClick();
            waitFor(MainActivity.DELAY_TIME);
            Intent next = shadowOf(a).getNextStartedActivity();
            assertEquals(MainLoginActivity2.class.getName(), next.getComponent().getClassName());
            ActivityController<MainLoginActivity2> login = Robolectric.buildActivity(MainLoginActivity2.class, next).setup();
            login.get().findViewById(R.id.tv_phone_login).performClick();
            Intent authPage = shadowOf(login.get()).getNextStartedActivity();
            AuthPageActivity page = Robolectric.buildActivity(AuthPageActivity.class, authPage).setup().get();
            // The login screen is paused and stopped while the auth page covers it, and the token
            // is awaited in that state.
            login.pause().stop();
            assertTrue(TestSupport.await(() -> !TextUtils.isEmpty(App.getInstance().getToken()), 5000));
            assertTrue(TestSupport.await(page::isFinishing, 5000));
            // Bringing the login screen back after sign-in makes it finish itself.
            login.restart().resume();
            assertTrue(login.get().isFinishing());
            a.findViewById(R.id.btn_my).performClick();
            TextView name = a.findViewById(R.id.tv_name);
            assertTrue(TestSupport.await(() -> "用户1901".equals(name.getText().toString()), 5000));
        } finally {
            System.clearProperty(JVerificationInterface.PHONE_PROPERTY);
        }
    }

    @Test
    public void declineOffersASecondDialogThenExitsAndAStoredConsentSkipsBoth() {
        MainActivity a = start(false);
        a.findViewById(R.id.tv_exit).performClick();
        // Declining once shows a second dialog; declining again finishes the activity without
        // writing first, so the next launch would ask again.
        assertTrue(shown(a, R.id.first_view_1));
        a.findViewById(R.id.tv_exit_1).performClick();
        assertTrue(a.isFinishing());
        assertNull(CacheHelper.getInstance().getAsString("first"));

        MainActivity b = start(true);
        assertFalse(shown(b, R.id.first_view));
        assertFalse(shown(b, R.id.iv_waiting));
    }

    @Test
    public void updateCheckForcedCannotBeDismissedOptionalCan() {
        // The seed JSON is changed in place, so the original versions are saved here and restored
        // in finally for later tests.
        JsonObject app = TestSupport.server().store.seed.getAsJsonObject("app");
        String min = app.get("min_version").getAsString(), latest = app.get("latest_version").getAsString();
        try {
            // A minimum version above the installed one forces the update, so no next-time button
            // is offered.
            app.addProperty("min_version", "9.0.0");
            app.addProperty("latest_version", "9.0.0");
            MainActivity forced = start(true);
            assertTrue(TestSupport.await(() -> shown(forced, R.id.view_check_update), 5000));
            assertFalse(shown(forced, R.id.tv_next_time));
            assertEquals(app.get("upgrade_point").getAsString(), ((TextView) forced.findViewById(R.id.tv_update_content)).getText().toString());

            // With only latest_version ahead, the update is optional and the next-time button
            // closes the dialog.
            app.addProperty("min_version", min);
            MainActivity optional = start(true);
            assertTrue(TestSupport.await(() -> shown(optional, R.id.view_check_update), 5000));
            optional.findViewById(R.id.tv_next_time).performClick();
            assertFalse(shown(optional, R.id.view_check_update));

            // type 2 downloads the APK in the app; the stand-in's APK is unsigned, so the package check deletes it
            app.addProperty("upgrade_type", 2);
            MainActivity download = start(true);
            assertTrue(TestSupport.await(() -> shown(download, R.id.view_check_update), 5000));
            download.findViewById(R.id.tv_update).performClick();
            assertTrue(shown(download, R.id.view_progress));
            assertTrue(TestSupport.await(() -> !shown(download, R.id.view_progress), 5000));
            assertTrue(shown(download, R.id.view_check_update_content));
            assertFalse(new File(download.getExternalCacheDir(), "pelreno.apk").exists());
        } finally {
            app.addProperty("min_version", min);
            app.addProperty("latest_version", latest);
            // Resetting upgrade_type to 1 puts the later launches back on the other path.
            app.addProperty("upgrade_type", 1);
        }
        MainActivity current = start(true);
        TestSupport.run(1000);
        // With the versions restored, no update dialog appears even after a further second.
        assertFalse(shown(current, R.id.view_check_update));
    }

    @Test
    public void featuredGroupShowsItsTemplatesAndACardOpensThePreview() {
        MainActivity a = start(true);
        View chosen = page(a, ChosenFragment.class);
        awaitNames(chosen, "夏日新品上市", "企业宣传片", "店铺上新", "美食探店");
        // Tapping the third group chip reloads the list with that group's templates.
        tapItem(chosen, R.id.recycler_product_choose, 2);
        awaitNames(chosen, "企业宣传片", "招聘海报");
        TestSupport.run(1000); // a card takes a tap 1 s after the last one
        tapItem(chosen, R.id.recycler_template_list, 1);
        ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(TemplatePreviewActivity.class.getName(), next.intent.getComponent().getClassName());
        // The request code is how ChosenFragment recognises the preview's result.
        assertEquals(ChosenFragment.REQUEST_TEMPLATE_PREVIEW, next.requestCode);
        assertTrue(next.intent.getStringExtra("data").contains("招聘海报"));
    }

    @Test
    public void createTabBrowsesTheFirstTradeSortsAndSearches() {
        MainActivity a = start(true);
        a.findViewById(R.id.btn_create).performClick();
        View create = page(a, CreateFragment.class);
        awaitNames(create, TRADE_1);
        // The newest sort reorders the same four templates, and a search submitted with
        // IME_ACTION_SEARCH replaces them with its matches.
        create.findViewById(R.id.tv_new).performClick();
        awaitNames(create, "美食探店", "夏日新品上市", "店铺上新", "夏日卡点快剪");
        TextView search = create.findViewById(R.id.et_search);
        search.setText("招聘");
        search.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        awaitNames(create, "招聘海报");
    }

    @Test
    public void aiToolTileWithoutATokenAsksToLogInAndWithOneOpensTheTool() {
        MainActivity a = start(true);
        a.findViewById(R.id.btn_ai).performClick();
        // The AI button switches the pager to index 2.
        assertEquals(2, ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem());
        View ai = page(a, WebViewFragment.class);
        TestSupport.run(3000); // a tile takes a tap 3 s after the last one
        ai.findViewById(R.id.banner).performClick();
        // Signed out, the tile shows a toast and starts login for a result with REQUEST_AI_LOGIN.
        assertEquals("请先登录", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv)).getText().toString());
        ShadowActivity.IntentForResult login = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MainLoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(MainActivity.REQUEST_AI_LOGIN, login.requestCode);

        TestSupport.signIn("13900000010");
        // Another 3 s must pass after the first tap before the tile accepts a second one.
        TestSupport.run(3000);
        ai.findViewById(R.id.banner).performClick();
        ShadowActivity.IntentForResult tool = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(AiCutActivity.class.getName(), tool.intent.getComponent().getClassName());
        assertEquals(MainActivity.REQUEST_AI, tool.requestCode);
    }

    @Test
    public void myTabLoggedOutAsksToLogIn() {
        MainActivity a = start(true);
        a.findViewById(R.id.btn_my).performClick();
        ShadowActivity.IntentForResult login = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MainLoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(MainActivity.REQUEST_LOGIN, login.requestCode);
        // The pager stays on index 0, so the My tab is not shown before login.
        assertEquals(0, ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void expiredTokenIsDroppedAndTheListsAreFetchedAgainWithoutIt() {
        MainActivity a = start(true);
        View chosen = page(a, ChosenFragment.class), create = page(a, CreateFragment.class);
        awaitNames(create, TRADE_1);
        awaitNames(chosen, "夏日新品上市", "企业宣传片", "店铺上新", "美食探店");
        // The server rejects this token; the app then clears the stored token to empty and fetches
        // the group again without it, so the list still loads.
        CacheHelper.getInstance().put("token", "expired");
        tapItem(chosen, R.id.recycler_product_choose, 1);
        awaitNames(chosen, "夏日新品上市", "美食探店", "店铺上新");
        assertEquals("", CacheHelper.getInstance().getAsString("token"));

        CacheHelper.getInstance().put("token", "expired");
        // The Create tab's hot sort follows the same path: the token is dropped and the first
        // trade reloads.
        create.findViewById(R.id.tv_hot).performClick();
        awaitNames(create, TRADE_1);
        assertEquals("", CacheHelper.getInstance().getAsString("token"));
    }
}
