/*
 * Shows the editable clip group at a size fitted to the template's aspect ratio and turns touches
 * into edit calls on the group. onMeasure shrinks the view to the template's proportions and
 * passes the scale to the group. Every touch coordinate and scroll distance is divided by that
 * scale, so the group receives template units. Taps, double taps and scrolls go through a
 * GestureDetector. Pinches go through a ScaleGestureDetector and twists through a
 * RotationGestureDetector, both pivoting on the latest two-finger midpoint. Until editing is
 * enabled, a touch only notifies the empty-click listener and enables editing.
 */
package com.pelreno.app.clipedit.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.pelreno.app.R;
import com.pelreno.app.clipedit.model.ClipGroupModel;
import com.pelreno.app.clipedit.model.ClipTemplateModel;
import com.pelreno.app.clipedit.model.ClipTrackModel;
import com.pelreno.app.clipedit.model.TemplateTrackModel;
import com.pelreno.app.clipedit.model.TextStickerTrackModel;
import com.pelreno.app.standardtemplate.util.RotationGestureDetector;
import com.pelreno.app.standardtemplate.util.Size;

import java.lang.reflect.Field;

public class ClipTemplateView extends View {
    /**
     * False until setIfEnable(true) or the first touch; while false, no touch reaches any
     * detector.
     */
    private boolean ifEnable = false;

    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleDetector;
    /**
     * Midpoint of the first two pointers in template units; it is refreshed only on multi-pointer
     * events and shared by the scale and rotation listeners.
     */
    private float mMidPntX, mMidPntY;

    public float mOverallScale;
    private RotationGestureDetector mRotationDetector;
    private ClipGroupModel groupModel;
    private ClipTemplateModel templateModel;

    public ClipGroupModel getGroupModel() {
        return groupModel;
    }

    public void setIfEnable(boolean ifEnable) {
        this.ifEnable = ifEnable;
    }

    public interface OnEmptyClick {
        void onClick();
    }

    public void setListener(OnEmptyClick listener) {
        mListener = listener;
    }

    private OnEmptyClick mListener;

    public ClipTemplateView(Context context) {
        super(context);
        init();
    }

    public ClipTemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClipTemplateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ClipTemplateView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init();
    }

    public void setTemplateModel(ClipTemplateModel templateModel) {
        this.templateModel = templateModel;
    }

    public void setGroupModel(ClipGroupModel groupModel) {
        this.groupModel = groupModel;
        // Besides the group itself, the nested template group model of each text-sticker or
        // template track is given this view.
        this.groupModel.setTarget(this);
        for (ClipTrackModel asset : groupModel.getAssets()) {
            if (asset instanceof TextStickerTrackModel) {
                ((TextStickerTrackModel) asset).getTemplateGroupModel().setTemplateTarget(this);
            } else if (asset instanceof TemplateTrackModel) {
                ((TemplateTrackModel) asset).getTemplateGroupModel().setTemplateTarget(this);
            }
        }
    }


    private void init() {
        setupGestureListeners();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The white background is painted before the group, so areas the group does not cover show
        // white.
        canvas.drawColor(getContext().getColor(R.color.white));
        if (groupModel != null) {
            groupModel.draw(canvas);
        }
    }

    public float getScale() {
        return mOverallScale;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // groupModel is dereferenced below, so setGroupModel must be called before any measure
        // pass that has templateModel set.
        if (templateModel != null) {
            int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
            int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
            Size size = new Size(templateModel.width, templateModel.height);

            // Unlike the thumb views, this shrinks one side to the template's aspect ratio instead
            // of centering. Example: a 1080x1920 template offered 1000x1000 takes the else branch.
            // The width becomes 1080*1000/1920 = 562 by integer division, and the scale is
            // 1000/1920 ≈ 0.521.
            if (size.getHeight() * parentWidth < size.getWidth() * parentHeight) {
                parentHeight = size.getHeight() * parentWidth / size.getWidth();
                mOverallScale = (float) parentWidth / size.getWidth();
            } else {
                parentWidth = size.getWidth() * parentHeight / size.getHeight();
                mOverallScale = (float) parentHeight / size.getHeight();
            }

            groupModel.setOverallScale(mOverallScale);
            setMeasuredDimension(parentWidth, parentHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private void setupGestureListeners() {
        mGestureDetector = new GestureDetector(getContext(), new GestureListener());
        mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
        mRotationDetector = new RotationGestureDetector(new RotationListener());
        // Reflectively replaces the scale detector's private mMinSpan with 20; if the field is
        // missing or inaccessible, the exception is printed and the detector keeps its own value.
        try {
            Class<?> clazz = mScaleDetector.getClass();
            Field field = clazz.getDeclaredField("mMinSpan");
            field.setAccessible(true);
            field.set(mScaleDetector, 20);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (ifEnable) {
            // The scale detector only sees events while two or more pointers are down. The
            // midpoint is captured before it runs, so onScale pivots on the current position.
            if (event.getPointerCount() > 1) {
                mMidPntX = (event.getX(0) + event.getX(1)) / 2 / mOverallScale;
                mMidPntY = (event.getY(0) + event.getY(1)) / 2 / mOverallScale;
                mScaleDetector.onTouchEvent(event);
            }
            mGestureDetector.onTouchEvent(event);
            mRotationDetector.onTouchEvent(event);
            // Consuming every event keeps the rest of the gesture coming to this view.
            return true;
        } else {
            if (mListener != null) {
                mListener.onClick();
            }

            // The first touch while disabled only reports the click and enables editing. Returning
            // false for that down event means Android does not send this view the rest of the
            // gesture, so editing starts with the next touch.
            ifEnable = true;
        }

        return false;
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {


        //单击
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            groupModel.singleTap(new PointF(e.getX() / mOverallScale, e.getY() / mOverallScale));
            return true;
        }

        //        滚动
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // GestureDetector reports the distance as previous minus current position; it is
            // passed on, in template units, without changing its sign.
            groupModel.scroll(distanceX / mOverallScale, distanceY / mOverallScale);
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true on down is needed for GestureDetector to go on to report scrolls,
            // taps and double taps.
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            groupModel.doubleClick(new PointF(e.getX() / mOverallScale, e.getY() / mOverallScale));
            return true;
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scaleFactor = detector.getScaleFactor();
            // The same factor is used for both axes, so a pinch scales uniformly around the stored
            // midpoint.
            groupModel.scale(scaleFactor, scaleFactor, mMidPntX, mMidPntY);
            return true;
        }
    }

    private class RotationListener extends RotationGestureDetector.SimpleOnRotationGestureListener {
        @Override
        public boolean onRotation(RotationGestureDetector rotationDetector) {
            // Rotation reuses the midpoint captured in onTouchEvent, which is updated only while
            // several pointers are down.
            groupModel.rotate(rotationDetector.getAngle(), mMidPntX, mMidPntY);
            return true;
        }
    }
}
