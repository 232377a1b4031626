/*
 * Renders one editable text asset as a bitmap through SXTextUtils, driven by the nested "ui" JSON
 * object that every setter edits in place before re-rendering. Each setter follows the same path:
 * update the field, write the matching ui key, call SXTextUtils.drawText to replace mBitmap, then
 * request a redraw. drawText(Canvas) places that bitmap using the shared offset array followed by
 * mMatrix. setText and setFontFilePath pass their change on to linkUiModels with isFromLink set to
 * true, so linked models do not forward it again. The rest of the class writes the state out as
 * server, clip-template or local replace JSON and reads it back from a draft or a RecoverJson
 * string.
 */
package com.pelreno.app.standardtemplate.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.pelreno.app.App;
import com.pelreno.app.standardtemplate.model.newdraft.AssetDraft;
import com.pelreno.app.standardtemplate.model.newdraft.VEAsset;
import com.pelreno.app.standardtemplate.util.Size;
import com.pelreno.app.standardtemplate.widget.AssetDelegate;
import com.pelreno.app.utils.OkHttpPool;
import com.pelreno.app.utils.ToastUtil;
import com.quaveren.sxvideoengine.SXTextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 使用sdk绘制文字
 */

public class TextAnimationModel extends TextUiModel2 {

    private static final String TAG = "TextAnimationModel";

    /**
     * Reused on every draw and reset first each time, so no state carries over from one frame to
     * the next.
     */
    private Matrix drawMatrix = new Matrix();
    /**
     * Outline of the editable area in view coordinates. It stays null when there is no mEditSize
     * or when box_text is false, and then drawRect and drawAnim draw nothing.
     */
    private Path frame;

    /**
     * File path of the font handed to every SXTextUtils call and also written to the ui
     * "font_file" key.
     */
    private String font;
    private String text;
    private float textSize;
    private float strokeWidth;
    /**
     * Kept as a "#RRGGBB" string; the colour setters always produce six hex digits with no alpha.
     */
    String textColor;
    /**
     * Parsed once in the constructor from the template colours; recoverDefaultStyle and the
     * recoverDefault*Color methods restore from these.
     */
    private int defaultTextColor;
    String strokeColor;
    private int defaultStrokeColor;
    /**
     * Passed to every SXTextUtils call and used by drawText(Canvas) as the x/y translation of the
     * bitmap, applied before mMatrix.
     */
    private float[] offset = new float[]{0, 0};

    /**
     * The nested "ui" object, not the wrapper passed to the constructor. Its serialized form is
     * the full input of each render, so every visual change must be written here before drawText
     * is called.
     */
    private final JSONObject ui;
    /**
     * setText writes this back into "size" before measuring, so fitting always starts from the
     * template size and never from an earlier, already shrunk size.
     */
    private int defaultTextSize;
    private int defaultStrokeWidth;

    public TextAnimationModel(String assetId,
                              JSONObject ui,
                              Bitmap refBitmap,
                              AssetDelegate delegate,
                              Size viewSize,
                              AssetModel assetModel,
                              TemplateModel initTemplate) throws JSONException {
        super(assetId, ui, refBitmap, delegate, viewSize, assetModel, initTemplate);
        // getJSONObject throws JSONException when "ui" is absent, and that aborts construction.
        this.ui = ui.getJSONObject("ui");

        //只有可编辑的ui 才能设置所占区域
        if (mEditSize != null && this.ui.optBoolean("box_text", true)) {
            frame = new Path();
            frame.addRect(mEditSize.left, mEditSize.top, mEditSize.right, mEditSize.bottom, Path.Direction.CCW);
            // Maps the edit rectangle from asset space into view space once, using the matrix as
            // it stands at construction.
            frame.transform(mMatrix);
        }

        // getString makes "default" mandatory. The other keys fall back to black colours and zero
        // size and width.
        this.text = this.ui.getString("default");
        this.textColor = this.ui.optString("fill", "#000000");
        this.strokeColor = this.ui.optString("stroke", "#000000");
        this.strokeWidth = this.ui.optInt("width", 0);
        this.textSize = this.ui.optInt("size", 0);
        defaultTextSize = this.ui.optInt("size", 0);
        defaultStrokeWidth = this.ui.optInt("width", 0);
        // Color.parseColor throws IllegalArgumentException if the template's fill or stroke string
        // is malformed.
        this.defaultTextColor = Color.parseColor(this.textColor);
        this.defaultStrokeColor = Color.parseColor(this.strokeColor);
        if (delegate != null) {
            this.font = delegate.getDefaultFontFile();
        }
        // With no delegate, font stays null, and org.json's put with a null value removes
        // "font_file" rather than storing null.
        this.ui.put("font_file", this.font);

        // Fill is drawn over stroke; every serialized form also writes stroke_over_fill as false.
        this.ui.put("strokeOverFill", false);
        this.mBitmap = SXTextUtils.drawText(this.ui.toString(), this.font, offset);
    }

