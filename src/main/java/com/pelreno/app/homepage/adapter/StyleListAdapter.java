/*
 * Shows style entries as a single list of selectable text cells, where the cell at
 * selectedPosition gets a red-tinted corner background and accent text and every other cell a
 * plain background. setDataList rebuilds the list with an extra first entry and resets the
 * selection to it. Taps on other cells move the selection, rebind the two affected cells and
 * report the tapped entry. getDataList and getSelectedPosition expose this state so that another
 * adapter can clone it.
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

public class StyleListAdapter extends RecyclerView.Adapter<StyleListAdapter.TextViewHolder> {
    private List<GroupTagsData.Style> dataList = new ArrayList<>();
    /**
     * Index of the highlighted cell. It is 0 after construction and after every setDataList, which
     * is the inserted first entry.
     */
    private int selectedPosition;
    private Context mContext;

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Notifying before and after the assignment rebinds both the previously selected cell and the
     * newly selected one. The index is not checked against the list size.
     */
    public void setSelectedPosition(int selectedPosition) {
        notifyItemChanged(this.selectedPosition);
        this.selectedPosition = selectedPosition;
        notifyItemChanged(this.selectedPosition);
    }

    public StyleListAdapter(Context context) {
        mContext = context;
    }

    /**
     * With an empty caller list the adapter still holds one cell, the inserted entry, selected at
     * index 0.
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
     * Returns the live list, not a copy, so changes by the caller show up here without any notify
     * call.
     */
    public List<GroupTagsData.Style> getDataList() {
        return dataList;
    }

    @NonNull
    @Override
    public TextViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new TextViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_title_list, parent, false));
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
        // Both properties are set in each branch so a recycled holder never carries over the
        // highlight from another position.
        if (selectedPosition == position) {
            holder.title.setBackgroundResource(R.drawable.bg_corner_transparent_red_4);
            holder.title.setTextColor(mContext.getResources().getColor(R.color.color_accent));
        } else {
            holder.title.setBackgroundResource(R.drawable.bg_search_edit_text);
            holder.title.setTextColor(mContext.getResources().getColor(R.color.title_list));
        }
        // The position is captured when the cell is bound. Tapping the selected cell is ignored,
        // so the listener fires only when the selection actually changes.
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
