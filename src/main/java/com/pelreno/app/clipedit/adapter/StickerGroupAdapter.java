/*
 * Shows sticker group names as selectable tabs. setList rebuilds the list with a made-up leading
 * group, whose id is "-1" and whose name and type come from the caller, ahead of the real groups.
 * A tap or setSelectItem moves the shared selectItem index and reports the selected group to
 * OnGroupSelectListener; getSelectId reads that group's id.
 */
package com.pelreno.app.clipedit.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelreno.app.App;
import com.pelreno.app.R;
import com.pelreno.app.clipedit.data.AssetGroupData;

import java.util.ArrayList;
import java.util.List;

public class StickerGroupAdapter extends RecyclerView.Adapter<StickerGroupAdapter.StickerGroupViewHolder> {

    private List<AssetGroupData.GroupDetail> list = new ArrayList<>();
    /**
     * Defaults to 0, the made-up leading group. setList does not reset it, so after a reload the
     * same index stays selected.
     */
    private int selectItem;
    private OnGroupSelectListener listener;

    public void setList(List<AssetGroupData.GroupDetail> list, int type, String name) {
        // Clearing and refilling the same ArrayList keeps one list instance; the argument must be
        // non-null for addAll.
        this.list.clear();
        AssetGroupData.GroupDetail group = new AssetGroupData.GroupDetail();
        group.name = name;
        // "-1" marks the leading entry, so getSelectId returns "-1" while it is selected.
        group.id = "-1";
        group.type = type;
        this.list.add(group);
        this.list.addAll(list);
        notifyDataSetChanged();
    }

    public void setListener(OnGroupSelectListener listener) {
        this.listener = listener;
    }

    public interface OnGroupSelectListener {
        void onGroupSelect(@NonNull AssetGroupData.GroupDetail group);
    }

    /**
     * setList must have run first: before that the list is empty and get(0) throws
     * IndexOutOfBoundsException.
     */
    public String getSelectId() {
        return list.get(selectItem).id;
    }

    /**
     * Unlike a tap, this fires onGroupSelect even when item is already selected; it does nothing
     * while the list is empty.
     */
    public void setSelectItem(int item) {
        if (list != null && list.size() != 0) {
            notifyItemChanged(selectItem);
            selectItem = item;
            notifyItemChanged(selectItem);
            if (listener != null) {
                listener.onGroupSelect(list.get(selectItem));
            }
        }
    }

    @NonNull
    @Override
    public StickerGroupViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_group_sticker, parent, false);
        return new StickerGroupViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull StickerGroupViewHolder holder, int position) {
        holder.tv.setText(list.get(position).name);
        // The selected tab gets the white/red background and accent text, and all other tabs the
        // gray background and black text. Both branches set both values, so recycled views do not
        // keep stale styling.
        if (position == selectItem) {
            holder.tv.setBackgroundResource(R.drawable.bg_corner_white_red_4);
            holder.tv.setTextColor(App.getInstance().getColor(R.color.color_accent));
        } else {
            holder.tv.setBackgroundResource(R.drawable.bg_corner_light_gray_4);
            holder.tv.setTextColor(App.getInstance().getColor(R.color.black));
        }

        holder.itemView.setOnClickListener(v -> {
            // Taps on the selected tab are ignored, so the listener hears only real changes.
            if (selectItem != position) {
                notifyItemChanged(selectItem);
                selectItem = position;
                notifyItemChanged(selectItem);
                if (listener != null) {
                    listener.onGroupSelect(list.get(selectItem));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return list != null ? list.size() : 0;
    }

    public static class StickerGroupViewHolder extends RecyclerView.ViewHolder {
        TextView tv;

        public StickerGroupViewHolder(@NonNull View itemView) {
            super(itemView);
            tv = itemView.findViewById(R.id.tv);
        }
    }
}
