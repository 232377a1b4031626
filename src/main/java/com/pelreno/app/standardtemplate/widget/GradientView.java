package com.pelreno.app.standardtemplate.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Colour picker bar. By default a hue bar (hue chosen horizontally); once another bar links it with
 * setBrightnessGradientView it is a brightness bar (black to the current hue, brightness chosen horizontally),
 * and the brightness bar reports colour changes.
 */
public class GradientView extends View {

    public interface OnColorChangedListener {
        void onColorChanged(GradientView gradientView, int color);
    }

    private static final int[] HUES = {0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF, 0xFFFF00FF, 0xFFFF0000};
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mMarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] mHsv = {0, 1, 1};
    private GradientView mBrightnessView;
    private boolean mIsBrightness;
    private OnColorChangedListener mListener;

    public GradientView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMarkPaint.setStyle(Paint.Style.STROKE);
        mMarkPaint.setStrokeWidth(4);
        mMarkPaint.setColor(Color.WHITE);
    }

    public void setBrightnessGradientView(GradientView view) {
        mBrightnessView = view;
        view.mIsBrightness = true;
        view.invalidate();
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        mListener = listener;
    }

    public void setColor(int color) {
        Color.colorToHSV(color, mHsv);
        if (mBrightnessView != null) {
            mBrightnessView.setColor(color);
        } else {
            changed();
        }
        invalidate();
    }

    private void changed() {
        invalidate();
        if (mListener != null) {
            mListener.onColorChanged(this, Color.HSVToColor(mHsv));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float f = Math.max(0, Math.min(1, event.getX() / Math.max(1, getWidth())));
        if (mIsBrightness) {
            mHsv[2] = f;
            changed();
        } else {
            mHsv[0] = f * 360 % 360;
            mHsv[1] = 1;
            invalidate();
            if (mBrightnessView != null) {
                mBrightnessView.mHsv[0] = mHsv[0];
                mBrightnessView.mHsv[1] = mHsv[1];
                mBrightnessView.changed();
            } else {
                changed();
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        int[] colors = mIsBrightness ? new int[]{Color.BLACK, Color.HSVToColor(new float[]{mHsv[0], mHsv[1], 1})} : HUES;
        mPaint.setShader(new LinearGradient(0, 0, w, 0, colors, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, mPaint);
        float x = (mIsBrightness ? mHsv[2] : mHsv[0] / 360f) * w;
        canvas.drawRect(x - 3, 0, x + 3, h, mMarkPaint);
    }
}
