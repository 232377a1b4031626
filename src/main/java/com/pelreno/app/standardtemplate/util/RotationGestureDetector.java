package com.pelreno.app.standardtemplate.util;

import android.view.MotionEvent;

/**
 * 双指旋转手势。每次移动回调一次，getAngle 为相对上一次回调转过的角度（度，顺时针为正），
 * 可直接用于 Matrix.postRotate。
 */
public class RotationGestureDetector {

    public static class SimpleOnRotationGestureListener {
        public boolean onRotation(RotationGestureDetector rotationDetector) {
            return false;
        }
    }

    private final SimpleOnRotationGestureListener mListener;
    private int mPtrId1 = MotionEvent.INVALID_POINTER_ID, mPtrId2 = MotionEvent.INVALID_POINTER_ID;
    private float mLastAngle;
    private float mAngle;

    public RotationGestureDetector(SimpleOnRotationGestureListener listener) {
        mListener = listener;
    }

    public float getAngle() {
        return mAngle;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mPtrId1 = event.getPointerId(0);
                mPtrId2 = MotionEvent.INVALID_POINTER_ID;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (mPtrId2 == MotionEvent.INVALID_POINTER_ID && mPtrId1 != MotionEvent.INVALID_POINTER_ID) {
                    mPtrId2 = event.getPointerId(event.getActionIndex());
                    mLastAngle = lineAngle(event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mPtrId1 != MotionEvent.INVALID_POINTER_ID && mPtrId2 != MotionEvent.INVALID_POINTER_ID) {
                    float angle = lineAngle(event);
                    if (Float.isNaN(angle)) break;
                    float delta = angle - mLastAngle;
                    // 跨越 ±180° 时取最短方向
                    if (delta > 180) delta -= 360;
                    if (delta < -180) delta += 360;
                    mLastAngle = angle;
                    mAngle = delta;
                    if (mListener != null) {
                        mListener.onRotation(this);
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                int id = event.getPointerId(event.getActionIndex());
                if (id == mPtrId1 || id == mPtrId2) {
                    mPtrId1 = MotionEvent.INVALID_POINTER_ID;
                    mPtrId2 = MotionEvent.INVALID_POINTER_ID;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mPtrId1 = MotionEvent.INVALID_POINTER_ID;
                mPtrId2 = MotionEvent.INVALID_POINTER_ID;
                break;
        }
        return true;
    }

    /**
     * Angle in degrees of the line from the first to the second tracked finger, in screen
     * coordinates (y down). NaN if either finger is gone.
     */
    private float lineAngle(MotionEvent event) {
        int i1 = event.findPointerIndex(mPtrId1);
        int i2 = event.findPointerIndex(mPtrId2);
        if (i1 < 0 || i2 < 0) {
            return Float.NaN;
        }
        return (float) Math.toDegrees(Math.atan2(event.getY(i2) - event.getY(i1), event.getX(i2) - event.getX(i1)));
    }
}
