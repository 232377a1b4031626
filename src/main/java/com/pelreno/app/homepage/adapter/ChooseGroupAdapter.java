/*
 * Shows a row of group images with one selected index and swaps each row between two images
 * depending on selection, while warming Glide's disk cache with every group's images. setDataList
 * swaps the list on the UI thread and keeps the selection unless it falls past the new end; the
 * preloads start at once on the calling thread. Taps and setSelectedPosition both report the move
 * to OnGroupSelect with the old and new index before changing selectedPosition and rebinding both
 * rows. getSelectData and getSelectGroup read the item at selectedPosition, so they need a
 * non-empty list.
 */
package com.pelreno.app.homepage.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.pelreno.app.App;
import com.pelreno.app.R;
import com.pelreno.app.homepage.data.ChooseGroupData;
import com.pelreno.app.utils.OkHttpPool;

import java.util.ArrayList;
import java.util.List;

public class ChooseGroupAdapter extends RecyclerView.Adapter<ChooseGroupAdapter.ViewHolder> {
    private Activity mContext;
    private List<ChooseGroupData.GroupData> dataList;
    /**
     * Index into dataList of the highlighted group; it starts at 0.
     */
    private int selectedPosition;

    //监听
    private OnGroupSelect mListener;

    public void setListener(OnGroupSelect listener) {
        this.mListener = listener;
    }

    public ChooseGroupAdapter(Activity context) {
        dataList = new ArrayList<>();
        this.mContext = context;
    }

    public void setDataList(List<ChooseGroupData.GroupData> dataList) {
        // Posting to the UI thread makes the list, the selection check and the notify call happen
        // together there, even when the data arrives from a background thread.
        mContext.runOnUiThread(() -> {
            this.dataList = dataList;
            // A refresh keeps the chosen group; only a position past the new list's end goes back to 0.
            if (dataList == null || selectedPosition >= dataList.size())
                selectedPosition = 0;
            notifyDataSetChanged();
        });
        // Preloads each group's three images (bg_pic, pic, app_blur_bg) with
        // DiskCacheStrategy.DATA, which keeps the fetched source data on disk so later loads of
        // the same URL can come from the cache.
        if (dataList != null) {
            for (ChooseGroupData.GroupData g : dataList) {
                Glide.with(App.getInstance())
                        .load(OkHttpPool.urlChange(g.bg_pic))
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .preload();
                Glide.with(App.getInstance())
                        .load(OkHttpPool.urlChange(g.pic))
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .preload();

                Glide.with(App.getInstance())
                        .load(OkHttpPool.urlChange(g.app_blur_bg))
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .preload();
            }
        }
    }

    /**
     * With an empty list selectedPosition is 0, and get(0) throws IndexOutOfBoundsException.
     */
    public ChooseGroupData.GroupData getSelectData() {
        return this.dataList.get(selectedPosition);
    }

    public List<ChooseGroupData.GroupData> getDataList() {
        return dataList;
    }

    public ChooseGroupData.GroupData getSelectGroup() {
        return this.dataList.get(selectedPosition);
    }

    public void setSelectedPosition(int selectedPosition) {
        // The parameter shadows the field here. The listener gets the newly chosen item, the old
        // index from the field and the new index from the argument, all before the field changes.
        if (mListener != null)
            mListener.onSelect(this.dataList.get(selectedPosition), this.selectedPosition, selectedPosition);
        // Rebinding both rows makes the old one drop back to bg_pic and the new one show pic.
        notifyItemChanged(this.selectedPosition);
        this.selectedPosition = selectedPosition;
        notifyItemChanged(selectedPosition);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_choosen_group_list, parent, false));
    }

    @SuppressLint("CheckResult")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        // The selected row shows pic. Other rows show bg_pic and preload pic, so a later selection
        // can draw it from the disk cache.
        if (selectedPosition == position) {
            Glide.with(App.getInstance())
                    .load(OkHttpPool.urlChange(dataList.get(position).pic))
                    .centerCrop()
                    .into(holder.iv);
        } else {
            Glide.with(App.getInstance())
                    .load(OkHttpPool.urlChange(dataList.get(position).bg_pic))
                    .centerCrop()
                    .into(holder.iv);
            Glide.with(App.getInstance())
                    .load(OkHttpPool.urlChange(dataList.get(position).pic))
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .preload();;
        }

        Glide.with(App.getInstance())
                .load(OkHttpPool.urlChange(dataList.get(position).app_blur_bg))
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .preload();;
        // Follows the same steps as setSelectedPosition, using the position this row was bound at.
        holder.itemView.setOnClickListener(v -> {
            if (mListener != null)
                mListener.onSelect(dataList.get(position), selectedPosition, position);
            notifyItemChanged(selectedPosition);
            selectedPosition = position;
            notifyItemChanged(position);
        });

    }

    @Override
    public int getItemCount() {
        // A null list passed to setDataList shows as zero rows.
        return dataList == null ? 0 : dataList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView iv;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            iv = itemView.findViewById(R.id.iv);
        }
    }

    public interface OnGroupSelect {
        /**
         * @param selectData 选择的数据
         * @param lastPosition 上次选择的索引
         * @param selectPosition 点击选择的索引
         */
        void onSelect(ChooseGroupData.GroupData selectData, int lastPosition, int selectPosition);
    }
}
