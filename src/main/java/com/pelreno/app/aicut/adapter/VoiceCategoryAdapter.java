/*
 * Shows the voice categories from a VoiceData as tabs and highlights the tab at selectIndex, which
 * starts at 0. Tapping a tab moves the highlight and passes that category's voice list to the
 * listener. setData does not call the listener, so the first category's list is not sent until a
 * tab is tapped.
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
import com.pelreno.app.aicut.data.VoiceData;
import com.pelreno.app.utils.ScreenUtil;

import java.util.List;

public class VoiceCategoryAdapter extends RecyclerView.Adapter<VoiceCategoryAdapter.ViewHolder> {
    private VoiceData data;
    private int selectIndex;
    private OnVoiceCategoryChanged listener;

    public void setData(VoiceData data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public void setListener(OnVoiceCategoryChanged listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_voice_category, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Each row shows the title of the category at that position.
        holder.tv.setText(data.category_list.get(position).title);
        if (selectIndex == position) {
            holder.tv.getShapeDrawableBuilder().setSolidGradientColors(Color.parseColor("#8FEADAFE"), Color.parseColor("#8FFAE5FF")).setRadius(ScreenUtil.INSTANCE.dp2px(20)).intoBackground();
            holder.tv.getTextColorBuilder().setTextGradientColors(Color.parseColor("#AA6BFB"), Color.parseColor("#FF87EB")).intoTextColor();
        } else {
            holder.tv.getShapeDrawableBuilder().setSolidGradientColors(Color.parseColor("#F6F6F6"), Color.parseColor("#F6F6F6")).setRadius(ScreenUtil.INSTANCE.dp2px(20)).intoBackground();
            holder.tv.getTextColorBuilder().setTextGradientColors(Color.parseColor("#4d4d4d"), Color.parseColor("#4d4d4d")).intoTextColor();
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, a tap changes nothing, not even the highlight. With one,
                // the old and new tabs are redrawn before the voice list is passed on.
                if (listener != null) {
                    notifyItemChanged(selectIndex);
                    selectIndex = position;
                    notifyItemChanged(selectIndex);
                    listener.onChanged(data.category_list.get(position).voice_list);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // No data counts as 0 rows. Once data is set, category_list must not be null.
        return data == null ? 0 : data.category_list.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ShapeTextView tv;

        public ViewHolder(View itemView) {
            super(itemView);
            tv = itemView.findViewById(R.id.tv);
        }
    }

    public interface OnVoiceCategoryChanged {
        void onChanged(List<VoiceData.Voice> voiceList);
    }
}
