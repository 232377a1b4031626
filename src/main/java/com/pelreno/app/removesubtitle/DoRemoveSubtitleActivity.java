/*
 * Previews a local video and lets the user erase its subtitles, either automatically or inside a
 * manually drawn box. A server-side job then does the erasing, and the result is saved to the
 * camera folder. Work runs as a chain of background calls: getPayCount checks the upload and the
 * point cost, the confirm button calls createJob, createJob calls submitJob, and submitJob calls
 * getTaskStatus, which polls until the result is downloaded and copied. Each step reports failure
 * through showFailedDialog with its own step number, so the retry button resumes at that step. The
 * steps share asset_id, record_id and ifAuto; worker threads write them and later steps read them,
 * while UI changes are posted back with runOnUiThread. An ExoPlayer instance and a 100 ms timer
 * keep the seek bar and play icon in sync during preview.
 */
package com.pelreno.app.removesubtitle;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.gson.reflect.TypeToken;
import com.hjq.shape.view.ShapeTextView;
import com.pelreno.app.App;
import com.pelreno.app.Base.BaseActivity;
import com.pelreno.app.R;
import com.pelreno.app.aicut.AiCutRenderActivity;
import com.pelreno.app.aicut.data.BaseModel;
import com.pelreno.app.homepage.PayActivity;
import com.pelreno.app.homepage.data.UserRights;
import com.pelreno.app.homepage.fragment.PayPackageFragment;
import com.pelreno.app.removesubtitle.data.SubtitleRemoveData;
import com.pelreno.app.removesubtitle.data.VideoFetcherNeedPointData;
import com.pelreno.app.utils.AppExecutors;
import com.pelreno.app.utils.BitmapUtil;
import com.pelreno.app.utils.FileUtils;
import com.pelreno.app.utils.OkHttpPool;
import com.pelreno.app.utils.ScreenUtil;
import com.pelreno.app.widget.AspectRatioFrameLayout2;
import com.pelreno.app.widget.CropRectView;
import com.pelreno.app.widget.LoadingDialog;
import com.pelreno.app.widget.NormalDialog;
import com.pelreno.app.widget.PayDownloadDialog;
import com.pelreno.app.widget.ViewLoadingAnimation;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class DoRemoveSubtitleActivity extends BaseActivity {

    /**
     * Asset id sent to the server in every job request; it starts from the "id" extra and, when
     * that is empty, getPayCount fills it by uploading videoPath.
     */
    private String asset_id;
    /**
     * Job id returned by create-job; submitJob may replace it with the id the server returns, and
     * getTaskStatus polls with it.
     */
    private String record_id;
    private StyledPlayerView playerView;
    private SimpleExoPlayer player;
    private ViewLoadingAnimation loadingAnimation;
    private PayDownloadDialog downloadDialog;
    private LoadingDialog loadingDialog;
    private NormalDialog resultDialog;
    private ImageView ivPlay;
    private SeekBar seekBar;
    /**
     * Drives the 100 ms UI refresh; initTimer replaces it each time the player reaches
     * STATE_READY, and onDestroy cancels it.
     */
    private Timer timer;
    /**
     * In manual mode its rect is the region sent as "text" in the create-job request.
     */
    private CropRectView cropRectView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The narrowVideo extra set by start picks between two layouts; both must contain every
        // view id looked up below.
        if (getIntent().getBooleanExtra("narrowVideo", false)) {
            setContentView(R.layout.activity_do_remove_subtitle_narrow);
        } else {
            setContentView(R.layout.activity_do_remove_subtitle);
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ShapeTextView tv = findViewById(R.id.tv_remove);
        tv.getShapeDrawableBuilder().setSolidGradientColors(
                new int[]{Color.parseColor("#DCC0FF"),
                        Color.parseColor("#AA6BFB"),
                        Color.parseColor("#FF73E8"),
                        Color.parseColor("#FFC8F6")
                }
        ).intoBackground();
        playerView = findViewById(R.id.play_view);
        seekBar = findViewById(R.id.seek_bar);
        ivPlay = findViewById(R.id.iv_play);
        downloadDialog = findViewById(R.id.view_pay_download);
        loadingAnimation = findViewById(R.id.loading);
        resultDialog = findViewById(R.id.view_result_dialog);
        cropRectView = findViewById(R.id.view_select);
        loadingDialog = findViewById(R.id.view_loading);
        ImageView iv = findViewById(R.id.iv);
        AspectRatioFrameLayout2 container = findViewById(R.id.container);
        // Both extras are read before initPlayer, because initPlayer builds its media item from
        // videoPath.
        asset_id = getIntent().getStringExtra("id");
        videoPath = getIntent().getStringExtra("url");
        initListener();
        initPlayer();
        // Frame extraction runs on the bitmap executor, off the main thread; sizing the container
        // and showing the frame are posted back to the UI thread.
        AppExecutors.getInstance().getBitmapExecutor().execute(() -> {
            Bitmap bitmap = BitmapUtil.getBitmapFrameAt(videoPath, -1);
            runOnUiThread(() -> {
                // A width/height ratio at or below 0.5625 (9/16) marks a tall video, e.g.
                // 1080x1920 gives exactly 0.5625, so such videos get 45 dp side margins.
                if (((float) bitmap.getWidth()) / ((float) bitmap.getHeight()) <= 0.5625f) {
                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) container.getLayoutParams();
                    params.leftMargin = ScreenUtil.INSTANCE.dp2px(45f);
                    params.rightMargin = ScreenUtil.INSTANCE.dp2px(45f);
                    container.setLayoutParams(params);
                }
                // The container takes the frame's pixel size, and Glide shows the still frame in
                // iv, which is the preview visible in auto mode.
                container.setSize(bitmap.getWidth(), bitmap.getHeight());
                Glide.with(App.getInstance()).load(bitmap).into(iv);
            });
        });

    }

    /**
     * The duration is only known once the player is ready, so the seek bar maximum and the refresh
     * timer are set from the state listener rather than here.
     */
    private void initPlayer() {
        player = new SimpleExoPlayer.Builder(this)
                .build();
        playerView.setPlayer(player);
        playerView.setShowNextButton(false);
        playerView.setShowPreviousButton(false);
        playerView.setShowRewindButton(false);
        playerView.setShowFastForwardButton(false);
        playerView.setControllerAutoShow(false);
        // 添加 媒体.
        MediaItem mediaItem = MediaItem.fromUri(Uri.parse(videoPath));
        // 设置媒体并准备.
        player.setMediaItem(mediaItem);
        player.prepare();
        player.addListener(new Player.EventListener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                if (playbackState == Player.STATE_READY) {
                    // The seek bar works in milliseconds: its maximum is the duration cast to int,
                    // and the timer sets its progress from getCurrentPosition.
                    seekBar.setMax((int) player.getDuration());
                    //初始化定时器
                    initTimer();
                }
            }
        });
    }

    /**
     * Every button is routed to onClick; the seek bar gets its own listener.
     */
    private void initListener() {
        findViewById(R.id.btn_auto).setOnClickListener(this::onClick);
        findViewById(R.id.btn_manual).setOnClickListener(this::onClick);
        findViewById(R.id.iv_back).setOnClickListener(this::onClick);
        findViewById(R.id.tv_remove).setOnClickListener(this::onClick);
        ivPlay.setOnClickListener(this::onClick);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags trigger a seek; the timer's setProgress calls arrive with
                // fromUser false, so they don't feed back into seekTo.
                if (fromUser) {
                    if (player != null) {
                        player.seekTo(progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }


    /**
     * Launches the screen for a result; the caller gets RESULT_OK only when the user picks the
     * left button of the success dialog.
     */
    public static void start(Activity activity, String url, String id, boolean isNarrow, int requestCode) {
        Intent intent = new Intent(activity, DoRemoveSubtitleActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("id", id);
        intent.putExtra("narrowVideo", isNarrow);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Called from the polling worker thread, so all view changes are posted to the UI thread; the
     * right button finishes without setting a result, leaving the default cancelled result.
     */
    public void showSuccessDialog() {
        runOnUiThread(() -> {
            loadingAnimation.showLoadingView(false);
            loadingDialog.hide();
            resultDialog.setTitle("擦除完成");
            resultDialog.setLeftButtonVisible(true);
            resultDialog.setContent("视频已保存于系统相册");
            resultDialog.setLeftButton("返回首页");
            resultDialog.setRightButton("再擦一个");
            resultDialog.setLeftButtonListener((view) -> {
                setResult(RESULT_OK);
                finish();
            });
            resultDialog.setRightButtonListener((view) -> {
                finish();
            });
            resultDialog.setVisibility(View.VISIBLE);
        });
    }

    /**
     * The from code names the failed step: 1 cost check, 2 create, 3 submit, 4 status poll. Any
     * other code just hides the dialog on retry.
     */
    private void showFailedDialog(int from) {
        runOnUiThread(() -> {
            loadingDialog.hide();
            loadingAnimation.showLoadingView(false);
            resultDialog.setTitle("擦除失败");
            resultDialog.setLeftButtonVisible(false);
            resultDialog.setContent("擦除过程中出现了一些异常");
            resultDialog.setRightButton("立即重试");
            resultDialog.setRightButtonListener((view) -> {
                // Retry the step that failed
                switch (from) {
                    case 1:
                        getPayCount();
                        break;
                    case 2:
                        createJob();
                        break;
                    case 3:
                        submitJob(true);
                        break;
                    case 4:
                        getTaskStatus();
                        break;
                }
                resultDialog.setVisibility(View.GONE);
            });
            resultDialog.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Chosen erase mode; createJob reads it on a worker thread to pick between "auto" and
     * "manual".
     */
    private boolean ifAuto = true;

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.btn_auto:
                // Auto mode pauses the preview, shows the still frame and hides the progress bar
                // and the crop box.
                ifAuto = true;
                findViewById(R.id.btn_auto).setBackgroundResource(R.drawable.bg_video_select);
                findViewById(R.id.btn_manual).setBackgroundResource(R.drawable.bg_video_unselect);
                ((ImageView) findViewById(R.id.iv_auto)).setImageResource(R.drawable.icon_zdcc_sel);
                ((ImageView) findViewById(R.id.iv_manual)).setImageResource(R.drawable.icon_sdcc_nor);
                if (player != null) {
                    player.pause();
                }
                findViewById(R.id.iv).setVisibility(View.VISIBLE);
                findViewById(R.id.progress_container).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.tv)).setText("自动识别视频内的字幕并进行擦除");
                findViewById(R.id.tv_auto).setVisibility(View.VISIBLE);
                cropRectView.setVisibility(View.GONE);
                break;
            // Manual mode shows the crop box and the player progress, and hides the still frame so
            // the video shows through.
            case R.id.btn_manual:
                ifAuto = false;
                findViewById(R.id.btn_manual).setBackgroundResource(R.drawable.bg_video_select);
                findViewById(R.id.btn_auto).setBackgroundResource(R.drawable.bg_video_unselect);
                ((ImageView) findViewById(R.id.iv_auto)).setImageResource(R.drawable.icon_zdcc_nor);
                ((ImageView) findViewById(R.id.iv_manual)).setImageResource(R.drawable.icon_sdcc_sel);
                cropRectView.setVisibility(View.VISIBLE);
                findViewById(R.id.iv).setVisibility(View.INVISIBLE);
                findViewById(R.id.progress_container).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tv)).setText("手动框选字幕所在位置范围并进行擦除");
                findViewById(R.id.tv_auto).setVisibility(View.GONE);
                break;
            case R.id.iv_play:
                // On pause the icon is unselected right away; on play the timer sets the selected
                // state on its next tick.
                if (player.isPlaying()) {
                    player.pause();
                    ivPlay.setSelected(false);
                } else {
                    // Progress equal to the maximum means playback reached the end, so it restarts
                    // from 0 instead of resuming at the end.
                    if (seekBar.getProgress() == seekBar.getMax()) {
                        player.seekTo(0);
                    }
                    player.prepare();
                    player.setPlayWhenReady(true);
                    player.play();
                }
                break;
            case R.id.tv_remove:
                // Starts the erase chain; every later step is reached from here through the
                // dialogs.
                getPayCount();
                break;
        }
    }

    /**
     * Source video from the "url" extra, used for frame extraction, the player media item and the
     * upload in getPayCount.
     */
    private String videoPath;

    /**
     * 查询视频是扣点信息
     */
    public void getPayCount() {
        // On a network thread this uploads the video if no asset_id exists, fetches the
        // "subtitle_erase" point cost and fetches the user's rights. A non-zero errno from either
        // call, an empty asset id or any exception shows failure step 1.
        loadingDialog.show();
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                if (TextUtils.isEmpty(asset_id)) {
                    // checkUploadFile returns the new asset id; an empty return is caught by the
                    // check below.
                    asset_id = AiCutRenderActivity.checkUploadFile(videoPath, true);
                }
                if (TextUtils.isEmpty(asset_id)) {
                    showFailedDialog(1);
                    return;
                }
                BaseModel<VideoFetcherNeedPointData> model = VideoFetcherNeedPointData.getFetcherPayCount(asset_id, "subtitle_erase");
                if (model.errno != 0) {
                    showFailedDialog(1);
                    return;
                }

                UserRights rights = UserRights.getRights();
                if (rights.errno != 0) {
                    showFailedDialog(1);
                    return;
                }

                // The dialog is built on the UI thread from the two results captured by the
                // worker.
                runOnUiThread(() -> {
                    downloadDialog.setUserRights("（剩余" + model.data.remaining_point +
                            "）");
                    downloadDialog.setSpendPoint(" " + model.data.cost_number + " ");
                    StringBuilder sb = new StringBuilder();
                    // Joins the server text lines as bullets with newlines only between them, e.g.
                    // ["a","b"] gives "• a\n• b".
                    for (int i = 0; i < model.data.text.size(); i++) {
                        sb.append("• ").append(model.data.text.get(i));
                        if (i < model.data.text.size() - 1) {
                            sb.append("\n");
                        }
                    }

                    downloadDialog.setContentText(sb.toString());
                    // Equal counts are enough, e.g. 5 remaining and a cost of 5 shows the confirm
                    // dialog, whose right button hides it and starts createJob.
                    if (model.data.remaining_point >= model.data.cost_number) {
                        downloadDialog.setTitle("确认下载");
                        downloadDialog.setCloseButtonVisible(false);
                        downloadDialog.setLeftButtonVisible(true);
                        downloadDialog.setLeftText("取消");
                        downloadDialog.setLeftButtonListener((view) -> {
                            downloadDialog.setVisibility(View.GONE);
                        });
                        downloadDialog.setRightText("确定");
                        downloadDialog.setRightButtonVisible(true);
                        downloadDialog.setRightButtonListener((vv) -> {
                            downloadDialog.setVisibility(View.GONE);
                            createJob();
                        });
                        downloadDialog.setCenterButtonVisible(false);
                    } else {
                        downloadDialog.setTitle("视频点不足");
                        downloadDialog.setCloseButtonVisible(true);
                        // Grade 2 users get only the centre button for buying a package; others
                        // can also open PayActivity, whose result returns to onActivityResult
                        // through REQUEST_AliPAY.
                        if (rights.data.user_membership.vip_grade == 2) {
                            downloadDialog.setLeftButtonVisible(false);
                            downloadDialog.setRightButtonVisible(false);
                            downloadDialog.setCenterText("购买加量包");
                            downloadDialog.setCenterButtonVisible(true);
                            downloadDialog.setCenterButtonListener((vv) -> {
                                downloadDialog.setVisibility(View.GONE);
                                showPayPackageFragment();
                            });
                        } else {
                            downloadDialog.setLeftText("购买加量包");
                            downloadDialog.setLeftButtonVisible(true);
                            downloadDialog.setLeftButtonListener((vv) -> {
                                downloadDialog.setVisibility(View.GONE);
                                showPayPackageFragment();
                            });
                            downloadDialog.setRightText("升级会员");
                            downloadDialog.setRightButtonVisible(true);
                            downloadDialog.setRightButtonListener((vv) -> {
                                PayActivity.start(this, REQUEST_AliPAY, 1);
                            });
                            downloadDialog.setCenterButtonVisible(false);
                        }
                    }

                    // The loading dialog is hidden only after the pay dialog is fully set up, just
                    // before it appears.
                    loadingDialog.hide();
                    downloadDialog.setVisibility(View.VISIBLE);

                });

            } catch (Exception e) {
                showFailedDialog(1);
                e.printStackTrace();
            }
        });
    }

    /**
     * 创建任务
     */

    public void createJob() {
        // Builds the create-job body with the token, asset id and erase type, and posts it on a
        // network thread; an errno other than 0, a missing data object, an empty record id or any
        // exception shows failure step 2.
        loadingAnimation.showLoadingView(true);
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("token", App.getInstance().getToken());
                jsonObject.put("id", asset_id);
                jsonObject.put("origin", 0);
                if (ifAuto) {
                    jsonObject.put("erase_type", "auto");
                } else {
                    jsonObject.put("erase_type", "manual");
                    JSONArray array = new JSONArray();
                    // The manual region goes in as a one-element array under "text".
                    array.put(cropRectView.getRect());
                    jsonObject.put("text", array);
                }
                String result = OkHttpPool.request(jsonObject.toString(), OkHttpPool.getHeader("/veasset/video-subtitle-erase/create-job", jsonObject));
                JSONObject object = new JSONObject(result);
                // A missing errno defaults to -1, so a response without it counts as a failure.
                int errno = object.optInt("errno", -1);
                if (errno != 0) {
                    showFailedDialog(2);
                    return;
                }
                JSONObject data = object.optJSONObject("data");
                if (data == null) {
                    showFailedDialog(2);
                    return;
                }

                // optString returns an empty string for a missing key, which the isEmpty check
                // below treats as a failure.
                record_id = data.optString("record_id");
                if (TextUtils.isEmpty(record_id)) {
                    showFailedDialog(2);
                    return;
                }

                // Chained straight from this worker thread; submitJob queues its own request on
                // networkIO.
                submitJob(false);
            } catch (Exception e) {
                showFailedDialog(2);
                e.printStackTrace();
            }
        });
    }

    /**
     * 提交任务
     */
    public void submitJob(boolean isRetry) {
        // Submits the job named by record_id; on success it chains into polling, otherwise it
        // shows failure step 3.
        loadingAnimation.showLoadingView(true);
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("token", App.getInstance().getToken());
                jsonObject.put("record_id", record_id);
                jsonObject.put("origin", 0);
                jsonObject.put("is_retry", isRetry);
                String result = OkHttpPool.request(jsonObject.toString(), OkHttpPool.getHeader("/veasset/video-subtitle-erase/submit-job", jsonObject));
                JSONObject object = new JSONObject(result);
                int errno = object.optInt("errno", -1);
                if (errno != 0) {
                    showFailedDialog(3);
                    return;
                }
                JSONObject data = object.optJSONObject("data");
                if (data == null) {
                    showFailedDialog(3);
                    return;
                }
                // The server may return a record id; a non-empty one replaces the current id,
                // otherwise the id from createJob stays.
                String id = data.optString("record_id");
                if (!TextUtils.isEmpty(id)) {
                    record_id = id;
                }
                // Only status 1 is accepted; a missing status reads as 0 and fails.
                int status = data.optInt("status");
                if (status != 1) {
                    showFailedDialog(3);
                    return;
                }
                getTaskStatus();
            } catch (Exception e) {
                showFailedDialog(3);
                e.printStackTrace();
            }
        });
    }


    /**
     * 获取任务状态
     */
    public void getTaskStatus() {
        // Polls the task with the same request body until it succeeds, fails or throws; all
        // failures show step 4.
        loadingAnimation.showLoadingView(true);
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("token", App.getInstance().getToken());
                jsonObject.put("record_id", record_id);
                // Poll until the task either fails (3) or finishes (2)
                while (true) {
                    // The loop ends only on a non-zero errno, status 3, status 2, or an exception;
                    // other statuses sleep 200 ms and ask again.
                    String result = OkHttpPool.request(jsonObject.toString(), OkHttpPool.getHeader("/veasset/video-subtitle-erase/get-task-status", jsonObject));
                    BaseModel<SubtitleRemoveData> model = OkHttpPool.GSON_INSTANCE.fromJson(result, new TypeToken<BaseModel<SubtitleRemoveData>>() {
                    }.getType());
                    if (model.errno != 0) {
                        showFailedDialog(4);
                        return;
                    }
                    if (model.data.subtitle_erase_status == 3) {
                        showFailedDialog(4);
                        return;
                    }
                    if (model.data.subtitle_erase_status == 2) {
                        // Status 2 downloads the result into the app's external cache directory,
                        // and the returned local path is then copied to the album.
                        String file = OkHttpPool.download(model.data.url, App.getInstance().getExternalCacheDir().getPath(), "");
                        // Makes sure the album name ends in .mp4, e.g. "clip" becomes "clip.mp4"
                        // while "clip.mp4" is left as is.
                        if (!model.data.mp4_asset.name.endsWith(".mp4")) {
                            model.data.mp4_asset.name = (model.data.mp4_asset.name + ".mp4");
                        }
                        copyToAlbum(model.data.mp4_asset.name, file);
                        showSuccessDialog();
                        return;
                    }
                    Thread.sleep(200);
                }
            } catch (Exception e) {
                showFailedDialog(4);
                e.printStackTrace();
            }
        });
    }


    /**
     * Copies the downloaded file to the camera folder and broadcasts a media-scan intent for the
     * copy so the gallery lists it; returns the copied path.
     */
    public String copyToAlbum(String fileName, String src) {
        String dst = getRealOutputPath(fileName);
        String out = FileUtils.copyFile(src, dst);
        Intent localIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        localIntent.setData(Uri.fromFile(new File(out)));
        sendBroadcast(localIntent);
        return out;
    }

    /**
     * Creates DCIM/Camera under external storage if it is missing, then checks that the name stays
     * inside that folder.
     */
    private String getRealOutputPath(String name) {
        File file = new File(Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DCIM + File.separator + "Camera");
        if (!file.exists()) {
            file.mkdirs();
        }
        try {
            // The name is resolved canonically against the folder, so a name like "../x.mp4" falls
            // outside it and throws IllegalArgumentException, which reaches getTaskStatus's catch
            // and shows failure step 4.
            String base = file.getCanonicalPath() + File.separator;
            if (!new File(file, name).getCanonicalPath().startsWith(base)) {
                throw new IllegalArgumentException("Invalid file name: " + name);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid file name: " + name, e);
        }
        // The returned path is built from the raw name, not from the canonical form used in the
        // check.
        return Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DCIM + File.separator + "Camera" + "/" + name;
    }


    /**
     * Replaces the container content with the package fragment under the tag "pay_package", the
     * tag hideDetailFragment looks up.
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
     * Request code passed to PayActivity.start; onActivityResult uses it to spot returns from
     * payment.
     */
    public static final int REQUEST_AliPAY = 81;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After a successful payment the cost check runs again, so the dialog shows the updated
        // points.
        if (REQUEST_AliPAY == requestCode && Activity.RESULT_OK == resultCode) {
            downloadDialog.setVisibility(View.GONE);
            getPayCount();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * commitNow removes the fragment at once, before the container is hidden; nothing is committed
     * when no "pay_package" fragment exists.
     */
    private void hideDetailFragment() {
        runOnUiThread(() -> {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Fragment f = fragmentManager.findFragmentByTag("pay_package");
            if (null != f) {
                fragmentTransaction.remove(f);
                fragmentTransaction.commitNow();
            }

            findViewById(R.id.fragment_container).setVisibility(View.GONE);
        });
    }


    @Override
    public void onBackPressed() {
        // Back closes the top overlay first, in this order: package fragment, pay dialog, loading
        // view, result dialog; only when none is visible does it leave the screen.
        if (findViewById(R.id.fragment_container).getVisibility() == View.VISIBLE) {
            hideDetailFragment();
        } else if (downloadDialog.getVisibility() == View.VISIBLE) {
            downloadDialog.setVisibility(View.GONE);
        } else if (loadingAnimation.getVisibility() == View.VISIBLE) {
            // Only the loading view is hidden; a network step already running keeps going and may
            // still show a result dialog.
            loadingAnimation.showLoadingView(false);
        } else if (resultDialog.getVisibility() == View.VISIBLE) {
            resultDialog.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    private void initTimer() {
        // Cancels any earlier timer first, since STATE_READY can be reached more than once and
        // would otherwise start a second refresh loop.
        if (timer != null)
            timer.cancel();

        timer = new Timer();
        // Runs at once and then every 100 ms on the timer thread; the player is read only inside
        // the posted runnable, on the main thread that ExoPlayer expects.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (player != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            seekBar.setProgress((int) player.getCurrentPosition());
                            ivPlay.setSelected(player.isPlaying());
                        }
                    });
                }
            }
        }, 0, 100);
    }

    @Override
    protected void onPause() {
        // Playback stops whenever the screen leaves the foreground; the seek position is kept.
        if (player != null) {
            player.pause();
        }
        super.onPause();
    }

    // 释放资源
    @Override
    protected void onDestroy() {
        // Releases the player and stops the refresh timer so its task no longer posts UI updates.
        if (player != null) {
            player.release();
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDestroy();
    }
}
