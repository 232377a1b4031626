package com.pelreno.app.standardtemplate.widget;

import android.view.View;

/**
 * 分组编辑栏：标题加一个操作按钮。
 */
public interface GroupEditLayoutDelegate {
    void setTitle(String title);

    void enableButton(boolean isEnable);

    void hideButton();

    void setButtonListener(View.OnClickListener listener);
}
