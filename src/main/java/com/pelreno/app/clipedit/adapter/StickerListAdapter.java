/*
 * Shows sticker cover images and highlights one selected sticker. setList preselects the sticker
 * whose asset_id equals the resource of the StickerTrack given to setModel, so setModel must be
 * called before setList for that to work. A tap moves the selection and reports the tapped
 * AssetDetail; setSelectItem moves it with no callback.
 */
package com.pelreno.app.clipedit.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pelreno.app.R;
import com.pelreno.app.clipedit.data.AssetData;
import com.pelreno.app.clipedit.model.StickerTrack;
import com.pelreno.app.utils.OkHttpPool;

import java.util.List;

public class StickerListAdapter extends RecyclerView.Adapter<StickerListAdapter.StickerListViewHolder> {
    private List<AssetData.AssetDetail> list;
    /**
     * -1 means no sticker is selected.
     */
    private int selectItem = -1;

    private OnStickerSelectedListener listener;

    public void setModel(StickerTrack model) {
        // Read only by setList; a later setModel does not change the current selection.
        this.model = model;
    }

    private StickerTrack model;

    @NonNull
    @Override
    public StickerListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_sticker_list, parent, false);
        return new StickerListViewHolder(view);
    }

    public void setListener(OnStickerSelectedListener listener) {
        this.listener = listener;
    }

    public interface OnStickerSelectedListener {
        void onStickerSelected(AssetData.AssetDetail detail);
    }

    /**
     * Refreshes the old row, then the new one; the listener is not notified.
     */
    public void setSelectItem(int selectItem) {
        notifyItemChanged(this.selectItem);
        this.selectItem = selectItem;
        notifyItemChanged(selectItem);
    }

    /**
     * For example, a list of 3 where item 2's asset_id equals model.getResource() gives selectItem
     * 2. With no match or no model it stays -1. TextUtils.equals also treats two nulls as equal.
     */
    public void setList(List<AssetData.AssetDetail> list) {
        this.list = list;
        selectItem = -1;
        if (model != null) {
            for (int i = 0; i < list.size(); i++) {
                if (TextUtils.equals(list.get(i).asset_id, model.getResource())) {
                    selectItem = i;
                    break;
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull StickerListViewHolder holder, int position) {
        AssetData.AssetDetail detail = list.get(position);
        // Glide is scoped to the row's view, and the cover URL goes through OkHttpPool.urlChange
        // before it is loaded.
        Glide.with(holder.iv).load(OkHttpPool.urlChange(detail.cover_url)).into(holder.iv);

        if (position == selectItem) {
            holder.selectView.setVisibility(View.VISIBLE);
        } else {
            holder.selectView.setVisibility(View.GONE);
        }

        // position is captured at bind time. A repeat tap on the selected row fires no callback.
        holder.itemView.setOnClickListener(v -> {
            if (position != selectItem) {
                notifyItemChanged(selectItem);
                selectItem = position;
                notifyItemChanged(selectItem);
                if (listener != null) {
                    listener.onStickerSelected(list.get(selectItem));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Returns 0 until setList has given the adapter a list.
        return list != null ? list.size() : 0;
    }

    public static class StickerListViewHolder extends RecyclerView.ViewHolder {
        View selectView;
        ImageView iv;

        public StickerListViewHolder(@NonNull View itemView) {
            super(itemView);
            selectView = itemView.findViewById(R.id.select_view);
            iv = itemView.findViewById(R.id.iv);
        }
    }
}
