/*
 * Backs a list of editable keyword rows, one StickerInfo per row holding the typed text and the
 * EditText last bound to it. Binding restores each row's text. It then wires focus, text and
 * delete handlers that write edits back into the row's StickerInfo and report focus and emptiness
 * to an AiCutStickerListener. Callers add blank rows with addData, fill blank rows from a list
 * with applyNewData, and read the result with getSellPoints or checkEmpty. Deletion is refused
 * while only one row is left.
 */
package com.pelreno.app.aicut.adapter;

import android.annotation.SuppressLint;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelreno.app.R;
import com.pelreno.app.aicut.AiCutEditText;
import com.pelreno.app.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class AiCutStickerAdapter extends RecyclerView.Adapter<AiCutStickerAdapter.ViewHolder> {


    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivDelete;
        AiCutEditText et;

        public ViewHolder(View itemView) {
            super(itemView);
            ivDelete = itemView.findViewById(R.id.iv_delete);
            et = itemView.findViewById(R.id.et);
        }
    }

    private AiCutStickerListener listener;

    /**
     * Row index of the EditText that last gained focus, or -1 before any row has; setSelectIndex
     * also writes it.
     */
    private int selectIndex = -1;
    /**
     * Replaced wholesale by setDataList, after which the adapter reads and mutates the caller's
     * list directly.
     */
    private List<StickerInfo> dataList = new ArrayList<>();

    public void setListener(AiCutStickerListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ViewHolder vh = new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ai_sticker, parent, false));
        return vh;
    }


    /**
     * Appends a row whose content is null; TextUtils.isEmpty treats that as blank, so the row
     * counts in getEmptyItemCount and is skipped by getSellPoints.
     */
    public void addData() {
        dataList.add(new StickerInfo());
        notifyItemInserted(dataList.size() - 1);
    }

    /**
     * Counts rows whose content is null or empty, which is how many strings applyNewData can
     * place.
     */
    public int getEmptyItemCount() {
        int count = 0;
        for (StickerInfo info : dataList) {
            if (TextUtils.isEmpty(info.content)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Writes the given strings into blank rows in order and leaves filled rows alone; strings
     * beyond the number of blank rows are dropped. For rows ["a", "", null] and data ["x", "y",
     * "z"], the rows become ["a", "x", "y"] and "z" is unused.
     */
    public void applyNewData(List<String> data) {
        int dataIndex = 0;
        for (int i = 0; i < dataList.size() && dataIndex < data.size(); i++) {
            if (TextUtils.isEmpty(dataList.get(i).content)) {

                dataList.get(i).content = data.get(dataIndex);
                dataIndex++;
                if (dataIndex >= data.size()) {
                    break;
                }
            }
        }
        // Reports non-empty to the listener whatever data held, then rebinds all rows so the
        // EditTexts show the new contents.
        if (listener != null) {
            listener.onTextChanged(false);
        }
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        StickerInfo info = dataList.get(position);
        info.editText = holder.et;
        // Text is set before this bind's watcher is attached, so restoring it does not run this
        // bind's afterTextChanged.
        holder.et.setText(info.content);
        if (position == 0) {
            holder.et.setHint("输入关键词，例如：经典百搭、修身显瘦");
        } else {
            holder.et.setHint("");
        }

        holder.et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    holder.et.setBackgroundResource(R.drawable.bg_purple_outline_6);
                    // position is the index captured at bind time; deletions call
                    // notifyDataSetChanged, which rebinds rows with fresh indices.
                    selectIndex = position;
                    if (listener != null) {
                        listener.onEditTextFocused(holder.et);
                    }
                } else {
                    // Text is saved on focus loss as well, and null tells the listener that no row
                    // is being edited.
                    info.content = holder.et.getText().toString();
                    holder.et.setBackgroundResource(R.drawable.bg_gray_outline_6);
                    if (listener != null) {
                        listener.onEditTextFocused(null);
                    }
                }
            }
        });
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Stores the text as typed, then truncates past 15 characters: the setText call
                // re-enters this method with the shortened text, which overwrites content, so
                // pasting 18 characters keeps the first 15.
                info.content = s.toString();
                int length = s.length();
                if (length > 15) {
                    ToastUtil.showShortToastCenter("最多输入15个字");
                    holder.et.setText(s.subSequence(0, 15));
                    //设置光标的位置
                    holder.et.setSelection(holder.et.getText().length());
                }
                if (listener != null) {
                    // Reports whether this row is empty, not whether all rows are; checkEmpty
                    // covers the whole list.
                    listener.onTextChanged(s.length() == 0);
                }
            }
        };
        // The bound position is removed, so the row deleted is the one this holder was last bound
        // to.
        holder.ivDelete.setOnClickListener(v -> {
            if (dataList.size() <= 1) {
                ToastUtil.showShortToastCenter("最后一个不能删除");
                return;
            }
            // The watcher is detached first so later edits on this view stop writing into the
            // removed StickerInfo.
            holder.et.removeTextChangedListener(watcher);
            dataList.remove(position);
            notifyDataSetChanged();
            ToastUtil.showShortToastCenter("文案删除成功");
        });
        holder.et.addTextChangedListener(watcher);
        // Holders are kept out of the recycled pool, so each keeps the listeners set on it here.
        holder.setIsRecyclable(false);
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    public void setDataList(List<StickerInfo> dataList) {
        this.dataList = dataList;
        notifyDataSetChanged();
    }

    /**
     * Rebinds the previously selected row and then the new one.
     */
    public void setSelectIndex(int selectIndex) {
        notifyItemChanged(this.selectIndex);
        this.selectIndex = selectIndex;
        notifyItemChanged(selectIndex);
    }


    /**
     * Returns non-empty contents in row order.
     */
    public List<String> getSellPoints() {
        List<String> list = new ArrayList<>();
        for (StickerInfo info : dataList) {
            if (!TextUtils.isEmpty(info.content)) {
                list.add(info.content);
            }
        }
        return list;
    }

    /**
     * Returns true when every row is blank, and also when the list has no rows.
     */
    public boolean checkEmpty() {
        for (StickerInfo info : dataList) {
            if (!TextUtils.isEmpty(info.content)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Clears both the stored text and each row's bound EditText; that setText fires the row's
     * watcher, which reports empty to the listener.
     */
    public void clearAllText() {
        for (StickerInfo info : dataList) {
            info.content = "";
            if (info.editText != null) {
                info.editText.setText("");
            }
        }
        notifyDataSetChanged();
    }

    /**
     * content may be null for rows created by addData; editText is whichever EditText was bound to
     * the row most recently.
     */
    public static class StickerInfo {
        public String content;
        public EditText editText;
    }

    public interface AiCutStickerListener {
        public void onEditTextFocused(EditText editText);

        public void onTextChanged(boolean empty);
    }
}
