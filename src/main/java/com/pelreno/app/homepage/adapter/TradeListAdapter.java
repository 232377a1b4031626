/*
 * Shows trade names as selectable rows. The row at selectedPosition gets a visible underline and
 * accent text, and all other rows black text with no underline. setDataList hands in the whole
 * list, taps move the selection and rebind the two affected rows before reporting the tapped
 * entry, and getSelectData returns the entry at the selected index.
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
import com.pelreno.app.homepage.data.TradeListData;

import java.util.ArrayList;
import java.util.List;

public class TradeListAdapter extends RecyclerView.Adapter<TradeListAdapter.TextViewHolder> {
    private List<TradeListData.ListData> dataList = new ArrayList<>();
    /**
     * Index of the selected row. It is 0 after construction and is not reset when a new list is
     * set.
     */
    private int selectedPosition;
    private Context mContext;

    public TradeListAdapter(Context context) {
        mContext = context;
    }

    /**
     * Requires a non-empty list and an index inside it, since List.get throws
     * IndexOutOfBoundsException otherwise. setDataList leaves the index as it was, so a shorter
     * new list can leave it out of range.
     */
    public TradeListData.ListData getSelectData() {
        return dataList.get(selectedPosition);
    }

    @NonNull
    @Override
    public TextViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new TextViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_template_category, parent, false));
    }

    public void setDataList(List<TradeListData.ListData> list) {
        // Stores the caller's list object directly and keeps the current selection index.
        dataList = list;
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * The old row is rebound before the assignment and the new row after it, so the underline
     * moves instead of appearing on two rows. The index is not range-checked.
     */
    public void setSelectedPosition(int selectedPosition) {
        notifyItemChanged(this.selectedPosition);
        this.selectedPosition = selectedPosition;
        notifyItemChanged(this.selectedPosition);
    }

    public List<TradeListData.ListData> getDataList() {
        return dataList;
    }

    public void setListener(OnItemClick listener) {
        mListener = listener;
    }

    public interface OnItemClick {
        void onClick(TradeListData.ListData data);
    }

    private OnItemClick mListener;

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onBindViewHolder(@NonNull TextViewHolder holder, int position) {
        holder.title.setText(dataList.get(position).app_trade_name);
        // Underline visibility and colour are set in both branches because a recycled row keeps
        // whatever its previous bind applied.
        if (position == selectedPosition) {
            holder.underLine.setVisibility(View.VISIBLE);
            holder.title.setTextColor(mContext.getResources().getColor(R.color.color_accent));
        } else {
            holder.underLine.setVisibility(View.GONE);
            holder.title.setTextColor(mContext.getResources().getColor(R.color.black));
        }
        holder.itemView.setOnClickListener(view -> {
            // Compares against the position captured at bind time. Tapping the selected row
            // changes nothing and does not call the listener.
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

    public class TextViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        View underLine;

        public TextViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tv);
            underLine = itemView.findViewById(R.id.underline);
        }
    }

}
