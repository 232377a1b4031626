/*
 * Bitmap helpers for rounding corners, composing album covers, loading images from URLs, cache
 * files or video frames, saving, scaling and center-cropping. createAlbumCoverBitmap chains
 * netToLocalBitmap, centerSquareScaleBitmap and getRoundedCornerBitmap for each URL. Several
 * helpers return null instead of throwing, so a failed download passes through that chain as null.
 */
package com.pelreno.app.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import com.google.common.io.ByteStreams;
import com.pelreno.app.App;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class BitmapUtil {

    /**
     * Draws an opaque rounded rectangle as a mask, then draws the source with SRC_IN, which keeps
     * source pixels only inside the mask and leaves the corners transparent.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float cornerRadius) {
        Bitmap output;
        try {
            output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            final int color = 0xff000000;
            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            final RectF rectF = new RectF(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));

            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(color);
            canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), rect, paint);
        } catch (Exception ex) {
            // Any exception returns the input unchanged; a null bitmap throws on getWidth and so
            // comes back as null.
            output = bitmap;
        }
        return output;
    }

    /**
     * @return android.graphics.Bitmap
     * @Description 生成相册封面, 最多绘制4张
     * @Param [urls]
     **/
    public static Bitmap createAlbumCoverBitmap(List<String> urls){
        if (urls == null){
            return null;
        }
        if (urls.size() == 0){
            return null;
        }
        // On a 200-pixel canvas, a single image is 200 - 2*14 = 172 pixels at offset 14. Grid
        // tiles are 79 pixels wide, with the second column at 14 + 79 + 14 = 107, which leaves a
        // 14-pixel margin on the right (107 + 79 = 186).
        int size = 200;
        int itemSize = 79;
        int padding = 14;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.parseColor("#E0E0E0"));
        float corner = 10;
        Path path = new Path();
        path.addRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), corner, corner, Path.Direction.CW);
        // Clipping comes before any image is drawn, so the rounded outline applies to the whole
        // cover.
        canvas.clipPath(path);
        if (urls.size() == 1){
            Bitmap netToLocalBitmap = BitmapUtil.centerSquareScaleBitmap(BitmapUtil.netToLocalBitmap(OkHttpPool.urlChange(urls.get(0))), size - padding * 2);
            Bitmap roundedCornerBitmap = BitmapUtil.getRoundedCornerBitmap(netToLocalBitmap, corner);
            // If the single image fails to download, the method returns null instead of a blank
            // cover.
            if (roundedCornerBitmap == null){
                return null;
            }
            canvas.drawBitmap(roundedCornerBitmap, padding, padding, null);
        }else{
            List<Bitmap> bitmaps = new ArrayList<>();
            for (String url : urls) {
                Bitmap bit = BitmapUtil.centerSquareScaleBitmap(BitmapUtil.netToLocalBitmap(OkHttpPool.urlChange(url)), itemSize);
                Bitmap bitR = BitmapUtil.getRoundedCornerBitmap(bit, corner);
                // Failed downloads are dropped, so the number of tiles can be smaller than the
                // number of URLs.
                if (bitR != null) {
                    bitmaps.add(bitR);
                }
            }
            if (bitmaps.size() == 2){
                // 60.5 = (200 - 79) / 2 centers a tile vertically. Two tiles share one middle row,
                // three place one centered on top with two below, and four fill a 2x2 grid.
                canvas.drawBitmap(bitmaps.get(0), padding, 60.5f, null);
                canvas.drawBitmap(bitmaps.get(1), 107f, 60.5f, null);
            }else if (bitmaps.size() == 3){
                canvas.drawBitmap(bitmaps.get(0), 60.5f, padding, null);
                canvas.drawBitmap(bitmaps.get(1), padding, 107f, null);
                canvas.drawBitmap(bitmaps.get(2), 107f, 107f, null);
            }else if (bitmaps.size() == 4){
                canvas.drawBitmap(bitmaps.get(0), padding, padding, null);
                canvas.drawBitmap(bitmaps.get(1), 107f, padding, null);
                canvas.drawBitmap(bitmaps.get(2), padding, 107f, null);
                canvas.drawBitmap(bitmaps.get(3), 107f, 107f, null);
            }
        }
        return bitmap;
    }




    /**
     * @return
     * @Description 从url获取微信分享用的缩略图
     * @Param
     **/
    public static Bitmap getWechatShareBitmapFromUrl(String url) throws IOException {
        // A cached file under the URL-derived name is decoded instead of downloaded. Either way
        // the image is scaled so its longer side is 200 pixels. The download runs on the calling
        // thread.
        File file = new File(App.getInstance().getExternalCacheDir(), OkHttpPool.getUrlName(url));
        if (file.exists()){
            return scaleBitmapToWidth(BitmapFactory.decodeFile(file.getPath()), 200f);
        }
        String path = OkHttpPool.download(OkHttpPool.urlChange(url), App.getInstance().getExternalCacheDir().getPath(), "");
        if (!TextUtils.isEmpty(path)) {
            return scaleBitmapToWidth(BitmapFactory.decodeFile(path), 200f);
        }
        return null;
    }

    /**
     * @Description 网络链接图片到应用内
     * @Param
     * @return
     **/
    public static Bitmap netToLocalBitmap(String netPicPath) {
        // Buffers the whole response in memory before decoding. An IOException, or bytes that
        // BitmapFactory cannot decode, yields null.
        try (final BufferedInputStream in = new BufferedInputStream(new URL(netPicPath).openStream(), 1024)) {

            final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
            final BufferedOutputStream out = new BufferedOutputStream(dataStream, 1024);
            ByteStreams.copy(in, out);
            out.flush();

            final byte[] data = dataStream.toByteArray();
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Takes the frame closest to timeUs, in microseconds; any exception yields null.
     */
    public static Bitmap getBitmapFrameAt(String url, long timeUs) {

        try {
            MediaMetadataRetrieverCompat compat = new MediaMetadataRetrieverCompat();
            compat.setDataSource(url);
            Bitmap bitmap = compat.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST);
            compat.release();
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }




    //保存bitmap到文件
    public static void saveBitmap(Bitmap bitmap, String strFileName){
        File file = new File(strFileName);

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // PNG is lossless, so compress ignores the quality value of 85.
            bitmap.compress(Bitmap.CompressFormat.PNG, 85, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The finally block closes the stream when an exception skipped the earlier close;
            // closing it a second time after success has no effect.
            if(fos != null){
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }


    /**
     * Scales both axes by the same factor with filtering off; a null input gives null.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, float scale) {

        if (bitmap == null)
            return null;

        int originW = bitmap.getWidth();
        int originH = bitmap.getHeight();


        Matrix matrix = new Matrix();
        matrix.preScale(scale, scale);

        return Bitmap.createBitmap(
                bitmap,
                0,
                0,
                originW,
                originH,
                matrix,
                false);
    }

    public static Bitmap scaleBitmapToWidth(Bitmap bitmap, float width) {

        if (bitmap == null)
            return null;

        // Scales by the longer side: 800x600 with width 200 gives a scale of 0.25 and a 200x150
        // result.
        float scale = width / Math.max(bitmap.getWidth(), bitmap.getHeight());

        Bitmap ret = scaleBitmap(bitmap, scale);
        // createBitmap may return the source itself when no scaling is needed
        if (bitmap != ret) {
            // The source is recycled whenever a new bitmap was made, so callers must not use the
            // input afterwards.
            bitmap.recycle();
        }

        return ret;
    }

    /**
     * Places the bitmaps side by side in slots w pixels wide and h pixels tall; null or recycled
     * entries leave their slot transparent. An empty array gives width 0, which createBitmap
     * rejects.
     */
    public static Bitmap add2Bitmap(Bitmap[] bitmaps, int h, int w) {


        Bitmap result = Bitmap.createBitmap(w * bitmaps.length, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        for (int i = 0; i < bitmaps.length; ++i) {

            if (bitmaps[i] == null || bitmaps[i].isRecycled())
                continue;
            canvas.drawBitmap(bitmaps[i], i * w, 0, null);
        }

        return result;
    }

    /**
     * centerSquareScaleBitmap: 生成一个中心拉伸或者压缩后，中心截取的正方形图片.<br/>
     *
     * @param bitmap 要创建的位图
     * @param size 正方形边长
     * @return 宽和高都为size的正方形图片<br/>
     */
    public static Bitmap centerSquareScaleBitmap(Bitmap bitmap, int size) {
        if (null == bitmap || size <= 0) {
            return null;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Only when both sides exceed size is the image scaled so its shorter side equals size and
        // then center-cropped. For 400x300 and size 79, scaleLongSide = 31600 / 300 = 105, giving
        // 105x79 and a crop at x = (105 - 79) / 2 = 13, y = 0.
        if (w > size && h > size){
            int longSide = Math.max(w, h);
            int shortSide = Math.min(w, h);
            int scaleLongSide = (longSide * size) / shortSide;
            //保持新图片的大边和小边与原图片等比例（防止两次取整误差 影响结果裁剪）
            int scaleW ;
            int scaleH;
            if (w > h){
                //h=size w=scaleLongSide
                scaleW = scaleLongSide;
                scaleH = size;
            }else{
                //w=size h=scaleLongSide
                scaleW = size;
                scaleH = scaleLongSide;
            }
            Bitmap scaledBitmap;
            try {
                scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaleW, scaleH, true);
            } catch (Exception e) {
                return null;
            }

            // 裁切中心
            int halfDistance = (scaleW - size)/2;
            int halfDistanceHeight = (scaleH - size)/2;

            //创建含有 bitmap 中间部分矩形内容的位图
            try {
                Bitmap squareBitmap = Bitmap.createBitmap(scaledBitmap, halfDistance, halfDistanceHeight, size, size);
                scaledBitmap.recycle();
                return squareBitmap;
            } catch (Exception e) {
                return null;
            }
        } else {
            // Otherwise the image is scaled by height alone, so a 60x40 image with size 79 becomes
            // about 118x79, not a square.
            return scaleBitmap(bitmap, size / (float) (bitmap.getHeight()));
        }
    }
}
