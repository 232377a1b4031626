/*
 * Models one text layer of a clip editor. The text, colors, stroke, size, font file and optional
 * text-style resource are kept both as fields and in a shared textJson spec, and each edit
 * rerenders that spec into a bitmap through SXTextUtils.drawText. drawMatrix places the bitmap on
 * the canvas and useSize holds its unscaled size, so every rerender must keep the two in step,
 * either by recentering with fit or by rebuilding them. Font and style resources are looked up
 * over the network and downloaded to local files during construction and server recovery. The same
 * state is saved and restored in two forms: a RecoverJson string for local use, and a list of
 * replace and resource objects for drafts.
 */
package com.pelreno.app.clipedit.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.pelreno.app.App;
import com.pelreno.app.clipedit.data.ClipDraft;
import com.pelreno.app.clipedit.data.ResourceDetailData;
import com.pelreno.app.clipedit.data.ResourceInfo;
import com.pelreno.app.standardtemplate.model.RecoverJson;
import com.pelreno.app.standardtemplate.model.TextAsset;
import com.pelreno.app.standardtemplate.util.AffineTransform;
import com.pelreno.app.standardtemplate.util.Size;
import com.pelreno.app.utils.OkHttpPool;
import com.pelreno.app.utils.ScreenUtil;
import com.quaveren.sxedit.types.SXResourceType;
import com.quaveren.sxvideoengine.SXTextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the layer's state in two places at once: the fields, which are read by the getters and the
 * export methods, and textJson, which is what actually gets drawn. Every setter that changes
 * appearance has to update both.
 */
public class TextTrackModel extends ClipTrackModel implements TextAsset {
    private String content;
    private String strokeColor;
    private String textColor;
    private int strokeWidth;
    private int textSize;
    private int defaultTextSize;
    private String defaultResourceId;
    private int defaultTextColor;
    private int defaultStrokeWidth;
    private int defaultStrokeColor;
    private String defaultFontFamily;
    private String defaultFontPath;
    private String styleResourceId;
    private String styleResourcePath;
    /**
     * Render spec passed to SXTextUtils.drawText. It is taken from the asset's "text" object and
     * then changed in place by the setters and the recover methods, so it always holds the latest
     * edits.
     */
    private JSONObject textJson;
    private boolean ifAdapt;

    private String fontFamily;
    private String font;

    public String getTextColor() {
        return textColor;
    }

