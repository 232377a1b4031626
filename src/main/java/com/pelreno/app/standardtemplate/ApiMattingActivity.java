/*
 * Previews an image, lets the user request a server-side cutout of it, and reports the decision
 * back to the caller. onCreate shows a cutout at once when one is passed in. Otherwise a tap on
 * the matting button runs processMatting on the network executor, which scales and uploads the
 * image, calls the matting endpoint and downloads the result into the external cache as
 * mattingPath. The text of tvMatting doubles as state: it decides what a tap on it does and sets
 * the ifUseApiMatting flag returned on submit, while tvOriginal switches between the two images.
 */
package com.pelreno.app.standardtemplate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.pelreno.app.standardtemplate.widget.NetworkDisconnectView;
import com.pelreno.app.utils.AiProcessUtil;
import com.pelreno.app.utils.AliYunUtil;
import com.pelreno.app.utils.AppExecutors;
import com.pelreno.app.utils.FileUtils;
import com.pelreno.app.utils.OkHttpPool;
import com.pelreno.app.utils.ToastUtil;
import com.pelreno.app.utils.UploadToken;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

public class ApiMattingActivity extends BaseActivity {

    private String imagePath;
    /**
     * Local cutout path; empty until the caller passes one in or processMatting writes it on the
     * worker thread, after which later taps reuse it instead of calling the server again.
     */
    private String mattingPath;
    private ImageView iv;
    private TextView tvMatting;
    private TextView tvOriginal;
    private NetworkDisconnectView networkDisconnectView;

    /**
     * Opens for a result; an empty mattingPath starts without a cutout. On submit the result holds
     * ifUseApiMatting and, when a cutout exists, mattingPath.
     */
    public static void start(Activity activity,String imagePath, String mattingPath,int requestCode) {
        Intent intent = new Intent(activity, ApiMattingActivity.class);
        intent.putExtra("imagePath", imagePath);
        intent.putExtra("mattingPath", mattingPath);
        activity.startActivityForResult(intent,requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_api_matting);

        imagePath = getIntent().getStringExtra("imagePath");
        mattingPath = getIntent().getStringExtra("mattingPath");

        initView();
        initListener();

        // A passed-in cutout puts the screen straight into the applied state and enables the
        // original/cutout toggle.
        if (!TextUtils.isEmpty(mattingPath)) {
            Glide.with(App.getInstance()).load(mattingPath).into(iv);
            successUI(true);
        } else {
            Glide.with(App.getInstance()).load(imagePath).into(iv);
        }
    }

    private void initView() {
        iv=findViewById(R.id.iv);
        tvMatting=findViewById(R.id.tv_matting);
        tvOriginal=findViewById(R.id.tv_original);
        networkDisconnectView=findViewById(R.id.network_view);
    }

