/*
 * Shrinks itself to the largest box of the set aspect ratio that fits in the size the parent
 * allows. It also builds a matrix that maps source-size coordinates into that box, centered in the
 * original space. setSize records the source size and ratio, and onMeasure does the fitting and
 * fills mScale and mMatrix.
 */
package com.pelreno.app.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class AspectRatioFrameLayout2 extends FrameLayout {

    private static final String TAG = "AspectRatioFrameLayout";

    private float mAspectRatio;


    public AspectRatioFrameLayout2(Context context) {
        this(context, null);
    }

    public AspectRatioFrameLayout2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioFrameLayout2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setSize(int width, int height) {
        mSrcWidth = width;
        mSrcHeight = height;
        setAspectRatio((float) width / height);
    }

    public void setAspectRatio(float aspectRatio) {
        if (mAspectRatio != aspectRatio) {
            mAspectRatio = aspectRatio;
            requestLayout();
        }
    }

    private int mSrcWidth;
    private int mSrcHeight;

    /**
     * Both are filled during onMeasure: mScale is the fitted size over the source size, and
     * mMatrix scales by it and then shifts to center.
     */
    float mScale = 1;
    Matrix mMatrix = new Matrix();

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // 尺寸不够，进行缩放
        if (mAspectRatio <= 0) {
            return;
        }


        int measuredWidth = getMeasuredWidth();
        int measuredHeight = getMeasuredHeight();
        float viewRatio = (float) measuredWidth / measuredHeight;
        // A positive value means the content is relatively wider than the view, so the width is
        // kept and the height reduced; otherwise the height is kept. For a 1000x500 view and a
        // 1920x1080 source, 1.778 / 2 - 1 is negative. The width then becomes 888, mScale is 888 /
        // 1920 = 0.4625 and the x offset is (1000 - 888) / 2 = 56.
        float aspectDeformation = mAspectRatio / viewRatio - 1;

        mMatrix.reset();
        if (aspectDeformation > 0) {
            // 宽度不足
            measuredHeight = (int) (measuredWidth / mAspectRatio);
            mScale = (float) measuredHeight / mSrcHeight;
            // getMeasuredHeight still returns the first pass's height here, because the second
            // measure has not run yet, so the offset centers the fitted box within the original
            // space.
            mMatrix.postTranslate(0, (getMeasuredHeight() - measuredHeight) / 2f);
        } else {
            measuredWidth = (int) (measuredHeight * mAspectRatio);
            mScale = (float) measuredWidth / mSrcWidth;
            mMatrix.postTranslate((getMeasuredWidth() - measuredWidth) / 2f, 0);
        }
        // preScale applies the scale before the earlier translation, so source points are scaled
        // first and then shifted.
        mMatrix.preScale(mScale, mScale);
        Log.d(TAG, "onMeasure: ");

        // Measuring again with exact specs makes the fitted size this view's final measured size
        // and passes it on to the children.
        super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
    }

}
