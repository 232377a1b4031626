/*
 * Extends the Canvas text layer with the bitmap passed to the constructor and a copy of the text
 * box, for subclasses that render text into a bitmap. The parent constructor skips loading the
 * default font for these instances.
 */
package com.pelreno.app.standardtemplate.model;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.pelreno.app.standardtemplate.util.Size;
import com.pelreno.app.standardtemplate.widget.AssetDelegate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class of ui version 2 text assets: the text is drawn into the bitmap mBitmap (subclasses draw with the
 * SDK). mEditSize is set only when ui has a rect (the editable area).
 */
public abstract class TextUiModel2 extends TextUiModel {

    protected RectF mEditSize;
    protected Bitmap mBitmap;

    public TextUiModel2(String templatePath, JSONObject asset, Bitmap bitmap, AssetDelegate delegate, Size size, AssetModel assetModel, TemplateModel templateModel) throws JSONException {
        super(templatePath, asset, bitmap, delegate, size, assetModel, templateModel);
        mBitmap = bitmap;
        if (asset.getJSONObject("ui").has("rect")) {
            // Copied from mRect, so mEditSize is (0, 0, w, h) without the x, y offset; it stays
            // null when ui has no rect key.
            mEditSize = new RectF(mRect);
        }
    }
}
