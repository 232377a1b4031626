/*
 * Callbacks through which asset views report a picked or double-clicked media item, ask for text
 * editing and read the default font file.
 */
package com.pelreno.app.standardtemplate.widget;

import com.pelreno.app.standardtemplate.model.MediaUiModel;
import com.pelreno.app.standardtemplate.model.TextUiModel;

public interface AssetDelegate {
    void pickMedia(MediaUiModel mediaUiModel);

    void doubleClickPickMedia(MediaUiModel mediaUiModel);

    void editText(TextUiModel textCategoryUiModel);

    String getDefaultFontFile();
}
