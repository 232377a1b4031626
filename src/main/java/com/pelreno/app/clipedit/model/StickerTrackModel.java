/*
 * Places a sticker layer on a clip canvas. It turns a resource id into a downloaded, unzipped
 * package plus a cached cover image, and takes the target size from the package config. The cover
 * loads as a bitmap and, when it decodes as a Movie, as an animation. initPosition fits the bitmap
 * to that size, and drawMatrix starts from initMatrix. draw and drawThumb render through
 * drawMatrix. State round-trips through local recover JSON (paths and the raw 3x3 matrix) or
 * through replace JSON (position, scale, rotation and anchor taken from drawMatrix, plus a linked
 * resource entry).
 */
package com.pelreno.app.clipedit.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.SystemClock;
import android.text.TextUtils;

import com.pelreno.app.App;
import com.pelreno.app.clipedit.data.ClipDraft;
import com.pelreno.app.clipedit.data.ResourceDetailData;
import com.pelreno.app.standardtemplate.model.AssetUi;
import com.pelreno.app.standardtemplate.model.MediaUiModel2;
import com.pelreno.app.standardtemplate.model.RecoverJson;
import com.pelreno.app.standardtemplate.model.TemplateConfigJson;
import com.pelreno.app.standardtemplate.model.newdraft.VEAsset;
import com.pelreno.app.standardtemplate.util.AffineTransform;
import com.pelreno.app.standardtemplate.util.Size;
import com.pelreno.app.utils.BitmapUtil;
import com.pelreno.app.utils.FileUtils;
import com.pelreno.app.utils.OkHttpPool;
import com.pelreno.app.utils.ScreenUtil;
import com.quaveren.sxedit.types.SXResourceType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class StickerTrackModel extends ClipTrackModel implements StickerTrack {

    /**
     * Folder inside the unzipped sticker package, found by findTemplateFolder; its config supplies
     * the target size, and the path is written to the recover and replace JSON.
     */
    private String resourcePath;
    /**
     * Decoded cover, possibly rotated, then cropped and scaled by initPosition; its final
     * dimensions become useSize.
     */
    protected Bitmap assetBitmap;
    protected String assetPath;
    /**
     * Set when Movie.decodeFile accepts the asset; draw and drawThumb use it ahead of assetBitmap.
     */
    private Movie movie;
    /**
     * Factor applied to movie frames so they match the bitmap scaling in initPosition; 0 means no
     * extra scaling.
     */
    private float gifScale;

    protected Paint initPaint;
    protected Paint drawPaint;
    private Paint mRectPaint;

    /**
     * The opacity "t" is a 0..1 fraction turned into paint alpha, e.g. t = 0.5 gives (int) 127.5 =
     * 127. originalSize is captured before processResourceId can replace size with the config
     * size, and initPosition later zooms to originalSize.
     */
    public StickerTrackModel(JSONObject assetJson, int[] displaySize, ClipAssetDelegate delegate, ClipGroupModel mGroupModel) throws Exception {
        super(assetJson, displaySize, delegate, mGroupModel);
        double t = this.assetJson.getDouble("t");
        initPaint = new Paint();
        initPaint.setAntiAlias(true);
        initPaint.setFilterBitmap(true);
        initPaint.setAlpha((int) (255 * t));

        mRectPaint = new Paint();
        mRectPaint.setStrokeWidth(5);
        mRectPaint.setStyle(Paint.Style.STROKE);
        mRectPaint.setAntiAlias(true);
        mRectPaint.setColor(Color.parseColor("#FA416D"));

      // drawPaint refers to the same Paint object, so alpha changes made on initPaint also apply
      // to drawPaint.
      drawPaint=  initPaint;
        originalSize = new Size(size.getWidth(), size.getHeight());

        processResourceId(resourceId);
    }

    @Override
    public String getResource() {
        return resourceId;
    }


    @Override
    public void processResourceId(String resourceId) throws Exception {

        if (!TextUtils.isEmpty(resourceId)) {
            //请求地址
            JSONObject jsonObject = new JSONObject();
            JSONArray array = new JSONArray();
            array.put(resourceId);
            jsonObject.put("ids", array);
            jsonObject.put("token", App.getInstance().getToken());

            // The header is built from the endpoint path and the same body that request then
            // sends.
            java.util.Map<String, String> header = OkHttpPool.getHeader("/veasset/asset/batch-detail", jsonObject);
            String json = OkHttpPool.request(jsonObject.toString(), header);

            if (!TextUtils.isEmpty(json)) {
                ResourceDetailData data = ResourceDetailData.fromJson(json);
                if (data.errno == 0) {
                    if (data.data.list != null && data.data.list.size() > 0) {
                        if (data.data.list.get(0) != null && !TextUtils.isEmpty(data.data.list.get(0).url)) {
                            // The package file is named after the url; if it already exists, both
                            // the download and the unzip are skipped.
                            File temp = new File(App.getInstance().getStickerTemplateSavePath(), OkHttpPool.getUrlName(data.data.list.get(0).url));
                            if (!temp.exists()) {
                                String zip = OkHttpPool.download(data.data.list.get(0).url, App.getInstance().getStickerTemplateSavePath(), "");
                                OkHttpPool.unZipFile(new File(zip), App.getInstance().getStickerTemplateSavePath(), true);
                            }
                            resourcePath = FileUtils.findTemplateFolder(temp);


                            String cover;
                            VEAsset asset = data.data.list.get(0);

                            // cover_url2 wins whenever it is non-empty; otherwise cover_url is
                            // used.
                            if (TextUtils.isEmpty(asset.cover_url2)) {
                                cover = asset.cover_url;
                            } else {
                                cover = asset.cover_url2;
                            }

                            // The cover is cached in the external cache directory under a name
                            // derived from its url, and it is fetched only when absent.
                            File cacheFile = new File(App.getInstance().getExternalCacheDir().getPath(), OkHttpPool.getNameFromUrl(cover));
                            if (!cacheFile.exists()) {
                                //下载本地
                                OkHttpPool.download(cover, App.getInstance().getExternalCacheDir().getPath(), "");
                            }


                            TemplateConfigJson configJson = FileUtils.readConfigJson(new File(resourcePath));
                            JSONObject rootJson = new JSONObject(configJson.content);
                            // The first two integers of "size" become the target size that
                            // initPosition crops and scales to.
                            JSONArray sizeArray = rootJson.getJSONArray("size");
                            int[] array1 = AssetUi.getIntArray(sizeArray);
                            size = new Size(array1[0], array1[1]);

                            // resourceId is set only after the package and config have been read
                            // successfully.
                            this.resourceId = resourceId;


                            // The cover image, not a file from the package, becomes the sticker's
                            // bitmap and movie.
                            setImageAsset(cacheFile.getPath());

                        }
                    }
                }
            }
        }
    }


    @Override
    public void draw(Canvas canvas) {
        if (!enable) {
            return;
        }
        // Frame time is (now % duration) / duration * movie.duration(); e.g. duration 2000 at
        // uptime 5300 gives 1300. A zero movie duration falls back to 1000 to avoid modulo by
        // zero, and relTime then stays 0.
        if (movie != null) {
            drawPaint = initPaint;
            long now = SystemClock.uptimeMillis();
            int duration = movie.duration() == 0 ? 1000 : movie.duration();
            int relTime = (int) ((now % duration) / (float) duration * movie.duration());
            movie.setTime(relTime);
            canvas.save();
            canvas.concat(drawMatrix);

            // The nested save lets the gifScale scaling be undone before the outer restore that
            // drops drawMatrix.
            if (gifScale != 0) {
                canvas.save();
                canvas.scale(gifScale, gifScale);
            }
            movie.draw(canvas, 0, 0);

            if (gifScale != 0) {
                canvas.restore();
            }
            canvas.restore();
            // Scheduling another redraw is what advances the animation frame by frame.
            requestRedraw();
        } else if (assetBitmap != null) {
            drawPaint = initPaint;
            canvas.drawBitmap(assetBitmap, drawMatrix, drawPaint);
        }

        // The border width is 2dp divided by the group's mOverallScale, e.g. 6 px at scale 3 gives
        // 2.
        float px = ScreenUtil.INSTANCE.dp2px(2.0f);
        float v = px / mGroupModel.mOverallScale;//计算边框宽度
        mRectPaint.setStrokeWidth(v);
        Path path = new Path();
        // The useSize rectangle is mapped into canvas coordinates through the path rather than the
        // canvas, so drawMatrix does not scale the stroke width.
        path.addRect(0, 0, useSize.getWidth(), useSize.getHeight(), Path.Direction.CCW);
        path.transform(drawMatrix);
        // A selected sticker gets a solid border; otherwise the border is dashed, with dash and
        // gap each 2 * v.
        if (ifSelected) {
            mRectPaint.setPathEffect(null);
        } else {
            DashPathEffect effect = new DashPathEffect(new float[]{2 * v, 2 * v}, 0);
            mRectPaint.setPathEffect(effect);
        }
        canvas.drawPath(path, mRectPaint);
    }

    @Override
    public void drawThumb(Canvas canvas) {
        if (!enable) {
            return;
        }
        drawPaint = initPaint;
        if (movie != null) {
            long now = SystemClock.uptimeMillis();
            int duration = movie.duration() == 0 ? 1000 : movie.duration();
            int relTime = (int) ((now % duration) / (float) duration * movie.duration());
            movie.setTime(relTime);
            canvas.save();


            canvas.setMatrix(drawMatrix);
            movie.draw(canvas, 0, 0);

            canvas.restore();
            requestRedraw();
        } else if (assetBitmap != null) {
            drawPaint = initPaint;
            canvas.drawBitmap(assetBitmap, drawMatrix, drawPaint);
        }
    }


    @Override
    public void recoverFromLocalJson(String recoverJson) throws Exception {
        RecoverJson json = RecoverJson.fromJson(recoverJson);
        if (TextUtils.isEmpty(json.enable)) {
            enable = true;
        } else {
            this.enable = Boolean.parseBoolean(json.enable);
        }

        this.resourceId = json.assetId;

        resourcePath = json.apiMattingPath;

        TemplateConfigJson configJson = FileUtils.readConfigJson(new File(resourcePath));
        JSONObject rootJson = new JSONObject(configJson.content);
        JSONArray sizeArray = rootJson.getJSONArray("size");
        int[] array1 = AssetUi.getIntArray(sizeArray);
        size = new Size(array1[0], array1[1]);

        setImageAsset(json.main_file);

        drawMatrix = new Matrix();
        drawMatrix.setValues(json.mMatrix);
    }

    @Override
    public String getLocalRecoverJson() throws Exception {
        RecoverJson json = new RecoverJson();
        json.main_file = assetPath;
        json.assetId = resourceId;
        json.enable = enable + "";
        json.apiMattingPath = resourcePath;

        json.mMatrix = new float[9];
        drawMatrix.getValues(json.mMatrix);
        return json.toJson();
    }


    @Override
    public List<JSONObject> getServerReplaceJson(String ignore) throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("model_id", model_id);
        jsonObject.put("track_type", this.track_type);
        jsonObject.put("enable", this.enable);


        AffineTransform transform = new AffineTransform();
        transform.set(drawMatrix);


        // The anchor is the centre of useSize, e.g. (100, 50) for a 200x100 bitmap; position,
        // scale and rotation are expressed about that point.
        AffineTransform.AffineResult affineResult = transform.decomposeWithAnchor(new PointF(useSize.getWidth() / 2.0f, useSize.getHeight() / 2.0f));

        jsonObject.put("p", PointFToJsonArray(affineResult.position));

        jsonObject.put("s", PointFToJsonArray(affineResult.scale));

        jsonObject.put("r", affineResult.rotate);

        jsonObject.put("a_draft", PointFToJsonArray(affineResult.anchor));

        // Opacity is copied from the original asset JSON, not from the current paint alpha.
        double t = assetJson.getDouble("t");
        jsonObject.put("t", t);


        String link_id = "link_" + UUID.randomUUID().toString().replace("-", "");

        jsonObject.put("sticker_resource", link_id);

        JSONObject fakeResource = new JSONObject();
        fakeResource.put("link_id", link_id);
        fakeResource.put("hold", true);
        fakeResource.put("id", resourceId);


        List<JSONObject> array = new ArrayList<>();
        array.add(jsonObject);
        array.add(fakeResource);
        return array;
    }

    @Override
    public void recoverFromServerJson(ClipDraft.Replace replace, List<ClipDraft.Resource> resources) throws Exception {
        if (!TextUtils.isEmpty(replace.sticker_resource)) {
            ClipDraft.Resource tempSource = findResourceByLinkId(replace.sticker_resource, resources);
            if (!TextUtils.equals(tempSource.id, resourceId)) {
                processResourceId(tempSource.id);
            }
        }

        this.enable = replace.enable;
        AffineTransform affineTransform = new AffineTransform();
        affineTransform.set(new PointF(replace.a_draft[0], replace.a_draft[1]), new PointF(replace.p[0], replace.p[1]), new PointF(replace.s[0], replace.s[1]), (float) Math.toRadians(replace.r));
        this.drawMatrix = affineTransform.getMatrix();
    }


    @Override
    public List<JSONObject> getReplaceJson() throws Exception {
        List<JSONObject> array = new ArrayList<>();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("model_id", model_id);
        jsonObject.put("track_type", this.track_type);
        jsonObject.put("track_id", this.track_id);
        jsonObject.put("comp_id", this.comp_id);
        jsonObject.put("enable", this.enable);


        AffineTransform transform = new AffineTransform();
        transform.set(drawMatrix);


        AffineTransform.AffineResult affineResult = transform.decomposeWithAnchor(new PointF(useSize.getWidth() / 2.0f, useSize.getHeight() / 2.0f));

        jsonObject.put("p", PointFToJsonArray(affineResult.position));

        jsonObject.put("s", PointFToJsonArray(affineResult.scale));

        jsonObject.put("r", affineResult.rotate);

        jsonObject.put("a", PointFToJsonArray(new PointF(useSize.getWidth() / 2.0f, useSize.getHeight() / 2.0f)));

        jsonObject.put("r", affineResult.rotate);

        jsonObject.put("sticker_resource", resourceId);
        array.add(jsonObject);

        JSONObject fakeResource = new JSONObject();
        fakeResource.put("id", resourceId);
        fakeResource.put("link_id", resourceId);
        fakeResource.put("hold", true);
        fakeResource.put("path", resourcePath);
        fakeResource.put("type", SXResourceType.Sticker.value);

        array.add(fakeResource);
        return array;
    }


    /**
     * The bitmap is rotated by the degree that readPictureDegree reports. The same file is also
     * tried as a Movie, and the fit step sets paint alpha to 255.
     */
    public void setImageAsset(String asset) {
        assetBitmap = BitmapFactory.decodeFile(asset);
        int degree = MediaUiModel2.readPictureDegree(asset);
        if (degree != 0)
            assetBitmap = MediaUiModel2.rotatingImageView(degree, assetBitmap);

        this.assetPath = asset;

        movie = Movie.decodeFile(asset);


        setImageAssetFit();
    }

    public String getAssetPath() {
        return assetPath;
    }

    public void setImageAssetFit() {
        initPaint.setAlpha(255);
        initPosition(true);
    }

    /**
     * fit chooses the larger zoom (cover); otherwise the smaller one (contain). Example: a 200x100
     * bitmap with originalSize 400x100 gives ratios 2 and 1, so the zoom is 2 when fit and 1
     * otherwise.
     */
    private void initPosition(boolean fit) {
        // Without a decoded bitmap, useSize, gifScale and drawMatrix are left as they were.
        if (assetBitmap == null) return;
        float targetW = size.getWidth();
        float targetH = size.getHeight();
        int bitmapW = assetBitmap.getWidth();
        int bitmapH = assetBitmap.getHeight();
        float fitScaleW = targetW / bitmapW;
        float fitScaleH = targetH / bitmapH;
        float maxScale = Math.max(fitScaleW, fitScaleH);
        if (Math.abs(fitScaleW - fitScaleH) > 0.01f) {
            // When the ratios differ, this cuts a centred window with the target's aspect
            // ratio; for target 200x100 and bitmap 100x100, maxScale is 2, so the crop is 100x50
            // at y offset 25.
            assetBitmap = Bitmap.createBitmap(assetBitmap, (int) Math.abs((targetW / maxScale - bitmapW) / 2), (int) Math.abs((targetH / maxScale - bitmapH) / 2), (int) (targetW / maxScale), (int) (targetH / maxScale), null, true);
        }
        // The movie is scaled by gifScale but not cropped; with a maxScale of 2, the 100x50 crop
        // becomes 200x100 and gifScale is 2.
        if (Math.abs(maxScale - 1.0f) > 0.001) {
            assetBitmap = BitmapUtil.scaleBitmap(assetBitmap, maxScale);
            gifScale = maxScale;
        } else {
            gifScale = 0;
        }

        int bitmapW1 = assetBitmap.getWidth();
        int bitmapH1 = assetBitmap.getHeight();

        float fitScaleW1 = (float) originalSize.getWidth() / bitmapW1;
        float fitScaleH1 = (float) originalSize.getHeight() / bitmapH1;
        float zoomScale = Math.max(fitScaleW1, fitScaleH1);
        if (!fit) {
            zoomScale = Math.min(fitScaleW1, fitScaleH1);
        }
        // useSize holds the bitmap's own dimensions, and the border and hit test work in these
        // units before drawMatrix.
        useSize = new Size(assetBitmap.getWidth(), assetBitmap.getHeight());
        // Resetting from initMatrix discards any earlier user transform before the zoom is
        // applied.
        drawMatrix.set(initMatrix);
        drawMatrix.preScale(zoomScale, zoomScale);
        requestRedraw();
    }


    @Override
    public boolean isPointInside(PointF point, Matrix matrix) {
        RectF rectF = new RectF(0, 0, useSize.getWidth(), useSize.getHeight());
        Matrix tempM = new Matrix();
        drawMatrix.invert(tempM);
        float[] array = new float[]{point.x, point.y};
        tempM.mapPoints(array);
        return rectF.contains(array[0], array[1]);
    }

    @Override
    public void doubleClick(ClipGroupModel groupModel, PointF groupLoc) {

    }
}
