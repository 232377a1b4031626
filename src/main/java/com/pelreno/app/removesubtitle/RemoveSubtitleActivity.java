/*
 * Runs the subtitle-removal entry screen, which takes a video either from a local file or from a
 * share link, and hands it to DoRemoveSubtitleActivity. For a link, grabVideo asks the server to
 * fetch it, then polls until the fetch ends. On success pay starts a download task and polls
 * again, then downloads the file, copies it into DCIM/Camera and opens the editor. For a local
 * file, onActivityResult checks size and duration against the user's rights before opening the
 * editor. Background work runs on AppExecutors' network executor, and every view change from there
 * is posted through runOnUiThread helpers.
 */
package com.pelreno.app.removesubtitle;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.gson.reflect.TypeToken;
import com.hjq.shape.view.ShapeTextView;
import com.pelreno.app.App;
import com.pelreno.app.Base.BaseActivity;
import com.pelreno.app.R;
import com.pelreno.app.aicut.data.BaseModel;
import com.pelreno.app.homepage.PayActivity;
import com.pelreno.app.homepage.TextActivity;
import com.pelreno.app.homepage.data.ImageTree;
import com.pelreno.app.homepage.data.UserRights;
import com.pelreno.app.homepage.fragment.PayPackageFragment;
import com.pelreno.app.removesubtitle.data.VideoDownloadResultData;
import com.pelreno.app.removesubtitle.data.VideoFetcherData;
import com.pelreno.app.removesubtitle.data.VideoFetcherNeedPointData;
import com.pelreno.app.utils.AppExecutors;
import com.pelreno.app.utils.FileUtils;
import com.pelreno.app.utils.OkHttpPool;
import com.pelreno.app.utils.PermissionUtil;
import com.pelreno.app.utils.ToastUtil;
import com.pelreno.app.widget.NormalDialog;
import com.pelreno.app.widget.PayDownloadDialog;
import com.pelreno.app.widget.ViewLoadingAnimation;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;

import java.io.File;
import java.util.EnumSet;
import java.util.List;

import org.json.JSONObject;

/**
 * 去字幕主页
 */
public class RemoveSubtitleActivity extends BaseActivity {
    /**
     * Request codes for pickers, permission prompts, payment and the editor; they must stay
     * distinct because onActivityResult and onRequestPermissionsResult route purely by these
     * values.
     */
    private static final int REQUEST_SINGLE_VIDEO = 11;
    private static final int REQUEST_PERMISSION_VIDEO = 21;
    private static final int REQUEST_PERMISSION_GRAB = 31;
    public static final int REQUEST_AliPAY = 81;
    public static final int REQUEST_REMOVE_SUBTITLE = 91;
    private EditText editText;
    private CheckBox checkBox;
    private ViewLoadingAnimation loadingAnimation;
    private PayDownloadDialog downloadDialog;

