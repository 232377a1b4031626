/*
 * Shows industry tags as a single-choice list, led by a "全部" row that carries the given trade id.
 * The selected index is drawn with the accent background and color. A tap on another row moves the
 * selection, redraws both rows and passes that row's Industry to the listener. getDataList and
 * getSelectedPosition let ProductGridListAdapter and another ProductListAdapter copy this state.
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

public class ProductListAdapter extends RecyclerView.Adapter<ProductListAdapter.TextViewHolder> {

    private List<GroupTagsData.Industry> dataList = new ArrayList<>();
    /**
     * Holds the highlighted row index. setDataList resets it to 0, and setSelectedPosition does
     * not check it against the row count.
     */
    private int selectedPosition;
    private OnItemClick mListener;
    private Context mContext;

    public ProductListAdapter(Context context) {
        this.mContext = context;
    }

    /**
     * Row 0 is always "全部", with tradeId as its trade_id, and the selection resets to it.
     */
    public void setDataList(List<GroupTagsData.Industry> dataList, String tradeId) {
        this.dataList.clear();
        GroupTagsData.Industry data = new GroupTagsData.Industry();
        data.template_industry = "全部";
        data.trade_id = tradeId;
        this.dataList.add(data);
        this.dataList.addAll(dataList);
        this.selectedPosition = 0;
        notifyDataSetChanged();
    }

    // 快速更新
    public void copyAdapter(ProductListAdapter adapter) {

        // Copies the source adapter's list, so a later setDataList on either adapter leaves the
        // other one's rows alone.
        this.dataList = new ArrayList<>(adapter.getDataList());
        // The copied rows still share their Industry objects with the source adapter, whereas the
        // grid adapter's copyAdapter calls copy() on each one.
        this.selectedPosition = adapter.getSelectedPosition();
        notifyDataSetChanged();

    }

    @NonNull
    @Override
    public TextViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new TextViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_title_list, parent, false));
    }

    public void setListener(OnItemClick listener) {
        mListener = listener;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        // Redraws the previously selected row, then the new one; moving from 1 to 3, for example,
        // refreshes rows 1 and 3.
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
        holder.itemView.setOnClickListener(view -> {
            // A tap on the selected row neither redraws anything nor calls the listener.
            if (position != selectedPosition) {
                notifyItemChanged(selectedPosition);
                selectedPosition = position;
                notifyItemChanged(position);
                if (mListener != null) {
                    mListener.onClick(dataList.get(position));
                }
            }

        });
    }

    /**
     * Returns the live list. Both product adapters copy it in copyAdapter.
     */
    public List<GroupTagsData.Industry> getDataList() {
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
