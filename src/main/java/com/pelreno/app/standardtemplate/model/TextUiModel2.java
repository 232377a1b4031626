package com.pelreno.app.standardtemplate.model;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.pelreno.app.standardtemplate.util.Size;
import com.pelreno.app.standardtemplate.widget.AssetDelegate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ui 版本 2 文字资产的基类：文字画成位图 mBitmap（子类用 SDK 绘制）。
 * 只有 ui 带 rect（可编辑区域）时才有 mEditSize。
 */
public abstract class TextUiModel2 extends TextUiModel {

    protected RectF mEditSize;
    protected Bitmap mBitmap;

    public TextUiModel2(String templatePath, JSONObject asset, Bitmap bitmap, AssetDelegate delegate, Size size, AssetModel assetModel, TemplateModel templateModel) throws JSONException {
        super(templatePath, asset, bitmap, delegate, size, assetModel, templateModel);
        mBitmap = bitmap;
        if (asset.getJSONObject("ui").has("rect")) {
            mEditSize = new RectF(mRect);
        }
    }
}
