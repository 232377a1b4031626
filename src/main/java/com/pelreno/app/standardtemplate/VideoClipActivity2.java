/*
 * Lets the user choose a window of a video whose length equals the template duration by scrolling
 * a thumbnail strip, while the video loops and a line tracks progress through that window. start
 * passes the duration in seconds and the path, and next returns the path and the chosen start in
 * seconds. The scroll listener turns the scroll offset into mStartTime in milliseconds and seeks
 * there. A Timer started on each STATE_READY ticks every 50 ms on the main handler to size
 * timeLine and rewind at the window's end. onDestroy cancels the timer and releases the player.
 */
package com.pelreno.app.standardtemplate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.pelreno.app.Base.BaseActivity;
import com.pelreno.app.R;
import com.pelreno.app.widget.VideoThumbView;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class VideoClipActivity2 extends BaseActivity {
    public static final String KEY_TEMPLATE_DURATION = "KEY_TEMPLATE_DURATION";
    public static final String KEY_VIDEO_PATH = "KEY_VIDEO_PATH";
    private float mTemplateDuration;
    private String mVideoPath;
    private VideoThumbView videoThumbView;
    private StyledPlayerView mVideoView;
    private View thumbView;
    private View timeLine;
    private int mStartTime;
    private int mVideoDuration;
    private TextView tv_start;
    private TextView tv_end;
    private SimpleExoPlayer player;

    public static void start(Activity context, float templateDuration, String videoPath, int requestCode) {
        Intent intent = new Intent(context, VideoClipActivity2.class);
        intent.putExtra(KEY_TEMPLATE_DURATION, templateDuration);
        intent.putExtra(KEY_VIDEO_PATH, videoPath);
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * Converts whole seconds to mm:ss, for example 75 gives "01:15". Minutes are not capped, so
     * 3700 gives "61:40".
     */
    private String getTimeStamp(int second) {
        int min = second / 60;
        int sec = second % 60;
        return String.format("%02d:%02d", min, sec);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_clip2);
        parseIntent();
        TextView duration = findViewById(R.id.duration);
        duration.setText(String.format(Locale.US, "%.1fs", mTemplateDuration));
        tv_start = findViewById(R.id.tv_start);
        tv_end = findViewById(R.id.tv_end);
        // Before any scroll the window starts at 0, so the end label is just the template length.
        tv_end.setText(getTimeStamp((int) mTemplateDuration));
        mVideoView = findViewById(R.id.sx_video_view);
        videoThumbView = findViewById(R.id.thumb);
        player = new SimpleExoPlayer.Builder(this).build();
        mVideoView.setPlayer(player);
        mVideoView.setShowNextButton(false);
        mVideoView.setShowPreviousButton(false);
        mVideoView.setShowFastForwardButton(false);
        mVideoView.setShowRewindButton(false);
        mVideoView.setControllerAutoShow(false);
        player.setMediaItem(MediaItem.fromUri(mVideoPath));
        player.prepare();
        player.setRepeatMode(Player.REPEAT_MODE_ALL);
        player.addListener(new Player.EventListener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // STATE_READY can be reached again, for example after a seek, and initTimer
                // cancels any earlier timer so only one ticks at a time.
                if (state == Player.STATE_READY) {
                    initTimer();
                }
            }
        });
        player.play();
        // post defers this until the view has been laid out, by which time onCreate has assigned
        // thumbView. The returned value becomes mVideoDuration, which the scroll listener scales
        // into a seek position.
        videoThumbView.post(
                () -> {
                    mVideoDuration = videoThumbView.getBitmap(mVideoPath, thumbView.getWidth(), mTemplateDuration);
                });
        thumbView = findViewById(R.id.thumb_view);
        timeLine = findViewById(R.id.view_time_line);
        HorizontalScrollView scrollView = findViewById(R.id.scroll_view);
        scrollView.setOnScrollChangeListener((v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // Example: scrollX 300 on a 1200-wide strip gives 0.25; with mVideoDuration 20000 that
            // is 5000 ms, so the labels read "00:05" and, for a 15 s template, "00:20".
            float percent = scrollX / (float) videoThumbView.getWidth();
            mStartTime = (int) (percent * mVideoDuration);
            tv_start.setText(getTimeStamp(mStartTime / 1000));
            tv_end.setText(getTimeStamp(mStartTime / 1000 + (int) mTemplateDuration));
            player.seekTo(mStartTime);
        });
    }

    private void initThumb() {

    }

    private Handler handler = new Handler();
    Timer timer;

    /**
     * TimerTask runs off the main thread, so each tick posts to handler, which was created on the
     * main thread when the activity was built.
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
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) timeLine.getLayoutParams();
                    int w;
                    // At the end of the window, the line resets to zero width and playback jumps
                    // back to the window start, so only the selected span loops.
                    if (player.getCurrentPosition() >= mStartTime + mTemplateDuration * 1000.0F) {
                        w = 0;
                        player.seekTo(mStartTime);
                    } else {
                        // Example: thumbView 600 wide, position 8000, start 5000, template 15 s
                        // gives 600 * 3000 / 15 / 1000 = 120 pixels.
                        w = (int) (thumbView.getWidth() * (player.getCurrentPosition() - mStartTime) / mTemplateDuration / 1000.0F);
                    }
                    params.width = w;
                    timeLine.setLayoutParams(params);
                });
            }
        }, 0, 50);

    }

    private void parseIntent() {
        Intent intent = getIntent();
        mTemplateDuration = intent.getFloatExtra(KEY_TEMPLATE_DURATION, 0);
        mVideoPath = intent.getStringExtra(KEY_VIDEO_PATH);
    }

    public void back(View view) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
        }
        if (player != null) player.release();
    }

    public void next(View view) {
        Intent intent = new Intent();
        intent.putExtra("path", mVideoPath);
        // Converts milliseconds to seconds, for example 5000 becomes 5.0.
        intent.putExtra("start_time", mStartTime / 1000f);
        setResult(RESULT_OK, intent);
        finish();
    }
}
