/*
 * Plays a preview video passed in as JSON on a custom seek bar and time labels that a 100 ms timer
 * keeps in step, and saves videos into the device camera folder. Tapping download copies the
 * preview video straight to the album when paid_status is 1. Otherwise it asks the server for a
 * point cost and shows a confirm or top-up panel, and on confirm it charges the points, fetches
 * the render detail, downloads the result video and copies it to the album. Network work runs on
 * the shared network executor and every view change is sent back through runOnUiThread or the
 * main-thread handler. A denied storage permission is resumed in onRequestPermissionsResult by
 * request code: 1001 retries the preview copy and 101 retries the copy of the path kept in
 * tempPath.
 */
package com.pelreno.app.aicut;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.pelreno.app.App;
import com.pelreno.app.R;
import com.pelreno.app.aicut.data.AiProductGroup;
import com.pelreno.app.aicut.data.BaseModel;
import com.pelreno.app.aicut.data.RenderDetail;
import com.pelreno.app.homepage.PayActivity;
import com.pelreno.app.homepage.data.UserRights;
import com.pelreno.app.homepage.fragment.PayPackageFragment;
import com.pelreno.app.utils.AppExecutors;
import com.pelreno.app.utils.FileUtils;
import com.pelreno.app.utils.OkHttpPool;
import com.pelreno.app.utils.PermissionUtil;
import com.pelreno.app.utils.ToastUtil;
import com.pelreno.app.widget.PayDownloadDialog;
import com.pelreno.app.widget.ProgressDialog;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class AiProductPreviewActivity extends AppCompatActivity {

    /**
     * Built from the "json" extra in onCreate; pay() later overwrites paid_status with the value
     * from the render detail, so after a charge that reports 1, a later download tap takes the
     * direct-copy branch.
     */
    private AiProductGroup.Item item;
    private SimpleExoPlayer player;
    private ImageView ivPlay;
    private SeekBar seekBar;
    private TextView tvCurrent;
    private TextView tvTotal;
    /**
     * A view inside the layout, not a window: it is opened and closed only through setVisibility,
     * and showDownloadWindow reconfigures its buttons before each showing.
     */
    private PayDownloadDialog payDownloadDialog;

    /**
     * Holds the downloaded file's path while storage permission is requested with code 101, so
     * onRequestPermissionsResult can finish that copy once permission is granted.
     */
    private String tempPath;
    /**
     * Created on first use in showProgressBar and reused for every later show and dismiss.
     */
    private ProgressDialog dialog;

    /**
     * The item argument must be the JSON of an AiProductGroup.Item, because onCreate parses it
     * back with the shared Gson instance; title becomes the header text.
     */
    public static void start(Context context, String item, String title) {
        Intent intent = new Intent(context, AiProductPreviewActivity.class);
        intent.putExtra("json", item);
        intent.putExtra("name", title);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ai_product_preview);
        // The preview URL and record id read later all come from this parsed object, so the extra
        // has to hold a complete item.
        item = OkHttpPool.GSON_INSTANCE.fromJson(getIntent().getStringExtra("json"), AiProductGroup.Item.class);
        TextView tvTitle = findViewById(R.id.tv_title);
        payDownloadDialog = findViewById(R.id.view_download);
        tvTitle.setText(getIntent().getStringExtra("name"));
        tvTitle.setSelected(true);

        playerView = findViewById(R.id.player_view);
        seekBar = findViewById(R.id.seek_bar);
        tvCurrent = findViewById(R.id.tv_current);
        tvTotal = findViewById(R.id.tv_total);
        ivPlay = findViewById(R.id.iv_play);

        findViewById(R.id.iv_back).setOnClickListener(this::OnClick);
        ivPlay.setOnClickListener(this::OnClick);
        findViewById(R.id.tv_download).setOnClickListener(this::OnClick);

        // Only the player and surface of the styled view are used; the controller is stripped and
        // never shows on its own, because play, seek and time display come from the custom views
        // wired up above.
        player = new SimpleExoPlayer.Builder(this).build();
        playerView.setPlayer(player);
        //隐藏控制视图中的某些功能
        playerView.setShowNextButton(false); // 隐藏下一首按钮
        playerView.setShowPreviousButton(false); // 隐藏上一首按钮
        playerView.setShowRewindButton(false); // 隐藏快退按钮
        playerView.setShowFastForwardButton(false); // 隐藏快进按钮
        playerView.setControllerAutoShow(false); // 隐藏界面，且不会自动显示

        // Playback starts at once, but the duration is not read here; the seek bar and total label
        // wait for the first STATE_READY callback.
        MediaItem mediaItem = MediaItem.fromUri(Uri.parse(item.preview_video_url));
        player.setMediaItem(mediaItem);
        player.prepare();
        player.play();

        player.addListener(new Player.EventListener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                // STATE_READY can fire again after a seek or rebuffer, so this block can run more
                // than once; initTimer cancels any earlier timer, which leaves only one ticking.
                // Example: a 125,000 ms duration gives 125 / 60 = 2 minutes and 125 % 60 = 5
                // seconds, shown as "02:05".
                if (playbackState == Player.STATE_READY) {
                    // 初始化 SeekBar 最大值为视频总时长
                    seekBar.setMax((int) player.getDuration());
                    int min = (int) player.getDuration() / 1000 / 60;
                    int sec = ((int) player.getDuration() / 1000) % 60;
                    tvTotal.setText(String.format("%02d:%02d", min, sec));
                    ivPlay.setSelected(true);
                    initTimer();
                }
            }
        });

        // Seek bar units are milliseconds, matching the max set from the duration, so progress
        // goes straight to seekTo. Only user drags seek; the timer's setProgress calls arrive with
        // fromUser false, so they don't feed back into the player.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // 当进度条的值发生变化时调用
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // 如果进度是由用户引起的，而不是由系统设置的
                if (fromUser) {
                    // 设置 ExoPlayer 的播放进度
                    player.seekTo(progress);
                }
            }

            // 当用户开始拖动进度条时调用
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // 当用户停止拖动进度条时调用
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Back finishes the activity directly, so unlike onBackPressed it doesn't close an open add-on
     * pack panel first.
     */
    public void OnClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_play:
                if (player.isPlaying()) {
                    player.pause();
                    ivPlay.setSelected(false);
                } else {
                    // At the end of playback the timer has pushed progress up to the duration,
                    // which equals max, so playback restarts from 0 instead of sitting at the end.
                    if (seekBar.getProgress() == seekBar.getMax()) {
                        player.seekTo(0);

                    }
                    player.prepare();
                    player.setPlayWhenReady(true);
                    player.play();

                }

                break;
            case R.id.tv_download://下载
                // A value of 1 skips the cost quote and saves the preview video; any other value
                // goes through the point quote and charge flow.
                if (item.paid_status == 1) {
                    copyToAlbum();
                } else {
                    showDownloadWindow();
                }

                break;

        }
    }

    //0:开始下载 1:下载中 2:下载完成
    private void showDownloading(int status) {
        // Safe to call from worker threads because it posts to the UI thread. Status 0 shows the
        // overlay's first stage and spins the icon, 1 swaps to the progress stage, and any other
        // value hides the whole overlay.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (status == 0) {
                    findViewById(R.id.view_downloading).setVisibility(View.VISIBLE);
                    findViewById(R.id.view_downloading1).setVisibility(View.VISIBLE);
                    findViewById(R.id.view_downloading2).setVisibility(View.GONE);
                    Animation anim = AnimationUtils.loadAnimation(AiProductPreviewActivity.this, R.anim.progress_anim);
                    LinearInterpolator lin = new LinearInterpolator();
                    anim.setInterpolator(lin);
                    findViewById(R.id.iv_downloading).startAnimation(anim);
                } else if (status == 1) {
                    findViewById(R.id.view_downloading1).setVisibility(View.GONE);
                    findViewById(R.id.view_downloading2).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.view_downloading).setVisibility(View.GONE);
                }
            }
        });

    }

    //支付
    private void pay() {
        // Each failure branch below toasts and calls showDownloading(2), so the overlay opened
        // here is closed on every path except a successful download, which closes it inside
        // copyToAlbum(String).
        showDownloading(0);
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                JSONObject object = new JSONObject();
                object.put("token", App.getInstance().getToken());
                JSONArray array = new JSONArray();
                array.put(item.record_id);
                object.put("record_ids", array);

                // The body holds the token plus a single-element record_ids array; the header
                // helper is given the endpoint path and the same body.
                String response = OkHttpPool.request(object.toString(), OkHttpPool.getHeader("/workbench/render/charge-multiple", object));
                JSONObject jsonObject = new JSONObject(response);
                // A missing errno counts as -1, so a response without that field is treated as a
                // failure.
                int errno = jsonObject.optInt("errno", -1);
                if (errno == 0) {
                    // The render detail is fetched synchronously on this worker thread, and its
                    // result_video_url is what gets downloaded, not the preview URL.
                    BaseModel<RenderDetail> baseModel = AiCutRenderActivity.getRenderDetail(item.record_id);
                    item.paid_status = baseModel.data.paid_status;
                    if (baseModel.errno == 0) {
                        showDownloading(1);
                        // The file lands in the template save path first; onSuccess hands its path
                        // to copyToAlbum(String), which copies it into the camera folder and hides
                        // the overlay.
                        OkHttpPool.download(baseModel.data.result_video_url, App.getInstance().getTemplateSavePath(), "", new OkHttpPool.DownloadListener() {
                            @Override
                            public void onSuccess(File file) {
                                copyToAlbum(file.getPath());
                            }

                            @Override
                            public void onProgress(int progress) {
                                // updateProgress posts to the UI thread itself, so this callback
                                // may run on any thread.
                                updateProgress(progress);
                            }

                            @Override
                            public void onFail(Exception e) {
                                ToastUtil.showShortToastCenter(e.getMessage());
                                showDownloading(2);
                            }
                        });

                    } else {
                        ToastUtil.showShortToastCenter(baseModel.errormsg);
                        showDownloading(2);
                    }
                } else {
                    ToastUtil.showShortToastCenter(jsonObject.optString("errormsg", "请求失败，请重试。"));
                    showDownloading(2);
                }

            } catch (Exception e) {
                // Any exception, including a non-JSON response that fails to parse, ends in the
                // same generic toast and closes the overlay.
                e.printStackTrace();
                ToastUtil.showShortToastCenter("请求失败，请重试。");
                showDownloading(2);
            }
        });
    }

    /**
     * The same integer drives the bar and the label, e.g. 42 sets progress 42 and shows "42%".
     */
    private void updateProgress(int progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgressBar progressBar = findViewById(R.id.progress_download);
                TextView tvProgress = findViewById(R.id.tv_progress_downloading);


                progressBar.setProgress(progress);
                tvProgress.setText(progress + "%");
            }
        });
    }

    private StyledPlayerView playerView;
    /**
     * Built with the no-argument constructor while the activity is being created on the main
     * thread, so it binds to the main looper and timer ticks posted here can touch views and the
     * player.
     */
    private final android.os.Handler handler = new android.os.Handler();
    private Timer timer;


    /**
     * mkdirs runs before the path is built so the copy has an existing Camera directory to write
     * into.
     */
    private String getRealOutputPath() {
        File newFile = new File(Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DCIM + File.separator + "Camera");
        if (!newFile.exists()) {
            newFile.mkdirs();
        }
        // The millisecond timestamp gives each save its own name, in the form
        // DCIM/Camera/pelreno<millis>.mp4.
        return Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DCIM + File.separator + "Camera" + "/pelreno" + System.currentTimeMillis() + ".mp4";
    }


    /**
     * 视频保存在相册
     */
    public void copyToAlbum(String path) {
        // Everything, including the file copy, runs on the UI thread. Without permission, the path
        // is stored and the request uses code 101, and the overlay is left as it is until the copy
        // runs after permission is granted.
        runOnUiThread(() -> {
            //判断下是否有读写权限
            if (ContextCompat.checkSelfPermission(AiProductPreviewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                //没有权限，显示权限申请提示,并申请权限
                PermissionUtil.showPermissionToast(this, getString(R.string.permission_save_product), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
                tempPath = path;
            } else {
                String dest = getRealOutputPath();
                FileUtils.copyFile(path, dest);
                // The media scanner broadcast makes the gallery pick up the new file at dest, not
                // the temporary download.
                Intent mediaIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                File file = new File(dest);
                Uri uri = Uri.fromFile(file);
                mediaIntent.setData(uri);
                sendBroadcast(mediaIntent);
                showDownloading(2);
                ToastUtil.showShortToastCenter("视频下载成功，已保存到相册");
            }
        });
    }

    /**
     * 返回时若加量包页面可见则先关闭
     */
    @Override
    public void onBackPressed() {
        // While the add-on pack container is visible, back closes that panel and keeps the
        // activity open.
        if (findViewById(R.id.fragment_container).getVisibility() == View.VISIBLE) {
            hideDetailFragment();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * 移除fragment
     */
    private void hideDetailFragment() {
        // commitNow removes the fragment synchronously, so it is gone by the time the container is
        // hidden; the tag must match the one used in showPayPackageFragment.
        runOnUiThread(() -> {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            Fragment detailFragment = fragmentManager.findFragmentByTag("pay_package");
            if (detailFragment != null) {
                transaction.remove(detailFragment);
                transaction.commitNow();
            }
            findViewById(R.id.fragment_container).setVisibility(View.GONE);
        });

    }


    public void showPayPackageFragment() {
        runOnUiThread(() -> {
            PayPackageFragment fragment = PayPackageFragment.newInstance();
            // The container is made visible before the replace so onBackPressed sees it as open
            // and routes back to hideDetailFragment.
            findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, "pay_package").commit();
            getSupportFragmentManager().beginTransaction().show(fragment);
        });

    }

    /**
     * The cost quote and the user rights are both fetched on the worker thread; the panel is
     * configured only after both are in hand, and the loading dialog is hidden on every path.
     */
    public void showDownloadWindow() {
        showProgressBar(true);
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                JSONObject object = new JSONObject();
                object.put("token", App.getInstance().getToken());
                JSONArray array = new JSONArray();
                array.put(item.record_id);
                object.put("record_ids", array);

                String response = OkHttpPool.request(object.toString(), OkHttpPool.getHeader("/workbench/render/get-render-cost", object));
                JSONObject jsonObject = new JSONObject(response);
                int errno = jsonObject.optInt("errno", -1);
                if (errno == 0) {
                    // A response without a data object makes optJSONObject return null, and the
                    // resulting exception falls into the generic failure toast below.
                    int point = jsonObject.optJSONObject("data").optInt("point");
                    UserRights userRights = UserRights.getRights();
                    // 用户点文案组装
                    StringBuilder builder = new StringBuilder();
                    JSONArray textArray = jsonObject.optJSONObject("data").optJSONArray("text");
                    if (textArray != null) {
                        // Each entry gets a bullet and entries are joined by newlines with none at
                        // the end; for example, ["a", "b"] becomes "• a\n• b".
                        for (int i = 0; i < textArray.length(); i++) {
                            builder.append("• ").append(textArray.get(i).toString());
                            if (i < textArray.length() - 1) {
                                builder.append("\n");
                            }
                        }
                    }

                    runOnUiThread(() -> {
                        if (userRights.errno == 0) {
                            // Remaining points are quota minus used. Example: point_size 100 and
                            // point_used 70 leave 30, so a cost of 20 shows the confirm buttons
                            // and a cost of 40 shows the top-up choices.
                            int usePoint = userRights.data.point_size - userRights.data.point_used;
                            payDownloadDialog.setUserRights("（剩余" + usePoint + "）");
                            payDownloadDialog.setSpendPoint(" " + point + " ");
                            payDownloadDialog.setContentText(builder.toString());
                            if (usePoint >= point) {
                                //点数足够
                                payDownloadDialog.setTitle("确认下载");
                                payDownloadDialog.setTitle("确认下载");
                                payDownloadDialog.setCloseButtonVisible(false);
                                payDownloadDialog.setLeftButtonVisible(true);
                                payDownloadDialog.setLeftText("取消");
                                payDownloadDialog.setRightText("确定");
                                payDownloadDialog.setLeftButtonListener(v -> payDownloadDialog.setVisibility(View.GONE));
                                // Confirm hides the panel before pay() opens the downloading
                                // overlay, so the two never show at once.
                                payDownloadDialog.setRightButtonListener(v -> {
                                    payDownloadDialog.setVisibility(View.GONE);
                                    pay();
                                });
                                payDownloadDialog.setCenterButtonVisible(false);
                            } else {
                                //点数不足
                                payDownloadDialog.setTitle("视频点不足");
                                payDownloadDialog.setCloseButtonVisible(true);
                                // With vip_grade 2, only the center button is offered and it leads
                                // to the add-on pack; any other grade gets add-on pack on the left
                                // and membership upgrade on the right.
                                if (userRights.data.user_membership.vip_grade == 2) {
                                    //会员下载视频点不足，需要弹出加量包，然后购买
                                    payDownloadDialog.setLeftButtonVisible(false);
                                    payDownloadDialog.setRightButtonVisible(false);

                                    payDownloadDialog.setCenterButtonVisible(true);
                                    payDownloadDialog.setCenterButtonListener(v -> {
                                        payDownloadDialog.setVisibility(View.GONE);
                                        showPayPackageFragment();
                                    });
                                } else {
                                    payDownloadDialog.setLeftText("购买加量包");
                                    payDownloadDialog.setLeftButtonVisible(true);
                                    payDownloadDialog.setLeftButtonListener(v -> {
                                        payDownloadDialog.setVisibility(View.GONE);
                                        showPayPackageFragment();
                                    });
                                    payDownloadDialog.setRightText("升级会员");
                                    payDownloadDialog.setRightButtonVisible(true);
                                    // This button opens PayActivity without hiding the panel, so
                                    // the panel is still visible when the user comes back.
                                    payDownloadDialog.setRightButtonListener(v -> PayActivity.start(this, 81, 1));
                                    payDownloadDialog.setCenterButtonVisible(false);
                                }
                            }
                            payDownloadDialog.setVisibility(View.VISIBLE);
                        } else {
                            ToastUtil.showShortToastCenter(userRights.errormsg);
                        }
                        // Runs after either branch, so the loading dialog closes whether the
                        // rights lookup succeeded or failed.
                        showProgressBar(false);
                    });
                } else {
                    ToastUtil.showShortToastCenter(jsonObject.optString("errormsg", "请求失败，请重试。"));
                    showProgressBar(false);
                }

            } catch (Exception e) {
                e.printStackTrace();
                ToastUtil.showShortToastCenter("请求失败，请重试。");
                showProgressBar(false);
            }
        });
    }

    /**
     * The destination path is computed on the UI thread before the worker starts. The worker
     * downloads the preview URL synchronously and copies it, and the broadcast and toast return to
     * the UI thread; without permission it asks with code 1001 and does nothing else.
     */
    public void copyToAlbum() {
        //判断下是否有读写权限
        if (ContextCompat.checkSelfPermission(AiProductPreviewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            //没有权限，显示权限申请提示,并申请权限
            PermissionUtil.showPermissionToast(this, getString(R.string.permission_save_product), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1001);
        } else {
            String dest = getRealOutputPath();
            showProgressBar(true);
            AppExecutors.getInstance().networkIO().execute(() -> {
                try {
                    String localPath = OkHttpPool.download(item.preview_video_url, App.getInstance().getTemplateSavePath(), "");
                    FileUtils.copyFile(localPath, dest);
                    runOnUiThread(() -> {
                        Intent mediaIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        File file = new File(dest);
                        Uri uri = Uri.fromFile(file);
                        mediaIntent.setData(uri);
                        sendBroadcast(mediaIntent);
                        ToastUtil.showShortToastCenter("视频下载成功，已保存到相册");
                        showProgressBar(false);
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed download or copy goes to the generic toast, and the loading dialog
                    // is closed so the screen doesn't stay blocked.
                    ToastUtil.showShortToastCenter("请求失败，请重试。");
                    showProgressBar(false);
                }
            });


        }
    }

    /**
     * Callable from worker threads because the dialog is created and toggled only inside
     * runOnUiThread.
     */
    public void showProgressBar(boolean show) {
        runOnUiThread(() -> {
            if (dialog == null) {
                dialog = new ProgressDialog();
            }
            if (show) {
                dialog.showDialog(this);
            } else {
                dialog.dismiss();
            }
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each code retries the call that made the request: 1001 reruns the preview copy and 101
        // reruns the copy of tempPath. A denial does nothing further, and other codes go to the
        // superclass.
        if (requestCode == 1001) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                copyToAlbum();
            }
        } else if (requestCode == 101) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                copyToAlbum(tempPath);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onPause() {
        // 暂停播放
        if (player != null) {
            // The timer keeps ticking while paused and sets ivPlay from isPlaying, so the play
            // icon shows the paused state when the user returns.
            player.pause();
        }
        super.onPause();
    }


    @Override
    protected void onDestroy() {
        // The timer is cancelled before the player is released and nulled, and each queued tick
        // checks player for null, so a tick posted just before destruction does nothing.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    /**
     * The Timer runs on its own background thread, so each tick only posts to the main handler,
     * where the player and views are read and updated. Example: a position of 65,400 ms sets
     * progress to 65400 and shows 65 / 60 = 1 minute and 65 % 60 = 5 seconds as "01:05".
     */
    private void initTimer() {
        // 每100ms在主线程更新一次播放进度
        // 计时器
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(() -> {
                    if (player != null) {
                        seekBar.setProgress((int) player.getCurrentPosition());
                        int min = (int) player.getCurrentPosition() / 1000 / 60;
                        int sec = ((int) player.getCurrentPosition() / 1000) % 60;
                        tvCurrent.setText(String.format("%02d:%02d", min, sec));
                        ivPlay.setSelected(player.isPlaying());
                    }
                });
            }
        }, 0, 100); // 每100ms执行一次
    }
}
