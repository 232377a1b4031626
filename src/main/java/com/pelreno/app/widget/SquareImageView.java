/*
 * Makes an image view that is always square, sized by its measured width, and clips what it draws
 * to a rounded rectangle. The corner radius comes from an XML attribute. onMeasure rebuilds the
 * clip path after each measure pass, and onDraw uses that path.
 */
package com.pelreno.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.pelreno.app.R;

public class SquareImageView extends AppCompatImageView {

    private float radius;
    private Path mRoundedPath;

    public SquareImageView(Context context) {
        this(context, null);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.SquareImageView);
        // The radius is in whole pixels. When it is absent it is 0, which gives square corners.
        radius = a.getDimensionPixelOffset(R.styleable.SquareImageView_corner_radius, 0);
        mRoundedPath = new Path();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize with a minimum of 0 takes the spec size for AT_MOST and EXACTLY. Under
        // UNSPECIFIED it gives 0, so a parent with unbounded width makes the view 0 by 0.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));

        int childWidthSize = getMeasuredWidth();

        // Height follows width so the view stays square
        int exactlyWidthMeasureSpec = MeasureSpec.makeMeasureSpec(childWidthSize, MeasureSpec.EXACTLY);
        int exactlyHeightMeasureSpec = MeasureSpec.makeMeasureSpec(childWidthSize, MeasureSpec.EXACTLY);

        super.onMeasure(exactlyWidthMeasureSpec, exactlyHeightMeasureSpec);

        // The path is rebuilt after super.onMeasure so it matches the final size. reset() stops
        // rounded rects from piling up over repeated measure passes.
        RectF rect = new RectF(0, 0, getMeasuredWidth(), getMeasuredHeight());
        mRoundedPath.reset();
        mRoundedPath.addRoundRect(rect, radius, radius, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Only the content drawn by super.onDraw is clipped. View.draw paints the background
        // before onDraw, so the background keeps square corners.
        canvas.clipPath(mRoundedPath);
        super.onDraw(canvas);
    }

}
