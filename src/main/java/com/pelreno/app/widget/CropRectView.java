/*
 * Shows a rectangle that the user can drag or resize over the view, and reports it as fractions of
 * the view size. onLayout must run first: it records the view size and builds the eight-point
 * coordinate array that drawing, touch handling and getRect all read. In onTouchEvent, a press
 * near a handle switches to zoom mode and later moves change the box through
 * QLHUtils.changePositions; any other press moves all eight points together, limited to the view
 * bounds. Each change is followed by invalidate, and onDraw repaints the shaded outside area, the
 * outline and the handles from the same array. The point array, the grabbed handle index, maxX,
 * maxY and the move/zoom flag are static, so every instance of this view shares them.
 */
package com.pelreno.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import com.pelreno.app.R;
import com.pelreno.app.removesubtitle.DoRemoveSubtitleActivity;
import com.pelreno.app.utils.QLHUtils;
import com.pelreno.app.utils.ScreenUtil;

import org.json.JSONArray;

public class CropRectView extends View {

    /**
     * Box width in pixels; the starting 400 is replaced in onLayout and recalculated after each
     * zoom step, and the shrink guard in onTouchEvent compares against it.
     */
    private int BORDER_WIDTH = 400;

    private int BORDER_HEIGHT = 100;

    /**
     * Arm length of the corner and midpoint marks; validateSize may lower it when the box is
     * narrow, and MIN_BORDER_LENGTH was already fixed from its starting value of 20, giving 40.
     */
    private int RECT_CORNER_HEIGHT = 4 * 5;

    /**
     * Stroke width of the corner and midpoint marks, also used to push them outward; set from 5 dp
     * in the constructor.
     */
    private int RECT_CORNER_WITH;

    private static final String TAG = "CropView";

    //四个边的最小长度
    private int MIN_BORDER_LENGTH = RECT_CORNER_HEIGHT * 2;

    /**
     * Set in onLayout; used for edge clamping, for the bounds passed to QLHUtils, and as the
     * divisor in getRect.
     */
    private int VIEW_HEIGHT;

    private int VIEW_WIDTH;

    /**
     * Fill colour for the area outside the box; at the int default of 0 it is fully transparent.
     */
    private int OUTER_BG_COLOR;

    /**
     * Expected form is one number from 10 to 999, then "%", then "w" or "h", e.g. "50%h";
     * onMeasure reads it only for an exact zero size.
     */
    private String VIEW_HEIGHT_PERCENT;

    private String VIEW_WIDTH_PERCENT;

    /**
     * drawRect reads CORNER_SHOW and the two flags after it to decide which layers it paints; only
     * the border is on by default.
     */
    private boolean CORNER_SHOW = false;

    private boolean BORDER_SHOW = true;

    private boolean MIDDLE_SHOW = false;

    private boolean SCAN_SHOW = false;

    // 八个点的坐标，角落四个点和中点四个点
    public static float[][] four_corner_coordinate_positions;

    /**
     * Together with TOUCH_MIDDLE_LINE_SCALE, this picks which handle indices isInTheCornerCircle
     * passes for hit testing.
     */
    private boolean TOUCH_CORNER_LINE_SCALE = true;

    private boolean TOUCH_MIDDLE_LINE_SCALE = false;

    /**
     * Last pointer position, truncated to int, so each ACTION_MOVE gives a delta since the
     * previous event and not since the press.
     */
    private int lastX = 0;

    private int lastY = 0;

    /**
     * Per-event delta; in move mode getoffsetXandoffsetY can set it to 0 before the points are
     * shifted.
     */
    private int offsetX = 0;

    private int offsetY = 0;

    /**
     * Index 0–7 of the grabbed handle, or -1 before any handle has been hit; ACTION_UP does not
     * reset it.
     */
    static int point = -1;

    /**
     * Absolute size of the current delta in zoom mode; the edge check and the minimum-size check
     * can set it to 0.
     */
    static int maxX;

    static int maxY;

    /**
     * 0 when the drag direction enlarges the box and 1 when it shrinks it; set by judgementXandY
     * on every move.
     */
    private int POINT_STATE = -1;

    /**
     * true means a drag moves the whole box; ACTION_DOWN on a handle sets it to false and
     * ACTION_UP sets it back to true.
     */
    private static boolean MOVE_OR_ZOOM_STATE = true;

