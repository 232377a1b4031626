/*
 * A compound loading indicator that inflates a layout with a title, a content line and a spinning
 * image. XML attributes can set the two texts, and the setters change them later. showLoadingView
 * switches visibility and starts the spin.
 */
package com.pelreno.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelreno.app.R;

public class ViewLoadingAnimation extends FrameLayout {
    private TextView tvTitle;
    private TextView tvContent;

    public ViewLoadingAnimation(Context context) {
        this(context, null);
    }

    public ViewLoadingAnimation(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewLoadingAnimation(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.view_loading_animation, this, true);
        tvTitle = findViewById(R.id.tv_title);
        tvContent = findViewById(R.id.tv_content);

        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ViewLoadingAnimation);
            // Without attrs, the layout's own text stays.
            tvTitle.setText(typedArray.getString(R.styleable.ViewLoadingAnimation_text_title));
            tvContent.setText(typedArray.getString(R.styleable.ViewLoadingAnimation_dialog_content));
            typedArray.recycle();
        }
    }

    public void setTitle(String title) {
        tvTitle.setText(title);
    }

    public void setContent(String content) {
        tvContent.setText(content);
    }

    public void showLoadingView(boolean isShow) {
        // The rotation starts only when the view goes from GONE to shown. Calling it again while
        // visible does not restart the spin. A view that starts out INVISIBLE is shown without the
        // animation being started.
        if (isShow && getVisibility() == GONE) {
            Animation rotateAnim = AnimationUtils.loadAnimation(getContext(),
                    R.anim.progress_anim);
            LinearInterpolator linearInterpolator = new LinearInterpolator();
            // A linear interpolator keeps the spin at a steady speed, with no easing at each loop.
            rotateAnim.setInterpolator(linearInterpolator);
            findViewById(R.id.iv_loading).startAnimation(rotateAnim);
        }
        setVisibility(isShow
                ? VISIBLE
                : GONE);
    }

}
