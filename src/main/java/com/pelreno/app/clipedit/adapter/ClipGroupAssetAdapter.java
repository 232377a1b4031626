/*
 * RecyclerView adapter showing each track of a ClipGroupModel as a row. Media, sticker and text
 * tracks show a thumbnail or their text in card cv1. Text-sticker and template tracks show a thumb
 * view plus a nested horizontal asset list in card cv2, driven by a ClipTrackAssetAdapter that is
 * cached per row position. Selection exists at two levels: selectIndex marks the selected row, and
 * each child adapter keeps its own selected asset. Choosing a row or an asset clears the selected
 * flag on every track, marks the chosen track, makes it the group's active layer and requests a
 * redraw. OnClickModel reports the chosen track, or null, to the host.
 */
package com.pelreno.app.clipedit.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pelreno.app.App;
import com.pelreno.app.R;
import com.pelreno.app.clipedit.model.ClipGroupModel;
import com.pelreno.app.clipedit.model.ClipTrackModel;
import com.pelreno.app.clipedit.model.EnableTrack;
import com.pelreno.app.clipedit.model.MediaTrackModel;
import com.pelreno.app.clipedit.model.StickerTrackModel;
import com.pelreno.app.clipedit.model.TemplateTrackModel;
import com.pelreno.app.clipedit.model.TextStickerTrackModel;
import com.pelreno.app.clipedit.model.TextTrackModel;
import com.pelreno.app.clipedit.widget.ClipTrackThumbView;
import com.pelreno.app.standardtemplate.model.AssetUi;
import com.pelreno.app.standardtemplate.model.MediaUiModel2;
import com.pelreno.app.standardtemplate.model.TextAnimationModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ClipGroupAssetAdapter extends RecyclerView.Adapter<ClipGroupAssetAdapter.GroupAssetViewHolder> {
    private ClipGroupModel mGroup;
    /**
     * Child adapters keyed by row position. An entry is removed whenever its row must rebuild, so
     * the next bind creates a fresh adapter from the current template group.
     */
    private Map<Integer, ClipTrackAssetAdapter> adapters;
    private Context context;

    /**
     * Position of the highlighted row; -1 means no row is selected.
     */
    private int selectIndex = -1;

    public ClipGroupAssetAdapter(ClipGroupModel mGroup, Context context) {
        this.mGroup = mGroup;
        this.context = context;
        adapters = new HashMap<>();
    }

    /**
     * Asks each child adapter to select the given asset and stops at the first one that reports a
     * match; HashMap iteration order decides which row wins if several rows hold the asset.
     */
    public void findModelAndSelect(AssetUi model) {
        for (Integer i : adapters.keySet()) {
            if (adapters.get(i) != null && adapters.get(i).setSelectIndex(model)) {
                break;
            }
        }
    }

    /**
     * Finds each row whose child assets include this exact object, compared by reference. It drops
     * that row's cached adapter and rebinds the row, so its nested list is rebuilt.
     */
    public void findModel(AssetUi model) {
        // iterate over a copy, entries are removed inside the loop
        for (Integer i : new ArrayList<>(adapters.keySet())) {
            if (adapters.get(i) != null) {
                for (int j = 0; j < adapters.get(i).getAssets().size(); j++) {
                    if (adapters.get(i).getAssets().get(j).ui == model) {
                        adapters.remove(i);
                        // i is unboxed here, so this calls RecyclerView's position overload, not
                        // the track overload defined below.
                        notifyItemChanged(i);
                        break;
                    }
                }

            }
        }
    }

    /**
     * Returns the current selection and clears it at the same time. It checks the selected row's
     * track first, then the selected asset of the first child adapter found with one, in HashMap
     * order, and returns null when nothing is selected.
     */
    public EnableTrack getSelectTrack() {
        if (selectIndex != -1) {
            EnableTrack r = mGroup.getAssets().get(selectIndex);
            setSelectIndex(-1);
            return r;
        }
        for (Integer i : adapters.keySet()) {
            int index = adapters.get(i).getSelectIndex();
            if (index != -1) {
                AssetUi ui = adapters.get(i).getAssets().get(index).ui;
                adapters.get(i).setSelectIndex(-1);
                return ui;
            }
        }
        return null;
    }

    /**
     * Enables or disables whatever getSelectTrack returns, which also clears that selection. When
     * disabling, the host is told that nothing is selected.
     */
    public void enableTrack(boolean b) {
        EnableTrack track = getSelectTrack();
        if (track != null) {
            track.setEnable(b);
            if (!b) {
                mListener.onClick(null);
            }
        }
    }

    @NonNull
    @Override
    public GroupAssetViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        return new GroupAssetViewHolder(layoutInflater.inflate(R.layout.item_group_asset, parent, false));
    }

    /**
     * Rebinds the row holding this exact track object, compared by reference, after dropping its
     * cached child adapter. Nothing happens for null or for a track that is not in the group.
     */
    public void notifyItemChanged(ClipTrackModel track) {
        if (track == null) {
            return;
        }
        for (int i = 0; i < mGroup.getAssets().size(); i++) {
            if (track == mGroup.getAssets().get(i)) {
                adapters.remove(i);
                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Clears every cached child adapter before a full rebind, so each nested list is rebuilt from
     * its model.
     */
    public void notifyDataSetChangedSelf() {
        adapters.clear();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull GroupAssetViewHolder holder, int position) {
        // model is captured by the click and select listeners set below, so each handler acts on
        // the track bound at that time.
        ClipTrackModel model = mGroup.getAssets().get(position);
        // Media, sticker and text rows show cv1 and hide cv2; a disabled track shows the
        // parentHide overlay.
        if (model instanceof MediaTrackModel) {
            Glide.with(App.getInstance()).load(((MediaTrackModel) model).getAssetBitmap()).into(holder.iv);
            holder.iv.setVisibility(View.VISIBLE);
            holder.tv.setText("");
            holder.cv1.setVisibility(View.VISIBLE);
            holder.cv2.setVisibility(View.GONE);
            if (model.isEnable()) {
                holder.parentHide.setVisibility(View.GONE);
            } else {
                holder.parentHide.setVisibility(View.VISIBLE);
            }
        } else if (model instanceof StickerTrackModel) {
            Glide.with(App.getInstance()).load(((StickerTrackModel) model).getAssetPath()).centerCrop().into(holder.iv);
            holder.iv.setVisibility(View.VISIBLE);
            holder.tv.setText("");
            holder.cv1.setVisibility(View.VISIBLE);
            holder.cv2.setVisibility(View.GONE);
            if (model.isEnable()) {
                holder.parentHide.setVisibility(View.GONE);
            } else {
                holder.parentHide.setVisibility(View.VISIBLE);
            }
        } else if (model instanceof TextTrackModel) {
            holder.iv.setVisibility(View.GONE);
            holder.tv.setText(((TextTrackModel) model).getText());
            holder.cv1.setVisibility(View.VISIBLE);
            holder.cv2.setVisibility(View.GONE);
            if (model.isEnable()) {
                holder.parentHide.setVisibility(View.GONE);
            } else {
                holder.parentHide.setVisibility(View.VISIBLE);
            }
        } else if (model instanceof TextStickerTrackModel) {
            // Text-sticker rows show cv2 with a nested list. The child adapter is reused from the
            // cache for this position, so its selection survives rebinds until the entry is
            // dropped.
            holder.thumbView.setTrack(model);
            holder.thumbView.setVisibility(View.VISIBLE);
            holder.cv1.setVisibility(View.GONE);
            holder.cv2.setVisibility(View.VISIBLE);
            ClipTrackAssetAdapter adapter = adapters.get(position);
            if (adapter == null) {
                adapter = new ClipTrackAssetAdapter(((TextStickerTrackModel) model).getTemplateGroupModel(), "贴纸已隐藏");
                adapters.put(position, adapter);
            }
            // When the track is disabled, childHide covers the nested list and the child adapter
            // is told that its parent is hidden.
            if (model.isEnable()) {
                holder.childHide.setVisibility(View.GONE);
                adapter.setIfParentHide(false);
            } else {
                holder.childHide.setVisibility(View.VISIBLE);
                adapter.setIfParentHide(true);
            }
            // A new horizontal layout manager is created and the listener is set again on every
            // bind of this row.
            holder.recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
            holder.recyclerView.setAdapter(adapter);
            adapter.setListener(new ClipTrackAssetAdapter.OnAssetSelectListener() {
                @Override
                public void onSelect(AssetUi model2) {
                    // Only text animation assets get singleTap with the sticker's template group.
                    // Any asset choice clears the row highlight and makes this track the selected,
                    // active layer.
                    if (model2 instanceof TextAnimationModel) {
                        model2.singleTap(((TextStickerTrackModel) model).getTemplateGroupModel());
                    }
                    setSelectIndex(-1);
                    for (ClipTrackModel track : mGroup.getAssets()) {
                        track.setIfSelected(false);
                    }
                    model.setIfSelected(true);
                    mGroup.setActiveLayer(model);
                    mGroup.notifyRedraw();
                }

                @Override
                public void onHideChanged() {
                    // Rebinds all rows while keeping the cached child adapters, unlike
                    // notifyDataSetChangedSelf.
                    notifyDataSetChanged();
                }
            });
        } else if (model instanceof TemplateTrackModel) {
            holder.thumbView.setTrack(model);
            holder.thumbView.setVisibility(View.VISIBLE);
            holder.cv1.setVisibility(View.GONE);
            holder.cv2.setVisibility(View.VISIBLE);
            ClipTrackAssetAdapter adapter = adapters.get(position);
            if (adapter == null) {
                adapter = new ClipTrackAssetAdapter(((TemplateTrackModel) model).getTemplateGroupModel(), "模板已隐藏");
                adapters.put(position, adapter);
            }
            if (model.isEnable()) {
                holder.childHide.setVisibility(View.GONE);
                adapter.setIfParentHide(false);
            } else {
                holder.childHide.setVisibility(View.VISIBLE);
                adapter.setIfParentHide(true);
            }
            holder.recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
            holder.recyclerView.setAdapter(adapter);
            adapter.setListener(new ClipTrackAssetAdapter.OnAssetSelectListener() {
                @Override
                public void onSelect(AssetUi model2) {
                    // Media assets are tapped through the template group. Text assets first report
                    // the track to the host and then tap themselves with the group. selectIndex is
                    // left unchanged here.
                    if (model2 instanceof MediaUiModel2) {
                        ((TemplateTrackModel) model).getTemplateGroupModel().singleTap(model2);
                    } else if (model2 instanceof TextAnimationModel) {
                        mListener.onClick(model);
                        model2.singleTap(((TemplateTrackModel) model).getTemplateGroupModel());
                    }
                    for (ClipTrackModel track : mGroup.getAssets()) {
                        track.setIfSelected(false);
                    }
                    model.setIfSelected(true);
                    mGroup.setActiveLayer(model);
                    mGroup.notifyRedraw();
                }

                @Override
                public void onHideChanged() {
                    notifyDataSetChanged();
                }
            });
        }
        // Both highlight views follow selectIndex, so moving the selection requires rebinding the
        // old row and the new row.
        holder.select_view.setVisibility(position == selectIndex ? View.VISIBLE : View.GONE);
        holder.select_view1.setVisibility(position == selectIndex ? View.VISIBLE : View.GONE);
        // A tap on a disabled track is ignored. Otherwise the tap rebinds the old and new
        // highlighted rows, marks this track selected and active, and notifies the host. For
        // templates it also lifts pending touches and clears the template's inner selection.
        holder.itemView.setOnClickListener(v -> {
            if (!model.isEnable()) {
                return;
            }
            notifyItemChanged(selectIndex);
            selectIndex = position;
            notifyItemChanged(position);
            for (ClipTrackModel track : mGroup.getAssets()) {
                track.setIfSelected(false);
            }
            model.setIfSelected(true);
            mGroup.setActiveLayer(model);
            mGroup.notifyRedraw();
            if (mListener != null) {
                mListener.onClick(model);
            }
            if (model instanceof TemplateTrackModel) {
                ((TemplateTrackModel) model).getTemplateGroupModel().allFingerUp();
                ((TemplateTrackModel) model).getTemplateGroupModel().clearSelect();
                ((TemplateTrackModel) model).getTemplateGroupModel().setActiveLayer(null);
            }
            // Clears every nested asset selection, so only the row stays selected.
            for (Integer i : adapters.keySet()) {
                if (adapters.get(i) != null) {
                    adapters.get(i).setSelectIndex(-1);
                }
            }
        });
        // Tapping either hide overlay re-enables the track, highlights its row and reports it to
        // the host.
        holder.parentHide.setOnClickListener(v -> {
            model.setEnable(true);
            setSelectIndex(position);
            mListener.onClick(model);
        });
        holder.tvChildHide.setOnClickListener(v -> {
            model.setEnable(true);
            setSelectIndex(position);
            mListener.onClick(model);
        });
    }

    @Override
    public int getItemCount() {
        // Zero rows when no group is set.
        return mGroup != null ? mGroup.getAssets().size() : 0;
    }

    /**
     * Must be set before any hide-overlay tap, setModel, enableTrack or template text selection,
     * because those paths call it without a null check.
     */
    private OnClickModel mListener;

    public void setListener(OnClickModel listener) {
        mListener = listener;
    }

    /**
     * Clears every nested selection and moves the row highlight to the first row.
     */
    public void unselect() {
        for (Integer i : adapters.keySet()) {
            if (adapters.get(i) != null) {
                adapters.get(i).setSelectIndex(-1);
            }
        }
        setSelectIndex(0);
    }

    /**
     * Highlights and reports the row holding this exact track and returns its position. If the
     * track is absent, reports null and returns -1.
     */
    public int setModel(ClipTrackModel trackModel) {
        for (int i = 0; i < mGroup.getAssets().size(); i++) {
            if (mGroup.getAssets().get(i) == trackModel) {
                setSelectIndex(i);
                mListener.onClick(trackModel);
                return i;
            }
        }
        mListener.onClick(null);
        setSelectIndex(-1);
        return selectIndex;
    }

    /**
     * Rebinds the previous and the new row so their highlight views update; with -1, no row stays
     * highlighted.
     */
    public void setSelectIndex(int i) {
        notifyItemChanged(selectIndex);
        selectIndex = i;
        notifyItemChanged(selectIndex);
    }

    /**
     * Holds a row's views: cv1 is the simple card, and cv2 holds the thumb view and the nested
     * list.
     */
    public static class GroupAssetViewHolder extends RecyclerView.ViewHolder {
        ImageView iv;
        TextView tv;
        CardView cv1, cv2;
        View select_view;
        ClipTrackThumbView thumbView;
        RecyclerView recyclerView;
        View select_view1;
        FrameLayout parentHide;
        FrameLayout childHide;
        TextView tvChildHide;

        public GroupAssetViewHolder(@NonNull View itemView) {
            super(itemView);
            iv = itemView.findViewById(R.id.iv);
            tv = itemView.findViewById(R.id.tv);
            cv1 = itemView.findViewById(R.id.cv1);
            cv2 = itemView.findViewById(R.id.cv2);
            select_view = itemView.findViewById(R.id.select_view);
            thumbView = itemView.findViewById(R.id.thumb);
            recyclerView = itemView.findViewById(R.id.recycler);
            select_view1 = itemView.findViewById(R.id.select_view1);
            parentHide = itemView.findViewById(R.id.view_disable_parent);
            childHide = itemView.findViewById(R.id.view_disable_child);
            tvChildHide = itemView.findViewById(R.id.tv_hide_child);
        }
    }

    /**
     * Receives the chosen track, or null when the selection is cleared.
     */
    public interface OnClickModel {
        void onClick(ClipTrackModel track);
    }
}
