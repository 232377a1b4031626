/*
 * Handles one replaceable media slot of a group: it loads the chosen image or a video frame,
 * places it in the slot with mMatrix, draws it clipped to the slot and turns its state into JSON.
 * Content changes go through setContent, which resets per-file state (matting, cloud matting, clip
 * start), after which initPosition or an explicit matrix sets the placement. Touch gestures from
 * GroupModel edit mMatrix, and a tap selects the slot in its group and asks the AssetDelegate to
 * pick media. A local replace JSON carries a recoverJson that recoverFromReplaceJson reads back;
 * the server forms upload the file first, and recoverFromDraft rebuilds the slot from a server
 * draft.
 */
package com.pelreno.app.standardtemplate.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.text.TextUtils;

import com.pelreno.app.App;
import com.pelreno.app.standardtemplate.model.newdraft.AssetDraft;
import com.pelreno.app.standardtemplate.model.newdraft.VEAsset;
import com.pelreno.app.standardtemplate.util.Size;
import com.pelreno.app.standardtemplate.widget.AssetDelegate;
import com.pelreno.app.utils.AliYunUtil;
import com.pelreno.app.utils.BitmapUtil;
import com.pelreno.app.utils.FileUtils;
import com.pelreno.app.utils.OkHttpPool;
import com.pelreno.app.utils.UploadToken;
import com.quaveren.sxvideoengine.SXVideo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Replaceable image/video asset. ui.rect = [x, y, w, h] is its area in the group (by default from (0,0), the size
 * of the asset); mMatrix places the content bitmap in that area (area-local coordinates) and what lies outside
 * is clipped; b/f are the area's background/foreground images. ui.duration is the slot's duration (frames).
 */
public class MediaUiModel2 extends MediaUiModel {

    private final RectF mSlot;
    protected Matrix mMatrix = new Matrix();
    protected Bitmap mOriBitmap;
    private Bitmap mMatBitmap, mApiBitmap;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint mRectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mDuration;
    private boolean ifSelect;
    private boolean ifVideo;
    private boolean mMute;
    private boolean ifFit;
    private float clipStart;
    private boolean ifUseApiMatting;
    private String apiMattingPath;
    // File already uploaded to the server and its asset id
    private String asyncPath, assetId;

    public MediaUiModel2(String templatePath, JSONObject ui, Bitmap bitmap, AssetDelegate delegate, Size size, AssetModel am) throws JSONException {
        super(templatePath, ui, delegate, size, am);
        JSONArray rect = ui.optJSONArray("rect");
        // ui.rect is [x, y, w, h], stored as left/top/right/bottom: [10, 20, 300, 400] gives (10,
        // 20, 310, 420). If it is missing or has fewer than four entries, the slot covers the
        // whole size from (0, 0).
        mSlot = rect != null && rect.length() >= 4
                ? new RectF((float) rect.getDouble(0), (float) rect.getDouble(1), (float) (rect.getDouble(0) + rect.getDouble(2)), (float) (rect.getDouble(1) + rect.getDouble(3)))
                : new RectF(0, 0, size.getWidth(), size.getHeight());
        // In frames; 0 when the ui has no duration.
        mDuration = ui.optInt("duration", 0);
        mAssetPath = am.assetPath;
        mRectPaint.setStyle(Paint.Style.STROKE);
        mRectPaint.setStrokeWidth(4);
        mRectPaint.setColor(Color.parseColor("#FA416D"));
        mOriBitmap = bitmap;
        // The bitmap passed in is placed to fill the slot; with a null bitmap the matrix stays
        // identity.
        initPosition(true);
    }

    public void setGroupModel(GroupModel groupModel) {
        mGroupModel = groupModel;
    }

    /**
     * The area's position in group coordinates (a copy).
     */
    public RectF getRect() {
        return new RectF(mSlot);
    }

    public void setIfSelect(boolean ifSelect) {
        this.ifSelect = ifSelect;
        requestRedraw();
    }

