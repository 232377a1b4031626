/*
 * Lets the user turn a video into a fission task, either by picking a local file or by having the
 * server fetch a video from a pasted share link. A local pick is checked against the user's upload
 * size and duration limits and then handed to VideoFissionNumberActivity. A link starts a chain on
 * the network executor: grabVideo submits the link and polls the fetch status, pay starts the
 * download and polls its result, then the file is copied into the camera album and handed to the
 * same next screen. Background work touches views only through the runOnUiThread helpers, and
 * permission and payment results re-enter grabVideo or pickSingleVideo.
 */
package com.pelreno.app.videofission;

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

import androidx.annotation.NonNull;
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
 * Screen for building a fission task from a local file or a fetched link, with permission
 * handling, quota dialogs and the hand-off to the next screen.
 */
public class VideoFissionActivity extends BaseActivity {

    /**
     * Request code for the single-video picker; only onActivityResult reads it.
     */
    private static final int REQUEST_SINGLE_VIDEO = 11;
    /**
     * Public so the upgrade buttons can reuse it; a successful result hides the run-out dialog and
     * calls grabVideo again.
     */
    public static final int REQUEST_AliPAY = 81;
    /**
     * Request code for VideoFissionNumberActivity; a RESULT_OK from it finishes this screen too.
     */
    public static final int REQUEST_VIDEO_FISSION_NUMBER = 91;
    /**
     * Request code for the permission asked before picking a local video; a grant calls
     * pickSingleVideo again.
     */
    private static final int REQUEST_PERMISSION_VIDEO = 21;
    /**
     * Request code for the permission asked before grabbing a link; a grant calls grabVideo again.
     */
    private static final int REQUEST_PERMISSION_GRAB = 31;

