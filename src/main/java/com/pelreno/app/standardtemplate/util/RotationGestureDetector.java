package com.pelreno.app.standardtemplate.util;

import android.view.MotionEvent;

/**
 * Two-finger rotation gesture. Calls back once per move; getAngle is the angle turned since the last callback
 * (degrees, clockwise positive), usable directly with Matrix.postRotate.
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
                    // Across ±180°, take the shorter way round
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
