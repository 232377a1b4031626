/*
 * Shows each group of a ClipTemplateModel as a numbered thumbnail row with a selection marker, and
 * renders group 0 to a bitmap through saveBitmap. onBindViewHolder keeps firstView pointing at a
 * view that draws group 0, so saveBitmap works after that row has scrolled away. A row tap moves
 * the shared selectItem index and forwards the tapped position to the OnItemClick listener.
 */
package com.pelreno.app.clipedit.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelreno.app.R;
import com.pelreno.app.clipedit.model.ClipTemplateModel;
import com.pelreno.app.clipedit.widget.ClipGroupThumbView;
import com.pelreno.app.standardtemplate.widget.TemplateView;

public class ClipGroupThumbAdapter extends RecyclerView.Adapter<ClipGroupThumbAdapter.ClipGroupThumbHolder> {
    private ClipTemplateModel clipTemplateModel;
    /**
     * Starts at 0, so the first row shows the selection marker before any tap.
     */
    private int selectItem;
    private OnItemClick mListener;
    private ClipGroupThumbView firstView;//for output bitmap

    public void setListener(OnItemClick mListener) {
        this.mListener = mListener;
    }

    public interface OnItemClick {
        void onItemClick(int pos);
    }

    public ClipGroupThumbAdapter(ClipTemplateModel clipTemplateModel) {
        this.clipTemplateModel = clipTemplateModel;
    }

    public ClipGroupThumbAdapter() {
    }

    public void setClipTemplateModel(ClipTemplateModel clipTemplateModel) {
        this.clipTemplateModel = clipTemplateModel;
        // Rebinding every row also resets firstView as soon as row 0 is bound again; selectItem
        // keeps its old index.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ClipGroupThumbHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_group_thumb, parent, false);
        return new ClipGroupThumbHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ClipGroupThumbHolder holder, int position) {
        // Only reached when the model is non-null, because getItemCount returns 0 without one.
        holder.clipGroupThumbView.setGroup(clipTemplateModel.groups.get(position));
        // Numbers are 1-based for display, so position 0 shows "1".
        holder.tvNumber.setText(String.valueOf(position + 1));
        holder.selectView.setVisibility(position == selectItem ? View.VISIBLE : View.GONE);

        // Holds the view last bound to group 0 so saveBitmap can render it; rebinding row 0
        // replaces it. When that view is bound to another row, a copy of its size keeps drawing group 0.
        if (position == 0) {
            firstView = holder.clipGroupThumbView;
        } else if (firstView == holder.clipGroupThumbView) {
            ClipGroupThumbView copy = new ClipGroupThumbView(firstView.getContext());
            copy.setGroup(clipTemplateModel.groups.get(0));
            // EXACTLY specs give the copy the old view's current pixel size, for example 120x80,
            // before layout; a view never laid out yields a 0x0 copy.
            copy.measure(View.MeasureSpec.makeMeasureSpec(firstView.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(firstView.getHeight(), View.MeasureSpec.EXACTLY));
            copy.layout(0, 0, firstView.getWidth(), firstView.getHeight());
            firstView = copy;
        }

        // position is captured at bind time. The old row is refreshed before selectItem changes
        // and the new row after, so the marker moves from one row to the other.
        holder.itemView.setOnClickListener(v -> {
            notifyItemChanged(selectItem);
            selectItem = position;
            notifyItemChanged(selectItem);
            if (mListener != null) {
                mListener.onItemClick(position);
            }
        });
    }

    /**
     * Returns null if row 0 has never been bound, for example with an empty or unset model.
     */
    public TemplateView.BitmapInfo saveBitmap(int maxWidth, int maxHeight) {
        if (firstView != null) {
            return firstView.saveBitmap(maxWidth, maxHeight);
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return clipTemplateModel != null ? clipTemplateModel.groups.size() : 0;
    }

    /**
     * Inner, non-static class; its fields are looked up once per inflated item_group_thumb view.
     */
    class ClipGroupThumbHolder extends RecyclerView.ViewHolder {
        public ClipGroupThumbView clipGroupThumbView;
        public TextView tvNumber;
        public View selectView;

        public ClipGroupThumbHolder(@NonNull View itemView) {
            super(itemView);
            clipGroupThumbView = itemView.findViewById(R.id.thumb);
            tvNumber = itemView.findViewById(R.id.tv_number);
            selectView = itemView.findViewById(R.id.view_select);
        }
    }
}
