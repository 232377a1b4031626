/*
 * Lists the assets of a GroupModel as track rows: media assets show their original bitmap through
 * Glide, and text assets show their text. Each row can carry a selection marker (media rows only),
 * a disabled cover with an un-hide button, or a full cover showing parentHideText while
 * ifParentHide is set. selectIndex is shared by row taps and both setSelectIndex overloads, and
 * each of them refreshes the old and the new row. The OnAssetSelectListener hears about selection
 * changes from taps and about assets re-enabled through the un-hide button.
 */
package com.pelreno.app.clipedit.adapter;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pelreno.app.App;
import com.pelreno.app.R;
import com.pelreno.app.standardtemplate.model.AssetModel;
import com.pelreno.app.standardtemplate.model.AssetUi;
import com.pelreno.app.standardtemplate.model.GroupModel;
import com.pelreno.app.standardtemplate.model.MediaUiModel2;
import com.pelreno.app.standardtemplate.model.TextUiModel;

public class ClipTrackAssetAdapter extends RecyclerView.Adapter<ClipTrackAssetAdapter.TrackAssetViewHolder> {
    private GroupModel groupModel;

    /**
     * -1 means no row is selected.
     */
    private int selectIndex = -1;
    private OnAssetSelectListener listener;

    private final String parentHideText;

    /**
     * When true, every row shows the full cover and the per-asset disabled cover is hidden.
     */
    private boolean ifParentHide = false;

    public int getSelectIndex() {
        return selectIndex;
    }

    /**
     * Refreshes the previously selected row before the index changes, then the new one; the
     * listener is not called.
     */
    public void setSelectIndex(int selectIndex) {
        notifyItemChanged(this.selectIndex);
        this.selectIndex = selectIndex;
        notifyItemChanged(selectIndex);
    }

    public void setIfParentHide(boolean ifParentHide) {
        this.ifParentHide = ifParentHide;
        notifyDataSetChanged();
    }

    public SparseArray<AssetModel> getAssets() {
        // Returns the group's own SparseArray, not a copy made here.
        return groupModel.getAssets();
    }

    /**
     * Finds the row whose ui is the same object (==), not an equal one, using i as the SparseArray
     * key the same way onBindViewHolder uses position. If nothing matches, it returns false and
     * the selection is unchanged.
     */
    public boolean setSelectIndex(AssetUi ui) {
        for (int i = 0; i < groupModel.getAssets().size(); i++) {
            if (groupModel.getAssets().get(i).ui == ui) {
                notifyItemChanged(selectIndex);
                selectIndex = i;
                notifyItemChanged(selectIndex);
                return true;
            }
        }
        return false;
    }

    public ClipTrackAssetAdapter(GroupModel groupModel, String parentHideText) {
        this.groupModel = groupModel;
        this.parentHideText = parentHideText;
    }

    public void setListener(OnAssetSelectListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public TrackAssetViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new TrackAssetViewHolder(inflater.inflate(R.layout.item_track_asset, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull TrackAssetViewHolder holder, int position) {
        AssetModel model = groupModel.getAssets().get(position);
        if (model.ui instanceof MediaUiModel2) {
            // Glide is tied to the application context, so loads are not cancelled when a screen's
            // lifecycle ends.
            Glide.with(App.getInstance()).load(((MediaUiModel2) model.ui).getOriBitmap()).into(holder.iv);
            holder.iv.setVisibility(View.VISIBLE);
            // Clears any text left from a text asset that was bound earlier to this recycled view.
            holder.tv.setText("");
            if (selectIndex == position) {
                holder.select_view.setVisibility(View.VISIBLE);
            } else {
                holder.select_view.setVisibility(View.GONE);
            }
        } else if (model.ui instanceof TextUiModel) {
            holder.iv.setVisibility(View.GONE);
            holder.tv.setText(((TextUiModel) model.ui).getText());
            // Text rows never show the selection marker, even when selectIndex points at them.
            holder.select_view.setVisibility(View.GONE);
        }

        //设置hide
        if (ifParentHide) {
            // The parent cover wins: the per-asset disabled cover is hidden whatever isEnable
            // returns.
            holder.viewHideAll.setVisibility(View.VISIBLE);
            holder.tvHideText.setText(parentHideText);
            holder.viewHide.setVisibility(View.GONE);
        } else {
            holder.viewHideAll.setVisibility(View.GONE);
            // A disabled asset shows its own cover carrying the un-hide button.
            if (model.ui.isEnable()) {
                holder.viewHide.setVisibility(View.GONE);
            } else {
                holder.viewHide.setVisibility(View.VISIBLE);
            }
        }

        holder.itemView.setOnClickListener(v -> {
            // Tapping the row that is already selected does nothing and fires no callback.
            if (selectIndex != position) {
                setSelectIndex(position);
                if (listener != null) {
                    listener.onSelect(model.ui);
                }
            }
        });

        //取消隐藏
        holder.tvHide.setOnClickListener(v -> {
            // The asset is re-enabled and, for media, its select flag is cleared. The listener is
            // told before the row is rebound, and this row's cover then disappears.
            model.ui.setEnable(true);
            if (model.ui instanceof MediaUiModel2) {
                ((MediaUiModel2) model.ui).setIfSelect(false);
            }
            if (listener != null) {
                listener.onHideChanged();
            }
            notifyItemChanged(position);
        });
    }

    @Override
    public int getItemCount() {
        // Returns 0 for a missing group or a null asset array.
        return groupModel != null && groupModel.getAssets() != null ? groupModel.getAssets().size() : 0;
    }

    public interface OnAssetSelectListener {
        void onSelect(AssetUi ui);

        void onHideChanged();
    }

    public static class TrackAssetViewHolder extends RecyclerView.ViewHolder {
        ImageView iv;
        TextView tv;
        View select_view;
        FrameLayout viewHideAll;
        TextView tvHideText;
        FrameLayout viewHide;
        TextView tvHide;

        public TrackAssetViewHolder(View itemView) {
            super(itemView);
            iv = itemView.findViewById(R.id.iv);
            tv = itemView.findViewById(R.id.tv);
            select_view = itemView.findViewById(R.id.select_view);
            viewHideAll = itemView.findViewById(R.id.view_hide_all);
            tvHideText = itemView.findViewById(R.id.tv_hide_text);
            viewHide = itemView.findViewById(R.id.view_disable);
            tvHide = itemView.findViewById(R.id.tv_hide);
        }
    }
}