    /**
     * The window flag keeps the display on while this activity is visible, including during the
     * polling loops. initView must run before initListener, because initListener attaches a
     * TextWatcher to editText, which is null until initView assigns it.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remove_subtitle);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initView();
        initListener();
    }

    private void initListener() {
        findViewById(R.id.btn_video_file).setOnClickListener(this::onClick);
        findViewById(R.id.btn_video_url).setOnClickListener(this::onClick);
        findViewById(R.id.tv_agreement).setOnClickListener(this::onClick);
        findViewById(R.id.btn_upload_video).setOnClickListener(this::onClick);
        findViewById(R.id.tv_look).setOnClickListener(this::onClick);
        findViewById(R.id.iv_back).setOnClickListener(this::onClick);
        findViewById(R.id.tv_grab).setOnClickListener(this::onClick);
        // Only afterTextChanged does work. The other two callbacks are required by the TextWatcher
        // interface.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // tv_grab_unselect is visible only while the link field is empty and hidden as
                // soon as it holds at least one character.
                if (s.length() > 0)
                    findViewById(R.id.tv_grab_unselect).setVisibility(View.GONE);
                else
                    findViewById(R.id.tv_grab_unselect).setVisibility(View.VISIBLE);
            }
        });
    }

    private void initView() {
        ShapeTextView shapeTextView = findViewById(R.id.tv_grab);
        // Gives the grab button a four-stop gradient background through the shape library's
        // drawable builder.
        shapeTextView.getShapeDrawableBuilder().setSolidGradientColors(
                        new int[]{Color.parseColor("#DCC0FF"),
                                Color.parseColor("#AA6BFB"),
                                Color.parseColor("#FF73E8"),
                                Color.parseColor("#FFC8F6")
                        })
                .intoBackground();
        editText = findViewById(R.id.et_title);
        checkBox = findViewById(R.id.checkbox);
        loadingAnimation = findViewById(R.id.loading);
        downloadDialog = findViewById(R.id.download_dialog);
    }

    /**
     * Single click handler shared by all buttons registered in initListener, dispatching on view
     * id.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            // The two source tabs are mutually exclusive: each branch swaps the background and
            // icon of both tabs and shows only its own panel.
            case R.id.btn_video_file:
                findViewById(R.id.btn_video_file).setBackgroundResource(R.drawable.bg_video_select);
                findViewById(R.id.btn_video_url).setBackgroundResource(R.drawable.bg_video_unselect);
                ((ImageView) findViewById(R.id.iv_video_url)).setImageResource(R.drawable.icon_splj_nor);
                ((ImageView) findViewById(R.id.iv_video_file)).setImageResource(R.drawable.icon_spwj_sel);
                findViewById(R.id.view_video_file).setVisibility(View.VISIBLE);
                findViewById(R.id.view_video_url).setVisibility(View.GONE);
                break;
            case R.id.btn_video_url:
                findViewById(R.id.btn_video_url).setBackgroundResource(R.drawable.bg_video_select);
                findViewById(R.id.btn_video_file).setBackgroundResource(R.drawable.bg_video_unselect);
                ((ImageView) findViewById(R.id.iv_video_url)).setImageResource(R.drawable.icon_splj_sel);
                ((ImageView) findViewById(R.id.iv_video_file)).setImageResource(R.drawable.icon_spwj_nor);
                findViewById(R.id.view_video_url).setVisibility(View.VISIBLE);
                findViewById(R.id.view_video_file).setVisibility(View.GONE);
                break;
            case R.id.btn_upload_video:
                pickSingleVideo();
                break;
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_agreement:
                TextActivity.start(this, "免责声明");
                break;
            // Validation order matters for the message shown: an empty link is reported first,
            // then an unchecked disclaimer, and only when both pass does grabVideo run.
            case R.id.tv_grab:
                if (editText.getText().length() == 0) {
                    ToastUtil.showShortToastCenter("请先输入视频分享链接或视频地址");
                } else if (!checkBox.isChecked()) {
                    ToastUtil.showShortToastCenter("请先阅读并勾选免责声明");
                } else {
                    grabVideo();
                }
                break;
            case R.id.tv_look:
                TextActivity.start(this, "如何获取视频链接?");
                break;
        }
    }

    // 抓取分享链接中的视频
    private void grabVideo() {
        // Without storage permission the method returns after requesting it under
        // REQUEST_PERMISSION_GRAB. onRequestPermissionsResult calls grabVideo again once the
        // permission is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            PermissionUtil.showPermissionToast(this, getString(R.string.permission_pick_video),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_GRAB);
            return;
        }
        showAnimationLoadingView(true);
        // Everything below runs on the network executor, so UI changes go through
        // showAnimationLoadingView and showGrabFailedView, which post to the main thread.
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                String dir_id = ImageTree.getUserDefaultImageTree();
                JSONObject params = new JSONObject();
                params.put("token", App.getInstance().getToken());
                params.put("dir_id", dir_id);
                // The fetch request carries the token, the user's default image-tree directory id,
                // origin 0 and the raw text of the link field.
                params.put("origin", 0);
                params.put("share_url", editText.getText().toString());
                String response = OkHttpPool.request(params.toString(),
                        OkHttpPool.getHeader("/workbench/asset/video-fetcher", params));
                // A missing errno is read as -1, so a malformed response counts as a failure just
                // like a nonzero error.
                int errno = new JSONObject(response).optInt("errno", -1);
                if (errno != 0) {
                    showGrabFailedView(true);
                    return;
                }

                JSONObject data0 = new JSONObject(response).optJSONObject("data");
                if (data0 == null) {
                    showGrabFailedView(true);
                    return;
                }
                // An empty or missing log_id ends the flow as a failure, since the polling step
                // below depends on it.
                String log_id = data0.optString("log_id");
                if (TextUtils.isEmpty(log_id)) {
                    showGrabFailedView(true);
                    return;
                }
                // The response data object is reused as the polling request body with the token
                // added. The same object is later passed to pay, so anything added here also
                // reaches the download-result requests.
                data0.put("token", App.getInstance().getToken());
                // Polls every 100 ms and leaves only on errno nonzero, fetcher_status 2 (failure),
                // fetcher_status 1 (continue to pay), or an exception. Any other status keeps
                // looping.
                while (true) {
                    String s = OkHttpPool.request(data0.toString(),
                            OkHttpPool.getHeader("/workbench/asset/get-video-fetcher", data0));
                    BaseModel<VideoFetcherData> bean =
                            OkHttpPool.GSON_INSTANCE.fromJson(s, new TypeToken<BaseModel<VideoFetcherData>>() {
                            }.getType());
                    if (bean.errno != 0 || bean.data.fetcher_status == 2) { // 抓取失败
                        showGrabFailedView(true);
                        return;
                    } else if (bean.data.fetcher_status == 1) { // 抓取完成
                        pay(bean.data.user_asset_id, data0);
                        return;
                    }
                    Thread.sleep(100);
                }

            } catch (Exception e) {
                showGrabFailedView(true);
                e.printStackTrace();
            }
        });
    }

    /**
     * Runs on its own network task. It starts the download task, then polls the download result
     * every 200 ms until it finishes, fails or throws.
     */
    private void pay(String user_asset_id, JSONObject data0) {
        AppExecutors.getInstance().networkIO().execute(() -> {
            int errorNo;
            try {
                // 加入下载任务
                errorNo = startDownloadTask(user_asset_id);
                if (errorNo == 41040) { // 积分不足
                    UserRights userRights = UserRights.getRights(); // 刷新权益
                    showAnimationLoadingView(false);
                    // The run-out dialog offers an upgrade only when vip_grade is not 2. At grade
                    // 2 it shows just a dismiss button.
                    showRunOutDialog(userRights.data.user_membership.vip_grade != 2);
                    return;
                } else if (errorNo != 0) { // 其他
                    showGrabFailedView(true);
                    return;
                }
                // origin is overwritten with the string "0" on the shared request object before
                // polling the download result.
                data0.put("origin", "0");
                while (true) {
                    String response1 = OkHttpPool.request(data0.toString(),
                            OkHttpPool.getHeader("/workbench/asset/get-video-download-result", data0));
                    BaseModel<VideoDownloadResultData> bean =
                            OkHttpPool.GSON_INSTANCE.fromJson(response1, new TypeToken<BaseModel<VideoDownloadResultData>>() {
                            }.getType());
                    // Status 3 finishes the loop with a download, 0 keeps waiting, and any other
                    // value shows the failure view.
                    if (bean.data.video_fetcher_status == 3) { // 抓取完成
                        String downUrl = bean.data.url;
                        // Downloads into the app's external cache directory, then copyToAlbum
                        // copies the file into DCIM/Camera and returns the album path used from
                        // here on.
                        String cachePath = OkHttpPool.download(downUrl, App.getInstance().getExternalCacheDir().getPath(),
                                "");
                        cachePath = copyToAlbum(bean.data.mp4_asset.name, cachePath);

                        showAnimationLoadingView(false);
                        // duration is divided by 1000 twice before the comparison. For example,
                        // 601,000,000 gives 601 and is rejected, while 600,000,000 gives 600 and
                        // opens the editor. The file has already been copied to the album in both
                        // cases.
                        if (bean.data.mp4_asset.duration / 1000f / 1000f >= 601) {
                            ToastUtil.showShortToastCenter("请上传10分钟以内视频");
                        } else {
                            ToastUtil.showShortToastCenter("视频抓取成功，已保存到相册");
                            FileUtils.VideoInfo videoInfo = FileUtils.getLocalVideoInfo(cachePath);
                            boolean isLand = false; // 是否横屏
                            // The ratio is width over height. 1920x1080 gives about 1.778, above
                            // 1.77, so it counts as landscape. 1080x1920 gives 0.5625 and does
                            // not.
                            float wpH = videoInfo.width / (float) videoInfo.height;
                            if (wpH > 1.77f) {
                                isLand = true;
                            }
                            DoRemoveSubtitleActivity.start(RemoveSubtitleActivity.this, cachePath, user_asset_id, isLand,
                                    REQUEST_REMOVE_SUBTITLE);
                        }
                        break;
                    } else if (bean.data.video_fetcher_status == 0) { // 等待中
                    } else { // 抓取失败
                        showGrabFailedView(true);
                        break;
                    }
                    Thread.sleep(200);
                }
            } catch (Exception e) {
                showGrabFailedView(true);
                e.printStackTrace();
            }
        });
    }

