/*
 * Plays a finished video from the DraftData in the intent with ExoPlayer, and keeps a seek bar and
 * time labels in step through a 100 ms timer. It also offers share, re-edit and export actions.
 * Re-editing runs on the network executor: it fetches the template, and for drafts without replace
 * JSON also the server product, makes sure the template files are local or downloads them, then
 * opens one of three editor activities. Export copies the video into DCIM/Camera, downloading it
 * first when its path is a URL, and asks the media scanner to index it. The player and timer are
 * released in onDestroy, and each timer tick checks the player for null because of that.
 */
package com.pelreno.app.homepage;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.pelreno.app.App;
import com.pelreno.app.Base.BaseActivity;
import com.pelreno.app.R;
import com.pelreno.app.clipedit.ClipTemplateEditActivity;
import com.pelreno.app.homepage.data.DraftData;
import com.pelreno.app.homepage.data.TemplateMusicInfo;
import com.pelreno.app.homepage.fragment.MyFragment;
import com.pelreno.app.homepage.fragment.ShareFragment;
import com.pelreno.app.standardtemplate.TemplateEditActivity;
import com.pelreno.app.standardtemplate.TemplateRealtimeEditActivity;
import com.pelreno.app.standardtemplate.model.Template;
import com.pelreno.app.standardtemplate.model.TemplateInfo;
import com.pelreno.app.standardtemplate.model.newdraft.ProductDetail;
import com.pelreno.app.standardtemplate.widget.CircleProgressView;
import com.pelreno.app.utils.AppExecutors;
import com.pelreno.app.utils.FileUtils;
import com.pelreno.app.utils.OkHttpPool;
import com.pelreno.app.utils.PermissionUtil;
import com.pelreno.app.utils.ToastUtil;
import com.pelreno.app.widget.ProgressDialog;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.litepal.LitePal;

/**
 * 视频成片预览页
 */