    public boolean getIfSelect() {
        return ifSelect;
    }

    /**
     * A slot with a ui_key belongs to an AI template: a chosen image is uploaded for processing first.
     */
    public boolean ifNeedUploadImage() {
        return !TextUtils.isEmpty(uiKey);
    }

    public Bitmap getOriBitmap() {
        return mOriBitmap;
    }

    /**
     * The matting result, computed by the SDK the first time it is needed after matting is turned on.
     */
    public Bitmap getMatBitmap() {
        // Cached until setContent clears it; turning matting off keeps the cache. The SDK gets a
        // mutable ARGB_8888 copy, never mOriBitmap itself.
        if (ifMatting && mMatBitmap == null && mOriBitmap != null) {
            mMatBitmap = SXVideo.portraitMatting(mOriBitmap.copy(Bitmap.Config.ARGB_8888, true));
        }
        return mMatBitmap;
    }

    @Override
    public void setIfMatting(boolean ifMatting) {
        super.setIfMatting(ifMatting);
        requestRedraw();
    }

    public String getApiMattingPath() {
        return apiMattingPath;
    }

    /**
     * Shows the cloud matting result; the original image path stays.
     */
    public void setApiMatting(String path) {
        apiMattingPath = path;
        ifUseApiMatting = true;
        // If the file cannot be decoded, mApiBitmap is null and draw falls back to the other
        // content, while ifUseApiMatting stays true for the JSON path.
        mApiBitmap = decodeRotated(path);
        requestRedraw();
    }

    @Override
    public int getDuration() {
        return mDuration;
    }

    public float getDurationSecond() {
        // Frames to seconds: 75 frames at 25 fps give 3.
        return mDuration / mAssetModel.templateModel.fps;
    }

    @Override
    public void setVideoPath(String path, boolean mute, float startSec) {
        // The preview is the frame at startSec × 1,000,000 (1.5 s gives 1,500,000). setContent
        // resets clipStart to 0, so the start is stored after it, and initPosition runs last so it
        // scales the new frame.
        setContent(path, BitmapUtil.getBitmapFrameAt(path, (long) (startSec * 1000 * 1000)), true);
        mMute = mute;
        clipStart = startSec;
        initPosition(true);
    }

    @Override
    public void setImageAsset(String path) {
        setContent(path, decodeRotated(path), false);
        initPosition(true);
    }

    public void recoverImage(String path) {
        setImageAsset(path);
    }

    public void recoverVideo(String path, boolean mute, float startSec) {
        setVideoPath(path, mute, startSec);
    }

    /**
     * Makes rect of the image (such as a face box) fill the area, centred.
     */
    @Override
    public void setImageAssetWithRect(String path, Rect rect) {
        setContent(path, decodeRotated(path), false);
        // Takes the larger ratio so the rect covers the slot: slot 300 × 400 and a 100 × 100 rect
        // centred at (250, 150) give scale max(3, 4) = 4 and a shift of (150 − 1000, 200 − 600) =
        // (−850, −400), which lands the rect's centre on the slot's centre.
        float scale = Math.max(mSlot.width() / rect.width(), mSlot.height() / rect.height());
        mMatrix.reset();
        mMatrix.postScale(scale, scale);
        mMatrix.postTranslate(mSlot.width() / 2f - rect.exactCenterX() * scale, mSlot.height() / 2f - rect.exactCenterY() * scale);
        requestRedraw();
    }

    @Override
    public void setImageAssetFill() {
        initPosition(true);
    }

    @Override
    public void setImageAssetFit() {
        initPosition(false);
    }

    public void setTransform(List<Float> values) {
        float[] v = new float[9];
        // Up to nine values in Matrix.getValues order; extra values are ignored and missing ones
        // stay 0.
        for (int i = 0; i < 9 && i < values.size(); i++) {
            v[i] = values.get(i);
        }
        mMatrix.setValues(v);
        requestRedraw();
    }

