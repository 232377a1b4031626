/*
 * Shows a still image while a video of the edited template is rendered on the server, then loops
 * the finished preview in ExoPlayer. renderServer runs on the network executor and chains
 * template-detail, create_product, create_log and app_render, then polls log_status until the
 * render is done. Each UI change is posted back with runOnUiThread. The ifCancelServerRender flag
 * is shared between that worker and the UI thread: the exit button and onDestroy set it, and the
 * worker checks it between steps. Any exception in the chain shows the disconnect view, whose
 * retry starts the whole chain again. Once the player reports READY, a 100 ms timer keeps the seek
 * bar and clock in step with playback.
 */
package com.pelreno.app.standardtemplate.serverrender;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.pelreno.app.App;
import com.pelreno.app.Base.BaseFragment;
import com.pelreno.app.R;
import com.pelreno.app.standardtemplate.TemplateEditActivity;
import com.pelreno.app.standardtemplate.TemplateRealtimeEditActivity;
import com.pelreno.app.standardtemplate.model.RenderLog;
import com.pelreno.app.standardtemplate.model.TemplateDetail;
import com.pelreno.app.standardtemplate.model.TemplateInfo;
import com.pelreno.app.standardtemplate.widget.NetworkDisconnectView;
import com.pelreno.app.standardtemplate.widget.SquareProcessView;
import com.pelreno.app.utils.AppExecutors;
import com.pelreno.app.utils.OkHttpPool;
import com.pelreno.app.utils.ToastUtil;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class ServerRenderPreviewFragment extends BaseFragment {
    /**
     * initView casts the host activity to this type, and renderServer reads its mTemplateModel, so
     * a host of another type throws ClassCastException in initView.
     */
    private TemplateEditActivity activity;

    private ImageView iv;
    private SquareProcessView processView;
    private StyledPlayerView playerView;
    private SimpleExoPlayer player;
    private ImageView ivPlay;
    private SeekBar seekBar;
    private TextView tvCurrent;
    private TextView tvTotal;
    private TemplateInfo templateInfo;

    private String imagePath;
    /**
     * Built without a Looper argument, so it binds to the thread that constructs the fragment;
     * timer ticks post through it so view and player calls do not run on the Timer thread.
     */
    private Handler handler = new Handler();

    /**
     * Recreated each time the player reaches READY; initTimer cancels the previous one, so only
     * one ticker runs.
     */
    private Timer timer;
    private NetworkDisconnectView networkDisconnectView;
    /**
     * Id of the product created by create_product, used to request the render log.
     */
    private String product_id;
    /**
     * Set on the UI thread only when the render reaches status 1, so getLogId returns null until a
     * preview is ready.
     */
    private String logId;
    /**
     * Reset to false at the start of every renderServer run; the worker checks it before
     * create_product, before create_log and on each poll.
     */
    private boolean ifCancelServerRender;

    /**
     * The linear interpolator keeps the rotation speed constant; hiding clears the animation as
     * well as setting progress_iv and tv_tips to GONE.
     */
    public void showProgressBar(boolean show) {
        if (show) {
            Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.progress_anim);
            LinearInterpolator lin = new LinearInterpolator();
            animation.setInterpolator(lin);//设置插值器
            findViewById(R.id.progress_iv).startAnimation(animation);//开始动画
        } else {
            findViewById(R.id.progress_iv).clearAnimation();
        }
        findViewById(R.id.progress_iv).setVisibility(show ? View.VISIBLE : View.GONE);
        findViewById(R.id.tv_tips).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * The two argument keys are read back in initArguments, and templateInfoJson must parse as a
     * TemplateInfo because renderServer reads its name, cover and id.
     */
    public static ServerRenderPreviewFragment newInstance(String imagePath, String templateInfoJson) {
        Bundle arguments = new Bundle();
        arguments.putString("imagePath", imagePath);
        arguments.putString("templateInfoJson", templateInfoJson);
        ServerRenderPreviewFragment fragment = new ServerRenderPreviewFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    protected int initRootView() {
        return R.layout.fragment_server_render_preview;
    }

    /**
     * player is created in initView, so this must not run before the view is built.
     */
    public void pause() {
        player.pause();
    }

    @Override
    protected void onLazyLoad() {

    }

    @Override
    protected void initArguments(Bundle bundle) {
        imagePath = bundle.getString("imagePath");
        templateInfo = TemplateInfo.fromJson(bundle.getString("templateInfoJson"));
    }

    /**
     * Looks up iv again and replaces the still image; it stays visible only until the player
     * reaches READY.
     */
    public void setBitmap(Bitmap bitmap) {
        iv = mRootView.findViewById(R.id.iv);
        iv.setImageBitmap(bitmap);
    }

    /**
     * The progress bar shows first. REPEAT_MODE_ALL makes the preview loop, and the seek bar stays
     * disabled until READY. renderServer is started last because its UI callbacks use views that
     * are looked up above.
     */
    @Override
    protected void initView() {
        activity = (TemplateEditActivity) mActivity;
        showProgressBar(true);
        iv = mRootView.findViewById(R.id.iv);
        iv.setImageBitmap(BitmapFactory.decodeFile(imagePath));
        processView = mRootView.findViewById(R.id.progress);
        playerView = mRootView.findViewById(R.id.player_view);
        player = new SimpleExoPlayer.Builder(mActivity).build();
        player.setRepeatMode(Player.REPEAT_MODE_ALL);
        playerView.setPlayer(player);
        playerView.setShowNextButton(false);
        playerView.setShowPreviousButton(false);
        playerView.setShowRewindButton(false);
        playerView.setShowFastForwardButton(false);
        playerView.setControllerAutoShow(false);
        ivPlay = mRootView.findViewById(R.id.iv_play);
        seekBar = mRootView.findViewById(R.id.seek_bar);
        seekBar.setEnabled(false);
        tvCurrent = mRootView.findViewById(R.id.tv_current);
        tvTotal = mRootView.findViewById(R.id.tv_total);
        networkDisconnectView = mRootView.findViewById(R.id.network_view);

        renderServer();
    }

    /**
     * Ticks at once and then every 100 ms. For a position of 75300 ms, 75300/1000 = 75, which
     * gives minute 1 and second 15 and so the text "01:15". ivPlay's selected state follows
     * isPlaying on each tick.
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
                    seekBar.setProgress((int) player.getCurrentPosition());
                    int minute = (int) player.getCurrentPosition() / 1000 / 60;
                    int second = (int) player.getCurrentPosition() / 1000 % 60;
                    tvCurrent.setText(String.format("%02d:%02d", minute, second));
                    if (player.isPlaying()) {
                        ivPlay.setSelected(true);
                    } else {
                        ivPlay.setSelected(false);
                    }
                });
            }
        }, 0, 100);
    }

    public String getLogId(){
        return logId;
    }

    /**
     * Each request sends its JSON body with a header that OkHttpPool builds from the endpoint path
     * and the same body. A failure at any step after the detail call, including a missing JSON
     * object or malformed JSON, reaches the catch block.
     */
    public  void renderServer() {
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                ifCancelServerRender = false;
                Map<String, String> header = null;
                String result = null;
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("token", App.getInstance().getToken());
                jsonObject.put("art_name", templateInfo.templateName);
                jsonObject.put("cover_image",
                        templateInfo.coverImage);
                jsonObject.put("template_id",
                        templateInfo.templateId);

                JSONObject detailJson = new JSONObject();
                detailJson.put("template_id", templateInfo.templateId);
                // The template detail is fetched first because getServerReplaceJson needs it to
                // build the replaceable content.
                header = OkHttpPool.getHeader("/app/asset/template-detail", detailJson);
                result = OkHttpPool.request(detailJson.toString(),
                        header);
                TemplateDetail detail = TemplateDetail.fromJson(result);
                // A nonzero errno shows the server message and ends the run without showing the
                // retry view.
                if (detail.errno != 0) {
                    ToastUtil.showShortToastCenter(detail.errormsg);
                    return;
                }
                // The external cache directory path is passed so the model can build its
                // replacement JSON relative to it.
                jsonObject.put("replaceable_json",
                        activity.mTemplateModel.getServerReplaceJson(mActivity.getExternalCacheDir().getPath(),
                                detail).toString());

                jsonObject.put("watermark_list",
                        "[]");
                jsonObject.put("template_type",
                        "1");
                jsonObject.put("source",
                        "2");
                jsonObject.put("background_music_status",
                        "1");
                jsonObject.put("material_music_status",
                        "1");

                // First cancel point: the product-creation request is skipped if exit or onDestroy
                // ran while the detail was loading.
                if(ifCancelServerRender){
                    return;
                }

                header = OkHttpPool.getHeader("/workbench/product/create_product",
                        jsonObject);
                result = OkHttpPool.request(jsonObject.toString(),
                        header);
                // Hides any disconnect view left from an earlier failed attempt once
                // create_product has answered.
                mActivity.runOnUiThread(() -> {
                    networkDisconnectView.show(false);
                });
                // An empty result, or an errno that is not 0 (a missing errno counts as -1), ends
                // the run silently.
                if (!TextUtils.isEmpty(result)) {
                    JSONObject productResult = new JSONObject(result);
                    if (productResult.optInt("errno", -1) == 0) {
                        // optJSONObject returns null when a key is absent, so a missing data or
                        // product object throws here and reaches the retry view.
                        product_id = productResult.optJSONObject(
                                "data")
                                .optJSONObject("product")
                                .optString("id");
                        if (ifCancelServerRender) {
                            return;
                        }
                        JSONObject logRequest = new JSONObject();
                        logRequest.put("token", App.getInstance().getToken());
                        logRequest.put("product_id", product_id);
                        logRequest.put(
                                "format_type",
                                "mp4");
                        logRequest.put(
                                "output_type",
                                "25");
                        logRequest.put(
                                "enable_watermark",
                                "2");
                        logRequest.put(
                                "source",
                                "2");
                        header = OkHttpPool.getHeader("/workbench/product/create_log",
                                logRequest);
                        result = OkHttpPool.request(logRequest.toString(),
                                header);
                        // new JSONObject throws JSONException on a body that is not JSON, which
                        // also ends in the retry view.
                        JSONObject logResult = new JSONObject(result);
                        if (logResult.optInt("errno", -1) == 0) {
                            String log_id = logResult.optJSONObject(
                                    "data")
                                    .optJSONObject(
                                            "log")
                                    .optString("id");
                            // The same log_id body is reused for the app_render call and for every
                            // log_status poll.
                            JSONObject logIdBody = new JSONObject();
                            logIdBody.put("token", App.getInstance().getToken());
                            logIdBody.put("log_id", log_id);
                            header = OkHttpPool.getHeader("/workbench/product/app_render",
                                    logIdBody);
                            result = OkHttpPool.request(logIdBody.toString(),
                                    header);
                            JSONObject renderResult = new JSONObject(result);
                            if (renderResult.optInt("errno", -1) == 0) {
                                // Swaps the spinner for the percentage view, starting at 0.
                                activity.runOnUiThread(() -> {
                                    showProgressBar(false);
                                    processView.setCurrentProgress(
                                            0);
                                    processView.setVisibility(
                                            View.VISIBLE);
                                });
                                // 轮询渲染状态，直到完成或取消
                                while (true) {
                                    // Checked before every request, so cancelling stops the
                                    // polling after at most the poll already in flight.
                                    if (ifCancelServerRender) {
                                        break;
                                    }
                                    header = OkHttpPool.getHeader("/workbench/product/log_status", logIdBody);
                                    result = OkHttpPool.request(logIdBody.toString(),
                                            header);
                                    // A response without data or log makes the status reads below
                                    // throw, which ends in the retry view.
                                    RenderLog renderDetail = OkHttpPool.GSON_INSTANCE.fromJson(result,
                                            RenderLog.class);
                                    // Status 1 plays, 2 (failed) ends in the retry view; others poll
                                    // again.
                                    if (renderDetail.data.log.status == 1) {
                                        // logId is published here before playback, and the hint
                                        // text tv changes to tv1. urlChange rewrites the preview
                                        // address before it is loaded; the READY listener then
                                        // replaces the still image with the player.
                                        mActivity.runOnUiThread(() -> {
                                            this.logId = log_id;
                                            MediaItem mediaItem = MediaItem.fromUri(Uri.parse(OkHttpPool.urlChange(renderDetail.data.log.preview_video_url)));
                                            findViewById(R.id.tv).setVisibility(View.GONE);
                                            findViewById(R.id.tv1).setVisibility(View.VISIBLE);
                                            processView.setVisibility(View.GONE);
                                            player.setMediaItem(mediaItem);
                                            player.prepare();
                                            player.play();
                                        });

                                        // Leaves the loop and ends the worker; playback continues
                                        // on the UI thread.
                                        break;
                                    } else if (renderDetail.data.log.status == 2) {
                                        // Status 2, render failed: the same retry as a network failure.
                                        throw new IllegalStateException("render failed");
                                    } else {
                                        mActivity.runOnUiThread(() -> {
                                            // The reported progress is multiplied by 100 before it
                                            // goes to the view.
                                            processView.setCurrentProgress(
                                                    renderDetail.data.log.progress * 100);
                                        });
                                    }
                                }
                            }
                        }

                    }
                }


            } catch (Exception e) {
                // Catches network and parse errors, null lookups and the status-2 throw alike.
                e.printStackTrace();

                // The retry calls renderServer again, which clears the cancel flag and restarts
                // from the template-detail request.
                mActivity.runOnUiThread(() -> {
                    networkDisconnectView.show(true);
                    networkDisconnectView.setRetryListener(view -> {
                        renderServer();
                    });
                });
            }
        });
    }

    /**
     * The timer is cancelled before the player is released so no new tick queries it; setting the
     * flag makes the worker stop at its next check.
     */
    @Override
    public void onDestroy() {
        if (timer != null) {
            timer.cancel();
        }
        player.stop();
        player.release();
        ifCancelServerRender = true;
        super.onDestroy();
    }

    /**
     * Playback pauses when the fragment leaves the foreground; the render worker keeps running.
     */
    @Override
    public void onPause() {
        pause();
        super.onPause();
    }

    /**
     * READY can fire more than once, for example after seeks or rebuffering. Each time it resets
     * the seek bar maximum and the total time, then restarts the timer; initTimer cancels the old
     * one first.
     */
    @Override
    protected void initListener() {
        mRootView.findViewById(R.id.tv_exit).setOnClickListener(this::onClick);
        ivPlay.setOnClickListener(this::onClick);
        player.addListener(new Player.EventListener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                if (playbackState == Player.STATE_READY) {
                    seekBar.setEnabled(true);
                    // The seek bar counts in milliseconds, the same unit the timer's setProgress
                    // and seekTo use.
                    seekBar.setMax((int) player.getDuration());
                    int minute = (int) player.getDuration() / 1000 / 60;
                    int second = (int) player.getDuration() / 1000 % 60;
                    tvTotal.setText(String.format("%02d:%02d", minute, second));
                    ivPlay.setSelected(true);
                    initTimer();
                    iv.setVisibility(View.GONE);
                    playerView.setVisibility(View.VISIBLE);
                }
            }
        });
        // Only user drags seek; the timer's setProgress calls arrive with fromUser false, so they
        // do not feed back into seekTo.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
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
     * Exit sets the cancel flag before going back so the worker stops at its next check, then asks
     * whichever host type is present to show its render tips.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_exit:
                ifCancelServerRender = true;
                mActivity.onBackPressed();
                if(mActivity instanceof  TemplateEditActivity){
                    ((TemplateEditActivity)mActivity).showRenderTips(true);
                }else  if(mActivity instanceof  TemplateRealtimeEditActivity){
                    ((TemplateRealtimeEditActivity)mActivity).showRenderTips(true);
                }

                break;
            case R.id.iv_play:
                if (player.isPlaying()) {
                    player.pause();
                    ivPlay.setSelected(false);
                } else {
                    // prepare is called again so a stopped or failed player can reload its media
                    // before playing.
                    player.prepare();
                    player.setPlayWhenReady(true);
                    player.play();
                    // If playback has not started yet, the icon is left unselected and the timer
                    // updates it within 100 ms.
                    if (player.isPlaying()) {
                        ivPlay.setSelected(true);
                    }
                }
                break;
        }
    }
}
