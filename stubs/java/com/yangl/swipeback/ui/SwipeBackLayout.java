package com.yangl.swipeback.ui;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

// Stand-in for swipeback-android's SwipeBackLayout (not served by any registry): holds the
// activity's content; dragging it from the left edge past half the width, or flinging it faster
// than the swipe speed, slides it out and finishes the activity. The uncovered part is painted
// with the scrim colour, and an optional shadow is drawn at the content's left edge.
public class SwipeBackLayout extends FrameLayout {
    private final Activity mActivity;
    private ViewDragHelper mDragHelper;
    private int mSwipeSpeed = 400; // dp per second
    private int mScrimColor = 0x99000000;
    private boolean mNeedShadow = true;
    private float mPercent;
    private final GradientDrawable mShadow = new GradientDrawable(
            GradientDrawable.Orientation.RIGHT_LEFT, new int[]{0x44000000, 0});

    public SwipeBackLayout(Activity activity) {
        super(activity);
        mActivity = activity;
        setSwipeSensitivity(1f);
    }

    public void setSwipeSensitivity(float sensitivity) {
        mDragHelper = ViewDragHelper.create(this, sensitivity, new DragCallback());
        mDragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);
    }

    public void setSwipeSpeed(int speed) {
        mSwipeSpeed = speed;
    }

    public void setSwipeScrimColor(int color) {
        mScrimColor = color;
        invalidate();
    }

    public void needSwipeShadow(boolean need) {
        mNeedShadow = need;
        invalidate();
    }

    void attachTo(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View content = decor.getChildAt(0);
        decor.removeView(content);
        addView(content);
        decor.addView(this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mDragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        mDragHelper.processTouchEvent(ev);
        return true;
    }

    @Override
    public void computeScroll() {
        if (mDragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean result = super.drawChild(canvas, child, drawingTime);
        int left = child.getLeft();
        if (left > 0) {
            int alpha = (int) (Color.alpha(mScrimColor) * (1 - mPercent));
            canvas.save();
            canvas.clipRect(0, 0, left, getHeight());
            canvas.drawColor((alpha << 24) | (mScrimColor & 0xffffff));
            canvas.restore();
            if (mNeedShadow) {
                int width = (int) (8 * getResources().getDisplayMetrics().density);
                mShadow.setBounds(left - width, child.getTop(), left, child.getBottom());
                mShadow.draw(canvas);
            }
        }
        return result;
    }

    private class DragCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return false; // only drags that start at the left edge move the content
        }

        @Override
        public void onEdgeDragStarted(int edgeFlags, int pointerId) {
            if (getChildCount() > 0) {
                mDragHelper.captureChildView(getChildAt(0), pointerId);
            }
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return getWidth();
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            return Math.max(0, Math.min(left, getWidth()));
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            mPercent = getWidth() == 0 ? 0 : (float) left / getWidth();
            invalidate();
        }

        @Override
        public void onViewReleased(View child, float xvel, float yvel) {
            float minSpeed = mSwipeSpeed * getResources().getDisplayMetrics().density;
            boolean close = xvel > minSpeed || (xvel >= 0 && mPercent > 0.5f);
            mDragHelper.settleCapturedViewAt(close ? getWidth() : 0, 0);
            invalidate();
        }

        @Override
        public void onViewDragStateChanged(int state) {
            if (state == ViewDragHelper.STATE_IDLE && mPercent >= 1f && !mActivity.isFinishing()) {
                mActivity.finish();
                mActivity.overridePendingTransition(0, 0);
            }
        }
    }
}
