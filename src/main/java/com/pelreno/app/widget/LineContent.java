/*
 * A row view inflated from layout_line_content with an icon, a main text and a detail text. It
 * reads no XML attributes, so all content is set through the setters after creation.
 */
package com.pelreno.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelreno.app.R;

public class LineContent extends FrameLayout {

    private ImageView icon;

    private TextView text, detail_text;

    public LineContent(Context context) {
        this(context, null);
    }

    public LineContent(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineContent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.layout_line_content, this, true);
        icon = findViewById(R.id.icon);
        text = findViewById(R.id.text);
        detail_text = findViewById(R.id.detail_text);
    }

    public void setText(String text) {
        this.text.setText(text);
    }

    public void setIcon(int resId) {
        icon.setImageResource(resId);
    }

    public void setDetailText(String text) {
        detail_text.setText(text);
    }
}
