/*
 * Holds a font family and style for a text UI model and writes just those two values to JSON under
 * "family" and "style"; the ui reference is left out.
 */
package com.pelreno.app.standardtemplate.model;

import org.json.JSONException;
import org.json.JSONObject;

public class DesignFontModel {
    public String family; //字体
    public String style; //样式 粗体、斜体
    public TextUiModel ui;

    public JSONObject toJson() throws JSONException {
        JSONObject json =new JSONObject();
        json.put("family",family);
        json.put("style",style);
        return json;
    }

    public DesignFontModel(TextUiModel ui,String family, String style) {
        this.ui = ui;
        this.family = family;
        this.style = style;
    }
}
