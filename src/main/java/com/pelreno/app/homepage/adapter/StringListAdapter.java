/*
 * Shows ChooseItem names as a single-choice list with one highlighted row. A tap on another row
 * moves the highlight, redraws the old and new rows, and passes that row's item to the listener.
 * setSelectedPosition moves the highlight without calling the listener.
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
import com.pelreno.app.homepage.data.ChooseItem;

import java.util.ArrayList;
import java.util.List;

public class StringListAdapter extends RecyclerView.Adapter<StringListAdapter.TextViewHolder> {

    private List<ChooseItem> dataList = new ArrayList<>();
    /**
     * Starts at 0, so the first row is highlighted before any tap.
     */
    private int selectedPosition;
    private OnItemClick mListener;
    private Context mContext;

    public StringListAdapter(Context context) {
        this.mContext = context;
    }

    public void setDataList(List<ChooseItem> dataList) {
        // Keeps the caller's list and leaves selectedPosition unchanged, so an index from the old
        // list carries over; if it lies past the end of the new list, no row is highlighted.
        this.dataList = dataList;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public TextViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new TextViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_title_list_12, parent, false));
    }

    public void setListener(OnItemClick listener) {
        mListener = listener;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        // Redraws the old row first and then the new one; moving from 0 to 2, for example,
        // refreshes rows 0 and 2.
        notifyItemChanged(this.selectedPosition);
        this.selectedPosition = selectedPosition;
        notifyItemChanged(selectedPosition);
    }

    @Override
    public void onBindViewHolder(@NonNull TextViewHolder holder, int position) {
        holder.title.setText(dataList.get(position).name);
        if (selectedPosition == position) {
            holder.title.setBackgroundResource(R.drawable.bg_corner_transparent_red_4);
            holder.title.setTextColor(mContext.getResources().getColor(R.color.color_accent));
        } else {
            holder.title.setBackgroundResource(R.drawable.bg_search_edit_text);
            holder.title.setTextColor(mContext.getResources().getColor(R.color.title_list));
        }
        holder.itemView.setOnClickListener(view -> {
            // Uses the position captured at bind time; a tap on the highlighted row does nothing.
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
        void onClick(ChooseItem data);
    }
}
