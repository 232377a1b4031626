package com.zhpan.bannerview;

import android.util.SparseArray;
import android.view.View;

// Part of the BannerViewPager stand-in (com.zhpan.bannerview, not served by any registry): holds
// one page's view and caches the child views looked up by id.
public class BaseViewHolder<T> {
    public final View itemView;
    private final SparseArray<View> mViews = new SparseArray<>();

    public BaseViewHolder(View itemView) {
        this.itemView = itemView;
    }

    @SuppressWarnings("unchecked")
    public <V extends View> V findViewById(int id) {
        View view = mViews.get(id);
        if (view == null) {
            view = itemView.findViewById(id);
            mViews.put(id, view);
        }
        return (V) view;
    }
}