public class ProductPreviewActivity extends BaseActivity {
    /**
     * Parsed from the draft's template info JSON in onCreate; its name fills the title and is
     * passed to the share fragment.
     */
    private TemplateInfo templateInfo;
    /**
     * Draft handed in by start(); supplies the video path, draft id, replace JSON and template
     * info, and checkDownloadStatus updates and persists it.
     */
    private DraftData draftData;
    private StyledPlayerView playerView;
    /**
     * Created in onCreate and set to null in onDestroy after release, so a late timer tick skips
     * its update.
     */
    private SimpleExoPlayer player;
    private SeekBar seekBar;
    private TextView tvCurrent, tvTotal;
    private ImageView ivPlay;
    /**
     * The circular indicator inside this container shows template download progress, updated on
     * the UI thread from the download callbacks.
     */
    private CircleProgressView progressView;
    private FrameLayout progressViewContainer;
    /**
     * Created lazily on the first showProgressBar call and reused for every later show and
     * dismiss.
     */
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_preview);
        // draftData is dereferenced right below, so the intent must carry it; start(Context,
        // String) adds it when a local draft matches the id.
        draftData = (DraftData) getIntent().getSerializableExtra("draftData");
        templateInfo = TemplateInfo.fromJson(draftData.getTemplateInfoJson());
        playerView = findViewById(R.id.player_view);
        seekBar = findViewById(R.id.seek_bar);
        tvCurrent = findViewById(R.id.tv_current);
        tvTotal = findViewById(R.id.tv_total);
        ivPlay = findViewById(R.id.iv_play);
        TextView templateName = findViewById(R.id.tv_template_name);
        templateName.setText(templateInfo.templateName);
        progressView = findViewById(R.id.progress);
        progressViewContainer = findViewById(R.id.progress_container);
        findViewById(R.id.iv_back).setOnClickListener(this::OnClick);
        ivPlay.setOnClickListener(this::OnClick);
        findViewById(R.id.tv_share).setOnClickListener(this::OnClick);
        findViewById(R.id.tv_edit).setOnClickListener(this::OnClick);
        findViewById(R.id.tv_output).setOnClickListener(this::OnClick);
        player = new SimpleExoPlayer.Builder(this).build();
        playerView.setPlayer(player);
        // Hides skip, rewind and fast-forward buttons and keeps the controller from appearing on
        // its own, since this page drives play/pause and seeking with its own views.
        playerView.setShowNextButton(false);
        playerView.setShowPreviousButton(false);
        playerView.setShowRewindButton(false);
        playerView.setShowFastForwardButton(false);
        playerView.setControllerAutoShow(false);
        // Paths starting with http are streamed from the URL; anything else is treated as a local
        // file path and wrapped in a file URI.
        MediaItem mediaItem = draftData.getVideoPath().startsWith("http") ? MediaItem.fromUri(Uri.parse(draftData.getVideoPath())) :
                MediaItem.fromUri(Uri.fromFile(new File(draftData.getVideoPath())));
        player.setMediaItem(mediaItem);
        player.prepare();
        player.play();
        player.addListener(new Player.EventListener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // Runs on each transition into READY, so the seek bar max, total label and timer
                // are set again then; initTimer cancels any earlier timer first.
                if (state == Player.STATE_READY) {
                    seekBar.setMax((int) player.getDuration());
                    // Duration is in milliseconds: 125300 gives 125300/1000/60 = 2 minutes and 125
                    // % 60 = 5 seconds, shown as 02:05.
                    int totalMin = (int) player.getDuration() / 1000 / 60;
                    int totalSecond = (int) player.getDuration() / 1000 % 60;
                    tvTotal.setText(String.format("%02d:%02d", totalMin, totalSecond));
                    ivPlay.setSelected(true);
                    initTimer();
                }
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Only user drags seek the player; the timer's setProgress calls report fromUser
                // false, so they don't feed back into seeks.
                if (b) {
                    player.seekTo(i);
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
     * Posts to the UI thread so other threads can call it. It removes every fragment held by the
     * activity's manager and commits with commitNow, so the removal is done before the container
     * is hidden. It does nothing if the container is already hidden.
     */
    public void hideDetailFragment() {
        runOnUiThread(() -> {
            if (findViewById(R.id.fragment_container).getVisibility() == View.VISIBLE) {
                FragmentManager mFragmentManager = getSupportFragmentManager();
                FragmentTransaction mTransaction = mFragmentManager.beginTransaction();
                List<Fragment> fragments = mFragmentManager.getFragments();
                for (int i = 0; i < fragments.size(); i++) {
                    mTransaction.remove(fragments.get(i));
                }
                mTransaction.commitNow();
                findViewById(R.id.fragment_container).setVisibility(View.GONE);
            }
        });

    }

    @Override
    public void onBackPressed() {
        // While the share overlay is visible, back closes it instead of leaving the page.
        if (findViewById(R.id.fragment_container).getVisibility() == View.VISIBLE) {
            hideDetailFragment();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Posts to the UI thread because the network tasks below call it from the executor thread.
     */
    public void showProgressBar(boolean ifShow) {
        runOnUiThread(() -> {
            if (dialog == null) {
                dialog = new ProgressDialog();
            }
            if (ifShow) {
                dialog.showDialog(this);
            } else {
                dialog.dismiss();
            }
        });
    }

    public void OnClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back://返回
                finish();
                break;
            case R.id.iv_play:
                if (player.isPlaying()) {
                    player.pause();
                    ivPlay.setSelected(false);
                } else {
                    // When playback has ended the bar sits at its max, so playback restarts from
                    // 0; the play icon's selected state is then set by the next timer tick.
                    if (seekBar.getProgress() == seekBar.getMax()) {
                        player.seekTo(0);
                    }
                    player.prepare();
                    player.setPlayWhenReady(true);
                    player.play();
                }
                break;
            case R.id.tv_share:
                showDialog(ShareFragment.newInstance(2, draftData.getDraftId(), templateInfo.templateName, draftData.getVideoPath()));
                break;
            case R.id.tv_edit:
                // Drafts without replace JSON are rebuilt from the server product by asyncProduct;
                // the others reuse the local draft through checkDownloadStatus.
                if (TextUtils.isEmpty(draftData.getReplaceJson())) {
                    asyncProduct();
                } else {
                    checkDownloadStatus();
                }
                break;
            case R.id.tv_output:
                copyToAlbum();
                break;

        }
    }

    /**
     * Fetches the product by draft id on the network executor, then its template, and opens an
     * editor with a new DraftData keyed by the current time in milliseconds. The progress dialog
     * is dismissed before any editor start or template download; download progress goes to the
     * circular indicator instead.
     */
    private void asyncProduct() {
        showProgressBar(true);
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                ProductDetail product = MyFragment.getDraftDetail(draftData.getDraftId());
                // A non-zero errno stops here and shows the server's error message.
                if (product.errno != 0) {
                    showProgressBar(false);
                    ToastUtil.showShortToastCenter(product.errormsg);
                    return;
                }
                Template template = MyFragment.getTemplateInfo(product.data.product.template_id);
                // A missing template only dismisses the dialog, with no message.
                if (template == null) {
                    showProgressBar(false);
                    return;
                }
                TemplateInfo info = new TemplateInfo(template.data.template);
                // Type 7 templates need only their config file, which is downloaded synchronously
                // on this thread before the clip editor opens.
                if (template.data.template.template_type == 7) {
                    String configPath = OkHttpPool.download(OkHttpPool.urlChange(template.data.template.config_url), App.getInstance().getTemplateSavePath(), "");
                    showProgressBar(false);
                    DraftData data = DraftData.createDraft(info, System.currentTimeMillis() + "", configPath, null);
                    runOnUiThread(() -> {
                        try {
                            JSONObject dJson = new JSONObject(product.data.product.draft);
                            // The product draft may wrap the real draft in a "draft" field; if
                            // that field is empty, the whole product draft string is passed
                            // instead.
                            String draftJson = dJson.optString("draft");
                            if (TextUtils.isEmpty(draftJson)) {
                                ClipTemplateEditActivity.start(ProductPreviewActivity.this, configPath, info.toJson(), data, product.data.product.draft);
                            } else {
                                ClipTemplateEditActivity.start(ProductPreviewActivity.this, configPath, info.toJson(), data, draftJson);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                    return;
                }
                TemplateMusicInfo templateMusicInfo = TemplateMusicInfo.processMusic(template);
                showProgressBar(false);
                String encryptionUrl = OkHttpPool.urlChange(template.data.template.encryption_url);
                String url = template.data.template.getResolutionUrl();
                // Local names come from each URL through getUrlName under the template save path,
                // and whether those files exist picks the branch below.
                File templateFile = new File(App.getInstance().getTemplateSavePath(), OkHttpPool.getUrlName(encryptionUrl));
                File ratioTemplateFile = new File(App.getInstance().getTemplateSavePath(), OkHttpPool.getUrlName(url));
                DraftData data = DraftData.createDraft(info, System.currentTimeMillis() + "", templateFile.getPath(), ratioTemplateFile.getPath());
                // With both files present the editor opens directly, server-rendered or realtime
                // by ifRenderServer. With only the main file present, the download runs with its
                // first flag false; with the main file missing, with it true.
                if (templateFile.exists()) {
                    if (ratioTemplateFile.exists()) {
                        if (info.ifRenderServer) {
                            TemplateEditActivity.start(ProductPreviewActivity.this, templateFile.getPath(), ratioTemplateFile.getPath(), info.toJson(), product.data.toJson(), templateMusicInfo.getMusicPath(), data);
                        } else {
                            TemplateRealtimeEditActivity.start(ProductPreviewActivity.this, templateFile.getPath(), ratioTemplateFile.getPath(), info.toJson(), product.data.toJson(), templateMusicInfo
                                    .getMusicPath(), data);
                        }
                        return;
                    }
                    OkHttpPool.downloadTemplate(false, ProductPreviewActivity.this, progressViewContainer, template, info.toJson(), product.data.toJson(), data, false, templateMusicInfo
                            .getMusicPath(), new OkHttpPool.DownloadListener() {
                        @Override
                        public void onProgress(int progress) {
                            runOnUiThread(() -> progressView.setProgress(progress));
                        }

                        @Override
                        public void onSuccess(File path) {

                        }

                        @Override
                        public void onFail(Exception e) {
                            showProgressBar(false);

                        }
                    });
                    return;
                }
                OkHttpPool.downloadTemplate(true, ProductPreviewActivity.this, progressViewContainer, template, info.toJson(), product.data.toJson(), data, false, templateMusicInfo
                        .getMusicPath(), new OkHttpPool.DownloadListener() {
                    @Override
                    public void onProgress(int progress) {
                        runOnUiThread(() -> progressView.setProgress(progress));
                    }

                    @Override
                    public void onSuccess(File path) {
                    }

                    @Override
                    public void onFail(Exception e) {
                        showProgressBar(false);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                showProgressBar(false);
            }
        });
    }

    /**
     * Like asyncProduct, but keeps the existing draft: it refreshes the master and render flags
     * from the server template, stores the local file paths on draftData and hands that draft to
     * the editors.
     */
    private void checkDownloadStatus() {
        showProgressBar(true);
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                TemplateInfo info = TemplateInfo.fromJson(draftData.getTemplateInfoJson());
                Template template = MyFragment.getTemplateInfo(info.templateId);
                // A null template just dismisses the dialog, with no message.
                if (template != null) {
                    if (template.data.template.template_type == 7) {
                        String configPath = OkHttpPool.download(OkHttpPool.urlChange(template.data.template.config_url), App.getInstance().getTemplateSavePath(), "");
                        showProgressBar(false);
                        runOnUiThread(() -> {
                            ClipTemplateEditActivity.start(ProductPreviewActivity.this, configPath, info.toJson(), draftData, null);
                        });
                        return;
                    }
                    // These flags come from the current server template rather than the stored
                    // JSON, so the editor choice below follows the server's is_app_cloud_render
                    // value.
                    info.ifMasterTemplate = TemplateInfo.ifMaster(template.data.template.template_species);
                    info.ifRenderServer = TemplateInfo.ifRenderServer(template.data.template.is_app_cloud_render);
                    TemplateMusicInfo templateMusicInfo = TemplateMusicInfo.processMusic(template);
                    showProgressBar(false);
                    String encryptionUrl = OkHttpPool.urlChange(template.data.template.encryption_url);
                    String url = template.data.template.getResolutionUrl();
                    File templateFile = new File(App.getInstance().getTemplateSavePath(), OkHttpPool.getUrlName(encryptionUrl));
                    File ratioTemplateFile = new File(App.getInstance().getTemplateSavePath(), OkHttpPool.getUrlName(url));
                    if (templateFile.exists()) {
                        draftData.setTemplatePath(templateFile.getPath());
                        if (ratioTemplateFile.exists()) {
                            draftData.setRatioTemplatePath(ratioTemplateFile.getPath());
                            // Only this branch, where both files exist, saves draftData to the
                            // database with both paths before opening an editor.
                            draftData.update(draftData.getId());
                            if (info.ifRenderServer) {
                                TemplateEditActivity.start(ProductPreviewActivity.this, draftData.getTemplatePath(), draftData.getRatioTemplatePath(), info.toJson(), 2, draftData,
                                        templateMusicInfo.getMusicPath());
                            } else {
                                TemplateRealtimeEditActivity.start(ProductPreviewActivity.this, draftData.getTemplatePath(), draftData.getRatioTemplatePath(), info.toJson(), 2, draftData,
                                        templateMusicInfo.getMusicPath());
                            }
                            return;
                        }
                        OkHttpPool.downloadTemplate(false, ProductPreviewActivity.this, progressViewContainer, template, info.toJson(), 2, draftData, templateMusicInfo.getMusicPath
                                (), new OkHttpPool.DownloadListener() {
                            @Override
                            public void onProgress(int progress) {
                                runOnUiThread(() -> progressView.setProgress(progress));
                            }

                            @Override
                            public void onSuccess(File path) {

                            }

                            @Override
                            public void onFail(Exception e) {

                            }
                        });
                        return;
                    }
                    OkHttpPool.downloadTemplate(true, ProductPreviewActivity.this, progressViewContainer, template, info.toJson(), 2, draftData, templateMusicInfo.getMusicPath(), new OkHttpPool
                            .DownloadListener() {
                        @Override
                        public void onProgress(int progress) {
                            runOnUiThread(() -> progressView.setProgress(progress));
                        }

                        @Override
                        public void onSuccess(File path) {
                        }

                        @Override
                        public void onFail(Exception e) {
                        }
                    });
                } else {
                    showProgressBar(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
                showProgressBar(false);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with this request code are passed to the Tencent SDK, whose listener ignores
        // every outcome.
        if (requestCode == 10103) {
            Tencent.onActivityResultData(requestCode, resultCode, data, new IUiListener() {
                @Override
                public void onComplete(Object o) {
                }

                @Override
                public void onError(UiError uiError) {
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onWarning(int i) {
                }
            });
        } else if (requestCode == 2000 && resultCode == RESULT_OK) {
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private String getRealOutputPath() {
        // Creates DCIM/Camera under external storage when it is missing, so the copy has a target
        // directory.
        File cameraDir = new File(Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DCIM + File.separator + "Camera");
        if (!cameraDir.exists()) {
            cameraDir.mkdirs();
        }
        // Each export gets a unique name, "pelreno" plus the current time in milliseconds plus
        // ".mp4", inside DCIM/Camera.
        return (Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DCIM + File.separator + "Camera/pelreno" + System.currentTimeMillis() + ".mp4");
    }

    public void copyToAlbum() {
        // Without write permission it asks with request code 1001 and returns, so nothing is
        // copied on this tap.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            PermissionUtil.showPermissionToast(this, getString(R.string.permission_save_product), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1001);
            return;
        }
        // The name is fixed here, before any download, so the copy, the scan and the toast all use
        // the same file.
        String outFileName = getRealOutputPath();
        if (draftData.getVideoPath().startsWith("http")) {
            showProgressBar(true);
            AppExecutors.getInstance().networkIO().execute(() -> {
                try {
                    // Remote videos are first downloaded into the template save path, then copied
                    // to the album path.
                    String path = OkHttpPool.download(draftData.getVideoPath(), App.getInstance().getTemplateSavePath(), "");
                    FileUtils.copyFile(path, outFileName);
                    runOnUiThread(() -> {
                        // The scan broadcast lets the gallery pick up the new file; it, the
                        // success toast and the dialog dismissal run on the UI thread.
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        File file1 = new File(outFileName);
                        intent.setData(Uri.fromFile(file1));
                        sendBroadcast(intent);
                        ToastUtil.showShortToastCenter("已导出到相册");
                        showProgressBar(false);
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    showProgressBar(false);
                    ToastUtil.showShortToastCenter("导出失败");
                }
            });
        } else {
            // Local files are copied on the calling thread, with no progress dialog.
            FileUtils.copyFile(draftData.getVideoPath(), outFileName);
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            File file = new File(outFileName);
            intent.setData(Uri.fromFile(file));
            sendBroadcast(intent);
            ToastUtil.showShortToastCenter("已导出到相册");
        }


    }


    /**
     * Makes the container visible and replaces its content with the given fragment; it is posted
     * to the UI thread so any thread can call it.
     */
    public void showDialog(Fragment resultFragment) {
        runOnUiThread(() -> {
            findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);
            FragmentManager fm = getSupportFragmentManager();
            fm.beginTransaction().replace(R.id.fragment_container, resultFragment).commit();
            fm.beginTransaction().show(resultFragment);
        });
    }

    @Override
    protected void onPause() {
        // Pausing here keeps the video from playing while the page is not in the foreground.
        if (player != null) {
            player.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The timer is cancelled before the player is released, so no new ticks start; a tick
        // already posted to the handler then sees a null player and does nothing.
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

    Timer timer;

    /**
     * Every 100 ms a TimerTask on the timer's own thread posts an update to the main-thread
     * handler, because views and the player are touched there. For example, a position of 65400 ms
     * sets progress 65400 and shows 01:05.
     */
    private void initTimer() {
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(() -> {
                    if (player != null) {
                        seekBar.setProgress((int) player.getCurrentPosition());
                        int min = (int) player.getCurrentPosition() / 1000 / 60;
                        int second = (int) player.getCurrentPosition() / 1000 % 60;
                        tvCurrent.setText(String.format("%02d:%02d", min, second));
                        ivPlay.setSelected(player.isPlaying());
                    }
                });
            }
        }, 0, 100);

    }

    /**
     * Created when the activity is constructed on the main thread, so its posts run on the main
     * looper.
     */
    private Handler handler = new Handler();

    /**
     * Passes the whole draft as a Serializable extra under the key onCreate reads.
     */
    public static void start(Context context, DraftData draftData) {
        Intent starter = new Intent(context, ProductPreviewActivity.class);
        starter.putExtra("draftData", draftData);
        context.startActivity(starter);
    }

    public static void start(Context context, String draftId) {
        Intent starter = new Intent(context, ProductPreviewActivity.class);
        starter.putExtra("draftId", draftId);
        // The page reads only "draftData", so the local draft with this id goes along with it.
        for (DraftData draft : LitePal.findAll(DraftData.class)) {
            // Each matching draft overwrites the extra, so with duplicate ids the last one
            // returned by findAll is used.
            if (draftId.equals(draft.getDraftId())) {
                starter.putExtra("draftData", draft);
            }
        }
        context.startActivity(starter);
    }
}