    @Override
    public String getFont() {
        return this.font;
    }

    @Override
    public String getTextColor() {
        return textColor;
    }

    @Override
    public String getStrokeColor() {
        return strokeColor;
    }

    @Override
    public float getStrokeWidth() {
        return strokeWidth;
    }

    @Override
    public float getTextSize() {
        return textSize;
    }


    @Override
    protected void drawText(Canvas canvas) {
        drawMatrix.reset();
        // Order matters: the offset shifts the bitmap in its own space first, then mMatrix scales,
        // rotates and moves it. For example, offset (5, -3) with a 2x matrix scale ends up 10
        // right and 6 up.
        drawMatrix.preTranslate(offset[0], offset[1]);
        drawMatrix.postConcat(mMatrix);
        // No bitmap means nothing is drawn, instead of failing inside Canvas.
        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, drawMatrix, null);
        }
    }

    @Override
    public void drawRect(Canvas canvas) {
        if (frame != null) {
            canvas.drawPath(frame, mRectPaint);
        }
    }

    @Override
    public void drawAnim(Canvas canvas, Paint paint) {
        if (frame != null) {
            canvas.drawPath(frame, paint);
        }
    }

    @Override
    public void scale(float scaleX, float scaleY, float px, float py) {
        // Only the matrix changes; the bitmap is not re-rendered, so scaling stretches the
        // existing raster about the pivot (px, py).
        mMatrix.postScale(scaleX, scaleY, px, py);
    }

    @Override
    public String getText() {
        return this.text;
    }

    @Override
    public void setText(String text, boolean isFromLink) {
        // A null text is ignored silently.
        if (null != text) {
            try {
                ui.put("default", text);
                ui.put("adapt", true);
                ui.put("size", defaultTextSize);
                // With "adapt" on and size reset to the default, the SDK reports the size the new
                // text would need to fit.
                float textSize = SXTextUtils.getDrawTextSize(ui.toString(), font, offset);
                // A fitted size of 12 or below rejects the text: ui "default" goes back to the old
                // text, while "size" and "adapt" keep their new values. For example, 10 is
                // rejected and 14 is accepted; -1 is let through unchanged.
                if (textSize <= 12 && textSize != -1) {
                    ui.put("default", this.text);
                    ToastUtil.showShortToastCenter("字数已达到模板最大限制");
                    return;
                }
                this.text = text;
                // The accepted size, which may be -1, becomes the stored size that later
                // serialization writes out.
                this.textSize = textSize;
                this.mBitmap = SXTextUtils.drawText(ui.toString(), font, offset);
                //处理变量类型 作用范围 修改一个 同步修改同一模板下所有的该类文字
                if (!isFromLink) {
                    for (AssetUi assetUiModel : linkUiModels) {
                        // Every link is cast to TextUiModel, so a link of any other type throws
                        // ClassCastException.
                        TextUiModel textAssetModel = (TextUiModel) assetUiModel;
                        textAssetModel.setText(text, true);
                    }
                }
                Log.d(TAG, "setText: ");
                requestRedraw();
                if (onChangedListener != null) {
                    onChangedListener.notifyChanged();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Typeface objects play no part in this model's rendering, which works only from a font file
     * path (see setFontFilePath).
     */
    @Override
    public void setTypeface(Typeface typeface, boolean isFromLink) {

    }

    @Override
    public void setTextColor(int color) {
        // Drops the alpha byte. For example, 0x80FF0000 becomes 0x00FF0000, which formats as
        // "#FF0000".
        color = 0x00FFFFFF & color;
        textColor = String.format("#%06X", color);
        try {
            ui.put("fill", textColor);
            this.mBitmap = SXTextUtils.drawText(ui.toString(), font, offset);
            requestRedraw();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setFontFilePath(String fontFilePath, boolean isFromLink) {
        try {
            this.font = fontFilePath;
            this.ui.put("font_file", fontFilePath);
            // Renders with the new path right away; the font field was already changed above, so
            // later renders use it too.
            this.mBitmap = SXTextUtils.drawText(this.ui.toString(), fontFilePath, offset);

            //处理变量类型
            if (!isFromLink) {
                for (AssetUi assetUiModel : linkUiModels) {
                    TextUiModel textAssetModel = (TextUiModel) assetUiModel;
                    // Each link receives this model's current fontURL, asset_id and fontFamily as
                    // they stand at the moment of the call.
                    textAssetModel.setFontURL(fontURL, asset_id, fontFamily);
                    // TextAnimationModel links take the file path, other TextUiModel links take a
                    // Typeface built from the same file; both are passed true so they do not
                    // forward again.
                    if (assetUiModel instanceof TextAnimationModel) {
                        TextAnimationModel textAnimationModel = (TextAnimationModel) assetUiModel;
                        textAnimationModel.setFontFilePath(fontFilePath, true);
                    } else if (assetUiModel instanceof TextUiModel) {
                        TextUiModel textUiModel = (TextUiModel) assetUiModel;
                        textUiModel.setTypeface(Typeface.createFromFile(fontFilePath), true);
                    }
                }
            }
            requestRedraw();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setDefaultFont(String defaultFont, String defaultFontURL, String assetID, String defaultFontFamily) {
        // Only stores the values for recoverDefaultFont; nothing is rendered here.
        this.defaultFont = defaultFont;
        this.defaultFontURL = defaultFontURL;
        this.defaultAssetID = assetID;
        this.defaultFontFamily = defaultFontFamily;
    }

    @Override
    public void recoverDefaultFont() {
        // isFromLink is true, so restoring the default font leaves linked assets untouched.
        setFontFilePath(defaultFont, true);
        // Restores the URL, asset id and family after the file path, so these fields match the
        // restored font.
        setFontURL(defaultFontURL, defaultAssetID, defaultFontFamily);
    }

    @Override
    public void recoverDefaultStyle() {
        // Each setter renders on its own, so a restore renders three times.
        setStrokeColor(defaultStrokeColor);
        setTextColor(defaultTextColor);
        setStrokeWidth(defaultStrokeWidth);
    }

    public void recoverDefaultTextColor() {
        setTextColor(defaultTextColor);
    }

    public void recoverDefaultStrokeColor() {
        setStrokeColor(defaultStrokeColor);
    }

    @Override
    public int getDefaultTextSize() {
        return defaultTextSize;
    }


    @Override
    public JSONObject getServerJSONObj(String resPath,
                                       TemplateDetail materialList,
                                       String dirId) throws JSONException {
        JSONObject asset = new JSONObject();
        asset.put("text", this.text);
        //保存成草稿的时候记录assertID
        asset.put("font_file", asset_id);
        asset.put("font_family", fontFamily);
        asset.put("fill", this.textColor);
        asset.put("size", this.textSize);
        asset.put("adapt", true);
        asset.put("stroke", this.strokeColor);
        asset.put("stroke_width", this.strokeWidth);
        asset.put("stroke_over_fill", false);
        JSONObject replaceItem = new JSONObject();
        replaceItem.put("type", ui.getInt("type"));
        replaceItem.put("attr", asset);
        return replaceItem;
    }

    @Override
    public List<JSONObject> getServerJSONObjForClipTemplate(TemplateDetail materialList, String dirId) throws Exception {
        JSONObject asset = new JSONObject();
        asset.put("text", text);
        // A fresh random id is made on every call. It is used only when asset_id is set, and then
        // font_file points to the second list entry that carries the same link_id.
        String fontLinkId = "link_" + UUID.randomUUID().toString().replace("-", "");
        if (!TextUtils.isEmpty(asset_id)) {
            asset.put("font_file", fontLinkId);
        }
        asset.put("font_family", fontFamily);
        asset.put("fill", textColor);
        asset.put("size", textSize);
        asset.put("adapt", true);
        asset.put("stroke", strokeColor);
        asset.put("enable", enable);
        asset.put("stroke_width", strokeWidth);
        asset.put("stroke_over_fill", false);

        JSONObject replaceItem = new JSONObject();
        replaceItem.put("type", ui.getInt("type"));
        replaceItem.put("attr", asset);

        List<JSONObject> list = new ArrayList<>();
        list.add(replaceItem);
        // Without an asset id the list holds only the replace item; with one it holds two entries,
        // the replace item and the font asset reference.
        if (!TextUtils.isEmpty(asset_id)) {
            JSONObject assetObj = new JSONObject();
            assetObj.put("link_id", fontLinkId);
            assetObj.put("hold", true);
            assetObj.put("id", asset_id);
            list.add(assetObj);
        }

        return list;
    }

    @Override
    public JSONObject getJSONObj(String resPath, boolean isLast) throws JSONException {
        JSONObject asset = new JSONObject();
        // A disabled asset exports empty text, while recoverJson below keeps the real text so it
        // can be brought back later.
        if (enable) {
            asset.put("text", this.text);
        } else {
            asset.put("text", "");
        }
        asset.put("font_file", this.font);
        asset.put("fill", this.textColor);
        asset.put("stroke", this.strokeColor);
        asset.put("stroke_width", this.strokeWidth);
        asset.put("stroke_over_fill", false);
        asset.put("size", this.textSize);

        // Snapshot of everything recoverFromReplaceJson reads back, with enable stored as the
        // string "true" or "false".
        RecoverJson recoverJson = new RecoverJson();
        recoverJson.text = text;
        recoverJson.font = font;
        recoverJson.enable = enable + "";
        recoverJson.defaultFont = defaultFont;
        recoverJson.defaultFontURL = defaultFontURL;
        recoverJson.fill = textColor;
        recoverJson.strokeColor = strokeColor;
        recoverJson.strokeWidth = strokeWidth;
        recoverJson.size = textSize;
        recoverJson.assetId = asset_id;
        recoverJson.fontFamily = fontFamily;
        recoverJson.defaultFamily = defaultFontFamily;

        JSONObject replaceItem = new JSONObject();
        replaceItem.put("type", ui.getInt("type"));
        replaceItem.put("attr", asset);
        replaceItem.put("recoverJson", recoverJson.toJson());
        return replaceItem;
    }

    @Override
    public void recoverFromDraft(AssetDraft assetDraft, List<VEAsset> veAssets) throws IOException {
        if (assetDraft != null && assetDraft.attr != null) {
            if (!TextUtils.isEmpty(assetDraft.attr.font_file)) {
                // In a draft, font_file holds the font asset id rather than a path.
                asset_id = assetDraft.attr.font_file;
                String fontJsonURL = null;
                // When several VEAssets share the id, the last match wins.
                for (int i = 0; i < veAssets.size(); i++) {
                    if (assetDraft.attr.font_file.equals(veAssets.get(i).id)) {
                        fontJsonURL = veAssets.get(i).url;
                    }
                }
                String value = OkHttpPool.urlChange(fontJsonURL);
                Pattern pat = Patterns.WEB_URL;
                Matcher mat = pat.matcher(value);
                // Only a value that matches the web URL pattern changes the font. The file is
                // cached under the external cache directory by its URL-derived name and downloaded
                // only if it is not there yet.
                if (mat.matches()) {
                    File file = new File(App.getInstance().getExternalCacheDir().getPath(),
                            OkHttpPool.getNameFromUrl(value));
                    if (!file.exists()) {
                        OkHttpPool.download(value, App.getInstance().getExternalCacheDir().getPath(), "");
                    }
                    font = file.getPath();
                }
            }
            if (!TextUtils.isEmpty(assetDraft.attr.text)) {
                text = assetDraft.attr.text;
            }
            if (!TextUtils.isEmpty(assetDraft.attr.font_family)) {
                fontFamily = assetDraft.attr.font_family;
            }
            if (!TextUtils.isEmpty(assetDraft.attr.fill)) {
                textColor = assetDraft.attr.fill;
            }
            if (!TextUtils.isEmpty(assetDraft.attr.stroke)) {
                strokeColor = assetDraft.attr.stroke;
            }
            // A zero width or size counts as absent, so the current values stay.
            if (assetDraft.attr.stroke_width != 0) {
                strokeWidth = assetDraft.attr.stroke_width;
            }
            if (assetDraft.attr.size != 0) {
                textSize = assetDraft.attr.size;
            }
            try {
                ui.put("default", text);
                ui.put("width", strokeWidth);
                ui.put("fill", textColor);
                ui.put("stroke", strokeColor);
                ui.put("size", textSize);
                // adapt comes from the draft here, while setText and setTextSize always set it to
                // true.
                ui.put("adapt", assetDraft.attr.adapt);
                this.mBitmap = SXTextUtils.drawText(ui.toString(), font, offset);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void recoverFromReplaceJson(String recoverJsonStr) {
        // An empty or null string leaves all state unchanged.
        if (TextUtils.isEmpty(recoverJsonStr)) {
            return;
        }
        RecoverJson recoverJson = RecoverJson.fromJson(recoverJsonStr);
        text = recoverJson.text;
        font = recoverJson.font;
        defaultFont = recoverJson.defaultFont;
        defaultFontURL = recoverJson.defaultFontURL;
        textColor = recoverJson.fill;
        strokeColor = recoverJson.strokeColor;
        strokeWidth = recoverJson.strokeWidth;
        // A missing enable value counts as enabled.
        if (TextUtils.isEmpty(recoverJson.enable)) {
            enable = true;
        } else {
            enable = Boolean.parseBoolean(recoverJson.enable);
        }

        // As with drafts, a zero size keeps the current size.
        if (recoverJson.size != 0) {
            textSize = recoverJson.size;
        }
        if (!TextUtils.isEmpty(recoverJson.assetId)) {
            asset_id = recoverJson.assetId;
        }
        if (!TextUtils.isEmpty(recoverJson.fontFamily)) {
            fontFamily = recoverJson.fontFamily;
        }
        // "adapt" is not written here, so whatever value ui already holds is used by this render.
        try {
            ui.put("default", text);
            ui.put("width", strokeWidth);
            ui.put("fill", textColor);
            ui.put("stroke", strokeColor);
            ui.put("size", textSize);
            this.mBitmap = SXTextUtils.drawText(ui.toString(), font, offset);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setTextSize(int size) {
        // Unlike setText, no minimum size is checked here; any int is stored and rendered.
        this.textSize = size;
        try {
            this.ui.put("size", this.textSize);
            this.ui.put("adapt", true);
            this.mBitmap = SXTextUtils.drawText(this.ui.toString(), this.font, offset);
            requestRedraw();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates only the field and ui, with no render and no redraw. mBitmap keeps showing the old
     * size until some other setter renders again.
     */
    public void setTextSize1(int size) {
        this.textSize = size;
        try {
            this.ui.put("size", this.textSize);
            this.ui.put("adapt", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setStrokeColor(int color) {
        // Same alpha-dropping mask and #RRGGBB format as setTextColor.
        color = 0x00FFFFFF & color;
        this.strokeColor = String.format("#%06X", color);
        try {
            this.ui.put("stroke", strokeColor);
            this.mBitmap = SXTextUtils.drawText(this.ui.toString(), this.font, offset);
            requestRedraw();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void setStrokeWidth(final int width) {
        this.strokeWidth = width;
        try {
            // Written under "width", the same key the constructor reads as the stroke width.
            this.ui.put("width", width);
            this.mBitmap = SXTextUtils.drawText(this.ui.toString(), this.font, offset);
            requestRedraw();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
