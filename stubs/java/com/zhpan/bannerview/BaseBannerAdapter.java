package com.zhpan.bannerview;

import java.util.ArrayList;
import java.util.List;

// Part of the BannerViewPager stand-in (com.zhpan.bannerview, not served by any registry): a
// subclass names each page's layout and binds one item of the list given to BannerViewPager.create.
public abstract class BaseBannerAdapter<T> {
    final List<T> mData = new ArrayList<>();

    protected abstract void bindData(BaseViewHolder<T> holder, T data, int position, int pageSize);

    public abstract int getLayoutId(int viewType);
}
