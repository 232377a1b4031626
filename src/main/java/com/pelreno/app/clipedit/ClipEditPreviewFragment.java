/*
 * Full-screen preview of an edit session held by an SXEditManager: the manager renders into the
 * SurfaceView, a SeekBar follows the frame index, and two labels show the elapsed and total time
 * as mm:ss. initView sizes the container and the surface to the manager's output size, attaches
 * the surface and registers a listener that moves the bar and the elapsed label as frames play.
 * onLazyLoad starts playback one second later. Dragging the bar seeks by frame and the play button
 * toggles playback. onPause pauses the manager and onDestroy destroys it, so the manager lives
 * only as long as this fragment. Every step is skipped when no manager was given.
 */
package com.pelreno.app.clipedit;

import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelreno.app.Base.BaseFragment;
import com.pelreno.app.R;
import com.pelreno.app.widget.AspectRatioFrameLayout2;
import com.quaveren.sxedit.SXEditManager;

public class ClipEditPreviewFragment extends BaseFragment {
    /**
     * Null when the no-argument constructor is used; each use below checks for null, so the
     * fragment then stays inert.
     */
    private SXEditManager editManager;

    /**
     * Used when the system restores the fragment. It has no manager then and shows nothing.
     */
    public ClipEditPreviewFragment() {
    }

    /**
     * The manager is held only in this field and not in the arguments Bundle, so a fragment the
     * system recreates has none.
     */
    public ClipEditPreviewFragment(SXEditManager editManager) {
        this.editManager = editManager;
    }

    private SurfaceView surfaceView;
    private ImageView ivPlay;
    private SeekBar seekBar;
    private TextView tvCurrent, tvTotal;
    private AspectRatioFrameLayout2 mContainer;

    public static ClipEditPreviewFragment newInstance(SXEditManager editManager) {
        // The Bundle stays empty; the manager reaches the fragment only through the constructor.
        Bundle bundle = new Bundle();
        ClipEditPreviewFragment fragment = new ClipEditPreviewFragment(editManager);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void initArguments(Bundle bundle) {

    }

    @Override
    protected int initRootView() {
        return R.layout.fragment_clip_edit_preview;
    }

    @Override
    protected void initView() {
        surfaceView = mRootView.findViewById(R.id.surface_view);
        ivPlay = mRootView.findViewById(R.id.iv_play);
        seekBar = mRootView.findViewById(R.id.seek_bar);
        tvCurrent = mRootView.findViewById(R.id.tv_current);
        tvTotal = mRootView.findViewById(R.id.tv_total);
        mContainer = mRootView.findViewById(R.id.aspectRatioLayout);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Only drags by the user (b is true) seek. The setProgress calls made from the
                // frame listener report false and are ignored, so playback updates do not feed
                // back into seeks.
                if (b && editManager != null) {
                    // The progress value is a frame index, and dividing it by fps gives the
                    // position passed to seek; for example, frame 90 at 30 fps gives 3.
                    editManager.seek(i / editManager.getFps());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        if (editManager != null) {
            // The container and the surface buffer both take the manager's output width and
            // height, so the rendered frames map one-to-one onto the buffer.
            mContainer.setSize(editManager.getSize().getWidth(), editManager.getSize().getHeight());
            surfaceView.getHolder().setFixedSize(editManager.getSize().getWidth(), editManager.getSize().getHeight());
            seekBar.setMax((int) editManager.getFrames());
            editManager.attachTo(surfaceView.getHolder());
            editManager.setPlayStateListener(new SXEditManager.PlayerStateListener() {
                @Override
                public void onPlayFrame(int i, double v) {
                    // Views may only be changed on the UI thread, so the bar and label updates for
                    // each frame are posted there.
                    mActivity.runOnUiThread(() -> {
                        seekBar.setProgress(i);
                        // Elapsed seconds are the frame index divided by fps, truncated to an int
                        // before formatting.
                        updateTimestamp((int) (i / editManager.getFps()));
                    });
                }

                @Override
                public void onPlayFinished() {
                    // Rewinds the manager to the start so the next play begins at frame 0, while
                    // the bar is drawn full to show that playback ended.
                    editManager.seek(0);
                    mActivity.runOnUiThread(() -> {
                        ivPlay.setSelected(false);
                        seekBar.setProgress(seekBar.getMax());
                    });
                }
            });
            int frames = (int) editManager.getFrames();
            seekBar.setMax(frames);
            // Total length as mm:ss; for example, 5400 frames at 30 fps is 180 seconds, which
            // gives 3 minutes and 0 seconds.
            int minutes = (int) (frames / editManager.getFps() / 60);
            int seconds = (int) (frames / editManager.getFps() % 60);
            tvTotal.setText(String.format("%02d:%02d", minutes, seconds));
            seekBar.setProgress(0);
            // The button is marked as playing before the delayed start in onLazyLoad actually
            // begins playback.
            ivPlay.setSelected(true);

        }
    }

    @Override
    public void onDestroy() {
        if (editManager != null) {
            // The fragment releases the manager it was handed, so the manager must not be reused
            // once the fragment is destroyed.
            editManager.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Playback pauses whenever the fragment leaves the foreground.
        pause();
        super.onPause();
    }

    public void pause() {
        if (editManager != null) {
            editManager.pause();
        }
    }

    /**
     * Formats a count of seconds as mm:ss; for example, 125 becomes 02:05.
     */
    private void updateTimestamp(int seconds) {
        int minutes = seconds / 60;
        seconds %= 60;
        tvCurrent.setText(String.format("%02d:%02d", minutes, seconds));
    }

    @Override
    protected void onLazyLoad() {
        // new Handler() binds to the calling thread's Looper, so this must run on a Looper thread
        // such as the main thread; playback starts 1000 ms later.
        new Handler().postDelayed(() -> {
            if (editManager != null) {
                editManager.start();
            }
        }, 1000);

    }

    @Override
    protected void initListener() {
        ivPlay.setOnClickListener(this::onClick);
        mRootView.findViewById(R.id.tv_exit).setOnClickListener(this::onClick);
    }

    /**
     * The play button toggles based on the manager's real playing state, not on the button's
     * selected flag, and then sets that flag to match.
     */
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_play) {
            if (editManager == null) {
                return;
            }
            if (editManager.isPlaying()) {
                ivPlay.setSelected(false);
                editManager.pause();
            } else {
                ivPlay.setSelected(true);
                editManager.start();
            }
        } else if (id == R.id.tv_exit) {
            mActivity.onBackPressed();
        }
    }
}
