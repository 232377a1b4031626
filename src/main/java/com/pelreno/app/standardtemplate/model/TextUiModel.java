/*
 * Holds one editable text layer of a template. The constructor reads the asset's ui JSON into
 * text, colour, stroke and size fields and places the text box with a matrix. drawText renders the
 * text through that same matrix onto the group canvas. The gesture methods (scroll, scale, rotate)
 * only post-multiply mMatrix and request a redraw, and isPointInside inverts that matrix for hit
 * tests, so the box and its drawing stay in step. Text and font edits are pushed to the layers in
 * linkUiModels with isFromLink true, which stops them from echoing back. Export goes through
 * getJSONObj (a local render plus a recoverJson snapshot) or getServerJSONObj, and
 * recoverFromReplaceJson reads that snapshot back.
 */
package com.pelreno.app.standardtemplate.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.pelreno.app.standardtemplate.model.newdraft.AssetDraft;
import com.pelreno.app.standardtemplate.model.newdraft.VEAsset;
import com.pelreno.app.standardtemplate.util.Size;
import com.pelreno.app.standardtemplate.widget.AssetDelegate;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Text asset of ui version 1, drawn with Canvas. ui fields: default text, fill/stroke colours (#RRGGBB),
 * width stroke width, size font size, max maximum characters (0 no limit), font_family/font_style design font,
 * rect = [x, y, w, h] the text box's position in the group (by default from (0,0), the size of the asset).
 * Colours are given out as decimal int strings.
 */
public class TextUiModel extends AssetUi implements TextAsset {

    /**
     * Built from the ui font_family and font_style strings, with this layer passed in as its
     * owner.
     */
    public DesignFontModel designFont;
    // Text box (local coordinates); mMatrix places it in group coordinates
    protected final RectF mRect;
    /**
     * Holds all placement: it starts as the translation from rect and then collects every scroll,
     * scale and rotate. It is also saved as nine floats in recoverJson.
     */
    protected Matrix mMatrix = new Matrix();
    protected Paint mRectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * These font fields are only stored, passed to links and exported; the typeface actually drawn
     * comes from font via setFontFilePath.
     */
    protected String fontURL, asset_id, fontFamily;
    /**
     * Kept for recoverDefaultFont; these are set only through setDefaultFont or
     * recoverFromReplaceJson.
     */
    protected String defaultFont, defaultFontURL, defaultAssetID, defaultFontFamily;
    private final JSONObject mUi;
    private String text, font;
    /**
     * textColor and strokeColor are full ARGB ints; a strokeWidth of 0 means no outline pass is
     * drawn.
     */
    private int textColor, strokeColor, strokeWidth, textSize;

    public TextUiModel(String templatePath, JSONObject asset, Bitmap bitmap, AssetDelegate delegate, Size size, AssetModel assetModel, TemplateModel templateModel) throws JSONException {
        super(templatePath, asset.getJSONObject("ui"), delegate, size);
        mUi = asset.getJSONObject("ui");
        // rect is [x, y, w, h]. The box stays at the local origin with size w by h, and x, y go
        // into the matrix, so [50, 80, 300, 100] gives mRect (0, 0, 300, 100) translated by (50,
        // 80). With fewer than four entries the box is the full asset size.
        JSONArray rect = mUi.optJSONArray("rect");
        if (rect != null && rect.length() >= 4) {
            mRect = new RectF(0, 0, (float) rect.getDouble(2), (float) rect.getDouble(3));
            mMatrix.setTranslate((float) rect.getDouble(0), (float) rect.getDouble(1));
        } else {
            mRect = new RectF(0, 0, size.getWidth(), size.getHeight());
        }
        designFont = new DesignFontModel(this, mUi.optString("font_family"), mUi.optString("font_style"));
        // Selection frame paint: a 4 px dashed line, 12 on and 8 off.
        mRectPaint.setStyle(Paint.Style.STROKE);
        mRectPaint.setStrokeWidth(4);
        mRectPaint.setColor(Color.parseColor("#FA416D"));
        mRectPaint.setPathEffect(new DashPathEffect(new float[]{12, 8}, 0));
        text = mUi.optString("default");
        // Color.parseColor throws IllegalArgumentException for a malformed colour string, which
        // aborts construction.
        textColor = Color.parseColor(mUi.optString("fill", "#000000"));
        strokeColor = Color.parseColor(mUi.optString("stroke", "#000000"));
        strokeWidth = mUi.optInt("width", 0);
        textSize = mUi.optInt("size", 0);
        // Version 2 subclasses skip the default font. Without a delegate, font stays null and the
        // paint keeps its default typeface.
        if (delegate != null && !(this instanceof TextUiModel2)) {
            setFontFilePath(delegate.getDefaultFontFile(), true);
        }
    }

    /**
     * Returns the axis-aligned bounds of the transformed box in group coordinates, so after a
     * rotation it is larger than the box itself. Working on a copy leaves mRect unchanged.
     */
    public RectF getRect() {
        RectF rectF = new RectF(mRect);
        mMatrix.mapRect(rectF);
        return rectF;
    }

    @Override
    public String getFont() {
        return font;
    }

    @Override
    public String getText() {
        return text;
    }

    /**
     * Returns the decimal string of the signed ARGB int, so opaque black is "-16777216";
     * recoverFromReplaceJson parses this form back.
     */
    public String getTextColor() {
        return String.valueOf(textColor);
    }

    public String getStrokeColor() {
        return String.valueOf(strokeColor);
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    @Override
    public float getTextSize() {
        return textSize;
    }

    @Override
    public int getDefaultTextSize() {
        // Read from ui on every call, so it keeps the template value after setTextSize.
        return mUi.optInt("size", 0);
    }

    @Override
    public int getMax() {
        // 0 means no character limit.
        return mUi.optInt("max", 0);
    }

    /**
     * Only setText calls this, so only text edits reach onChangedListener; the style setters just
     * redraw.
     */
    private void changed() {
        requestRedraw();
        if (onChangedListener != null) {
            onChangedListener.notifyChanged();
        }
    }

    @Override
    public void setText(String text, boolean isFromLink) {
        // A null text is ignored and the old text is kept.
        if (text == null) {
            return;
        }
        this.text = text;
        if (!isFromLink) {
            // Only the original call fans out. Links receive isFromLink true, so they don't fan
            // out again and the update cannot loop between linked layers.
            for (AssetUi link : linkUiModels) {
                ((TextUiModel) link).setText(text, true);
            }
        }
        changed();
    }

    @Override
    public void setTypeface(Typeface typeface, boolean isFromLink) {
        // Links get the same Typeface object rather than loading the file again.
        mTextPaint.setTypeface(typeface);
        if (!isFromLink) {
            for (AssetUi link : linkUiModels) {
                ((TextUiModel) link).setTypeface(typeface, true);
            }
        }
        requestRedraw();
    }

    @Override
    public void setFontURL(String fontURL, String assetId, String fontFamily) {
        this.fontURL = fontURL;
        this.asset_id = assetId;
        this.fontFamily = fontFamily;
    }

    public void setDefaultFont(String defaultFont, String defaultFontURL, String assetID, String defaultFontFamily) {
        this.defaultFont = defaultFont;
        this.defaultFontURL = defaultFontURL;
        this.defaultAssetID = assetID;
        this.defaultFontFamily = defaultFontFamily;
    }

    @Override
    public void setFontFilePath(String fontFilePath, boolean isFromLink) {
        font = fontFilePath;
        // A null or missing file falls back to Typeface.DEFAULT, while font still records the
        // given path, so exports keep that path.
        Typeface typeface = fontFilePath != null && new File(fontFilePath).exists() ? Typeface.createFromFile(fontFilePath) : Typeface.DEFAULT;
        // Passing true keeps setTypeface from pushing this typeface to links; the loop below sends
        // them the path instead.
        setTypeface(typeface, true);
        if (!isFromLink) {
            // Each link first takes this layer's font URL, asset id and family, then loads the
            // file itself.
            for (AssetUi link : linkUiModels) {
                ((TextUiModel) link).setFontURL(fontURL, asset_id, fontFamily);
                ((TextUiModel) link).setFontFilePath(fontFilePath, true);
            }
        }
    }

    @Override
    public void setTextColor(int color) {
        textColor = color;
        requestRedraw();
    }

    @Override
    public void setTextSize(int size) {
        textSize = size;
        requestRedraw();
    }

    @Override
    public void setStrokeColor(int color) {
        strokeColor = color;
        requestRedraw();
    }

    @Override
    public void setStrokeWidth(int width) {
        strokeWidth = width;
        requestRedraw();
    }

    @Override
    public void recoverDefaultFont() {
        // isFromLink true restores only this layer, not its links. The URL fields are reset after
        // the typeface.
        setFontFilePath(defaultFont, true);
        setFontURL(defaultFontURL, defaultAssetID, defaultFontFamily);
    }

    @Override
    public void recoverDefaultStyle() {
        // Colours and stroke width come back from ui; text and text size are left as they are.
        setTextColor(Color.parseColor(mUi.optString("fill", "#000000")));
        setStrokeColor(Color.parseColor(mUi.optString("stroke", "#000000")));
        setStrokeWidth(mUi.optInt("width", 0));
    }

    @Override
    public boolean isPointInside(PointF pt, Matrix preMat) {
        // Combines the box placement with the caller's preMat applied after it, then inverts the
        // result so the touch point maps back into the untransformed box. This is exact for
        // rotated or scaled boxes, unlike getRect's bounds.
        Matrix inverse = new Matrix(mMatrix);
        if (preMat != null) {
            inverse.postConcat(preMat);
        }
        inverse.invert(inverse);
        float[] p = {pt.x, pt.y};
        inverse.mapPoints(p);
        return mRect.contains(p[0], p[1]);
    }

    @Override
    public void singleTap(GroupModel model) {
        model.setActiveLayer(this);
        if (mDelegate != null) {
            mDelegate.editText(this);
        }
    }

    @Override
    public void doubleClick(GroupModel model) {
        singleTap(model);
    }

    @Override
    public void scroll(float dx, float dy) {
        // The negation moves the box against the scroll distance. Post-multiplying applies the
        // shift in group coordinates, after any earlier scale or rotation.
        mMatrix.postTranslate(-dx, -dy);
        requestRedraw();
    }

    @Override
    public void scale(float sx, float sy, float px, float py) {
        // The pivot px, py is in group coordinates because the scale is post-applied.
        mMatrix.postScale(sx, sy, px, py);
        requestRedraw();
    }

    @Override
    public void rotate(float degrees, float px, float py) {
        mMatrix.postRotate(degrees, px, py);
        requestRedraw();
    }

    @Override
    public void draw(Canvas canvas, int time) {
        // A disabled layer is not drawn, but isPointInside still hits it and exports still include
        // it.
        if (enable) {
            drawText(canvas);
        }
    }

    /**
     * Multi-line text centred in the text box; the stroke is drawn first, then the fill.
     */
    protected void drawText(Canvas canvas) {
        // save and restore confine the matrix to this layer, so later drawing on the canvas is
        // unaffected.
        canvas.save();
        canvas.concat(mMatrix);
        mTextPaint.setTextSize(textSize);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        String[] lines = text.split("\n");
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        float lineHeight = fm.descent - fm.ascent;
        // Places the first baseline so the block of lines is centred vertically. With a box centre
        // of 100, two lines, ascent -37 and descent 10 (line height 47), y = 100 - 47 - (-37) =
        // 90, and the second baseline is 137.
        float y = mRect.centerY() - lineHeight * lines.length / 2f - fm.ascent;
        for (String line : lines) {
            // The stroke is drawn under the fill, so a wide outline shows only outside the glyphs.
            if (strokeWidth > 0) {
                mTextPaint.setStyle(Paint.Style.STROKE);
                mTextPaint.setStrokeWidth(strokeWidth);
                mTextPaint.setColor(strokeColor);
                canvas.drawText(line, mRect.centerX(), y, mTextPaint);
            }
            // Style and colour are reset on every line because the stroke pass changed them on the
            // shared paint.
            mTextPaint.setStyle(Paint.Style.FILL);
            mTextPaint.setColor(textColor);
            canvas.drawText(line, mRect.centerX(), y, mTextPaint);
            y += lineHeight;
        }
        canvas.restore();
    }

    /**
     * Transforms the box as a path, so a rotated box gets a rotated outline rather than
     * axis-aligned bounds.
     */
    private Path framePath() {
        Path path = new Path();
        path.addRect(mRect, Path.Direction.CCW);
        path.transform(mMatrix);
        return path;
    }

    @Override
    public void drawRect(Canvas canvas) {
        canvas.drawPath(framePath(), mRectPaint);
    }

    @Override
    public void drawAnim(Canvas canvas, Paint paint) {
        // Uses the caller's paint, unlike drawRect, which uses the dashed mRectPaint.
        canvas.drawPath(framePath(), paint);
    }

    @Override
    public String getSnapPath(String targetPath) {
        return null;
    }

    private JSONObject attr() throws JSONException {
        JSONObject attr = new JSONObject();
        // Masking with 0xFFFFFF drops alpha, so the ARGB colour 0xFFFF0000 becomes "#FF0000"; %06X
        // keeps leading zeros.
        attr.put("fill", String.format("#%06X", 0xFFFFFF & textColor));
        attr.put("stroke", String.format("#%06X", 0xFFFFFF & strokeColor));
        attr.put("stroke_width", strokeWidth);
        attr.put("size", textSize);
        attr.put("adapt", true);
        attr.put("stroke_over_fill", false);
        return attr;
    }

    @Override
    public JSONObject getJSONObj(String resPath, boolean isLast) throws JSONException {
        JSONObject attr = attr();
        // A disabled layer exports empty text for the render, while recoverJson below keeps the
        // real text and the enable flag.
        attr.put("text", enable ? text : "");
        attr.put("font_file", font);
        RecoverJson recoverJson = new RecoverJson();
        recoverJson.text = text;
        recoverJson.font = font;
        recoverJson.enable = enable + "";
        recoverJson.defaultFont = defaultFont;
        recoverJson.defaultFontURL = defaultFontURL;
        recoverJson.fill = String.valueOf(textColor);
        recoverJson.strokeColor = String.valueOf(strokeColor);
        recoverJson.strokeWidth = strokeWidth;
        recoverJson.size = textSize;
        recoverJson.assetId = asset_id;
        recoverJson.fontFamily = fontFamily;
        recoverJson.defaultFamily = defaultFontFamily;
        // The full 3x3 matrix is saved, so recoverFromReplaceJson restores position, scale and
        // rotation in one step.
        recoverJson.mMatrix = new float[9];
        mMatrix.getValues(recoverJson.mMatrix);
        JSONObject obj = new JSONObject();
        obj.put("type", ui.getInt("type"));
        obj.put("attr", attr);
        obj.put("recoverJson", recoverJson.toJson());
        return obj;
    }

    @Override
    public JSONObject getServerJSONObj(String resPath, TemplateDetail materialList, String dirId) throws Exception {
        JSONObject attr = attr();
        attr.put("text", text);
        // The server form sends the font asset id as font_file instead of the local font path, and
        // adds the family.
        attr.put("font_file", asset_id);
        attr.put("font_family", fontFamily);
        JSONObject obj = new JSONObject();
        obj.put("type", ui.getInt("type"));
        obj.put("attr", attr);
        return obj;
    }

    @Override
    public List<JSONObject> getServerJSONObjForClipTemplate(TemplateDetail materialList, String dirId) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        JSONObject obj = getServerJSONObj(null, materialList, dirId);
        // Clip templates also carry the enable flag inside attr.
        obj.getJSONObject("attr").put("enable", enable);
        list.add(obj);
        return list;
    }

    @Override
    public void recoverFromReplaceJson(String recoverJsonStr) {
        if (TextUtils.isEmpty(recoverJsonStr)) {
            return;
        }
        RecoverJson json = RecoverJson.fromJson(recoverJsonStr);
        // Missing fields keep their current values, except strokeWidth and the default-font
        // fields, which are always overwritten.
        text = json.text != null ? json.text : text;
        // An empty enable string counts as enabled; any other value that is not "true" (ignoring
        // case) disables the layer.
        enable = TextUtils.isEmpty(json.enable) || Boolean.parseBoolean(json.enable);
        defaultFont = json.defaultFont;
        defaultFontURL = json.defaultFontURL;
        defaultFontFamily = json.defaultFamily;
        // Colours come back from the decimal int strings written by getJSONObj, not from #RRGGBB.
        if (!TextUtils.isEmpty(json.fill)) textColor = Integer.parseInt(json.fill);
        if (!TextUtils.isEmpty(json.strokeColor)) strokeColor = Integer.parseInt(json.strokeColor);
        strokeWidth = (int) json.strokeWidth;
        if (json.size != 0) textSize = (int) json.size;
        if (!TextUtils.isEmpty(json.assetId)) asset_id = json.assetId;
        if (!TextUtils.isEmpty(json.fontFamily)) fontFamily = json.fontFamily;
        if (json.mMatrix != null) mMatrix.setValues(json.mMatrix);
        // Called last so the typeface is reloaded from the saved font. It redraws through
        // setTypeface but does not notify onChangedListener or the links.
        setFontFilePath(json.font, true);
    }

    @Override
    public void recoverFromDraft(AssetDraft assetDraft, List<VEAsset> veAssets) throws IOException {
        if (assetDraft == null || assetDraft.attr == null) {
            return;
        }
        // Only non-empty or non-zero draft values override, so a draft cannot set the stroke width
        // or size to 0. The font file is not touched here.
        if (!TextUtils.isEmpty(assetDraft.attr.text)) text = assetDraft.attr.text;
        if (!TextUtils.isEmpty(assetDraft.attr.font_family)) fontFamily = assetDraft.attr.font_family;
        if (!TextUtils.isEmpty(assetDraft.attr.fill)) textColor = Color.parseColor(assetDraft.attr.fill);
        if (!TextUtils.isEmpty(assetDraft.attr.stroke)) strokeColor = Color.parseColor(assetDraft.attr.stroke);
        if (assetDraft.attr.stroke_width != 0) strokeWidth = assetDraft.attr.stroke_width;
        if (assetDraft.attr.size != 0) textSize = (int) assetDraft.attr.size;
        requestRedraw();
    }
}
