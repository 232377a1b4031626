/*
 * Binds banner pages for the bannerview library's BaseBannerAdapter. Each page inflates
 * item_banner, loads BannerData.image into its image view with Glide, and passes taps on the play
 * button to OnPlayClickListener along with that page's BannerData.
 */
package com.pelreno.app.clipedit.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.pelreno.app.R;
import com.zhpan.bannerview.BaseBannerAdapter;
import com.zhpan.bannerview.BaseViewHolder;

public class CustomBannerAdapter extends BaseBannerAdapter<CustomBannerAdapter.BannerData> {
    public OnPlayClickListener listener;
    private Context mContext;

    public CustomBannerAdapter(Context context) {
        mContext = context;
    }

    public void setListener(OnPlayClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void bindData(BaseViewHolder<BannerData> holder, BannerData data, int position, int pageSize) {
        ImageView iv = holder.findViewById(R.id.iv);
        Glide.with(mContext).load(data.image).into(iv);
        // listener is read when the tap happens, so setting it after binding still takes effect;
        // with no listener the tap is ignored.
        holder.findViewById(R.id.iv_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClickPlay(data);
                }
            }
        });
    }

    @Override
    public int getLayoutId(int viewType) {
        return R.layout.item_banner;
    }

    public interface OnPlayClickListener {
        void onClickPlay(BannerData data);
    }

    /**
     * url is not read in this adapter; it travels with the data handed to onClickPlay.
     */
    public static class BannerData {
        public String image;
        public String url;
    }
}
