/*
 * Lists count-change records, with one row per record showing the reason, the order number, a
 * signed and coloured amount, and a formatted time.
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
import com.pelreno.app.homepage.data.CountRecords;
import com.pelreno.app.utils.Utils;

import java.util.List;

public class CountRecordsAdapter extends RecyclerView.Adapter<CountRecordsAdapter.CountRecordsViewHolder> {

    /**
     * Stays null until setList is called. The caller's list is kept as is.
     */
    private List<CountRecords.Record> list;

    private Context mContext;

    public CountRecordsAdapter(Context context) {
        mContext = context;
    }

    public void setList(List<CountRecords.Record> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public CountRecordsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        return new CountRecordsViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_count_records, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull CountRecordsViewHolder holder, int position) {
        CountRecords.Record record = list.get(position);
        holder.tv_reason.setText(record.change_reason);
        holder.tv_order.setText("订单号："+ record.order_id);
        // Type 1 shows a green plus sign. Any other value falls into the red minus branch.
        if ( record.change_type == 1) {
            //+  绿色
            holder.tv_amount.setTextColor(mContext.getColor(R.color.green));
            holder.tv_amount.setText("+"+ record.number);
        } else {
            //-  红色
            holder.tv_amount.setTextColor(mContext.getColor(R.color.color_accent));
            holder.tv_amount.setText("-"+ record.number);
        }
        // The raw update_time is formatted through Utils.changeDateString before display.
        holder.tv_time.setText(Utils.changeDateString(record.update_time));
    }

    @Override
    public int getItemCount() {
        // Returns 0 before any list is set, so binding is never attempted on null.
        if (list == null) {
            return 0;
        }
        return list.size();
    }

    public static class CountRecordsViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_time;
        public TextView tv_reason;
        public TextView tv_order;
        public TextView tv_amount;

        public CountRecordsViewHolder(@NonNull View itemView) {
            super(itemView);
            tv_time = itemView.findViewById(R.id.tv_time);
            tv_reason = itemView.findViewById(R.id.tv_reason);
            tv_order = itemView.findViewById(R.id.tv_order);
            tv_amount = itemView.findViewById(R.id.tv_amount);
        }
    }
}
