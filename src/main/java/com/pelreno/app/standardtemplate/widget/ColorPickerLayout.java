/*
 * Color picker built from two linked gradient views, a preview swatch and a hex label. The bottom
 * view gets the top one as its brightness view. Each color the top view reports is shown in the
 * swatch and the label, cached for getColor and passed to the OnColorChanged listener.
 */
package com.pelreno.app.standardtemplate.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.pelreno.app.R;

public class ColorPickerLayout extends FrameLayout {


    private GradientView mTop, mBottom;
    private CardView colorView;
    private TextView tvColor;

    public ColorPickerLayout(@NonNull Context context) {
        this(context, null);
    }

    public ColorPickerLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private int color;

    public ColorPickerLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.layout_color_picker, this, true);

        mTop = findViewById(R.id.top);
        mBottom = findViewById(R.id.bottom);
        colorView = findViewById(R.id.view_color);
        tvColor = findViewById(R.id.tv_color);

        mBottom.setBrightnessGradientView(mTop);

        mTop.setOnColorChangedListener(new GradientView.OnColorChangedListener() {
            @Override
            public void onColorChanged(GradientView gradientView, int color) {
                colorView.setCardBackgroundColor(color);
                // For an opaque color such as 0xFF336699, toHexString gives "ff336699", and
                // substring(2) drops the alpha pair to leave "#336699".
                tvColor.setText("#" + Integer.toHexString(color).substring(2));
                ColorPickerLayout.this.color = color;
                if (null != mListener) {
                    mListener.onChanged(color);
                }
            }
        });
    }

    /**
     * Hands the color only to the bottom view; the swatch, label and cached value change when the
     * top view reports a color.
     */
    public void setColor(int color) {
        mBottom.setColor(color);
    }

    /**
     * Last color the top view reported, or 0 before any report.
     */
    public int getColor() {
        return color;
    }

    private OnColorChanged mListener;

    public void setListener(OnColorChanged listener) {
        mListener = listener;
    }

    public void setResetListener(OnClickListener listener) {
        findViewById(R.id.tv_reset).setOnClickListener(listener);
    }

    public interface OnColorChanged {
        void onChanged(int color);
    }

    /**
     * Packs channels given in the range 0 to 1 into an ARGB int, rounding each to 0–255. argb(1,
     * 0.5f, 0, 0) gives 0xFF800000, since 0.5*255+0.5 = 128.
     */
    public static int argb(float alpha, float red, float green, float blue) {
        return (int) (alpha * 255.0f + 0.5f) << 24 |
                (int) (red * 255.0f + 0.5f) << 16 |
                (int) (green * 255.0f + 0.5f) << 8 |
                (int) (blue * 255.0f + 0.5f);
    }
}
