/*
 * Reports the soft keyboard height to one listener. init registers for global layout events on the
 * window's decor view. Each layout then compares the visible frame's bottom with the largest
 * bottom seen so far, and the listener hears only changes. release unregisters and drops the
 * listener, so nothing is reported before init or after release.
 */
package com.pelreno.app.standardtemplate.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Watches the soft keyboard height: how far the bottom of the window's visible area has risen above the lowest position
 * seen. 0 when the keyboard is hidden.
 */
public class HeightProvider implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface HeightListener {
        void onHeightChanged(int height);
    }

    private final View mRootView;
    private HeightListener mListener;
    /**
     * -1 differs from any real height, so the first layout always reports, even a height of 0.
     */
    private int mLastHeight = -1;
    private int mMaxBottom;

    public HeightProvider(Activity activity) {
        mRootView = activity.getWindow().getDecorView();
    }

    public HeightProvider init() {
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        return this;
    }

    public HeightProvider setHeightListener(HeightListener listener) {
        mListener = listener;
        return this;
    }

    public void release() {
        mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        mListener = null;
    }

    @Override
    public void onGlobalLayout() {
        Rect rect = new Rect();
        mRootView.getWindowVisibleDisplayFrame(rect);
        // The baseline only grows. For example, a bottom of 2200 with the keyboard hidden, then
        // 1400 with it shown, reports 800.
        mMaxBottom = Math.max(mMaxBottom, rect.bottom);
        int height = mMaxBottom - rect.bottom;
        if (height != mLastHeight) {
            mLastHeight = height;
            if (mListener != null) {
                mListener.onHeightChanged(height);
            }
        }
    }
}
