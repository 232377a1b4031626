/*
 * Shows a tab row of editable property names, with an underline under the entry at
 * selectedPosition. Each tap moves the underline and passes the tapped SXEditablePropertyEx to the
 * listener. setItem and getSelectObject both act on the entry at selectedPosition.
 */
package com.pelreno.app.standardtemplate.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelreno.app.R;
import com.pelreno.app.standardtemplate.model.SXEditablePropertyEx;
import com.quaveren.common.editable.SXEditableProperty;

import java.util.ArrayList;
import java.util.List;

public class TitleItemAdapter extends RecyclerView.Adapter<TitleItemAdapter.TextViewHolder> {
    private List<SXEditablePropertyEx> mActionList = new ArrayList<>();

    /**
     * Starts at 0, so the first title is underlined and is the one getSelectObject returns until a
     * tap.
     */
    private int selectedPosition = 0;

    private Context mContext;

    @NonNull
    @Override
    public TextViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with the context given to the constructor, not with the parent's context.
        return new TextViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_title, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull TextViewHolder holder, int position) {
        holder.tv.setText(mActionList.get(position).property.getName());
        if (selectedPosition == position) {
            holder.underLine.setVisibility(View.VISIBLE);
        } else {
            holder.underLine.setVisibility(View.GONE);
        }

        // Nothing checks whether the row is already selected, so tapping the current tab reports
        // it to the listener again.
        holder.itemView.setOnClickListener(v -> {
            notifyItemChanged(selectedPosition);
            selectedPosition = position;
            notifyItemChanged(selectedPosition);
            if (mListener != null) mListener.onItemClick(mActionList.get(position));
        });
    }

    public void setListener(OnItemClickListener mListener) {
        this.mListener = mListener;
    }

    private OnItemClickListener mListener;

    public interface OnItemClickListener {
        void onItemClick(SXEditablePropertyEx propertyEx);
    }

    public TitleItemAdapter(Context context) {
        this.mContext = context;
    }

    /**
     * Swaps the property on the selected entry without notifying, so the title shown for it stays
     * the same until that row is rebound.
     */
    public void setItem(SXEditableProperty property) {
        mActionList.get(selectedPosition).property = property;
    }

    /**
     * selectedPosition is kept as it is, so it points at the same index in the new list.
     */
    public void setList(List<SXEditablePropertyEx> list) {
        this.mActionList = list;
        notifyDataSetChanged();
    }

    /**
     * Like setItem, this reads index selectedPosition directly, so the list must be long enough
     * for that index.
     */
    public SXEditablePropertyEx getSelectObject() {
        return mActionList.get(selectedPosition);
    }

    @Override
    public int getItemCount() {
        return mActionList.size();
    }

    public class TextViewHolder extends RecyclerView.ViewHolder {
        TextView tv;
        View underLine;

        public TextViewHolder(@NonNull View itemView) {
            super(itemView);
            tv = itemView.findViewById(R.id.tv);
            underLine = itemView.findViewById(R.id.underline);
        }
    }
}
