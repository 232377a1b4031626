/*
 * Shows a source bitmap next to its portrait-matted version, lets the user switch between them or
 * run matting on demand, and returns whether the matted image was chosen. Both bitmaps are shared
 * through the App singleton, and the only input from the launcher is the "ifMatting" extra set by
 * start. Button state lives in the label text: tvMatting reads "还原" while the matted image is
 * applied, and submit turns exactly that into the result. Matting runs on a worker thread, and
 * successUI and showProgressBar route their view changes through runOnUiThread.
 */
package com.pelreno.app.standardtemplate;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelreno.app.App;
import com.pelreno.app.Base.BaseActivity;
import com.pelreno.app.R;
import com.pelreno.app.utils.ToastUtil;
import com.quaveren.sxvideoengine.SXVideo;

public class MattingActivity extends BaseActivity {


    private Bitmap oriBitmap;
    private Bitmap mattingBitmap;
    private boolean ifMatting;
    private ImageView iv;
    private TextView tvMatting;
    private TextView tvOriginal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_matting);
        // Both bitmaps are read from App, not from the intent. A null mattingBitmap is what
        // onClick treats as "not matted yet".
        oriBitmap = App.getInstance().getOriBitmap();
        mattingBitmap = App.getInstance().getMattingBitmap();
        ifMatting = getIntent().getBooleanExtra("ifMatting", false);
        initView();
        initListener();
        // When launched with ifMatting true, the matted image is shown and the buttons go straight
        // to the applied state; successUI also hides the progress view.
        if (ifMatting) {
            Glide.with(App.getInstance()).load(mattingBitmap).into(iv);
            successUI(true);
        } else {
            Glide.with(App.getInstance()).load(oriBitmap).into(iv);
        }
    }

    public static void start(Activity context, boolean ifMatting, int requestCode) {
        Intent intent = new Intent(context, MattingActivity.class);
        intent.putExtra("ifMatting", ifMatting);
        context.startActivityForResult(intent, requestCode);
    }

    private void initView() {
        iv = findViewById(R.id.iv);
        tvMatting = findViewById(R.id.tv_matting);
        tvOriginal = findViewById(R.id.tv_original);
    }

    private void initListener() {
        findViewById(R.id.iv_close).setOnClickListener(this::onClick);
        findViewById(R.id.iv_submit).setOnClickListener(this::onClick);
        tvOriginal.setOnClickListener(this::onClick);
        tvMatting.setOnClickListener(this::onClick);
    }

    /**
     * Handles the four views wired in initListener. Closing finishes without setting a result.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_close:
                ToastUtil.showShortToastCenter("已取消抠像");
                finish();
                break;
            case R.id.iv_submit:
                Intent intent = new Intent();
                // The result is taken from the label, not a field: the extra is true only when
                // tvMatting reads "还原", meaning the matted image is applied.
                intent.putExtra("ifMatting", "还原".contentEquals(tvMatting.getText()));
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.tv_original:
                // This only toggles the preview between the two bitmaps; it never changes what
                // submit returns.
                if ("查看原像".contentEquals(tvOriginal.getText())) {
                    Glide.with(App.getInstance()).load(oriBitmap).into(iv);
                    tvOriginal.setText("查看抠像");
                } else {
                    Glide.with(App.getInstance()).load(mattingBitmap).into(iv);
                    tvOriginal.setText("查看原像");
                }
                break;
            case R.id.tv_matting:
                // Three cases: already applied, so revert to the original and disable the preview
                // toggle; nothing matted yet, so show progress and matte on a worker thread; a
                // cached result exists, so reapply it without recomputing.
                if ("还原".contentEquals(tvMatting.getText())) {
                    ToastUtil.showShortToastCenter("已取消抠像");
                    Glide.with(App.getInstance()).load(oriBitmap).into(iv);
                    tvMatting.setText("自动抠像");
                    enableOriginalTextView(false);
                } else if (mattingBitmap == null) {
                    showProgressBar(true);
                    new Thread(this::processMatting).start();
                } else {
                    Glide.with(App.getInstance()).load(mattingBitmap).into(iv);
                    tvMatting.setText("还原");
                    enableOriginalTextView(true);
                }
                break;
        }
    }

    /**
     * Disabling also resets the label to "查看原像", so that the next enable starts in the state where
     * a tap shows the original.
     */
    private void enableOriginalTextView(boolean enabled) {
        if (enabled) {
            tvOriginal.setEnabled(true);
            tvOriginal.setTextColor(getColor(R.color.black));
            tvOriginal.setBackgroundResource(R.drawable.bg_gray_outline);
        } else {
            tvOriginal.setTextColor(getColor(R.color.text_gray));
            tvOriginal.setBackgroundResource(R.drawable.bg_corner_light_gray_2);
            tvOriginal.setEnabled(false);
            tvOriginal.setText("查看原像");
        }
    }

    private void processMatting() {
        // Matting is given a mutable ARGB_8888 copy, not the source bitmap itself. It runs on the
        // calling thread, which is a background thread when reached from onClick.
        mattingBitmap = SXVideo.portraitMatting(oriBitmap.copy(Bitmap.Config.ARGB_8888, true));
        // successUI posts its view changes through runOnUiThread, which is why it can be called
        // here from the worker thread.
        successUI(true);
    }

    /**
     * With true, tvMatting enters the applied "还原" state and the matted bitmap is loaded. With
     * false, it shows "自动抠像" and is left disabled.
     */
    private void successUI(boolean success) {
        runOnUiThread(() -> {
            if (success) {
                tvMatting.setText("还原");
                tvMatting.setEnabled(true);
                tvMatting.setTextColor(getColor(R.color.white));
                tvMatting.setBackgroundResource(R.drawable.bg_corner_red_2);
                enableOriginalTextView(true);
                Glide.with(App.getInstance()).load(mattingBitmap).into(iv);
            } else {
                tvMatting.setText("自动抠像");
                tvMatting.setTextColor(getColor(R.color.white));
                tvMatting.setBackgroundResource(R.drawable.bg_corner_red_2);
                tvMatting.setEnabled(false);
            }
        });
        // This runs after the success runnable is posted, so the labels are set before the
        // progress view is hidden. With false it only hides that view and leaves the labels
        // untouched.
        showProgressBar(false);
    }

    /**
     * Showing progress also greys out and disables both text buttons, so no second matting can be
     * started while one is running.
     */
    public void showProgressBar(boolean show) {
        runOnUiThread(() -> {
            findViewById(R.id.progress_view).setVisibility(show ? View.VISIBLE : View.GONE);
            if (show) {
                Animation rotate = AnimationUtils.loadAnimation(this, R.anim.progress_anim);
                LinearInterpolator lin = new LinearInterpolator();
                rotate.setInterpolator(lin);
                findViewById(R.id.progress_iv).startAnimation(rotate);

                tvMatting.setText("抠像中...");
                tvMatting.setTextColor(getColor(R.color.text_gray));
                tvMatting.setBackgroundResource(R.drawable.bg_corner_light_gray_2);
                tvMatting.setEnabled(false);
                tvOriginal.setEnabled(false);
            }
        });
    }


}
