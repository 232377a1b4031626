package com.pelreno.app.standardtemplate.model;

import android.graphics.Bitmap;

import com.pelreno.app.standardtemplate.util.Size;
import com.pelreno.app.standardtemplate.widget.AssetDelegate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ui 版本 1 的媒体资产。ui 的区域、时长等字段与版本 2 相同，只是不带 ui_group。
 */
public class MediaUiModel1 extends MediaUiModel2 {

    public MediaUiModel1(String templatePath, JSONObject ui, Bitmap bitmap, AssetDelegate delegate, Size size, AssetModel am) throws JSONException {
        super(templatePath, ui, bitmap, delegate, size, am);
    }
}
