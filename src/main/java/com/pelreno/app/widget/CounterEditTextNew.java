/*
 * An EditText whose setMaxLength both caps input with a LengthFilter and stores the limit that
 * onDraw paints as "count/limit" at the bottom right after the normal text. The invalidate call
 * makes a new limit show at once.
 */
package com.pelreno.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.InputFilter;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Input field with a character limit, showing "entered/limit" at the bottom right.
 */
public class CounterEditTextNew extends AppCompatEditText {

    private int maxLength;
    private final Paint counterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CounterEditTextNew(Context context) {
        this(context, null);
    }

    public CounterEditTextNew(Context context, AttributeSet attrs) {
        super(context, attrs);
        counterPaint.setColor(Color.GRAY);
        counterPaint.setTextAlign(Paint.Align.RIGHT);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        // This replaces every filter already set on the view, not only an earlier length filter.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With the default limit of 0, or any non-positive limit, no counter is drawn.
        if (maxLength > 0) {
            counterPaint.setTextSize(getTextSize() * 0.8f);
            // Adding the scroll offsets keeps the counter at the visible corner while the content
            // scrolls. With right alignment, x is where the text ends, and y is the baseline.
            canvas.drawText(length() + "/" + maxLength, getScrollX() + getWidth() - getPaddingRight(),
                    getScrollY() + getHeight() - getPaddingBottom(), counterPaint);
        }
    }
}
