package com.pelreno.app.aicut;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class AiCutEditText extends AppCompatEditText {

    public AiCutEditText(Context context) {
        super(context);
    }

    public AiCutEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AiCutEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private onClick listener;

    public void setListener(onClick listener) {
        this.listener = listener;
    }

    /**
     * The listener fires on every ACTION_DOWN, before normal handling. The event still reaches
     * super, so focus and cursor behaviour stay intact.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no listener set, the touch is handled normally.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (listener != null) {
                listener.onClick();
            }
        }
        return super.onTouchEvent(event);
    }

    public interface onClick {
        void onClick();
    }
}
