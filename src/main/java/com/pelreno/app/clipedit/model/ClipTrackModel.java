/*
 * Base class for one editable item on a clip track, built from an asset JSON object. The
 * constructor reads the size, the time ranges and the placement values p, s and r, and turns them
 * into three matrices: an initial matrix, a working draw matrix and the inverse of the initial
 * matrix. Gesture methods post-apply rotation, scale and translation to the draw matrix. Hit
 * testing maps the useSize rectangle through that same matrix. A tap flips the selection, reports
 * it to the delegate and asks the owning group to redraw, while subclasses supply drawing,
 * double-click handling and JSON save and restore.
 */
package com.pelreno.app.clipedit.model;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.pelreno.app.clipedit.data.ClipDraft;
import com.pelreno.app.standardtemplate.model.AssetUi;
import com.pelreno.app.standardtemplate.util.AffineTransform;
import com.pelreno.app.standardtemplate.util.Size;
import com.pelreno.app.utils.OkHttpPool;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ClipTrackModel implements EnableTrack {
    /**
     * Track kinds, each with a fixed integer code in value, from 1 to 3.
     */
    public enum SXClipTrackType {
        SXClipTrackMedia(1),
        SXClipTrackText(2),
        SXClipTrackSticker(3);

        public final int value;

        SXClipTrackType(int value) {
            this.value = value;
        }
    }

    // 可外部设置的一些方法或属性。
    public interface ClipAssetDelegate {
        void pickModel(ClipTrackModel model);
        void doubleClickModel(ClipTrackModel model);
        String getDefaultFontFile();
    }

    protected boolean enable;
    protected int type;
    protected String resourceId;
    // 轨道id
    protected String track_id;
    // 素材id
    protected String comp_id;
    // 模型id
    protected int model_id;
    protected Size size;
    protected Size originalSize;
    protected double duration;
    protected Matrix drawMatrix;
    protected Matrix initMatrix;
    protected Matrix inverseMatrix;
    protected int track_type;

    protected List<Range> range;

    protected Size useSize;
    protected JSONObject assetJson;
    protected ClipGroupModel mGroupModel;

    protected boolean ifSelected;
    protected final ClipAssetDelegate mDelegate;

    /**
     * The asset must hold size, p, s and r, or a JSONException is thrown, and range must parse to
     * at least one entry because the first entry supplies model_id.
     */
    public ClipTrackModel(JSONObject asset, int[] displaySize, ClipAssetDelegate delegate, ClipGroupModel group) throws JSONException {
        ifSelected = false;
        this.assetJson = asset;
        type = asset.optInt("type");
        resourceId = asset.optString("resource");
        duration = asset.optDouble("duration");
        JSONArray array = asset.getJSONArray("size");
        size = new Size(array.getInt(0), array.getInt(1));
        // useSize is a separate Size object that starts with the same width and height as size.
        useSize = new Size(array.getInt(0), array.getInt(1));
        mGroupModel = group;

        // origin_size is optional, and originalSize stays null when it is absent.
        JSONArray originalArray = asset.optJSONArray("origin_size");
        if (originalArray != null) {
            originalSize = new Size(originalArray.getInt(0), originalArray.getInt(1));
        }

        Type listRangeType = new TypeToken<List<Range>>() {}.getType();
        range = OkHttpPool.GSON_INSTANCE.fromJson(asset.optString("range"), listRangeType);
        Range defaultRange = range.get(0);
        model_id = defaultRange.model_id;

        int[] pointP = AssetUi.getIntArray(asset.getJSONArray("p"));
        // Half the size becomes the origin point given to the transform, with p as the centre; a
        // 200x100 asset gives the origin (100, 50).
        int[] sizeS = new int[] { size.getWidth() / 2, size.getHeight() / 2 };

        float[] scaleS = AssetUi.getFloatArray(asset.getJSONArray("s"));
        double rotateR = asset.getDouble("r");

        AffineTransform transform = new AffineTransform();
        PointF orig = new PointF(sizeS[0], sizeS[1]);
        PointF center = new PointF(pointP[0], pointP[1]);
        PointF scale = new PointF(scaleS[0], scaleS[1]);
        // The rotation r is stored in degrees and converted to radians here.
        float rotate = (float) Math.toRadians(rotateR);
        transform.set(orig, center, scale, rotate);
        initMatrix = transform.getMatrix();
        // The draw matrix is a copy, so gestures change it and leave initMatrix as it was;
        // inverseMatrix inverts the initial matrix, not the draw matrix.
        drawMatrix = new Matrix(initMatrix);
        inverseMatrix = new Matrix();
        initMatrix.invert(inverseMatrix);
        this.mDelegate = delegate;
        track_type = asset.optInt("track_type");
        enable = true;
    }

    // 对外方法
    abstract public void draw(Canvas canvas);
    abstract public void drawThumb(Canvas canvas);
    public void drawThumbView(Canvas canvas) {}
    abstract public void doubleClick(ClipGroupModel group, PointF point);
    public String getResourceId() {
        return this.resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public Size getUseSize() {
        return useSize;
    }

    public boolean isSelected() {
        return ifSelected;
    }

    public int getType() {
        return type;
    }

    public void setIfSelected(boolean ifSelected) {
        this.ifSelected = ifSelected;
    }

    public Matrix getDrawMatrix() {
        return drawMatrix;
    }

    @Override
    public boolean isEnable() {
        return enable;
    }

    @Override
    public void setEnable(boolean enable) {
        this.enable = enable;
        // Switching the track on or off also asks the group to redraw.
        requestRedraw();
    }

    public List<Range> getRange() {
        return range;
    }

    /**
     * The length comes from the first range's start and end times, not from the duration field;
     * times of 1.5 and 4.0 give 2.5.
     */
    public double getDuration() {
        Range defaultRange = range.get(0);
        return defaultRange.time[1] - defaultRange.time[0];
    }
    //  end

    public static JSONArray PointFToJsonArray(PointF point) throws Exception {
        JSONArray array = new JSONArray();
        array.put(point.x);
        array.put(point.y);
        return array;
    }

    public void rotate(float degrees, float pivotX, float pivotY) {
        drawMatrix.postRotate(degrees, pivotX, pivotY);
    }

    public void scale(float sx, float sy, float pivotX, float pivotY) {
        drawMatrix.postScale(sx, sy, pivotX, pivotY);
    }

    /**
     * The deltas are negated, so a dx of 10 moves the item 10 pixels left.
     */
    public void scroll(float dx, float dy) {
        drawMatrix.postTranslate(-dx, -dy);
    }

    public void requestRedraw() {
        if (mGroupModel != null) {
            mGroupModel.notifyRedraw();
        }
    }

    /**
     * A linear search that returns the first resource whose link_id matches, or null;
     * TextUtils.equals treats two nulls as equal.
     */
    public static ClipDraft.Resource findResourceByLinkId(String linkId, List<ClipDraft.Resource> resourceList) {
        ClipDraft.Resource result = null;
        for (ClipDraft.Resource res : resourceList) {
            if (TextUtils.equals(res.link_id, linkId)) {
                result = res;
                break;
            }
        }
        return result;
    }

    /**
     * Builds the useSize rectangle in local coordinates and maps it through drawMatrix, so the
     * test follows every gesture applied so far.
     */
    public boolean isPointInside(PointF point, Matrix matrix) {
        Path path = new Path();
        path.addRect(0f, 0f, useSize.getWidth(), useSize.getHeight(), Path.Direction.CCW);
        path.transform(drawMatrix);
        return pointInPath(path, point);
    }

    /**
     * Tapping an unselected item first clears the selection of every item in the group, then
     * toggles this one; the delegate receives this item when it becomes selected and null when it
     * is deselected.
     */
    public void singleTap(ClipGroupModel group) {
        if (!ifSelected) {
            for (ClipTrackModel asset : group.getAssets()) {
                asset.ifSelected = false;
            }
        }
        ifSelected = !ifSelected;
        requestRedraw();
        if (ifSelected) {
            mDelegate.pickModel(this);
        } else {
            mDelegate.pickModel(null);
        }
    }

    /**
     * The region is clipped to the path's bounding box, and the point is truncated to ints, so
     * (10.9, 3.2) is tested as (10, 3).
     */
    public static boolean pointInPath(Path path, PointF point) {
        RectF rect = new RectF();
        path.computeBounds(rect, true);
        Region region = new Region();
        region.setPath(path, new Region((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom));
        int x = (int) point.x;
        int y = (int) point.y;
        return region.contains(x, y);
    }

    // 子类方法
    public static class Range {
        public float[] time;
        public int model_id;
    }

    /**
     * Subclasses convert their state to and from local JSON, server replace data and replace JSON.
     */
    abstract public String getLocalRecoverJson() throws Exception;
    abstract public void recoverFromServerJson(ClipDraft.Replace replace, List<ClipDraft.Resource> resourceList) throws Exception;
    abstract public void recoverFromLocalJson(String json) throws Exception;

    abstract public List<JSONObject> getServerReplaceJson(String model_id) throws Exception;
    abstract public List<JSONObject> getReplaceJson() throws Exception;
}
