/*
 * Overlay shown during an export: a preview of the item being exported plus either a square
 * progress view or an animated spinner with a tip. setUpExportView shows the square mode and
 * setUpExportView2 the spinner mode; hideProgressBar switches from the spinner to the square mode.
 * setCurrentProgress feeds the square view. renderFailedUi swaps in a failure panel whose buttons
 * restore the normal controls and then either retry or close the overlay.
 */
package com.pelreno.app.standardtemplate.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelreno.app.R;
import com.pelreno.app.utils.BitmapUtil;
import com.pelreno.app.utils.FileUtils;

import java.io.File;

public class ExportView extends FrameLayout {

    private SquareProcessView squareProcessView;
    private ImageView export_iv;
    private Activity mActivity;

    public ExportView(@NonNull Context context) {
        this(context, null);
    }

    public ExportView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public ExportView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The context must be an Activity or this cast throws; it is kept for loading the spinner
        // animation.
        mActivity = (Activity) context;
        LayoutInflater.from(context).inflate(R.layout.export_view, this, true);
        squareProcessView = findViewById(R.id.progress);
        export_iv =  findViewById(R.id.export_iv);
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        // Cancel only hides the overlay; nothing else is signaled from here.
        findViewById(R.id.tv_cancel).setOnClickListener(v-> setVisibility(GONE));
    }

    public void setCurrentProgress(float v) {
        squareProcessView.setCurrentProgress(v);
    }

    /**
     * Resets progress to 0 and hides any failure panel before showing. A non-null bitmap wins over
     * the path. With a path, images load by file URI and videos use a frame from BitmapUtil. A
     * null bitmap with an empty path leaves the previous image in place.
     */
    public void setUpExportView(Bitmap img_Bg, String editPath) {
        findViewById(R.id.fl_fail).setVisibility(GONE);
        findViewById(R.id.ll_fail_btn).setVisibility(GONE);
        setCurrentProgress(0f);
        setVisibility(VISIBLE);
        if (img_Bg != null) {
            export_iv.setImageBitmap(img_Bg);
        } else {
            if (!TextUtils.isEmpty(editPath)) {
                if (!FileUtils.ifVideo(editPath)) {
                    export_iv.setImageURI(Uri.fromFile(new File(editPath)));
                } else {
                    export_iv.setImageBitmap(BitmapUtil.getBitmapFrameAt(editPath,-1));
                }
            }
        }

        findViewById(R.id.tv_tips).setVisibility(GONE);
        showProgressBar(false);
        squareProcessView.setVisibility(VISIBLE);
    }

    /**
     * Listeners are re-attached on each call, so only the latest retryTask runs. The failure area
     * and retry both restore the title and cancel views, hide the panel and run the task. Close
     * restores them and hides the whole overlay.
     */
    public void renderFailedUi(Runnable retryTask) {
        squareProcessView.setVisibility(GONE);
        findViewById(R.id.tv_export_1).setVisibility(GONE);
        findViewById(R.id.tv_cancel).setVisibility(GONE);
        findViewById(R.id.fl_fail).setVisibility(VISIBLE);
        findViewById(R.id.ll_fail_btn).setVisibility(VISIBLE);

        findViewById(R.id.fl_fail).setOnClickListener(v -> {
            findViewById(R.id.tv_export_1).setVisibility(VISIBLE);
            findViewById(R.id.tv_cancel).setVisibility(VISIBLE);
            findViewById(R.id.fl_fail).setVisibility(GONE);
            findViewById(R.id.ll_fail_btn).setVisibility(GONE);
            retryTask.run();
        });
        findViewById(R.id.tv_fail_retry).setOnClickListener(v -> {
            findViewById(R.id.tv_export_1).setVisibility(VISIBLE);
            findViewById(R.id.tv_cancel).setVisibility(VISIBLE);
            findViewById(R.id.fl_fail).setVisibility(GONE);
            findViewById(R.id.ll_fail_btn).setVisibility(GONE);
            retryTask.run();
        });
        findViewById(R.id.tv_fail_close).setOnClickListener(v -> {
            findViewById(R.id.tv_export_1).setVisibility(VISIBLE);
            findViewById(R.id.tv_cancel).setVisibility(VISIBLE);
            findViewById(R.id.fl_fail).setVisibility(GONE);
            findViewById(R.id.ll_fail_btn).setVisibility(GONE);
            setVisibility(GONE);
        });
    }

    /**
     * Same reset and preview steps as setUpExportView, but it shows the tip and the spinner and
     * hides the square progress and its title.
     */
    public void setUpExportView2(Bitmap img_Bg, String editPath) {
        findViewById(R.id.fl_fail).setVisibility(GONE);
        findViewById(R.id.ll_fail_btn).setVisibility(GONE);
        setCurrentProgress(0f);
        setVisibility(VISIBLE);
        if (img_Bg != null) {
            export_iv.setImageBitmap(img_Bg);
        } else {
            if (!TextUtils.isEmpty(editPath)) {
                if (!FileUtils.ifVideo(editPath)) {
                    export_iv.setImageURI(Uri.fromFile(new File(editPath)));
                } else {
                    export_iv.setImageBitmap(BitmapUtil.getBitmapFrameAt(editPath, -1));
                }
            }
        }

        findViewById(R.id.tv_tips).setVisibility(VISIBLE);
        showProgressBar(true);
        squareProcessView.setVisibility(GONE);
        findViewById(R.id.tv_export_1).setVisibility(GONE);
    }

    /**
     * Ends spinner mode: hides the tip and the spinner, then shows the square progress and its
     * title again.
     */
    public void hideProgressBar() {
        findViewById(R.id.tv_tips).setVisibility(GONE);
        showProgressBar(false);
        squareProcessView.setVisibility(VISIBLE);
        findViewById(R.id.tv_export_1).setVisibility(VISIBLE);
    }

    /**
     * The animation is loaded again on each show, and the linear interpolator keeps its rate
     * constant. Hiding clears the animation before the view goes GONE.
     */
    public void showProgressBar(boolean isShow) {
        if (isShow) {
            Animation circle_anim = AnimationUtils.loadAnimation(mActivity, R.anim.progress_anim);
            LinearInterpolator interpolator = new LinearInterpolator();
            circle_anim.setInterpolator(interpolator);
            findViewById(R.id.progress_iv).startAnimation(circle_anim);
        } else {
            findViewById(R.id.progress_iv).clearAnimation();
        }
        findViewById(R.id.progress_iv).setVisibility(isShow ? VISIBLE : View.GONE);
    }
}
