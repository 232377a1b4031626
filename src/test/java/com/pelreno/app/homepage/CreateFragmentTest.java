/*
 * Drives the Create tab under Robolectric through helpers shared with MainActivityTest. Each
 * filter step opens the filter panel, taps one option in a chosen list, submits, and then polls
 * the template list until it shows exactly the expected names. The expected lists come from the
 * templates seeded on the test server that TestSupport starts. A create link's filters are checked
 * the same way, both after a cold start and again after a resume.
 */
package com.pelreno.app.homepage;

import static com.pelreno.app.homepage.MainActivityTest.awaitNames;
import static com.pelreno.app.homepage.MainActivityTest.names;
import static com.pelreno.app.homepage.MainActivityTest.tapItem;
import static com.pelreno.app.homepage.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import com.pelreno.app.R;
import com.pelreno.app.TestSupport;
import com.pelreno.app.homepage.fragment.CreateFragment;
import com.pelreno.app.utils.CacheHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

/** The filter panel's choices reach the server as the codes it filters by; a create link picks its filters. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h3000dp")
public class CreateFragmentTest {

    /**
     * Opens the panel and idles 100 ms of main-looper time so the panel's lists are laid out
     * before an item is tapped, then submits. awaitNames fails after 8 s if the list never
     * matches.
     */
    private static void filter(View create, int list, int position, String... expected) {
        create.findViewById(R.id.tv_choose).performClick();
        waitFor(100);
        tapItem(create, list, position);
        create.findViewById(R.id.tv_submit).performClick();
        awaitNames(create, expected);
    }

    @Test
    public void ratioDurationAndImageCountFiltersSendTheirCodes() {
        MainActivity a = MainActivityTest.start(true);
        a.findViewById(R.id.btn_create).performClick();
        View create = MainActivityTest.page(a, CreateFragment.class);
        awaitNames(create, MainActivityTest.TRADE_1);
        filter(create, R.id.recycler_images, 1, "夏日新品上市", "美食探店", "夏日卡点快剪"); // 1~5
        // Filters stack on the previous result. The first trade's four templates drop to three
        // after the image-count filter and to two after the duration filter.
        filter(create, R.id.recycler_duration, 1, "夏日新品上市", "夏日卡点快剪"); // 0~15s
        tapItem(create, R.id.recycler_category, 1);                          // 企业: filters dropped
        awaitNames(create, "企业宣传片", "招聘海报", "AI趣味照");
        // The ratio filter is applied to the new category's three templates, not to the earlier
        // stacked filters.
        filter(create, R.id.recycler_ratio, 1, "招聘海报");                  // 1:1
    }

    @Test
    public void createLinkFromAColdStartShowsItsTradeUsageAndStyleOnce() {
        TestSupport.server();
        CacheHelper.getInstance().put("first", "false"); // a returning user
        CacheHelper.getInstance().put("ifShowTips", "false");
        Intent main = DeepLinkTest.only(DeepLinkTest.link(DeepLinkTest.query(
                "{\"type\":\"create\",\"industry_id\":\"1\",\"usage_id\":\"11\",\"style_id\":\"1\"}")));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, main).setup();
        // Idles past the splash delay so the activity has left its start screen before the Create
        // page is looked up.
        waitFor(MainActivity.DELAY_TIME);
        View create = MainActivityTest.page(c.get(), CreateFragment.class);
        awaitNames(create, "店铺上新");
        // After one more second the list is checked again, so a later reload that brought back the
        // unfiltered trade would fail here.
        TestSupport.run(1000);
        assertEquals(List.of("店铺上新"), names(create));
        c.pause().resume(); // the link is applied again on each resume
        // Once the resume re-applies the link, the list must still hold the single template,
        // neither duplicated nor widened.
        TestSupport.run(2000);
        assertEquals(List.of("店铺上新"), names(create));
    }
}
