package com.pelreno.app.standardtemplate.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.InputFilter;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Input field with a character limit; with a limit it shows "entered/limit" at the bottom right. A limit of 0 means
 * none.
 */
public class CounterEditText extends AppCompatEditText {
    private final Paint mCounterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mMaxLength;

    public CounterEditText(Context context) {
        this(context, null);
    }

    public CounterEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCounterPaint.setColor(Color.GRAY);
        mCounterPaint.setTextAlign(Paint.Align.RIGHT);
        mCounterPaint.setTextSize(getTextSize() * 0.7f);
    }

    public void setMaxLength(int maxLength) {
        mMaxLength = maxLength;
        setFilters(maxLength > 0 ? new InputFilter[]{new InputFilter.LengthFilter(maxLength)} : new InputFilter[0]);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mMaxLength > 0) {
            int length = getText() == null ? 0 : getText().length();
            canvas.drawText(length + "/" + mMaxLength, getScrollX() + getWidth() - getPaddingRight(),
                    getScrollY() + getHeight() - getPaddingBottom(), mCounterPaint);
        }
    }
}
