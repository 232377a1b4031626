/*
 * Keeps an ordered list of subtitle entries, each with a numbered display name and optional text
 * content, plus one selected index. addData appends and selects a new entry. saveContent writes
 * text into the selected entry. deleteIndex removes an entry, renumbers the names and reselects a
 * neighbour. The listener receives the selected entry's content whenever selection moves, so the
 * caller can show it. getTexts collects the non-empty contents as AiProduct.Text objects.
 */
package com.pelreno.app.aicut.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelreno.app.R;
import com.pelreno.app.aicut.data.AiProduct;
import com.pelreno.app.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/*
 *    @Description 字幕设置
 */
public class SubtitleAdapter extends RecyclerView.Adapter<SubtitleAdapter.ViewHolder> {

    /**
     * Starts empty, so addData must run before saveContent or a deletion, because both index into
     * this list.
     */
    private List<SubtitleData> dataList = new ArrayList<>();


    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View view) {
            super(view);
            tv = view.findViewById(R.id.tv);
            select_view = view.findViewById(R.id.select_view);
            iv_close = view.findViewById(R.id.iv_close);
        }

        TextView tv;
        View select_view;
        ImageView iv_close;
    }

    public static class SubtitleData {
        public String name;
        public String content;
    }

    private OnSubtitleSelected listener;

    public interface OnSubtitleSelected {
        void onClick(String s);
    }

    public void setListener(OnSubtitleSelected listener) {
        this.listener = listener;
    }

    public SubtitleAdapter() {
    }

    /**
     * The name is the fixed prefix plus the new 1-based count; for example, with two entries the
     * new name ends in 3. The new entry becomes the selected one.
     */
    public void addData() {
        SubtitleData data = new SubtitleData();
        data.name = "字幕" + (dataList.size() + 1);
        dataList.add(data);
        selectIndex = dataList.size() - 1;
        notifyDataSetChanged();

    }

    /**
     * Entries whose content is null or empty are skipped, so the result can be shorter than
     * dataList.
     */
    public List<AiProduct.Text> getTexts() {
        List<AiProduct.Text> lst = new ArrayList<>();
        for (SubtitleData data : dataList) {
            if (!TextUtils.isEmpty(data.content)) {
                AiProduct.Text text = new AiProduct.Text();
                text.content = data.content;
                lst.add(text);
            }
        }
        return lst;
    }

    /**
     * Writes into whichever entry selectIndex points at, which must be a valid index.
     */
    public void saveContent(String s) {
        dataList.get(selectIndex).content = s;
    }

    private int selectIndex = 0;

    public void setSelectIndex(int index) {
        notifyItemChanged(selectIndex);
        this.selectIndex = index;
        notifyItemChanged(selectIndex);
    }

    public List<SubtitleData> getDataList() {
        return dataList;
    }

    public int getSelectIndex() {
        return selectIndex;
    }

    /**
     * The last remaining entry is never removed. After removal the same index stays selected,
     * clamped to the new end. For example, deleting index 2 of 3 entries selects index 1. The
     * listener then gets that entry's content.
     */
    public void deleteIndex(int index) {
        if (dataList.size() == 1) {
            ToastUtil.showShortToastCenter("最后一个不能删除");
            return;
        }
        dataList.remove(index);
        // renumber the names of the entries after the removed one
        for (int i = index; i < dataList.size(); i++) {
            dataList.get(i).name = "字幕" + (i + 1);
        }
        selectIndex = index;
        if (selectIndex < 0) {
            selectIndex = 0;
        }
        if (selectIndex >= dataList.size()) {
            selectIndex = dataList.size() - 1;
        }
        if (listener != null) {
            listener.onClick(dataList.get(selectIndex).content);
        }
        notifyDataSetChanged();
        ToastUtil.showShortToastCenter("字幕删除成功");
    }



    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_subtitle, parent, false);
        return new ViewHolder(v);
    }


    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.tv.setText(dataList.get(position).name);
        // The selected row shows the gray background and close icon, and hides select_view. Other
        // rows show select_view and a white background.
        if (selectIndex == position) {
            holder.select_view.setVisibility(View.GONE);
            holder.itemView.setBackgroundResource(R.drawable.bg_gray_4);
            holder.iv_close.setVisibility(View.VISIBLE);
        } else {
            holder.select_view.setVisibility(View.VISIBLE);
            holder.itemView.setBackgroundResource(R.drawable.bg_corner_white_4);
            holder.iv_close.setVisibility(View.GONE);
        }
        // Uses the position captured at bind time and passes the newly selected entry's content to
        // the listener.
        holder.itemView.setOnClickListener(v -> {
            notifyItemChanged(selectIndex);
            selectIndex = position;
            notifyItemChanged(selectIndex);
            if (listener != null) {
                listener.onClick(dataList.get(selectIndex).content);
            }
        });
        // The close icon is visible only on the selected row, so a delete always targets the
        // current selection.
        holder.iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteIndex(position);
            }
        });
    }


    @Override
    public int getItemCount() {
        return dataList.size();
    }


}
