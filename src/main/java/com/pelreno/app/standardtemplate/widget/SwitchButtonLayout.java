/*
 * Inflates layout_switch_button into this frame and hands out the SwitchButton it contains; the
 * layout defines the widget's look, and this class holds no state of its own.
 */
package com.pelreno.app.standardtemplate.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelreno.app.R;

public class SwitchButtonLayout extends FrameLayout {
    public SwitchButtonLayout(@NonNull Context context) {
        this(context, null);
    }

    public SwitchButtonLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwitchButtonLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.layout_switch_button, this, true);
    }

    public SwitchButton getSwitchButton() {
        // Looked up on every call rather than cached; returns null if the layout has no view with
        // id sb.
        return findViewById(R.id.sb);
    }
}
