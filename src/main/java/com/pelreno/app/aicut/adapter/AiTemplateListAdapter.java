/*
 * Lists AiTemplate entries with title and description and highlights one selected entry with an
 * outlined background. Selection changes either by a tap, which also notifies the listener with
 * the tapped template, or by setSelectIndex. setSelectIndex accepts an index or a template looked
 * up in the current list. Each change rebinds only the previously and newly selected rows.
 */
package com.pelreno.app.aicut.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelreno.app.R;
import com.pelreno.app.aicut.data.AiTemplate;

import java.util.List;

public class AiTemplateListAdapter extends RecyclerView.Adapter<AiTemplateListAdapter.ViewHolder> {

    private List<AiTemplate> dataList;
    /**
     * Defaults to 0, so the first entry is outlined until something else is chosen; -1 is used
     * when no entry should be highlighted.
     */
    private int selectIndex;

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View view) {
            super(view);
            tv_title = view.findViewById(R.id.tv_title);
            tv_description = view.findViewById(R.id.tv_description);
            bg = view.findViewById(R.id.bg);
        }

        TextView tv_title;
        TextView tv_description;
        View bg;
    }

    private AiTemplateListListener listener;

    public interface AiTemplateListListener {
        void onItemClick(AiTemplate s);
    }

    public void setListener(AiTemplateListListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ai_template_list, parent, false);
        return new ViewHolder(v);
    }

    public void setDataList(List<AiTemplate> dataList) {
        this.dataList = dataList;
        notifyDataSetChanged();
    }

    /**
     * Matches by reference identity, not equals, so a template must be the same object found in
     * dataList. An equal copy or an absent template sets the selection to -1. It reads dataList
     * without a null check, so setDataList must have been called first.
     */
    public void setSelectIndex(AiTemplate t) {
        boolean ifFind = false;
        for (int i = 0; i < dataList.size(); i++) {
            if (t == dataList.get(i)) {
                ifFind = true;
                setSelectIndex(i);
                break;
            }
        }
        if (!ifFind) {
            setSelectIndex(-1);
        }
    }

    /**
     * The old index is notified before it is overwritten, so both the row losing and the row
     * gaining the outline rebind.
     */
    public void setSelectIndex(int selectIndex) {
        notifyItemChanged(this.selectIndex);
        this.selectIndex = selectIndex;
        notifyItemChanged(selectIndex);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        AiTemplate aiTemplate = dataList.get(position);
        holder.tv_title.setText(aiTemplate.title);
        // A null or empty title hides the title view, leaving only the description visible.
        if (TextUtils.isEmpty(aiTemplate.title)) {
            holder.tv_title.setVisibility(View.GONE);
        } else {
            holder.tv_title.setVisibility(View.VISIBLE);
        }
        holder.tv_description.setText(aiTemplate.text);
        if (selectIndex == position) {
            holder.bg.setBackgroundResource(R.drawable.bg_corner_light_gray_8_outline);
        } else {
            holder.bg.setBackgroundResource(R.drawable.bg_corner_light_gray_8);
        }

        // The position captured at bind time is used for the new selection, and the listener
        // receives the template object bound to this row.
        holder.itemView.setOnClickListener(v -> {
            notifyItemChanged(selectIndex);
            selectIndex = position;
            notifyItemChanged(position);
            if (listener != null) {
                listener.onItemClick(aiTemplate);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Reports zero before setDataList so the adapter can be attached without data.
        if (dataList == null) {
            return 0;
        }
        return dataList.size();
    }
}