    public String getStrokeColor() {
        return strokeColor;
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    public String getText() {
        return content;
    }

    public String getStyleResourceId() {
        return styleResourceId;
    }

    public String getFont() {
        return font;
    }

    /**
     * The default* fields are filled here, and only here, from the asset JSON. recoverDefaultFont
     * and recoverDefaultStyle go back to them. Color.parseColor throws IllegalArgumentException if
     * "fill" or "stroke" is not a valid color string.
     */
    public TextTrackModel(JSONObject imageJson, int[] canvasSize, ClipAssetDelegate mgr, ClipGroupModel groupModel) throws Exception {
        super(imageJson, canvasSize, mgr, groupModel);
        // Layer opacity from the asset's "t" value, which is expected to be in 0..1; for example,
        // 0.5 becomes paint alpha 127.
        double alpha = assetJson.getDouble("t");
        initPaint = new Paint();
        initPaint.setAntiAlias(true);
        initPaint.setFilterBitmap(true);
        initPaint.setAlpha((int) (alpha * 255.0));

        mRectPaint = new Paint();
        mRectPaint.setStrokeWidth(5);
        mRectPaint.setStyle(Paint.Style.STROKE);
        mRectPaint.setAntiAlias(true);
        mRectPaint.setColor(Color.parseColor("#FA416D"));

        JSONObject text = imageJson.optJSONObject("text");

        textJson = text;
        if (text != null) {
            content = text.optString("default");
            textColor = text.optString("fill", "#000000");
            strokeColor = text.optString("stroke", "#000000");
            strokeWidth = text.optInt("width", 0);
            textSize = text.optInt("size", 0);
            defaultTextSize = textSize;

            resourceId = text.optString("font");
            defaultResourceId = resourceId;

            fontFamily = text.optString("font_family");
            defaultFontFamily = fontFamily;

            defaultTextColor = Color.parseColor(textColor);
            defaultStrokeColor = Color.parseColor(strokeColor);
            defaultStrokeWidth = strokeWidth;
        }
        // The font falls back to the delegate's default font file. It is replaced below only if
        // the resource id resolves to a non-empty local path.
        if (mgr != null) {
            font = mgr.getDefaultFontFile();
            defaultFontPath = font;
        }

        if (!TextUtils.isEmpty(resourceId)) {
            String finalResourcePath = processResourceId(resourceId);
            if (!TextUtils.isEmpty(finalResourcePath)) {
                font = finalResourcePath;
                defaultFontPath = finalResourcePath;

            }
        }

        styleResourceId = (assetJson.optString("text_style_resource"));
        if (!TextUtils.isEmpty(styleResourceId)) {
            // Downloads the style resource, or finds it already on disk, so that its local path
            // can be handed to the renderer.
            ResourceInfo resourceInfo = ResourceInfo.downloadResource(styleResourceId, true);
            styleResourcePath = resourceInfo.localPath;

        }

        // The resolved font path is stored in the spec before the first render, so later renders
        // that reuse textJson keep it.
        textJson.put("font_file", font);
        mBitmap = SXTextUtils.drawText(textJson.toString(), font, styleResourcePath, new float[]{0, 0});

        // Scales and centers the first bitmap inside the canvas size. It also sets the paint alpha
        // to 255.
        setImageAssetFit();
    }

    public int getDefaultTextSize() {
        return defaultTextSize;
    }

    public float getTextSize() {
        return textSize;
    }

    @Override
    public int getMax() {
        return 0;
    }

    /**
     * Writes the new text into the spec, rerenders, and then calls fit so the larger or smaller
     * bitmap stays centered where the old one was. Null text is ignored, and the selectAll flag is
     * not read.
     */
    public void setText(String text, boolean selectAll) {
        if (text == null) {
            return;
        }
        try {
            content = text;
            textJson.put("default", text);
            mBitmap = SXTextUtils.drawText(textJson.toString(), font, styleResourcePath, new float[]{0, 0});
            fit();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // Looks up the font resource and returns the local font file path, downloading it if missing.
    private String processResourceId(String value) throws Exception {
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(value);
        jsonObject.put("ids", jsonArray);
        jsonObject.put("token", App.getInstance().getToken());
        String strResponse = OkHttpPool.request(jsonObject.toString(), OkHttpPool.getHeader("/veasset/asset/batch-detail", jsonObject));
        if (!TextUtils.isEmpty(strResponse)) {
            ResourceDetailData data = ResourceDetailData.fromJson(strResponse);
            if (data == null) {
                return null;
            }
            if (data.data == null) {
                return null;
            }
            if (data.data.list == null) {
                return null;
            }
            if (data.data.list.size() > 0) {
                File fontFile = new File(App.getInstance().getExternalFilesDir("resource").getPath() + "/Fonts/" + OkHttpPool.getNameFromUrl(data.data.list.get(0).url));
                if (!fontFile.exists()) {
                    OkHttpPool.download(data.data.list.get(0).url, App.getInstance().getExternalFilesDir("resource").getPath() + "/Fonts", "");
                }
                return fontFile.getPath();
            }

        }
        return null;
    }

    public void setImageAssetFit() {
        initPaint.setAlpha(255);
        initPosition(true);
    }

    // Keeps the new bitmap centered on the previous bounds.
    public void fit() {
        initPaint.setAlpha(255);
        if (mBitmap == null) {
            requestRedraw();
            return;
        }
        float maxW = useSize.getWidth();
        float maxH = useSize.getHeight();

        int w = mBitmap.getWidth();
        int h = mBitmap.getHeight();

        Matrix initMatrix = new Matrix();
        initMatrix.postTranslate((maxW - w) / 2.f, (maxH - h) / 2.0f);
        useSize = new Size(w, h);
        drawMatrix.preConcat(initMatrix);
        requestRedraw();
    }

    /**
     * Rerenders with the new font file and recenters the result. Only JSONException is caught
     * here.
     */
    public void setFontFilePath(String fontFilePath, boolean remove) {
        try {
            font = fontFilePath;
            textJson.put("font_file", fontFilePath);
            mBitmap = SXTextUtils.drawText(textJson.toString(), font, styleResourcePath, new float[]{0, 0});
            fit();
            requestRedraw();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * The style path is passed straight to the renderer and is not written into textJson. It stays
     * in effect until a color or stroke-width setter clears it.
     */
    public void setTextStyle(String styleResourcePath, String styleResourceId) {
        this.styleResourceId = styleResourceId;
        this.styleResourcePath = styleResourcePath;
        mBitmap = SXTextUtils.drawText(textJson.toString(), font, styleResourcePath, new float[]{0, 0});
        fit();
        requestRedraw();
    }

    /**
     * Only records the font's resource id and family, which the export and save methods use later.
     * It does not rerender; setFontFilePath is what changes the drawn font.
     */
    public void setFontURL(String url, String id, String fontFamily) {
        resourceId = id;
        this.fontFamily = fontFamily;
    }

    /**
     * The file path is applied first, which triggers a rerender. After that, the id and family
     * taken at construction or from a local recovery are restored.
     */
    public void recoverDefaultFont() {
        setFontFilePath(defaultFontPath, true);
        setFontURL("", defaultResourceId, defaultFontFamily);
    }

    /**
     * Each of the three setters rerenders and clears the style resource, so the restored default
     * colors and width are drawn without any text style.
     */
    public void recoverDefaultStyle() {
        setStrokeColor(defaultStrokeColor);
        setTextColor(defaultTextColor);
        setStrokeWidth(defaultStrokeWidth);
    }

    public void setTextColor(int color) {
        // Keeps only the RGB bits, dropping alpha; for example, 0x80336699 becomes "#336699".
        textColor = String.format("#%06X", (0xFFFFFF & color));
        // Setting explicit colors removes any text style. The export methods add a style entry
        // only when both the id and the path are non-empty, so clearing them drops that entry.
        styleResourceId = styleResourcePath = "";
        try {
            textJson.put("fill", textColor);
            // No fit follows this rerender, so drawMatrix and useSize stay as they were.
            mBitmap = SXTextUtils.drawText(textJson.toString(), font, styleResourcePath, new float[]{0, 0});
            requestRedraw();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setStrokeColor(int color) {
        strokeColor = String.format("#%06X", (0xFFFFFF & color));
        styleResourceId = styleResourcePath = "";
        try {
            textJson.put("stroke", strokeColor);
            mBitmap = SXTextUtils.drawText(textJson.toString(), font, styleResourcePath, new float[]{0, 0});
            requestRedraw();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setStrokeWidth(int width) {
        try {
            styleResourceId = styleResourcePath = "";
            strokeWidth = width;
            textJson.put("width", strokeWidth);
            mBitmap = SXTextUtils.drawText(textJson.toString(), font, styleResourcePath, new float[]{0, 0});
            requestRedraw();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setTypeface(Typeface typeface, boolean remove) {

    }

    public void setTextSize(int textSize) {
        try {
            this.textSize = textSize;
            textJson.put("size", textSize);
            // Marks the spec as adaptive before rendering at the new size. The result is then
            // recentered with fit.
            textJson.put("adapt", true);
            mBitmap = SXTextUtils.drawText(textJson.toString(), font, styleResourcePath, new float[]{0, 0});
            fit();
            requestRedraw();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    protected Paint initPaint;
    protected Paint drawPaint;
    private Paint mRectPaint;
    private Bitmap mBitmap;

    public void draw(Canvas canvas) {
        if (!enable) {
            return;
        }
        if (mBitmap != null) {
            drawPaint = initPaint;
            canvas.drawBitmap(mBitmap, drawMatrix, drawPaint);
        }
        float lineWidth = 2f;
        // Two dp divided by the group's overall scale, so the outline's thickness makes up for
        // that scale.
        lineWidth = ScreenUtil.INSTANCE.dp2px(lineWidth) / this.mGroupModel.mOverallScale;
        mRectPaint.setStrokeWidth(lineWidth);
        Path path = new Path();
        // The outline covers the unscaled bitmap bounds mapped through drawMatrix. It is drawn
        // even when there is no bitmap.
        path.addRect(0, 0, useSize.getWidth(), useSize.getHeight(), Path.Direction.CCW);
        path.transform(drawMatrix);

        // When not selected, the outline is dashed, with dashes and gaps each twice the line
        // width. When selected, it is solid.
        if (ifSelected != true) {
            DashPathEffect effect = new DashPathEffect(new float[]{lineWidth * 2, lineWidth * 2}, 0);
            mRectPaint.setPathEffect(effect);
        } else {
            mRectPaint.setPathEffect(null);
        }
        canvas.drawPath(path, mRectPaint);
    }

    /**
     * Center-crop uses the larger ratio and fit uses the smaller. For example, with a canvas of
     * 1080x1920 and a bitmap of 540x200, the ratios are 2 and 9.6, so crop picks 9.6 and the x
     * offset is (1080 - 5184) / 2 = -2052. useSize stays at the unscaled bitmap size because the
     * scaling lives in the matrix. initMatrix is applied last, on the outside.
     */
    private void initPosition(boolean isCenterCrop) {
        if (mBitmap == null) {
            return;
        }
        float maxW = size.getWidth();
        float maxH = size.getHeight();

        int w = mBitmap.getWidth();
        int h = mBitmap.getHeight();

        float widthScale = maxW / (float) w;
        float heightScale = maxH / (float) h;
        float scale;
        if (isCenterCrop) {
            scale = Math.max(widthScale, heightScale);
        } else {
            scale = Math.min(widthScale, heightScale);
        }
        Matrix initScaleMatrix = new Matrix();
        initScaleMatrix.postTranslate((maxW - w * scale) / 2.f, (maxH - h * scale) / 2.0f);
        initScaleMatrix.preScale(scale, scale);
        useSize = new Size(w, h);
        drawMatrix.set(initMatrix);
        drawMatrix.preConcat(initScaleMatrix);
        requestRedraw();
    }

    @Override
    public void drawThumb(Canvas canvas) {
        if (!enable) {
            return;
        }
        if (mBitmap != null) {
            drawPaint = initPaint;
            canvas.drawBitmap(mBitmap, drawMatrix, drawPaint);
        }
    }

    @Override
    public void recoverFromLocalJson(String jsonStr) throws Exception {
        RecoverJson json = RecoverJson.fromJson(jsonStr);
        if (TextUtils.isEmpty(json.enable)) {
            enable = true;
        } else {
            enable = Boolean.parseBoolean(json.enable);
        }
        content = json.text;
        font = json.font;
        defaultFontPath = json.defaultFont;
        defaultFontFamily = json.defaultFamily;
        defaultResourceId = json.defaultFontURL;
        textColor = json.fill;
        strokeColor = json.strokeColor;
        strokeWidth = (int) json.strokeWidth;
        styleResourcePath = json.asyncPath;
        styleResourceId = json.apiMattingPath;

        if (json.size != 0) {
            textSize = (int) json.size;
        }

        if (!TextUtils.isEmpty(json.assetId)) {
            resourceId = json.assetId;
        }
        if (!TextUtils.isEmpty(json.fontFamily)) {
            fontFamily = json.fontFamily;
        }
        drawMatrix = new Matrix();
        drawMatrix.setValues(json.mMatrix);

        try {
            textJson.put("default", content);
            textJson.put("width", strokeWidth);
            textJson.put("fill", textColor);
            textJson.put("stroke", strokeColor);
            textJson.put("size", textSize);
            mBitmap = SXTextUtils.drawText(textJson.toString(), font, styleResourcePath, new float[]{0, 0});
            if (mBitmap != null) {
                useSize = new Size(mBitmap.getWidth(), mBitmap.getHeight());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the layer entry first and the font resource entry second. A style resource entry is
     * added third only when both the style id and path are set. The matrix is decomposed around
     * the center of useSize, which is also written as the anchor "a".
     */
    public List<JSONObject> getReplaceJson() throws Exception {
        List<JSONObject> list = new ArrayList<>();
        JSONObject json = new JSONObject();
        json.put("model_id", model_id);
        json.put("track_id", track_id);
        json.put("comp_id", comp_id);
        json.put("track_type", track_type);
        json.put("enable", enable);
        AffineTransform transform = new AffineTransform();
        transform.set(drawMatrix);
        AffineTransform.AffineResult result = transform.decomposeWithAnchor(new PointF(useSize.getWidth() / 2.f, useSize.getHeight() / 2.f));
        json.put("p", PointFToJsonArray(result.position));
        json.put("s", PointFToJsonArray(result.scale));
        json.put("r", result.rotate);
        json.put("a", PointFToJsonArray(new PointF(useSize.getWidth() / 2.f, useSize.getHeight() / 2.f)));
        json.put("r", result.rotate);

        JSONObject text = new JSONObject();
        text.put("content", content);
        text.put("size", textSize);
        text.put("fill", textColor);
        text.put("stroke", strokeColor);
        text.put("width", strokeWidth);
        text.put("adapt", true);
        text.put("stroke_over_fill", false);
        text.put("font_family", fontFamily);
        text.put("font_file", font);
        json.put("text", text);

        JSONObject obj = new JSONObject();
        obj.put("id", resourceId);
        obj.put("link_id", resourceId);
        obj.put("hold", true);
        obj.put("type", SXResourceType.FontFile.value);
        obj.put("path", font);

        list.add(json);
        list.add(obj);

        // json is already in the list, and because it is the same object, this key still shows up
        // in the first entry.
        json.put("style_resource", styleResourceId);

        if (!TextUtils.isEmpty(styleResourceId) && !TextUtils.isEmpty(styleResourcePath)) {
            JSONObject resource = new JSONObject();

            resource.put("id", styleResourceId);
            resource.put("link_id", styleResourceId);
            resource.put("hold", true);
            resource.put("type", SXResourceType.TextStyle.value);
            resource.put("path", styleResourcePath);

            list.add(resource);
        }
        return list;
    }

    /**
     * The resource entries are tied to the layer through fresh "link_" ids made of 32 hex
     * characters, so each call produces different link ids. The font file is written as such a
     * link, and only when a resource id exists. This is the format that recoverFromServerJson
     * resolves through findResourceByLinkId. Unlike getReplaceJson, it sets "adapt" to false and
     * stores the decomposed anchor under "a_draft".
     */
    public List<JSONObject> getServerReplaceJson(String packagePath) throws Exception {
        JSONObject json = new JSONObject();
        json.put("model_id", model_id);
        json.put("track_type", track_type);
        json.put("enable", enable);
        AffineTransform transform = new AffineTransform();
        transform.set(drawMatrix);
        AffineTransform.AffineResult result = transform.decomposeWithAnchor(new PointF(useSize.getWidth() / 2.f, useSize.getHeight() / 2.f));
        json.put("p", PointFToJsonArray(result.position));
        json.put("s", PointFToJsonArray(result.scale));
        json.put("r", result.rotate);
        json.put("a_draft", PointFToJsonArray(result.anchor));
        json.put("r", result.rotate);

        JSONObject text = new JSONObject();
        text.put("content", content);
        text.put("size", textSize);
        text.put("fill", textColor);
        text.put("stroke", strokeColor);
        text.put("width", strokeWidth);
        text.put("adapt", false);
        text.put("stroke_over_fill", false);
        text.put("font_family", fontFamily);
        json.put("text", text);

        List<JSONObject> list = new ArrayList<>();
        list.add(json);

        if (!TextUtils.isEmpty(resourceId)) {
            final String linkId = "link_" + UUID.randomUUID().toString().replace("-", "");

            text.put("font_file", linkId);
            JSONObject obj = new JSONObject();
            obj.put("link_id", linkId);
            obj.put("hold", true);
            obj.put("id", resourceId);

            list.add(obj);
        }
        if (!TextUtils.isEmpty(styleResourceId) && !TextUtils.isEmpty(styleResourcePath)) {
            final String linkId = "link_" + UUID.randomUUID().toString().replace("-", "");

            json.put("style_resource", linkId);
            JSONObject obj = new JSONObject();
            obj.put("id", styleResourceId);
            obj.put("link_id", linkId);
            obj.put("hold", true);
            obj.put("type", SXResourceType.TextStyle.value);

            list.add(obj);
        }

        return list;
    }

    /**
     * The font and style are fetched again only when the linked resource id differs from the
     * current one. A font that cannot be resolved leaves the old font and id in place.
     */
    public void recoverFromServerJson(ClipDraft.Replace replace, List<ClipDraft.Resource> resources) throws Exception {

        if (!TextUtils.isEmpty(replace.text.font_file)) {
            ClipDraft.Resource resource = findResourceByLinkId(replace.text.font_file, resources);
            if (resource != null && !TextUtils.isEmpty(resource.id)) {
                if (!TextUtils.equals(resource.id, resourceId)) {
                    String finalResourcePath = processResourceId(resource.id);
                    if (!TextUtils.isEmpty(finalResourcePath)) {
                        font = finalResourcePath;
                        resourceId = resource.id;
                    }
                }
            }
        }

        if (!TextUtils.isEmpty(replace.style_resource)) {
            ClipDraft.Resource resource = findResourceByLinkId(replace.style_resource, resources);
            if (resource != null && !TextUtils.equals(resource.id, styleResourceId)) {
                ResourceInfo resourceInfo = ResourceInfo.downloadResource(resource.id, true);
                styleResourceId = resource.id;
                styleResourcePath = resourceInfo.localPath;
            }
        }

        enable = replace.enable;
        content = replace.text.content;
        textSize = replace.text.size;
        textColor = replace.text.fill;
        strokeColor = replace.text.stroke;
        strokeWidth = replace.text.width;
        fontFamily = replace.text.font_family;

        try {
            textJson.put("default", content);
            textJson.put("width", strokeWidth);
            textJson.put("fill", textColor);
            textJson.put("stroke", strokeColor);
            textJson.put("size", textSize);
            // Rendering must come before the matrix is rebuilt, because the anchor comes from the
            // new useSize.
            mBitmap = SXTextUtils.drawText(textJson.toString(), font, styleResourcePath, new float[]{0, 0});
            if (mBitmap != null) {
                useSize = new Size(mBitmap.getWidth(), mBitmap.getHeight());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AffineTransform transform = new AffineTransform();
        // Integer halves, so a width of 241 gives an anchor x of 120.
        int[] mid = new int[]{useSize.getWidth() / 2, useSize.getHeight() / 2};

        // Rebuilds the placement from anchor, position, scale and rotation. The rotation is stored
        // in degrees and converted to radians here.
        transform.set(new PointF(mid[0], mid[1]), new PointF(replace.p[0], replace.p[1]), new PointF(replace.s[0], replace.s[1]), (float) Math.toRadians(replace.r));
        drawMatrix = transform.getMatrix();
    }

    /**
     * Serializes the state that recoverFromLocalJson reads back, including all nine matrix values.
     * enable is stored as the string "true" or "false" so that it can be parsed back with
     * Boolean.parseBoolean.
     */
    public String getLocalRecoverJson() throws Exception {
        RecoverJson json = new RecoverJson();
        json.text = content;
        json.font = font;
        json.defaultFont = defaultFontPath;
        json.defaultFamily = defaultFontFamily;
        json.defaultFontURL = defaultResourceId;
        json.assetId = resourceId;

        json.fill = textColor;
        json.strokeColor = strokeColor;
        json.strokeWidth = strokeWidth;
        json.size = textSize;
        json.enable = "" + enable;
        json.fontFamily = fontFamily;
        json.mMatrix = new float[9];
        json.asyncPath = styleResourcePath;
        json.apiMattingPath = styleResourceId;
        drawMatrix.getValues(json.mMatrix);

        return json.toJson();
    }

    @Override
    public void doubleClick(ClipGroupModel groupModel, PointF point) {

    }

}
