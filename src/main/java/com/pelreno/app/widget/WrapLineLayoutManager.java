/*
 * Lays out every adapter item left to right and starts a new row when the next item would cross
 * the line width. It places all items at once and has no scrolling. Auto-measure lets the
 * RecyclerView size itself around the result.
 */
package com.pelreno.app.widget;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class WrapLineLayoutManager extends RecyclerView.LayoutManager {

    private int paddingLeft = 0;
    private int paddingTop = 0;

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT,
                RecyclerView.LayoutParams.WRAP_CONTENT);
    }

    public void setPaddingLeft(int paddingLeft) {
        this.paddingLeft = paddingLeft;
    }

    public void setPaddingTop(int paddingTop) {
        this.paddingTop = paddingTop;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Every pass starts from scratch. Existing views go to scrap so getViewForPosition can
        // reuse them.
        detachAndScrapAttachedViews(recycler);
        int width = getWidth();

        // Example: with width 1000 and paddingLeft 20, lineWidth is 960. An item fits on the
        // current row only if its right edge is at x = 960 or less.
        int lineWidth = width - paddingLeft * 2;
        int currentWidth = paddingLeft;
        int currentHeight = paddingTop;

        int maxHeight = 0;

        int itemCount = getItemCount();

        for (int i = 0; i < itemCount; i++) {
            View view = recycler.getViewForPosition(i);
            addView(view);

            measureChildWithMargins(view, 0, 0);

            int childWidth = getDecoratedMeasuredWidth(view);
            int childHeight = getDecoratedMeasuredHeight(view);

            currentWidth += childWidth;
            if (currentWidth <= lineWidth) {
                //在 当前行
                layoutDecorated(view, currentWidth - childWidth, currentHeight, currentWidth, currentHeight + childHeight);
                maxHeight = Math.max(maxHeight, childHeight);
            } else {
                //换行，currentWidth 重置为 paddingLeft 加当前子项宽度，且 currentHeight 要加上上一行的最大高度
                //同时这一行的最大高度从当前子项的高度开始
                currentWidth = paddingLeft + childWidth;
                // Each new row starts below the tallest item of the row before it. If the very
                // first item is too wide, maxHeight is still 0, so that item drops by its own
                // height below paddingTop.
                currentHeight += (0 == maxHeight) ? childHeight : maxHeight;
                maxHeight = childHeight;
                layoutDecorated(view, paddingLeft, currentHeight, paddingLeft + childWidth, currentHeight + childHeight);
            }
        }
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        // Returning true lets RecyclerView measure by running this layout, so wrap_content heights
        // follow the rows.
        return true;
    }
}
