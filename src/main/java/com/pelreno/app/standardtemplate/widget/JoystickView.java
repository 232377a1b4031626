/*
 * Draws a round dial whose knob rides a circular track and keeps a signed running angle from
 * dragging, including whole turns past 360. onSizeChanged sets the center and radii from the view
 * size. onTouchEvent projects each touch onto the track, adds the angle swept since the previous
 * point, and reports the total to the listener. onDraw paints the disc, the knob and the angle
 * text. setAngle moves the knob from code, but it reads the center and radii, so before the first
 * size change they are all zero and the knob lands at the origin.
 */
package com.pelreno.app.standardtemplate.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pelreno.app.R;
import com.pelreno.app.utils.ScreenUtil;

public class JoystickView extends View {

    public JoystickView(Context context) {
        super(context);
        initJoystickView();
    }

    public JoystickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initJoystickView();
    }

    public JoystickView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initJoystickView();
    }

    public static final int FRONT = 3;
    public static final int FRONT_RIGHT = 4;
    public static final int LEFT_FRONT = 2;
    public static final int LEFT = 1;
    public static final int RIGHT = 5;
    public static final int BOTTOM = 7;
    public static final int RIGHT_BOTTOM = 6;
    public static final int BOTTOM_LEFT = 8;

    public static final long DEFAULT_LOOP_INTERVAL = 100;
    private final double RAD = 57.2957795;
    /**
     * Starts as a no-op, so touch handling can call it before any listener is set; the null check
     * in onTouchEvent only matters after setOnJoystickMoveListener(null).
     */
    private OnJoystickMoveListener onJoystickMoveListener = new OnJoystickMoveListener() {
        @Override
        public void onValueChanged(int angle) {
        }
    };
    private Paint mainCircle;
    private Paint button;
    private int buttonRadius;
    private int joystickRadius;
    private double xPosition = 0;
    private double yPosition = 0;
    private double centerX = 0;
    private double centerY = 0;
    /**
     * Running total in degrees with no bound either way: clockwise drags on screen add and
     * counter-clockwise drags subtract, so 725 means two full turns plus 5 degrees.
     */
    private double angle = 0;
    /**
     * Last projected touch point; the next ACTION_MOVE or ACTION_UP measures its swept angle from
     * here.
     */
    private double lastX;
    private double lastY;

    protected void initJoystickView() {

        mainCircle = new Paint(Paint.ANTI_ALIAS_FLAG);
        mainCircle.setColor(getResources().getColor(R.color.RoundMenuView_unselectedArcColor));
        mainCircle.setStyle(Paint.Style.FILL_AND_STROKE);

        button = new Paint(Paint.ANTI_ALIAS_FLAG);
        button.setColor(Color.WHITE);
        button.setStyle(Paint.Style.FILL);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);

        // The knob radius is fixed in dp while the track follows the view width, so the knob's
        // center moves on a circle of radius joystickRadius - buttonRadius and the knob stays
        // inside the disc.
        buttonRadius = ScreenUtil.INSTANCE.dp2px(8);
        joystickRadius = getWidth() / 2;

        // Places the knob at the right edge, the 0 degree position, before any touch; yPosition
        // uses integer division of the width.
        xPosition = getWidth() - buttonRadius;
        yPosition = getWidth() / 2;

        centerX = getWidth() / 2.0f;
        centerY = getHeight() / 2.0f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // 主弧
        canvas.drawCircle((int) centerX, (int) centerY, joystickRadius,
                mainCircle);
        // 指针
        button.setColor(Color.WHITE);
        canvas.drawCircle((float) xPosition, (float) yPosition,
                buttonRadius, button);

        // 文本
        button.setTextSize(ScreenUtil.INSTANCE.dp2px(14));
        // Java division and % truncate toward zero, so 725 gives "2×5°" and -370 gives "-1×-10°";
        // below one full turn only the remainder is shown.
        int turns = (int) angle / 360;
        String s = (int) angle % 360 + "°";
        String turnsText = "";
        if (turns != 0) {
            s = turns + "×" + s;
            turnsText = turns + "";
        }
        Rect rect = new Rect();
        button.getTextBounds(s, 0, s.length(), rect);
        canvas.drawText(s, (int) centerX - rect.width() / 2.0f, (int) centerY + rect.height() / 2.0f, button);
        // The accent color is reused for the knob's inner dot and for redrawing the turn count at
        // the same start point, so the leading turn digits show in accent over the white text.
        button.setColor(getResources().getColor(R.color.color_accent));
        canvas.drawCircle((float) xPosition, (float) yPosition, buttonRadius - ScreenUtil.INSTANCE.dp2px(2), button);
        canvas.drawText(turnsText, (int) centerX - rect.width() / 2.0f, (int) centerY + rect.height() / 2.0f, button);
    }

    public void setAngle(int ang) {
        angle = ang;
        // Screen y grows downward, so positive angles move the knob clockwise and 90 puts it
        // straight below the center; unlike touch, this neither notifies the listener nor snaps at
        // whole turns.
        yPosition = centerY + Math.sin(Math.toRadians(angle))
                * (joystickRadius - buttonRadius);
        xPosition = centerX + Math.cos(Math.toRadians(angle))
                * (joystickRadius - buttonRadius);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Project the touch point onto the track circle
        xPosition = e.getX();
        yPosition = e.getY();
        double abs = Math.sqrt((xPosition - centerX) * (xPosition - centerX)
                + (yPosition - centerY) * (yPosition - centerY));
        xPosition = (xPosition - centerX) * (joystickRadius - buttonRadius) / abs
                + centerX;
        yPosition = (yPosition - centerY) * (joystickRadius - buttonRadius) / abs
                + centerY;

        // ACTION_DOWN only records the start point, so a new drag does not jump the total by the
        // gap between where the last drag ended and where the finger lands.
        if (e.getAction() == MotionEvent.ACTION_UP
                || e.getAction() == MotionEvent.ACTION_MOVE) {
            double locAngle = calculateAngleBetweenLines(centerX, centerY, lastX,
                    lastY, centerX, centerY, xPosition, yPosition);
            angle = angle + locAngle;
        }
        if (onJoystickMoveListener != null) {
            onJoystickMoveListener.onValueChanged((int) angle);
        }
        // The next move measures from the finger, not from the snapped knob below.
        lastX = xPosition;
        lastY = yPosition;
        // 刚好转一圈
        if ((int) angle % 360 == 0) {
            xPosition = getWidth() - buttonRadius;
            yPosition = centerY;
        }
        invalidate();
        return true;
    }

    private double calculateAngleBetweenLines(double fX, double fY,
                                              double sX, double sY, double nfX, double nfY, double nsX,
                                              double nsY) {
        // Each atan2 gives the direction from the point toward the center, in [-180, 180].
        // Example: a last point right of center gives 180 and a new point below gives -90; -90 -
        // 180 = -270, which wraps to +90.
        double angle1 = Math.toDegrees(Math.atan2((fY - sY), (fX - sX)));
        double angle2 = Math.toDegrees(Math.atan2((nfY - nsY), (nfX - nsX)));
        return calculateAngleDelta(angle2, angle1);
    }

    public void setOnJoystickMoveListener(OnJoystickMoveListener listener) {
        this.onJoystickMoveListener = listener;
    }

    private double calculateAngleDelta(double angleFrom, double angleTo) {
        // With atan2 inputs the raw difference lies in [-360, 360], so one add or subtract of 360
        // brings it into [-180, 180], taking the shorter way round.
        double angle = angleFrom % 360.0 - angleTo % 360.0;
        if (angle < -180.0) {
            angle += 360.0;
        } else if (angle > 180.0) {
            angle -= 360.0;
        }
        return angle;
    }

    public interface OnJoystickMoveListener {
        void onValueChanged(int angle);
    }
}
