/*
 * Strip of group thumbnails for a TemplateModel: setTemplateModel collects the numbers of the
 * listed groups into mGroups, and each row maps its position to a group through that list. Each
 * row draws its group live through ThumbView, which registers itself with the group so the group's
 * redraws reach it. A tap on another row selects it and reports onItemSelected, while a tap on the
 * selected row reports onItemEdit with the row width. mContext comes from
 * onAttachedToRecyclerView, so saveBitmap returns null until the adapter is attached.
 */
package com.pelreno.app.standardtemplate.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelreno.app.standardtemplate.model.GroupModel;
import com.pelreno.app.standardtemplate.model.TemplateModel;
import com.pelreno.app.standardtemplate.widget.TemplateView;

import java.util.ArrayList;
import java.util.List;

/**
 * Strip of group thumbnails (item views built in code): lists only groups whose getVisibility() is false, in the
 * order of the editor's TemplateView list; positions start at 0, badges at 1.
 */
public class GroupThumbAdapter extends RecyclerView.Adapter<GroupThumbAdapter.Holder> {

    public interface OnItemSelectedListener {
        void onItemSelected(int position);

        void onItemEdit(int position, int width);
    }

    private TemplateModel mTemplateModel;
    // Group number of each thumbnail
    private final List<Integer> mGroups = new ArrayList<>();
    private int mSelected;
    private OnItemSelectedListener mListener;
    private Context mContext;

    public void setTemplateModel(TemplateModel templateModel) {
        mTemplateModel = templateModel;
        mGroups.clear();
        // Group numbers run 1 to groupSize inclusive; for example groupSize 3 with group 2
        // returning true gives mGroups [1, 3].
        for (int g = 1; g <= templateModel.groupSize; g++) {
            if (!templateModel.groups.get(g).getVisibility()) {
                mGroups.add(g);
            }
        }
        // Every new model puts the selection back on the first row.
        mSelected = 0;
        notifyDataSetChanged();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mListener = listener;
    }

    /**
     * Group number of the first thumbnail, or -1 when there is none.
     */
    public int getFirstIndex() {
        // Returns a group number, not a position: for mGroups [2, 4] it is 2.
        return mGroups.isEmpty() ? -1 : mGroups.get(0);
    }

    public void setSelectedItem(int position) {
        // Only the old and the new row are rebound, so just those two redraw their border.
        notifyItemChanged(mSelected);
        mSelected = position;
        notifyItemChanged(mSelected);
    }

    /**
     * Snapshot of the first group, used as the cover; null while there are no groups.
     */
    public TemplateView.BitmapInfo saveBitmap(int maxWidth, int maxHeight) {
        if (mGroups.isEmpty() || mContext == null) {
            return null;
        }
        // Uses the group at position 0, so a group left out of the strip is never the cover.
        return TemplateView.saveGroupBitmap(mContext, mTemplateModel.groups.get(mGroups.get(0)), maxWidth, maxHeight);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mContext = recyclerView.getContext();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        // Each item is a 56 dp square (168 px at density 3) that stacks the thumbnail, the number
        // badge at bottom-left on translucent black, and the 2 dp white selection border on top.
        int size = (int) (56 * context.getResources().getDisplayMetrics().density);
        FrameLayout item = new FrameLayout(context);
        item.setLayoutParams(new RecyclerView.LayoutParams(size, size));
        ThumbView thumb = new ThumbView(context);
        item.addView(thumb, new FrameLayout.LayoutParams(size, size));
        TextView number = new TextView(context);
        number.setTextColor(Color.WHITE);
        number.setBackgroundColor(0x80000000);
        item.addView(number, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.BOTTOM));
        View select = new View(context);
        GradientDrawable border = new GradientDrawable();
        border.setStroke((int) (2 * context.getResources().getDisplayMetrics().density), Color.WHITE);
        select.setBackground(border);
        item.addView(select, new FrameLayout.LayoutParams(size, size));
        return new Holder(item, thumb, number, select);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        holder.thumb.setGroup(mTemplateModel.groups.get(mGroups.get(position)));
        // The badge shows position + 1, not the group number: mGroups [1, 3] gives badges 1 and 2.
        holder.number.setText(String.valueOf(position + 1));
        holder.select.setVisibility(position == mSelected ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            // Without a listener a tap only moves the selection; with one, a tap on the already
            // selected row asks for editing, and any other row is selected first and then
            // reported.
            if (mListener == null) {
                setSelectedItem(pos);
            } else if (pos == mSelected) {
                mListener.onItemEdit(pos, v.getWidth());
            } else {
                setSelectedItem(pos);
                mListener.onItemSelected(pos);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mGroups.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ThumbView thumb;
        final TextView number;
        final View select;

        Holder(View itemView, ThumbView thumb, TextView number, View select) {
            super(itemView);
            this.thumb = thumb;
            this.number = number;
            this.select = select;
        }
    }

    /**
     * Thumbnail: draws the whole group scaled and centred, without edit frames, and redraws when the group changes.
     */
    static class ThumbView extends View {
        private GroupModel mGroup;

        ThumbView(Context context) {
            super(context);
            setBackgroundColor(Color.BLACK);
        }

        void setGroup(GroupModel group) {
            mGroup = group;
            // A group holds just one thumb target, the last ThumbView bound to it, and
            // notifyRedraw invalidates that view.
            group.setThumbTarget(this);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Nothing is drawn until the view has been laid out and its width is no longer 0.
            if (mGroup != null && getWidth() > 0) {
                canvas.save();
                canvas.concat(TemplateView.fitMatrix(mGroup.getSize(), getWidth(), getHeight()));
                mGroup.draw(canvas, false);
                canvas.restore();
            }
        }
    }
}
