/*
 * Draws an image clipped to a circle, and each measure pass rebuilds that circle.
 */
package com.pelreno.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class RoundImageView extends AppCompatImageView {

    private Path mRoundedPath;

    public RoundImageView(Context context) {
        super(context);
        init();
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mRoundedPath = new Path();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The radius is half the measured width and the circle is centred on the view; a 200 by
        // 120 view gets radius 100 centred at (100, 60). Integer division drops the half pixel of
        // an odd size.
        int radius = getMeasuredWidth() / 2;
        mRoundedPath.reset();
        mRoundedPath.addCircle(getMeasuredWidth() / 2, getMeasuredHeight() / 2, radius, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The clip is set before the image is drawn, so nothing outside the circle is painted.
        canvas.clipPath(mRoundedPath);
        super.onDraw(canvas);
    }

}
