/*
 * Binds purchase records to rows showing the validity period, the name and price, the order
 * number, and remaining over total points. The status code picks the colors and the corner badge:
 * 3 and 4 grey out the row, while 1 and 2 keep the normal colors, with 2 split further by the
 * remaining balance.
 */
package com.pelreno.app.homepage.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelreno.app.R;
import com.pelreno.app.homepage.data.PayLog;
import com.pelreno.app.homepage.data.PayLog.PayLogList;

import java.util.ArrayList;
import java.util.List;

public class PayRecordsAdapter extends RecyclerView.Adapter<PayRecordsAdapter.ViewHolder> {
    private Context mContext;
    private List<PayLogList> list = new ArrayList<>();

    public PayRecordsAdapter(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * 设置列表
     */
    public void setList(List<PayLogList> list) {
        // Keeps the caller's list itself. It must not be null, since getItemCount reads its size.
        this.list = list;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_pay_record, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        //可用 /总
        final PayLogList logList = list.get(position);
        // Shows the period as start~end, with both dates in yyyy.MM.dd.
        holder.tv_date.setText(PayLog.formatDate("yyyy.MM.dd", logList.start_time) + "~" + PayLog.formatDate("yyyy.MM.dd", logList.end_time));
        // Every ".00" is removed from the price, so "99.00" shows as 99 while "99.50" stays
        // unchanged.
        holder.tv_money.setText(PayLog.processName(logList.name) + "：￥" + logList.price.replace(".00", ""));
        holder.tv_id.setText("订单号：" + logList.order_id);
        // Appending "" turns the number into text, so setText does not take the int overload,
        // which would read it as a string resource id.
        holder.tv_left.setText(logList.point_balance + "");
        holder.tv_total.setText("/" + logList.point_total);
        // Statuses 3 and 4 grey out the bar, the price and the points. Status 3 gets jiaobiao4 and
        // status 4 gets jiaobiao3.
        if (logList.status == 4 || logList.status == 3) {
            int color = mContext.getResources().getColor(R.color.text_gray);
            holder.v.setBackgroundColor(color);
            holder.tv_money.setTextColor(color);
            holder.tv_left.setTextColor(color);
            holder.tv_total.setTextColor(color);
            if (logList.status == 3) {
                holder.iv.setImageResource(R.drawable.jiaobiao4);
            } else {
                holder.iv.setImageResource(R.drawable.jiaobiao3);
            }
        } else {
            int color = mContext.getResources().getColor(R.color.title_list);
            holder.v.setBackgroundColor(color);
            holder.tv_money.setTextColor(color);
            holder.tv_left.setTextColor(mContext.getResources().getColor(R.color.color_accent));
            holder.tv_total.setTextColor(color);
            if (logList.status == 2) {
                // A status-2 record with no points left, meaning 0 or below, gets jiaobiao2;
                // otherwise it gets jiaobiao1.
                if (logList.point_balance <= 0) {
                    holder.iv.setImageResource(R.drawable.jiaobiao2);
                } else {
                    holder.iv.setImageResource(R.drawable.jiaobiao1);
                }
            } else if (logList.status == 1) {
                // For statuses outside 1 to 4 the badge is never set, so a recycled holder keeps
                // the badge of the row it showed before.
                holder.iv.setImageResource(R.drawable.jiaobiao5);
            }
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tv_date;
        View v;
        TextView tv_money;
        TextView tv_id;
        TextView tv_left;
        TextView tv_total;
        TextView tv;
        ImageView iv;

        public ViewHolder(View itemView) {
            super(itemView);
            tv_date = itemView.findViewById(R.id.tv_date);
            v = itemView.findViewById(R.id.view);
            tv_money = itemView.findViewById(R.id.tv_money);
            tv_id = itemView.findViewById(R.id.tv_id);
            tv_left = itemView.findViewById(R.id.tv_left);
            tv_total = itemView.findViewById(R.id.tv_total);
            iv = itemView.findViewById(R.id.iv);
            tv = itemView.findViewById(R.id.tv);
        }
    }
}
