/*
 * Shows one template passed in as JSON, plays its demo video with ExoPlayer under a custom seek
 * bar and clock, and offers collect, share and use actions. Network calls run on the AppExecutors
 * networkIO pool and post UI changes back through runOnUiThread, with showProgressBar turning the
 * spinner on before a request and off when it ends. Collecting first calls the single-collect
 * endpoint. An errno of 40078 opens the folder list, and submitting that list goes to the move or
 * batch endpoint depending on move_collection_id, which an earlier successful collect saved. Using
 * the template fetches its detail and then does one of three things: shows the update panel, opens
 * the clip editor, or opens a template editor from local files, downloading them first when they
 * are missing. Overlay panels are switched by visibility, and each back press closes one of them
 * before the activity itself is left.
 */
package com.pelreno.app.standardtemplate;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.jiguang.verifysdk.api.JVerificationInterface;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.pelreno.app.App;
import com.pelreno.app.Base.BaseActivity;
import com.pelreno.app.R;
import com.pelreno.app.clipedit.ClipTemplateEditActivity;
import com.pelreno.app.homepage.adapter.AddCollectFolderAdapter;
import com.pelreno.app.homepage.data.AlbumData;
import com.pelreno.app.homepage.data.CheckVersionData;
import com.pelreno.app.homepage.data.TemplateMusicInfo;
import com.pelreno.app.homepage.fragment.MyFragment;
import com.pelreno.app.homepage.fragment.ShareFragment;
import com.pelreno.app.login.MainLoginActivity;
import com.pelreno.app.standardtemplate.model.Template;
import com.pelreno.app.standardtemplate.model.TemplateInfo;
import com.pelreno.app.standardtemplate.widget.CircleProgressView;
import com.pelreno.app.utils.AppExecutors;
import com.pelreno.app.utils.ButtonDelayUtil;
import com.pelreno.app.utils.OkHttpPool;
import com.pelreno.app.utils.PermissionUtil;
import com.pelreno.app.utils.ToastUtil;
import com.pelreno.app.utils.VerifyUtils;
import com.pelreno.app.utils.VersionUtils;
import com.pelreno.app.widget.EditCollectFolderView;
import com.pelreno.app.widget.ProgressDialog;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class TemplatePreviewActivity extends BaseActivity {
    private SeekBar seekBar;
    private TextView tvCurrent;
    private TextView tvTotal;
    private ImageView ivPlay;
    private ImageView btn_collect;
    private SimpleExoPlayer player;
    /**
     * Created during field initialisation on the main thread, so Runnables posted from the Timer
     * thread in initTimer run on the UI thread where views may be touched.
     */
    private Handler handler = new Handler();
    /**
     * Refreshes position and play state every 100 ms. It is replaced each time playback becomes
     * ready and cancelled in onDestroy.
     */
    private Timer timer;
    /**
     * Parsed from the "data" extra. initView stops before filling the labels and loading video
     * when this is null.
     */
    public TemplateInfo templateInfo;
    private final int REQUEST_SELECT_IMAGE = 101;
    private final int REQUEST_PERMISSION_SINGLE = 202;
    private EditCollectFolderView editCollectFolderView;
    private AddCollectFolderAdapter adapter;
    private CircleProgressView progressView;
    private FrameLayout progressViewContainer;
    /**
     * Large play overlay. It is shown on pause and hidden on play by the shared play/pause click
     * branch.
     */
    private ImageView btn_play;
    private ProgressDialog dialog;

    /**
     * Folder ids to preselect in the folder list. Cleared when the list is closed or a batch
     * collect succeeds.
     */
    private List<String> newCollectionIds = new ArrayList<>();
    /**
     * Folder id taken from a successful single collect. While non-empty, the folder-list submit
     * moves the template out of this folder instead of adding it. It is cleared on the 40078
     * reply.
     */
    private String move_collection_id;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_template_preview);
        // Parsing must come before initView, which reads templateInfo. initListener must come
        // after initView because it uses the player, seek bar and buttons created there.
        templateInfo = TemplateInfo.fromJson(getIntent().getStringExtra("data"));
        initView();
        initListener();
    }

    /**
     * Callable from any thread because the view work is posted with runOnUiThread, so worker
     * lambdas and finally blocks can call it directly.
     */
    public void showProgressBar(boolean isShow) {
        runOnUiThread(() -> {
            View progressView = findViewById(R.id.progress_view);
            progressView.setVisibility(isShow ? View.VISIBLE : View.GONE);
            if (isShow) {
                // The rotation is reloaded and restarted on every show, so the spinner always
                // spins when it is visible.
                Animation rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.progress_anim);
                LinearInterpolator lin = new LinearInterpolator();
                rotateAnimation.setInterpolator(lin);
                findViewById(R.id.progress_iv).startAnimation(rotateAnimation);
            }
        });
    }

    /**
     * Started for a result because, when an editor returns RESULT_OK, onActivityResult passes
     * RESULT_OK on to this caller and finishes.
     */
    public static void start(Activity context, String data, int requestCode) {
        Intent intent = new Intent(context, TemplatePreviewActivity.class);
        intent.putExtra("data", data);
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked because pickSingleMedia asks for a single permission.
        // On denial nothing happens and the picker stays closed.
        if (requestCode == REQUEST_PERMISSION_SINGLE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pickSingleMedia();
        }
    }

    /**
     * Loads every folder for this template in one page (page_size 10000) and shows the folder-list
     * panel. A non-empty id is appended to newCollectionIds so that folder appears preselected.
     */
    public void showCollectView(String id) {
        showProgressBar(true);
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("token", App.getInstance().getToken());
                jsonObject.put("page_size", 10000);
                jsonObject.put("template_id", templateInfo.templateId);
                jsonObject.put("type", 1);
                String content = jsonObject.toString();
                Map<String, String> headParam = OkHttpPool.getHeader("/workbench/collection/uncollections_tree", jsonObject);
                String res = OkHttpPool.request(content, headParam);
                if (!TextUtils.isEmpty(res)) {
                    AlbumData albumInfo = OkHttpPool.GSON_INSTANCE.fromJson(res, AlbumData.class);
                    // An empty response or a non-zero errno leaves the panel hidden; the finally
                    // block still removes the spinner.
                    if (albumInfo.errno == 0) {
                        runOnUiThread(() -> {
                            // The adapter rows are only replaced when the returned list is
                            // non-empty, yet the panel is shown in every success case, so an empty
                            // result shows whatever rows the adapter already held.
                            if (albumInfo.data.res != null && albumInfo.data.res.list != null && albumInfo.data.res.list.size() > 0) {
                                adapter.setData(albumInfo.data.res.list);
                                if (!TextUtils.isEmpty(id)) {
                                    newCollectionIds.add(id);
                                    adapter.setSelectData(newCollectionIds);
                                }
                            }
                            findViewById(R.id.view_collect_detail).setVisibility(View.VISIBLE);
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs even after an exception, so a failed load never leaves the spinner stuck.
                showProgressBar(false);
            }
        });
    }

    /**
     * Shows a banner naming the folder the template was put in, then hides it after 3000 ms on the
     * UI thread.
     */
    private void showCollectTips(String name) {
        TextView tv_collect_name = findViewById(R.id.tv_collect_name);
        tv_collect_name.setText("已放入到【" + name + "】");
        findViewById(R.id.view_collect).setVisibility(View.VISIBLE);
        // Cancelling the previous timer means a second collect within 3 s restarts the countdown,
        // rather than letting the older timer hide the new banner early.
        if (timerCollect != null) {
            timerCollect.cancel();
            timerCollect = null;
        }
        timerCollect = new Timer();
        timerCollect.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(() -> {
                    findViewById(R.id.view_collect).setVisibility(View.GONE);
                });
            }
        }, 3000);
    }

    /**
     * Binds the views, sets up the folder list and player, then fills the template labels and
     * starts the demo video.
     */
    private void initView() {
        TextView tv_template_name = findViewById(R.id.tv_template_name);
        TextView tv_image_num = findViewById(R.id.tv_image_num);
        TextView tv_text_num = findViewById(R.id.tv_text_num);
        TextView tv_duration = findViewById(R.id.tv_duration);
        TextView tv_ratio = findViewById(R.id.tv_ratio);
        StyledPlayerView playerView = findViewById(R.id.player_view);
        seekBar = findViewById(R.id.seek_bar);
        tvCurrent = findViewById(R.id.tv_current);
        tvTotal = findViewById(R.id.tv_total);
        ivPlay = findViewById(R.id.iv_play);
        btn_collect = findViewById(R.id.btn_collect);
        progressView = findViewById(R.id.progress);
        progressViewContainer = findViewById(R.id.progress_container);
        btn_play = findViewById(R.id.play_btn);
        RecyclerView recyclerView = findViewById(R.id.recycler);
        editCollectFolderView = findViewById(R.id.edit_view);
        // Picking a cover image in the edit view goes through pickSingleMedia. The chosen path
        // comes back through onActivityResult into setImagePath.
        editCollectFolderView.setListener(this::pickSingleMedia);
        adapter = new AddCollectFolderAdapter(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // The player is built before the templateInfo null check, so initListener, onPause and
        // onDestroy always find a player even when no template data arrived.
        player = new SimpleExoPlayer.Builder(this).build();
        playerView.setPlayer(player);
        playerView.setShowNextButton(false);
        playerView.setShowPreviousButton(false);
        playerView.setShowRewindButton(false);
        playerView.setShowFastForwardButton(false);
        playerView.setControllerAutoShow(false);
        if (templateInfo == null) {
            return;
        }
        tv_template_name.setText(templateInfo.templateName);
        // Selecting the label is what lets a marquee-ellipsized TextView scroll its text.
        tv_template_name.setSelected(true);
        tv_image_num.setText(templateInfo.imageNum + "");
        tv_text_num.setText(templateInfo.textNum + "");
        tv_ratio.setText(templateInfo.ratio + "");
        // templateInfo.duration is treated as seconds here, unlike the millisecond positions the
        // player reports.
        tv_duration.setText(getTimeStamp(templateInfo.duration));
        MediaItem mediaItem = MediaItem.fromUri(Uri.parse(templateInfo.demoVideo));
        player.setMediaItem(mediaItem);
        // Playback starts at once. The STATE_READY listener added in initListener then sizes the
        // seek bar and starts the refresh timer.
        player.prepare();
        player.play();
    }

    /**
     * Without storage permission this requests it with REQUEST_PERMISSION_SINGLE, and
     * onRequestPermissionsResult calls back in here once it is granted. With permission it opens
     * Matisse for one JPEG or PNG under REQUEST_SELECT_IMAGE.
     */
    private void pickSingleMedia() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            PermissionUtil.showPermissionToast(this, getString(R.string.permission_collect_folder), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_SINGLE);
        } else {
            Matisse.from(this)
                    .choose(EnumSet.of(MimeType.JPEG, MimeType.PNG))
                    .maxSelectable(1)
                    .showSingleMediaType(true)
                    .picDetail(false)
                    .countable(false)
                    .showBottom(false)
                    .selectMode(3)
                    .forResult(REQUEST_SELECT_IMAGE);
        }
    }

    /**
     * Cancels any earlier timer first, because STATE_READY can fire more than once (after seeks or
     * replays) and each call would otherwise add another 100 ms task.
     */
    private void initTimer() {
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The tick runs on a Timer thread, so the view updates are posted to handler. The
                // player null check lets ticks that were queued before onDestroy skip the released
                // player.
                handler.post(() -> {
                    if (player != null) {
                        seekBar.setProgress((int) player.getCurrentPosition());
                        // Positions are in milliseconds. For example, 125000 ms becomes 125 s,
                        // which is minute 2 and second 5, shown as "02:05".
                        int minute = (int) player.getCurrentPosition() / 1000 / 60;
                        int second = (int) player.getCurrentPosition() / 1000 % 60;
                        tvCurrent.setText(String.format("%02d:%02d", minute, second));
                        // Keeps the small play icon in step when playback stops by itself, such as
                        // at the end of the video.
                        ivPlay.setSelected(player.isPlaying());
                    }
                });
            }
        }, 0, 100);
    }

    /**
     * Takes seconds. For example, 75 gives "01:15". Minutes are not capped at 59, so 3600 gives
     * "60:00".
     */
    private String getTimeStamp(int duration) {
        int minute = duration / 60;
        int second = duration % 60;
        return String.format("%02d:%02d", minute, second);
    }

    /**
     * Routes every clickable view through OnClick, then hooks the player state and the seek bar
     * drag to playback.
     */
    private void initListener() {
        findViewById(R.id.iv_back).setOnClickListener(this::OnClick);
        btn_collect.setOnClickListener(this::OnClick);
        findViewById(R.id.tv_submit).setOnClickListener(this::OnClick);
        ivPlay.setOnClickListener(this::OnClick);
        findViewById(R.id.tv_share).setOnClickListener(this::OnClick);
        findViewById(R.id.view_play).setOnClickListener(this::OnClick);
        findViewById(R.id.tv_cancel).setOnClickListener(this::OnClick);
        findViewById(R.id.tv_update).setOnClickListener(this::OnClick);
        findViewById(R.id.tv).setOnClickListener(this::OnClick);
        findViewById(R.id.view_collect_detail).setOnClickListener(this::OnClick);
        findViewById(R.id.iv_close).setOnClickListener(this::OnClick);
        findViewById(R.id.iv_submit).setOnClickListener(this::OnClick);
        findViewById(R.id.cv).setOnClickListener(this::OnClick);
        btn_play.setOnClickListener(this::OnClick);
        player.addListener(new Player.EventListener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // Fires after the first prepare and again when the player becomes ready after a
                // seek or re-prepare, so the maximum, the total label and the timer are refreshed
                // each time.
                if (state == Player.STATE_READY) {
                    // Seek bar units are player milliseconds, matching the values initTimer writes
                    // and onProgressChanged seeks to.
                    seekBar.setMax((int) player.getDuration());
                    int minute = (int) player.getDuration() / 1000 / 60;
                    int second = (int) player.getDuration() / 1000 % 60;
                    tvTotal.setText(String.format("%02d:%02d", minute, second));
                    ivPlay.setSelected(true);
                    initTimer();
                }
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags seek the player. The timer's own setProgress calls arrive with
                // fromUser false, so they do not seek back to the position they just read.
                if (fromUser) {
                    player.seekTo(progress);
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
     * Dispatches all clicks by view id. A missing token always leads to the login flow instead of
     * the action.
     */
    public void OnClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.btn_collect:
                String token = App.getInstance().getToken();
                if (TextUtils.isEmpty(token)) {
                    ToastUtil.showShortToastCenter("请先登录");
                    // When one-tap verification is available, VerifyUtils.loginAuth gets the
                    // login-screen runnable and a callback that hides the spinner. Otherwise the
                    // login screen opens directly.
                    boolean isEnable = JVerificationInterface.checkVerifyEnable(this);
                    Runnable runnable = () -> MainLoginActivity.start(this, false, false, 0);
                    if (isEnable) {
                        VerifyUtils.loginAuth(this, false, false, runnable, () -> {
                            showProgressBar(false);
                        });
                    } else {
                        runOnUiThread(runnable);
                    }
                } else {
                    // The spinner is shown here; collect's finally block hides it once the request
                    // ends.
                    showProgressBar(true);
                    collect(token);
                }
                break;
            case R.id.tv_cancel:
                // Also hides the spinner, which getTemplateDetail leaves showing when it opens the
                // update panel.
                showProgressBar(false);
                findViewById(R.id.view_check_update).setVisibility(View.GONE);
                break;
            // Runs the version check with this device's id. Upgrade type 2 downloads the apk into
            // the external cache with a progress ring and installs it on success. Type 3 opens a
            // web page when some app can handle it. Any other type hands off to
            // VersionUtils.launchAppDetail.
            case R.id.tv_update:
                showProgressBar(true);
                AppExecutors.getInstance().networkIO().execute(() -> {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        VersionUtils.DeviceInfo deviceInfo = VersionUtils.getDeviceId(this);
                        jsonObject.put("device_id", deviceInfo.deviceId);
                        jsonObject.put("device_id_type", deviceInfo.deviceIdType);
                        String content = jsonObject.toString();
                        Map<String, String> headParam = OkHttpPool.getHeader("/app/index/start_check", jsonObject);
                        String res = OkHttpPool.request(content, headParam);
                        CheckVersionData versionData = CheckVersionData.fromJson(res);
                        runOnUiThread(() -> {
                            showProgressBar(false);
                            if (versionData.errno == 0) {
                                if (versionData.data.upgrade_type == 2) {
                                    findViewById(R.id.view_check_update_content).setVisibility(View.GONE);
                                    findViewById(R.id.view_progress).setVisibility(View.VISIBLE);
                                    CircleProgressView progressBar = findViewById(R.id.progress_1);
                                    OkHttpPool.download(versionData.data.apk_url, getExternalCacheDir().getPath(), "", new OkHttpPool.DownloadListener() {
                                        @Override
                                        public void onProgress(int progress) {
                                            progressBar.setProgress(progress);
                                        }

                                        @Override
                                        public void onFail(Exception e) {
                                            // On failure the update text comes back and the
                                            // progress ring hides, so the user can tap update
                                            // again.
                                            runOnUiThread(() -> {
                                                findViewById(R.id.view_check_update_content).setVisibility(View.VISIBLE);
                                                findViewById(R.id.view_progress).setVisibility(View.GONE);
                                                ToastUtil.showShortToastCenter(e.getMessage());
                                            });
                                        }

                                        @Override
                                        public void onSuccess(File file) {
                                            runOnUiThread(() -> {
                                                findViewById(R.id.view_check_update_content).setVisibility(View.VISIBLE);
                                                findViewById(R.id.view_progress).setVisibility(View.GONE);
                                                VersionUtils.installAPK(file, TemplatePreviewActivity.this);
                                            });
                                        }
                                    });
                                } else if (versionData.data.upgrade_type == 3) {
                                    String url = "https://a.app.qq.com/o/simple.jsp?pkgname=com.pelreno.app&fromcase=40003";
                                    Uri uriUrl = Uri.parse(url);
                                    Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                                    if (launchBrowser.resolveActivity(getPackageManager()) != null) {
                                        findViewById(R.id.view_check_update).setVisibility(View.GONE);
                                        startActivity(launchBrowser);
                                    }
                                } else {
                                    VersionUtils.launchAppDetail("com.pelreno.app", this);
                                    findViewById(R.id.view_check_update).setVisibility(View.GONE);
                                }
                            } else {
                                // A non-zero errno only shows the server's errormsg, and the
                                // update panel stays open.
                                ToastUtil.showShortToastCenter(versionData.errormsg);
                            }
                        });
                    } catch (Exception e) {
                        ToastUtil.showShortToastCenter(e.getMessage());
                        showProgressBar(false);
                        e.printStackTrace();
                    }
                });
                break;
            case R.id.tv_submit:
                // Returns early when ButtonDelayUtil.isClickAllowed() is false, so quick repeat
                // taps do not start a second detail request.
                if (!ButtonDelayUtil.isClickAllowed()) {
                    return;
                }
                String submitToken = App.getInstance().getToken();
                if (TextUtils.isEmpty(submitToken)) {
                    ToastUtil.showShortToastCenter("请先登录");
                    boolean isEnable = JVerificationInterface.checkVerifyEnable(this);
                    Runnable runnable = () -> MainLoginActivity.start(this, false, false, 0);
                    if (isEnable) {
                        VerifyUtils.loginAuth(this, false, false, runnable, () -> {
                            showProgressBar(false);
                        });
                    } else {
                        runOnUiThread(runnable);
                    }
                } else {
                    getTemplateDetail(submitToken);
                }
                break;
            case R.id.play_btn:
            case R.id.view_play:
            case R.id.iv_play:
                if (player.isPlaying()) {
                    btn_play.setVisibility(View.VISIBLE);
                    player.pause();
                    ivPlay.setSelected(false);
                } else {
                    // At the end of the video the progress equals the maximum, so the player first
                    // seeks to 0 to replay from the start rather than stopping at once.
                    if (seekBar.getProgress() == seekBar.getMax()) {
                        player.seekTo(0);
                    }
                    // Preparing again lets a player that has gone idle load the media once more
                    // before playing.
                    player.prepare();
                    player.setPlayWhenReady(true);
                    player.play();
                    btn_play.setVisibility(View.GONE);
                }
                break;
            case R.id.tv_share:
                if (!TextUtils.isEmpty(App.getInstance().getToken())) {
                    // Share type 4 is passed along with the template's id, name and cover image.
                    showDialog(ShareFragment.newInstance(4, templateInfo.templateId, templateInfo.templateName, templateInfo.coverImage));
                } else {
                    ToastUtil.showShortToastCenter("请先登录");
                    boolean isEnable = JVerificationInterface.checkVerifyEnable(this);
                    Runnable runnable = () -> MainLoginActivity.start(this, false, false, 0);
                    if (isEnable) {
                        VerifyUtils.loginAuth(this, false, false, runnable, () -> {
                            showProgressBar(false);
                        });
                    } else {
                        runOnUiThread(runnable);
                    }
                }
                break;
            case R.id.tv:
                // Opens the folder list with no folder preselected.
                showCollectView(null);
                break;
            case R.id.view_collect_detail:
            case R.id.iv_close:
                // Tapping the backdrop or the close icon hides the list and drops any preselected
                // ids.
                findViewById(R.id.view_collect_detail).setVisibility(View.GONE);
                newCollectionIds.clear();
                break;
            case R.id.iv_submit:
                // No spinner is shown for this submit, but collect's finally block calls
                // showProgressBar(false) all the same.
                collect(App.getInstance().getToken(), adapter.getSelectedData());
                break;
            case R.id.cv:
                findViewById(R.id.view_collect_detail).setVisibility(View.GONE);
                // Hides the folder list and passes null to the edit view's setData.
                editCollectFolderView.setData(null);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears a spinner that was still showing when the activity left for login or an editor
        // screen.
        showProgressBar(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (player != null) {
            // Only pauses, so returning keeps the position; onDestroy does the release.
            player.pause();
        }
    }

    @Override
    protected void onDestroy() {
        // The timer is stopped before the player is released, and player is set to null so any
        // tick already posted sees null and skips.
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
     * Makes the container visible and puts dialogFragment in place of whatever it held.
     */
    public void showDialog(Fragment dialogFragment) {
        runOnUiThread(() -> {
            findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, dialogFragment)
                    .commit();
            getSupportFragmentManager()
                    .beginTransaction()
                    .show(dialogFragment);
        });
    }

    @Override
    public void onBackPressed() {
        // Closes the topmost overlay in a fixed order: fragment container, then edit view, then
        // update panel. The activity is left only when all three are hidden.
        if (findViewById(R.id.fragment_container).getVisibility() == View.VISIBLE) {
            hideDetailFragment();
        } else if (findViewById(R.id.edit_view).getVisibility() == View.VISIBLE) {
            findViewById(R.id.edit_view).setVisibility(View.GONE);
        } else if (findViewById(R.id.view_check_update).getVisibility() == View.VISIBLE) {
            findViewById(R.id.view_check_update).setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Removes every fragment the manager holds, not only the one in the container. commitNow
     * completes the removal before the container is hidden.
     */
    public void hideDetailFragment() {
        runOnUiThread(() -> {
            if (findViewById(R.id.fragment_container).getVisibility() == View.VISIBLE) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                List<Fragment> fragments = fragmentManager.getFragments();
                for (int i = 0; i < fragments.size(); i++) {
                    transaction.remove(fragments.get(i));
                }
                transaction.commitNow();
                findViewById(R.id.fragment_container).setVisibility(View.GONE);
            }
        });
    }

    /**
     * Fetches the template detail on the worker thread and picks the next screen from it. The
     * spinner stays on until one of the branches turns it off.
     */
    private void getTemplateDetail(String token) {
        showProgressBar(true);
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                Template template = MyFragment.getTemplateInfo(templateInfo.templateId);
                if (template != null) {
                    // An is_allow of "0" shows the update panel with the server's prompt_text, and
                    // the editor is not opened.
                    if ("0".equals(template.data.template.is_allow)) {
                        runOnUiThread(() -> {
                            findViewById(R.id.view_check_update).setVisibility(View.VISIBLE);
                            TextView textView = findViewById(R.id.tv_update_content);
                            textView.setText(template.data.template.prompt_text);
                        });
                    } else {
                        // For template_type 7 the config is downloaded synchronously on this
                        // worker thread, and the clip editor opens with the local path.
                        if (template.data.template.template_type == 7) {
                            String localConfigPath = OkHttpPool.download(OkHttpPool.urlChange(template.data.template.config_url), App.getInstance().getTemplateSavePath(), "");
                            runOnUiThread(() -> {
                                ClipTemplateEditActivity.start(this, localConfigPath, templateInfo.toJson(), null,null);
                            });
                        } else {
                            // These flags are written into templateInfo before any toJson call
                            // below, so the editors receive them.
                            templateInfo.ifMasterTemplate = TemplateInfo.ifMaster(template.data.template.template_species);
                            templateInfo.ifRenderServer = TemplateInfo.ifRenderServer(template.data.template.is_app_cloud_render);
                            String encryptionUrl = OkHttpPool.urlChange(template.data.template.encryption_url);
                            String resolutionUrl = template.data.template.getResolutionUrl();
                            // Without a resolution url there is nothing to edit. A toast is shown
                            // and the flow stops here.
                            if (TextUtils.isEmpty(resolutionUrl)) {
                                ToastUtil.showShortToastCenter("缺少多分辨率模板，请联系我们。");
                                showProgressBar(false);
                            } else {
                                TemplateMusicInfo musicInfo = TemplateMusicInfo.processMusic(template);
                                // The spinner goes away before any download; the progress ring in
                                // progressViewContainer reports download progress instead.
                                showProgressBar(false);
                                File encryptionFile = new File(App.getInstance().getTemplateSavePath(), OkHttpPool.getUrlName(encryptionUrl));
                                File localResolutionFile = new File(App.getInstance().getTemplateSavePath(), OkHttpPool.getUrlName(resolutionUrl));
                                //判断本地是否有模板
                                boolean needDownloadEncryption = true;
                                // If both files exist, an editor opens directly:
                                // TemplateEditActivity when ifRenderServer is set,
                                // TemplateRealtimeEditActivity otherwise. If only the encryption
                                // file exists, the download is told to skip it. If neither exists,
                                // everything is downloaded.
                                if (encryptionFile.exists()) {
                                    if (localResolutionFile.exists()) {
                                        runOnUiThread(() -> {
                                            if (templateInfo.ifRenderServer) {
                                                TemplateEditActivity.start(this, encryptionFile.getPath(), localResolutionFile.getPath(), templateInfo.toJson(), 0, null, musicInfo.getMusicPath());
                                            } else {
                                                TemplateRealtimeEditActivity.start(this, encryptionFile.getPath(), localResolutionFile.getPath(), templateInfo.toJson(), 0, null, musicInfo.getMusicPath());
                                            }
                                        });
                                        // Ends the worker lambda, so the download below is
                                        // skipped.
                                        return;
                                    }
                                    needDownloadEncryption = false;
                                }
                                // downloadTemplate receives the container, the template and the
                                // same editor arguments used above. The onSuccess here is empty,
                                // and onFail only hides the spinner.
                                OkHttpPool.downloadTemplate(needDownloadEncryption, this, progressViewContainer, template, templateInfo.toJson(), 0, null, musicInfo.getMusicPath(), new OkHttpPool.DownloadListener() {
                                    @Override
                                    public void onSuccess(File file) {

                                    }

                                    @Override
                                    public void onProgress(int progress) {
                                        runOnUiThread(() -> progressView.setProgress(progress));
                                    }

                                    @Override
                                    public void onFail(Exception e) {
                                        showProgressBar(false);
                                    }
                                });
                            }
                        }
                    }
                } else {
                    // A null template only hides the spinner, with no message.
                    showProgressBar(false);
                }
            } catch (Exception e) {
                ToastUtil.showShortToastCenter(e.getMessage());
                showProgressBar(false);
                e.printStackTrace();
            }
        });
    }

    /**
     * Timer for the collect banner. showCollectTips keeps only one scheduled at a time.
     */
    private Timer timerCollect;

    /**
     * Submits the selected folders from the list. While move_collection_id is set, it calls the
     * move endpoint with that folder as the source and the selection as targets; otherwise it
     * calls the batch-collect endpoint. An empty selection is sent as an empty array.
     */
    private void collect(String token, List<AlbumData.ListData> selectedData) {
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                JSONArray jsonArray = new JSONArray();
                for (AlbumData.ListData data : selectedData) {
                    jsonArray.put(data.id);
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("token", token);
                jsonObject.put("template_id", templateInfo.templateId);
                Map<String, String> headParam;
                String content;
                if (!TextUtils.isEmpty(move_collection_id)) {
                    jsonObject.put("tar_collection_ids", jsonArray);
                    jsonObject.put("src_collection_id", move_collection_id);
                    headParam = OkHttpPool.getHeader("/workbench/collection/move_template", jsonObject);
                    content = jsonObject.toString();
                } else {
                    jsonObject.put("collection_ids", jsonArray);
                    headParam = OkHttpPool.getHeader("/editor/template/batch_collect_template", jsonObject);
                    content = jsonObject.toString();
                }

                String res = OkHttpPool.request(content, headParam);
                if (!TextUtils.isEmpty(res)) {
                    JSONObject jsonObjectRes = new JSONObject(res);
                    // A missing errno counts as -1 and therefore as failure.
                    if (jsonObjectRes.optInt("errno", -1) == 0) {
                        templateInfo.isCollect = 1;
                        // The updated template JSON is cached under "templateInfo", so the
                        // collected state can be read outside this activity.
                        App.getInstance().getCacheHelper().put("templateInfo", templateInfo.toJson());
                        runOnUiThread(() -> {
                            newCollectionIds.clear();
                            findViewById(R.id.view_collect_detail).setVisibility(View.GONE);
                        });
                        ToastUtil.showShortToastCenter("模板已收藏");
                    } else {
                        ToastUtil.showShortToastCenter(jsonObjectRes.optString("errormsg", "请求失败，请重试。"));
                    }
                }
            } catch (Exception e) {
                ToastUtil.showShortToastCenter(e.getMessage());
                e.printStackTrace();
            } finally {
                showProgressBar(false);
            }
        });
    }

    /**
     * First collect attempt. On success it records the folder the server chose and shows the
     * banner. On errno 40078 it opens the folder list so the user picks folders, which then go
     * through the batch overload.
     */
    private void collect(String token) {
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("token", token);
                jsonObject.put("template_id", templateInfo.templateId);
                Map<String, String> headParam = OkHttpPool.getHeader("/editor/template/collect_template", jsonObject);
                String content = jsonObject.toString();
                String res = OkHttpPool.request(content, headParam);
                if (!TextUtils.isEmpty(res)) {
                    JSONObject jsonObjectRes = new JSONObject(res);
                    if (jsonObjectRes.optInt("errno", -1) == 0) {
                        templateInfo.isCollect = 1;
                        App.getInstance().getCacheHelper().put("templateInfo", templateInfo.toJson());
                        String collectionName = jsonObjectRes.optJSONObject("data").optJSONObject("collection").optString("collections_title");
                        // Kept so that a later submit from the folder list moves the template out
                        // of this folder rather than adding it again.
                        move_collection_id = jsonObjectRes.optJSONObject("data").optJSONObject("collection").optString("collection_id");
                        runOnUiThread(() -> {
                            showCollectTips(collectionName);
                        });
                    } else if (jsonObjectRes.optInt("errno", -1) == 40078) {
                        // Cleared so the folder-list submit that follows uses the batch-collect
                        // endpoint.
                        move_collection_id = null;
                        runOnUiThread(() -> {
                            showCollectView(null);
                        });
                    } else {
                        ToastUtil.showShortToastCenter(jsonObjectRes.optString("errormsg", "请求失败，请重试。"));
                    }
                }
            } catch (Exception e) {
                ToastUtil.showShortToastCenter(e.getMessage());
                e.printStackTrace();
            } finally {
                showProgressBar(false);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Requests with code 10103 go to Tencent.onActivityResultData. Every outcome reaches a
        // listener that does nothing.
        if (requestCode == 10103) {
            Tencent.onActivityResultData(requestCode, resultCode, data, new IUiListener() {

                public void onComplete(Object response) {

                }

                public void onError(UiError e) {

                }

                public void onCancel() {

                }

                public void onWarning(int code) {

                }
            });
        } else if (requestCode == TemplateEditActivity.REQUEST_EDIT_TEMPLATE && resultCode == RESULT_OK) {
            // Passes the editor's success on to whoever started this screen with start(), then
            // closes the preview.
            setResult(RESULT_OK);
            finish();
        } else if (requestCode == REQUEST_SELECT_IMAGE && resultCode == RESULT_OK) {
            List<String> realData = Matisse.obtainPathResult(data);
            // An empty pick result is ignored, and only the first path is used because the picker
            // allows one image.
            if (realData == null || realData.size() == 0) {
                return;
            }
            String path = realData.get(0);
            if (TextUtils.isEmpty(path)) {
                return;
            }
            editCollectFolderView.setImagePath(path);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
