/*
 * Renders the titles of one AiTemplate.C1's c1 list as selectable tabs. The selected tab gets a
 * gradient background and gradient text; the others get a gray drawable. A tap moves the
 * selection, redraws the old and new tabs, and reports the tapped index to the listener.
 */
package com.pelreno.app.aicut.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.hjq.shape.view.ShapeTextView;
import com.pelreno.app.R;
import com.pelreno.app.aicut.data.AiTemplate;
import com.pelreno.app.utils.ScreenUtil;

public class AiTemplateGroupAdapter extends RecyclerView.Adapter<AiTemplateGroupAdapter.ViewHolder> {

    /**
     * Null until setData is called; getItemCount reports zero until then, so binding never reads
     * it early.
     */
    private AiTemplate.C1 dataList;

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View view) {
            super(view);
            tv = view.findViewById(R.id.tv);
        }

        ShapeTextView tv;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ai_template_group, parent, false);
        return new ViewHolder(v);
    }

    public void setData(AiTemplate.C1 data) {
        this.dataList = data;
        notifyDataSetChanged();
    }

    private AiTemplateGroupListener listener;
    /**
     * Starts at 0, so the first tab is highlighted before any tap.
     */
    private int selectIndex;

    public interface AiTemplateGroupListener {
        void onGroupClick(int index);
    }

    public void setListener(AiTemplateGroupListener listener) {
        this.listener = listener;
    }

    public int getSelectIndex() {
        return selectIndex;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.tv.setText(dataList.c1.get(position).title);

        if (selectIndex == position) {
            // The selected look uses the shape builder's gradient fill with a 20dp radius, and a
            // text gradient applied through the text color builder.
            holder.tv.getShapeDrawableBuilder().setSolidGradientColors(Color.parseColor("#8FEADAFE"), Color.parseColor("#8FFAE5FF")).setRadius(ScreenUtil.INSTANCE.dp2px(20f)).intoBackground();
            holder.tv.getShapeDrawableBuilder().setRadius(ScreenUtil.INSTANCE.dp2px(20f));
            holder.tv.getTextColorBuilder().setTextGradientColors(Color.parseColor("#AA6BFB"), Color.parseColor("#FF87EB")).intoTextColor();
        } else {
            holder.tv.setBackgroundResource(R.drawable.bg_corner_light_gray_20);
            // The same color is passed twice, giving the unselected text a flat gradient in one
            // color.
            holder.tv.getTextColorBuilder().setTextGradientColors(Color.parseColor("#4d4d4d"), Color.parseColor("#4d4d4d")).intoTextColor();
        }

        // Notifying the previous index before updating selectIndex lets that row rebind with the
        // unselected style, and the new row rebinds as selected.
        holder.itemView.setOnClickListener(v -> {
            notifyItemChanged(selectIndex);
            selectIndex = position;
            notifyItemChanged(selectIndex);
            if (listener != null) {
                listener.onGroupClick(position);
            }
        });
    }


    @Override
    public int getItemCount() {
        if (dataList == null || dataList.c1 == null) {
            return 0;
        }
        return dataList.c1.size();
    }
}
