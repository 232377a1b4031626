/*
 * Drives a screen where the user picks how an uploaded video is split into several variants, then
 * runs the paid job end to end. A choice is made either by strength (radio group, stored in
 * strength) or by ticking feature labels (selected state of the views in textViews). Done runs
 * checkDialog, then getPayCount, a cost/balance dialog, createJob, getTaskStatus polling and
 * downloadVideo, which saves the files to DCIM/Camera. Network calls run on AppExecutors'
 * networkIO thread and post UI changes through runOnUiThread. asset_id, record_id and fission_id
 * are fields so showFailedDialog can restart whichever step failed.
 */
package com.pelreno.app.videofission;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.reflect.TypeToken;
import com.pelreno.app.App;
import com.pelreno.app.Base.BaseActivity;
import com.pelreno.app.R;
import com.pelreno.app.aicut.AiCutRenderActivity;
import com.pelreno.app.aicut.data.BaseModel;
import com.pelreno.app.homepage.PayActivity;
import com.pelreno.app.homepage.data.UserRights;
import com.pelreno.app.homepage.fragment.PayPackageFragment;
import com.pelreno.app.removesubtitle.data.CreateJobData;
import com.pelreno.app.removesubtitle.data.VideoFetcherNeedPointData;
import com.pelreno.app.utils.AppExecutors;
import com.pelreno.app.utils.FileUtils;
import com.pelreno.app.utils.OkHttpPool;
import com.pelreno.app.utils.ToastUtil;
import com.pelreno.app.widget.LoadingDialog;
import com.pelreno.app.widget.NormalDialog;
import com.pelreno.app.widget.PayDownloadDialog;
import com.pelreno.app.widget.ViewLoadingAnimation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoFissionStyleActivity extends BaseActivity {

    /**
     * Request code for PayActivity; onActivityResult checks for it and then reloads the cost
     * dialog.
     */
    public static final int REQUEST_AliPAY = 0x51;
    private ViewLoadingAnimation loadingAnimation;
    private static final  String STRENGTH = "strength";
    private static final  String NUMBER = "number";
    /**
     * -1 means no strength chosen yet; the radio group sets 0, 1 or 2 for light, medium and heavy.
     */
    private int strength = -1;
    /**
     * Sent to the server as fission_type and also selects how getPayCount builds the feature list;
     * starts as STRENGTH.
     */
    private String fissionType = STRENGTH;
    private PayDownloadDialog downloadDialog;
    private NormalDialog normalDialog;
    private LoadingDialog loadingDialog;
    private NormalDialog resultDialog;

    /**
     * Feature labels in a fixed order; a label's position plus one is the feature id that
     * getFissionFeatureList sends, so reordering this list changes the ids.
     */
    private List<TextView> textViews;

    private TextView tv_extract_frame, tv_lens_flip, tv_picture_transform, tv_add_effect, tv_add_transition, tv_subtitle_effect, tv_text_rewrite, tv_highlight_text_transform;

    /**
     * May arrive empty from the intent, in which case getPayCount fills it and keeps it for later
     * retries.
     */
    private String asset_id;
    /**
     * Set by createJob and possibly replaced by retry; getTaskStatus polls with whatever value it
     * holds.
     */
    private String record_id;

    /**
     * Set when polling sees status 2; downloadVideo and the type 5 retry read it.
     */
    private String fission_id;


    /**
     * Extras: "url" is the source video, "id" an existing asset id (may be null), "videoNumber"
     * how many variants to request; the result code is set in showSuccessDialog.
     */
    public static void start(Activity activity, String url, String assetId, int videoCount, int requestCode) {
        Intent intent = new Intent(activity, VideoFissionStyleActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("id", assetId);
        intent.putExtra("videoNumber", videoCount);
        activity.startActivityForResult(intent, requestCode);
    }

    private int videoNumber;


    /**
     * Views and listeners are wired before the extras are read; nothing in initView or
     * initListener reads videoNumber or asset_id, so the order is harmless.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_fission_style);
        initView();
        initListener();

        // Defaults to 0 when the extra is missing, which checkDialog treats as the smallest tier.
        videoNumber = getIntent().getIntExtra("videoNumber", 0);

        asset_id = getIntent().getStringExtra("id");

    }

    private void initListener() {
        findViewById(R.id.iv_back).setOnClickListener(this::onClick);
        findViewById(R.id.btn_by_feature).setOnClickListener(this::onClick);
        findViewById(R.id.btn_by_strength).setOnClickListener(this::onClick);
        findViewById(R.id.iv_close_tips).setOnClickListener(this::onClick);
        findViewById(R.id.iv_known).setOnClickListener(this::onClick);
        findViewById(R.id.tips).setOnClickListener(this::onClick);
        findViewById(R.id.tv_extract_frame).setOnClickListener(this::onClick);
        findViewById(R.id.tv_lens_flip).setOnClickListener(this::onClick);
        findViewById(R.id.tv_picture_transform).setOnClickListener(this::onClick);
        findViewById(R.id.tv_add_effect).setOnClickListener(this::onClick);
        findViewById(R.id.tv_add_transition).setOnClickListener(this::onClick);
        findViewById(R.id.tv_subtitle_effect).setOnClickListener(this::onClick);
        findViewById(R.id.tv_text_rewrite).setOnClickListener(this::onClick);
        findViewById(R.id.tv_highlight_text_transform).setOnClickListener(this::onClick);
        findViewById(R.id.tv_done).setOnClickListener(this::onClick);
        findViewById(R.id.tv_done_unselect).setOnClickListener(this::onClick);

        RadioGroup radioGroup = findViewById(R.id.radio_group);
        // Any radio choice hides the tv_done_unselect overlay, because a strength is then set; it
        // is never shown again from here.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.rb_light) {
                strength = 0;
            } else if (checkedId == R.id.rb_medium) {
                strength = 1;
            } else if (checkedId == R.id.rb_heavy) {
                strength = 2;
            }
            findViewById(R.id.tv_done_unselect).setVisibility(View.GONE);
        });
    }

    /**
     * Caches the feature labels and the overlay dialogs; textViews must be built before any click
     * handler or getFissionFeatureList runs.
     */
    private void initView() {
        tv_extract_frame = findViewById(R.id.tv_extract_frame);
        tv_lens_flip = findViewById(R.id.tv_lens_flip);
        tv_picture_transform = findViewById(R.id.tv_picture_transform);
        tv_add_effect = findViewById(R.id.tv_add_effect);
        tv_add_transition = findViewById(R.id.tv_add_transition);
        tv_subtitle_effect = findViewById(R.id.tv_subtitle_effect);
        tv_text_rewrite = findViewById(R.id.tv_text_rewrite);
        tv_highlight_text_transform = findViewById(R.id.tv_highlight_text_transform);
        textViews = new ArrayList<>();
        textViews.add(tv_extract_frame);
        textViews.add(tv_lens_flip);
        textViews.add(tv_picture_transform);
        textViews.add(tv_add_effect);
        textViews.add(tv_add_transition);
        textViews.add(tv_subtitle_effect);
        textViews.add(tv_text_rewrite);
        textViews.add(tv_highlight_text_transform);
        normalDialog = findViewById(R.id.view_tips);
        loadingDialog = findViewById(R.id.loading_view);
        resultDialog = findViewById(R.id.view_result_dialog);
        downloadDialog = findViewById(R.id.view_pay_download);
        loadingAnimation = findViewById(R.id.loading);
    }


    /**
     * 处理页面上的点击事件：切换裂变方式、选择裂变功能、提交裂变
     */
    @SuppressLint("NonConstantResourceId")
    public void onClick(View view) {
        // Mode switches also decide whether the tv_done_unselect overlay shows, so the user cannot
        // reach tv_done without a valid choice in the current mode; tapping the overlay only shows
        // a toast naming what is missing.
        switch (view.getId()) {
            case R.id.btn_by_feature:
                findViewById(R.id.btn_by_feature).setBackgroundResource(R.drawable.bg_video_select);
                findViewById(R.id.btn_by_strength).setBackgroundResource(R.drawable.bg_video_unselect);
                ((ImageView) findViewById(R.id.iv_by_feature)).setImageResource(R.drawable.icon_video_fission_by_feature_sel);
                ((ImageView) findViewById(R.id.iv_by_strength)).setImageResource(R.drawable.icon_video_fission_by_strength_nor);
                findViewById(R.id.view_by_feature).setVisibility(View.VISIBLE);
                findViewById(R.id.view_by_strength).setVisibility(View.GONE);

                // Re-evaluates the overlay from the labels' selected states, since selections
                // survive switching modes.
                checkTextView();

                fissionType = NUMBER;
                break;
            case R.id.btn_by_strength:
                findViewById(R.id.btn_by_strength).setBackgroundResource(R.drawable.bg_video_select);
                findViewById(R.id.btn_by_feature).setBackgroundResource(R.drawable.bg_video_unselect);
                ((ImageView) findViewById(R.id.iv_by_strength)).setImageResource(R.drawable.icon_video_fission_by_strength_sel);
                ((ImageView) findViewById(R.id.iv_by_feature)).setImageResource(R.drawable.icon_video_fission_by_feature_nor);
                findViewById(R.id.view_by_strength).setVisibility(View.VISIBLE);
                findViewById(R.id.view_by_feature).setVisibility(View.GONE);

                // Overlay shows again only while no strength has been picked, e.g. strength -1
                // gives VISIBLE, strength 1 gives GONE.
                findViewById(R.id.tv_done_unselect).setVisibility(strength == -1 ? View.VISIBLE : View.GONE);
                fissionType = STRENGTH;
                break;
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_close_tips:
            case R.id.iv_known:
                findViewById(R.id.view_billing_method).setVisibility(View.GONE);
                break;
            case R.id.tips:
                findViewById(R.id.view_billing_method).setVisibility(View.VISIBLE);
                break;
            case R.id.tv_extract_frame:
                setTextViewStatus(tv_extract_frame);
                break;
            case R.id.tv_lens_flip:
                setTextViewStatus(tv_lens_flip);
                break;
            case R.id.tv_picture_transform:
                setTextViewStatus(tv_picture_transform);
                break;
            case R.id.tv_add_effect:
                setTextViewStatus(tv_add_effect);
                break;
            case R.id.tv_add_transition:
                setTextViewStatus(tv_add_transition);
                break;
            case R.id.tv_subtitle_effect:
                setTextViewStatus(tv_subtitle_effect);
                break;
            case R.id.tv_text_rewrite:
                setTextViewStatus(tv_text_rewrite);
                break;
            case R.id.tv_highlight_text_transform:
                setTextViewStatus(tv_highlight_text_transform);
                break;
            case R.id.tv_done_unselect:
                if (TextUtils.equals(fissionType, NUMBER)) {
                    ToastUtil.showShortToastCenter("请选择裂变功能");
                } else {
                    ToastUtil.showShortToastCenter("请选择裂变强度");
                }
                break;
            case R.id.tv_done:
                // checkDialog may block submission and show a hint; only when it passes does the
                // cost query start.
                if (checkDialog()) {
                    getPayCount();
                }
                break;
        }
    }

    /**
     * Runs on the network thread; a missing record_id or any exception shows failure type 2, whose
     * retry calls createJob again with the same feature list.
     */
    public void createJob(JSONArray fissionFeatureList) {
        loadingAnimation.showLoadingView(true);
        AppExecutors.getInstance().networkIO().execute(() -> {
            String service = "/veasset/video-fission/create-job";
            String response;
            try {

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("token", App.getInstance().getToken());
                jsonObject.put("fission_number", videoNumber);
                jsonObject.put("fission_type", fissionType);
                jsonObject.put("user_asset_id", asset_id);
                jsonObject.put("origin", "0");
                // The feature ids from getPayCount, e.g. [1,2,3] for light strength or the
                // positions of ticked labels.
                jsonObject.put("fission_optional", fissionFeatureList);
                response = OkHttpPool.request(jsonObject.toString(), OkHttpPool.getHeader(service, jsonObject));
                BaseModel<CreateJobData> fission = OkHttpPool.GSON_INSTANCE.fromJson(response, new TypeToken<BaseModel<CreateJobData>>() {
                }.getType());
                // A job counts as created only with errno 0 and a non-empty record_id; polling
                // then starts on this same background thread.
                if (fission.errno == 0 && fission.data != null && !TextUtils.isEmpty(fission.data.record_id)) {
                    record_id = fission.data.record_id;
                } else {
                    showFailedDialog(2, fissionFeatureList);
                    return;
                }
                getTaskStatus();
            } catch (Exception e) {
                showFailedDialog(2, fissionFeatureList);
                e.printStackTrace();
            }
        });
    }


    /**
     * 轮询裂变任务状态，完成后下载裂变视频
     */
    private void getTaskStatus() {
        // Called on a background thread, never on the UI thread, since it blocks in a loop: it
        // asks for status every 300 ms until the server reports 2 (done) or 5 (failed), or a
        // request fails.
        String service = "/veasset/video-fission/get-task-status";
        String response;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("token", App.getInstance().getToken());
            // The request body is built once, so a record_id changed during polling is not picked
            // up.
            jsonObject.put("record_id", record_id);
            while (true) {
                response = OkHttpPool.request(jsonObject.toString(), OkHttpPool.getHeader(service, jsonObject));
                BaseModel<CreateJobData> status = OkHttpPool.GSON_INSTANCE.fromJson(response, new TypeToken<BaseModel<CreateJobData>>() {
                }.getType());
                if (status.errno == 0) {
                    if (status.data != null) {
                        // Status 5 maps to failure type 3, whose retry button calls retry() rather
                        // than polling again.
                        if (status.data.video_fission_status == 5) {
                            showFailedDialog(3, null);
                            return;
                        } else {
                            // Progress title, e.g. "正在裂变（2/5）" when 2 of 5 variants are finished;
                            // any other status just waits 300 ms and polls again.
                            runOnUiThread(() -> loadingAnimation.setTitle("正在裂变（" + status.data.fission_successful + "/" + status.data.fission_number + "）"));

                            if (status.data.video_fission_status == 2) {
                                //成功
                                fission_id = status.data.fission_id;
                                break;
                            } else {
                                try {
                                    Thread.sleep(300);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                    } else {
                        // A missing data object or non-zero errno maps to type 4, which restarts
                        // this poll on the network thread.
                        showFailedDialog(4, null);
                        return;
                    }
                } else {
                    showFailedDialog(4, null);
                    return;
                }
            }
            // Reached only via the break on status 2, so fission_id is set here.
            downloadVideo(fission_id);
        } catch (Exception e) {
            e.printStackTrace();
            showFailedDialog(4, null);


        }
    }


    /**
     * 下载裂变视频并保存到系统相册，再显示完成页面
     * 1、下载视频
     * 2、拷贝到 DCIM/Camera 目录
     * 3、通知系统扫描该文件
     */
    private void downloadVideo(String fissionId) {
        // Runs on the same background thread as the poll that called it; download, copy or scan
        // errors, and a bad response, map to failure type 5.
        String service = "/veasset/video-fission/get-download-url";
        String response;

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("fission_id", fissionId);
            jsonObject.put("token", App.getInstance().getToken());
            response = OkHttpPool.request(jsonObject.toString(), OkHttpPool.getHeader(service, jsonObject));
            BaseModel<CreateJobData> urls = OkHttpPool.GSON_INSTANCE.fromJson(response, new TypeToken<BaseModel<CreateJobData>>() {
            }.getType());

            if (urls.errno == 0 && urls.data != null) {
                // Each entry in download_url is handled in turn; the loop does not catch per file,
                // so one failure stops the rest and shows the type 5 dialog.
                int size = urls.data.download_url.size();

                for (int i = 0; i < size; i++) {
                    // A per-iteration copy of the counter, because the lambda can capture only
                    // effectively final values; with 3 files the title runs 1/3, 2/3, 3/3.
                    int index = i +1;
                    runOnUiThread(() -> loadingAnimation.setTitle("正在下载视频（" + index + "/" + size + "）"));

                    String url = urls.data.download_url.get(i).url;
                    // Keeps only the last path part of the server name and ensures an .mp4 suffix,
                    // e.g. "out/clip" becomes "clip.mp4".
                    String name = new File(urls.data.download_url.get(i).name).getName();
                    if (!name.endsWith(".mp4")) {
                        name = name + ".mp4";
                    }
                    // Downloaded to the app's external cache first, then copied into the gallery
                    // folder.
                    String down = OkHttpPool.download(url, App.getInstance().getExternalCacheDir().getPath(), name);
                    String path = FileUtils.copyFile(down, getRealOutputPath(name));
                    // The media scanner broadcast lets the gallery list the copied file.
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri uri = Uri.fromFile(new File(path));
                    intent.setData(uri);
                    sendBroadcast(intent);
                }
                // Shown after every file is saved; it also hides both loading views.
                showSuccessDialog();

            } else {
                showFailedDialog(5, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            showFailedDialog(5, null);
        }

    }

    /**
     * The two buttons end the screen with different result codes, RESULT_OK or 100, so the caller
     * can tell "back to home" from "split again".
     */
    public void showSuccessDialog() {
        runOnUiThread(() -> {
            loadingAnimation.showLoadingView(false);
            loadingDialog.hide();
            resultDialog.setTitle("裂变完成");
            resultDialog.setLeftButtonVisible(true);
            resultDialog.setContent("视频已保存于系统相册");
            resultDialog.setContentGravity(Gravity.CENTER);
            resultDialog.setLeftButton("返回首页");
            resultDialog.setRightButton("再次裂变");
            resultDialog.setLeftButtonListener(v -> {
                setResult(RESULT_OK);
                finish();
            });
            resultDialog.setRightButtonListener(v -> {
                setResult(100);
                finish();
            });
            resultDialog.setVisibility(View.VISIBLE);
        });
    }

    private String getRealOutputPath(String filename) {
        // Makes sure DCIM/Camera under external storage exists before FileUtils.copyFile writes
        // into it; the return value is built as a string, not from this File.
        File file = new File(Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DCIM + File.separator + "Camera");
        if (!file.exists()) {
            file.mkdirs();
        }

        return Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DCIM + File.separator + "Camera/" + filename;
    }

    /**
     * 用当前 record_id 重试裂变任务，服务端返回新的 record_id 时替换
     */
    private void retry() {
        // Shows loading and, on the network thread, asks the server to rerun the task for
        // record_id; a non-empty new id replaces the old one before polling starts again.
        loadingAnimation.showLoadingView(true);
        AppExecutors.getInstance().networkIO().execute(() -> {
            String service = "/veasset/video-fission/retry";
            String response;
            try {
                JSONObject object = new JSONObject();
                object.put("token", App.getInstance().getToken());
                object.put("record_id", record_id);
                response = OkHttpPool.request(object.toString(), OkHttpPool.getHeader(service, object));
                BaseModel<CreateJobData> status = OkHttpPool.GSON_INSTANCE.fromJson(response, new TypeToken<BaseModel<CreateJobData>>() {
                }.getType());
                // Errno or missing data re-shows failure type 3, so repeated taps keep calling
                // retry.
                if (status.errno != 0 || status.data == null) {
                    showFailedDialog(3, null);
                    return;
                }

                if (!TextUtils.isEmpty(status.data.record_id)) {
                    record_id = status.data.record_id;
                }
                getTaskStatus();
            } catch (Exception e) {
                e.printStackTrace();
                showFailedDialog(3, null);
            }
        });
    }

    /**
     * Runs the checks that come before payment on the network thread: get an asset id, build the
     * feature list, then query the cost and the user's rights; a failure at any step shows type 1,
     * whose retry calls this method again.
     */
    private void getPayCount() {
        loadingDialog.show();
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                // With no asset id from the intent, one is requested from
                // AiCutRenderActivity.checkUploadFile for the intent's url and stored, so later
                // calls skip this step.
                if (TextUtils.isEmpty(asset_id)) {
                    asset_id = AiCutRenderActivity.checkUploadFile(getIntent().getStringExtra("url"), true);
                }

                if (TextUtils.isEmpty(asset_id)) {
                    showFailedDialog(1, null);
                    return;
                }
                JSONArray fissionFeatureList = new JSONArray();
                // Strength mode sends a fixed prefix of the feature ids: light 1–3, medium 1–6,
                // heavy 1–8; a strength of -1 leaves the array empty.
                if (TextUtils.equals(fissionType, STRENGTH)) {
                    if (strength == 0) {
                        for (int i = 1; i <= 3; i++) {
                            fissionFeatureList.put(i);
                        }
                    } else if (strength == 1) {
                        for (int i = 1; i <= 6; i++) {
                            fissionFeatureList.put(i);
                        }
                    } else if (strength == 2) {
                        for (int i = 1; i <= 8; i++) {
                            fissionFeatureList.put(i);
                        }
                    }
                } else {
                    getFissionFeatureList(fissionFeatureList);
                }

                // The same list, type and count are later passed to createJob through the confirm
                // button, so the cost shown matches the job submitted.
                BaseModel<VideoFetcherNeedPointData> data = VideoFetcherNeedPointData.getFissionPayCount(asset_id, fissionType, fissionFeatureList, videoNumber);
                if (!(data.errno == 0)) {
                    showFailedDialog(1, null);
                    return;
                }
                UserRights rights = UserRights.getRights();
                if (!(rights.errno == 0)) {
                    showFailedDialog(1, null);
                    return;
                }


                // All dialog setup happens on the UI thread; data and rights are captured from
                // this background run.
                runOnUiThread(() -> {
                    downloadDialog.setTitleAdditionalListener(v -> findViewById(R.id.view_billing_method).setVisibility(View.VISIBLE));
                    downloadDialog.setUserRights("（剩余" + data.data.remaining_point + "）");
                    downloadDialog.setSpendPoint(" " + data.data.cost_number + " ");
                    StringBuilder sb = new StringBuilder();
                    // Joins the server's text lines as bullets with newlines between them, with no
                    // newline after the last one, e.g. two lines give "• a\n• b".
                    for (int i = 0; i < data.data.text.size(); i++) {
                        sb.append("• ");
                        sb.append(data.data.text.get(i));
                        if (i < data.data.text.size() - 1) {
                            sb.append("\n");
                        }
                    }
                    downloadDialog.setContentText(sb.toString());
                    // Points are enough when remaining is at least the cost, e.g. 10 remaining and
                    // a cost of 10 gives the confirm layout.
                    if (data.data.remaining_point >= data.data.cost_number) {
                        //余额充足
                        downloadDialog.setTitle("确认下载");
                        downloadDialog.setCloseButtonVisible(false);
                        downloadDialog.setLeftButtonVisible(true);
                        downloadDialog.setLeftText("取消");
                        downloadDialog.setLeftButtonListener(v -> downloadDialog.setVisibility(View.GONE));
                        downloadDialog.setRightText("确定");
                        downloadDialog.setRightButtonVisible(true);
                        downloadDialog.setRightButtonListener(v -> {
                            downloadDialog.setVisibility(View.GONE);
                            createJob(fissionFeatureList);
                        });
                        downloadDialog.setCenterButtonVisible(false);
                    } else {
                        //余额不足
                        downloadDialog.setTitle("视频点不足");
                        downloadDialog.setCloseButtonVisible(true);
                        // vip_grade 2 gets a single centre button for buying a package; other
                        // grades get a package button plus an upgrade button that opens
                        // PayActivity.
                        if (rights.data.user_membership.vip_grade == 2) {
                            //会员
                            downloadDialog.setLeftButtonVisible(false);
                            downloadDialog.setRightButtonVisible(false);
                            downloadDialog.setCenterText("购买加量包");
                            downloadDialog.setCenterButtonVisible(true);
                            downloadDialog.setCenterButtonListener(v -> {
                                downloadDialog.setVisibility(View.GONE);
                                showPayPackageFragment();
                            });
                        } else {
                            //普通用户
                            downloadDialog.setLeftText("购买加量包");
                            downloadDialog.setLeftButtonVisible(true);
                            downloadDialog.setLeftButtonListener(v -> {
                                downloadDialog.setVisibility(View.GONE);
                                showPayPackageFragment();
                            });
                            downloadDialog.setRightText("升级会员");
                            downloadDialog.setRightButtonVisible(true);
                            // The upgrade result comes back through onActivityResult with
                            // REQUEST_AliPAY.
                            downloadDialog.setRightButtonListener(v -> PayActivity.start(this, REQUEST_AliPAY, 1));
                            downloadDialog.setCenterButtonVisible(false);
                        }
                    }

                    loadingDialog.hide();
                    downloadDialog.setVisibility(View.VISIBLE);

                });

            } catch (Exception e) {
                e.printStackTrace();
                showFailedDialog(1, null);

            }
        });
    }

    /**
     * Puts PayPackageFragment in fragment_container under the tag "pay_package", which
     * hideDetailFragment and onBackPressed depend on.
     */
    public void showPayPackageFragment() {
        runOnUiThread(() -> {
            PayPackageFragment fragment = PayPackageFragment.newInstance();
            findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container,
                            fragment,
                            "pay_package")
                    .commit();
            getSupportFragmentManager().beginTransaction().show(fragment);
        });
    }

    /**
     * commitNow removes the fragment at once, before the container is hidden; when no tagged
     * fragment exists only the container is hidden.
     */
    private void hideDetailFragment() {
        runOnUiThread(() -> {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment f = fm.findFragmentByTag("pay_package");
            if (f != null) {
                ft.remove(f);
                ft.commitNow();
            }
            findViewById(R.id.fragment_container).setVisibility(View.GONE);
        });
    }

    /**
     * Back closes the topmost overlay first, in this order: package fragment, cost dialog,
     * loading, hint dialog, result dialog; only with none visible does the screen close.
     */
    @Override
    public void onBackPressed() {
        if (findViewById(R.id.fragment_container).getVisibility() == View.VISIBLE) {
            hideDetailFragment();
        } else if (downloadDialog.getVisibility() == View.VISIBLE) {
            downloadDialog.setVisibility(View.GONE);
        } else if (loadingDialog.getVisibility() == View.VISIBLE) {
            loadingDialog.hide();
        } else if (normalDialog.getVisibility() == View.VISIBLE) {
            normalDialog.setVisibility(View.GONE);
        } else if (resultDialog.getVisibility() == View.VISIBLE) {
            resultDialog.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * @param type 1.计算所需视频点错误 2.提交任务错误 3.裂变任务失败或重试错误 4.获取任务状态错误 5.下载视频错误
     */
    private void showFailedDialog(int type, JSONArray fissionFeatureList) {
        // Each type binds its own retry action to the dialog button; fissionFeatureList is needed
        // only for type 2 and may be null for the rest.
        runOnUiThread(() -> {
            loadingDialog.hide();
            loadingAnimation.showLoadingView(false);
            resultDialog.setTitle("裂变失败");
            resultDialog.setContentGravity(Gravity.CENTER);
            resultDialog.setLeftButtonVisible(false);
            resultDialog.setContent("裂变过程中出现了一些异常");
            resultDialog.setRightButton("立即重试");
            resultDialog.setRightButtonListener(v -> {
                switch (type) {
                    case 1:
                        getPayCount();
                        break;
                    case 2:
                        createJob(fissionFeatureList);
                        break;
                    case 3:
                        retry();
                        break;
                    case 4:
                        // Types 4 and 5 re-enter blocking methods, so they are posted to the
                        // network thread instead of running inside the click handler.
                        loadingAnimation.showLoadingView(true);
                        AppExecutors.getInstance().networkIO().execute(this::getTaskStatus);
                        break;
                    case 5:
                        loadingAnimation.showLoadingView(true);
                        AppExecutors.getInstance().networkIO().execute(()-> downloadVideo(fission_id));
                        break;
                }
                resultDialog.setVisibility(View.GONE);
            });
            resultDialog.setVisibility(View.VISIBLE);
        });
    }


    /**
     * After a successful upgrade the cost dialog is hidden and the cost and balance are fetched
     * again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_AliPAY && resultCode == RESULT_OK) {
            downloadDialog.setVisibility(View.GONE);
            getPayCount();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 验证数据
     * 注意： NUMBER 按所选裂变功能裂变，视频数量越多，要求选择的功能越多
     * STRENGTH 按强度裂变，视频数量越多，要求的强度越高
     */
    private boolean checkDialog() {
        // Feature mode sets tiers by videoNumber: under 7 needs at least 1 feature, 7–13 at least
        // 4, 14 or more at least 7; e.g. 10 videos with 3 features shows the "4-6个 功能" hint.
        if (TextUtils.equals(fissionType, NUMBER)) {
            JSONArray array = new JSONArray();
            getFissionFeatureList(array);
            int checkedNumber = array.length();
            if (videoNumber < 7) {
                if (checkedNumber < 1) {
                    normalDialog.setRedText("1-3个 功能");
                    normalDialog.setVisibility(View.VISIBLE);
                    // The hint's left button still goes on to the cost query with the current
                    // selection, so the check warns rather than blocks.
                    normalDialog.setLeftButtonListener(v -> {
                        normalDialog.setVisibility(View.GONE);
                        getPayCount();
                    });
                    return false;
                }
            } else if (videoNumber < 14) {
                if (checkedNumber < 4) {
                    normalDialog.setRedText("4-6个 功能");
                    normalDialog.setVisibility(View.VISIBLE);
                    normalDialog.setLeftButtonListener(v -> {
                        normalDialog.setVisibility(View.GONE);
                        getPayCount();
                    });
                    return false;
                }
            } else {
                if (checkedNumber < 7) {
                    normalDialog.setRedText("7-8个 功能");
                    normalDialog.setVisibility(View.VISIBLE);

                    normalDialog.setLeftButtonListener(v -> {
                        normalDialog.setVisibility(View.GONE);
                        getPayCount();
                    });
                    return false;
                }
            }
        } else {
            // Strength mode needs heavy (2) above 13 videos and at least medium (1) for 7–13;
            // under 7 any strength passes, including -1.
            if (videoNumber > 13) {
                if (strength < 2) {
                    normalDialog.setRedText("强力裂变");
                    normalDialog.setVisibility(View.VISIBLE);
                    normalDialog.setLeftButtonListener(v -> {
                        normalDialog.setVisibility(View.GONE);
                        getPayCount();
                    });
                    return false;
                }
            } else if (videoNumber > 6) {
                if (strength < 1) {
                    normalDialog.setRedText("中度裂变");
                    normalDialog.setVisibility(View.VISIBLE);
                    normalDialog.setLeftButtonListener(v -> {
                        normalDialog.setVisibility(View.GONE);
                        getPayCount();
                    });
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * Toggles one label and recolours it, then updates the overlay so tv_done stays covered while
     * nothing is ticked.
     */
    private void setTextViewStatus(TextView textView) {
        textView.setSelected(!textView.isSelected());
        textView.setTextColor(Color.parseColor(textView.isSelected() ? "#AA6BFB" : "#666666"));
        checkTextView();
    }

    private void checkTextView() {
        boolean isSelect = false;
        for (TextView textView : textViews) {
            if (textView.isSelected()) {
                isSelect = true;
                break;
            }
        }
        // The overlay shows only when no label is selected; it hides as soon as one is.
        findViewById(R.id.tv_done_unselect).setVisibility(isSelect ? View.GONE : View.VISIBLE);
    }

    /**
     * Appends 1-based ids of the selected labels to the given array and returns the same array,
     * e.g. first and third selected gives [1,3]; an empty selection adds nothing.
     */
    public JSONArray getFissionFeatureList(JSONArray fissionFeatureList){
        for (int i = 0; i < textViews.size(); i++) {
            if (textViews.get(i).isSelected()){
                fissionFeatureList.put(i + 1);
            }
        }
        return fissionFeatureList;
    }

}