    private static int NOW_MOVE_STATE = 1;

    /**
     * Used for the outline and for the outer disc of each corner handle.
     */
    private int BORDER_LINE_COLOR = Color.parseColor("#F82144");

    private int CORNER_LINE_COLOR = Color.WHITE;

    private int MIDDLE_LINE_COLOR = Color.WHITE;

    private int SCAN_LINE_COLOR = Color.WHITE;

    private int SCAN_LINE_WIDTH = 1;

    /**
     * Stroke width of the outline, from 2 dp.
     */
    private int RECT_BORDER_WITH;


    /**
     * Both shorter constructors chain into the three-argument one, so the pixel sizes are set
     * whichever one the inflater calls.
     */
    public CropRectView(Context context) {
        this(context, null);
    }

    public CropRectView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public CropRectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFocusable(true);
        setFocusableInTouchMode(true);
        // Mark and stroke sizes are converted from dp here, once. RECT_CORNER_HEIGHT stays a raw
        // pixel count.
        RECT_BORDER_WITH = ScreenUtil.INSTANCE.dp2px(2);
        RECT_CORNER_WITH = ScreenUtil.INSTANCE.dp2px(5);

    }

    /**
     * Always returns true, so the view keeps receiving the rest of a gesture after consuming its
     * ACTION_DOWN.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only a hit on a handle enters zoom mode. A press anywhere else leaves
                // MOVE_OR_ZOOM_STATE true, so the next moves shift the whole box.
                if (isInTheCornerCircle(event.getX(), event.getY()) != -1) {
                    // 靠近边的点是缩放边框，点在框内就是移动边框
                    MOVE_OR_ZOOM_STATE = false;
                    point = isInTheCornerCircle(event.getX(), event.getY());
                    // The context must be a DoRemoveSubtitleActivity whose layout has
                    // R.id.scroll_view; any other host makes this cast throw.
                    ScrollView scrollView = ((DoRemoveSubtitleActivity) getContext()).findViewById(R.id.scroll_view);
                    scrollView.requestDisallowInterceptTouchEvent(true);
                }
                // The position is recorded even when no handle was hit, so the first move-mode
                // delta is measured from the press point.
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // Each move asks the ScrollView again not to intercept, so a vertical drag stays
                // with the box and does not scroll the page.
                ScrollView scrollView = ((DoRemoveSubtitleActivity) getContext()).findViewById(R.id.scroll_view);
                scrollView.requestDisallowInterceptTouchEvent(true);
                offsetX = (int) event.getX() - lastX;
                offsetY = (int) event.getY() - lastY;
                // Runs before the mode check, which sets POINT_STATE for the handle in point,
                // whatever mode is active.
                judgementXandY();
                if (MOVE_OR_ZOOM_STATE) {
                    // 限制offsetX和offsetY
                    getoffsetXandoffsetY();
                    // All eight points get the same offsets, so the box keeps its size; e.g. left
                    // at 5 with offsetX -10 was already set to 0 by the clamp above, while a
                    // vertical move can still go through.
                    for (int i = 0; i < four_corner_coordinate_positions.length; i++) {
                        four_corner_coordinate_positions[i][0] += offsetX;
                        four_corner_coordinate_positions[i][1] += offsetY;
                        invalidate();
                    }
                } else {
                    // 动态改变单个点从而改变整体的面积
                    maxX = Math.abs(offsetX);
                    // maxX and maxY hold the size of the step for the edge check (when enlarging)
                    // or the minimum-size check (when shrinking).
                    maxY = Math.abs(offsetY);
                    // Enlarging uses the zoom branch of getoffsetXandoffsetY, because
                    // MOVE_OR_ZOOM_STATE is false here.
                    if (POINT_STATE == 0) {// 向外移动会放大边框
                        getoffsetXandoffsetY();
                    } else if (POINT_STATE == 1) {// 向内移动会缩小边框，检查边长下限
                        // E.g. BORDER_WIDTH 100, MIN_BORDER_LENGTH 40, maxX 70: 100 - 70 = 30 ≤
                        // 40, so maxX becomes 0.
                        if ((BORDER_WIDTH - maxX) <= MIN_BORDER_LENGTH) {
                            maxX = 0;
                        }
                        if (BORDER_HEIGHT - maxY <= MIN_BORDER_LENGTH) {
                            maxY = 0;
                        }
                    }
                    // The signed offsetX and offsetY go to QLHUtils.changePositions along with the
                    // minimum length and the view size, which update the grabbed point and the
                    // points tied to it.
                    changeEightCoordinatePositions(point, offsetX, offsetY);
                    // Refreshes BORDER_WIDTH and BORDER_HEIGHT so the shrink check on the next
                    // move sees the new size.
                    notifyNowBorderLength();
                    invalidate();
                }

                // Updated after the box changes, so the next delta starts from this event's
                // position.
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_UP:
                // Lifting the finger goes back to move mode and lets the ScrollView intercept
                // touches again.
                MOVE_OR_ZOOM_STATE = true;
                ScrollView scrollView1 = ((DoRemoveSubtitleActivity) getContext()).findViewById(R.id.scroll_view);
                scrollView1.requestDisallowInterceptTouchEvent(false);
                invalidate();
                break;
        }
        return true;
    }

    /**
     * Reads the coordinate array that onLayout creates, so it relies on layout having run before
     * the first draw.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        drawRect(canvas);
    }

    /**
     * Returns [left, top, width, height] from corners 0 and 3, each divided by the view size; e.g.
     * view 1000×500 with corners (100, 300) and (900, 360) gives [0.1, 0.6, 0.8, 0.12]. A zero
     * view size makes JSONArray.put throw on the infinite or NaN result.
     */
    public JSONArray getRect() throws Exception{
        float left = four_corner_coordinate_positions[0][0];
        float top = four_corner_coordinate_positions[0][1];
        float width = four_corner_coordinate_positions[3][0] - left;
        float height = four_corner_coordinate_positions[3][1] - top;

        JSONArray jsonArray = new JSONArray();
        jsonArray.put(left / VIEW_WIDTH);
        jsonArray.put(top / VIEW_HEIGHT);
        jsonArray.put(width / VIEW_WIDTH);
        jsonArray.put(height / VIEW_HEIGHT);
        return jsonArray;
    }

    /**
     * Builds a new box only when the bounds changed; a layout pass with the same bounds returns
     * early and keeps the user's box.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!changed) return;
        VIEW_HEIGHT = getHeight();
        VIEW_WIDTH = getWidth();
        validateSize();

        // Float division; e.g. 1080×540 gives 2.0, which takes the first branch below.
        float whRatio = (float) VIEW_WIDTH / VIEW_HEIGHT;
        float _left = 0.1F;
        int start_x = (int) (VIEW_WIDTH * _left);
        // Width 1000 gives start_x 100, box width 800 and right edge 900.
        int boxWidth = (int) (VIEW_WIDTH * 0.8F);
        int unit_height = ScreenUtil.INSTANCE.dp2px(30);
        // The box height is 30 dp but never more than the view height.
        if (unit_height > VIEW_HEIGHT) {
            unit_height = VIEW_HEIGHT;
        }
        float rate;
        int start_y;
        // 按宽高比选择边框的初始纵向位置
        if (whRatio >= 2.0F) {
            // For 1080×540, 540 × 0.6296296 truncates to start_y 339, because the int cast drops
            // the fraction.
            rate = 0.6296296F;
            start_y = (int) (VIEW_HEIGHT * rate);
        } else if (whRatio >= 1.77F) {
            rate = 0.7731481F;
            start_y = (int) (VIEW_HEIGHT * rate);
        } else if (whRatio >= 0.99F) {
            rate = 0.7574074F;
            start_y = (int) (VIEW_HEIGHT * rate);
        } else if (whRatio >= 0.88F) {
            rate = 0.7826389F;
            start_y = (int) (VIEW_HEIGHT * rate);
        } else if (whRatio >= 0.75F) {
            rate = 0.7826389F;
            start_y = (int) (VIEW_HEIGHT * rate);
        } else {
            rate = 0.6927083F;
            start_y = (int) (VIEW_HEIGHT * rate);
        }

        // If the box plus a 5 dp margin would run past the bottom, start_y is set to VIEW_HEIGHT -
        // start_y - 5 dp.
        if (start_y + unit_height + ScreenUtil.INSTANCE.dp2px(5) > VIEW_HEIGHT) {
            start_y = VIEW_HEIGHT - start_y - ScreenUtil.INSTANCE.dp2px(5);
        }
        // These become the base values for the shrink check in onTouchEvent until the first zoom
        // step recalculates them.
        BORDER_WIDTH = boxWidth;
        BORDER_HEIGHT = unit_height;

        // The index order is relied on everywhere: 0 top-left, 1 top-right, 2 bottom-left, 3
        // bottom-right, then midpoints 4 top, 5 right, 6 left, 7 bottom. Midpoints use integer
        // division, so boxWidth = 801 puts the top midpoint 400 from start_x.
        four_corner_coordinate_positions = new float[][]{
                {start_x, start_y},                 //左上角-1
                {start_x + boxWidth, start_y},         //右上角-2
                {start_x, start_y + unit_height},   //左下角-3
                {start_x + boxWidth, start_y + unit_height},   //右下角-4
                {start_x + boxWidth / 2, start_y},             //上中点-5
                {start_x + boxWidth, start_y + unit_height / 2},   //右中点-6
                {start_x, start_y + unit_height / 2},           //左中点-7
                {start_x + boxWidth / 2, start_y + unit_height}    //下中点-8
        };
    }

    /**
     * A size is replaced only when its mode is EXACTLY and its size is 0; every other spec passes
     * its size through unchanged, AT_MOST included.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if (widthMode == MeasureSpec.EXACTLY) {
            if (widthSize == 0) {
                // The pattern needs two or three digits with no leading zero, so "5%w" is ignored
                // and the width stays 0.
                if (!QLHUtils.isEmpty(VIEW_WIDTH_PERCENT) && VIEW_WIDTH_PERCENT.matches("^[1-9][0-9]{1,2}%[wh]")) {
                    String[] temp = VIEW_WIDTH_PERCENT.split("%");
                    int percent = Integer.valueOf(temp[0]);
                    String flag = temp[1];
                    if ("w".equals(flag)) {
                        // Percent of screen width, capped at the full width; e.g. "50%w" on a
                        // 1080-wide screen gives 540, and "150%w" gives 1620, capped to 1080.
                        widthSize = percent * QLHUtils.getScreenWidth(getContext()) / 100 > QLHUtils.getScreenWidth(getContext())
                                ? QLHUtils.getScreenWidth(getContext()) : percent * QLHUtils.getScreenWidth(getContext()) / 100;
                    }
                    if ("h".equals(flag)) {
                        widthSize = percent * QLHUtils.getScreenHeight(getContext()) / 100 > QLHUtils.getScreenHeight(getContext())
                                ? QLHUtils.getScreenHeight(getContext()) : percent * QLHUtils.getScreenHeight(getContext()) / 100;
                    }
                }
            }
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            if (heightSize == 0) {
                if (!QLHUtils.isEmpty(VIEW_HEIGHT_PERCENT) && VIEW_HEIGHT_PERCENT.matches("^[1-9][0-9]{1,2}%[wh]")) {
                    String[] temp = VIEW_HEIGHT_PERCENT.split("%");
                    int percent = Integer.valueOf(temp[0]);
                    String flag = temp[1];
                    if ("w".equals(flag)) {
                        heightSize = percent * QLHUtils.getScreenWidth(getContext()) / 100 > QLHUtils.getScreenWidth(getContext()) ? QLHUtils.getScreenWidth(getContext()) : percent * QLHUtils.getScreenWidth(getContext()) / 100;
                    }
                    if ("h".equals(flag)) {
                        heightSize = percent * QLHUtils.getScreenHeight(getContext()) / 100 > QLHUtils.getScreenHeight(getContext()) ? QLHUtils.getScreenHeight(getContext()) : percent * QLHUtils.getScreenHeight(getContext()) / 100;
                    }
                }
            }
        }
        // Sets the dimensions directly, without resolveSize, so the spec size is used as it is.
        setMeasuredDimension(widthSize, heightSize);
    }

    /**
     * Keeps the box at least MIN_BORDER_LENGTH on each side and narrower than the view's shorter
     * side.
     */
    private void validateSize() {
        if (BORDER_WIDTH < MIN_BORDER_LENGTH) {
            BORDER_WIDTH = MIN_BORDER_LENGTH;
        }
        if (BORDER_HEIGHT < MIN_BORDER_LENGTH) {
            BORDER_HEIGHT = MIN_BORDER_LENGTH;
        }
        // E.g. view 300×200 with a default width of 400: 400 plus two stroke widths is at least
        // 200, so BORDER_WIDTH becomes 200 - 3 × 20 = 140.
        if (BORDER_WIDTH + 2 * RECT_CORNER_WITH >= Math.min(VIEW_WIDTH, VIEW_HEIGHT)) {
            BORDER_WIDTH = Math.min(VIEW_WIDTH, VIEW_HEIGHT) - 3 * RECT_CORNER_HEIGHT;
        }
        // With a shorter side of 80, BORDER_WIDTH becomes 80 - 60 = 20; then 60 ≥ 20, so the arm
        // length drops to 20 / 5 = 4.
        if (3 * RECT_CORNER_HEIGHT >= BORDER_WIDTH) {
            RECT_CORNER_HEIGHT = BORDER_WIDTH / 5;
        }
    }

    /**
     * The shading is painted first, so the outline and marks drawn after it sit on top.
     */
    private void drawRect(Canvas canvas) {
        drawAlphaBg(canvas);
        if (BORDER_SHOW) {
            drawBorderRect(canvas);
        }
        if (CORNER_SHOW) {
            drawCornerLine(canvas);
        }
        if (MIDDLE_SHOW) {
            drawMiddleLine(canvas);
        }
    }

    /**
     * 描绘边框四周的背景
     */
    private void drawAlphaBg(Canvas canvas) {
        // 填充模式
        Paint paint = new Paint();
        // Four fills cover everything except the box: a full-width band above corner 0, a
        // full-width band below corner 2, and a strip on each side between those y values.
        paint.setColor(OUTER_BG_COLOR);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, getWidth(), four_corner_coordinate_positions[0][1], paint);
        canvas.drawRect(0, four_corner_coordinate_positions[2][1], getWidth(), getHeight(), paint);
        canvas.drawRect(0, four_corner_coordinate_positions[0][1], four_corner_coordinate_positions[2][0], four_corner_coordinate_positions[2][1], paint);
        canvas.drawRect(four_corner_coordinate_positions[1][0], four_corner_coordinate_positions[1][1], getWidth(), four_corner_coordinate_positions[3][1], paint);
        paint.reset();
    }

    /**
     * 描绘主边框
     */
    private void drawBorderRect(Canvas canvas) {
        // A fresh Paint on each call keeps every layer's style independent of the others.
        Paint paint = new Paint();
        paint.setColor(BORDER_LINE_COLOR);
        paint.setStrokeWidth(RECT_BORDER_WITH);
        paint.setAntiAlias(true);
        // 描边模式
        paint.setStyle(Paint.Style.STROKE);
        // The outline spans corner 0 (top-left) to corner 3 (bottom-right), so it follows whatever
        // those two points hold.
        canvas.drawRect(four_corner_coordinate_positions[0][0], four_corner_coordinate_positions[0][1], four_corner_coordinate_positions[3][0], four_corner_coordinate_positions[3][1], paint);

        paint.setStyle(Paint.Style.FILL);
        //外圈圆点
        for (int i = 0; i < 4; i++) {
            // A 5 dp red disc at each of corners 0–3; the 4.5 dp white disc painted over it leaves
            // a thin red ring.
            canvas.drawCircle(four_corner_coordinate_positions[i][0], four_corner_coordinate_positions[i][1], ScreenUtil.INSTANCE.dp2px(5), paint);
        }
        paint.setColor(Color.WHITE);
        //内圈白色圆点
        for (int i = 0; i < 4; i++) {
            canvas.drawCircle(four_corner_coordinate_positions[i][0], four_corner_coordinate_positions[i][1], ScreenUtil.INSTANCE.dp2px(4.5F), paint);
        }
        paint.reset();
    }

    /**
     * 描绘角上长方形，显示在正方形边上
     */
    private void drawCornerLine(Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(CORNER_LINE_COLOR);
        paint.setStrokeWidth(RECT_CORNER_WITH);
        paint.setAntiAlias(true);
        // Each corner gets an L-shaped bracket: two arms of length RECT_CORNER_HEIGHT, pushed
        // outward by the stroke width so they sit just outside the outline.
        canvas.drawLine(four_corner_coordinate_positions[0][0] - RECT_CORNER_WITH / 2, four_corner_coordinate_positions[0][1] - RECT_CORNER_WITH, four_corner_coordinate_positions[0][0] - RECT_CORNER_WITH / 2, four_corner_coordinate_positions[0][1] + RECT_CORNER_HEIGHT - RECT_CORNER_WITH, paint);
        canvas.drawLine(four_corner_coordinate_positions[0][0] - RECT_CORNER_WITH, four_corner_coordinate_positions[0][1] - RECT_CORNER_WITH / 2, four_corner_coordinate_positions[0][0] + RECT_CORNER_HEIGHT - RECT_CORNER_WITH, four_corner_coordinate_positions[0][1] - RECT_CORNER_WITH / 2, paint);
        canvas.drawLine(four_corner_coordinate_positions[2][0] - RECT_CORNER_WITH / 2, four_corner_coordinate_positions[2][1] + RECT_CORNER_WITH, four_corner_coordinate_positions[2][0] - RECT_CORNER_WITH / 2, four_corner_coordinate_positions[2][1] - RECT_CORNER_HEIGHT + RECT_CORNER_WITH, paint);
        canvas.drawLine(four_corner_coordinate_positions[2][0] - RECT_CORNER_WITH, four_corner_coordinate_positions[2][1] + RECT_CORNER_WITH / 2, four_corner_coordinate_positions[2][0] + RECT_CORNER_HEIGHT - RECT_CORNER_WITH, four_corner_coordinate_positions[2][1] + RECT_CORNER_WITH / 2, paint);
        // The right-side corners mirror the left-side ones: the offsets go outward in x and the
        // arms run back toward the box.
        canvas.drawLine(four_corner_coordinate_positions[1][0] + RECT_CORNER_WITH, four_corner_coordinate_positions[1][1] - RECT_CORNER_WITH / 2, four_corner_coordinate_positions[1][0] + RECT_CORNER_WITH - RECT_CORNER_HEIGHT, four_corner_coordinate_positions[1][1] - RECT_CORNER_WITH / 2, paint);
        canvas.drawLine(four_corner_coordinate_positions[1][0] + RECT_CORNER_WITH / 2, four_corner_coordinate_positions[1][1] - RECT_CORNER_WITH, four_corner_coordinate_positions[1][0] + RECT_CORNER_WITH / 2, four_corner_coordinate_positions[1][1] + RECT_CORNER_HEIGHT - RECT_CORNER_WITH, paint);
        canvas.drawLine(four_corner_coordinate_positions[3][0] + RECT_CORNER_WITH, four_corner_coordinate_positions[3][1] + RECT_CORNER_WITH / 2, four_corner_coordinate_positions[3][0] + RECT_CORNER_WITH - RECT_CORNER_HEIGHT, four_corner_coordinate_positions[3][1] + RECT_CORNER_WITH / 2, paint);
        canvas.drawLine(four_corner_coordinate_positions[3][0] + RECT_CORNER_WITH / 2, four_corner_coordinate_positions[3][1] + RECT_CORNER_WITH, four_corner_coordinate_positions[3][0] + RECT_CORNER_WITH / 2, four_corner_coordinate_positions[3][1] + RECT_CORNER_WITH - RECT_CORNER_HEIGHT, paint);
        paint.reset();
    }

    /**
     * 描绘四条边中点上的短线
     */
    private void drawMiddleLine(Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(MIDDLE_LINE_COLOR);
        paint.setStrokeWidth(RECT_CORNER_WITH);
        paint.setAntiAlias(true);
        // Each midpoint gets a bar RECT_CORNER_HEIGHT long, centred on it and moved half a stroke
        // outward, so the bar lies just outside the edge.
        canvas.drawLine(four_corner_coordinate_positions[4][0] - RECT_CORNER_HEIGHT / 2, four_corner_coordinate_positions[4][1] - RECT_CORNER_WITH / 2, four_corner_coordinate_positions[4][0] + RECT_CORNER_HEIGHT / 2, four_corner_coordinate_positions[4][1] - RECT_CORNER_WITH / 2, paint);
        canvas.drawLine(four_corner_coordinate_positions[5][0] + RECT_CORNER_WITH / 2, four_corner_coordinate_positions[5][1] - RECT_CORNER_HEIGHT / 2, four_corner_coordinate_positions[5][0] + RECT_CORNER_WITH / 2, four_corner_coordinate_positions[6][1] + RECT_CORNER_HEIGHT / 2, paint);
        canvas.drawLine(four_corner_coordinate_positions[6][0] - RECT_CORNER_WITH / 2, four_corner_coordinate_positions[6][1] - RECT_CORNER_HEIGHT / 2, four_corner_coordinate_positions[6][0] - RECT_CORNER_WITH / 2, four_corner_coordinate_positions[6][1] + RECT_CORNER_HEIGHT / 2, paint);
        canvas.drawLine(four_corner_coordinate_positions[7][0] - RECT_CORNER_HEIGHT / 2, four_corner_coordinate_positions[7][1] + RECT_CORNER_WITH / 2, four_corner_coordinate_positions[7][0] + RECT_CORNER_HEIGHT / 2, four_corner_coordinate_positions[7][1] + RECT_CORNER_WITH / 2, paint);
        paint.reset();
    }

    /**
     * 点是不是在圆点的区域内
     *
     * @param x 点的x坐标
     * @param y 点的y坐标
     * @return 所在圆点的序号, 没有就返回-1
     */
    private int isInTheCornerCircle(float x, float y) {
        Integer[] testPoints;
        // With the defaults (corner flag true, middle flag false), only indices 4–7, the
        // midpoints, are passed for testing.
        if (TOUCH_CORNER_LINE_SCALE && TOUCH_MIDDLE_LINE_SCALE) {
            testPoints = null;
        } else if (TOUCH_CORNER_LINE_SCALE) {
            testPoints = new Integer[]{4, 5, 6, 7};
        } else if (TOUCH_MIDDLE_LINE_SCALE) {
            testPoints = new Integer[]{0, 1, 2, 3};
        } else {
            testPoints = new Integer[]{0, 1, 2, 3, 4, 5, 6, 7};
        }
        // The result is the handle index, or -1 for no hit; onTouchEvent stores it in point. The
        // 50 is passed through unchanged.
        return QLHUtils.isInTheCornerCircle(x, y, four_corner_coordinate_positions, 50, testPoints);
    }

    /**
     * 根据拖动方向判断当前点的移动是放大还是缩小边框
     */
    private void judgementXandY() {
        // For the corners each condition reduces to the sign of offsetX alone; e.g. corner 0
        // dragged by (-3, +8) gives 0 (enlarge), and by (+3, -8) gives 1.
        switch (point) {
            case 0:
                if ((offsetX <= 0 && offsetY <= 0) || (offsetX <= 0 && offsetY >= 0)) {
                    POINT_STATE = 0;
                } else {
                    POINT_STATE = 1;
                }
                break;
            case 1:
                if ((offsetX >= 0 && offsetY <= 0) || (offsetX >= 0 && offsetY >= 0)) {
                    POINT_STATE = 0;
                } else {
                    POINT_STATE = 1;
                }
                break;
            case 2:
                if ((offsetX <= 0 && offsetY >= 0) || (offsetX <= 0 && offsetY <= 0)) {
                    POINT_STATE = 0;
                } else {
                    POINT_STATE = 1;
                }
                break;
            case 3:
                if ((offsetX >= 0 && offsetY >= 0) || (offsetX >= 0 && offsetY <= 0)) {
                    POINT_STATE = 0;
                } else {
                    POINT_STATE = 1;
                }
                break;
            // A midpoint uses only the axis it can move on, and a zero delta counts as enlarging.
            case 4:
                if (offsetY <= 0) {
                    POINT_STATE = 0;
                } else {
                    POINT_STATE = 1;
                }
                break;
            case 5:
                if (offsetX >= 0) {
                    POINT_STATE = 0;
                } else {
                    POINT_STATE = 1;
                }
                break;
            case 6:
                if (offsetX <= 0) {
                    POINT_STATE = 0;
                } else {
                    POINT_STATE = 1;
                }
                break;
            case 7:
                if (offsetY >= 0) {
                    POINT_STATE = 0;
                } else {
                    POINT_STATE = 1;
                }
                break;
            // When point is -1 or out of range, POINT_STATE keeps its previous value.
            default:
                break;
        }
    }

    /**
     * 限制偏移量，防止边框越出视图边界
     */
    private void getoffsetXandoffsetY() {
        // Move mode sets the offset to 0 when the shifted box would reach or pass an edge; zoom
        // mode clamps maxX and maxY for the grabbed handle.
        if (MOVE_OR_ZOOM_STATE) {
            // E.g. VIEW_WIDTH 1000 with corner 1 at x 995 and offsetX +10: 1005 ≥ 1000, so offsetX
            // becomes 0 and the box moves only vertically.
            if (four_corner_coordinate_positions[0][0] + offsetX <= 0 || four_corner_coordinate_positions[1][0] + offsetX >= VIEW_WIDTH) {
                offsetX = 0;
            }
            if (four_corner_coordinate_positions[0][1] + offsetY <= 0 || four_corner_coordinate_positions[2][1] + offsetY >= VIEW_HEIGHT) {
                offsetY = 0;
            }
        } else {
            // Each case tests the side that the handle grows toward: left and top edges against 0,
            // right and bottom edges against the view size.
            switch (point) {
                case 0:
                    if ((four_corner_coordinate_positions[0][0] - maxX) <= 0) {
                        maxX = 0;
                    }
                    if ((four_corner_coordinate_positions[0][1] - maxY) <= 0) {
                        maxY = 0;
                    }
                    break;
                case 1:
                    if ((four_corner_coordinate_positions[1][0] + maxX) >= VIEW_WIDTH) {
                        maxX = 0;
                    }
                    if ((four_corner_coordinate_positions[1][1] - maxY) <= 0) {
                        maxY = 0;
                    }
                    break;
                case 2:
                    if ((four_corner_coordinate_positions[2][0] - maxX) <= 0) {
                        maxX = 0;
                    }
                    if ((four_corner_coordinate_positions[2][1] + maxY) >= VIEW_HEIGHT) {
                        maxY = 0;
                    }
                    break;
                case 3:
                    if ((four_corner_coordinate_positions[3][0] + maxX) >= VIEW_WIDTH) {
                        maxX = 0;
                    }
                    if ((four_corner_coordinate_positions[3][1] + maxX) >= VIEW_HEIGHT) {
                        maxY = 0;
                    }
                    break;
                case 4:
                    if ((four_corner_coordinate_positions[4][1] - maxX) <= 0) {
                        maxX = 0;
                    }
                    break;
                case 5:
                    if ((four_corner_coordinate_positions[5][0] + maxX) >= VIEW_WIDTH) {
                        maxX = 0;
                    }
                    break;
                case 6:
                    if ((four_corner_coordinate_positions[6][0] - maxX) <= 0) {
                        maxX = 0;
                    }
                    break;
                case 7:
                    if ((four_corner_coordinate_positions[7][1] + maxX) >= VIEW_HEIGHT) {
                        maxX = 0;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 根据point改变坐标点信息
     */
    private void changeEightCoordinatePositions(int point, int offsetX, int offsetY) {
        // The point index, the signed offsets, MIN_BORDER_LENGTH and the view size all go to
        // QLHUtils, which updates the shared array in place.
        QLHUtils.changePositions(point, offsetX, offsetY, four_corner_coordinate_positions, MIN_BORDER_LENGTH, VIEW_WIDTH, VIEW_HEIGHT);
    }

    /**
     * 计算BORDER_WIDTH和BORDER_HEIGHT
     */
    private void notifyNowBorderLength() {
        float widthDiff = four_corner_coordinate_positions[0][0] - four_corner_coordinate_positions[1][0];
        Math.pow(widthDiff, 2.0);
        float heightDiff = four_corner_coordinate_positions[0][1] - four_corner_coordinate_positions[1][1];
        Math.pow(heightDiff, 2.0);
        // BORDER_WIDTH becomes the absolute horizontal gap between corners 0 and 1; e.g. x 100 and
        // 900 give 800.
        BORDER_WIDTH = (int) Math.abs(widthDiff);
        BORDER_HEIGHT = (int) Math.abs(heightDiff);
    }
}
