/*
 * Inflates an input field with a companion label and exposes both views, so callers read the
 * entered value or change the label directly. The layout keeps no state of its own and attaches no
 * listeners.
 */
package com.pelreno.app.standardtemplate.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelreno.app.R;

public class EditTextLayout extends FrameLayout {

    private EditText editText;
    private TextView textView;

    public EditTextLayout(@NonNull Context context) {
        this(context, null);
    }

    public EditTextLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EditTextLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.layout_edit_text, this, true);

        // Both fields come from the inflated layout by id, and the getters return them as found.
        editText = findViewById(R.id.et);
        textView = findViewById(R.id.tv);

    }

    /**
     * 如果要获取数值
     */
    public EditText getEditText() {
        return editText;
    }

    /**
     * 如果要修改 hint
     */
    public TextView getTextView() {
        return textView;
    }
}
