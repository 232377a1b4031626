/*
 * Wraps a SeekBar between a name label and a value label, all inflated from one layout into this
 * frame. Any progress change, from a drag or from setProgress, is echoed into the value label and
 * passed to the optional OnProgressChanged listener. Callers read the current value with getValue.
 */
package com.pelreno.app.standardtemplate.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelreno.app.R;

public class SeekBarLayout extends FrameLayout {
    private TextView tvName;
    private SeekBar seekBar;
    private TextView tvValue;
    /**
     * Optional; while it is null, changes only update the value label.
     */
    private OnProgressChanged mListener;

    public void setListener(OnProgressChanged mListener) {
        this.mListener = mListener;
    }

    public SeekBarLayout(@NonNull Context context) {
        this(context,null);
    }

    public SeekBar getSeekBar() {
        return seekBar;
    }

    public SeekBarLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs,0);
    }

    public SeekBarLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.layout_seekbar,this,true);
        tvName = findViewById(R.id.tv_name);
        seekBar = findViewById(R.id.seekbar);
        tvValue = findViewById(R.id.tv_seekbar_value);
        // SeekBar calls this for user drags and for programmatic changes alike, so the listener
        // also hears setProgress calls that change the value.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tvValue.setText(progress+"");
                if(mListener != null) {
                    mListener.onChanged(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    public void setText(String text){
        tvName.setText(text);
    }

    public int getValue(){
        return seekBar.getProgress();
    }

    public void setProgress(int progress){
        seekBar.setProgress(progress);
        // Set again here because SeekBar only fires its change callback when the stored value
        // actually changes, so an unchanged value still refreshes the label.
        tvValue.setText(progress+"");
    }

    /**
     * Receives each progress value the bar reports, whether it came from touch or from code.
     */
    public interface OnProgressChanged{
        void onChanged(int value);
    }
}
