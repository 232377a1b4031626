/*
 * Shows the items of one product as a numbered grid of covers with a settled, generated or failed
 * label. A selection mode adds checkboxes that fill selectList and report its size to the
 * onItemClick listener. deleteSelectItems sends a single delete request carrying the record_id of
 * every selected item and clears the selection; dataList is left unchanged, so the rows stay until
 * setDataList is called again.
 */
package com.pelreno.app.aicut.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pelreno.app.App;
import com.pelreno.app.R;
import com.pelreno.app.aicut.data.AiProductGroup;
import com.pelreno.app.utils.OkHttpPool;
import com.pelreno.app.utils.ToastUtil;
import com.pelreno.app.widget.SquareImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AiProductDetailAdapter extends RecyclerView.Adapter<AiProductDetailAdapter.DraftViewHolder> {
    private List<AiProductGroup.Item> dataList = new ArrayList<>();
    private List<AiProductGroup.Item> selectList = new ArrayList<>();
    private Activity mContext;
    private onItemClick mListener;
    private boolean ifShowCheckBox = false;

    private int position = 0;

    public AiProductDetailAdapter(Activity context) {
        this.mContext = context;
    }

    /**
     * Selects every item in dataList and reports the new count.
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
     * Returns the list itself, which checkbox changes keep updating.
     */
    public List<AiProductGroup.Item> getSelectList() {
        return selectList;
    }

    /**
     * The caller's list is used as is, and the selection is kept across the swap.
     */
    public void setDataList(List<AiProductGroup.Item> allData) {
        dataList = allData;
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

    /**
     * Waits for the response on the calling thread; anything thrown by the request or by JSON
     * parsing passes to the caller. The loop runs backwards but only reads, so selecting a, b, c
     * sends record_ids [c, b, a]. A non-zero errno shows errormsg, and the selection is cleared
     * either way, without a rebind or a listener call.
     */
    public void deleteSelectItems() throws Exception {
        JSONArray idlist = new JSONArray();
        for (int i = selectList.size() - 1; i >= 0; i--) {
            if (selectList.get(i) != null) {
                idlist.put(selectList.get(i).record_id);
            }
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("token", App.getInstance().getToken());
        jsonObject.put("record_ids", idlist);
        String requestBodyStr = jsonObject.toString();
        String requestUrl = "/workbench/product/delete_log";
        String response = OkHttpPool.request(requestBodyStr, OkHttpPool.getHeader(requestUrl, jsonObject));

        JSONObject json = new JSONObject(response);
        if (json.optInt("errno") != 0) {
            ToastUtil.showShortToastCenter(json.getString("errormsg"));
        }
        selectList.clear();
    }

    @Override
    public void onBindViewHolder(@NonNull DraftViewHolder holder, int position) {
        AiProductGroup.Item item = dataList.get(position);
        // Covers whose path contains /data/com.pelreno.app are loaded as given; others pass
        // through OkHttpPool.urlChange first.
        String imgUrl = item.cover_image_url;
        if (imgUrl != null) {
            if (!imgUrl.contains("/data/com.pelreno.app")) {
                imgUrl = OkHttpPool.urlChange(imgUrl);
            }
        }

        Glide.with(App.getInstance()).load(imgUrl).into(holder.iv);
        // The label shows the one-based index, so row 0 reads 1.
        holder.tv_index.setText((position + 1) + "");
        if (ifShowCheckBox) {
            holder.tv_finish.setVisibility(View.GONE);
            holder.view_failed.setVisibility(View.GONE);
            holder.viewSelect.setVisibility(View.VISIBLE);
            holder.tv_index.setVisibility(View.GONE);
        } else {
            holder.viewSelect.setVisibility(View.GONE);
            // paid_status 1 is checked first, so such an item gets the settled label even when its
            // status is 2.
            if (item.paid_status == 1) {
                holder.tv_finish.setText("已结算");
            } else if (item.status == 2) {
                holder.tv_finish.setVisibility(View.GONE);
                holder.view_failed.setVisibility(View.VISIBLE);
            } else {
                holder.tv_finish.setText("已生成");
            }
        }
        // The checked state is restored before this bind attaches its listener, so restoring it
        // does not add the item again through that listener.
        holder.checkBox.setChecked(selectList.contains(item));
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
        DraftViewHolder vh = new DraftViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_draft_ai_detail, parent, false));
        return vh;
    }

    public class DraftViewHolder extends RecyclerView.ViewHolder {
        public SquareImageView iv;
        public TextView tv_finish;
        public View viewSelect;
        public CheckBox checkBox;
        public View view_failed;
        public TextView tv_index;

        public DraftViewHolder(@NonNull View itemView) {
            super(itemView);
            iv = itemView.findViewById(R.id.iv);
            tv_finish = itemView.findViewById(R.id.tv_finish);
            viewSelect = itemView.findViewById(R.id.view_select);
            checkBox = itemView.findViewById(R.id.checkbox);
            view_failed = itemView.findViewById(R.id.view_failed);
            tv_index = itemView.findViewById(R.id.tv_index);
        }
    }

    public interface onItemClick {
        public void onClick(AiProductGroup.Item data);

        public void onItemChanged(int size);
    }
}