    private void initListener() {
        findViewById(R.id.iv_close).setOnClickListener(this::onClick);
        findViewById(R.id.iv_submit).setOnClickListener(this::onClick);
        tvOriginal.setOnClickListener(this::onClick);
        tvMatting.setOnClickListener(this::onClick);
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_close:
                ToastUtil.showShortToastCenter("已取消抠图");
                finish();
                break;
            case R.id.iv_submit:
                Intent intent = new Intent();

                if (!TextUtils.isEmpty(mattingPath)) {
                    intent.putExtra("mattingPath", mattingPath);
                }
                // True only while the label reads "还原", meaning the cutout is applied; after a
                // restore mattingPath is still returned, so callers must go by this flag.
                intent.putExtra("ifUseApiMatting", "还原".contentEquals(tvMatting.getText()));

                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.tv_matting:
                // While the cutout is applied, revert to the original and disable the toggle.
                // Otherwise reapply a cached cutout, and call the server only when none exists.
                if ("还原".contentEquals(tvMatting.getText())) {
                    ToastUtil.showShortToastCenter("已取消抠图");
                    Glide.with(App.getInstance()).load(imagePath).into(iv);
                    tvMatting.setText("自动抠图");
                    enableOriginalTextView(false);
                } else {
                    if (TextUtils.isEmpty(mattingPath)) {
                        showProgressBar(true);
                        processMatting();
                    } else {
                        Glide.with(App.getInstance()).load(mattingPath).into(iv);
                        tvMatting.setText("还原");
                        enableOriginalTextView(true);
                    }
                }
                break;
            case R.id.tv_original:
                // Enabled only once a cutout exists; the label names the image that is not on
                // screen, so each tap swaps both the image and the label.
                if ("查看原图".contentEquals(tvOriginal.getText())) {
                    Glide.with(App.getInstance()).load(imagePath).into(iv);
                    tvOriginal.setText("查看抠图");
                } else {
                    Glide.with(App.getInstance()).load(mattingPath).into(iv);
                    tvOriginal.setText("查看原图");
                }
                break;
        }
    }

    /**
     * Disabling also resets the label to "查看原图", which matches the cutout that successUI and the
     * reapply branch load when they enable it again.
     */
    private void enableOriginalTextView(boolean enable) {
        if (enable) {
            tvOriginal.setEnabled(true);
            tvOriginal.setTextColor(getColor(R.color.black));
            tvOriginal.setBackgroundResource(R.drawable.bg_gray_outline);
        } else {
            tvOriginal.setTextColor(getColor(R.color.text_gray));
            tvOriginal.setBackgroundResource(R.drawable.bg_corner_light_gray_2);
            tvOriginal.setEnabled(false);
            tvOriginal.setText("查看原图");
        }
    }


    /**
     * Order matters: the upload token comes from the scaled file, and its file_names later names
     * the downloaded cutout. Any exception resets the button and shows the disconnect view, whose
     * retry listener runs this method again. Server errors and empty replies reset the button
     * without showing that view.
     */
    private void processMatting() {
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                String compressPath=AiProcessUtil.scaleBitmapForFaceDetect(imagePath);

                UploadToken token= AliYunUtil.getInstance().getUploadToken(compressPath,App.getInstance().getToken());

                runOnUiThread(()->{
                    // Once the token request has succeeded, hides any disconnect view left by an
                    // earlier failure.
                    networkDisconnectView.show(false);
                });

                String url=AliYunUtil.getInstance().uploadFile(token,compressPath);

                JSONObject json = new JSONObject();
                json.put("image", url);
                json.put("token", App.getInstance().getToken());

                Map<String, String> header = OkHttpPool.getHeader("/workbench/product/matting", json);
                String response = OkHttpPool.request(json.toString(), header);
                if (!TextUtils.isEmpty(response)) {
                    JSONObject jsonObject = new JSONObject(response);
                    int errno = jsonObject.optInt("errno", -1);
                    if (errno == 0) {
                        JSONObject data = jsonObject.optJSONObject("data");
                        String imageUrl = data.optString("image");


                        File cacheFile = App.getInstance().getApplicationContext().getExternalCacheDir();
                        String parent = cacheFile.getPath();
                        // The returned image value gets an "http:" prefix and is saved as
                        // file_names plus the scaled file's extension; the field is written here,
                        // off the UI thread, before successUI reads it.
                        mattingPath =OkHttpPool.download("http:"+imageUrl,parent,token.file_names+ FileUtils.getExtension(compressPath));

                        successUI(true);

                    } else {
                        ToastUtil.showShortToastCenter("抠图失败：" + jsonObject.optString("errormsg", "请求失败，请重试。"));
                        successUI(false);
                    }
                } else {
                    successUI(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
                successUI(false);
                runOnUiThread(()->{
                    networkDisconnectView.show(true);
                    networkDisconnectView.setRetryListener(v->{
                        processMatting();
                    });
                });
            }
        });
    }

    /**
     * Posts the button and image update to the UI thread: success marks the cutout applied and
     * shows mattingPath, while failure restores the idle "自动抠图" label. Both paths hide the
     * progress view.
     */
    private void successUI(boolean result) {
        runOnUiThread(() -> {
            if (result) {
                tvMatting.setText("还原");
                tvMatting.setEnabled(true);
                tvMatting.setTextColor(getColor(R.color.white));
                tvMatting.setBackgroundResource(R.drawable.bg_corner_red_2);

                enableOriginalTextView(true);

                Glide.with(App.getInstance()).load(mattingPath).into(iv);
            } else {
                tvMatting.setText("自动抠图");
                tvMatting.setTextColor(getColor(R.color.white));
                tvMatting.setBackgroundResource(R.drawable.bg_corner_red_2);
                tvMatting.setEnabled(true);
            }

        });

        // Runs outside the posted block; showProgressBar posts its own work, which runs at once on
        // the UI thread and, when called from the worker, queues after the update above.
        showProgressBar(false);
    }

    /**
     * Callable from any thread because all view work is posted. Starting spins the progress image
     * and locks both buttons; stopping only hides the view and leaves the button state to
     * successUI.
     */
    public void showProgressBar(boolean isStart) {
        runOnUiThread(() -> {
            findViewById(R.id.progress_view).setVisibility(isStart ? View.VISIBLE : View.GONE);
            if (isStart) {
                Animation anim;
                anim = AnimationUtils.loadAnimation(this, R.anim.progress_anim);
                LinearInterpolator lin = new LinearInterpolator();
                anim.setInterpolator(lin);
                findViewById(R.id.progress_iv).startAnimation(anim);

                tvMatting.setText("抠图中...");
                tvMatting.setTextColor(getColor(R.color.text_gray));
                tvMatting.setBackgroundResource(R.drawable.bg_corner_light_gray_2);
                tvMatting.setEnabled(false);
                tvOriginal.setEnabled(false);
            }
        });
    }
}