    /**
     * Fills the download dialog from a point-cost response and chooses its buttons. Confirm is
     * offered when remaining points cover the cost; otherwise the buttons depend on membership
     * grade.
     */
    private void showPayDialog(BaseModel<VideoFetcherNeedPointData> point, String user_asset_id, JSONObject data0,
                               UserRights userRights) {
        runOnUiThread(() -> {
            loadingAnimation.showLoadingView(false);
            downloadDialog.setSpendPoint(" " + point.data.cost_number + " "); // 消耗
            downloadDialog.setUserRights("（剩余" + point.data.remaining_point + "）"); // 剩余

            // Joins the text entries as bullet lines with a newline between them but not after the
            // last. For example, ["a","b"] becomes "• a\n• b".
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < point.data.text.size(); i++) {
                text.append("• ");
                text.append(point.data.text.get(i));
                if (i < point.data.text.size() - 1) text.append("\n");
            }
            downloadDialog.setContentText(text.toString());

            // Equality counts as enough. Remaining 5 with cost 5 gives the confirm dialog, whose
            // right button hides it and calls pay with the same asset id and request object.
            if (point.data.remaining_point >= point.data.cost_number) { // 可以抓取
                downloadDialog.setTitle("确认抓取");
                downloadDialog.setCloseButtonVisible(false);

                downloadDialog.setLeftButtonVisible(true);
                downloadDialog.setRightButtonVisible(true);
                downloadDialog.setLeftText("取消");
                downloadDialog.setLeftButtonListener(v -> {
                    downloadDialog.setVisibility(View.GONE);
                });
                downloadDialog.setRightText("确定");
                downloadDialog.setCenterButtonVisible(false);
                downloadDialog.setRightButtonListener(v -> {
                    downloadDialog.setVisibility(View.GONE);
                    pay(user_asset_id, data0);
                });
            } else { // 无法抓取
                downloadDialog.setTitle("视频点不足");
                downloadDialog.setCloseButtonVisible(true);

                // Grade 2 gets a single centre button leading to the add-on package. Other grades
                // get a package button on the left and a membership-upgrade button on the right.
                if (userRights.data.user_membership.vip_grade == 2) {
                    downloadDialog.setLeftButtonVisible(false);
                    downloadDialog.setRightButtonVisible(false);
                    downloadDialog.setCenterButtonVisible(true);
                    downloadDialog.setCenterButtonListener(view1 -> {
                        downloadDialog.setVisibility(View.GONE);
                        showPayPackageFragment();
                    });
                } else {
                    downloadDialog.setLeftText("购买加量包");
                    downloadDialog.setLeftButtonVisible(true);
                    downloadDialog.setLeftButtonListener(v -> {
                        downloadDialog.setVisibility(View.GONE);
                        showPayPackageFragment();
                    });
                    downloadDialog.setRightText("升级会员");
                    downloadDialog.setRightButtonVisible(true);
                    downloadDialog.setRightButtonListener(v -> {
                        // The upgrade button leaves the dialog visible. Its result returns under
                        // REQUEST_AliPAY.
                        PayActivity.start(this, REQUEST_AliPAY, 1);
                    });
                    downloadDialog.setCenterButtonVisible(false);
                }
            }
            downloadDialog.setVisibility(View.VISIBLE);
        });
    }

    // 显示加量包界面
    public void showPayPackageFragment() {
        // Makes fragment_container visible and replaces its content with a new PayPackageFragment
        // tagged "pay_package". The work is posted to the UI thread so callers on any thread can
        // use it.
        runOnUiThread(() -> {
            PayPackageFragment payFragment = PayPackageFragment.newInstance();

            findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, payFragment, "pay_package")
                    .commit();

            // The transaction built here is not committed.
            getSupportFragmentManager().beginTransaction()
                    .show(payFragment);
        });
    }

    // 开启下载任务
    private int startDownloadTask(String video_asset_id) throws Exception {
        // An empty id short-circuits to -1 without a network call.
        if (TextUtils.isEmpty(video_asset_id)) {
            return -1;
        }
        JSONObject params = new JSONObject();
        params.put("user_asset_id", video_asset_id);
        params.put("origin", 0);
        // task_source tags the download as a subtitle-erase task. The returned value is the
        // response's errno, with -1 when the field is missing.
        params.put("task_source", "subtitle_erase");
        params.put("token", App.getInstance().getToken());
        String response = OkHttpPool.request(params.toString(),
                OkHttpPool.getHeader("/workbench/asset/download-video", params));
        int errno = new JSONObject(response).optInt("errno", -1);
        return errno;
    }

    private void showAnimationLoadingView(boolean visible) {
        runOnUiThread(() -> loadingAnimation.showLoadingView(visible));
    }

    /**
     * Hides the loading animation in every case before toggling the failure view, so failure paths
     * need not hide it separately.
     */
    private void showGrabFailedView(boolean visible) {
        runOnUiThread(() -> {
            loadingAnimation.showLoadingView(false);
            findViewById(R.id.view_grab_failed).setVisibility(visible ? View.VISIBLE : View.GONE);
        });
    }

    /**
     * The media-scanner broadcast uses the path returned by FileUtils.copyFile, not the requested
     * path, so the scanned file and the returned path are always the same.
     */
    public String copyToAlbum(String videoTitle, String cachePath) {
        String path = getRealOutputPath(videoTitle);
        path = FileUtils.copyFile(cachePath, path);
        // 发送广播通知相册更新
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(new File(path));
        mediaScanIntent.setData(contentUri);
        sendBroadcast(mediaScanIntent);

        return path;
    }

    /**
     * Creates DCIM/Camera under external storage if it is missing.
     */
    private String getRealOutputPath(String videoTitle) {
        File file = new File(
                Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DCIM + File.separator + "Camera");

        if (!file.exists()) {
            file.mkdirs();
        }
        // getName keeps only the last path segment, so a title of "a/b/clip" becomes "clip.mp4". A
        // null title becomes the file name "null".
        String fileName = new File(String.valueOf(videoTitle)).getName();
        return Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DCIM
                + File.separator + "Camera/" + fileName + ".mp4";
    }

    /**
     * Shows or hides progress_view. When shown, it starts progress_anim on progress_iv with a
     * linear interpolator so the animation runs at constant speed.
     */
    public void showProgressBar(boolean visibility) {
        runOnUiThread(() -> {
            findViewById(R.id.progress_view).setVisibility(visibility ? View.VISIBLE : View.GONE);
            if (visibility) {
                Animation progress_anim = AnimationUtils.loadAnimation(this, R.anim.progress_anim);
                LinearInterpolator lin = new LinearInterpolator();
                progress_anim.setInterpolator(lin);
                findViewById(R.id.progress_iv).startAnimation(progress_anim);
            }
        });
    }


    /**
     * Uses the same permission gate as grabVideo, but retries under REQUEST_PERMISSION_VIDEO. The
     * picker allows one video of the listed container types, and its result arrives as
     * REQUEST_SINGLE_VIDEO.
     */
    private void pickSingleVideo() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            PermissionUtil.showPermissionToast(this, getString(R.string.permission_pick_video),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_VIDEO);
            return;
        }
        Matisse.from(this)
                .choose(EnumSet.of(MimeType.MPEG, MimeType.MP4, MimeType.QUICKTIME, MimeType.THREEGPP, MimeType.THREEGPP2, MimeType.MKV,
                        MimeType.WEBM, MimeType.TS, MimeType.AVI))
                .maxSelectable(1)
                .showSingleMediaType(true)
                .picDetail(false)
                .countable(false)
                .showBottom(false)
                .selectMode(3)
                .forResult(REQUEST_SINGLE_VIDEO);
    }

    /**
     * canUpgrade picks between two layouts. The upgrade layout keeps the left button and opens
     * PayActivity. The other layout shows a single button that hides the dialog.
     */
    private void showRunOutDialog(boolean canUpgrade) {
        runOnUiThread(() -> {
            NormalDialog dialog = findViewById(R.id.view_run_out);
            if (canUpgrade) {
                dialog.setRightButton("升级会员");
                dialog.setLeftButtonVisible(true);
                dialog.setRightButtonListener(v -> {
                    PayActivity.start(this, REQUEST_AliPAY, 1);
                });
            } else {
                dialog.setRightButton("我知道了");
                dialog.setLeftButtonVisible(false);
                dialog.setRightButtonListener(v -> {
                    dialog.setVisibility(View.GONE);
                });
            }
            dialog.setVisibility(View.VISIBLE);
        });

    }

    /**
     * Integer division truncates. 5,000,000 bytes gives 4 MB, and anything under 1,048,576 bytes
     * gives 0.
     */
    private long fileSizeMB(String path) {
        long fileSizeByte = new File(path).length();
        return fileSizeByte / 1024 / 1024;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the picked file: reject an empty result, then oversize files, then overlong
        // videos, and only then open the editor with an empty asset id.
        if (requestCode == REQUEST_SINGLE_VIDEO) {
            if (resultCode == RESULT_OK) {
                List<String> videoPaths = Matisse.obtainPathResult(data);
                if (videoPaths == null || videoPaths.isEmpty()) {
                    ToastUtil.showShortToastCenter("视频选择有误");
                    return;
                }
                String filePath = videoPaths.get(0);
                long size = fileSizeMB(filePath);
                UserRights userRights = App.getInstance().getUserRights();
                int vipMaxMb = userRights.data.max_upload_file;
                // A size equal to the limit is rejected. For the message, limits of 1024 MB or
                // more are shown in whole gigabytes by integer division, so 2048 gives "2G" and
                // 1536 gives "1G".
                if (size >= vipMaxMb) { // 视频大小
                    StringBuilder formatSize = new StringBuilder();
                    formatSize.append(userRights.getVipName() + "添加视频大小不能超过");
                    if (vipMaxMb >= 1024) {
                        formatSize.append(vipMaxMb / 1024).append("G");
                    } else {
                        formatSize.append(vipMaxMb).append("MB");
                    }
                    ToastUtil.showShortToastCenter(formatSize.toString());
                    return;
                }
                int duration = FileUtils.getLocalAudioDuration(filePath);
                int maxDuration = userRights.data.max_erase_duration;
                // The duration is divided by 1000 and compared with max_erase_duration. With a
                // limit of 600, a value of 600000 gives 600.0 and is rejected, and the message
                // reads 600/60 = 10 minutes.
                if (duration / 1000f >= maxDuration) {
                    ToastUtil.showShortToastCenter(
                            userRights.getVipName() + "添加视频时长不能超过" + maxDuration / 60 + "分钟");
                    return;
                }

                FileUtils.VideoInfo videoInfo = FileUtils.getLocalVideoInfo(filePath);
                boolean isLand = false; // 是否横屏
                float wpH = videoInfo.width / (float) videoInfo.height;
                if (wpH > 1.77f) {
                    isLand = true;
                }
                DoRemoveSubtitleActivity.start(this, filePath, "", isLand, REQUEST_REMOVE_SUBTITLE);
            }
        } else if (requestCode == REQUEST_AliPAY) { // 支付
            if (resultCode == RESULT_OK) {
                findViewById(R.id.view_run_out).setVisibility(View.GONE);
                grabVideo();
            }
        } else if (requestCode == REQUEST_REMOVE_SUBTITLE) {
            // When the editor reports success, this screen closes too.
            if (resultCode == RESULT_OK) {
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A grant re-runs the action that asked for it. A denial or an empty result array does
        // nothing.
        if (requestCode == REQUEST_PERMISSION_VIDEO) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickSingleVideo();
            }
        } else if (requestCode == REQUEST_PERMISSION_GRAB) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                grabVideo();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Opens this screen with startActivityForResult using the caller's request code.
     */
    public static void start(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, RemoveSubtitleActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }
}
