/*
 * Draws a circular progress ring with its percentage printed at the ring's centre, both placed 100
 * pixels above the view's middle. Sizes, colours and the starting progress come from
 * SquareProcessView XML attributes, which are read once in the constructor and copied into Paint
 * objects. setCurrentProgress stores a value on a 0–100 scale and invalidates, so onDraw repaints.
 * Helpers that trace progress along the four view edges, 25 units per edge, draw onto the Canvas
 * that onDraw stores.
 */
package com.pelreno.app.standardtemplate.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.pelreno.app.R;

public class SquareProcessView extends View {
    private Context mContext;

    private Paint paint;

    /**
     * 0 is the fully transparent ARGB colour.
     */
    private int strokeColor = 0;
    private float strokeWidth = 5;
    private int progressColor = Color.RED;
    private int textColor = Color.WHITE;
    private float textSize = 14;

    /**
     * Percent on a 0–100 scale; the arc sweeps 3.6 degrees per unit, so 100 closes the ring.
     */
    private float currentProgress;
    private static final int MAX_PROGRESS = 100;

    private Paint processPaint;

    /**
     * Set at the start of each onDraw, and every drawing helper reads it, so they are only valid
     * during a draw pass.
     */
    private Canvas canvas;

    //百分之25 最大值
    private static final float PER_LINE_MAX_PROCESS = 25;
    private Paint textPaint;

    /**
     * Outer edge of the ring in pixels; drawRadius insets by half the stroke so the stroke ends
     * exactly at this radius.
     */
    private float radius = 50;
    private float radiusStrokeWidth = 5;

