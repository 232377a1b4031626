package com.pelreno.app.standardtemplate.model;

import android.graphics.Typeface;

public interface TextAsset {

    String getFont();

    String getText();

    /**
     * isFormLink is true when the call is forwarded from a linked asset; implementations then skip
     * passing it on to their own links.
     */
    void setText(String text, boolean isFormLink);

    void setTypeface(Typeface typeface, boolean isFormLink);

    void setFontURL(String fontURL, String assetId, String fontFamily);

    void setFontFilePath(String fontFilePath, boolean isFormLink);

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
