package com.pelreno.app.standardtemplate.model;

import android.graphics.Typeface;

public interface TextAsset {

    String getFont();

    String getText();

    /**
     * isFromLink is true when the call is forwarded from a linked asset; implementations then skip
     * passing it on to their own links.
     */
    void setText(String text, boolean isFromLink);

    void setTypeface(Typeface typeface, boolean isFromLink);

    void setFontURL(String fontURL, String assetId, String fontFamily);

    void setFontFilePath(String fontFilePath, boolean isFromLink);

    void setTextColor(int color);

    void setTextSize(int size);

    void setStrokeColor(int color);

    void setStrokeWidth(int width);

    void recoverDefaultFont();

    void recoverDefaultStyle();

    int getMax();

    float getTextSize();

    int getDefaultTextSize();
}
