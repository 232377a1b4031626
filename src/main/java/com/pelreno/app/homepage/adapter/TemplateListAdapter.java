/*
 * Backs a paged staggered grid of template cards followed by one footer row, which always sits at
 * the last position. addData appends a page and skips a call whose page number equals the last one
 * accepted. clearData resets that number and empties the list on the UI thread. Binding a card
 * sizes its preview to half the screen width at the image's aspect ratio, loads the preview and
 * avatar with Glide, and wires a click that reports the card's entry. Binding the footer stores
 * its holder so setFootText can write into it later.
 */
package com.pelreno.app.homepage.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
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

public class TemplateListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<TemplateListData.TemplateList> dataList = new ArrayList<>();
    private Activity mContext;
    private OnTemplateClick mListener;
    /**
     * Footer holder from its latest bind. It is null until the footer first binds, and setFootText
     * does nothing until then.
     */
    private FootViewHolder foot;
    /**
     * Page number of the last accepted addData(temp, page) call. It is 0 after construction and
     * again after clearData.
     */
    private int page;

    public TemplateListAdapter(Activity context) {
        mContext = context;
    }

    public void setListener(OnTemplateClick listener) {
        mListener = listener;
    }

    /**
     * Writes straight into the stored footer view without a notify. The text is not kept anywhere,
     * so a later footer bind does not restore it.
     */
    public void setFootText(String text) {
        if (foot != null && foot.tv != null) {
            foot.tv.setText(text);
            // Only the footer is present: no data, so no footer text
            if (getItemCount() == 1) {
                foot.tv.setText("");
            }
        }
    }

    /**
     * Resetting page to 0 lets the next paged addData with any other page number through. The
     * list is cleared and the change notified together on the UI thread.
     */
    public void clearData() {
        this.page = 0;
        mContext.runOnUiThread(() -> {
            dataList.clear();
            notifyDataSetChanged();
        });
    }

    /**
     * Appends only if the page number differs from the last accepted one, which stops the same
     * page being appended twice. With page at 2, addData(list, 2) is ignored, while addData(list,
     * 3) appends and sets page to 3. Right after clearData a call with page 0 is also ignored.
     */
    public void addData(List<TemplateListData.TemplateList> temp, int page) {
        if (page != this.page) {
            this.page = page;
            dataList.addAll(temp);
            notifyDataSetChanged();
        }
    }

    /**
     * Appends with no page check and leaves the stored page number as it was.
     */
    public void addData(List<TemplateListData.TemplateList> temp) {
        dataList.addAll(temp);
        notifyDataSetChanged();
    }

    /**
     * Changes only the stored page number, so a following addData with that same number is
     * skipped.
     */
    public void setPage(int page) {
        this.page = page;
    }

    /**
     * Keeps the caller's list object itself, so later addData and clearData calls add to or empty
     * that same list.
     */
    public void setDataList(List<TemplateListData.TemplateList> list) {
        dataList = list;
        notifyDataSetChanged();
    }

    public interface OnTemplateClick {
        void onItemClick(TemplateListData.TemplateList data);
    }

    private static final int ITEM_FOOTER = 1;
    private static final int ITEM_DATA = 2;

    @Override
    public int getItemViewType(int position) {
        // The footer is the row at dataList.size(). With 4 entries the count is 5 and position 4
        // is the footer. With none, position 0 is the footer.
        if (position == getItemCount() - 1) {
            return ITEM_FOOTER;
        } else {
            return ITEM_DATA;
        }
    }

    private boolean firstTips;

    public void setFirstTips(boolean show) {
        // Only position 0 is rebound. When the list is empty that position is the footer, which
        // has no tip view, so the flag shows nothing until a card occupies it.
        firstTips = show;
        notifyItemChanged(0);
    }

    public boolean getFirstTips() {
        return firstTips;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == ITEM_DATA) {
            return new TemplateListViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_template_list, parent, false));
        } else {
            View inflate = LayoutInflater.from(mContext).inflate(R.layout.item_footer, parent, false);
            // Full span puts the footer across both columns from its first bind.
            StaggeredGridLayoutManager.LayoutParams layoutParams = new StaggeredGridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setFullSpan(true);
            inflate.setLayoutParams(layoutParams);
            return new FootViewHolder(inflate);
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof TemplateListViewHolder) {
            TemplateListViewHolder holder1 = (TemplateListViewHolder) holder;
            if (position == 0 && firstTips) {
                holder1.itemView.findViewById(R.id.view_tips).setVisibility(View.VISIBLE);
            } else {
                holder1.itemView.findViewById(R.id.view_tips).setVisibility(View.GONE);
            }
            holder1.tv_template_name.setText(dataList.get(position).template_name);
            // If user is null the avatar stays an empty string and the name falls back to a fixed
            // label.
            String avatar = "";
            String username = "Leap社区创作中心";
            if (dataList.get(position).user != null) {
                avatar = dataList.get(position).user.avatar;
                username = dataList.get(position).user.username;
            }
            holder1.tv_user.setText(username);
            // The badge is shown only when template_species equals 2 and hidden for every other
            // value.
            if (dataList.get(position).template_species == 2) {
                holder1.tv_master.setVisibility(View.VISIBLE);
            } else {
                holder1.tv_master.setVisibility(View.GONE);
            }
            Glide.with(App.getInstance()).load(OkHttpPool.urlChange(avatar)).into(holder1.iv_avatar);
            // Half the screen width minus margins, height keeps the image's aspect ratio
            int widthAvail = ScreenUtil.INSTANCE.getScreenWidth(mContext) / 2 - ScreenUtil.INSTANCE.dp2px(24.0F);
            int[] imageArr = new int[]{dataList.get(position).image_width, dataList.get(position).image_height};
            ViewGroup.LayoutParams params = holder1.view_temp.getLayoutParams();
            params.width = widthAvail;
            // Integer arithmetic keeps the image's ratio. For example, widthAvail 468 and a 720 by
            // 1280 image give 468 * 1280 / 720 = 832. A zero image width gives a square instead of
            // dividing by zero.
            params.height = imageArr[0] != 0 ? widthAvail * imageArr[1] / imageArr[0] : widthAvail;
            holder1.view_temp.setLayoutParams(params);
            // The placeholder colour cycles through the constant array by position, so with 5
            // colours position 7 uses index 2.
            holder1.view_temp.setBackgroundColor(Constant.TEMPLATE_BACK_GROUND_COLORS[position % Constant.TEMPLATE_BACK_GROUND_COLORS.length]);
            Glide.with(App.getInstance()).load(OkHttpPool.urlChange(dataList.get(position).template_demo_video_slice)).into(holder1.iv_template);
            holder.itemView.setOnClickListener(view -> {
                // The position is fixed at bind time. The size check stops a click that lands
                // after the list shrank from reading past its end.
                if (mListener != null && position < dataList.size()) {
                    mListener.onItemClick(dataList.get(position));
                }
            });
        } else if (holder instanceof FootViewHolder) {
            // Stored so setFootText can reach the footer's text view outside of binding.
            foot = (FootViewHolder) holder;
            // Footer spans all columns of a staggered grid
            if (holder.itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams) {
                StaggeredGridLayoutManager.LayoutParams params = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
                params.setFullSpan(true);
                holder.itemView.setLayoutParams(params);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Adds one row for the footer, so the count is never below 1, even with no data.
        return dataList.size() + 1;
    }

    public class TemplateListViewHolder extends RecyclerView.ViewHolder {
        TextView tv_template_name;
        TextView tv_user;
        TextView tv_master;
        ImageView iv_template;
        ImageView iv_avatar;
        View view_temp;
        TextView tv_default_avatar;

        public TemplateListViewHolder(@NonNull View itemView) {
            super(itemView);
            tv_template_name = itemView.findViewById(R.id.tv_template_name);
            iv_template = itemView.findViewById(R.id.iv_template);
            view_temp = itemView.findViewById(R.id.view_temp);
            iv_avatar = itemView.findViewById(R.id.iv_avatar);
            tv_user = itemView.findViewById(R.id.tv_template_user);
            tv_default_avatar = itemView.findViewById(R.id.tv_default_avatar);
            tv_master = itemView.findViewById(R.id.tv_master);
        }
    }

    public class FootViewHolder extends RecyclerView.ViewHolder {
        TextView tv;

        public FootViewHolder(@NonNull View itemView) {
            super(itemView);
            tv = itemView.findViewById(R.id.tv);
        }
    }

}
