package com.yangl.swipeback.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

// Stand-in for swipeback-android's HorizontalSwipeBackActivity (not served by any registry): an
// AppCompatActivity whose window content is moved into a SwipeBackLayout, so a swipe from the left
// edge finishes it.
public class HorizontalSwipeBackActivity extends AppCompatActivity {
    private SwipeBackLayout mSwipeLayout;

    protected void installSwipeLayout() {
        mSwipeLayout = new SwipeBackLayout(this);
    }

    public SwipeBackLayout getSwipeLayout() {
        return mSwipeLayout;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The content view exists only after the subclass's onCreate, so the layout wraps it here.
        if (mSwipeLayout != null && mSwipeLayout.getParent() == null) {
            mSwipeLayout.attachTo(this);
        }
    }
}
