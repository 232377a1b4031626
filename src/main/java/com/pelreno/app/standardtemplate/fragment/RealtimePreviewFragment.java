/*
 * Plays a live preview of a template. initArguments builds an SXTemplate from the folder argument
 * and the host's configJson. initView sets the replacement sources, the Ratio50 resolution ratio
 * and a text cache directory, attaches the template to the surface view and may replace the audio.
 * A background thread then commits the template and adds a watermark; afterwards the UI thread
 * sizes the seek bar in frames, shows the total time and starts playback. Seek bar values and
 * player progress are both frame counts, turned into mm:ss through frameRate, and mDestroyed stops
 * the late UI step once the fragment is destroyed.
 */
package com.pelreno.app.standardtemplate.fragment;

import android.graphics.Point;
import android.graphics.PointF;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelreno.app.App;
import com.pelreno.app.Base.BaseFragment;
import com.pelreno.app.R;
import com.pelreno.app.standardtemplate.TemplateEditActivity;
import com.pelreno.app.standardtemplate.TemplateRealtimeEditActivity;
import com.pelreno.app.standardtemplate.model.TemplateConfigJson;
import com.pelreno.app.utils.ToastUtil;
import com.quaveren.sxvideoengine.SXPlayerSurfaceView;
import com.quaveren.sxvideoengine.SXTemplate;
import com.quaveren.sxvideoengine.SXTemplatePlayer;

public class RealtimePreviewFragment extends BaseFragment implements View.OnClickListener {

    private SXTemplate mTemplate;
    private String mSources;
    private String musicPath;
    private SXPlayerSurfaceView mPlayerView;
    private SXTemplatePlayer mPlayer;
    private TextView tvCurrent, tvTotal;

    private SeekBar seekBar;
    private ImageView ivPlay;
    private boolean mDestroyed;

