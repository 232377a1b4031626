package com.hjq.shape.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

// Stand-in for ShapeView's ShapeTextView (com.hjq.shape, not served by any registry): a TextView
// whose background is a rounded solid or gradient shape and whose text may be drawn with a
// left-to-right colour gradient, each set through its builder.
public class ShapeTextView extends AppCompatTextView {
    private final ShapeDrawableBuilder mShapeBuilder = new ShapeDrawableBuilder();
    private final TextColorBuilder mTextColorBuilder = new TextColorBuilder();

    public ShapeTextView(Context context) {
        super(context);
    }

    public ShapeTextView(Context context, AttributeSet attrs) {
        // The shape and text-colour attributes in attrs are not read here, while the library's
        // ShapeTextView applies them from XML.
        super(context, attrs);
    }

    public ShapeDrawableBuilder getShapeDrawableBuilder() {
        return mShapeBuilder;
    }

    public TextColorBuilder getTextColorBuilder() {
        return mTextColorBuilder;
    }

    public class ShapeDrawableBuilder {
        private int[] mColors = {0};
        private float mRadius;

        public ShapeDrawableBuilder setSolidGradientColors(int... colors) {
            mColors = colors;
            return this;
        }

        public ShapeDrawableBuilder setRadius(float radius) {
            mRadius = radius;
            return this;
        }

        public void intoBackground() {
            GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    mColors.length > 1 ? mColors : new int[]{mColors[0], mColors[0]});
            drawable.setCornerRadius(mRadius);
            setBackground(drawable);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The gradient spans the text as it is now, so text set after intoTextColor is covered too.
        int[] colors = mTextColorBuilder.mApplied;
        float width = getPaint().measureText(getText().toString());
        float x = getCompoundPaddingLeft() + (getLayout() != null ? getLayout().getLineLeft(0) : 0);
        getPaint().setShader(colors != null && colors.length > 1 && width > 0 ? new LinearGradient(
                x, 0, x + width, 0, colors, null, Shader.TileMode.CLAMP) : null);
        super.onDraw(canvas);
    }

    public class TextColorBuilder {
        private int[] mColors = {0};
        private int[] mApplied;

        public TextColorBuilder setTextGradientColors(int... colors) {
            mColors = colors;
            return this;
        }

        public void intoTextColor() {
            mApplied = mColors;
            setTextColor(mColors[0]);
            invalidate();
        }
    }
}
