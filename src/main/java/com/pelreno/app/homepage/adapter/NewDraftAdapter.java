/*
 * Shows drafts and generated products in a grid with three tab views, all items, products and
 * drafts, split by is_draft. setDataList keeps the tab last chosen by a show* method, so a refresh
 * stays on that tab. Check boxes fill selectList, and its size goes to the listener's
 * onItemChanged. deleteSelectItems then removes the checked items from every list and, for items
 * with an id, also posts a delete request on the network executor. Cover taps and cloud-icon taps
 * are passed to the onItemClick listener.
 */
package com.pelreno.app.homepage.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pelreno.app.App;
import com.pelreno.app.R;
import com.pelreno.app.homepage.data.DraftList.Draft;
import com.pelreno.app.utils.AppExecutors;
import com.pelreno.app.utils.OkHttpPool;
import com.pelreno.app.utils.ToastUtil;
import com.pelreno.app.widget.SquareImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewDraftAdapter extends RecyclerView.Adapter<NewDraftAdapter.DraftViewHolder> {

    // 全部
    private List<Draft> dataList = new ArrayList<>();
    /**
     * After setDataList, this is the caller's list itself, and dataList points at it or at one of
     * the two lists below rather than at a separate list.
     */
    private List<Draft> allDataList = new ArrayList<>();

    // 产品
    private List<Draft> productDataList = new ArrayList<>();

    // 草稿箱
    private List<Draft> draftDataList = new ArrayList<>();

    /**
     * Holds checked items, matched by equals in contains and remove; each tab switch clears it.
     */
    private List<Draft> selectList = new ArrayList<>();
    private boolean ifShowCheckBox = false;// 是否显示选择框
    /**
     * Holds 0 for all, 1 for products or 2 for drafts, and setDataList uses it to pick dataList.
     * It is unrelated to the position parameter of onBindViewHolder.
     */
    private int position = 0;// 当前tab栏选中位置

    private Activity mContext;

    public NewDraftAdapter(Activity context) {
        this.mContext = context;
    }

    public int getSelectSize() {
        return selectList.size();
    }

    /**
     * Returns the live list, so the caller sees later changes, and any change the caller makes
     * alters the selection.
     */
    public List<Draft> getSelectList() {
        return selectList;
    }

    public void setDataList(List<Draft> dataList) {

        // Stores the caller's list without copying it, so removals in deleteSelectItems also
        // shrink that list. The list must not be null, since the loop below reads it.
        this.allDataList = dataList;

        productDataList.clear();
        draftDataList.clear();

        // 区分生成的产品和草稿
        for (Draft draft : dataList) {
            // Only is_draft == 1 counts as a draft; 0 or any other value puts the item among the
            // products.
            if (draft.is_draft != 1) {
                productDataList.add(draft);
            } else {
                draftDataList.add(draft);
            }
        }

        // With a position outside 0 to 2, dataList keeps pointing at its previous list.
        switch (position) {
            case 0:
                this.dataList = allDataList;
                break;
            case 1:
                this.dataList = productDataList;
                break;
            case 2:
                this.dataList = draftDataList;
                break;
        }
        notifyDataSetChanged();
    }

    // 全选
    public void selectAll() {
        // Copies only the current tab's items; the rebind then lets each row's check box read
        // selectList.contains.
        selectList.clear();
        selectList.addAll(dataList);
        notifyDataSetChanged();
        if (mListener != null)
            mListener.onItemChanged(selectList.size());
    }

    public void unselectAll() {
        selectList.clear();
        notifyDataSetChanged();
        if (mListener != null)
            mListener.onItemChanged(selectList.size());
    }

    // 切换到3个tab栏
    public void showAllData() {
        // Switching tabs drops the selection and reports size 0 to the listener. The position
        // field is kept so that a later setDataList stays on this tab.
        position = 0;
        dataList = allDataList;
        unselectAll();
        notifyDataSetChanged();
    }

    public void showProductData() {
        position = 1;
        dataList = productDataList;
        unselectAll();
        notifyDataSetChanged();
    }

    public void showDraftData() {
        position = 2;
        dataList = draftDataList;
        unselectAll();
        notifyDataSetChanged();
    }

    private onItemClick mListener;

    public void setListener(onItemClick listener) {
        mListener = listener;
    }

    // 是否显示选择框
    public void showCheckView(boolean show) {
        // Showing the boxes starts from an empty selection; hiding them keeps selectList as it is,
        // and neither path calls onItemChanged.
        ifShowCheckBox = show;
        if (show)
            selectList.clear();
        notifyDataSetChanged();
    }

    // 删除选中的(需要判断本地路径还是网络的id)
    public void deleteSelectItems() {

        // Walks backwards so that selectList.remove(i) only shifts entries that were already
        // handled. Null entries are skipped and stay in selectList.
        for (int i = selectList.size() - 1; i >= 0; i--) {
            if (selectList.get(i) == null)
                continue;

            // With an empty or null id no request is sent, and the item is only removed locally.
            if (TextUtils.isEmpty(selectList.get(i).id)) {
                if (selectList.get(i).oldData != null) {
                    selectList.get(i).oldData.delete();
                }
                // An item that is not in the current tab gets pos -1: it stays in the other lists
                // but is still dropped from the selection.
                int pos = dataList.indexOf(selectList.get(i));
                if (pos != -1) {
                    dataList.remove(selectList.get(i));
                    removeFromOtherLists(selectList.get(i));
                    notifyItemRemoved(pos);
                }
                selectList.remove(i);
            } else {
                // The id is read into a local because the lambda cannot capture i, which is not
                // effectively final.
                String id = selectList.get(i).id;
                // The request is not awaited, so the row is removed below right away. A failure
                // only shows errormsg as a toast or prints the exception. Each item sends its own
                // request with a one-element product_id_list, so three selected items with ids
                // make three requests.
                AppExecutors.getInstance().networkIO().execute(() -> {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("token", App.getInstance().getToken());

                        JSONArray jsonArray = new JSONArray();
                        jsonArray.put(id);

                        jsonObject.put("product_id_list", jsonArray);

                        String r = OkHttpPool.request(jsonObject.toString(),
                                OkHttpPool.getHeader("/workbench/product/delete", jsonObject));

                        JSONObject obj = new JSONObject(r);
                        if (obj.optInt("errno") != 0) {
                            ToastUtil.showShortToastCenter(obj.getString("errormsg"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });

                if (selectList.get(i).oldData != null) {
                    selectList.get(i).oldData.delete();
                }

                int pos = dataList.indexOf(selectList.get(i));
                if (pos != -1) {
                    dataList.remove(selectList.get(i));
                    removeFromOtherLists(selectList.get(i));
                    notifyItemRemoved(pos);
                }
                selectList.remove(i);
            }
        }
    }

    /**
     * dataList has already lost the item and aliases one of these three lists. The reference
     * checks skip that one and remove the item from the other two.
     */
    private void removeFromOtherLists(Draft item) {
        if (dataList != allDataList)
            allDataList.remove(item);
        if (dataList != productDataList)
            productDataList.remove(item);
        if (dataList != draftDataList)
            draftDataList.remove(item);
    }

    @Override
    public void onBindViewHolder(DraftViewHolder holder, int position) {
        // Here position is the adapter row, not the tab field.
        Draft item = dataList.get(position);

        String iconURL = item.cover_image;
        if (iconURL != null) {
            // Values containing "/data/com.pelreno.app" go to Glide as they are, and other values
            // pass through OkHttpPool.urlChange; a null cover reaches Glide as null.
            if (!iconURL.contains("/data/com.pelreno.app")) {
                iconURL = OkHttpPool.urlChange(iconURL);
            }
        }

        // 判断item是产品还是草稿的角标icon
        if (item.is_draft != 1) {
            holder.ivJb.setImageResource(R.drawable.jbdc);
        } else {
            holder.ivJb.setImageResource(R.drawable.jbbjz);
        }

        // 是否显示多选框
        if (ifShowCheckBox) {
            // In selection mode the check area takes the place of the corner badge.
            holder.ivJb.setVisibility(View.GONE);
            holder.viewSelect.setVisibility(View.VISIBLE);
        } else {
            holder.ivJb.setVisibility(View.VISIBLE);
            holder.viewSelect.setVisibility(View.GONE);
        }

        // 云同步icon
        if (item.ifAsync) {
            holder.ivStatus.setVisibility(View.GONE);
        } else {
            holder.ivStatus.setVisibility(View.VISIBLE);
            holder.ivStatus.setImageResource(R.drawable.ytbyd);
        }

        // 保持选中状态
        holder.checkBox.setChecked(selectList.contains(item));

        Glide.with(App.getInstance()).load(iconURL).into(holder.iv);
        holder.iv.setOnClickListener(view -> {
            if (mListener != null) {
                mListener.onClick(item);
            }
        });

        // 点击cloud icon
        holder.ivStatus.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onAsyncClicked(item);
                // Nothing in this method re-enables the icon, so it stays disabled for this holder
                // across rebinds.
                holder.ivStatus.setClickable(false); // 点击后不可再点
                holder.ivStatus.setEnabled(false);
            }
        });

        // 多选框
        holder.viewSelect.setOnClickListener(v -> {
            // 模拟checkbox点击事件
            holder.checkBox.setChecked(!holder.checkBox.isChecked());
        });

        // The checked state above is restored before this listener is replaced, so on a rebind of
        // the same holder that change reaches the listener from the previous bind. Each check or
        // uncheck reports the new selection size.
        holder.checkBox.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                selectList.add(item);
            } else {
                selectList.remove(item);
            }
            if (mListener != null)
                mListener.onItemChanged(selectList.size());
        });

        // Keeps RecyclerView from reusing this holder for another row, so the listeners captured
        // above stay tied to this item.
        holder.setIsRecyclable(false);
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    @Override
    public DraftViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against parent without attaching gives the row its layout params; RecyclerView
        // attaches the view itself.
        return new DraftViewHolder(
                LayoutInflater.from(mContext).inflate(R.layout.item_draft_new, parent, false));
    }

    public class DraftViewHolder extends RecyclerView.ViewHolder {

        public ImageView ivJb;// 角标
        public SquareImageView iv;// 封面
        public View viewSelect;// 选择框
        public CheckBox checkBox;// 选择框
        public ImageView ivStatus;// 上传状态

        public DraftViewHolder(View itemView) {
            super(itemView);
            iv = itemView.findViewById(R.id.iv);
            ivJb = itemView.findViewById(R.id.iv_jb);
            viewSelect = itemView.findViewById(R.id.view_select);
            checkBox = itemView.findViewById(R.id.checkbox);
            ivStatus = itemView.findViewById(R.id.iv_status);
        }
    }

    public interface onItemClick {
        void onClick(Draft draft);

        /**
         * 同步按钮被点击
         *
         * @param draft 待同步的作品
         */
        void onAsyncClicked(Draft draft);

        // 选择状况变化时调用
        void onItemChanged(int size);
    }
}