    /**
     * An empty folder leaves mTemplate null, so initView only shows a toast and returns.
     */
    public static RealtimePreviewFragment newInstance(String resources, String folder, String music) {

        RealtimePreviewFragment fragment = new RealtimePreviewFragment();
        Bundle arguments = new Bundle();
        arguments.putString("resources", resources);
        arguments.putString("folder", folder);
        arguments.putString("musicPath", music);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    protected int initRootView() {
        return R.layout.fragment_realtime_preview;
    }

    @Override
    protected void onLazyLoad() {

    }

    @Override
    protected void initArguments(Bundle bundle) {
        mSources = bundle.getString("resources");
        musicPath = bundle.getString("musicPath");
        TemplateConfigJson configJson;
        // Any host other than TemplateEditActivity is cast to TemplateRealtimeEditActivity, so the
        // host must be one of these two.
        if (mActivity instanceof TemplateEditActivity) {
            configJson = ((TemplateEditActivity) mActivity).configJson;
        } else {
            configJson = ((TemplateRealtimeEditActivity) mActivity).configJson;
        }
        String folder = bundle.getString("folder");

        if (!TextUtils.isEmpty(folder)) {
            // Built for preview use from the folder and the host config's content and type.
            mTemplate = new SXTemplate(folder, configJson.content, configJson.type, SXTemplate.TemplateUsage.kForPreview);
        }
    }

    @Override
    protected void initView() {
        mPlayerView = mRootView.findViewById(R.id.surface_view);
        seekBar = mRootView.findViewById(R.id.seek_bar);
        tvCurrent = mRootView.findViewById(R.id.tv_current);
        tvTotal = mRootView.findViewById(R.id.tv_total);
        ivPlay = mRootView.findViewById(R.id.iv_play);

        // Without a template, the player is never created and mPlayer stays null; pause, seeking
        // and the play button then do nothing.
        if (mTemplate == null) {
            ToastUtil.showShortToastCenter("模板文件丢失");
            return;
        }

        //素材替换
        mTemplate.setReplaceableJson(mSources);
        //后台准备素材
        mTemplate.enableSourcePrepare();
        // 设置渲染比例
        mTemplate.setResolutionRatio(SXTemplate.SXResolutionRatio.Ratio50);
        mTemplate.setDrawTextCacheDir(mActivity.getExternalCacheDir().getPath());
        // The returned player is the one that pause, seek and the play button drive.
        mPlayer = mPlayerView.setTemplate(mTemplate);
        // A null musicPath skips audio replacement.
        if (musicPath != null) {
            mPlayer.replaceAudio(musicPath);
        }
        mPlayerView.setPlayCallback(new SXTemplatePlayer.PlayStateListener() {
            @Override
            public void onProgressChanged(final int progress) {
                mActivity.runOnUiThread(() -> {
                    seekBar.setProgress(progress);
                    // progress is a frame index, and dividing by frameRate gives whole seconds:
                    // frame 750 at 25 fps is second 30, shown as 00:30.
                    updateTimestamp(progress/mTemplate.frameRate());
                });
            }

            @Override
            public void onFinish() {
                mActivity.runOnUiThread(() -> {
                    ivPlay.setSelected(false);
                    // Sets the bar to its max, the realDuration frame count set after commit, and
                    // shows the play icon as stopped.
                    seekBar.setProgress(seekBar.getMax());
                });
            }
        });

        // commit and addWatermark run off the UI thread, and the UI step is posted only after both
        // return.
        new Thread(() -> {
            mTemplate.commit();
            // copyWaterMark runs before the watermark path under resource/WaterMark is passed to
            // addWatermark.
            App.getInstance().copyWaterMark();

            mTemplate.addWatermark(mActivity.getExternalFilesDir("resource").getPath() + "/WaterMark/watermark.png", new Point(0, 0), new PointF(1.0f, 1.0f), 0, 0);

            mActivity.runOnUiThread(() -> {
                // The fragment can be destroyed while the thread runs; returning here avoids
                // starting a player that onDestroy has already stopped.
                if (mDestroyed) {
                    return;
                }
                int duration = mTemplate.realDuration();
                seekBar.setMax(duration);
                // Total frames become mm:ss: 4,500 frames at 25 fps is 180 s, so minute 3 and
                // second 0, shown as 03:00.
                int minute = duration / mTemplate.frameRate() / 60;
                int second = duration / mTemplate.frameRate() % 60;
                //把总时长格式化成mm:ss格式。
                tvTotal.setText(String.format("%02d:%02d", minute, second));
                //重置进度为0
                seekBar.setProgress(0);
                mPlayer.start();

                ivPlay.setSelected(true);
            });
        }).start();
    }

    @Override
    public void onDestroy() {
        // onDestroy and the posted UI step both run on the UI thread, so once the flag is set the
        // deferred start is skipped.
        super.onDestroy();
        mDestroyed = true;
        if (mPlayer != null) {
            mPlayer.stop();
        }
    }

    @Override
    protected void initListener() {
        // ivPlay and seekBar are used directly here, so initView must already have looked them up.
        ivPlay.setOnClickListener(this::onClick);
        mRootView.findViewById(R.id.tv_exit).setOnClickListener(this::onClick);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek. Calls to setProgress from playback report fromUser as
                // false, so they never feed back into seek.
                if (fromUser) {
                    if (mPlayer != null) {
                        mPlayer.seek(progress);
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
     * Does nothing when no player was created.
     */
    public void pause() {
        if (mPlayer != null) {
            mPlayer.pause();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_play:
                if (null == mPlayer) {
                    return;
                }
                // Toggles playback and keeps ivPlay's selected state in step with it.
                if (mPlayer.isPlaying()) {
                    ivPlay.setSelected(false);
                    mPlayer.pause();
                } else {
                    ivPlay.setSelected(true);
                    mPlayer.start();
                }
                break;
            case R.id.tv_exit:
                // The host shows its render tips before the back press; only the
                // TemplateRealtimeEditActivity branch also reveals the change view.
                if (mActivity instanceof TemplateEditActivity) {
                    ((TemplateEditActivity) mActivity).showRenderTips(true);
                } else {
                    ((TemplateRealtimeEditActivity) mActivity).showRenderTips(true);
                    mActivity.findViewById(R.id.change).setVisibility(View.VISIBLE);
                }
                mActivity.onBackPressed();
                break;
        }
    }

    /**
     * position is in seconds: 75 gives 01:15.
     */
    private void updateTimestamp(int position) {
        int minute = position / 60;
        int second = position % 60;
        //把当前播放的时间格式化成mm:ss格式。
        tvCurrent.setText(String.format("%02d:%02d", minute, second));
    }
}
