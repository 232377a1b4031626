/*
 * Draws a dashed circular outline over a text view, sized from the view's width. init prepares a
 * stroke paint with a dash pattern and a fixed colour. onDraw draws the normal text first, then
 * the circle on top.
 */
package com.pelreno.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.pelreno.app.utils.ScreenUtil;

public class DashRoundTextView extends AppCompatTextView {
    private Paint paint;
    /**
     * This field initialiser runs before each constructor's init call, so the paint receives the
     * computed width.
     */
    int strokeWidth = ScreenUtil.INSTANCE.dp2px(2);

    public DashRoundTextView(Context context) {
        super(context);
        init();
    }

    public DashRoundTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();

    }

    public DashRoundTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        // The dash pattern is 3dp drawn, then 5dp gap, starting with no phase offset.
        float[] t = new float[]{ScreenUtil.INSTANCE.dp2px(3), ScreenUtil.INSTANCE.dp2px(5)};
        PathEffect effects = new DashPathEffect(t, 0);
        paint.setPathEffect(effects);
        paint.setColor(Color.parseColor("#A598BA"));

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The radius subtracts half the stroke so the stroke's outer edge lands on the view edge.
        // For a 100px width and a 6px stroke, the radius is 50 − 3 = 47, and the stroke spans 44
        // to 50 from the centre. The centre uses integer division.
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() / 2 - strokeWidth / 2, paint);
    }
}
