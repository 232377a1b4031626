/*
 * Builds a payment-confirmation panel with a title, a subtitle, the points to spend, user-rights
 * text, a body and up to three buttons. The constructor inflates the layout, caches each child,
 * wires only the close icon to hide this frame, then applies the XML attributes. After that, the
 * setters update the cached views directly. The constructor gives the left, right and center
 * buttons no click handling, so they get it only through their listener setters.
 */
package com.pelreno.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelreno.app.R;

public class PayDownloadDialog extends FrameLayout {
    /**
     * Looked up once in the constructor, so each setter writes to one of these views without a new
     * lookup.
     */
    private TextView tvTitle, tvSpendPoint, tvContent, tvLeft, tvRight, tvCenter, tvTitleAdditionalText, tvUserRights;
    private ImageView ivPayClose;

    public PayDownloadDialog(@NonNull Context context) {
        this(context, null);
    }

    public PayDownloadDialog(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PayDownloadDialog(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.view_pay_download, this, true);
        tvTitle = findViewById(R.id.tv_title);
        tvTitleAdditionalText = findViewById(R.id.tv_title_additional);
        tvSpendPoint = findViewById(R.id.tv_spend_point);
        tvUserRights = findViewById(R.id.tv_user_rights);
        tvContent = findViewById(R.id.tv_content);
        tvLeft = findViewById(R.id.tv_left);
        tvRight = findViewById(R.id.tv_right);
        tvCenter = findViewById(R.id.tv_center);
        ivPayClose = findViewById(R.id.iv_pay_close);

        // The only built-in dismissal: clicking the close icon sets the whole panel GONE, and no
        // other view hides it by default.
        ivPayClose.setOnClickListener(v -> {
            setVisibility(GONE);
        });

        // When attrs is null, all texts and visibilities stay as the layout file defines them.
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PayDownloadDialog);
            tvTitle.setText(typedArray.getString(R.styleable.PayDownloadDialog_text_title));
            tvTitleAdditionalText.setText(typedArray.getString(R.styleable.PayDownloadDialog_sub_title));
            tvSpendPoint.setText(typedArray.getString(R.styleable.PayDownloadDialog_point));
            tvUserRights.setText(typedArray.getString(R.styleable.PayDownloadDialog_rights));
            tvContent.setText(typedArray.getString(R.styleable.PayDownloadDialog_dialog_content));
            tvLeft.setText(typedArray.getString(R.styleable.PayDownloadDialog_left));
            tvRight.setText(typedArray.getString(R.styleable.PayDownloadDialog_right));
            tvCenter.setText(typedArray.getString(R.styleable.PayDownloadDialog_center_text));

            // Close, left and right are visible by default and the center button is GONE by
            // default. A single-button form therefore needs show_center true, usually with
            // show_left and show_right false.
            ivPayClose.setVisibility(typedArray.getBoolean(R.styleable.PayDownloadDialog_show_close, true) ? VISIBLE : GONE);
            tvLeft.setVisibility(typedArray.getBoolean(R.styleable.PayDownloadDialog_show_left, true) ? VISIBLE : GONE);
            tvRight.setVisibility(typedArray.getBoolean(R.styleable.PayDownloadDialog_show_right, true) ? VISIBLE : GONE);
            tvCenter.setVisibility(typedArray.getBoolean(R.styleable.PayDownloadDialog_show_center, false) ? VISIBLE : GONE);

            typedArray.recycle();
        }
    }


    public void setTitle(String title) {
        tvTitle.setText(title);
    }

    public void setSpendPoint(String spendPoint) {
        tvSpendPoint.setText(spendPoint);
    }

    public void setTitleAdditionalText(String titleAdditionalText) {
        tvTitleAdditionalText.setText(titleAdditionalText);
    }

    /**
     * Makes the subtitle clickable. The constructor sets no listener on it.
     */
    public void setTitleAdditionalListener(OnClickListener onClickListener) {
        tvTitleAdditionalText.setOnClickListener(onClickListener);
    }

    public void setUserRights(String userRights) {
        tvUserRights.setText(userRights);
    }

    public void setContentText(String contentText) {
        tvContent.setText(contentText);
    }

    public void setLeftText(String leftText) {
        tvLeft.setText(leftText);
    }

    public void setRightText(String rightText) {
        tvRight.setText(rightText);
    }

    public void setCenterText(String centerText) {
        tvCenter.setText(centerText);
    }

    /**
     * Hides with GONE, so a hidden view releases its space to its siblings.
     */
    public void setCloseButtonVisible(boolean show) {
        ivPayClose.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setLeftButtonVisible(boolean show) {
        tvLeft.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setRightButtonVisible(boolean show) {
        tvRight.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setCenterButtonVisible(boolean show) {
        tvCenter.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * The constructor sets no listener on the left, right or center button, so these three setters
     * are where this class attaches their click handling.
     */
    public void setLeftButtonListener(OnClickListener onClickListener) {
        tvLeft.setOnClickListener(onClickListener);
    }

    public void setRightButtonListener(OnClickListener onClickListener) {
        tvRight.setOnClickListener(onClickListener);
    }

    public void setCenterButtonListener(OnClickListener onClickListener) {
        tvCenter.setOnClickListener(onClickListener);
    }
}
