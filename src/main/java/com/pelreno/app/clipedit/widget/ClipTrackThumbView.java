/*
 * Draws one clip track as a fitted, centered thumbnail. setTrack stores the track and requests
 * layout. onMeasure takes the full size offered and builds a uniform scale-and-translate matrix
 * from the track's use size. onDraw applies that matrix before the track draws itself.
 */
package com.pelreno.app.clipedit.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.pelreno.app.clipedit.model.ClipTrackModel;
import com.pelreno.app.standardtemplate.util.Size;

public class ClipTrackThumbView extends View {
    private ClipTrackModel mTrack;
    private float mOverallScale;
    /**
     * Built only in onMeasure when a track is set; onDraw needs it, so a layout pass must follow
     * setTrack.
     */
    private Matrix matrix;

    public ClipTrackThumbView(Context context) {
        this(context, null);
    }

    public ClipTrackThumbView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClipTrackThumbView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    public void setTrack(ClipTrackModel track) {
        this.mTrack = track;
        // The fit matrix is rebuilt in onMeasure, so a new track asks for a new measure pass.
        requestLayout();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mTrack != null) {
            canvas.save();
            canvas.setMatrix(matrix);
            mTrack.drawThumbView(canvas);
            canvas.restore();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mTrack != null) {
            int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
            int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
            Size size = mTrack.getUseSize();
            matrix = new Matrix();

            // Fits the width when the track is relatively wider than the view, otherwise the
            // height, and centers along the spare axis. Example: a 1920x1080 track in 400x400
            // compares 432,000 < 768,000, so the scale is 400/1920 ≈ 0.208 and y shifts by (400 -
            // 225)/2 = 87.5.
            if (size.getHeight() * parentWidth < size.getWidth() * parentHeight) {
                mOverallScale = (float) parentWidth / size.getWidth();
                matrix.postScale(mOverallScale, mOverallScale);
                matrix.postTranslate(0, (parentHeight - mOverallScale * size.getHeight()) / 2);
            } else {
                mOverallScale = (float) parentHeight / size.getHeight();
                matrix.postScale(mOverallScale, mOverallScale);
                matrix.postTranslate((parentWidth - mOverallScale * size.getWidth()) / 2, 0);
            }
            setMeasuredDimension(parentWidth, parentHeight);
        } else {
            // Without a track the view takes no space.
            setMeasuredDimension(0, 0);
        }
    }
}
