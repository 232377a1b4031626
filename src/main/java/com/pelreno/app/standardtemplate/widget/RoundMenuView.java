package com.pelreno.app.standardtemplate.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pelreno.app.R;

import java.util.HashSet;
import java.util.Set;

/**
 * Round direction pad in four parts: 0 up, 1 left, 2 down, 3 right. Disabled parts are drawn in the unselected colour
 * and ignore taps.
 */
public class RoundMenuView extends View {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Set<Integer> mDisabled = new HashSet<>();
    private OnItemClickListener mListener;

    public RoundMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    public void addDisableMenu(int position) {
        mDisabled.add(position);
        invalidate();
    }

    public void removeDisableMenu(int position) {
        mDisabled.remove(position);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = Math.min(getWidth(), getHeight()) / 2f;
        RectF oval = new RectF(getWidth() / 2f - r, getHeight() / 2f - r, getWidth() / 2f + r, getHeight() / 2f + r);
        for (int i = 0; i < 4; i++) {
            mPaint.setColor(getContext().getColor(mDisabled.contains(i) ? R.color.RoundMenuView_unselectedArcColor : R.color.color_accent));
            // Up (0) is centred at 270°, then counter-clockwise left 180°, down 90°, right 0°
            canvas.drawArc(oval, 270 - 90 * i - 44, 88, true, mPaint);
        }
        mPaint.setColor(Color.WHITE);
        canvas.drawCircle(oval.centerX(), oval.centerY(), r / 3, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float dx = event.getX() - getWidth() / 2f, dy = event.getY() - getHeight() / 2f;
            double angle = (Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360;
            int position = (int) (((270 - angle + 45) % 360 + 360) % 360 / 90);
            if (Math.hypot(dx, dy) > Math.min(getWidth(), getHeight()) / 6f && !mDisabled.contains(position) && mListener != null) {
                mListener.onItemClick(position);
            }
        }
        return true;
    }
}
