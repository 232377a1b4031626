/*
 * Shows a row of style thumbnails with one selected index, whose row is drawn with an outline.
 * Tapping a different row moves the outline and passes that row's StyleBean to the listener.
 * setSelected moves the outline in code without calling the listener.
 */
package com.pelreno.app.standardtemplate.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelreno.app.R;

import java.util.ArrayList;
import java.util.List;

public class StyleListAdapter extends RecyclerView.Adapter<StyleListAdapter.StyleListHolder> {
    /**
     * Defaults to 0, so the first thumbnail is outlined before any call to setSelected.
     */
    private int mSelected;
    /**
     * Starts empty rather than null, so getItemCount returns 0 before setList.
     */
    private List<StyleBean> list = new ArrayList<>();

    public void setListener(OnStyleClickListener listener) {
        this.listener = listener;
    }

    private OnStyleClickListener listener;

    public void setList(List<StyleBean> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    /**
     * Rebinds the old and the new row, so only one outline shows; the listener is not called.
     */
    public void setSelected(int position) {
        notifyItemChanged(mSelected);
        mSelected = position;
        notifyItemChanged(position);
    }

    @NonNull
    @Override
    public StyleListHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new StyleListHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_style, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull StyleListHolder holder, int position) {
        holder.iv.setImageResource(list.get(position).resId);
        if (mSelected == position) {
            holder.outline.setVisibility(View.VISIBLE);
        } else {
            holder.outline.setVisibility(View.GONE);
        }
        holder.itemView.setOnClickListener(v -> {
            // A tap on the row already selected does nothing and is not reported.
            if (mSelected != position) {
                notifyItemChanged(mSelected);
                mSelected = position;
                notifyItemChanged(position);
                if (listener != null) listener.onClickStyle(list.get(position));
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public interface OnStyleClickListener {
        void onClickStyle(StyleBean styleBean);
    }

    public class StyleListHolder extends RecyclerView.ViewHolder {

        public ImageView iv;
        public View outline;

        public StyleListHolder(@NonNull View itemView) {
            super(itemView);
            iv = itemView.findViewById(R.id.iv);
            outline = itemView.findViewById(R.id.select_view);
        }
    }

    /**
     * Carries a fill color, a stroke color and width, and a drawable id; this adapter reads only
     * resId, for the thumbnail.
     */
    public static class StyleBean {
        public StyleBean(int color, int strokeColor, int strokeWidth, int resId) {
            this.color = color;
            this.strokeColor = strokeColor;
            this.strokeWidth = strokeWidth;
            this.resId = resId;
        }

        public int color;
        public int strokeColor;
        public int strokeWidth;
        public int resId;
    }
}
