/*
 * Draws quadrilateral outlines over a template preview and turns touch gestures into moves, scales
 * and rotations of an AssetUi. Points are kept in template units and multiplied by mOverallScale,
 * the view width divided by templateSize[0], when drawn; touch coordinates are divided by the same
 * factor before being reported. onDraw() sets that factor, so setTemplateSize() must be called
 * before the first draw, and gestures before a draw see a scale of 0. Taps go to the
 * OnGestureListener, and every gesture that changes the asset also fires onReplaceJsonChanged().
 */
package com.pelreno.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.pelreno.app.R;
import com.pelreno.app.standardtemplate.model.AssetUi;
import com.pelreno.app.standardtemplate.util.RotationGestureDetector;
import com.quaveren.common.util.PointF;

import java.lang.reflect.Field;
import java.util.List;

public class GestureOverLay extends View {

    private Paint paintDash, paint;

    /**
     * Handles single taps, double taps and drags; the scale and rotation detectors below cover
     * two-finger gestures.
     */
    private GestureDetector mGestureDetector = new GestureDetector(getContext(), new GestureListener());
    private ScaleGestureDetector mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
    private RotationGestureDetector mRotationDetector = new RotationGestureDetector(new RotationListener());

    /**
     * Outlines drawn dashed; each non-null entry must hold at least four points.
     */
    private List<List<PointF>> pointsList;

    /**
     * Outline drawn solid; it is skipped unless it holds exactly four points. The getters below
     * also read it, in template units.
     */
    private List<PointF> points;

    private float mOverallScale;

    private AssetUi assetUi;

    /**
     * Midpoint of the first two pointers in template units, used as the pivot for scaling and
     * rotating.
     */
    private float mMidPntX, mMidPntY;

    private int[] templateSize;

    private GestureOverLay.OnGestureListener mGestureListener;

    public GestureOverLay(Context context) {
        this(context, null);
    }

