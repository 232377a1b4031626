/*
 * Shows a paged staggered grid of collected templates followed by one footer row that spans all
 * columns. getItemCount is always the data size plus one, so the footer sits at the last position
 * and shows a status text through setFootText once it has been bound. addData with a page number
 * appends only when the page differs from the last one stored, and clearData resets that page to 0
 * and empties the list on the UI thread. Each card is sized from screen width and image aspect
 * ratio, and delisted or deleted templates get an overlay whose button reports onItemDeleteClick.
 */
package com.pelreno.app.homepage.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bumptech.glide.Glide;
import com.pelreno.app.App;
import com.pelreno.app.R;
import com.pelreno.app.homepage.data.TemplateListData;
import com.pelreno.app.utils.Constant;
import com.pelreno.app.utils.OkHttpPool;
import com.pelreno.app.utils.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

public class CollectTemplateListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public class TemplateListViewHolder extends RecyclerView.ViewHolder {

        TextView tv_template_name;
        ImageView iv_template;
        View view_temp;
        ImageView iv_avatar;
        TextView tv_user;
        TextView tv_default_avatar;
        TextView tv_master;
        ConstraintLayout view_disable;

        public TemplateListViewHolder(View view) {
            super(view);
            tv_template_name = view.findViewById(R.id.tv_template_name);
            iv_template = view.findViewById(R.id.iv_template);
            view_temp = view.findViewById(R.id.view_temp);
            iv_avatar = view.findViewById(R.id.iv_avatar);
            tv_user = view.findViewById(R.id.tv_template_user);
            tv_default_avatar = view.findViewById(R.id.tv_default_avatar);
            tv_master = view.findViewById(R.id.tv_master);
            view_disable = view.findViewById(R.id.view_disable);
        }
    }

    public class FootViewHolder extends RecyclerView.ViewHolder {
        TextView tv;

        public FootViewHolder(@NonNull View itemView) {
            super(itemView);
            tv = itemView.findViewById(R.id.tv);
        }
    }

    private static final int ITEM_FOOTER = 1;
    private static final int ITEM_DATA = 2;

    private Activity mContext;
    private List<TemplateListData.TemplateList> dataList;
    private OnTemplateClick mListener;
    /**
     * Last bound footer holder; until the footer is first bound it is null and setFootText does
     * nothing.
     */
    private FootViewHolder foot;
    /**
     * Last page number appended by addData(list, page); a repeat of this number is dropped.
     */
    private int page;

    public CollectTemplateListAdapter(Activity context) {
        dataList = new ArrayList<>();
        mContext = context;
    }

    public void setListener(OnTemplateClick listener) {
        this.mListener = listener;
    }

    public void setFootText(String text) {
        if (foot != null && foot.tv != null) {
            foot.tv.setText(text);
            //如果是没有数据
            if (getItemCount() == 1)
                foot.tv.setText("");
        }
    }

    public void clearData() {
        // page is reset at once, but the list is cleared later on the UI thread, so a caller on
        // another thread sees the new page before the rows go away.
        page = 0;
        mContext.runOnUiThread(() -> {
            dataList.clear();
            notifyDataSetChanged();
        });
    }

    public void addData(List<TemplateListData.TemplateList> dataList, int page) {
        // For example, once page 2 is stored, a second delivery of page 2 is ignored and page 3 is
        // appended. Since clearData sets page to 0, a page numbered 0 that comes right after a
        // clear is dropped too.
        if (page != this.page) {
            this.page = page;
            this.dataList.addAll(dataList);
            notifyDataSetChanged();
        }
    }

    /**
     * Appends without any page check and leaves page unchanged.
     */
    public void addData(List<TemplateListData.TemplateList> dataList) {
        this.dataList.addAll(dataList);
        notifyDataSetChanged();
    }

    public void setPage(int page) {
        this.page = page;
    }

    /**
     * Keeps the caller's list object itself, so later addData calls append into that same list.
     */
    public void setDataList(List<TemplateListData.TemplateList> dataList) {
        this.dataList = dataList;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Only the last position is the footer; with an empty list, position 0 is the footer.
        return (position == (getItemCount() - 1)) ? ITEM_FOOTER : ITEM_DATA;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == ITEM_DATA) {
            return new TemplateListViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_template_list, parent, false));
        } else {
            View v = LayoutInflater.from(mContext).inflate(R.layout.item_footer, parent, false);
            // The params are replaced here with full-span staggered params.
            StaggeredGridLayoutManager.LayoutParams flp = new StaggeredGridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            flp.setFullSpan(true);
            v.setLayoutParams(flp);
            return new FootViewHolder(v);
        }

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof TemplateListViewHolder) {
            TemplateListData.TemplateList templateListData = dataList.get(position);
            TemplateListViewHolder h = (TemplateListViewHolder) holder;
            h.tv_template_name.setText(templateListData.template_name);
            String avatar = "";
            String uName = "Leap社区创作中心";
            // With no user, the avatar URL stays empty and the default creator name is shown.
            if (templateListData.user != null) {
                avatar = templateListData.user.avatar;
                uName = templateListData.user.username;
            }
            h.tv_user.setText(uName);
            // A template_species of 2 shows the master badge.
            if (templateListData.template_species == 2) {
                //大师模板
                h.tv_master.setVisibility(View.VISIBLE);
            } else {
                h.tv_master.setVisibility(View.GONE);
            }

            //加载头像
            Glide.with(App.getInstance())
                    .load(OkHttpPool.urlChange(avatar))
                    .into(h.iv_avatar);
            int size;

            // The card width is half the screen minus 24dp, and the height follows the image
            // aspect ratio. For example, w=516 with a 1080x1920 image gives 516*1920/1080 = 917 in
            // integer maths. Multiplying first keeps precision. A zero image_width gives a square cell.
            int w = ScreenUtil.INSTANCE.getScreenWidth(mContext) / 2 - ScreenUtil.INSTANCE.dp2px(24f);
            //获取视频的长宽像素
            int[] realSize = {templateListData.image_width, templateListData.image_height};
            size = realSize[0] != 0 ? w * realSize[1] / realSize[0] : w;

            ViewGroup.LayoutParams lp = h.view_temp.getLayoutParams();
            lp.width = w;
            lp.height = size;
            h.view_temp.setLayoutParams(lp);
            //下架or删除
            if (templateListData.is_show == 2 || templateListData.is_delete == 2) {
                h.view_disable.setVisibility(View.VISIBLE);
                h.view_disable.findViewById(R.id.tv_cancel_collect).setOnClickListener(v -> {
                    if (mListener != null) {
                        mListener.onItemDeleteClick(templateListData);
                    }
                });
            } else {
                h.view_disable.setVisibility(View.GONE);
            }

            //模板默认背景色
            h.view_temp.setBackgroundColor(Constant.TEMPLATE_BACK_GROUND_COLORS[position % Constant.TEMPLATE_BACK_GROUND_COLORS.length]);
            //加载模板封面图
            Glide.with(App.getInstance())
                    .load(OkHttpPool.urlChange(templateListData.template_demo_video_slice))
                    .into(h.iv_template);

            holder.itemView.setOnClickListener(v -> {
                // The size check drops the click when the list has shrunk below this row's bound
                // position since binding.
                if (mListener != null && position < dataList.size()) {
                    mListener.onItemClick(templateListData);
                }
            });

        } else {
            // Caches the footer for setFootText. Full span is applied again on every bind whenever
            // the params are staggered ones, so the footer always covers all columns.
            foot = (FootViewHolder) holder;
            if (holder.itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams) {
                StaggeredGridLayoutManager.LayoutParams lp = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
                lp.setFullSpan(true);
                holder.itemView.setLayoutParams(lp);
            }
        }
    }

    @Override
    public int getItemCount() {
        // The extra 1 is the footer row, so the count is never below 1.
        return dataList.size() + 1;
    }

    public interface OnTemplateClick {
        /**
         * 模板点击事件
         */
        void onItemClick(TemplateListData.TemplateList templateListData);

        /**
         * 删除点击事件
         */
        void onItemDeleteClick(TemplateListData.TemplateList templateListData);
    }
}
