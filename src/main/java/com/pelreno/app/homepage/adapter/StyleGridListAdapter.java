/*
 * Shows a list of style entries as selectable text cells using a grid-item layout, and highlights
 * one selected position with a red-tinted background and accent text. Data arrives in one of two
 * ways. setDataList puts a synthetic first entry ahead of the caller's styles and selects it.
 * copyAdapter clones the entries and the selection of a StyleListAdapter. A tap on an unselected
 * cell moves the selection, rebinds the old and new cells, then passes the tapped entry to the
 * registered listener.
 */
package com.pelreno.app.homepage.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelreno.app.R;
import com.pelreno.app.homepage.data.GroupTagsData;

import java.util.ArrayList;
import java.util.List;

public class StyleGridListAdapter extends RecyclerView.Adapter<StyleGridListAdapter.TextViewHolder> {
    private List<GroupTagsData.Style> dataList = new ArrayList<>();
    /**
     * Index into dataList of the highlighted cell. It starts at 0, which after setDataList is the
     * synthetic leading entry.
     */
    private int selectedPosition;
    private Context mContext;

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * The old index is notified before the change and the new one after, so both cells rebind.
     * Dropping the first call would leave the old cell highlighted as well. No range check is made
     * on the new index.
     */
    public void setSelectedPosition(int selectedPosition) {
        notifyItemChanged(this.selectedPosition);
        this.selectedPosition = selectedPosition;
        notifyItemChanged(this.selectedPosition);
    }

    public StyleGridListAdapter(Context context) {
        mContext = context;
    }

    /**
     * Clears and refills the adapter's own list, so a caller list of 3 styles gives 4 cells, with
     * index 0 being the extra entry and the selected one.
     */
    public void setDataList(List<GroupTagsData.Style> list) {
        dataList.clear();
        // Leading "all" entry ahead of the real styles
        GroupTagsData.Style style = new GroupTagsData.Style();
        style.template_style = "全部";
        dataList.add(style);
        dataList.addAll(list);
        this.selectedPosition = 0;
        notifyDataSetChanged();
    }

    /**
     * Replaces the list with a fresh one filled from each source entry's copy(), so adding to or
     * removing from this list leaves the source adapter's list alone. No leading entry is inserted
     * here because the source list already begins with its own. The selected index is taken over
     * unchanged.
     */
    public void copyAdapter(StyleListAdapter adapter) {
        dataList = new ArrayList<>();
        List<GroupTagsData.Style> list = adapter.getDataList();
        for (GroupTagsData.Style style : list) {
            dataList.add(style.copy());
        }
        this.selectedPosition = adapter.getSelectedPosition();
        notifyDataSetChanged();
    }

    public List<GroupTagsData.Style> getDataList() {
        return dataList;
    }

    @NonNull
    @Override
    public TextViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new TextViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_grid_title_list, parent, false));
    }

    public void setListener(OnItemClick listener) {
        mListener = listener;
    }

    public interface OnItemClick {
        void onClick(GroupTagsData.Style data);
    }

    private OnItemClick mListener;

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onBindViewHolder(@NonNull TextViewHolder holder, int position) {
        holder.title.setText(dataList.get(position).template_style);
        // Both branches set background and text colour because a recycled holder keeps whatever
        // its previous bind applied.
        if (selectedPosition == position) {
            holder.title.setBackgroundResource(R.drawable.bg_corner_transparent_red_4);
            holder.title.setTextColor(mContext.getResources().getColor(R.color.color_accent));
        } else {
            holder.title.setBackgroundResource(R.drawable.bg_search_edit_text);
            holder.title.setTextColor(mContext.getResources().getColor(R.color.title_list));
        }
        // The handler captures the position from this bind. A tap on the already selected cell
        // does nothing and does not call the listener.
        holder.itemView.setOnClickListener(view -> {
            if (position != selectedPosition) {
                notifyItemChanged(selectedPosition);
                selectedPosition = position;
                notifyItemChanged(selectedPosition);
                if (mListener != null) {
                    mListener.onClick(dataList.get(position));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    public class TextViewHolder extends RecyclerView.ViewHolder {
        TextView title;

        public TextViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tv);
        }
    }

}
