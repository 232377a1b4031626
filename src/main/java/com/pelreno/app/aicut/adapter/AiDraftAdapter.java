/*
 * Shows products as a grid of covers with a status badge, filtered by one of four tabs: all,
 * finished (status 1), rendering (any other status) and failed (status 2). setDataList sorts the
 * full list into the three status lists and points dataList at whichever one the current tab
 * selects. The show methods switch tabs and clear the selection. A selection mode replaces badges
 * with checkboxes that add and remove items in selectList and report its size to the onItemClick
 * listener. deleteSelectItems sends one delete request per selected product in the background and
 * removes the products from the local lists at once.
 */
package com.pelreno.app.aicut.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pelreno.app.App;
import com.pelreno.app.R;
import com.pelreno.app.aicut.data.AiProductList;
import com.pelreno.app.utils.AppExecutors;
import com.pelreno.app.utils.OkHttpPool;
import com.pelreno.app.utils.ToastUtil;
import com.pelreno.app.widget.SquareImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AiDraftAdapter extends RecyclerView.Adapter<AiDraftAdapter.DraftViewHolder> {
    /**
     * The list currently displayed; it is the same object as one of the four lists below, so
     * removals from that list show up here.
     */
    private List<AiProductList.Product> dataList = new ArrayList<>();
    private List<AiProductList.Product> allDataList = new ArrayList<>();
    /**
     * The three status lists are rebuilt by setDataList; products whose lastProjectProgress is
     * null fall into none of them and appear only in the all tab.
     */
    private List<AiProductList.Product> finishDataList = new ArrayList<>();
    private List<AiProductList.Product> failedDataList = new ArrayList<>();
    private List<AiProductList.Product> renderingDataList = new ArrayList<>();
    /**
     * Selected products, matched through contains and remove, so Product equality decides
     * membership.
     */
    private List<AiProductList.Product> selectList = new ArrayList<>();
    private Activity mContext;
    private onItemClick mListener;
    private boolean ifShowCheckBox = false;

    /**
     * Current tab: 0 all, 1 finished, 2 rendering, 3 failed; onBindViewHolder's position parameter
     * shadows it.
     */
    private int position = 0;

    public AiDraftAdapter(Activity context) {
        this.mContext = context;
    }

    /**
     * Selects every product of the current tab only, then reports the new count.
     */
    public void selectAll() {
        selectList.clear();
        selectList.addAll(dataList);
        notifyDataSetChanged();
        if (mListener != null) {
            mListener.onItemChanged(selectList.size());
        }
    }

    public void unselectAll() {
        selectList.clear();
        notifyDataSetChanged();
        if (mListener != null) {
            mListener.onItemChanged(selectList.size());
        }
    }

    public int getSelectSize() {
        return selectList.size();
    }

    /**
     * Returns the list itself, so a caller's changes alter the selection directly.
     */
    public List<AiProductList.Product> getSelectList() {
        return selectList;
    }

    /**
     * allDataList becomes the caller's list itself, so later deletions also remove entries from
     * it. For statuses [1, 2, 0, null] the finished, failed and rendering lists each get one
     * product and the null one stays only in the all tab. The current tab is kept, and the
     * selection is not cleared.
     */
    public void setDataList(List<AiProductList.Product> allData) {
        allDataList = allData;
        finishDataList.clear();
        renderingDataList.clear();
        failedDataList.clear();
        for (AiProductList.Product product : allData) {
            if (product.lastProjectProgress != null) {
                if (product.lastProjectProgress.status == 1) {
                    finishDataList.add(product);
                } else if (product.lastProjectProgress.status == 2) {
                    failedDataList.add(product);
                } else {
                    renderingDataList.add(product);
                }
            }
        }
        if (position == 0) {
            dataList = allData;
        } else if (position == 1) {
            dataList = finishDataList;
        } else if (position == 2) {
            dataList = renderingDataList;
        } else if (position == 3) {
            dataList = failedDataList;
        }
        notifyDataSetChanged();
    }

    /**
     * Each tab switch empties the selection, and unselectAll reports a count of zero to the
     * listener.
     */
    public void showAllData() {
        position = 0;
        dataList = allDataList;
        unselectAll();
        notifyDataSetChanged();
    }

    public void showFinishData() {
        position = 1;
        dataList = finishDataList;
        unselectAll();
        notifyDataSetChanged();

    }

    public void showRenderingData() {
        position = 2;
        dataList = renderingDataList;
        unselectAll();
        notifyDataSetChanged();

    }

    public void showFailedData() {
        position = 3;
        dataList = failedDataList;
        unselectAll();
        notifyDataSetChanged();
    }

    public void setListener(onItemClick listener) {
        this.mListener = listener;
    }

    /**
     * Entering selection mode starts from an empty selection; leaving it keeps selectList and does
     * not notify the listener.
     */
    public void showCheckView(boolean show) {
        ifShowCheckBox = show;
        if (ifShowCheckBox) {
            selectList.clear();
        }
        notifyDataSetChanged();
    }

    public void deleteSelectItems() {
        // Walks backwards so selectList.remove(i) at the end of each pass does not shift the
        // entries still to visit.
        for (int i = selectList.size() - 1; i >= 0; i--) {
            if (selectList.get(i) != null) {
                // 删除草稿
                String param = selectList.get(i).id;
                // Each product gets its own request on the network executor, so the local removal
                // below goes ahead without waiting for it; a non-zero errno shows the server's
                // errormsg and any exception is only printed.
                AppExecutors.getInstance().networkIO().execute(() -> {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("token", App.getInstance().getToken());
                        JSONArray idlist = new JSONArray();
                        idlist.put(param);
                        jsonObject.put("product_id_list", idlist);
                        String requestBodyStr = jsonObject.toString();
                        String requestUrl = "/workbench/product/delete";
                        String response = OkHttpPool.request(requestBodyStr, OkHttpPool.getHeader(requestUrl, jsonObject));

                        JSONObject json = new JSONObject(response);
                        if (json.optInt("errno") != 0) {
                            ToastUtil.showShortToastCenter(json.getString("errormsg"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                // The index is taken before removal so that notifyItemRemoved gets the old
                // position. The item leaves every tab list, the one now shown among them.
                int index = dataList.indexOf(selectList.get(i));
                // A selected product that is not in the current tab is dropped from the selection
                // but stays in every list.
                if (index != -1) {
                    allDataList.remove(selectList.get(i));
                    finishDataList.remove(selectList.get(i));
                    renderingDataList.remove(selectList.get(i));
                    failedDataList.remove(selectList.get(i));
                    notifyItemRemoved(index);
                }
                selectList.remove(i);
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull DraftViewHolder holder, int position) {
        AiProductList.Product item = dataList.get(position);
        String imgUrl = item.cover_image;
        if (imgUrl != null) {
            // Covers whose path contains /data/com.pelreno.app are loaded as given; others pass
            // through OkHttpPool.urlChange first.
            if (!imgUrl.contains("/data/com.pelreno.app")) {
                imgUrl = OkHttpPool.urlChange(imgUrl);
            }
        }
        // In selection mode every badge is hidden and the selection overlay is shown.
        if (ifShowCheckBox) {
            holder.tv_finish.setVisibility(View.GONE);
            holder.view_failed.setVisibility(View.GONE);
            holder.view_rendering.setVisibility(View.GONE);
            holder.ivJb.setVisibility(View.GONE);
            holder.viewSelect.setVisibility(View.VISIBLE);
        } else {
            holder.viewSelect.setVisibility(View.GONE);
            // A product with no render progress shows only the ivJb icon.
            if (item.lastProjectProgress == null) {
                holder.ivJb.setVisibility(View.VISIBLE);
                holder.tv_finish.setVisibility(View.GONE);
                holder.view_failed.setVisibility(View.GONE);
                holder.view_rendering.setVisibility(View.GONE);
            } else {
                if (item.lastProjectProgress.status == 1) {
                    holder.tv_finish.setVisibility(View.VISIBLE);
                    holder.view_rendering.setVisibility(View.GONE);
                    holder.view_failed.setVisibility(View.GONE);
                    holder.ivJb.setVisibility(View.GONE);
                } else if (item.lastProjectProgress.status == 2) {
                    holder.tv_finish.setVisibility(View.GONE);
                    holder.view_failed.setVisibility(View.VISIBLE);
                    holder.view_rendering.setVisibility(View.GONE);
                    holder.ivJb.setVisibility(View.GONE);
                } else {
                    holder.tv_finish.setVisibility(View.GONE);
                    holder.view_failed.setVisibility(View.GONE);
                    holder.ivJb.setVisibility(View.GONE);
                    holder.view_rendering.setVisibility(View.VISIBLE);
                    // progress is scaled by 100 and truncated, so 0.456 shows as 45%.
                    int progress = (int) (item.lastProjectProgress.progress * 100);
                    holder.progressBar.setProgress(progress);
                    holder.tv_progress.setText(progress + "%");
                }
            }
        }

        // The checked state is restored before this bind attaches its listener, so restoring it
        // does not add the item again through that listener.
        holder.checkBox.setChecked(selectList.contains(item));
        Glide.with(App.getInstance()).load(imgUrl).into(holder.iv);
        holder.iv.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onClick(item);
            }
        });

        // Tapping the overlay toggles the checkbox, so overlay taps reach selectList through the
        // checkbox listener below.
        holder.viewSelect.setOnClickListener(v -> {
            holder.checkBox.setChecked(!holder.checkBox.isChecked());
        });

        holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                selectList.add(item);
            } else {
                selectList.remove(item);
            }
            if (mListener != null) {
                mListener.onItemChanged(selectList.size());
            }
        });
        // Holders are kept out of the recycled pool, so each keeps the listeners set on it here.
        holder.setIsRecyclable(false);
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    @NonNull
    @Override
    public DraftViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        DraftViewHolder vh = new DraftViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_draft_ai, parent, false));
        return vh;
    }

    public class DraftViewHolder extends RecyclerView.ViewHolder {
        public SquareImageView iv;
        public TextView tv_finish;
        public View viewSelect;
        public CheckBox checkBox;

        public View view_failed;
        private ProgressBar progressBar;
        private TextView tv_progress;
        public View view_rendering;

        public ImageView ivJb;

        public DraftViewHolder(@NonNull View itemView) {
            super(itemView);
            iv = itemView.findViewById(R.id.iv);
            tv_finish = itemView.findViewById(R.id.tv_finish);
            viewSelect = itemView.findViewById(R.id.view_select);
            checkBox = itemView.findViewById(R.id.checkbox);
            view_failed = itemView.findViewById(R.id.view_failed);
            view_rendering = itemView.findViewById(R.id.view_rendering);
            progressBar = itemView.findViewById(R.id.progress);
            tv_progress = itemView.findViewById(R.id.tv_progress);
            ivJb = itemView.findViewById(R.id.iv_jb);
        }
    }

    /**
     * onItemChanged receives the selection size after each change.
     */
    public interface onItemClick {
        public void onClick(AiProductList.Product data);

        public void onItemChanged(int size);
    }
}
