/*
 * Builds a confirm-style panel with a title, a body, an optional close icon, left and right
 * buttons, and an extra row of plain and red text. The constructor inflates the layout, caches
 * each child view, wires the left, right and close views to hide this frame, then applies any XML
 * attributes. Public setters later change texts, gravity, visibility and listeners directly on the
 * cached views.
 */
package com.pelreno.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelreno.app.R;

public class NormalDialog extends FrameLayout {
    /**
     * Looked up once in the constructor, so each setter writes straight to one of these views.
     */
    private TextView tvTitle, tvContent, tvLeft, tvRight, tvAdditionalText, tvRedText;

    private ImageView ivClose;
    /**
     * Holds the additional and red text. Its visibility comes only from the show_additional
     * attribute, since it is private and no setter touches it.
     */
    private LinearLayout ll;

    public NormalDialog(@NonNull Context context) {
        this(context, null);
    }

    public NormalDialog(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NormalDialog(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.view_normal_dialog, this, true);
        tvTitle = findViewById(R.id.tv_title);
        tvContent = findViewById(R.id.tv_content);
        ivClose = findViewById(R.id.iv_close);
        tvLeft = findViewById(R.id.tv_left);
        tvRight = findViewById(R.id.tv_right);
        ll = findViewById(R.id.ll_content);
        tvAdditionalText = findViewById(R.id.tv_additional_text);
        tvRedText = findViewById(R.id.tv_red_text);

        // These default listeners make each button close the panel by setting it GONE.
        // setLeftButtonListener and setRightButtonListener replace them, so a custom listener must
        // hide the panel itself if that is wanted.
        tvLeft.setOnClickListener(v -> {
            setVisibility(GONE);
        });

        tvRight.setOnClickListener(v -> {
            setVisibility(GONE);
        });

        ivClose.setOnClickListener(v -> {
            setVisibility(GONE);
        });

        // With no attributes, the texts, the visibilities and the extra row keep the values from
        // the layout file.
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.NormalDialog);
            tvTitle.setText(typedArray.getString(R.styleable.NormalDialog_text_title));
            tvContent.setText(typedArray.getString(R.styleable.NormalDialog_dialog_content));
            // Content is centred only when the center attribute is true. Otherwise it is
            // start-aligned.
            tvContent.setGravity(typedArray.getBoolean(R.styleable.NormalDialog_center, false) ? Gravity.CENTER : Gravity.START);
            tvLeft.setText(typedArray.getString(R.styleable.NormalDialog_left));
            tvRight.setText(typedArray.getString(R.styleable.NormalDialog_right));

            // Close, left and right are visible when their attribute is absent, while the extra
            // row below is GONE unless show_additional is true.
            ivClose.setVisibility(typedArray.getBoolean(R.styleable.NormalDialog_show_close, true) ? VISIBLE : GONE);
            tvLeft.setVisibility(typedArray.getBoolean(R.styleable.NormalDialog_show_left, true) ? VISIBLE : GONE);
            tvRight.setVisibility(typedArray.getBoolean(R.styleable.NormalDialog_show_right, true) ? VISIBLE : GONE);

            ll.setVisibility(typedArray.getBoolean(R.styleable.NormalDialog_show_additional, false) ? VISIBLE : GONE);
            tvAdditionalText.setText(typedArray.getString(R.styleable.NormalDialog_additional));
            tvRedText.setText(typedArray.getString(R.styleable.NormalDialog_red));
            typedArray.recycle();
        }
    }

    public void setAdditionalText(String str) {
        tvAdditionalText.setText(str);
    }

    public void setRedText(String str) {
        tvRedText.setText(str);
    }

    public void setTitle(String title) {
        tvTitle.setText(title);
    }

    public void setContent(String content) {
        tvContent.setText(content);
    }

    /**
     * Takes any Gravity value and overrides the center attribute read at construction; for
     * example, Gravity.CENTER centres the body text.
     */
    public void setContentGravity(int gravity) {
        tvContent.setGravity(gravity);
    }

    public void setLeftButton(String leftButton) {
        tvLeft.setText(leftButton);
    }

    public void setRightButton(String rightButton) {
        tvRight.setText(rightButton);
    }

    /**
     * Uses GONE, so hiding the close icon also frees its space in the layout.
     */
    public void setCloseVisible(boolean show) {
        ivClose.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setLeftButtonVisible(boolean show) {
        tvLeft.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setRightButtonVisible(boolean show) {
        tvRight.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Replaces the hide-on-click listener set in the constructor, so the left button no longer
     * closes the panel on its own.
     */
    public void setLeftButtonListener(OnClickListener onClickListener) {
        tvLeft.setOnClickListener(onClickListener);
    }

    public void setRightButtonListener(OnClickListener onClickListener) {
        tvRight.setOnClickListener(onClickListener);
    }
}
