/*
 * Inflates a loading panel into this frame, optionally fills its message and close icon from XML
 * attributes, and lets callers toggle it in place. show() makes the view visible and starts a
 * linear rotation on the spinner image on every call, while hide() only sets the view to GONE.
 */
package com.pelreno.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelreno.app.R;

public class LoadingDialog extends FrameLayout {
    private TextView tvContent;

    public LoadingDialog(@NonNull Context context) {
        this(context, null);
    }

    public LoadingDialog(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadingDialog(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // attachToRoot is true, so the layout's views become children of this frame and the
        // findViewById calls below can reach them.
        LayoutInflater.from(context).inflate(R.layout.view_loading_dialog, this, true);
        tvContent = findViewById(R.id.tv_content);
        // Without XML attributes, the message text and the close icon keep whatever the layout
        // file gives them.
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.LoadingDialog);
            tvContent.setText(typedArray.getString(R.styleable.LoadingDialog_dialog_content));
            // The close icon is hidden as INVISIBLE rather than GONE, so it still takes its space
            // in the layout, and it is hidden when the attribute is absent.
            findViewById(R.id.iv_close_downloading).setVisibility(typedArray.getBoolean(R.styleable.LoadingDialog_show_close, false) ? View.VISIBLE : View.INVISIBLE);
            typedArray.recycle();
        }
    }


    public void show() {
        setVisibility(View.VISIBLE);
        // A fresh Animation is loaded on each show(), and the linear interpolator keeps the
        // rotation speed even through every cycle.
        Animation rotateAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.progress_anim);
        LinearInterpolator lin = new LinearInterpolator();
        rotateAnimation.setInterpolator(lin);
        findViewById(R.id.iv_downloading).startAnimation(rotateAnimation);
    }

    public void hide() {
        setVisibility(View.GONE);
    }
}
