/*
 * Shows up to 8 image URLs in a list and marks one as selected by showing an overlay view on that
 * row. A tap or findData moves the mark, and a tap also reports the URL to an OnImageClick
 * listener. selectedPosition is the only selection state. Each change notifies both the old row
 * and the new row, so both redraw.
 */
package com.pelreno.app.homepage.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pelreno.app.R;

import java.util.ArrayList;
import java.util.List;

public class ImageViewAdapter extends RecyclerView.Adapter<ImageViewAdapter.ImageViewHolder> {

    private List<String> data = new ArrayList<>();

    /**
     * -1 means nothing is selected.
     */
    private int selectedPosition = -1;

    private Context mContext;

    public ImageViewAdapter(Context context) {
        mContext = context;
    }

    /**
     * The old row is refreshed to hide its overlay, and the new row is refreshed to show it.
     */
    public void setSelectedPosition(int selectedPosition) {
        notifyItemChanged(this.selectedPosition);
        this.selectedPosition = selectedPosition;
        notifyItemChanged(this.selectedPosition);
    }

    /**
     * The selection is cleared first, so it stays at -1 when no URL matches. Otherwise the first
     * equal URL is selected. TextUtils.equals also treats two nulls as equal.
     */
    public void findData(String overUrl) {
        setSelectedPosition(-1);
        for (int i = 0; i < data.size(); i++) {
            if (TextUtils.equals(overUrl, data.get(i))) {
                setSelectedPosition(i);
                break;
            }
        }
    }

    /**
     * The items are copied into the adapter's own list, and a null argument leaves it empty.
     */
    public void setData(List<String> data) {
        this.data.clear();
        if (data != null) {
            this.data.addAll(data);
        }
        notifyDataSetChanged();
    }

    private OnImageClick mListener;

    public void setListener(OnImageClick mListener) {
        this.mListener = mListener;
    }

    @NonNull
    @Override
    public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ImageViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_image, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ImageViewHolder holder, int position) {
        Glide.with(mContext).load(data.get(position)).centerCrop().into(holder.imageView);

        // Only the row at selectedPosition shows the overlay.
        if (selectedPosition == position) {
            holder.view.setVisibility(View.VISIBLE);
        } else {
            holder.view.setVisibility(View.GONE);
        }

        // Same steps as setSelectedPosition, using the position captured at bind time.
        holder.itemView.setOnClickListener(v -> {
            notifyItemChanged(selectedPosition);
            selectedPosition = position;
            notifyItemChanged(position);
            if (mListener != null) {
                mListener.onClick(data.get(position));
            }
        });
    }

    /**
     * For example, 12 URLs give 8 rows, so a match found by findData at index 8 or later marks no
     * visible row.
     */
    @Override
    public int getItemCount() {
        // 最多显示 8 张
        return Math.min(data.size(), 8);
    }

    public static class ImageViewHolder extends RecyclerView.ViewHolder {

        private ImageView imageView;

        private View view;

        public ImageViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.iv);
            view = itemView.findViewById(R.id.view);
        }
    }


    public interface OnImageClick {
        public void onClick(String value);
    }

    public static class Data {
        public int errno;
        public String errormsg;
        public DataList data;

        public static class DataList {
            public List<String> list;
        }
    }
}
