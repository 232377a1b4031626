/*
 * Pairs a title TextView with a Spinner, both inflated from one layout. setTitle fills the label,
 * setData builds a fresh adapter from a list of strings, and getSpinner exposes the widget so
 * callers can handle selection.
 */
package com.pelreno.app.standardtemplate.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelreno.app.R;

import java.util.List;

public class SpinnerLayout extends FrameLayout {
    private TextView tv;
    private Spinner spinner;
    private List<String> data;
    private String title;

    public Spinner getSpinner() {
        return spinner;
    }

    public SpinnerLayout(@NonNull Context context) {
        this(context,null);
    }

    public SpinnerLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs,0);
    }

    public void setData(List<String> data) {
        // Each row inflates spinner_dropdown_item and shows its string in that layout's tv view.
        // ArrayAdapter keeps the given list itself, so later edits to it only show once the
        // adapter is notified.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getContext(), R.layout.spinner_dropdown_item, R.id.tv,data);
        spinner.setAdapter(arrayAdapter);
    }

    public void setTitle(String title) {
        this.title = title;
        tv.setText(title);
    }

    public SpinnerLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.layout_spinner,this,true);
        tv = findViewById(R.id.tv);
        spinner = findViewById(R.id.spinner);
    }
}
