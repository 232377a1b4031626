/*
 * A clip-editor track that shows one group of a downloaded sticker template, draws it through a
 * transform matrix with a selection outline, and saves or restores that state. A resource id is
 * resolved through the batch-detail endpoint, and its package is downloaded and unzipped once if
 * it is not already on disk. A TemplateModel is built from that folder, and its group at index 1
 * becomes the drawn content. templateModel, templateGroupModel, resourcePath and resourceId are
 * set together by processResourceIdInner or recoverFromLocalJson; drawing, tapping and serialising
 * all read them afterwards. Local drafts go through RecoverJson, and server drafts go through the
 * replace/resource JSON pair.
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

import com.google.gson.reflect.TypeToken;
import com.pelreno.app.App;
import com.pelreno.app.clipedit.data.ClipDraft;
import com.pelreno.app.clipedit.data.ResourceDetailData;
import com.pelreno.app.standardtemplate.model.GroupModel;
import com.pelreno.app.standardtemplate.model.RecoverJson;
import com.pelreno.app.standardtemplate.model.TemplateConfigJson;
import com.pelreno.app.standardtemplate.model.TemplateModel;
import com.pelreno.app.standardtemplate.model.TextUiModel;
import com.pelreno.app.standardtemplate.model.newdraft.AssetDraft;
import com.pelreno.app.standardtemplate.model.newdraft.VEAsset;
import com.pelreno.app.standardtemplate.util.AffineTransform;
import com.pelreno.app.standardtemplate.widget.AssetDelegate;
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

public class TextStickerTrackModel extends ClipTrackModel implements StickerTrack {
    protected Paint drawPaint;
    private AssetDelegate delegate;
    private GroupModel templateGroupModel;
    private String resourcePath;
    /**
     * drawPaint is assigned this same Paint object, so a change made through either field shows in
     * both.
     */
    protected Paint initPaint;

    private Paint mRectPaint;

    /**
     * Texts of the TextUiModel assets captured before a template swap, in asset order, so they can
     * be copied into the new template.
     */
    private List<String> oldString = new ArrayList<>();

    private TemplateModel templateModel;

    public GroupModel getTemplateGroupModel() {
        return templateGroupModel;
    }

    public TextStickerTrackModel(JSONObject assetJson, int[] displaySize, ClipAssetDelegate clipAssetDelegate, ClipGroupModel clipGroupModel, AssetDelegate delegate) throws Exception {
        super(assetJson, displaySize, clipAssetDelegate, clipGroupModel);
        // Opacity "t" is a 0..1 fraction scaled to 0..255 with truncation, e.g. 0.5 gives 127.
        double alpha = this.assetJson.getDouble("t");
        initPaint = new Paint();
        initPaint.setAntiAlias(true);
        initPaint.setFilterBitmap(true);
        initPaint.setAlpha((int) (alpha * 255));
        this.delegate = delegate;

        mRectPaint = new Paint();
        mRectPaint.setStrokeWidth(5);
        mRectPaint.setStyle(Paint.Style.STROKE);
        mRectPaint.setAntiAlias(true);
        // Selection outline paint; its stroke width is recomputed on every draw and the fixed 5 is
        // only a default.
        mRectPaint.setColor(Color.parseColor("#FA416D"));
        drawPaint = initPaint;

        // templateGroupModel is still null here, so no old texts are captured and only the
        // template load runs.
        processResourceId(resourceId);
    }

    @Override
    public void draw(Canvas canvas) {
        if (!enable) return;
        canvas.save();
        // The template draws in its own local coordinates, and drawMatrix maps them onto the view.
        canvas.concat(drawMatrix);
        templateGroupModel.draw(canvas, ifSelected);
        canvas.restore();
        float width = ScreenUtil.INSTANCE.dp2px(2);
        // Dividing by the owning group's overall scale keeps the outline near 2dp on screen when
        // the canvas is scaled, e.g. 6px at scale 2 gives a 3px stroke.
        float ss = width / mGroupModel.mOverallScale;
        mRectPaint.setStrokeWidth(ss);

        Path path = new Path();
        path.addRect(0, 0, useSize.getWidth(), useSize.getHeight(), Path.Direction.CCW);
        // The rectangle is transformed as a path rather than drawn under concat, so it follows
        // rotation and scale while its stroke width is not scaled by drawMatrix.
        path.transform(drawMatrix);
        if (ifSelected) {
            mRectPaint.setPathEffect(null);
        } else {
            // Unselected tracks get a dashed outline whose dash and gap each equal twice the
            // stroke width.
            mRectPaint.setPathEffect(new DashPathEffect(new float[]{ss * 2, ss * 2}, 0));
        }
        canvas.drawPath(path, mRectPaint);
    }

    @Override
    public void drawThumbView(Canvas canvas) {
        // Draws without drawMatrix and always in the unselected state.
        templateGroupModel.draw(canvas, false);
    }

    /**
     * Returns this track's replace entry and appends the resources it references to the caller's
     * resourceArray; a new random link id is made on every call.
     */
    public JSONObject getServerReplaceJsonSelf(JSONArray resourceArray) throws Exception {
        JSONObject replaceJson = new JSONObject();
        replaceJson.put("model_id", model_id);
        replaceJson.put("track_type", track_type);
        replaceJson.put("enable", enable);
        AffineTransform dstAT = new AffineTransform();
        dstAT.set(drawMatrix);
        // The transform is decomposed about the centre of useSize, e.g. a 200x100 sticker uses
        // anchor (100, 50).
        AffineTransform.AffineResult ffResult = dstAT.decomposeWithAnchor(new PointF(useSize.getWidth() / 2.0f, useSize.getHeight() / 2.0f));

        replaceJson.put("p", PointFToJsonArray(ffResult.position));
        replaceJson.put("s", PointFToJsonArray(ffResult.scale));
        replaceJson.put("r", ffResult.rotate);
        replaceJson.put("a_draft", PointFToJsonArray(ffResult.anchor));
        replaceJson.put("r", ffResult.rotate);
        // "link_" followed by the UUID's 32 hex digits with the dashes removed.
        String link_id = "link_" + UUID.randomUUID().toString().replace("-", "");

        if (templateModel != null) {
            List<List<JSONObject>> replaceJsonForStickerTemplate =  templateModel.getServerReplaceJsonForStickerTemplate();
            if (replaceJsonForStickerTemplate != null && replaceJsonForStickerTemplate.size() > 0) {
                JSONArray jsonArray = new JSONArray();
                for(List<JSONObject> l : replaceJsonForStickerTemplate) {
                    jsonArray.put(l.get(0));//第一个为缺省资源
                    // Every element after the first in each inner list is added to the shared
                    // resource array instead of to replace_json.
                    for (int i = 1 ; i< l.size(); i++) {
                        resourceArray.put(l.get(i));
                    }
                }
                // Stored as a JSON string, not as a nested array.
                replaceJson.put("replace_json", jsonArray.toString());
            }
        }
        // sticker_resource holds the link id, which the resource entry built below pairs with the
        // real resourceId.
        replaceJson.put("sticker_resource", link_id);

        JSONObject resource = new JSONObject();
        resource.put("id", resourceId);
        resource.put("link_id", link_id);
        resource.put("hold", true);
        resourceArray.put(resource);
        return replaceJson;
    }

    @Override
    public List<JSONObject> getReplaceJson() throws Exception {
        List<JSONObject> list = new ArrayList<>();
        JSONObject replaceJson = new JSONObject();
        replaceJson.put("model_id", model_id);
        replaceJson.put("track_type", track_type);
        replaceJson.put("track_id", track_id);
        replaceJson.put("comp_id", comp_id);
        replaceJson.put("enable", enable);
        AffineTransform dstAT = new AffineTransform();
        dstAT.set(drawMatrix);
        AffineTransform.AffineResult ffResult = dstAT.decomposeWithAnchor(new PointF(useSize.getWidth() / 2.0f, useSize.getHeight() / 2.0f));

        replaceJson.put("p", PointFToJsonArray(ffResult.position));
        replaceJson.put("s", PointFToJsonArray(ffResult.scale));
        replaceJson.put("r", ffResult.rotate);
        // Here "a" is the size centre itself, whereas the server variant writes the decomposed
        // anchor as "a_draft".
        replaceJson.put("a", PointFToJsonArray(new PointF(useSize.getWidth() / 2.0f, useSize.getHeight() / 2.0f)));
        replaceJson.put("r", ffResult.rotate);

        if (templateModel != null) {
            replaceJson.put("replace_json", new JSONArray(templateModel.getReplaceableJson(App.getInstance().getExternalCacheDir().getPath(), false)).toString());
        }
        replaceJson.put("sticker_resource", resourceId);

        list.add(replaceJson);


        JSONObject resource = new JSONObject();
        resource.put("id", resourceId);
        resource.put("link_id", resourceId);
        resource.put("hold", true);
        resource.put("path", resourcePath);
        resource.put("type", SXResourceType.Sticker.value);
        list.add(resource);
        return list;
    }

    /**
     * 单击
     *
     * @param p 视图坐标中的点击位置
     */
    public void singleTap(PointF p) {
        Matrix matrix = new Matrix();
        // Maps the view point back into template coordinates. If drawMatrix cannot be inverted,
        // Matrix.invert leaves matrix as identity, so the point passes through unchanged.
        drawMatrix.invert(matrix);
        float[] fs = new float[]{p.x, p.y};
        matrix.mapPoints(fs);
        templateGroupModel.singleTap(new PointF(fs[0], fs[1]));
    }

    @Override
    public void doubleClick(ClipGroupModel clipGroupModel, PointF p) {

    }

    @Override
    public List<JSONObject> getServerReplaceJson(String assetId) throws Exception {
        return null;
    }


    @Override
    public void drawThumb(Canvas canvas) {
        // Like draw, but with no selection outline and always unselected.
        if (!enable) return;
        canvas.save();
        canvas.concat(drawMatrix);
        templateGroupModel.draw(canvas, false);
        canvas.restore();
    }


    @Override
    public void recoverFromLocalJson(String text) throws Exception {
        RecoverJson json = RecoverJson.fromJson(text);
        // A missing or empty enable value restores as enabled.
        if (TextUtils.isEmpty(json.enable)) {
            enable = true;
        } else {
            enable = Boolean.parseBoolean(json.enable);
        }

        resourcePath = json.main_file;
        // Rebuilds the template from the saved folder path without any network request.
        TemplateConfigJson templateConfigJson = FileUtils.readConfigJson(new File(resourcePath));
        templateModel = new TemplateModel(resourcePath, templateConfigJson.content, delegate);
        templateModel.setDesignFont();
        resourceId = json.assetId;
        // Index 1 is the same group that processResourceIdInner selects.
        templateGroupModel = templateModel.groups.get(1);

        JSONArray data = new JSONArray(json.text);
        // Entries in data are read by asset index, so data needs at least as many entries as the
        // group has assets, or getJSONObject throws.
        for (int i = 0; i < templateGroupModel.getAssets().size(); i++) {
            JSONObject datum = data.getJSONObject(i);
            String recoverJson = datum.optString("recoverJson");
            templateGroupModel.getAssets().get(i).ui.recoverFromReplaceJson(recoverJson);
        }
        drawMatrix = new Matrix();
        // Restores the nine matrix values written by getLocalRecoverJson.
        drawMatrix.setValues(json.mMatrix);
    }


    @Override
    public String getLocalRecoverJson() throws Exception {
        RecoverJson json = new RecoverJson();
        json.main_file = resourcePath;
        json.assetId = resourceId;

        JSONArray array = new JSONArray();
        for (int i = 0; i < templateGroupModel.getAssets().size(); i++) {
            // One JSON object per asset, in the order that recoverFromLocalJson reads them back.
            array.put(templateGroupModel.getAssets().get(i).ui.getJSONObj(App.getInstance().getExternalCacheDir().getPath(), false));
        }
        json.text = array.toString();
        // Stored as "true" or "false" so that the empty check on recovery can tell it from a
        // missing value.
        json.enable = enable + "";
        json.mMatrix = new float[9];
        drawMatrix.getValues(json.mMatrix);
        return json.toJson();
    }

    @Override
    public String getResource() {
        return resourceId;
    }

    @Override
    public void processResourceId(String resourceId) throws Exception {

        // When a template is already loaded, its texts are collected in order and then copied into
        // the new template's text assets in the same order. For example, old texts A, B, C going
        // into a template with two text assets give A and B, and C is dropped. Extra text assets
        // in the new template keep their own text.
        if (templateGroupModel != null) {
            oldString.clear();
            for (int i = 0; i < templateGroupModel.getAssets().size(); i++) {
                if (templateGroupModel.getAssets().get(i).ui instanceof TextUiModel) {
                    oldString.add(((TextUiModel) templateGroupModel.getAssets().get(i).ui).getText());
                }
            }
        }

        processResourceIdInner(resourceId);

        for (int i = 0, j = 0; i < templateGroupModel.getAssets().size() && j < oldString.size(); i++) {
            if (templateGroupModel.getAssets().get(i).ui instanceof TextUiModel) {
                ((TextUiModel) templateGroupModel.getAssets().get(i).ui).setText(oldString.get(j), false);
                j++;
            }
        }

    }


    @Override
    public void recoverFromServerJson(ClipDraft.Replace replace, List<ClipDraft.Resource> resources) throws Exception {
        // The template is reloaded only when the linked resource resolves to a different id than
        // the current one.
        if (!TextUtils.isEmpty(replace.sticker_resource)) {
            ClipDraft.Resource res = findResourceByLinkId(replace.sticker_resource, resources);
            if (!TextUtils.equals(res.id, resourceId)) {
                processResourceIdInner(res.id);
            }
        }

        List<AssetDraft> draftList = OkHttpPool.GSON_INSTANCE.fromJson(replace.replace_json, new TypeToken<List<AssetDraft>>() {
        }.getType());
        JSONArray ids = new JSONArray();
        for (AssetDraft draft : draftList) {
            // Each font link id found among the resources is swapped for its real id and
            // collected, so that all fonts are fetched in one request.
            ClipDraft.Resource fontRes = findResourceByLinkId(draft.attr.font_file, resources);
            if (fontRes != null) {
                ids.put(fontRes.id);
                draft.attr.font_file = fontRes.id;
            }

        }
        List<VEAsset> simpleDataList = new ArrayList<>();
        // With no fonts resolved, the request is skipped and an empty detail list is passed on.
        if (ids.length() > 0) {
            JSONObject obj = new JSONObject();
            obj.put("ids", ids);
            obj.put("token", App.getInstance().getToken());
            String s = obj.toString();
            String result = OkHttpPool.request(s, OkHttpPool.getHeader("/veasset/asset/batch-detail", obj));
            ResourceDetailData fromJson = ResourceDetailData.fromJson(result);
            if (fromJson.data.list != null) {
                simpleDataList = fromJson.data.list;
            }
        }

        templateModel.recoverFromNewDraft(draftList, simpleDataList);

        enable = replace.enable;
        AffineTransform dstAT = new AffineTransform();
        // The stored rotation r is converted from degrees to radians, e.g. 90 becomes π/2, and the
        // matrix is rebuilt from anchor, position and scale.
        dstAT.set(new PointF(replace.a_draft[0], replace.a_draft[1]),
                new PointF(replace.p[0], replace.p[1]),
                new PointF(replace.s[0], replace.s[1]), (float) Math.toRadians(replace.r));
        drawMatrix = dstAT.getMatrix();
    }

    private void processResourceIdInner(String resourceId) throws Exception {
        {
            // Single-id batch-detail lookup for the template package.
            JSONObject obj = new JSONObject();
            JSONArray arr = new JSONArray();
            arr.put(resourceId);
            obj.put("ids", arr);
            obj.put("token", App.getInstance().getToken());
            String s = obj.toString();
            String result = OkHttpPool.request(s, OkHttpPool.getHeader("/veasset/asset/batch-detail", obj));
            ResourceDetailData data = ResourceDetailData.fromJson(result);
            // Template fields change only when the response has errno 0 and a first item with a
            // non-empty url; otherwise the previous template stays.
            if (data.errno == 0 && data.data.list != null && data.data.list.size() > 0 && data.data.list.get(0) != null && !TextUtils.isEmpty(data.data.list.get(0).url)) {
                File file = new File(App.getInstance().getStickerTemplateSavePath(), OkHttpPool.getUrlName(data.data.list.get(0).url));
                // The package file is named from its URL inside the sticker template folder, so an
                // existing file skips the download and unzip.
                if (!file.exists()) {
                    //下载
                    String path = OkHttpPool.download(data.data.list.get(0).url, App.getInstance().getStickerTemplateSavePath(), "");
                    OkHttpPool.unZipFile(new File(path), App.getInstance().getStickerTemplateSavePath(), true);
                }
                resourcePath = FileUtils.findTemplateFolder(file);
                TemplateConfigJson templateConfigJson = FileUtils.readConfigJson(new File(resourcePath));
                templateModel = new TemplateModel(resourcePath, templateConfigJson.content, delegate);
                templateModel.setDesignFont();
                templateGroupModel = templateModel.groups.get(1);

            }
        }

        // Points the template at the owning group's render and thumbnail targets. This runs
        // whether or not a new template was loaded, and resourceId is updated last.
        templateGroupModel.setTemplateTarget(mGroupModel.target);
        templateGroupModel.setThumbTarget(mGroupModel.thumbTarget);
        this.resourceId = resourceId;

    }
}