    /**
     * Holds the share link; grabVideo reads its text as share_url.
     */
    private EditText editText;
    /**
     * Disclaimer checkbox that must be ticked before a grab can start.
     */
    private CheckBox checkBox;
    private ViewLoadingAnimation loadingAnimation;
    /**
     * In-layout dialog view filled by showPayDialog, not a separate window.
     */
    private PayDownloadDialog downloadDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_fission);

        // 设置常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // initView must run first because initListener attaches a watcher to editText, which
        // initView assigns.
        initView();

        initListener();
    }

    /**
     * Every button goes to the single onClick switch; the watcher keeps the placeholder overlay in
     * step with the text field.
     */
    private void initListener() {
        findViewById(R.id.btn_video_file).setOnClickListener(this::onClick);
        findViewById(R.id.btn_video_url).setOnClickListener(this::onClick);
        findViewById(R.id.tv_agreement).setOnClickListener(this::onClick);
        findViewById(R.id.btn_upload_video).setOnClickListener(this::onClick);
        findViewById(R.id.tv_look).setOnClickListener(this::onClick);
        findViewById(R.id.iv_back).setOnClickListener(this::onClick);
        findViewById(R.id.tv_grab).setOnClickListener(this::onClick);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The overlay shows only while the field is empty, so clearing the text brings it
                // back.
                if (editable.length() > 0) {
                    findViewById(R.id.tv_grab_unselect).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.tv_grab_unselect).setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Paints the grab button's gradient and caches the views that later methods use from any
     * thread.
     */
    private void initView() {
        ((ShapeTextView) findViewById(R.id.tv_grab)).getShapeDrawableBuilder()
                .setSolidGradientColors(new int[]{
                        Color.parseColor("#DCC0FF"),
                        Color.parseColor("#AA6BFB"),
                        Color.parseColor("#FF73E8"),
                        Color.parseColor("#FFC8F6")
                }).intoBackground();

        editText = findViewById(R.id.et_title);
        checkBox = findViewById(R.id.checkbox);
        loadingAnimation = findViewById(R.id.loading);
        downloadDialog = findViewById(R.id.download_dialog);
    }

    /**
     * One handler for all clicks, picked by view id.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            // The file and link tabs swap backgrounds, icons and which input panel is visible, so
            // exactly one panel shows at a time.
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
            case R.id.tv_agreement:
                TextActivity.start(this, "免责声明");
                break;
            case R.id.btn_upload_video:
                pickSingleVideo();
                break;
            case R.id.tv_look:
                TextActivity.start(this, "如何获取视频链接?");
                break;
            case R.id.iv_back:
                finish();
                break;
            // Both checks must pass in this order: first a non-empty link, then the ticked
            // disclaimer, before any network call.
            case R.id.tv_grab:
                if (editText.getText().length() == 0) {
                    ToastUtil.showShortToastCenter("请先输入视频分享链接或视频地址");
                } else if (!checkBox.isChecked()) {
                    ToastUtil.showShortToastCenter("请先阅读并勾选免责声明");
                } else {
                    grabVideo();
                }
                break;
            default:
                break;

        }
    }

    /**
     * Submits the link, then polls until the server reports a result; from this point every step
     * runs on the network executor.
     */
    private void grabVideo() {
        // Without storage permission the method only asks for it and returns;
        // onRequestPermissionsResult calls it again when the permission is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            PermissionUtil.showPermissionToast(this, getString(R.string.permission_pick_video), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_GRAB);
        } else {

            // The spinner is shown here and hidden later by showGrabFailedView or by pay, on every
            // path that ends the grab.
            showAnimationLoadingView(true);
            AppExecutors.getInstance().networkIO().execute(() -> {
                try {
                    // Target folder id sent as dir_id; it is read on the background thread because
                    // it may need a network call.
                    String userDefaultImageTree = ImageTree.getUserDefaultImageTree();

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("token", App.getInstance().getToken());
                    jsonObject.put("dir_id", userDefaultImageTree);
                    jsonObject.put("origin", 0);
                    // The field is read off the UI thread inside this task.
                    jsonObject.put("share_url", editText.getText().toString());

                    String url = "/workbench/asset/video-fetcher";
                    // The header is built from the same path and body that are sent, so the two
                    // must match.
                    String body = OkHttpPool.request(jsonObject.toString(), OkHttpPool.getHeader(url, jsonObject));
                    JSONObject obj = new JSONObject(body);

                    // A missing errno defaults to -1, so an unreadable reply counts as a failure.
                    int errno = obj.optInt("errno", -1);
                    if (errno != 0) {
                        showGrabFailedView(true);
                        return;
                    }

                    JSONObject data = new JSONObject(body).optJSONObject("data");
                    if (data == null) {
                        showGrabFailedView(true);
                        return;
                    }
                    // log_id identifies the fetch job; the data object that carries it becomes the
                    // body for every poll below.
                    String log_id = data.optString("log_id");
                    if (TextUtils.isEmpty(log_id)) {
                        showGrabFailedView(true);
                        return;
                    }

                    // The token is added to the server's own data object, so each poll sends
                    // log_id plus token.
                    data.put("token", App.getInstance().getToken());
                    // Polls every 100 ms: fetcher_status 2 or a non-zero errno fails, 1 moves on
                    // to pay, and any other value waits and polls again. There is no limit on the
                    // number of rounds.
                    while (true) {
                        String url2 = "/workbench/asset/get-video-fetcher";
                        String body2 = OkHttpPool.request(data.toString(), OkHttpPool.getHeader(url2, data));
                        BaseModel<VideoFetcherData> model = OkHttpPool.GSON_INSTANCE.fromJson(body2, new TypeToken<BaseModel<VideoFetcherData>>() {
                        }.getType());
                        if (model.errno != 0 || model.data.fetcher_status == 2) {
                            showGrabFailedView(true);
                            break;
                        } else if (model.data.fetcher_status == 1) {
                            // pay takes over on a new executor task, so this task returns without
                            // hiding the spinner.
                            pay(model.data.user_asset_id, data);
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
    }

    /**
     * Starts the server download of the fetched asset, then polls until the file is ready, saves
     * it to the album and opens the next screen.
     */
    private void pay(String userAssetId, JSONObject jsonObject) {
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {

                // 开始去下载
                int errno = startDownloadTask(userAssetId);
                // For errno 41040 the spinner is hidden and the run-out dialog is shown; the
                // upgrade button appears only when vip_grade is not 2.
                if (errno == 41040) {
                    UserRights rights = UserRights.getRights();
                    showAnimationLoadingView(false);
                    showRunOutDialog(rights.data.user_membership.vip_grade != 2);
                    return;
                } else if (errno != 0) {
                    showGrabFailedView(true);
                    return;
                }

                // Adds origin to the same object grabVideo built, so the result poll sends log_id,
                // token and origin.
                jsonObject.put("origin", "0");
                // Polls every 200 ms: video_fetcher_status 3 is success, 0 means wait, and any
                // other value shows the failure view.
                while (true) {
                    String url2 = "/workbench/asset/get-video-download-result";
                    String body2 = OkHttpPool.request(jsonObject.toString(), OkHttpPool.getHeader(url2, jsonObject));
                    BaseModel<VideoDownloadResultData> model = OkHttpPool.GSON_INSTANCE.fromJson(body2, new TypeToken<BaseModel<VideoDownloadResultData>>() {
                    }.getType());
                    if (model.data.video_fetcher_status == 3) {// success
                        // 保存视频
                        String downloadPath = OkHttpPool.download(model.data.url, App.getInstance().getExternalCacheDir().getPath(), "");
                        // The album copy is named after mp4_asset.name, and this copy's path is
                        // what the next screen receives.
                        String copyAlbumPath = copyToAlbum(model.data.mp4_asset.name, downloadPath);

                        showAnimationLoadingView(false);
                        // Divides by 1000 twice, turning duration into seconds; for example,
                        // 605000000 becomes 605.
                        float videoDuration = model.data.mp4_asset.duration / 1000f / 1000f;
                        // The limit is 601 seconds (10 * 60 + 1), so 600.9 seconds passes and 605
                        // is rejected. A rejected video has already been saved to the album.
                        if (videoDuration >= (10 * 60 + 1)) {
                            ToastUtil.showShortToastCenter("请上传10分钟以内视频");
                            return;
                        }
                        ToastUtil.showShortToastCenter("视频抓取成功，已保存到相册");
                        // Runs from the executor thread and passes the asset id, so the next
                        // screen can work with the fetched asset.
                        VideoFissionNumberActivity.start(this, copyAlbumPath, userAssetId, REQUEST_VIDEO_FISSION_NUMBER);
                        break;
                    } else if (model.data.video_fetcher_status != 0) {
                        showGrabFailedView(true);
                        return;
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
     * Fills and shows the download dialog from a point-cost reply, choosing buttons by whether the
     * remaining points cover the cost.
     */
    private void showPayDialog(BaseModel<VideoFetcherNeedPointData> model, String userAssetId, JSONObject jsonObject, UserRights rights) {
        runOnUiThread(() -> {
            loadingAnimation.showLoadingView(false);
            // The spaces around the number pad it inside the surrounding dialog text.
            downloadDialog.setSpendPoint(" " + model.data.cost_number + " ");
            downloadDialog.setUserRights("（剩余" + model.data.remaining_point + "）");

            StringBuilder stringBuilder = new StringBuilder();
            // Each line gets a bullet, with newlines only between lines, so a list of three gives
            // two line breaks and no trailing one.
            for (int i = 0; i < model.data.text.size(); i++) {
                stringBuilder.append("• ").append(model.data.text.get(i));
                if (i < model.data.text.size() - 1) {
                    stringBuilder.append("\n");
                }
            }
            downloadDialog.setContentText(stringBuilder.toString());

            // Equal counts are enough: with 5 points left and a cost of 5, the confirm path is
            // shown.
            if (model.data.remaining_point >= model.data.cost_number) {
                downloadDialog.setTitle("确认抓取");
                downloadDialog.setCloseButtonVisible(false);
                downloadDialog.setLeftButtonVisible(true);
                downloadDialog.setRightButtonVisible(true);
                downloadDialog.setLeftText("取消");
                // Cancel only hides the dialog; the spinner was already hidden above.
                downloadDialog.setLeftButtonListener(view -> downloadDialog.setVisibility(View.GONE));
                downloadDialog.setRightText("确定");
                downloadDialog.setCenterButtonVisible(false);
                // Confirm hides the dialog and calls pay with the same asset id and request
                // object.
                downloadDialog.setRightButtonListener(view -> {
                    downloadDialog.setVisibility(View.GONE);
                    pay(userAssetId, jsonObject);
                });
            } else {
                // Not enough points: the close button is shown so the user can leave without
                // buying.
                downloadDialog.setTitle("视频点不足");
                downloadDialog.setCloseButtonVisible(true);

                // vip 2 不用升级去购买加量包
                if (rights.data.user_membership.vip_grade == 2) {
                    // Grade 2 gets one centre button that opens the add-on package; other grades
                    // get a choice between the package and an upgrade.
                    downloadDialog.setLeftButtonVisible(false);
                    downloadDialog.setRightButtonVisible(false);
                    downloadDialog.setCenterButtonVisible(true);
                    downloadDialog.setCenterButtonListener(view -> {
                        downloadDialog.setVisibility(View.GONE);
                        showPayPackageFragment();
                    });
                } else {
                    downloadDialog.setLeftText("购买加量包");
                    downloadDialog.setLeftButtonVisible(true);
                    downloadDialog.setLeftButtonListener(view -> {
                        downloadDialog.setVisibility(View.GONE);
                        showPayPackageFragment();
                    });
                    downloadDialog.setRightText("升级会员");
                    downloadDialog.setRightButtonVisible(true);
                    // Upgrading returns through REQUEST_AliPAY, which hides the run-out view and
                    // calls grabVideo again.
                    downloadDialog.setRightButtonListener(view -> PayActivity.start(this, REQUEST_AliPAY, 1));
                    downloadDialog.setCenterButtonVisible(false);
                }
            }
            downloadDialog.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Makes the container visible before replacing its content, so the package fragment has a
     * place to show; it is safe to call from any thread.
     */
    public void showPayPackageFragment() {
        runOnUiThread(() -> {
            PayPackageFragment fragment = PayPackageFragment.newInstance();
            findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, "pay_package").commit();
            getSupportFragmentManager().beginTransaction().show(fragment);
        });
    }

    /**
     * Asks the server to download the fetched asset and returns its errno. An empty asset id
     * returns -1 without a request, and pay treats that as a failure.
     */
    private int startDownloadTask(String userAssetId) throws Exception {
        if (TextUtils.isEmpty(userAssetId)) {
            return -1;
        }
        JSONObject jsonObject2 = new JSONObject();
        jsonObject2.put("user_asset_id", userAssetId);
        jsonObject2.put("origin", 0);
        // The task source is sent as a fixed value on every request.
        jsonObject2.put("task_source", "subtitle_erase");
        jsonObject2.put("token", App.getInstance().getToken());
        String url2 = "/workbench/asset/download-video";
        String body2 = OkHttpPool.request(jsonObject2.toString(), OkHttpPool.getHeader(url2, jsonObject2));
        // A missing errno comes back as -1, so callers only need to check for zero and 41040.
        return new JSONObject(body2).optInt("errno", -1);
    }

    /**
     * Lets background tasks show or hide the spinner without touching views off the main thread.
     */
    private void showAnimationLoadingView(boolean visible) {
        runOnUiThread(() -> loadingAnimation.showLoadingView(visible));
    }

    /**
     * Hides the spinner on every call; visible false only hides the failure view.
     */
    private void showGrabFailedView(boolean visible) {
        runOnUiThread(() -> {
            loadingAnimation.showLoadingView(false);
            findViewById(R.id.view_grab_failed).setVisibility(visible ? View.VISIBLE : View.GONE);
        });
    }

    /**
     * Copies the file into the camera album, then broadcasts a media scan so the gallery shows it,
     * and returns the copied path.
     */
    public String copyToAlbum(String name, String originPath) {
        String realOutputPath = getRealOutputPath(name);
        // 复制到相册
        String outPutFilePath = FileUtils.copyFile(originPath, realOutputPath);
        // 刷新相册
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        // The scan broadcast uses the path that copyFile returned, not the path that was asked
        // for.
        Uri uri = Uri.fromFile(new File(outPutFilePath));
        intent.setData(uri);
        sendBroadcast(intent);

        return outPutFilePath;
    }

    /**
     * Builds DCIM/Camera/<name>.mp4 under external storage, first creating the folder if it is
     * missing, so name must be given without an extension.
     */
    private String getRealOutputPath(String name) {
        File file = new File(Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DCIM + File.separator + "Camera");
        if (!file.exists())
            file.mkdirs();
        return Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DCIM + File.separator + "Camera/" + name + ".mp4";
    }

    /**
     * Shows or hides the progress overlay and, when showing it, starts the spin animation at a
     * constant speed on the UI thread.
     */
    public void showProgressBar(boolean visible) {
        runOnUiThread(() -> {
            findViewById(R.id.progress_view).setVisibility(visible ? View.VISIBLE : View.GONE);
            if (visible) {
                Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.progress_anim);
                LinearInterpolator lin = new LinearInterpolator();
                operatingAnim.setInterpolator(lin);
                findViewById(R.id.progress_iv).startAnimation(operatingAnim);
            }
        });
    }

    /**
     * Opens the picker for one video of the listed container types, after first making sure
     * storage permission is granted.
     */
    private void pickSingleVideo() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            PermissionUtil.showPermissionToast(this, getString(R.string.permission_pick_video_fission), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_VIDEO);
        } else {
            // maxSelectable(1) allows a single file, and the chosen path arrives in
            // onActivityResult under REQUEST_SINGLE_VIDEO.
            Matisse.from(this)
                    .choose(EnumSet.of(MimeType.MPEG, MimeType.MP4, MimeType.QUICKTIME, MimeType.THREEGPP, MimeType.THREEGPP2, MimeType.MKV, MimeType.WEBM, MimeType.TS, MimeType.AVI))
                    .maxSelectable(1)
                    .showSingleMediaType(true)
                    .picDetail(false)
                    .countable(false)
                    .showBottom(false)
                    .selectMode(3)
                    .forResult(REQUEST_SINGLE_VIDEO);
        }
    }

    /**
     * Reuses the in-layout run-out view: with showUpdateVip it offers an upgrade next to its left
     * button, and without it a single button that only closes the dialog.
     */
    private void showRunOutDialog(boolean showUpdateVip) {
        runOnUiThread(() -> {

            NormalDialog dialog = findViewById(R.id.view_run_out);
            // The upgrade button does not hide the dialog; onActivityResult hides it after a
            // successful payment.
            if (showUpdateVip) {
                dialog.setRightButton("升级会员");
                dialog.setLeftButtonVisible(true);
                dialog.setRightButtonListener(view -> {
                    // 去付款升级会员
                    PayActivity.start(this, VideoFissionActivity.REQUEST_AliPAY, 1);
                });
            } else {
                dialog.setRightButton("我知道了");
                dialog.setLeftButtonVisible(false);
                dialog.setRightButtonListener(view -> {
                    dialog.setVisibility(View.GONE);
                });
            }
            dialog.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Whole megabytes by integer division, so a 1.9 MB file counts as 1 and a file under 1 MB
     * counts as 0.
     */
    private long fileSizeMB(String path) {
        File file = new File(path);
        return (file.length() / 1024 / 1024);
    }

    /**
     * Routes results from the picker, the payment screen and the next screen; any other code goes
     * to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick does nothing; an empty or null path list shows an error toast.
        if (requestCode == REQUEST_SINGLE_VIDEO) {
            if (resultCode == Activity.RESULT_OK) {
                List<String> selected = Matisse.obtainPathResult(data);
                if (selected == null || selected.isEmpty()) {
                    ToastUtil.showShortToastCenter("视频选择有误");
                    return;
                }

                // Only the first path is used, matching the one-file limit set in pickSingleVideo.
                String localPath = selected.get(0);
                long size = fileSizeMB(localPath);

                UserRights rights = App.getInstance().getUserRights();
                // Reaching the limit exactly is rejected. The message shows G for limits of 1024
                // or more, so 2048 reads as 2G and 500 as 500MB.
                if (size >= rights.data.max_upload_file) {
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append(rights.getVipName()).append("添加视频大小不能超过");
                    if (rights.data.max_upload_file >= 1024) {
                        stringBuilder.append(rights.data.max_upload_file / 1024);
                        stringBuilder.append("G");
                    } else {
                        stringBuilder.append(rights.data.max_upload_file);
                        stringBuilder.append("MB");
                    }
                    ToastUtil.showShortToastCenter(stringBuilder.toString());
                    return;
                } else {
                    // The duration is treated as milliseconds and compared in seconds. With a
                    // limit of 600, a 610000 ms file fails, and the toast reads the limit as 600 /
                    // 60, that is 10 minutes.
                    int duration = FileUtils.getLocalAudioDuration(localPath);
                    if (duration / 1000f >= rights.data.max_erase_duration) {
                        ToastUtil.showShortToastCenter(rights.getVipName() + "添加视频时长不能超过" + rights.data.max_erase_duration / 60 + "分钟");
                        return;
                    }
                }

                // Local files have no server asset yet, so an empty asset id is passed.
                VideoFissionNumberActivity.start(this, localPath, "", REQUEST_VIDEO_FISSION_NUMBER);
            }
        } else if (requestCode == REQUEST_AliPAY) {
            // After a successful payment, grabVideo runs again with the link still in the field.
            if (resultCode == RESULT_OK) {
                // 支付完吊起抓取视频
                findViewById(R.id.view_run_out).setVisibility(View.GONE);
                grabVideo();
            }
        } else if (requestCode == REQUEST_VIDEO_FISSION_NUMBER) {
            // The next screen succeeding closes this one as well.
            if (resultCode == RESULT_OK) {
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Each grant calls the method that asked for the permission again, so the user does not have
     * to tap twice.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_PERMISSION_VIDEO) {
            // Only the first result is read, since each request asks for exactly one permission.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickSingleVideo();
            }
        } else if (requestCode == REQUEST_PERMISSION_GRAB) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                grabVideo();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Opens this screen for a result under the caller's request code; this screen never sets a
     * result itself.
     */
    public static void start(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, VideoFissionActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

}
