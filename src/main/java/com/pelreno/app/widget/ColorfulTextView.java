/*
 * Paints a rounded, left-to-right four-colour gradient behind the normal text of a text view. The
 * constructors read the four colours and the corner radius from XML attributes into fields, with
 * built-in defaults. onSizeChanged then builds the background rectangle and the gradient from the
 * new width. onDraw fills that rectangle before letting the superclass draw the text on top.
 */
package com.pelreno.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.pelreno.app.R;
import com.pelreno.app.utils.ScreenUtil;

import java.util.List;

public class ColorfulTextView extends AppCompatTextView {
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);//锯齿
    private RectF mBackGroundRect;
    private LinearGradient backGradient;
    private int colorStart;
    private int colorAfterStart;
    private int colorBeforeEnd;
    private int colorEnd;

    private Paint mPaintText = new Paint();
    List<Integer> colorlist;
    private float round;

    public ColorfulTextView(Context context) {
        super(context);
        init(context, null);
    }

    public ColorfulTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ColorfulTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Colours start from fixed defaults and are only overridden by XML attributes. When attrs is
     * null, round keeps its field default of 0, so the background has square corners.
     */
    private void init(Context context, AttributeSet attrs) {
        colorStart = Color.parseColor("#DCC0FF");
        colorAfterStart = Color.parseColor("#AA6BFB");
        colorBeforeEnd = Color.parseColor("#FF73E8");
        colorEnd = Color.parseColor("#FFC8F6");
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ColorfulTextView);
            colorStart = array.getColor(R.styleable.ColorfulTextView_color_start, colorStart);
            colorEnd = array.getColor(R.styleable.ColorfulTextView_color_end, colorEnd);
            colorAfterStart = array.getColor(R.styleable.ColorfulTextView_color_after_start, colorAfterStart);
            colorBeforeEnd = array.getColor(R.styleable.ColorfulTextView_color_before_end, colorBeforeEnd);
            // The radius is read as a dimension in pixels and falls back to 10dp converted through
            // ScreenUtil.
            round = array.getDimension(R.styleable.ColorfulTextView_round, ScreenUtil.INSTANCE.dp2px(10));
            array.recycle();
        }
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaintText.setAntiAlias(true);
        mPaintText.setDither(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mBackGroundRect = new RectF(0, 0, w, h);
        // The positions array is null, so the four colours are spaced evenly across the width. For
        // w = 300 the stops fall at x = 0, 100, 200 and 300. CLAMP keeps the end colours beyond
        // those bounds. The gradient is rebuilt only here, so colour fields changed later take
        // effect at the next size change.
        backGradient =  new LinearGradient(0, 0,w, 0, new int[]{colorStart, colorAfterStart, colorBeforeEnd, colorEnd}, null, Shader.TileMode.CLAMP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mPaint.setShader(backGradient);
        // The rectangle is null until the first size change, so drawing is skipped before layout.
        if (mBackGroundRect != null) {
            canvas.drawRoundRect(mBackGroundRect, round, round, mPaint);
        }
        // The background is drawn before super.onDraw so the text ends up painted over it.
        super.onDraw(canvas);
    }
}
