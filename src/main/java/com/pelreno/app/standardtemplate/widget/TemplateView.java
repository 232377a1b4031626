package com.pelreno.app.standardtemplate.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.pelreno.app.standardtemplate.model.GroupModel;
import com.pelreno.app.standardtemplate.util.RotationGestureDetector;
import com.pelreno.app.standardtemplate.util.Size;
import com.pelreno.app.utils.AppExecutors;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows and edits one group: the group is scaled to fit and centred; taps, double taps, drags, scaling and rotation are
 * converted to group coordinates and passed to GroupModel.
 */
public class TemplateView extends View {

    public static class BitmapInfo {
        public Bitmap bitmap;
        public String filePath;

        public BitmapInfo(Bitmap bitmap, String filePath) {
            this.bitmap = bitmap;
            this.filePath = filePath;
        }
    }

    private GroupModel mGroup;
    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleDetector;
    private final RotationGestureDetector mRotationDetector;
    private final Paint mAnimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator mAnimator;
    private float mMidX, mMidY;

    public TemplateView(Context context) {
        super(context);
        mAnimPaint.setStyle(Paint.Style.STROKE);
        mAnimPaint.setStrokeWidth(6);
        mAnimPaint.setColor(Color.WHITE);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                mGroup.singleTap(toGroup(e.getX(), e.getY()));
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                mGroup.doubleClick(toGroup(e.getX(), e.getY()));
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                mGroup.scroll(dx / scale(), dy / scale());
                return true;
            }
        });
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float fs = detector.getScaleFactor();
                mGroup.scale(fs, fs, mMidX, mMidY);
                return true;
            }
        });
        mRotationDetector = new RotationGestureDetector(new RotationGestureDetector.SimpleOnRotationGestureListener() {
            @Override
            public boolean onRotation(RotationGestureDetector detector) {
                mGroup.rotate(detector.getAngle(), mMidX, mMidY);
                return true;
            }
        });
    }

    public void setAssetGroup(GroupModel group) {
        mGroup = group;
        group.setTemplateTarget(this);
        updateMatrix();
        invalidate();
    }

    public GroupModel getGroupModel() {
        return mGroup;
    }

    /**
     * Matrix that scales size to fit within width x height, centred.
     */
    public static Matrix fitMatrix(Size size, int width, int height) {
        Matrix matrix = new Matrix();
        float scale = Math.min((float) width / size.getWidth(), (float) height / size.getHeight());
        matrix.postScale(scale, scale);
        matrix.postTranslate((width - size.getWidth() * scale) / 2f, (height - size.getHeight() * scale) / 2f);
        return matrix;
    }

    private void updateMatrix() {
        if (mGroup != null && getWidth() > 0 && getHeight() > 0) {
            mGroup.setViewMatrix(fitMatrix(mGroup.getSize(), getWidth(), getHeight()));
        }
    }

    private float scale() {
        float[] v = new float[9];
        mGroup.getViewMatrix().getValues(v);
        return v[Matrix.MSCALE_X];
    }

    private PointF toGroup(float x, float y) {
        Matrix inverse = new Matrix();
        mGroup.getViewMatrix().invert(inverse);
        float[] p = {x, y};
        inverse.mapPoints(p);
        return new PointF(p[0], p[1]);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mGroup == null) {
            return;
        }
        Size size = mGroup.getSize();
        canvas.save();
        canvas.concat(mGroup.getViewMatrix());
        canvas.clipRect(0, 0, size.getWidth(), size.getHeight());
        canvas.drawColor(Color.WHITE);
        mGroup.draw(canvas, true);
        if (mAnimator != null && mAnimator.isRunning()) {
            mGroup.drawAnim(canvas, mAnimPaint);
        }
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mGroup == null) {
            return false;
        }
        if (event.getPointerCount() > 1) {
            PointF mid = toGroup((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
            mMidX = mid.x;
            mMidY = mid.y;
            mScaleDetector.onTouchEvent(event);
        }
        mGestureDetector.onTouchEvent(event);
        mRotationDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            mGroup.allFingerUp();
        }
        return true;
    }

    /**
     * Flashes the assets' edit frames to show the editable areas.
     */
    public void startAnim() {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mAnimator = ValueAnimator.ofInt(0, 255, 0, 255, 0);
        mAnimator.setDuration(1500);
        mAnimator.addUpdateListener(a -> {
            mAnimPaint.setAlpha((int) a.getAnimatedValue());
            invalidate();
        });
        mAnimator.start();
    }

    /**
     * Scales down to within maxWidth x maxHeight (keeping the aspect ratio); returned as is when not larger already.
     */
    public static Bitmap getNewBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        if (scale >= 1) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)), Math.max(1, (int) (bitmap.getHeight() * scale)), true);
    }

    public BitmapInfo saveBitmap(int maxWidth, int maxHeight) {
        return saveGroupBitmap(getContext(), mGroup, maxWidth, maxHeight);
    }

    /**
     * Draws the group at its own size (without edit frames), scales it down and writes it to the cache directory on the
     * disk thread; the file at the returned path may appear only later.
     */
    public static BitmapInfo saveGroupBitmap(Context context, GroupModel group, int maxWidth, int maxHeight) {
        Size size = group.getSize();
        Bitmap bitmap = Bitmap.createBitmap(size.getWidth(), size.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        group.draw(canvas, false);
        Bitmap newBitmap = getNewBitmap(bitmap, maxWidth, maxHeight);
        String path = context.getExternalFilesDir("cache").getPath() + "/" + System.currentTimeMillis() + ".jpg";
        AppExecutors.getInstance().diskIO().execute(() -> {
            try (FileOutputStream out = new FileOutputStream(new File(path))) {
                newBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        return new BitmapInfo(newBitmap, path);
    }
}
