/*
 * Shows collected templates in a staggered grid, with one full-width footer row after the data
 * rows, and reports taps on a template to an OnTemplateClick listener. Callers fill the list with
 * setDataList or the addData overloads, and clear it with clearData. The page field makes a
 * repeated page-numbered load a no-op. The footer holder is kept once it is bound, so setFootText
 * can change its text later.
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

/**
 * 收藏的模板
 */
public class CollectTemplateListNoCancelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View types from getItemViewType: the footer is always the last position, and every other
     * position is a data row.
     */
    private static final int ITEM_FOOTER = 1;
    private static final int ITEM_DATA = 2;

    /**
     * Set only when the footer is bound, so setFootText does nothing until the footer has been
     * shown.
     */
    private FootViewHolder foot;
    /**
     * The last adapter position has no entry here. It belongs to the footer.
     */
    private List<TemplateListData.TemplateList> dataList = new ArrayList<>();


    private Activity mContext;

    public CollectTemplateListNoCancelAdapter(Activity context) {
        mContext = context;
    }

    private OnTemplateClick mListener;

    public void setListener(OnTemplateClick listener) {
        this.mListener = listener;
    }


    /**
     * When there are no data rows, the count is 1 (only the footer), so the text is blanked even
     * though it was just set.
     */
    public void setFootText(String txt) {
        if (foot != null && foot.tv != null) {
            foot.tv.setText(txt);
            int count = getItemCount();
            if (count == 1) {
                //只有底部项时不显示文字
                foot.tv.setText("");
            }
        }
    }


    /**
     * page is reset right away, but the list is cleared on the UI thread. A later addData(data, 1)
     * is therefore treated as a new page again.
     */
    public void clearData() {
        page = 0;
        mContext.runOnUiThread(() -> {
            dataList.clear();
            notifyDataSetChanged();
        });
    }

    /**
     * Number of the last page appended by addData(data, page). It starts at 0 and clearData sets
     * it back to 0.
     */
    private int page;

    /**
     * A repeated call for the same page is ignored. For example, with page 1 stored, a second call
     * with 1 appends nothing, while a call with 2 appends and stores 2.
     */
    public void addData(List<TemplateListData.TemplateList> data, int page) {
        if (page != this.page) {//新的页面请求，添加数据
            this.page = page;
            dataList.addAll(data);
            notifyDataSetChanged();
        }
    }

    /**
     * Appends without checking or changing page.
     */
    public void addData(List<TemplateListData.TemplateList> data) {
        dataList.addAll(data);
        notifyDataSetChanged();
    }

    /**
     * Moves the page marker without loading data. A following addData with that same number is
     * skipped.
     */
    public void setPage(int page) {
        this.page = page;
    }

    /**
     * Keeps the caller's list itself, so later addData calls append into that list.
     */
    public void setDataList(List<TemplateListData.TemplateList> data) {
        dataList = data;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // With an empty list the count is 1, so position 0 is the footer.
        if (position == getItemCount() - 1) {
            return ITEM_FOOTER;
        } else {
            return ITEM_DATA;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        if (viewType == ITEM_DATA) {
            return new TemplateListViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_template_list2, parent, false));
        } else {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_footer, parent, false);
            // The inflated params are replaced with full-span staggered params, so the footer
            // spans the parent's width with wrap-content height.
            StaggeredGridLayoutManager.LayoutParams params = new StaggeredGridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setFullSpan(true);
            view.setLayoutParams(params);
            return new FootViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof TemplateListViewHolder) {
            // Data rows occupy positions 0 to size-1, so position indexes dataList directly.
            final TemplateListData.TemplateList data = dataList.get(position);
            TemplateListViewHolder viewHolder = (TemplateListViewHolder) holder;
            viewHolder.tv_template_name.setText(data.template_name);
            String avatar;
            String username;
            // A template with no user gets an empty avatar URL and a fixed fallback name.
            if (data.user != null) {
                avatar = data.user.avatar;
                username = data.user.username;
            } else {
                avatar = "";
                username = "Leap社区创作中心";
            }
            viewHolder.tv_user.setText(username);

            // Only species 2 shows the master-series tag.
            if (data.template_species == 2) {
                viewHolder.tv_master.setVisibility(View.VISIBLE);
            } else {
                viewHolder.tv_master.setVisibility(View.GONE);
            }

            Glide.with(App.getInstance()).load(OkHttpPool.urlChange(avatar)).into(viewHolder.iv_avatar);

            // Row width is half the screen minus 24dp. On a 1080px screen at density 3, that is
            // 540 - 72 = 468.
            int widthAvail = ScreenUtil.INSTANCE.getScreenWidth(mContext) / 2 - ScreenUtil.INSTANCE.dp2px(24f);
            int[] wh = new int[]{data.image_width, data.image_height};
            ViewGroup.LayoutParams layoutParams = viewHolder.view_temp.getLayoutParams();
            layoutParams.width = widthAvail;
            // For example, a 600x900 image at width 468 gets height 468*900/600 = 702. A width of
            // 0 gives a square.
            layoutParams.height = wh[0] > 0 ? widthAvail * wh[1] / wh[0] : widthAvail;//保持长宽比
            viewHolder.view_temp.setLayoutParams(layoutParams);

            if (data.is_show == 2 || data.is_delete == 2) {//下架/违规
                viewHolder.view_disable.setVisibility(View.VISIBLE);
            } else {
                viewHolder.view_disable.setVisibility(View.GONE);
            }
            // Placeholder colours cycle by position, so position 5 with 4 colours uses index 1.
            viewHolder.view_temp.setBackgroundColor(Constant.TEMPLATE_BACK_GROUND_COLORS[position % Constant.TEMPLATE_BACK_GROUND_COLORS.length]);
            Glide.with(App.getInstance()).load(OkHttpPool.urlChange(data.template_demo_video_slice)).into(viewHolder.iv_template);


            // The listener reports the template captured when the row was bound.
            holder.itemView.setOnClickListener(v -> {
                if (mListener != null) {
                    if (position < dataList.size())
                        mListener.onItemClick(data);
                }
            });

        } else {
            // Saved so that setFootText can reach the footer's text view.
            foot = (FootViewHolder) holder;
            final ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
            if (layoutParams instanceof StaggeredGridLayoutManager.LayoutParams) {//底部加载项占满屏幕宽度
                StaggeredGridLayoutManager.LayoutParams params = (StaggeredGridLayoutManager.LayoutParams) layoutParams;
                params.setFullSpan(true);
                holder.itemView.setLayoutParams(params);
            }
        }
    }


    @Override
    public int getItemCount() {
        return dataList.size() + 1;
    }

    /**
     * Footer row whose single text view carries the load or end message.
     */
    public class FootViewHolder extends RecyclerView.ViewHolder {

        TextView tv;

        public FootViewHolder(View view) {
            super(view);
            tv = view.findViewById(R.id.tv);
        }
    }

    /**
     * Holder for a template row. It looks up its views once, when it is created.
     */
    public class TemplateListViewHolder extends RecyclerView.ViewHolder {
        TextView tv_template_name;//模板名字
        ImageView iv_template;//模板图片
        View view_temp;

        ImageView iv_avatar;//头像
        TextView tv_user;//用户名
        TextView tv_default_avatar;//默认头像
        TextView tv_master;//大师系列标识

        ConstraintLayout view_disable;//禁用蒙板

        public TemplateListViewHolder(@NonNull View itemView) {
            super(itemView);
            tv_template_name = itemView.findViewById(R.id.tv_template_name);
            iv_template = itemView.findViewById(R.id.iv_template);
            view_temp = itemView.findViewById(R.id.view_temp);
            iv_avatar = itemView.findViewById(R.id.iv_avatar);
            tv_user = itemView.findViewById(R.id.tv_template_user);
            tv_default_avatar = itemView.findViewById(R.id.tv_default_avatar);
            tv_master = itemView.findViewById(R.id.tv_master);
            view_disable = itemView.findViewById(R.id.view_disable);
        }

    }

    public interface OnTemplateClick {
        public void onItemClick(TemplateListData.TemplateList tempData);
    }
}
