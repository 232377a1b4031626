/*
 * Renders one page of a downloaded design template as a track on the clip canvas and routes edits
 * and saves through it. The constructor looks the template up by resourceId in the shared
 * templateModelMap. The first track for a resource fetches the template's details, downloads and
 * unpacks the archive if needed, and registers it there. Later tracks reuse that TemplateModel and
 * share one Matrix object. Gestures go to the template's active layer, with screen points mapped
 * back through drawMatrix, or else to the base track transform. State is saved as local recover
 * JSON (matrix values plus per-asset UI JSON) or as server replace JSON (a transform decomposed
 * around the track centre).
 */
package com.pelreno.app.clipedit.model;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.text.TextUtils;

import com.pelreno.app.App;
import com.pelreno.app.clipedit.data.ClipDraft;
import com.pelreno.app.clipedit.data.ResourceDetailData;
import com.pelreno.app.clipedit.data.TemplateTrackLink;
import com.pelreno.app.standardtemplate.model.GroupModel;
import com.pelreno.app.standardtemplate.model.RecoverJson;
import com.pelreno.app.standardtemplate.model.TemplateConfigJson;
import com.pelreno.app.standardtemplate.model.TemplateModel;
import com.pelreno.app.standardtemplate.util.AffineTransform;
import com.pelreno.app.standardtemplate.widget.AssetDelegate;
import com.pelreno.app.utils.FileUtils;
import com.pelreno.app.utils.OkHttpPool;
import com.pelreno.app.utils.ScreenUtil;
import com.pelreno.app.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class TemplateTrackModel extends ClipTrackModel {

    /**
     * Alpha comes from the track's "t" opacity; drawPaint points at this same Paint object.
     */
    protected Paint initPaint;
    protected Paint drawPaint;
    private GroupModel templateGroupModel;
    private String resourcePath;
    private  Paint mRectPaint;
    /**
     * Passed to templateGroupModel.draw for the live canvas only; both thumbnail paths pass false.
     */
    private boolean ifDrawRect = false;

    /**
     * Stays null when the detail lookup fails its checks, so nothing is registered for this
     * resource.
     */
    private TemplateModel mTemplateModel;

    public TemplateTrackModel(JSONObject jsonObject, int[] size, ClipAssetDelegate clipAssetDelegate, ClipGroupModel clipGroupModel, AssetDelegate delegate, TemplateModel.OnAssetUnselected onAssetUnselected) throws Exception {
        super(jsonObject, size, clipAssetDelegate, clipGroupModel);
        // getDouble throws if "t" is missing; an opacity of 0.5 gives alpha (int) 127.5 = 127.
        double opacity = jsonObject.getDouble("t");
        initPaint = new Paint();
        initPaint.setAntiAlias(true);
        initPaint.setFilterBitmap(true);
        initPaint.setAlpha((int) (opacity * 255));
        mRectPaint = new Paint();
        mRectPaint.setStrokeWidth(5);
        mRectPaint.setStyle(Paint.Style.STROKE);
        mRectPaint.setAntiAlias(true);
        mRectPaint.setColor(Color.parseColor("#FA416D"));
        drawPaint = initPaint;
        // optInt yields 0 when "index" is absent, so the first page is used.
        int pageIndex= jsonObject.optInt("index");
        // Only the first track for a resourceId does the network lookup and download; later tracks
        // take the cached link.
        if (!clipGroupModel.templateModel.templateModelMap.containsKey(resourceId)){
            JSONObject param = new JSONObject();
            String id = Utils.changeResourceId(resourceId);
            param.put("ids",new JSONArray().put(id));
            param.put("token", App.getInstance().getToken());
            // The response string is parsed straight away, so the constructor waits for the
            // request to finish.
            String result = OkHttpPool.request(param.toString(), OkHttpPool.getHeader("/veasset/asset/batch-detail", param));
            ResourceDetailData data = ResourceDetailData.fromJson(result);
            // The template is used only when errno is 0 and the first list entry has a non-empty
            // url.
            if (data.errno == 0 && data.data.list != null && data.data.list.size() > 0 &&
                    data.data.list.get(0) != null && !TextUtils.isEmpty(data.data.list.get(0).url)) {
                String url=data.data.list.get(0).url;
                File saveDir = App.getInstance().getTemplateSavePath();
                // The cache file name is derived from the url, so the same url maps to the same
                // local file.
                File saveFile=new File(saveDir, OkHttpPool.getUrlName(url));
                // Download and unpack the template only when it is not cached yet
                if (!saveFile.exists()){
                    String zipPath = OkHttpPool.download(url, saveDir, "");
                    OkHttpPool.unZipFile(new File(zipPath), saveDir, true);
                }
                // resourcePath is the unpacked template folder found from the archive location,
                // and it is also what getLocalRecoverJson saves.
                resourcePath = FileUtils.findTemplateFolder(saveFile);
                TemplateConfigJson configJson = FileUtils.readConfigJson(new File(resourcePath));
                mTemplateModel= new TemplateModel(resourcePath, configJson.content, delegate);
                mTemplateModel.setDesignFont();
                // The link records every track that uses this model, so setEnable and matrix
                // sharing can reach them all.
                TemplateTrackLink templateTrackLink = new TemplateTrackLink();
                templateTrackLink.linkTrack = new ArrayList<>();
                templateTrackLink.linkTrack.add(this);
                templateTrackLink.modelId = model_id;
                templateTrackLink.model = mTemplateModel;
                mTemplateModel.setOnAssetUnselectedListener(onAssetUnselected);
                clipGroupModel.templateModel.templateModelMap.put(resourceId, templateTrackLink);
            }
        }else {
            mTemplateModel=clipGroupModel.templateModel.templateModelMap.get(resourceId).model;
            for (TemplateTrackModel trackModel : clipGroupModel.templateModel.templateModelMap.get(resourceId).linkTrack){
                // Earlier linked tracks now hold a reference to this track's Matrix object, so a
                // transform applied to one of them moves all of them.
                trackModel.drawMatrix=this.drawMatrix;
            }
            clipGroupModel.templateModel.templateModelMap.get(resourceId).linkTrack.add(this);
        }
        if (mTemplateModel!=null){
            // pageIndex picks which group (page) of the template this track shows.
            templateGroupModel=mTemplateModel.groups.get(pageIndex);
        }
        templateGroupModel.setTemplateTarget(clipGroupModel.target);
        templateGroupModel.setThumbTarget(clipGroupModel.thumbTarget);
    }

    public GroupModel getTemplateGroupModel() {
        return templateGroupModel;
    }

    @Override
    public List<JSONObject> getReplaceJson() throws Exception {
        List<JSONObject> list = new ArrayList<>();
        JSONObject json = new JSONObject();
        json.put("model_id", model_id);
        json.put("track_type", track_type);
        json.put("track_id", track_id);
        json.put("comp_id", comp_id);
        json.put("enable", enable);
        AffineTransform affineTransform2 = new AffineTransform();
        affineTransform2.set(drawMatrix);
        // Anchor is the centre of useSize; for 400x300 that is (200,150), and position, scale and
        // rotation are taken relative to it.
        AffineTransform.AffineResult result = affineTransform2.decomposeWithAnchor(new PointF(useSize.getWidth() / 2f, useSize.getHeight() / 2f));
        json.put("p", ClipTrackModel.PointFToJsonArray(result.position));
        json.put("s", ClipTrackModel.PointFToJsonArray(result.scale));
        json.put("r", result.rotate);
        json.put("a", ClipTrackModel.PointFToJsonArray(new PointF(useSize.getWidth() / 2f, useSize.getHeight() / 2f)));
        json.put("r", result.rotate);

        list.add(json);
        return list;
    }

    @Override
    public void draw(Canvas canvas) {
        if (!enable) {
            return;
        }

        // Template content is drawn inside the drawMatrix transform. The border is drawn
        // afterwards outside it, so the matrix's scale does not thicken the stroke.
        canvas.save();
        canvas.concat(drawMatrix);
        if (templateGroupModel != null) {
            templateGroupModel.draw(canvas,ifDrawRect);
        }
        canvas.restore();
        // Dividing by the group's overall scale keeps the border near 2dp on screen; for example,
        // 6px at scale 2 gives 3px.
        float strokeWidth=ScreenUtil.INSTANCE.dp2px(2)/mGroupModel.mOverallScale;
        mRectPaint.setStrokeWidth(strokeWidth);
        Path path = new Path();
        path.addRect(0, 0, useSize.getWidth(), useSize.getHeight(), Path.Direction.CCW);
        // The rect is mapped by drawMatrix itself, so the border follows rotation and scale while
        // the stroke keeps its width.
        path.transform(drawMatrix);
        // When an inner asset is selected, the track border stays dashed so that asset's selection
        // stands out.
        boolean assetSelected=this.templateGroupModel.hasAssetSelect();
        // Solid border when the track itself is selected, dashed otherwise
        if (this.ifSelected&&!assetSelected) {
            mRectPaint.setPathEffect(null);
        }else{
            // Dash and gap are each twice the stroke width; a 3px stroke gives 6px on and 6px off.
            DashPathEffect pathEffect=new DashPathEffect(new float[]{strokeWidth*2, strokeWidth*2},0);
            mRectPaint.setPathEffect(pathEffect);
        }
        canvas.drawPath(path, mRectPaint);
    }

    public void setIfDrawRect(boolean ifDrawRect) {
        this.ifDrawRect = ifDrawRect;
        this.requestRedraw();
    }

    @Override
    public void rotate(float rotate, float pivotX, float pivotY) {
        // With an active layer, the pivot is mapped into template-local coordinates through the
        // inverse matrix; Matrix.invert leaves the identity in place if drawMatrix is not
        // invertible.
        if (templateGroupModel.getActiveLayer() != null) {
            Matrix matrix = new Matrix();
            drawMatrix.invert(matrix);
            float[] center = new float[]{pivotX, pivotY};
            matrix.mapPoints(center);
            templateGroupModel.rotate(rotate, center[0], center[1]);
        } else {
            super.rotate(rotate, pivotX, pivotY);
        }
    }

    @Override
    public void doubleClick(ClipGroupModel groupModel, PointF screenPoint) {
        Matrix matrix = new Matrix();
        drawMatrix.invert(matrix);
        float[] tmp = new float[]{screenPoint.x, screenPoint.y};
        matrix.mapPoints(tmp);
        templateGroupModel.doubleClick(new PointF(tmp[0], tmp[1]));
    }

    /**
     * Same mapping as doubleClick, but called directly by callers rather than overriding a base
     * method.
     */
    public void singleTap(PointF downPointF) {
        Matrix matrix = new Matrix();
        drawMatrix.invert(matrix);
        float[] tmp = new float[]{downPointF.x, downPointF.y};
        matrix.mapPoints(tmp);
        templateGroupModel.singleTap(new PointF(tmp[0], tmp[1]));
    }

    @Override
    public void scale(float sx, float sy, float focusX, float focusY) {
        // Mirrors rotate: the focus point is mapped into template space only when a layer is
        // active; otherwise the whole track scales.
        if (templateGroupModel.getActiveLayer() != null) {
            Matrix matrix = new Matrix();
            drawMatrix.invert(matrix);
            float[] center = new float[]{focusX, focusY};
            matrix.mapPoints(center);
            templateGroupModel.scale(sx, sy, center[0], center[1]);
        } else {
            super.scale(sx, sy, focusX, focusY);
        }
    }

    @Override
    public void scroll(float distanceX, float distanceY) {
        if (templateGroupModel.getActiveLayer() != null) {
            // Scroll deltas are passed on unmapped, so the layer receives screen-space distances.
            templateGroupModel.scroll(distanceX, distanceY);
        } else {
            super.scroll(distanceX, distanceY);
        }
    }

    @Override
    public void recoverFromLocalJson(String json) throws Exception {
        RecoverJson recoverJson = RecoverJson.fromJson(json);
        // An empty or missing enable value means enabled.
        if (TextUtils.isEmpty(recoverJson.enable)){
            enable=true;
        }else {
            enable = Boolean.parseBoolean(recoverJson.enable);
        }
        resourcePath = recoverJson.main_file;
        JSONArray text = new JSONArray(recoverJson.text);
        // Entries are read by asset position and must match the order written by
        // getLocalRecoverJson; getJSONObject throws if the array is shorter.
        for (int i = 0; i < templateGroupModel.getAssets().size(); i++) {
            JSONObject obj = text.getJSONObject(i);
            String ui = obj.optString("recoverJson");
            templateGroupModel.getAssets().get(i).ui.recoverFromReplaceJson(ui);
        }
        // A fresh Matrix replaces the reference, so from here this track no longer shares the
        // object with other linked tracks.
        drawMatrix = new Matrix();
        drawMatrix.setValues(recoverJson.mMatrix);
    }

    @Override
    public void setEnable(boolean enable) {
        // Toggles every track linked to the same resource; if the resource is not in the map,
        // nothing changes, not even this track.
        if (mGroupModel.templateModel.templateModelMap.get(resourceId)!=null){
            for (TemplateTrackModel trackModel:mGroupModel.templateModel.templateModelMap.get(resourceId).linkTrack){
                trackModel.setEnableSelf(enable);
            }
        }

    }
    /**
     * Calls the base setEnable directly; calling the overridden setEnable from the loop would
     * recurse without end.
     */
    public void setEnableSelf(boolean enable){
        super.setEnable( enable);
    }

    @Override
    public String getLocalRecoverJson() throws Exception {
        RecoverJson recoverJson = new RecoverJson();
        recoverJson.main_file = resourcePath;
        JSONArray array = new JSONArray();
        for (int i = 0; i < templateGroupModel.getAssets().size(); i++) {
            // One UI JSON per asset, in asset order, which recoverFromLocalJson relies on.
            JSONObject json = templateGroupModel.getAssets().get(i).ui.getJSONObj(App.getInstance().getExternalCacheDir().getPath(), false);
            array.put(json);
        }
        recoverJson.text = array.toString();
        recoverJson.mMatrix=new float[9];
        // Stored as the string "true" or "false" and read back with Boolean.parseBoolean.
        recoverJson.enable=enable+"";
        // The nine matrix values are copied into the array that recoverFromLocalJson passes to
        // setValues.
        drawMatrix.getValues(recoverJson.mMatrix);
        return recoverJson.toJson();
    }

    @Override
    public void recoverFromServerJson(ClipDraft.Replace json, List<ClipDraft.Resource> draft) throws Exception {
        enable=json.enable;
        AffineTransform affineTransform = new AffineTransform();
        // Rebuilds the matrix from anchor, position, scale and rotation; r is in degrees, so 90
        // becomes π/2 radians.
        affineTransform.set(
                new PointF(json.a_draft[0],
                        json.a_draft[1]),
                new PointF(json.p[0],
                        json.p[1]),
                new PointF(json.s[0],
                        json.s[1]),
                (float) Math.toRadians(json.r)
        );
        drawMatrix = affineTransform.getMatrix();
    }

    @Override
    public List<JSONObject> getServerReplaceJson(String comp_id) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        JSONObject json1 = new JSONObject();
        json1.put("model_id", model_id);
        json1.put("track_type", track_type);
        json1.put("enable", enable);
        AffineTransform affineTransform1 = new AffineTransform();
        affineTransform1.set(drawMatrix);
        AffineTransform.AffineResult result = affineTransform1.decomposeWithAnchor(new PointF(useSize.getWidth() / 2f, useSize.getHeight() / 2f));
        json1.put("p", ClipTrackModel.PointFToJsonArray(result.position));
        json1.put("s", ClipTrackModel.PointFToJsonArray(result.scale));
        json1.put("r", result.rotate);
        json1.put("a_draft", ClipTrackModel.PointFToJsonArray(result.anchor));
        json1.put("r", result.rotate);
        // A new id on every call: "link_" followed by the UUID's 32 hex digits with the dashes
        // removed.
        String media_resource = "link_" + UUID.randomUUID().toString().replace("-", "");
        json1.put("media_resource", media_resource);
        JSONObject json3 = new JSONObject();
        json3.put("id", resourceId);
        // link_id ties this resource record to the transform record's media_resource.
        json3.put("link_id", media_resource);
        json3.put("hold", true);
        list.add(json1);
        list.add(json3);
        return list;
    }

    @Override
    public void drawThumbView(Canvas canvas) {
        // Draws the page without drawMatrix and without checking enable.
        templateGroupModel.draw(canvas,false);
    }

    @Override
    public void drawThumb(Canvas canvas) {
        // Unlike draw, this path draws no border and never shows the selection rect.
        if (!enable) {
            return;
        }
        canvas.save();
        canvas.concat(drawMatrix);
        if (templateGroupModel != null) {
            templateGroupModel.draw(canvas,false);
        }
        canvas.restore();

    }

}
