/*
 * Clips a ConstraintLayout's drawing to a rectangle whose four corners each take their own radius
 * from XML attributes. The constructor reads the radii, each defaulting to 0, and makes sure a
 * background exists. onDraw then builds the rounded path from the current drawing rectangle and
 * clips the canvas before the base class draws.
 */
package com.pelreno.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.pelreno.app.R;

public class RadiusConstraintlayout extends ConstraintLayout {
    /**
     * Values are in pixels, because getDimension converts dp or sp from XML; a value of 0 leaves
     * that corner square.
     */
    private float topLeftRadius = 0;
    private float bottomLeftRadius = 0;
    private float topRightRadius = 0;
    private float bottomRightRadius = 0;

    public RadiusConstraintlayout(Context context) {
        this(context, null);
    }

    public RadiusConstraintlayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RadiusConstraintlayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Read through the theme with defStyleAttr, so a style can also supply the radii. Null
        // attrs from code leave all four corners at 0.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.RadiusConstraintlayout, defStyleAttr, 0);
        topLeftRadius = a.getDimension(R.styleable.RadiusConstraintlayout_left_top_radius, 0);
        bottomLeftRadius = a.getDimension(R.styleable.RadiusConstraintlayout_left_bottom_radius, 0);
        topRightRadius = a.getDimension(R.styleable.RadiusConstraintlayout_right_top_radius, 0);
        bottomRightRadius = a.getDimension(R.styleable.RadiusConstraintlayout_right_bottom_radius, 0);
        a.recycle();
        // a background is needed so that onDraw gets called
        if (getBackground() == null) {
            setBackground(new ColorDrawable());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The path is rebuilt on every draw, so size changes are picked up without any cached
        // state.
        Path path = new Path();
        RectF rect = getRect();
        float radius[] = new float[8];
        // addRoundRect takes x and y radius pairs clockwise from the top-left, and equal pairs
        // give circular corners; a top-left of 16 px alone yields {16,16,0,0,0,0,0,0}.
        radius[0] = radius[1] = topLeftRadius;
        radius[2] = radius[3] = topRightRadius;
        radius[4] = radius[5] = bottomRightRadius;
        radius[6] = radius[7] = bottomLeftRadius;
        path.addRoundRect(rect, radius, Path.Direction.CW);
        canvas.clipPath(path, Region.Op.INTERSECT);
        super.onDraw(canvas);
    }

    private RectF getRect() {
        Rect rect = new Rect();
        // getDrawingRect includes the scroll offset, so the clip follows the visible area.
        this.getDrawingRect(rect);
        return new RectF(rect);
    }
}
