/*
 * Draws a ring-style progress indicator: an outer ring, a base ring just inside it, a clockwise
 * arc over that base starting at 12 o'clock, and a centered label. Colors, ring width, text size
 * and bold are read once from styled attributes in init. setProgress turns a 0–100 value into the
 * arc's sweep and a percent label, and setText can override the label. Both setters call
 * invalidate so onDraw repaints from the stored state.
 */
package com.pelreno.app.standardtemplate.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.pelreno.app.R;

public class CircleProgressView extends View {

    private static int MAX_PROGRESS = 100;

    private int progressBarColor;
    private int outRoundColor;
    private int inRoundColor;
    private int roundWidth;
    private String mText;
    private int textColor;
    private float textSize;
    private boolean isBold;

    private Paint mPaint;
    private int style;
    private int mAngle;
    private int mProgress = 0;

    private Context mContext;


    public CircleProgressView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
        init(attrs);
    }

    public CircleProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init(attrs);
    }

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void init(AttributeSet attrs) {
        mPaint = new Paint();
        TypedArray typedArray = mContext.obtainStyledAttributes(attrs, R.styleable.CircleProgressView);

        // A default of 0 is a fully transparent color, so the outer ring does not show unless
        // cpv_stroke_color is set.
        outRoundColor = typedArray.getColor(R.styleable.CircleProgressView_cpv_stroke_color, 0);
        inRoundColor = typedArray.getColor(R.styleable.CircleProgressView_cpv_in_round_color, getResources().getColor(R.color.text_unselect));
        progressBarColor = typedArray.getColor(R.styleable.CircleProgressView_cpv_bar_color, getResources().getColor(R.color.color_accent));
        textColor = typedArray.getColor(R.styleable.CircleProgressView_cpv_font_color,getResources().getColor(R.color.white));

        roundWidth = typedArray.getDimensionPixelOffset(R.styleable.CircleProgressView_cpv_round_width, 10);
        textSize = typedArray.getDimensionPixelOffset(R.styleable.CircleProgressView_cpv_label_size, 10);
        isBold = typedArray.getBoolean(R.styleable.CircleProgressView_cpv_text_bold, false);

        typedArray.recycle();

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 圆心 半径
        int centerX = getWidth() / 2;
        // The center comes from width alone for both coordinates. With width 200 and roundWidth
        // 10, the center is 100 and the radius 95, so the outer stroke spans 90 to 100 and touches
        // the edge. The base ring and the arc use radius 85 and span 80 to 90, just inside it.
        int radius = centerX - roundWidth / 2;

        // 外环
        mPaint.setColor(outRoundColor);
        mPaint.setStrokeWidth(roundWidth);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setAntiAlias(true);
        canvas.drawCircle(centerX, centerX, radius, mPaint);

        //内环底色
        mPaint.setColor(inRoundColor);
        canvas.drawCircle(centerX, centerX, radius - roundWidth, mPaint);

        //内环(progress)
        mPaint.setColor(progressBarColor);
        RectF arcRect = new RectF(centerX - (radius - roundWidth), centerX - (radius - roundWidth),
                centerX + (radius - roundWidth), centerX + (radius - roundWidth));
        // An angle of -90 starts the arc at the top, and a positive mAngle sweeps clockwise; 90
        // ends at 3 o'clock.
        canvas.drawArc(arcRect, -90, mAngle, false, mPaint);


        canvas.save();
        mPaint.setStyle(Paint.Style.FILL);
        canvas.translate(centerX, centerX);
        canvas.rotate(mAngle - 90);
        canvas.translate(radius - roundWidth, 0);

        canvas.restore();

        //显示的文字
        canvas.translate(centerX, centerX);
        mPaint.setStrokeWidth(0);
        mPaint.setColor(textColor);
        // Bold stays on the shared paint for later draws; isBold only changes in init.
        if (isBold) {
            mPaint.setTypeface(Typeface.DEFAULT_BOLD);
        }
        if (!TextUtils.isEmpty(mText)) {
            int textLength = mText.length();
            mPaint.setTextSize(textSize);
            float textWidth = mPaint.measureText(mText);
            canvas.drawText(mText, -textWidth / 2, textSize / 2, mPaint);
        }

    }

    public int getProgress() {
        return mProgress;
    }

    /**
     * Values above 100 clamp to 100 and a full 360° sweep. Others use integer math: 25 gives
     * 25*360/100 = 90, and 33 gives 118. The label uses the argument as passed, so 150 shows
     * "150%".
     */
    public void setProgress(int mProgress) {
        if(mProgress > MAX_PROGRESS) {
            this.mProgress = MAX_PROGRESS;
            mAngle = 360;
        } else {
            this.mProgress = mProgress;
            mAngle = mProgress * 360 / MAX_PROGRESS;
        }

        mText = mProgress + "%";

        invalidate();
    }

    public String getText() {
        return mText;
    }

    /**
     * The text shown here lasts until the next setProgress rewrites it.
     */
    public void setText(String mText) {
        this.mText = mText;
        invalidate();
    }


}
