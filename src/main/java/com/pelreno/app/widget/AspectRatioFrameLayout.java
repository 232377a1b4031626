/*
 * Measures itself as a square whose side is the width its parent gives it, and lays its children
 * out inside that square. setSize and setAspectRatio record a source size and ratio and request a
 * new layout, but onMeasure here sizes only from the width spec.
 */
package com.pelreno.app.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AspectRatioFrameLayout extends FrameLayout {

    private static final String TAG = "AspectRatioFrameLayout";

    private float mAspectRatio;


    public AspectRatioFrameLayout(Context context) {
        this(context, null);
    }

    public AspectRatioFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The ratio uses float division, so a height of zero gives an infinite or NaN ratio rather
     * than an exception.
     */
    public void setSize(int width, int height) {
        mSrcWidth = width;
        mSrcHeight = height;
        setAspectRatio((float) width / height);
    }

    /**
     * A new layout is requested only when the ratio actually changes, so repeated calls with the
     * same value cost nothing.
     */
    public void setAspectRatio(float aspectRatio) {
        if (mAspectRatio != aspectRatio) {
            mAspectRatio = aspectRatio;
            requestLayout();
        }
    }

    private int mSrcWidth;
    private int mSrcHeight;

    float mScale = 1;
    Matrix mMatrix = new Matrix();

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);

        int childWidthSize = getMeasuredWidth();
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(childWidthSize, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);


    }

}
