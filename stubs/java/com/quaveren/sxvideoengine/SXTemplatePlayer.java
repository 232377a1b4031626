package com.quaveren.sxvideoengine;

import android.os.Handler;
import android.os.Looper;

// Part of the engine stand-in (SXVideoSDK Java layer, not served by any registry): plays a template by frame
// index on the main thread at its frame rate; nothing is drawn.
public class SXTemplatePlayer {
    public interface PlayStateListener {
        void onProgressChanged(int frame);

        void onFinish();
    }

    private final SXTemplate template;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PlayStateListener listener;
    private boolean playing;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!playing) return;
            int last = template.realDuration() - 1;
            if (template.currentFrame >= last) {
                playing = false;
                if (listener != null) listener.onFinish();
                return;
            }
            template.currentFrame++;
            if (listener != null) listener.onProgressChanged(template.currentFrame);
            handler.postDelayed(this, 1000L / Math.max(1, template.frameRate()));
        }
    };

    SXTemplatePlayer(SXTemplate template) {
        this.template = template;
    }

    void setListener(PlayStateListener listener) {
        this.listener = listener;
    }

    public void start() {
        if (playing) return;
        if (template.currentFrame >= template.realDuration() - 1) template.currentFrame = 0;
        playing = true;
        handler.post(tick);
    }

    public void pause() {
        playing = false;
        handler.removeCallbacks(tick);
    }

    public void stop() {
        pause();
        template.currentFrame = 0;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void seek(int frame) {
        template.currentFrame = Math.max(0, Math.min(frame, Math.max(0, template.realDuration() - 1)));
    }

    public void updateCurrentFrame(boolean force) {
        if (listener != null && !playing) listener.onProgressChanged(template.currentFrame);
    }

    public void replaceAudio(String path) {
        template.settings.put("audio", path);
    }

    public void setReplaceJson(String json) {
        template.setReplaceableJson(json);
    }
}