    public SquareProcessView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initValue(attrs);
    }

    private void initValue(AttributeSet attrs) {
        TypedArray array = mContext.obtainStyledAttributes(attrs, R.styleable.SquareProcessView);
        currentProgress = array.getInteger(R.styleable.SquareProcessView_spv_current, 0);

        // getDimension converts dp or sp attribute values to pixels, but an absent attribute keeps
        // the field's default as raw pixels, so textSize 14 means 14 px.
        strokeWidth = array.getDimension(R.styleable.SquareProcessView_spv_stroke_width, strokeWidth);
        progressColor = array.getColor(R.styleable.SquareProcessView_spv_progress_color,
                ContextCompat.getColor(mContext, R.color.color_accent));
        textColor = array.getColor(R.styleable.SquareProcessView_spv_text_color, textColor);
        textSize = array.getDimension(R.styleable.SquareProcessView_spv_text_size, textSize);
        radius = array.getDimension(R.styleable.SquareProcessView_spv_radius, radius);
        radiusStrokeWidth = array.getDimension(R.styleable.SquareProcessView_spv_radius_stroke_width, radiusStrokeWidth);


        initPaints();
    }

    private void initPaints() {
        paint = new Paint();
        paint.setColor(strokeColor);
        paint.setStrokeWidth(strokeWidth);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);

        paint.setAntiAlias(true);

        initProcessPaint();

        initTextPaint();

    }

    private void initProcessPaint() {
        processPaint = new Paint();
        processPaint.setColor(progressColor);
        processPaint.setStrokeWidth(strokeWidth);
        processPaint.setAntiAlias(true);
        processPaint.setStyle(Paint.Style.STROKE);
    }

    private void initTextPaint() {
        textPaint = new Paint();
        textPaint.setColor(textColor);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);
    }


    public void setCurrentProgress(float currentProgress) {
        this.currentProgress = currentProgress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        this.canvas = canvas;
        drawPercent();

        drawRadius(currentProgress);
    }

    private void drawSquare() {
        drawTopLine();
        drawRightLine();
        drawBottomLine();
        drawLeftLine();
    }

    private void drawTopLine() {
        Path topPath = new Path();
        topPath.moveTo(0, 0);
        topPath.lineTo(getWidth(), 0);
        canvas.drawPath(topPath, paint);
    }

    private void drawRightLine() {
        Path rightPath = new Path();
        rightPath.moveTo(getWidth(), 0);
        rightPath.lineTo(getWidth(), getHeight());
        canvas.drawPath(rightPath, paint);
    }

    private void drawBottomLine() {
        Path bottomPath = new Path();
        bottomPath.moveTo(getWidth(), getHeight());
        bottomPath.lineTo(0, getHeight());
        canvas.drawPath(bottomPath, paint);
    }

    private void drawLeftLine() {
        Path leftPath = new Path();
        leftPath.moveTo(0, 0);
        leftPath.lineTo(0, getHeight());
        canvas.drawPath(leftPath, paint);
    }

    private void drawRadius(float progress){
        int cx = getWidth() / 2;
        // The centre is raised 100 px, and integer division drops the half pixel on odd sizes,
        // e.g. width 301 gives cx 150.
        int cy = getHeight() / 2-100;

        float halfStroke = radiusStrokeWidth / 2;

        // A new Paint is built on every draw; it starts white for the full track and is then
        // recoloured for the progress arc.
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setDither(true);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(radiusStrokeWidth);
        paint.setStyle(Paint.Style.STROKE);

        //绘制总体圆环
        canvas.drawCircle(cx,cy,radius-halfStroke,paint);

        //绘制进度
        paint.setColor(progressColor);

        //圆环上的左右上下都缩小半个画笔的宽度，方便于显示
        RectF rectF = new RectF();
        // Inset by half the stroke on every side to match the track circle: radius 50 and stroke 5
        // give a 95-pixel oval whose stroke spans radii 45 to 50.
        rectF.top = cy-radius+halfStroke;
        rectF.bottom = cy+radius-halfStroke;
        rectF.left = cx-radius+halfStroke;
        rectF.right = cx+radius-halfStroke;

        // Starts at -90 degrees (12 o'clock) and sweeps clockwise; progress 25 gives 90 degrees
        // and ends at 3 o'clock.
        canvas.drawArc(rectF,-90,3.6f * progress,false,paint);
    }

    //显示百分比的进度
    private void drawProcessSquare(float currentProgress) {
        // Splits progress clockwise over the edges, 25 units each: 60 fills the top and right
        // edges and 10 units of the bottom. Anything above 100 sets all four to zero.
        float topLineProcess;
        float rightLineProcess;
        float bottomLineProcess = 0;
        float leftLineProcess = 0;

        if (currentProgress <= PER_LINE_MAX_PROCESS) {
            topLineProcess = currentProgress;
            rightLineProcess = 0;
            leftLineProcess = 0;
        } else if (currentProgress <= PER_LINE_MAX_PROCESS * 2) {
            //第一象限绘制完成
            topLineProcess = PER_LINE_MAX_PROCESS;
            rightLineProcess = currentProgress - PER_LINE_MAX_PROCESS;
        } else if (currentProgress <= PER_LINE_MAX_PROCESS * 3) {
            //第一第二象限绘制完成
            topLineProcess = PER_LINE_MAX_PROCESS;
            rightLineProcess = PER_LINE_MAX_PROCESS;
            bottomLineProcess = currentProgress - PER_LINE_MAX_PROCESS * 2;
        } else if (currentProgress <= PER_LINE_MAX_PROCESS * 4) {
            //第一第二第三象限绘制完成
            topLineProcess = PER_LINE_MAX_PROCESS;
            rightLineProcess = PER_LINE_MAX_PROCESS;
            bottomLineProcess = PER_LINE_MAX_PROCESS;
            leftLineProcess = currentProgress - PER_LINE_MAX_PROCESS * 3;
        } else {
            //全部绘制完成
            topLineProcess = 0;
            rightLineProcess = 0;
            bottomLineProcess = 0;
            leftLineProcess = 0;
        }

        drawProgressTopLine(topLineProcess);
        drawProgressRightLine(rightLineProcess);
        drawProgressBottomLine(bottomLineProcess);
        drawProgressLeftLine(leftLineProcess);
    }

    private void drawProgressTopLine(float topLineProcess) {
        Path topPath = new Path();
        topPath.moveTo(0, 0);
        // Dividing the width by the float 25 keeps fractions, so 12.5 reaches halfway and 25
        // reaches the full width.
        topPath.lineTo(getWidth()/PER_LINE_MAX_PROCESS * topLineProcess, 0);
        canvas.drawPath(topPath, processPaint);
    }

    private void drawProgressRightLine(float rightLineProcess) {
        Path rightPath = new Path();
        rightPath.moveTo(getWidth(), 0);
        rightPath.lineTo(getWidth(), getHeight()/PER_LINE_MAX_PROCESS*rightLineProcess);
        canvas.drawPath(rightPath, processPaint);
    }

    private void drawProgressBottomLine(float bottomLineProcess) {
        Path bottomPath = new Path();
        bottomPath.moveTo(getWidth(), getHeight());
        // The bottom edge runs right to left and ends at width*(25-process)/25; process 10 ends at
        // 60% of the width, which covers 40% from the right corner.
        bottomPath.lineTo(getWidth()/PER_LINE_MAX_PROCESS*Math.abs(bottomLineProcess-PER_LINE_MAX_PROCESS), getHeight());
        canvas.drawPath(bottomPath, processPaint);
    }

    private void drawProgressLeftLine(float leftLineProcess) {
        Path leftPath = new Path();
        leftPath.moveTo(0, getHeight());
        // Runs upward from the bottom-left corner and ends at height*(25-process)/25, so 25
        // reaches the top.
        leftPath.lineTo(0, getHeight()/PER_LINE_MAX_PROCESS*Math.abs(leftLineProcess-PER_LINE_MAX_PROCESS));
        canvas.drawPath(leftPath, processPaint);
    }

    private void drawPercent() {
        int width = getWidth();
        int height = getHeight();


        // The cast truncates, so 42.9 shows as 42%.
        String drawText = (int)currentProgress + "%";
        textPaint.setTextAlign(Paint.Align.CENTER);

        //获取文字的宽高
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        float top = fontMetrics.top;//为基线到字体上边框的距离
        float bottom = fontMetrics.bottom;//为基线到字体下边框的距离
        // Centre alignment makes x the text's middle. Subtracting half of top plus bottom places
        // the glyph box's centre on height/2 - 100, the ring's centre.
        canvas.drawText(drawText, width / 2, height / 2 - top / 2 - bottom / 2-100, textPaint);
    }
}
