/*
 * Draws a shrunken, centered preview of a clip group and can export it as a bitmap. setGroup
 * stores the group, hands this view to it and to nested template group models, and requests
 * layout. onMeasure takes the size the parent offers and builds a uniform scale-and-center matrix
 * from the group's size. onDraw applies that matrix before the group draws itself. saveBitmap
 * renders the view on the calling thread and writes the scaled copy to disk in the background.
 */
package com.pelreno.app.clipedit.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.pelreno.app.clipedit.model.ClipGroupModel;
import com.pelreno.app.clipedit.model.ClipTrackModel;
import com.pelreno.app.clipedit.model.TemplateTrackModel;
import com.pelreno.app.clipedit.model.TextStickerTrackModel;
import com.pelreno.app.standardtemplate.util.Size;
import com.pelreno.app.standardtemplate.widget.TemplateView;
import com.pelreno.app.utils.AppExecutors;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ClipGroupThumbView extends View {
    private ClipGroupModel mGroup;
    private float mOverallScale;
    /**
     * Null until the first onMeasure with a group set; onDraw depends on that pass having run.
     */
    private Matrix matrix;

    public ClipGroupThumbView(Context context) {
        this(context, null);
    }

    public ClipGroupThumbView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClipGroupThumbView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setGroup(ClipGroupModel group) {
        this.mGroup = group;
        group.setThumbTarget(this);
        // Only text-sticker and template tracks carry a nested template group model, so every
        // other track kind is skipped.
        for (ClipTrackModel asset : group.getAssets()) {
            if (asset instanceof TextStickerTrackModel) {
                ((TextStickerTrackModel) asset).getTemplateGroupModel().setThumbTarget(this);
            } else if (asset instanceof TemplateTrackModel) {
                ((TemplateTrackModel) asset).getTemplateGroupModel().setThumbTarget(this);
            }
        }
        // The fit matrix is built in onMeasure, so a new group asks for a new measure pass.
        requestLayout();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mGroup != null) {
            canvas.save();
            // setMatrix replaces the canvas's current matrix instead of concatenating with it, so
            // the group draws in its own units mapped only by the fit matrix.
            canvas.setMatrix(matrix);
            mGroup.drawThumb(canvas);
            canvas.restore();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mGroup != null) {
            int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
            int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
            Size size = mGroup.getSize();
            matrix = new Matrix();

            // Cross-multiplied aspect test: true when the group is relatively wider than the view,
            // so width limits the scale and the spare height is split above and below. Example: a
            // 1080x1920 group in 540x540 compares 1,036,800 with 583,200, so the else branch
            // scales by 540/1920 = 0.28125 and shifts x by (540 - 303.75)/2 = 118.125.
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
            setMeasuredDimension(0, 0);
        }
    }

    public TemplateView.BitmapInfo saveBitmap(int maxWidth, int maxHeight) {
        invalidate();
        //创建缓存路径
        String path = getContext().getExternalFilesDir("cache").getPath() + "/" + System.currentTimeMillis() + ".jpg";

        //缓存
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        draw(canvas);

        Bitmap newBitmap = TemplateView.getNewBitmap(bitmap, maxWidth, maxHeight);
        invalidate();

        File f = new File(path);

        if (f.exists()) {
            f.delete();
        }

        // The file is written on the disk-IO executor, so the returned path may not exist yet when
        // this method returns. Write errors are only printed, and the bitmap is returned either
        // way.
        AppExecutors.getInstance().diskIO().execute(() -> {
            try {
                FileOutputStream out = new FileOutputStream(f);
                newBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                out.flush();
                out.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        });

        return new TemplateView.BitmapInfo(newBitmap, path);
    }
}
