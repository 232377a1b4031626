/*
 * RecyclerView adapter for a row of colour swatches: setData replaces the list, setItem marks one
 * position, and a tap both marks that swatch and passes its fill colour to the listener. The
 * selection is a single index that setData does not reset, so after new data it marks the same
 * position.
 */
package com.pelreno.app.standardtemplate.adapter;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * List of colour swatches (item views built in code): a round swatch with a border colour; the selected one gets a
 * white ring. setItem(-1) clears the selection.
 */
public class ColorListAdapter extends RecyclerView.Adapter<ColorListAdapter.Holder> {

    public static class ColorInfo {
        public int fillColor;
        public int borderColor;

        public ColorInfo(int fillColor, int borderColor) {
            this.fillColor = fillColor;
            this.borderColor = borderColor;
        }
    }

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    private List<ColorInfo> mData = new ArrayList<>();
    /**
     * -1 matches no position, so every swatch gets its normal border.
     */
    private int mSelected = -1;
    private OnColorSelectedListener mListener;

    public void setData(ArrayList<ColorInfo> data) {
        // The caller's list is kept as given, not copied.
        mData = data;
        notifyDataSetChanged();
    }

    public void setItem(int position) {
        mSelected = position;
        notifyDataSetChanged();
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        mListener = listener;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = new View(parent.getContext());
        // 28 dp in pixels, with a margin of a sixth of that on each side; at density 2 the swatch
        // is 56 px and each margin 56 / 6 = 9 px (integer division).
        int size = (int) (28 * parent.getResources().getDisplayMetrics().density);
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(size, size);
        lp.setMargins(size / 6, size / 6, size / 6, size / 6);
        view.setLayoutParams(lp);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        ColorInfo info = mData.get(position);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(info.fillColor);
        float density = holder.itemView.getResources().getDisplayMetrics().density;
        // Selected: a 3 dp white ring; otherwise a 1 dp ring in the item's border colour, for
        // example 3 px versus 1 px at density 1.
        if (position == mSelected) {
            drawable.setStroke((int) (3 * density), Color.WHITE);
        } else {
            drawable.setStroke((int) density, info.borderColor);
        }
        holder.itemView.setBackground(drawable);
        holder.itemView.setOnClickListener(v -> {
            // The position is read at click time rather than captured at bind; setItem rebinds
            // every swatch so the old ring disappears. The colour reported is the fillColor
            // captured when this row was bound.
            setItem(holder.getAdapterPosition());
            if (mListener != null) {
                mListener.onColorSelected(info.fillColor);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
