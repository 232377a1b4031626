package com.pelreno.app.standardtemplate.widget;

import android.view.View;

/**
 * Group edit bar: a title and one action button.
 */
public interface GroupEditLayoutDelegate {
    void setTitle(String title);

    void enableButton(boolean isEnable);

    void hideButton();

    void setButtonListener(View.OnClickListener listener);
}
