/*
 * Inflates a title label and one button, and implements GroupEditLayoutDelegate by forwarding the
 * title text, the enabled state, hiding and the click listener to those two views.
 */
package com.pelreno.app.standardtemplate.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelreno.app.R;

public class ChildGroupEditLayout extends FrameLayout implements GroupEditLayoutDelegate {

    private TextView tv_zuhe1_btn,tv_zuhe1;


    public ChildGroupEditLayout(@NonNull Context context) {
        this(context, null);
    }

    public ChildGroupEditLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChildGroupEditLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.layout_child_group_edit,this,true);

        tv_zuhe1_btn = findViewById(R.id.tv_zuhe1_btn);
        tv_zuhe1 = findViewById(R.id.tv_zuhe1);

    }

    @Override
    public void setTitle(String title) {
        tv_zuhe1.setText(title);
    }

    @Override
    public void enableButton(boolean isEnable) {
        // Background and enabled flag change together, so the filled look goes with a clickable
        // button and the outline look with a disabled one.
        tv_zuhe1_btn.setBackgroundResource(isEnable?R.drawable.bg_purple_corner_2:R.drawable.bg_purple_outline);
        tv_zuhe1_btn.setEnabled(isEnable);
    }

    @Override
    public void hideButton() {
        // GONE also removes the button from layout, and nothing in this class makes it visible
        // again.
        tv_zuhe1_btn.setVisibility(GONE);
    }


    @Override
    public void setButtonListener(OnClickListener listener) {
        tv_zuhe1_btn.setOnClickListener(listener);
    }
}