    private void setContent(String path, Bitmap bitmap, boolean video) {
        // Resets everything tied to the previous file but leaves asyncPath and assetId, which
        // uploadAsset compares with the new path to decide whether to upload again.
        mAssetPath = path;
        mOriBitmap = bitmap;
        mMatBitmap = null;
        ifVideo = video;
        ifReplace = true;
        ifUseApiMatting = false;
        apiMattingPath = null;
        mApiBitmap = null;
        clipStart = 0;
    }

    /**
     * With fill true, scales by the larger ratio to fill the area, otherwise by the smaller one to show it whole;
     * centred either way.
     */
    private void initPosition(boolean fill) {
        // ifFit records the mode, written as adapt_type in both JSON forms.
        ifFit = !fill;
        mMatrix.reset();
        if (mOriBitmap != null) {
            float sw = mSlot.width() / mOriBitmap.getWidth();
            float sh = mSlot.height() / mOriBitmap.getHeight();
            // Slot 300 × 400 and bitmap 600 × 600 give ratios 0.5 and 0.667; fill uses 0.667 (400
            // × 400 shifted by (−50, 0)), fit uses 0.5 (300 × 300 shifted by (0, 50)).
            float scale = fill ? Math.max(sw, sh) : Math.min(sw, sh);
            mMatrix.postScale(scale, scale);
            mMatrix.postTranslate((mSlot.width() - mOriBitmap.getWidth() * scale) / 2f, (mSlot.height() - mOriBitmap.getHeight() * scale) / 2f);
        }
        requestRedraw();
    }

    private static Bitmap decodeRotated(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        int degree = readPictureDegree(path);
        // A file that cannot be decoded gives null, and no rotation is tried.
        return degree != 0 && bitmap != null ? rotatingImageView(degree, bitmap) : bitmap;
    }

