package com.zhpan.bannerview.transform;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

// Part of the BannerViewPager stand-in (com.zhpan.bannerview, not served by any registry): pages
// beside the current one shrink towards minScale, turn by the unselected rotation, fade to the
// unselected alpha and are shifted by itemGap pixels per page (a negative gap makes them overlap).
public class OverlapPageTransformer implements ViewPager.PageTransformer {
    private final int mOrientation;
    private final float mMinScale;
    private final float mRotation;
    private final float mAlpha;
    private final float mItemGap;

    public OverlapPageTransformer(int orientation, float minScale, float unSelectedItemRotation,
                                  float unSelectedItemAlpha, float itemGap) {
        mOrientation = orientation;
        mMinScale = minScale;
        mRotation = unSelectedItemRotation;
        mAlpha = unSelectedItemAlpha;
        mItemGap = itemGap;
    }

    @Override
    public void transformPage(View page, float position) {
        float offset = Math.max(-1f, Math.min(1f, position));
        float d = Math.abs(offset);
        float scale = 1f - (1f - mMinScale) * d;
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setRotationY(mRotation * offset);
        page.setAlpha(1f - (1f - mAlpha) * d);
        page.setTranslationZ(-d);
        if (mOrientation == 0) {
            page.setTranslationX(mItemGap * offset);
        } else {
            page.setTranslationY(mItemGap * offset);
        }
    }
}
