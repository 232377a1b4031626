/*
 * A row view inflated from layout_line_bar with an icon, a main text and a second text, each taken
 * from XML attributes at creation and changeable later through setters.
 */
package com.pelreno.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelreno.app.App;
import com.pelreno.app.R;

public class LineBar extends FrameLayout {

    private ImageView icon;

    private TextView text, goldenText;

    public LineBar(Context context) {
        this(context, null);
    }

    public LineBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.layout_line_bar, this, true);
        icon = findViewById(R.id.icon);
        text = findViewById(R.id.text);
        goldenText = findViewById(R.id.golden_text);
        // The icon falls back to R.drawable.ptmb when unset.
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.LineBar);
        text.setText(ta.getText(R.styleable.LineBar_bar_text));
        goldenText.setText(ta.getText(R.styleable.LineBar_golden_text));
        icon.setImageResource(ta.getResourceId(R.styleable.LineBar_line_icon, R.drawable.ptmb));
        ta.recycle();
    }

    public void setText(String text) {
        this.text.setText(text);
    }

    public void setIcon(int resId) {
        icon.setImageResource(resId);
    }

    /**
     * Glide is tied to the application rather than this view, so the load is not cancelled when
     * the view is detached.
     */
    public void setIcon(String imagePath) {
        Glide.with(App.getInstance()).load(imagePath).into(icon);
    }

    public void setGoldenText(String text) {
        goldenText.setText(text);
    }
}