    /**
     * Reads the rotation angle from the image's EXIF.
     */
    public static int readPictureDegree(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Only the three plain rotations count; mirrored orientations and read errors give 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static Bitmap rotatingImageView(int angle, Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // Returns a new bitmap; for 90 and 270 its width and height are swapped.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Registers the material on the server and returns its asset id. isOrigin: the original image (not a matting
     * result).
     */
    public static String createAsset(String dirId, String name, String url, boolean isOrigin, boolean ifVideo) throws Exception {
        // asset_type is 1 for images and 2 for videos; createAudioAsset uses 3.
        return createAssetOfType(dirId, name, url, isOrigin, ifVideo ? 2 : 1);
    }

    public static String createAudioAsset(String dirId, String name, String url) throws Exception {
        return createAssetOfType(dirId, name, url, true, 3);
    }

    private static String createAssetOfType(String dirId, String name, String url, boolean isOrigin, int assetType) throws Exception {
        JSONObject json = new JSONObject();
        json.put("token", App.getInstance().getToken());
        json.put("dir_id", dirId);
        json.put("name", name);
        json.put("url", url);
        json.put("is_origin", isOrigin ? 1 : 0);
        json.put("asset_type", assetType);
        JSONObject result = new JSONObject(OkHttpPool.request(json.toString(), OkHttpPool.getHeader("/workbench/asset/create_asset", json)));
        // A missing errno counts as -1, so only an explicit 0 is success; otherwise the server's
        // errormsg becomes the exception message.
        if (result.optInt("errno", -1) != 0) {
            throw new Exception(result.optString("errormsg"));
        }
        return result.getJSONObject("data").optString("id");
    }

    @Override
    public boolean isPointInside(PointF pt, Matrix preMat) {
        float[] p = {pt.x, pt.y};
        // The point is first mapped through the inverse of preMat; a matrix that cannot be
        // inverted leaves the point unchanged, and GroupModel passes null, so its points are
        // tested as group coordinates.
        if (preMat != null) {
            Matrix inverse = new Matrix();
            preMat.invert(inverse);
            inverse.mapPoints(p);
        }
        return mSlot.contains(p[0], p[1]);
    }

    @Override
    public void singleTap(GroupModel model) {
        // Selecting first makes GroupModel flag this slot and report its area before the delegate
        // opens the picker.
        model.mediaSelected(this);
        if (mDelegate != null) {
            mDelegate.pickMedia(this);
        }
    }

    @Override
    public void doubleClick(GroupModel model) {
        if (mDelegate != null) {
            mDelegate.doubleClickPickMedia(this);
        }
    }

    /**
     * Gesture arguments are in group coordinates; they are converted to area-local coordinates first.
     */
    @Override
    public void scroll(float dx, float dy) {
        // The content moves by (−dx, −dy): a scroll with dx 10 shifts it 10 to the left.
        mMatrix.postTranslate(-dx, -dy);
        requestRedraw();
    }

    @Override
    public void scale(float sx, float sy, float px, float py) {
        // The pivot is moved into slot-local coordinates by subtracting the slot's top-left: a
        // slot at (10, 20) with pivot (110, 220) scales about (100, 200).
        mMatrix.postScale(sx, sy, px - mSlot.left, py - mSlot.top);
        requestRedraw();
    }

    @Override
    public void rotate(float degrees, float px, float py) {
        mMatrix.postRotate(degrees, px - mSlot.left, py - mSlot.top);
        requestRedraw();
    }

    @Override
    public void draw(Canvas canvas, int time) {
        // A disabled slot draws nothing at all.
        if (!enable) {
            return;
        }
        RectF local = new RectF(0, 0, mSlot.width(), mSlot.height());
        canvas.save();
        canvas.translate(mSlot.left, mSlot.top);
        // Translating to the slot's top-left makes mMatrix slot-local, and the clip hides content
        // outside the slot; restore undoes both.
        canvas.clipRect(local);
        if (b != null) {
            canvas.drawBitmap(b, null, local, mPaint);
        }
        // Content priority: the cloud matting bitmap when in use and decoded, then the SDK matting
        // result when matting is on, then the original.
        Bitmap content = ifUseApiMatting && mApiBitmap != null ? mApiBitmap : ifMatting && getMatBitmap() != null ? mMatBitmap : mOriBitmap;
        if (content != null) {
            canvas.drawBitmap(content, mMatrix, mPaint);
        }
        if (f != null) {
            canvas.drawBitmap(f, null, local, mPaint);
        }
        canvas.restore();
    }

    /**
     * A solid frame when selected, otherwise a dashed one.
     */
    @Override
    public void drawRect(Canvas canvas) {
        // Dashes are 12 px drawn, 8 px skipped.
        mRectPaint.setPathEffect(ifSelect ? null : new DashPathEffect(new float[]{12, 8}, 0));
        canvas.drawRect(mSlot, mRectPaint);
    }

    @Override
    public void drawAnim(Canvas canvas, Paint paint) {
        canvas.drawRect(mSlot, paint);
    }

    private RecoverJson toRecoverJson() {
        RecoverJson json = new RecoverJson();
        json.main_file = mAssetPath;
        json.ifVideo = ifVideo;
        json.mMute = mMute;
        json.clip_start = clipStart;
        json.ifReplace = ifReplace;
        json.ifFit = ifFit;
        json.ifMatting = ifMatting;
        json.ifUseApiMatting = ifUseApiMatting;
        json.apiMattingPath = apiMattingPath;
        json.asyncPath = asyncPath;
        json.assetId = assetId;
        // Stored as the text true or false; recoverFromReplaceJson treats an empty value as
        // enabled.
        json.enable = enable + "";
        json.mMatrix = new float[9];
        mMatrix.getValues(json.mMatrix);
        return json;
    }

    private JSONArray matrixArray() throws JSONException {
        float[] v = new float[9];
        mMatrix.getValues(v);
        JSONArray array = new JSONArray();
        for (float f : v) {
            array.put(f);
        }
        return array;
    }

    /**
     * Local replace JSON: path is the displayed file (the cloud matting result first), transform the matrix from
     * content to area-local coordinates.
     */
    @Override
    public JSONObject getJSONObj(String resPath, boolean isLast) throws JSONException {
        JSONObject attr = new JSONObject();
        // The same choice as getSnapPath: the cloud matting file when in use, otherwise the chosen
        // file.
        attr.put("path", ifUseApiMatting && !TextUtils.isEmpty(apiMattingPath) ? apiMattingPath : mAssetPath);
        attr.put("replace", ifReplace);
        attr.put("video", ifVideo);
        attr.put("clip_start", clipStart);
        // volume is 0 or 1, adapt_type is 1 for fit and 0 for fill, and transform holds the nine
        // values of mMatrix.
        attr.put("volume", mMute ? 0 : 1);
        attr.put("matting", ifMatting);
        attr.put("enable", enable);
        attr.put("adapt_type", ifFit ? 1 : 0);
        attr.put("transform", matrixArray());
        JSONObject obj = new JSONObject();
        obj.put("type", ui.getInt("type"));
        obj.put("attr", attr);
        obj.put("recoverJson", toRecoverJson().toJson());
        return obj;
    }

    @Override
    public String getSnapPath(String targetPath) {
        return ifUseApiMatting && !TextUtils.isEmpty(apiMattingPath) ? apiMattingPath : mAssetPath;
    }

    /**
     * Uploads the current file (an unchanged file keeps its last asset id); a slot never replaced has an empty
     * main_file and uses the template's own material.
     */
    private String uploadAsset(String dirId) throws Exception {
        if (!ifReplace) {
            return "";
        }
        String path = getSnapPath(null);
        // Uploads only when the displayed file differs from the last uploaded one or no id was
        // kept; after recoverFromDraft both match, so the stored id is reused. is_origin is false
        // when the cloud matting file is sent.
        if (!TextUtils.equals(asyncPath, path) || TextUtils.isEmpty(assetId)) {
            UploadToken token = AliYunUtil.getInstance().getUploadToken(path, App.getInstance().getToken());
            String url = AliYunUtil.getInstance().uploadFile(token, path);
            // The server name is the upload token's file_names followed by the file's extension.
            assetId = createAsset(dirId, token.file_names + FileUtils.getExtension(path), url, !ifUseApiMatting, ifVideo);
            asyncPath = path;
        }
        return assetId;
    }

    private JSONObject serverAttr() throws JSONException {
        JSONObject attr = new JSONObject();
        attr.put("transform", matrixArray());
        attr.put("adapt_type", ifFit ? 1 : 0);
        attr.put("clip_start", clipStart);
        // clip_end = clip_start + slot seconds: a start of 1.5 s with 75 frames at 25 fps gives
        // 4.5.
        attr.put("clip_end", clipStart + getDurationSecond());
        attr.put("volume", mMute ? 0 : 1);
        if (mOriBitmap != null) {
            // Pixel size of the current content bitmap, after any EXIF rotation; left out when
            // there is no bitmap.
            attr.put("origin_width", mOriBitmap.getWidth());
            attr.put("origin_height", mOriBitmap.getHeight());
        }
        return attr;
    }

    @Override
    public JSONObject getServerJSONObj(String resPath, TemplateDetail materialList, String dirId) throws Exception {
        JSONObject obj = new JSONObject();
        obj.put("type", ui.getInt("type"));
        obj.put("main_file", uploadAsset(dirId));
        obj.put("attr", serverAttr());
        return obj;
    }

    @Override
    public List<JSONObject> getServerJSONObjForClipTemplate(TemplateDetail materialList, String dirId) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        String id = uploadAsset(dirId);
        JSONObject obj = new JSONObject();
        obj.put("type", ui.getInt("type"));
        obj.put("attr", serverAttr());
        // obj is added before main_file is put; the list holds the same object, so the later put
        // still shows.
        list.add(obj);
        if (!TextUtils.isEmpty(id)) {
            // The slot refers to the asset through a fresh link id, link_ followed by 32 hex
            // digits, and a second entry ties that link id to the asset id; a slot never replaced
            // gets neither.
            String linkId = "link_" + UUID.randomUUID().toString().replace("-", "");
            obj.put("main_file", linkId);
            JSONObject res = new JSONObject();
            res.put("link_id", linkId);
            res.put("hold", true);
            res.put("id", id);
            list.add(res);
        }
        return list;
    }

