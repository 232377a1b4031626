/*
 * Shows draft entries in one of three views: all entries, products only, or non-products only. It
 * also supports a selection mode with checkboxes for deleting several entries at once. setDataList
 * splits the incoming list into the product and non-product lists. The position field picks which
 * list dataList points to. Deletes remove an entry from all three lists and call its delete
 * method.
 */
package com.pelreno.app.homepage.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pelreno.app.App;
import com.pelreno.app.R;
import com.pelreno.app.homepage.data.DraftData;
import com.pelreno.app.utils.OkHttpPool;
import com.pelreno.app.widget.SquareImageView;

import java.util.ArrayList;
import java.util.List;

public class DraftAdapter extends RecyclerView.Adapter<DraftAdapter.DraftViewHolder> {


    /**
     * Always points at one of the three lists below, never at a copy, so removing from them also
     * shrinks what is shown.
     */
    private List<DraftData> dataList = new ArrayList<>();
    private List<DraftData> allDataList = new ArrayList<>();
    private List<DraftData> productDataList = new ArrayList<>();
    private List<DraftData> draftDataList = new ArrayList<>();

    /**
     * Entries whose checkboxes are ticked. It is filled and emptied only by the checkbox listener
     * and by showCheckView(false).
     */
    private List<DraftData> selectList = new ArrayList<>();

    private boolean ifShowCheckBox = false;

    public int getSelectSize() {
        return selectList.size();
    }

    /**
     * The caller's list becomes allDataList, while the two filtered lists are rebuilt. The current
     * position is kept, so an active filter survives a reload.
     */
    public void setDataList(List<DraftData> data) {
        allDataList = data;
        productDataList.clear();
        draftDataList.clear();
        for (DraftData draftData : data) {
            if (draftData.isProduct()) {
                productDataList.add(draftData);
            } else {
                draftDataList.add(draftData);
            }
        }
        if (position == 0) {
            dataList = allDataList;
        } else if (position == 1) {
            dataList = productDataList;
        } else if (position == 2) {
            dataList = draftDataList;
        }
        notifyDataSetChanged();
    }

    public void showAllData() {
        position = 0;
        dataList = allDataList;
        notifyDataSetChanged();
    }

    public void showProductData() {
        position = 1;
        dataList = productDataList;
        notifyDataSetChanged();
    }

    public void showDraftData() {
        position = 2;
        dataList = draftDataList;
        notifyDataSetChanged();
    }

    private Activity mContext;

    public DraftAdapter(Activity mContext) {
        this.mContext = mContext;
    }

    private onItemClick mListener;

    public void setListener(onItemClick listener) {
        this.mListener = listener;
    }


    /**
     * position indexes the list currently shown, not allDataList. The entry is deleted and then
     * dropped from every list, whichever filter is active.
     */
    public void deleteItem(int position) {
        DraftData del = dataList.get(position);
        del.delete();
        allDataList.remove(del);
        productDataList.remove(del);
        draftDataList.remove(del);
        notifyDataSetChanged();
    }

    /**
     * Current filter: 0 is all, 1 is products, 2 is non-products. It is set by the show methods
     * and read by setDataList.
     */
    private int position = 0;

    /**
     * Leaving selection mode discards the current selection.
     */
    public void showCheckView(boolean b) {
        ifShowCheckBox = b;
        if (!b) {
            selectList.clear();
        }
        notifyDataSetChanged();
    }


    /**
     * Each selected entry is removed from all lists and then deleted.
     */
    public void deleteSelectItems() {
        for (DraftData del : selectList) {
            allDataList.remove(del);
            draftDataList.remove(del);
            productDataList.remove(del);
            del.delete();
        }
        notifyDataSetChanged();
    }


    @NonNull
    @Override
    public DraftViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new DraftViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_draft, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull DraftViewHolder holder, int position) {
        final DraftData data = dataList.get(position);
        // A cover path containing the app's data directory is loaded unchanged. Any other cover
        // URL goes through OkHttpPool.urlChange.
        String url = data.getCoverUrl();
        if (!url.contains("/data/com.pelreno.app")) {
            url = OkHttpPool.urlChange(url);
        }

        if (data.isProduct()) {
            holder.ivJb.setImageResource(R.drawable.jbdc);
        } else {
            holder.ivJb.setImageResource(R.drawable.jbbjz);
        }

        // In selection mode the badge is hidden and the checkbox area is shown in its place.
        if (ifShowCheckBox) {
            holder.ivJb.setVisibility(View.GONE);
            holder.viewSelect.setVisibility(View.VISIBLE);
        } else {
            holder.ivJb.setVisibility(View.VISIBLE);
            holder.viewSelect.setVisibility(View.GONE);
        }

        // The checked state is set from selectList before this bind attaches its own listener.
        boolean contains = selectList.contains(data);
        holder.checkBox.setChecked(contains);

        Glide.with(App.getInstance()).load(url).into(holder.iv);

        holder.iv.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onClick(data);
            }
        });

        // Tapping the area toggles the checkbox, which fires the listener below to update
        // selectList.
        holder.viewSelect.setOnClickListener(v -> {
            boolean checked = holder.checkBox.isChecked();
            holder.checkBox.setChecked(!checked);
        });

        holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                selectList.add(data);
            } else {
                selectList.remove(data);
            }
            // Reports the new selection count after each change.
            if (mListener != null) {
                mListener.onItemChanged(selectList.size());
            }
        });

        // Keeps the holder out of the reuse pool, so a checkbox listener bound to one entry's data
        // is not carried to another entry.
        holder.setIsRecyclable(false);//禁用holder的回收
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    public class DraftViewHolder extends RecyclerView.ViewHolder {

        public SquareImageView iv;

        public ImageView ivJb;

        public View viewSelect;
        public CheckBox checkBox;

        public DraftViewHolder(@NonNull View itemView) {
            super(itemView);
            iv = itemView.findViewById(R.id.iv);
            ivJb = itemView.findViewById(R.id.iv_jb);
            viewSelect = itemView.findViewById(R.id.view_select);
            checkBox = itemView.findViewById(R.id.checkbox);
        }
    }

    public interface onItemClick {
        public void onClick(DraftData value);

        public void onItemChanged(int size);
    }
}
