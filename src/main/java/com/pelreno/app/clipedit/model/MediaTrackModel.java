/*
 * A clip-editor track that holds one image or video asset. It turns a server resource id into
 * local cached files and decodes a bitmap from them; for a video, that bitmap is a cover or a
 * single frame. It draws the bitmap through the inherited drawMatrix, with an outline that is
 * solid when selected and dashed otherwise. State moves through two forms: a local recover JSON
 * holding file paths and the raw 3x3 matrix, and a server replace/resource pair where the matrix
 * is split around the bitmap centre into position, scale and rotation. asyncResourceId and
 * asyncPath record which local file already has a server id, so an upload happens only when the
 * file in use has changed.
 */
package com.pelreno.app.clipedit.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.pelreno.app.App;
import com.pelreno.app.clipedit.data.ClipDraft;
import com.pelreno.app.clipedit.data.ResourceDetailData;
import com.pelreno.app.standardtemplate.model.MediaUiModel2;
import com.pelreno.app.standardtemplate.model.RecoverJson;
import com.pelreno.app.standardtemplate.util.AffineTransform;
import com.pelreno.app.standardtemplate.util.Size;
import com.pelreno.app.utils.AliYunUtil;
import com.pelreno.app.utils.BitmapUtil;
import com.pelreno.app.utils.FileUtils;
import com.pelreno.app.utils.OkHttpPool;
import com.pelreno.app.utils.ScreenUtil;
import com.pelreno.app.utils.UploadToken;
import com.pelreno.app.utils.Utils;
import com.quaveren.sxedit.types.SXResourceType;
import com.zhihu.matisse.MimeType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class MediaTrackModel extends ClipTrackModel {
    /**
     * Local path of the original image or video file; for a video, assetBitmap comes from a cover
     * or a frame, not straight from this file.
     */
    protected String assetPath;

    public String getApiMattingPath() {
        return apiMattingPath;
    }

    public String getAssetPath() {
        return assetPath;
    }

    /**
     * Rendered by draw and drawThumb; it can be null when decoding fails, and then draw paints
     * only the outline. Its width and height become useSize.
     */
    protected Bitmap assetBitmap;
    /**
     * initPaint carries the track opacity; drawPaint is pointed back at initPaint before every
     * bitmap draw.
     */
    protected Paint initPaint, drawPaint;
    public boolean ifVideo;
    /**
     * When true and apiMattingPath is non-empty, both export methods use the matting file in place
     * of assetPath.
     */
    private boolean ifUseApiMatting;
    private String apiMattingPath;
    /**
     * Clip start in seconds; it is saved to recover JSON only for videos.
     */
    private float startTime;
    /**
     * asyncResourceId is the server id known to match the local file at asyncPath;
     * getServerReplaceJson reuses it while the path in use still equals asyncPath.
     */
    private String asyncResourceId, asyncPath;
    private Paint mRectPaint;

    public Bitmap getAssetBitmap() {
        return assetBitmap;
    }

    /**
     * Opacity "t" runs from 0 to 1 and is scaled to a paint alpha, so 0.5 gives (int) 127.5 = 127.
     * When a resource id is present it is resolved through processResourceId, which waits on a
     * request and may download files.
     */
    public MediaTrackModel(JSONObject assetJson, int[] jsonStageSize, ClipTrackModel.ClipAssetDelegate assetDelegate, ClipGroupModel parent) throws Exception {
        super(assetJson, jsonStageSize, assetDelegate, parent);

        initPaint = new Paint();
        initPaint.setAntiAlias(true);
        initPaint.setFilterBitmap(true);
        double t = assetJson.getDouble("t");
        initPaint.setAlpha((int) (t * 255));

        mRectPaint = new Paint();
        mRectPaint.setStrokeWidth(5);
        mRectPaint.setStyle(Paint.Style.STROKE);
        mRectPaint.setAntiAlias(true);
        mRectPaint.setColor(Color.parseColor("#FA416D"));

        drawPaint = initPaint;
        if (!TextUtils.isEmpty(resourceId)) {
            // The id is rewritten before lookup and recorded as asyncResourceId, so an asset left
            // unchanged is not uploaded again later.
            resourceId = Utils.changeResourceId(resourceId);
            asyncResourceId = resourceId;
            ResourceInfo info = processResourceId(resourceId);
            if (!TextUtils.isEmpty(info.path)) {
                asyncPath = info.path;
                String fileExtension = "";
                // The extension is the text after the last dot; a path with no known MIME type
                // takes neither branch, so no bitmap is decoded but assetPath is still set.
                int lastDotIndex = info.path.lastIndexOf(".");
                if (lastDotIndex >= 0) {
                    fileExtension = info.path.substring(lastDotIndex + 1);
                }
                String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
                if (MimeType.isImage(type)) {
                    ifVideo = false;
                    // The NoFit variant keeps the matrix built by the superclass from the JSON
                    // instead of recentring the image.
                    setImageAssetNoFit(info.path);
                } else if (MimeType.isVideo(type)) {
                    ifVideo = true;
                    setImageAssetNoFit(info.coverPath);
                }
                assetPath = info.path;
            }
        }
    }

    /**
     * Result of processResourceId: path stays null when the lookup fails, and coverPath and
     * ifVideo are set only for videos.
     */
    public static class ResourceInfo {
        public String path;
        public String coverPath;
        public boolean ifVideo;
    }

    /**
     * Sends a batch-detail request for a single id and uses the first entry's url. Files are
     * stored in the external cache directory under a name derived from the url and are downloaded
     * only when no file by that name exists yet. A nonzero errno or an empty list returns an info
     * object with no path.
     */
    public ResourceInfo processResourceId(String resourceId) throws Exception {
        ResourceInfo info = new ResourceInfo();
        JSONObject json = new JSONObject();
        json.put("ids", new JSONArray().put(resourceId));
        json.put("token", App.getInstance().getToken());
        String url = "/veasset/asset/batch-detail";
        ResourceDetailData data = ResourceDetailData.fromJson(OkHttpPool.request(json.toString(), OkHttpPool.getHeader(url, json)));
        String linkPath = data.errno == 0 && data.data != null && data.data.list != null && !data.data.list.isEmpty() ? data.data.list.get(0).url : null;
        if (data.errno == 0 && !TextUtils.isEmpty(linkPath)) {
            // The download targets the same directory, so the file is expected at this path
            // whether it was cached or just fetched.
            File file = new File(App.getInstance().getExternalCacheDir().getPath(), OkHttpPool.getNameFromUrl(linkPath));
            if (!file.exists()) {
                OkHttpPool.download(linkPath, App.getInstance().getExternalCacheDir().getPath(), "");
            }
            info.path = file.getPath();

            String fileExtension = "";
            int lastDotIndex = file.getPath().lastIndexOf(".");
            if (lastDotIndex >= 0) {
                fileExtension = file.getPath().substring(lastDotIndex + 1);
            }
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
            // Only a video triggers the second lookup, which fetches the entry's cover_url image
            // the same way and marks the info as video.
            if (MimeType.isVideo(type)) {
                file = new File(App.getInstance().getExternalCacheDir().getPath(), OkHttpPool.getNameFromUrl(data.data.list.get(0).cover_url));
                if (!file.exists()) {
                    OkHttpPool.download(data.data.list.get(0).cover_url, App.getInstance().getExternalCacheDir().getPath(), "");
                }
                info.coverPath = file.getPath();
                info.ifVideo = true;
            }
        }
        return info;
    }

    /**
     * A resource id ending in "!" plus a number, such as "abc!720", has the file at url decoded,
     * scaled to width 720 and written back over itself; ids without "!" leave the file untouched,
     * and parse or decode errors are only printed.
     */
    private void processScale(String resourceId, String url) {
        try {
            int lastDotIndex = resourceId.lastIndexOf("!");
            if (lastDotIndex != -1) {
                String scale = resourceId.substring(lastDotIndex + 1);
                int scaleInt = Integer.parseInt(scale);
                Bitmap bitmap = BitmapFactory.decodeFile(url);
                bitmap = BitmapUtil.scaleBitmapToWidth(bitmap, scaleInt);
                BitmapUtil.saveBitmap(bitmap, url);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // A disabled track draws nothing, not even its outline.
        if (!enable)
            return;
        if (assetBitmap != null) {
            drawPaint = initPaint;
            canvas.drawBitmap(assetBitmap, drawMatrix, drawPaint);
        }
        // The stroke is 2dp divided by the group's mOverallScale; for example, 6px at scale 2
        // gives a 3px stroke before the group scaling applies.
        float border = ScreenUtil.INSTANCE.dp2px(2f) / mGroupModel.mOverallScale;
        mRectPaint.setStrokeWidth(border);
        Path rectPath = new Path();
        // The rectangle is built in bitmap coordinates and then mapped by drawMatrix, so the
        // outline follows the same scale and rotation as the bitmap.
        rectPath.addRect(0, 0, useSize.getWidth(), useSize.getHeight(), Path.Direction.CCW);
        rectPath.transform(drawMatrix);
        if (ifSelected) {
            mRectPaint.setPathEffect(null);
        } else {
            // Dashes and gaps are each two stroke widths long.
            DashPathEffect effects = new DashPathEffect(new float[]{border * 2, border * 2}, 0);
            mRectPaint.setPathEffect(effects);
        }
        canvas.drawPath(rectPath, mRectPaint);
    }

    @Override
    public void doubleClick(ClipGroupModel groupModel, PointF point) {

    }

    @Override
    public void drawThumb(Canvas canvas) {
        if (!enable)
            return;
        if (assetBitmap != null) {
            drawPaint = initPaint;
            canvas.drawBitmap(assetBitmap, drawMatrix, drawPaint);
        }
    }

    @Override
    public String getLocalRecoverJson() throws Exception {
        RecoverJson json = new RecoverJson();
        json.main_file = assetPath;
        json.apiMattingPath = apiMattingPath;
        json.ifVideo = ifVideo;
        json.ifUseApiMatting = ifUseApiMatting;
        json.assetId = asyncResourceId;
        json.asyncPath = asyncPath;
        json.enable = enable + "";
        json.mMatrix = new float[9];
        drawMatrix.getValues(json.mMatrix);
        json.mMatrix = new float[9];
        drawMatrix.getValues(json.mMatrix);
        if (ifVideo) {
            json.clip_start = startTime;
        }
        return json.toJson();
    }

    @Override
    public void recoverFromLocalJson(String json_data) throws Exception {
        // An empty enable value means the track is enabled.
        RecoverJson json = RecoverJson.fromJson(json_data);
        if (TextUtils.isEmpty(json.enable)) {
            enable = true;
        } else {
            enable = Boolean.parseBoolean(json.enable);
        }
        assetPath = json.main_file;
        asyncPath = json.asyncPath;
        ifVideo = json.ifVideo;
        ifUseApiMatting = json.ifUseApiMatting;
        apiMattingPath = json.apiMattingPath;
        asyncResourceId = json.assetId;
        startTime = json.clip_start;
        // The saved matrix replaces the current one outright; no refit is done.
        drawMatrix = new Matrix();
        drawMatrix.setValues(json.mMatrix);
        if (ifVideo) {
            // Seconds become microseconds, so a startTime of 2.5 requests the frame at 2,500,000.
            assetBitmap = BitmapUtil.getBitmapFrameAt(assetPath, (long)((startTime * 1000) * 1000));
        } else if (ifUseApiMatting) {
            assetBitmap = BitmapFactory.decodeFile(apiMattingPath);
            int angle = MediaUiModel2.readPictureDegree(apiMattingPath);
            if (angle != 0) {
                assetBitmap = MediaUiModel2.rotatingImageView(angle, assetBitmap);
            }
        } else {
            assetBitmap = BitmapFactory.decodeFile(assetPath);
            int angle = MediaUiModel2.readPictureDegree(assetPath);
            if (angle != 0) {
                assetBitmap = MediaUiModel2.rotatingImageView(angle, assetBitmap);
            }
        }
        // useSize changes only when decoding succeeded; otherwise the previous size stays.
        if (assetBitmap != null) {
            useSize = new Size(assetBitmap.getWidth(), assetBitmap.getHeight());
        }
    }

    @Override
    public List<JSONObject> getReplaceJson() throws Exception {
        List<JSONObject> list = new ArrayList<>();

        JSONObject replace = new JSONObject();
        replace.put("model_id", model_id);
        replace.put("track_type", track_type);
        replace.put("track_id", track_id);
        replace.put("comp_id", comp_id);
        replace.put("enable", enable);

        AffineTransform transform = new AffineTransform();
        transform.set(drawMatrix);

        AffineTransform.AffineResult result = transform
                .decomposeWithAnchor(new PointF(useSize.getWidth() / 2f, useSize.getHeight() / 2f));

        replace.put("p", PointFToJsonArray(result.position));
        replace.put("s", PointFToJsonArray(result.scale));
        replace.put("r", result.rotate);
        replace.put("t", assetJson.getDouble("t"));

        // A random UUID with its dashes removed gives 32 hex characters, so every call produces a
        // new link id.
        String id = UUID.randomUUID().toString().replace("-","");
        String link_id = "link_" + id;
        replace.put("media_resource", link_id);

        JSONObject resource = new JSONObject();
        resource.put("id", link_id);
        resource.put("type", SXResourceType.MediaFile.value);
        resource.put("link_id", link_id);
        resource.put("hold", true);
        if (ifUseApiMatting && !TextUtils.isEmpty(apiMattingPath)) {
            resource.put("path", apiMattingPath);
        } else {
            resource.put("path", assetPath);
        }

        list.add(replace);
        list.add(resource);
        return list;
    }

    @Override
    public List<JSONObject> getServerReplaceJson(String filePath) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        JSONObject replace = new JSONObject();
        replace.put("model_id", model_id);
        replace.put("track_type", track_type);
        replace.put("enable", enable);

        AffineTransform transform = new AffineTransform();
        transform.set(drawMatrix);

        AffineTransform.AffineResult result = transform.decomposeWithAnchor(new PointF(useSize.getWidth() / 2f, useSize.getHeight() / 2f));

        replace.put("p", PointFToJsonArray(result.position));
        replace.put("s", PointFToJsonArray(result.scale));
        replace.put("r", result.rotate);
        replace.put("t", assetJson.getDouble("t"));
        replace.put("a_draft", PointFToJsonArray(result.anchor));
        JSONArray originArray = new JSONArray();
        originArray.put(useSize.getWidth());
        originArray.put(useSize.getHeight());
        replace.put("origin_size", originArray);

        String id = UUID.randomUUID().toString().replace("-", "");
        String link_id = "link_" + id;
        replace.put("media_resource", link_id);

        JSONObject resource = new JSONObject();
        resource.put("link_id", link_id);
        resource.put("hold", true);

        // asyncPath equal to the path in use (the matting file when matting is on, else assetPath)
        // means the current asset already has a server id, so nothing is uploaded.
        if (TextUtils.equals(asyncPath, ifUseApiMatting && !TextUtils.isEmpty(apiMattingPath) ? apiMattingPath : assetPath)) {
            resource.put("id", asyncResourceId);
        } else if (ifUseApiMatting && !TextUtils.isEmpty(apiMattingPath)) {
            UploadToken token = AliYunUtil.getInstance().getUploadToken(apiMattingPath, App.getInstance().getToken());
            String url = AliYunUtil.getInstance().uploadFile(token, apiMattingPath);
            // The new server id is stored in asyncResourceId and also written into the resource
            // entry.
            resource.put("id", asyncResourceId = MediaUiModel2.createAsset(filePath, token.file_names + FileUtils.getExtension(apiMattingPath), url, false, ifVideo));
            // For matting, asyncPath records apiMattingPath, so later calls reuse this uploaded id
            // until the matting file changes.
            asyncPath = apiMattingPath;
        } else {
            UploadToken token = AliYunUtil.getInstance().getUploadToken(assetPath, App.getInstance().getToken());
            String url = AliYunUtil.getInstance().uploadFile(token, assetPath);
            resource.put("id", asyncResourceId = MediaUiModel2.createAsset(filePath, token.file_names + FileUtils.getExtension(assetPath), url, true, ifVideo));
            // Recording assetPath here lets later calls skip the upload until the asset is
            // replaced.
            asyncPath = assetPath;
        }

        list.add(replace);
        list.add(resource);
        return list;
    }

    @Override
    public void recoverFromServerJson(ClipDraft.Replace replace, List<ClipDraft.Resource> resource) throws Exception {
        if (!TextUtils.isEmpty(replace.media_resource)) {
            ClipDraft.Resource mResource = findResourceByLinkId(replace.media_resource, resource);
            if (!TextUtils.equals(mResource.id, resourceId)) {
                ResourceInfo info = processResourceId(mResource.id);
                if (!TextUtils.isEmpty(info.path)) {
                    asyncPath = info.path;
                    String fileExtension = "";
                    int lastDotIndex = info.path.lastIndexOf(".");
                    if (lastDotIndex >= 0) {
                        fileExtension = info.path.substring(lastDotIndex + 1);
                    }
                    String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
                    if (MimeType.isImage(type)) {
                        ifVideo = false;
                        setImageAssetNoFit(info.path);
                    } else if (MimeType.isVideo(type)) {
                        ifVideo = true;
                        setImageAssetNoFit(info.coverPath);
                    }
                    // useSize takes the newly decoded bitmap's size so the anchor and outline
                    // match the replacement asset.
                    useSize = new Size(assetBitmap.getWidth(), assetBitmap.getHeight());
                    assetPath = info.path;
                }
            }
        }

        enable = replace.enable;
        //材料基点
        AffineTransform transform = new AffineTransform();
        // Rotation is stored in degrees and converted here, so r = 90 becomes about 1.5708
        // radians.
        transform.set(new PointF(replace.a_draft[0], replace.a_draft[1]), new PointF(replace.p[0], replace.p[1]), new PointF(replace.s[0], replace.s[1]), (float) Math.toRadians(replace.r));
        drawMatrix = transform.getMatrix();
    }

    /**
     * Decodes the file, applies EXIF rotation, clears matting, then recentres the image to fill
     * the stage and makes it fully opaque.
     */
    public void setImageAsset(String asset) {
        assetBitmap = BitmapFactory.decodeFile(asset);
        ifUseApiMatting = false;
        int angle = MediaUiModel2.readPictureDegree(asset);
        if (angle != 0) {
            assetBitmap = MediaUiModel2.rotatingImageView(angle, assetBitmap);
        }
        setImageAssetFill();
        assetPath = asset;
        apiMattingPath = "";
    }

    /**
     * Same decoding as setImageAsset, but drawMatrix and the paint alpha are left as they are.
     */
    public void setImageAssetNoFit(String asset) {
        assetBitmap = BitmapFactory.decodeFile(asset);
        ifUseApiMatting = false;
        int angle = MediaUiModel2.readPictureDegree(asset);
        if (angle != 0) {
            assetBitmap = MediaUiModel2.rotatingImageView(angle, assetBitmap);
        }
        assetPath = asset;
        apiMattingPath = "";
    }

    /**
     * assetPath is kept, so clearing matting later can fall back to the original file; the matting
     * image is refitted to fill.
     */
    public void setApiMattingPath(String asset) {
        apiMattingPath = asset;
        ifUseApiMatting = true;
        assetBitmap = BitmapFactory.decodeFile(asset);
        int angle = MediaUiModel2.readPictureDegree(asset);
        if (angle != 0) {
            assetBitmap = MediaUiModel2.rotatingImageView(angle, assetBitmap);
        }
        setImageAssetFill();
    }

    /**
     * Fit scales by the smaller stage-to-image ratio, so the whole image is visible with possible
     * bars.
     */
    public void setImageAssetFit() {
        initPaint.setAlpha(255);
        initPosition(false);
    }

    /**
     * Fill scales by the larger ratio, so the image covers the stage and may be cropped.
     */
    public void setImageAssetFill() {
        initPaint.setAlpha(255);
        initPosition(true);
    }

    /**
     * The preview frame is taken one second after startTime, so startTime 2 reads 3,000,000
     * microseconds, while startTime itself is stored unchanged.
     */
    public void setVideoPath(String asset, float startTime) {
        assetBitmap = BitmapUtil.getBitmapFrameAt(asset, (long)((startTime + 1) * 1000 * 1000));
        this.startTime = startTime;
        ifUseApiMatting = false;
        initPaint.setAlpha(255);
        setImageAssetFill();
        assetPath = asset;
        apiMattingPath = "";
    }

    /**
     * Centres the bitmap on the stage size. For a 1080x1920 stage and a 1000x1000 image the ratios
     * are 1.08 and 1.92: fill uses 1.92 with an offset of (-420, 0), and fit uses 1.08 with an
     * offset of (0, 420). The translate and pre-scale build translate times scale, so pixels are
     * scaled first and then moved. The result is applied after initMatrix.
     */
    private void initPosition(boolean fill) {
        // Without a bitmap, the matrix and useSize stay unchanged.
        if (assetBitmap == null) {
            return;
        }

        float window_width = size.getWidth();
        float window_height = size.getHeight();
        int image_width = assetBitmap.getWidth();
        int image_height = assetBitmap.getHeight();

        float maxScaleW = window_width / image_width;
        float maxScaleH = window_height / image_height;
        float maxScale = Math.max(maxScaleW, maxScaleH);
        if (!fill) {
            maxScale = Math.min(maxScaleW, maxScaleH);
        }
        float maxTranslateW = (window_width - image_width * maxScale) / 2f;
        float maxTranslateH = (window_height - image_height * maxScale) / 2f;

        Matrix initScaleMatrix = new Matrix();
        initScaleMatrix.postTranslate(maxTranslateW, maxTranslateH);
        initScaleMatrix.preScale(maxScale, maxScale);
        useSize = new Size(image_width, image_height);
        drawMatrix.set(initMatrix);
        drawMatrix.preConcat(initScaleMatrix);
        requestRedraw();
    }
}
