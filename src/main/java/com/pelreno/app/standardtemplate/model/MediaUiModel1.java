/*
 * Media asset for templates of ui version 1; it adds nothing to MediaUiModel2 and passes every
 * constructor argument through unchanged, so both versions parse, draw and serialise the same way.
 */
package com.pelreno.app.standardtemplate.model;

import android.graphics.Bitmap;

import com.pelreno.app.standardtemplate.util.Size;
import com.pelreno.app.standardtemplate.widget.AssetDelegate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Media asset of ui version 1. Its ui fields (area, duration and so on) are those of version 2, without ui_group.
 */
public class MediaUiModel1 extends MediaUiModel2 {

    public MediaUiModel1(String templatePath, JSONObject ui, Bitmap bitmap, AssetDelegate delegate, Size size, AssetModel am) throws JSONException {
        super(templatePath, ui, bitmap, delegate, size, am);
    }
}
