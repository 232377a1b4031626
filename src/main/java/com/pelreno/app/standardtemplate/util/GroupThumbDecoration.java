/*
 * Adds a 10 dp left gap before every RecyclerView item except the one at position 0, so spacing
 * appears only between neighbours and never before the first item.
 */
package com.pelreno.app.standardtemplate.util;

import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class GroupThumbDecoration extends RecyclerView.ItemDecoration {

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int itemPosition = parent.getChildLayoutPosition(view);
        if (itemPosition != 0) {
            // The density converts dp to pixels, e.g. 10 dp becomes 30 px at density 3.0, and the
            // int cast drops any fraction.
            outRect.set((int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, parent.getContext().getResources().getDisplayMetrics())), 0, 0, 0);
        }
    }
}
