/*
 * Builds a horizontal strip of video frames with a fixed white block on each side. getBitmap reads
 * the video's size and duration, then decides how many thumbnail slots to use. A background thread
 * fills every slot with one placeholder frame. VideoFrameRetriever then delivers real frames at a
 * fixed interval, and each one replaces its slot. Each write to the shared bitmaps array, and each
 * rebuild of totalBitmap, happens while holding that array's lock. onMeasure and onDraw read
 * totalBitmap on the UI thread, after post() schedules them.
 */
package com.pelreno.app.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.util.AttributeSet;
import android.util.Size;
import android.view.View;

import com.pelreno.app.utils.AppExecutors;
import com.pelreno.app.utils.BitmapUtil;
import com.pelreno.app.utils.ScreenUtil;
import com.pelreno.app.utils.ToastUtil;
import com.pelreno.app.utils.VideoFrameRetriever;

import java.util.Arrays;

public class VideoThumbView extends View {

    private Bitmap totalBitmap;
    /**
     * Every piece of the strip shares this height, and each thumbnail is scaled to a square with
     * this side.
     */
    private int mHeight = ScreenUtil.INSTANCE.dp2px(42);
    private int mLeftWidth = ScreenUtil.INSTANCE.dp2px(44);
    private int mRightWidth = ScreenUtil.INSTANCE.dp2px(86);
    private Bitmap mLeftBitmap = Bitmap.createBitmap(mLeftWidth, mHeight, Bitmap.Config.ARGB_8888);
    private int mVideoDuration;
    private Bitmap mRightBitmap;
    private Paint paint;

    public VideoThumbView(Context context) {
        this(context, null);
    }

    public VideoThumbView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoThumbView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mLeftBitmap.eraseColor(Color.WHITE);

        mRightBitmap = Bitmap.createBitmap(mRightWidth, mHeight, Bitmap.Config.ARGB_8888);
        mRightBitmap.eraseColor(Color.WHITE);

        paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is the left block plus the strip plus the right block. It stays 0 until
        // totalBitmap exists, which is why the first fill calls requestLayout.
        setMeasuredDimension(totalBitmap != null ?
                        (totalBitmap.getWidth() + mRightBitmap.getWidth() + mLeftBitmap.getWidth()) : 0,
                MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawBitmap(mLeftBitmap, 0, 0, paint);
        if (totalBitmap != null) {
            canvas.drawBitmap(totalBitmap, mLeftBitmap.getWidth(), 0, paint);
            canvas.drawBitmap(mRightBitmap, mLeftBitmap.getWidth() + totalBitmap.getWidth(), 0, paint);
        }
    }

    public int getBitmap(String url, int screenWidth, float maxTime) {
        try {
            MediaMetadataRetriever retr = new MediaMetadataRetriever();
            retr.setDataSource(url);
            int videoWidth = Integer.valueOf(retr.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)); // 宽
            int videoHeight = Integer.valueOf(retr.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)); // 高
            mVideoDuration = Integer.valueOf(retr.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION));
            // Example: a 1920x1080 video with mHeight 126 gives a scale of about 0.1167 and a
            // targetWidth of 224. Take screenWidth 1080, a duration of 30000 ms and maxTime 15.
            // Then 30000/15/1000 = 2.0, and 1080*2/224 = 9.64, which truncates to 9 slots.
            final float scale = (float) mHeight / videoHeight;
            int targetWidth = (int) (videoWidth * scale);
            int thumbCount = (int) (screenWidth * (mVideoDuration / maxTime / 1000) / targetWidth);
            // Very short videos or wide frames can truncate the count to 0. That would give an
            // empty array and a divide by zero in the interval below, so the count is raised to 1.
            if (thumbCount == 0) thumbCount = 1;
            final int count = thumbCount;
            Bitmap[] bitmaps = new Bitmap[thumbCount];
            // Fill every empty slot with the first frame until the real frames arrive
            new Thread(() -> {
                Bitmap bitmap = BitmapUtil.getBitmapFrameAt(url, -1);
                Bitmap thumbBitmap = BitmapUtil.centerSquareScaleBitmap(bitmap, mHeight);
                // Only the square copy is kept; the full frame is freed right away.
                bitmap.recycle();
                synchronized (bitmaps) {
                    for (int i = 0; i < bitmaps.length; i++) {
                        if (bitmaps[i] == null) bitmaps[i] = thumbBitmap;
                    }
                    totalBitmap = BitmapUtil.add2Bitmap(bitmaps, mHeight, mHeight);
                }
                // Layout and drawing must run on the UI thread, so both are posted from the worker
                // thread.
                post(() -> {
                    requestLayout();
                    invalidate();
                });
            }).start();
            // With 30000 ms and 9 slots, frames are asked for every 3333 ms.
            int interval = mVideoDuration / thumbCount;
            getVideoBitmap(url, mHeight, interval, (bitmap, index) -> {
                // The retriever may report more frames than there are slots; extra indices are
                // dropped to stay inside the array.
                if (index < count) {
                    synchronized (bitmaps) {
                        bitmaps[index] = bitmap;
                        totalBitmap = BitmapUtil.add2Bitmap(bitmaps, mHeight, mHeight);
                    }
                    // The slot count does not change after the first fill, so an invalidate is
                    // enough here.
                    post(() -> {
                        invalidate();
                    });
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If reading the metadata throws, mVideoDuration keeps its earlier value (0 on the first
        // call), and that value is returned.
        return mVideoDuration;
    }

    public void getVideoBitmap(String url, int svWidth, int extractLength, VideoFrameRetriever.FrameCallback frameCallback) {
        try {
            final VideoFrameRetriever retriever = new VideoFrameRetriever(url);
            retriever.setIntervalMs(extractLength); // 截取帧间隔
            // svWidth sets both sides, so the retriever produces square thumbnails.
            retriever.setThumbSize(new Size(svWidth, svWidth));
            retriever.setFrameCallback(frameCallback
                    , AppExecutors.getInstance().getBitmapExecutor());
            retriever.start();
        } catch (Exception e) {
            ToastUtil.showShortToastCenter("视频解析失败");
            e.printStackTrace();
        }
    }
}
