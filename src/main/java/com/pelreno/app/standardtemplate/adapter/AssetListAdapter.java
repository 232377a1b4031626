/*
 * Binds AssetTimeRange entries to rows and keeps track of a single selected row. Text models show
 * their text, and media models show their original bitmap. A row becomes selected through
 * setSelectItem, findAsset or a tap. Tapping an unselected row reports onItemClick and selects it;
 * tapping the selected row reports onItemEdit. Each bind also subscribes to the row model's change
 * notification so the row redraws when the model changes.
 */
package com.pelreno.app.standardtemplate.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelreno.app.R;
import com.pelreno.app.standardtemplate.model.AssetTimeRange;
import com.pelreno.app.standardtemplate.model.AssetUi;
import com.pelreno.app.standardtemplate.model.MediaUiModel2;
import com.pelreno.app.standardtemplate.model.TextUiModel;

import java.util.ArrayList;
import java.util.List;

public class AssetListAdapter extends RecyclerView.Adapter<AssetListAdapter.AssetListViewHolder> {
    private List<AssetTimeRange> list = new ArrayList<>();
    private OnAssetClickListener mListener;
    /**
     * -1 means no row is selected.
     */
    private int selectItem = -1; //已选中的位置
    private Activity mContext;

    /**
     * The old row and the new row are both refreshed, so only one row shows the tv_select hint.
     */
    public void setSelectItem(int item) {
        notifyItemChanged(selectItem); //清除上一个选中的group标记
        selectItem = item; //标记已选中的位置
        notifyItemChanged(item); //刷新选中标记
    }

    /**
     * Matches on both group and index and selects the first hit; if nothing matches, the selection
     * stays as it was.
     */
    public void findAsset(AssetUi assetUi) {
        for (int i = 0; i < list.size(); i++) {
            if (assetUi.group == list.get(i).ui.group && assetUi.index == list.get(i).ui.index) {
                setSelectItem(i);
                break;
            }
        }
    }

    /**
     * A null argument keeps the current list but still triggers a full refresh.
     */
    public void setList(List<AssetTimeRange> list) {
        if (list != null)
            this.list = list;
        notifyDataSetChanged();
    }

    public interface OnAssetClickListener {
        public void onItemClick(AssetTimeRange assetTimeRange);

        public void onItemEdit(AssetTimeRange assetTimeRange);
    }

    public void setListener(OnAssetClickListener mListener) {
        this.mListener = mListener;
    }

    public AssetListAdapter(Activity context) {
        this.mContext = context;
    }

    @Override
    public AssetListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AssetListViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_asset_list, parent, false));
    }

    @Override
    public void onBindViewHolder(AssetListViewHolder holder, int position) {

        AssetTimeRange assetTimeRange = list.get(position);
        if (assetTimeRange.ui instanceof TextUiModel) {
            holder.tv.setText(((TextUiModel) assetTimeRange.ui).getText());
            holder.iv.setVisibility(View.GONE);
            holder.tv.setVisibility(View.VISIBLE);
            holder.tv_select.setText("点击修改");
        } else if (assetTimeRange.ui instanceof MediaUiModel2) {
            holder.iv.setImageBitmap(((MediaUiModel2) assetTimeRange.ui).getOriBitmap());
            holder.tv.setVisibility(View.GONE);
            holder.iv.setVisibility(View.VISIBLE);
            holder.tv_select.setText("点击替换");
        }

        // The "点击修改"/"点击替换" hint set above is visible only on the selected row.
        if (selectItem == position) {
            holder.tv_select.setVisibility(View.VISIBLE);
        } else {
            holder.tv_select.setVisibility(View.GONE);
        }

        holder.tv_group.setText(String.valueOf(assetTimeRange.ui.group));
        // Two-step tap: the first tap selects the row and fires onItemClick, and a second tap on
        // the same row fires onItemEdit.
        holder.itemView.setOnClickListener(v -> {
            if (selectItem == position) { //已选中，进入编辑回调
                if (mListener != null)
                    mListener.onItemEdit(assetTimeRange);
            } else {
                if (mListener != null) mListener.onItemClick(assetTimeRange);
                notifyItemChanged(selectItem);
                selectItem = position;
                notifyItemChanged(position);
            }
        });

        // The refresh goes through runOnUiThread, so notifyItemChanged runs on the main thread
        // whichever thread the model fires from.
        assetTimeRange.ui.setOnChangedListener(() -> {
            mContext.runOnUiThread(() -> {
                notifyItemChanged(position);
            });
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public static class AssetListViewHolder extends RecyclerView.ViewHolder {
        public ImageView iv;
        public TextView tv;
        public TextView tv_group;
        public TextView tv_select;

        public AssetListViewHolder(View itemView) {
            super(itemView);
            iv = itemView.findViewById(R.id.iv);
            tv = itemView.findViewById(R.id.tv);
            tv_group = itemView.findViewById(R.id.tv_group);
            tv_select = itemView.findViewById(R.id.tv_select);
        }
    }
}