    @Override
    public void recoverFromReplaceJson(String recoverJsonStr) {
        if (TextUtils.isEmpty(recoverJsonStr)) {
            return;
        }
        RecoverJson json = RecoverJson.fromJson(recoverJsonStr);
        // An empty enable value counts as true.
        enable = TextUtils.isEmpty(json.enable) || Boolean.parseBoolean(json.enable);
        // Content is restored first because setVideoPath and setImageAsset reset matting, clip
        // start and the matrix; the saved values applied after them win.
        if (json.ifReplace && !TextUtils.isEmpty(json.main_file)) {
            if (json.ifVideo) {
                setVideoPath(json.main_file, json.mMute, json.clip_start);
            } else {
                setImageAsset(json.main_file);
            }
        }
        if (json.ifUseApiMatting && !TextUtils.isEmpty(json.apiMattingPath)) {
            setApiMatting(json.apiMattingPath);
        }
        ifFit = json.ifFit;
        ifMatting = json.ifMatting;
        asyncPath = json.asyncPath;
        assetId = json.assetId;
        if (json.mMatrix != null) {
            // The saved matrix replaces the one initPosition computed.
            mMatrix.setValues(json.mMatrix);
        }
        requestRedraw();
    }

    /**
     * Server draft: main_file is an asset id; its address is taken from the work's material list and the file
     * downloaded to the cache directory.
     */
    @Override
    public void recoverFromDraft(AssetDraft assetDraft, List<VEAsset> veAssets) throws IOException {
        if (assetDraft == null || TextUtils.isEmpty(assetDraft.main_file)) {
            return;
        }
        String url = null;
        // There is no break, so if several entries share the id, the last one's url is used.
        for (VEAsset asset : veAssets) {
            if (assetDraft.main_file.equals(asset.id)) {
                url = asset.url;
            }
        }
        if (TextUtils.isEmpty(url)) {
            return;
        }
        String cache = App.getInstance().getExternalCacheDir().getPath();
        File file = new File(cache, OkHttpPool.getNameFromUrl(url));
        try {
            // A file of that name already in the cache is reused without downloading; download
            // failures are rethrown as IOException.
            if (!file.exists()) {
                OkHttpPool.download(OkHttpPool.urlChange(url), cache, file.getName());
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        if (FileUtils.ifVideo(file.getPath())) {
            // Muted when volume is 0; without attr the video starts at 0 s with sound on.
            setVideoPath(file.getPath(), assetDraft.attr != null && assetDraft.attr.volume == 0, assetDraft.attr != null ? assetDraft.attr.clip_start : 0);
        } else {
            setImageAsset(file.getPath());
        }
        // Marks the downloaded file as already uploaded under the draft's id, so uploadAsset does
        // not upload it again while it stays unchanged.
        asyncPath = file.getPath();
        assetId = assetDraft.main_file;
        if (assetDraft.attr != null) {
            // adapt_type 1 refits the content to show it whole; a nine-value transform then
            // overrides either placement.
            if (assetDraft.attr.adapt_type == 1) {
                initPosition(false);
            }
            if (assetDraft.attr.transform != null && assetDraft.attr.transform.length == 9) {
                mMatrix.setValues(assetDraft.attr.transform);
            }
        }
    }
}
