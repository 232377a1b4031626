/*
 * Shows collection folders in a list where each row's button toggles that folder in or out of a
 * selection list kept beside the data list. setData replaces the rows and empties the selection,
 * so setSelectData, which pre-selects folders by id, has to be called after it. getSelectedData
 * then hands out the live selection list. Each bind reads selectedData to pick the button's style
 * and text, and each tap edits selectedData and rebinds only that row.
 */
package com.pelreno.app.homepage.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelreno.app.R;
import com.pelreno.app.homepage.data.AlbumData;
import com.pelreno.app.widget.AlbumView;

import java.util.ArrayList;
import java.util.List;

/**
 * @description 多选收藏夹列表界面
 **/
public class AddCollectFolderAdapter extends RecyclerView.Adapter<AddCollectFolderAdapter.ViewHolder> {

    /**
     * 上下文
     */
    private Context mContext;
    /**
     * 事件回调
     */
    private OnCollectClickListener mListener;
    /**
     * 收藏夹集合
     */
    private List<AlbumData.ListData> data;
    /**
     * 已选的收藏夹集合
     */
    private List<AlbumData.ListData> selectedData;

    public void setListener(OnCollectClickListener mListener) {
        this.mListener = mListener;
    }

    public AddCollectFolderAdapter(Context context) {
        this.data = new ArrayList<>();
        // Holds the same ListData objects that data holds, so the contains and remove calls in
        // binding match them; setData and clear both empty it.
        this.selectedData = new ArrayList<>();
        mContext = context;
    }

    /**
     * 设置列表数据
     */
    public void setData(List<AlbumData.ListData> data) {
        // Clearing the selection first keeps it from holding folders that are no longer shown.
        selectedData.clear();
        this.data.clear();
        this.data.addAll(data);
        notifyDataSetChanged();
    }

    /**
     * 设置已选的收藏夹id
     */
    public void setSelectData(List<String> selectData) {
        //选择的收藏夹id
        for (int j = 0; j < selectData.size(); j++) {
            // For each id, the first row whose id matches is added to the selection and redrawn,
            // and ids with no row are ignored. For example, ids ["3","9"] against rows with ids 1
            // to 5 select only row "3".
            for (int i = 0; i < data.size(); i++) {
                if (TextUtils.equals(data.get(i).id, selectData.get(j))) {
                    selectedData.add(data.get(i));
                    notifyItemChanged(i);
                    break;
                }
            }
        }
    }

    /**
     * 清除列表
     */
    public void clear() {
        selectedData.clear();
        this.data.clear();
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_add_collect_folder, parent, false));
    }

    /**
     * 返回已选择的收藏夹
     */
    public List<AlbumData.ListData> getSelectedData() {
        // Returns the adapter's own list rather than a copy, so later taps change what the caller
        // holds.
        return selectedData;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        AlbumData.ListData groupData = data.get(position);
        holder.albumView.hideNum(true);
        if (TextUtils.isEmpty(groupData.cover)) {
            holder.albumView.setImages(groupData.tree);
        } else {
            holder.albumView.setImage(groupData.cover);
        }
        // contains compares with ListData.equals, so the style follows whichever objects setData
        // or setSelectData stored.
        if (selectedData.contains(groupData)) {
            holder.tvCollect.setBackgroundResource(R.drawable.bg_corner_red_outline_4);
            holder.tvCollect.setTextColor(mContext.getResources().getColor(R.color.color_accent));
            holder.tvCollect.setText("已选择");
        } else {
            holder.tvCollect.setBackgroundResource(R.drawable.bg_dark_white_outline_4);
            holder.tvCollect.setTextColor(mContext.getResources().getColor(R.color.black));
            holder.tvCollect.setText("选择");
        }

        //点击选择
        holder.tvCollect.setOnClickListener(v -> {
            // Toggles the folder: a selected one is removed, an unselected one is added, and only
            // this row is rebound to swap its style.
            if (selectedData.contains(groupData)) {
                selectedData.remove(groupData);
            } else {
                selectedData.add(groupData);
            }
            notifyItemChanged(position);
        });
        holder.tvName.setText(groupData.title);
        holder.tvNum.setText(groupData.template_num + "个收藏模板");
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * 收藏夹名称
         */
        private TextView tvName;
        /**
         * 收藏模板数量
         */
        private TextView tvNum;
        /**
         * 选择状态
         */
        private TextView tvCollect;
        /**
         * 收藏夹封面
         */
        private AlbumView albumView;

        public ViewHolder(View itemView) {
            super(itemView);
            albumView = itemView.findViewById(R.id.album);
            tvName = itemView.findViewById(R.id.tv_name);
            tvNum = itemView.findViewById(R.id.tv_num);
            tvCollect = itemView.findViewById(R.id.tv_collect);
        }


    }

    public interface OnCollectClickListener {
        void onClickCollect(List<AlbumData.ListData> data,int position);

        void onClickUnCollect(List<AlbumData.ListData> data,int position);

    }

}