    public GestureOverLay(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GestureOverLay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Sets the private mMinSpan of ScaleGestureDetector to 20 by reflection; if the field is
        // missing or blocked the error is printed and the detector keeps its own value.
        try {
            Field mMinSpan = mScaleDetector.getClass().getDeclaredField("mMinSpan");
            mMinSpan.setAccessible(true);
            mMinSpan.set(mScaleDetector, 20);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        paintDash = new Paint();
        paintDash.setColor(getResources().getColor(R.color.color_accent));
        paintDash.setStyle(Paint.Style.STROKE);
        paintDash.setStrokeWidth(5f);
        paintDash.setPathEffect(new DashPathEffect(new float[]{12, 8}, 0));
        paint = new Paint();
        paint.setColor(getResources().getColor(R.color.color_accent));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Example: a 1080px-wide view over a 540-wide template gives 2, so a point at (100, 50) is
        // drawn at (200, 100).
        mOverallScale = (float) getWidth() / templateSize[0];
        if (pointsList != null) {
            for (List<PointF> aPoints : pointsList) {
                if (aPoints != null) {
                    Path path = new Path();
                    // Only the first four points of each entry are used, joined into a closed
                    // shape.
                    path.moveTo(aPoints.get(0).x * mOverallScale, aPoints.get(0).y * mOverallScale);
                    path.lineTo(aPoints.get(1).x * mOverallScale, aPoints.get(1).y * mOverallScale);
                    path.lineTo(aPoints.get(2).x * mOverallScale, aPoints.get(2).y * mOverallScale);
                    path.lineTo(aPoints.get(3).x * mOverallScale, aPoints.get(3).y * mOverallScale);
                    path.close();
                    canvas.drawPath(path, paintDash);
                }
            }
        }
        if (points != null && points.size() == 4) {
            Path path = new Path();
            path.moveTo(points.get(0).x * mOverallScale, points.get(0).y * mOverallScale);
            path.lineTo(points.get(1).x * mOverallScale, points.get(1).y * mOverallScale);
            path.lineTo(points.get(2).x * mOverallScale, points.get(2).y * mOverallScale);
            path.lineTo(points.get(3).x * mOverallScale, points.get(3).y * mOverallScale);
            path.close();
            canvas.drawPath(path, paint);
        }
    }

    public void setPoints(List<PointF> points) {
        this.points = points;
        invalidate();
    }

    public void setPointsList(List<List<PointF>> pointsList) {
        this.pointsList = pointsList;
        invalidate();
    }

    /**
     * 将点按整体缩放比例换算到视图坐标，并限制在视图范围内
     */
    private void translatePoints(List<PointF> of) {
        for (PointF point : of) {
            point.x = point.x * mOverallScale;
            point.y = point.y * mOverallScale;
            if (point.x < 0) {
                point.x = 2.5f;
            }
            if (point.y < 0) {
                point.y = 2.5f;
            }
            if (point.x > getWidth()) {
                point.x = getWidth() - 2.5f;
            }
            if (point.y > getHeight()) {
                point.y = getHeight() - 2.5f;
            }
        }
    }

    /**
     * Largest y among the outline points, truncated to int, in template units; 0 when there are no
     * points.
     */
    public int getBottomPosition() {
        if (points != null && points.size() > 0) {
            float y = points.get(0).y;
            for (int i = 1; i < points.size(); i++) {
                y = Math.max(y, points.get(i).y);
            }
            return (int) y;
        }
        return 0;
    }

    public float getOverallScale() {
        return mOverallScale;
    }

    /**
     * Each x is truncated before summing and the sum is divided as an int: x values 10.7, 20.2,
     * 30.9 and 40.1 give (10 + 20 + 30 + 40) / 4 = 25.
     */
    public int getCenterPosition() {
        if (points != null && points.size() > 0) {
            int x = 0;
            for (PointF point : points) {
                x += (int) point.x;
            }
            return x / points.size();
        }
        return 0;
    }

    /**
     * Width of the outline's axis-aligned bounding box in template units; 0 when there are no
     * points.
     */
    public float getModelWidth() {
        if (points != null && points.size() > 0) {
            float maxX = points.get(0).x;
            float minX = points.get(0).x;
            for (int i = 1; i < points.size(); i++) {
                maxX = Math.max(maxX, points.get(i).x);
                minX = Math.min(minX, points.get(i).x);
            }
            return maxX - minX;
        }
        return 0;
    }

    public float getModelHeight() {
        if (points != null && points.size() > 0) {
            float maxY = points.get(0).y;
            float minY = points.get(0).y;
            for (int i = 1; i < points.size(); i++) {
                maxY = Math.max(maxY, points.get(i).y);
                minY = Math.min(minY, points.get(i).y);
            }
            return maxY - minY;
        }
        return 0;
    }

    public void setTemplateSize(int[] templateSize) {
        this.templateSize = templateSize;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getPointerCount() > 1) {
            mMidPntX = (event.getX(0) + event.getX(1)) / 2 / mOverallScale;
            mMidPntY = (event.getY(0) + event.getY(1)) / 2 / mOverallScale;
            mScaleDetector.onTouchEvent(event);
        }
        mGestureDetector.onTouchEvent(event);
        mRotationDetector.onTouchEvent(event);
        return true;
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (mGestureListener != null) {
                mGestureListener.onDoubleClick(e.getX() / mOverallScale, e.getY() / mOverallScale);
            }
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (mGestureListener != null) {
                mGestureListener.onSingleClick(e.getX() / mOverallScale, e.getY() / mOverallScale);
            }
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (assetUi != null) {
                assetUi.scroll(distanceX / mOverallScale, distanceY / mOverallScale);
                if (mGestureListener != null) {
                    mGestureListener.onReplaceJsonChanged();
                }
            }
            return true;
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (assetUi != null) {
                // The factor is relative to the previous scale event and is applied equally on
                // both axes around the last midpoint.
                float fs = detector.getScaleFactor();
                assetUi.scale(fs, fs, mMidPntX, mMidPntY);
                if (mGestureListener != null) {
                    mGestureListener.onReplaceJsonChanged();
                }
            }
            return true;
        }
    }

    private class RotationListener extends RotationGestureDetector.SimpleOnRotationGestureListener {
        @Override
        public boolean onRotation(RotationGestureDetector rotationDetector) {
            if (assetUi != null) {
                // The angle comes from RotationGestureDetector and is applied around the same
                // midpoint used for scaling.
                assetUi.rotate(rotationDetector.getAngle(), mMidPntX, mMidPntY);
                if (mGestureListener != null) {
                    mGestureListener.onReplaceJsonChanged();
                }
            }
            return true;
        }
    }

    public void setAssetUi(AssetUi assetUi) {
        this.assetUi = assetUi;
    }

    public void setGestureListener(GestureOverLay.OnGestureListener listener) {
        this.mGestureListener = listener;
    }

    public interface OnGestureListener {
        void onSingleClick(float x, float y);

        void onDoubleClick(float x, float y);

        void onReplaceJsonChanged();
    }
}
