/*
 * An overlay shown when the network drops. show(true) makes it visible and starts the progress
 * image's rotation animation, loaded from a resource and run at constant speed. show(false), the
 * close icon or a tap on the root view hides it, and the caller supplies the retry action through
 * setRetryListener.
 */
package com.pelreno.app.standardtemplate.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelreno.app.R;

public class NetworkDisconnectView extends FrameLayout {

    public NetworkDisconnectView(Context context) {
        this(context, null);
    }

    public NetworkDisconnectView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private TextView tvRetry;
    private ImageView ivClose;
    private ImageView ivProgress;

    public NetworkDisconnectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.view_net_work_disconnect, this, true);
        ivClose = findViewById(R.id.iv_close);
        tvRetry = findViewById(R.id.tv_retry);
        ivProgress = findViewById(R.id.progress_iv);
        ivClose.setOnClickListener(v -> {
            show(false);
        });
        // Tapping anywhere on the root hides the view the same way show(false) does.
        findViewById(R.id.root).setOnClickListener(v -> {
            setVisibility(GONE);
        });
    }

    public void show(boolean show) {
        setVisibility(show ? VISIBLE : GONE);
        if (show) {
            // The animation is loaded again on every show(true), so repeated calls restart the
            // spin from the beginning.
            Animation operatingAnim = AnimationUtils.loadAnimation(getContext(), R.anim.progress_anim);
            LinearInterpolator lin = new LinearInterpolator();
            operatingAnim.setInterpolator(lin);
            findViewById(R.id.progress_iv).startAnimation(operatingAnim);
        }
    }

    public void setRetryListener(View.OnClickListener onClickListener) {
        tvRetry.setOnClickListener(onClickListener);
    }

}
