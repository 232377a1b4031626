/*
 * Pulls scaled thumbnails from a video file at a fixed time step and passes each one to a callback
 * together with its slot index. Set the thumbnail size and the callback with its executor before
 * start(), because start() dereferences all three. The whole extraction runs as one task on that
 * executor, so callbacks arrive one after another on that executor's thread.
 */
package com.pelreno.app.utils;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.Size;

import java.util.concurrent.Executor;

/**
 * Takes video frames at a fixed interval and calls back once per frame (on the given executor).
 */
public class VideoFrameRetriever {

    public interface FrameCallback {
        void onFrame(Bitmap bitmap, int index);
    }

    private final String path;
    private int intervalMs = 1000;
    private Size thumbSize;
    private FrameCallback callback;
    private Executor executor;

    public VideoFrameRetriever(String path) {
        this.path = path;
    }

    public void setIntervalMs(int intervalMs) {
        this.intervalMs = intervalMs;
    }

    public void setThumbSize(Size thumbSize) {
        this.thumbSize = thumbSize;
    }

    public void setFrameCallback(FrameCallback callback, Executor executor) {
        this.callback = callback;
        this.executor = executor;
    }

    public void start() {
        executor.execute(() -> {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                long duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                // Frame i is taken at i × intervalMs, and the loop stops once that reaches the
                // duration. For example, 3500 ms at 1000 gives frames 0 to 3, taken at 0, 1000,
                // 2000 and 3000 ms. The long cast keeps the product from overflowing int.
                for (int i = 0; (long) i * intervalMs < duration; i++) {
                    // The time is given in microseconds, hence × 1000. CLOSEST_SYNC takes the
                    // nearest key frame, so a frame may be off its slot and neighbouring slots may
                    // show the same picture.
                    Bitmap frame = retriever.getScaledFrameAtTime((long) i * intervalMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                            thumbSize.getWidth(), thumbSize.getHeight());
                    // A null frame is skipped but i still advances, so indices always match time
                    // slots, with gaps.
                    if (frame != null) callback.onFrame(frame, i);
                }
                retriever.release();
            } catch (Exception e) {
                // Any failure, such as an unreadable path or missing duration metadata, ends
                // extraction; it is only printed, and no more callbacks follow.
                e.printStackTrace();
            }
        });
    }
}
