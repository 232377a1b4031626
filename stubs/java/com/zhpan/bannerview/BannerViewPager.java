package com.zhpan.bannerview;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zhpan.bannerview.transform.OverlapPageTransformer;

import java.util.List;

// Stand-in for BannerViewPager (com.zhpan.bannerview, not served by any registry), built on
// androidx ViewPager: shows one page per item given to create(list), loops endlessly when there is
// more than one, and with auto play turns to the next page every few seconds. Multi-page styles
// show the neighbours in the reveal width on both sides. This stand-in draws no indicator.
public class BannerViewPager<T> extends FrameLayout {
    private static final long INTERVAL = 3000;
    private static final int LOOP_FACTOR = 500;
    private final ViewPager mPager;
    private BaseBannerAdapter<T> mAdapter;
    private ViewPager.PageTransformer mTransformer;
    private boolean mAutoPlay = true;
    private boolean mMultiPage;
    private float mPageScale = 1f;
    private int mRevealWidth;
    private int mRoundCorner;
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = mPager.getAdapter();
            if (adapter != null && adapter.getCount() > 1) {
                mPager.setCurrentItem((mPager.getCurrentItem() + 1) % adapter.getCount(), true);
                postDelayed(this, INTERVAL);
            }
        }
    };

    public BannerViewPager(Context context) {
        this(context, null);
    }

    public BannerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPager = new ViewPager(context);
        mPager.setClipToPadding(false);
        addView(mPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(BaseBannerAdapter<T> adapter) {
        mAdapter = adapter;
    }

    public void setAutoPlay(boolean autoPlay) {
        mAutoPlay = autoPlay;
    }

    public void setIndicatorVisibility(int visibility) {
        // no indicator is drawn, so there is nothing to show or hide
    }

    public void setLifecycleRegistry(Lifecycle lifecycle) {
        lifecycle.addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_RESUME) {
                startLoop();
            } else if (event == Lifecycle.Event.ON_PAUSE || event == Lifecycle.Event.ON_DESTROY) {
                stopLoop();
            }
        });
    }

    public void setOffScreenPageLimit(int limit) {
        mPager.setOffscreenPageLimit(limit);
    }

    /** style 0 shows one page; any other style also shows the neighbours, scaled by pageScale. */
    public void setPageStyle(int style, float pageScale) {
        mMultiPage = style != 0;
        mPageScale = pageScale;
    }

    public void setPageTransformer(ViewPager.PageTransformer transformer) {
        mTransformer = transformer;
    }

    public void setRevealWidth(int revealWidth) {
        mRevealWidth = Math.max(0, revealWidth);
    }

    public void setRoundCorner(int radius) {
        mRoundCorner = radius;
    }

    public void create(List<T> data) {
        mAdapter.mData.clear();
        mAdapter.mData.addAll(data);
        int padding = mMultiPage ? mRevealWidth : 0;
        mPager.setPadding(padding, 0, padding, 0);
        ViewPager.PageTransformer transformer = mTransformer != null ? mTransformer
                : mMultiPage ? new OverlapPageTransformer(0, mPageScale, 0f, 1f, 0f) : null;
        mPager.setPageTransformer(false, transformer == null ? null : (page, position) -> {
            // ViewPager measures positions from its left padding; the transformer expects 0 at the centre.
            int client = mPager.getMeasuredWidth() - 2 * padding;
            transformer.transformPage(page, client > 0 ? position - (float) padding / client : position);
        });
        Pages pages = new Pages();
        mPager.setAdapter(pages);
        if (pages.getCount() > 1) {
            mPager.setCurrentItem(data.size() * (LOOP_FACTOR / 2), false);
        }
        startLoop();
    }

    public void startLoop() {
        stopLoop();
        if (mAutoPlay && mPager.getAdapter() != null && mPager.getAdapter().getCount() > 1) {
            postDelayed(mTick, INTERVAL);
        }
    }

    public void stopLoop() {
        removeCallbacks(mTick);
    }

    @Override
    protected void onDetachedFromWindow() {
        stopLoop();
        super.onDetachedFromWindow();
    }

    private class Pages extends PagerAdapter {
        @Override
        public int getCount() {
            int size = mAdapter.mData.size();
            return size > 1 ? size * LOOP_FACTOR : size;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            int size = mAdapter.mData.size();
            int index = position % size;
            View page = LayoutInflater.from(getContext()).inflate(mAdapter.getLayoutId(0), container, false);
            if (mRoundCorner > 0) {
                page.setOutlineProvider(new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), mRoundCorner);
                    }
                });
                page.setClipToOutline(true);
            }
            mAdapter.bindData(new BaseViewHolder<>(page), mAdapter.mData.get(index), index, size);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }
    }
}
