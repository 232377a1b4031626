/*
 * Shows product items grouped into rows, each row holding a nested three-column grid adapter for
 * that group's items. setDataList prunes each group's list in place and sets a per-group tip.
 * onBindViewHolder then creates or reuses the nested adapter for the row and hands it the group's
 * list. Each nested adapter created is recorded in adapterList. Select-all, counts, check
 * visibility and deletion fan out over that list. Selection changes reach the host through
 * OnItemChanged as the summed selected count. Deletion runs on a background executor and reports
 * back on the UI thread.
 */
package com.pelreno.app.aicut.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelreno.app.R;
import com.pelreno.app.aicut.AiProductPreviewActivity;
import com.pelreno.app.aicut.data.AiProductGroup;
import com.pelreno.app.utils.AppExecutors;
import com.pelreno.app.utils.OkHttpPool;
import com.pelreno.app.utils.ToastUtil;
import com.pelreno.app.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/*
 *    @Description 视频展示适配器（按时间分组）
 */
public class AiProductGroupAdapter extends RecyclerView.Adapter<AiProductGroupAdapter.ViewHolder> {

    /**
     * Holds the list passed to setDataList itself, not a copy, so the pruning done there also
     * changes the caller's groups.
     */
    private List<AiProductGroup.Group> dataList = new ArrayList<>();


    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View view) {
            super(view);
            tv_num = view.findViewById(R.id.tv_num);
            tv_time = view.findViewById(R.id.tv_time);
            tv_rendering = view.findViewById(R.id.tv_rendering);
            recycler_item_detail = view.findViewById(R.id.recycler_item_detail);

        }

        TextView tv_num;
        TextView tv_time;
        TextView tv_rendering;

        RecyclerView recycler_item_detail;
    }

    private Activity mContext;

    public AiProductGroupAdapter(Activity mContext) {
        this.mContext = mContext;
    }

    /**
     * One entry is added per holder whose inner RecyclerView had no adapter yet, and nothing here
     * removes entries. Bulk operations therefore reach every nested adapter ever created,
     * including those of rows now off screen.
     */
    private List<AiProductDetailAdapter> adapterList = new ArrayList<>();

    @NonNull
    @Override
    public AiProductGroupAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ai_product_group, parent, false);
        return new ViewHolder(v);
    }

    private OnItemChanged onItemChanged;

    /**
     * onChange receives the selected count summed across all nested adapters; onDelete fires once
     * after deletion completes.
     */
    public interface OnItemChanged {
        void onDelete();

        void onChange(int count);
    }

    public void setOnItemChanged(OnItemChanged onItemChanged) {
        this.onItemChanged = onItemChanged;
    }

    /**
     * Returns true if any group lost an item. For example, a group of 5 with 2 status-9 items ends
     * with 3 items and a tip ending in "3/5". Groups that lost nothing get an empty tip, which
     * hides the rendering label on bind.
     */
    public boolean setDataList(List<AiProductGroup.Group> lst) {
        this.dataList = lst;
        boolean ifChange = false;
        for (int i = 0; i < lst.size(); i++) {
            int oldSize = lst.get(i).list.size();
            boolean groupChange = false;
            // items with status 9 are still rendering and are hidden from the group
            for (int j = lst.get(i).list.size() - 1; j >= 0; j--) {
                if (lst.get(i).list.get(j).status == 9) {
                    lst.get(i).list.remove(j);
                    groupChange = true;
                    ifChange = true;
                }
            }
            if (groupChange) {
                lst.get(i).tip = "视频生成中 " + lst.get(i).list.size() + "/" + oldSize;
            } else {
                lst.get(i).tip = "";
            }
        }
        // Every nested adapter is cleared; the rebind below hands each shown row its group's list.
        for (AiProductDetailAdapter adapter : adapterList) {
            adapter.setDataList(new ArrayList<>());
        }
        notifyDataSetChanged();
        return ifChange;
    }

    public void selectAll() {
        for (AiProductDetailAdapter adapter : adapterList) {
            adapter.selectAll();
        }
        if (onItemChanged != null) {
            onItemChanged.onChange(getSelectCount());
        }
    }

    /**
     * Sums what each nested adapter currently holds, which is the list last bound to its row,
     * rather than reading dataList directly.
     */
    public int getAllCount() {
        int i = 0;
        for (AiProductDetailAdapter adapter : adapterList) {
            i += adapter.getItemCount();
        }
        return i;
    }

    public void unselectAll() {
        for (AiProductDetailAdapter adapter : adapterList) {
            adapter.unselectAll();
        }
        if (onItemChanged != null) {
            onItemChanged.onChange(getSelectCount());
        }
    }


    public void showCheckView(boolean bool) {
        for (AiProductDetailAdapter adapter : adapterList) {
            adapter.showCheckView(bool);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // A recycled holder keeps the nested adapter created on its first bind; each bind gives it
        // the list of the group at this position.
        AiProductGroup.Group bean = dataList.get(position);
        // Concatenating with "" turns the count into a String, so setText treats it as text rather
        // than as a string resource id.
        holder.tv_num.setText("" + bean.list.size());
        holder.tv_time.setText(Utils.changeDateString(bean.progress.create_time));

        if (TextUtils.isEmpty(bean.tip)) {
            holder.tv_rendering.setVisibility(View.GONE);
        } else {
            holder.tv_rendering.setVisibility(View.VISIBLE);
            holder.tv_rendering.setText(bean.tip);
        }
        // The nested adapter and its three-column grid are set up only on a holder's first bind.
        // Later binds skip this block, so the click listener and adapterList entry are made once
        // per holder.
        if (holder.recycler_item_detail.getAdapter() == null) {
            AiProductDetailAdapter adapter = new AiProductDetailAdapter(mContext);
            holder.recycler_item_detail.setAdapter(adapter);
            holder.recycler_item_detail.setLayoutManager(new GridLayoutManager(mContext, 3));
            adapterList.add(adapter);
            adapter.setListener(new AiProductDetailAdapter.onItemClick() {
                @Override
                public void onClick(AiProductGroup.Item item) {
                    // The tapped item is serialized to JSON with the shared Gson instance and
                    // passed on together with the hosting activity's "name" intent extra.
                    AiProductPreviewActivity.start(mContext, OkHttpPool.GSON_INSTANCE.toJson(item), mContext.getIntent().getStringExtra("name"));
                }

                @Override
                public void onItemChanged(int size) {
                    onItemChanged.onChange(getSelectCount());
                }
            });
        }
        ((AiProductDetailAdapter) holder.recycler_item_detail.getAdapter()).setDataList(bean.list);
    }

    public int getSelectCount() {
        int i = 0;
        for (AiProductDetailAdapter adapter : adapterList) {
            i += adapter.getSelectSize();
        }
        return i;
    }

    public List<AiProductGroup.Item> getSelectList() {
        List<AiProductGroup.Item> lst = new ArrayList<>();
        for (AiProductDetailAdapter adapter : adapterList) {
            lst.addAll(adapter.getSelectList());
        }
        return lst;
    }

    /**
     * Each nested adapter's deleteSelectItems runs on the network IO executor, not the UI thread.
     * onDelete and the toast are only posted back to the UI thread if every call finishes. Any
     * exception is just printed, and no callback follows.
     */
    public void delete() {
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                for (AiProductDetailAdapter adapter : adapterList) {
                    adapter.deleteSelectItems();
                }
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onItemChanged.onDelete();
                        ToastUtil.showShortToastCenter("删除成功");
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }
}
