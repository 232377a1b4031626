package com.pelreno.app.homepage;

import static com.pelreno.app.homepage.MainActivityTest.awaitNames;
import static com.pelreno.app.homepage.MainActivityTest.tapItem;
import static com.pelreno.app.homepage.MainActivityTest.waitFor;

import android.view.View;

import com.pelreno.app.R;
import com.pelreno.app.homepage.fragment.CreateFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The filter panel's choices reach the server as the codes it filters by. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h3000dp")
public class CreateFragmentTest {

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
        filter(create, R.id.recycler_ratio, 2, "店铺上新");                 // 3:4
        filter(create, R.id.recycler_ratio, 4, "夏日新品上市", "美食探店", "夏日卡点快剪"); // 9:16
        filter(create, R.id.recycler_ratio, 0, MainActivityTest.TRADE_1);
        filter(create, R.id.recycler_duration, 1, "夏日新品上市", "夏日卡点快剪"); // 0~15s
        filter(create, R.id.recycler_duration, 0, MainActivityTest.TRADE_1);
        filter(create, R.id.recycler_images, 2, "店铺上新");                 // 6~10
        filter(create, R.id.recycler_images, 0, MainActivityTest.TRADE_1);
        tapItem(create, R.id.recycler_category, 1);                          // 企业
        awaitNames(create, "企业宣传片", "招聘海报", "AI趣味照");
        filter(create, R.id.recycler_ratio, 1, "招聘海报");                  // 1:1
        filter(create, R.id.recycler_ratio, 3, "企业宣传片", "AI趣味照");    // 16:9
    }
}
