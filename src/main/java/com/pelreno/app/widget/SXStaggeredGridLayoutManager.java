/*
 * Makes a staggered grid size itself from its items. onMeasure fetches each item's view from the
 * recycler through measureScrapChild. That method measures the view with its margins into a shared
 * two-slot array and returns the view to the recycler. onMeasure adds up the sizes along the
 * scrolling direction and takes the cross size from the first item, and an exact height from the
 * parent replaces the summed height.
 */
package com.pelreno.app.widget;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

public class SXStaggeredGridLayoutManager extends StaggeredGridLayoutManager {
    private final int[] childDimensions = new int[2];

    private static final int CHILD_WIDTH = 0;

    private static final int CHILD_HEIGHT = 1;

    private static final int DEFAULT_CHILD_SIZE = 100;

    private int childSize = DEFAULT_CHILD_SIZE;

    private boolean hasChildSize;



    /**
     * Scratch array reused for every item: slot CHILD_WIDTH holds the width plus horizontal
     * margins, and slot CHILD_HEIGHT holds the height plus vertical margins.
     */
    private int[] mMeasuredDimension = new int[2];

    public SXStaggeredGridLayoutManager(@RecyclerView.Orientation int orientation, int spanCount) {
        super(orientation, spanCount);
    }



    @Override
    public void onMeasure(@NonNull RecyclerView.Recycler recycler, @NonNull RecyclerView.State state,
                          int widthSpec, int heightSpec) {
        final int widthMode = View.MeasureSpec.getMode(widthSpec);
        final int heightMode = View.MeasureSpec.getMode(heightSpec);
        final int widthSize = View.MeasureSpec.getSize(widthSpec);
        final int heightSize = View.MeasureSpec.getSize(heightSpec);
        int width = 0;
        int height = 0;
        // measure every item to compute a wrap-content height
        for (int i = 0; i < getItemCount(); i++) {
            // If fetching a view throws, the array still holds the previous item's sizes, and the
            // code below adds those again for this position.
            try{
                measureScrapChild(recycler, i, widthSpec, View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED), mMeasuredDimension);
            }catch(IndexOutOfBoundsException e){
                e.printStackTrace();
            }
            if (getOrientation() == RecyclerView.HORIZONTAL) {
                width = width + mMeasuredDimension[CHILD_WIDTH];
                if (i == 0) {
                    height = mMeasuredDimension[CHILD_HEIGHT];
                }
            } else {
                height = height + mMeasuredDimension[CHILD_HEIGHT];
                if (i == 0) {
                    width = mMeasuredDimension[CHILD_WIDTH];
                }
            }
        }
        // Only EXACTLY replaces the summed height with the parent's size; AT_MOST and UNSPECIFIED
        // keep the sum.
        switch (heightMode) {
            case View.MeasureSpec.EXACTLY:
                height = heightSize;
            case View.MeasureSpec.AT_MOST:
            case View.MeasureSpec.UNSPECIFIED:
        }
        setMeasuredDimension(widthSpec, height);
    }

    private void measureScrapChild(RecyclerView.Recycler recycler, int position, int widthSpec,
                                   int heightSpec, int[] measuredDimension) {
        View view = recycler.getViewForPosition(position);
        if (view != null) {
            RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) view.getLayoutParams();
            // getChildMeasureSpec combines the passed spec with the vertical padding and the
            // item's own layout height, so an item with a fixed height keeps that height.
            int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec, getPaddingTop()
                    + getPaddingBottom(), p.height);
            view.measure(widthSpec, childHeightSpec);
            measuredDimension[CHILD_WIDTH] = view.getMeasuredWidth() + p.leftMargin + p.rightMargin;
            measuredDimension[CHILD_HEIGHT] = view.getMeasuredHeight() + p.bottomMargin + p.topMargin;
            // Returning the view lets the later layout pass reuse it instead of creating another.
            recycler.recycleView(view);
        }
    }

    @Override
    public void onLayoutChildren(@NonNull RecyclerView.Recycler recycler, @NonNull RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);
    }
}
