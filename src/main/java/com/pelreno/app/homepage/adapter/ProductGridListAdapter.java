/*
 * Shows industry tags as a grid with one highlighted row, led by a "全部" row. copyAdapter fills the
 * grid from a ProductListAdapter's rows and selected index. A tap on a row other than the selected
 * one redraws the old and new rows and passes that row's Industry to the listener. A tap on the
 * selected row does nothing.
 */
package com.pelreno.app.homepage.adapter;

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

public class ProductGridListAdapter extends RecyclerView.Adapter<ProductGridListAdapter.TextViewHolder> {

    private List<GroupTagsData.Industry> dataList = new ArrayList<>();
    /**
     * Holds the index of the highlighted row. It is 0 until set and is not checked against the row
     * count.
     */
    private int selectedPosition;
    private OnItemClick mListener;
    private Context mContext;

    public ProductGridListAdapter(Context context) {
        this.mContext = context;
    }

    /**
     * Prepends "全部" carrying tradeId as its trade_id, so 5 industries give 6 rows. The selection
     * resets to that first row.
     */
    public void setDataList(List<GroupTagsData.Industry> dataList, String tradeId) {
        this.dataList.clear();
        GroupTagsData.Industry data = new GroupTagsData.Industry();
        data.template_industry = "全部";
        data.trade_id = tradeId;
        this.dataList.add(data);
        this.dataList.addAll(dataList);
        selectedPosition = 0;
        notifyDataSetChanged();
    }

    // 从ProductListAdapter复制数据和选中位置
    public void copyAdapter(ProductListAdapter adapter) {
        // With a new list, a later setDataList, which clears this.dataList, leaves the source
        // adapter's list intact. Each row is built with Industry.copy().
        this.dataList = new ArrayList<>();
        for (GroupTagsData.Industry i : adapter.getDataList()) {
            this.dataList.add(i.copy());
        }
        this.selectedPosition = adapter.getSelectedPosition();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public TextViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new TextViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_grid_title_list, parent, false));
    }

    public void setListener(OnItemClick listener) {
        mListener = listener;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        // Redraws both the old and the new row; moving from 2 to 5, for example, refreshes rows 2
        // and 5.
        notifyItemChanged(this.selectedPosition);
        this.selectedPosition = selectedPosition;
        notifyItemChanged(selectedPosition);
    }

    @Override
    public void onBindViewHolder(@NonNull TextViewHolder holder, int position) {
        holder.title.setText(dataList.get(position).template_industry);
        if (selectedPosition == position) {
            holder.title.setBackgroundResource(R.drawable.bg_corner_transparent_red_4);
            holder.title.setTextColor(mContext.getResources().getColor(R.color.color_accent));
        } else {
            holder.title.setBackgroundResource(R.drawable.bg_search_edit_text);
            holder.title.setTextColor(mContext.getResources().getColor(R.color.title_list));
        }
        // The click uses the position captured at bind time, and a rebind after
        // notifyDataSetChanged refreshes it.
        holder.itemView.setOnClickListener(view -> {
            if (position != selectedPosition) {
                notifyItemChanged(selectedPosition);
                selectedPosition = position;
                notifyItemChanged(position);
                if (mListener != null) {
                    // After setDataList, row 0 hands the listener the "全部" entry, whose trade_id
                    // is the tradeId that was passed in.
                    mListener.onClick(dataList.get(position));
                }
            }
        });
    }

    public List<GroupTagsData.Industry> getDataList() {
        // Returns the live list, not a copy.
        return dataList;
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    public class TextViewHolder extends RecyclerView.ViewHolder {

        TextView title;

        public TextViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tv);
        }
    }

    public interface OnItemClick {
        void onClick(GroupTagsData.Industry data);
    }
}
