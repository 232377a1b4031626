package com.pelreno.app.standardtemplate.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelreno.app.standardtemplate.model.GroupModel;
import com.pelreno.app.standardtemplate.model.TemplateModel;
import com.pelreno.app.standardtemplate.widget.TemplateView;

import java.util.ArrayList;
import java.util.List;

/**
 * 分组缩略图条（条目视图用代码生成）：只列 getVisibility() 为 false 的分组，顺序与编辑器的
 * TemplateView 列表一致；位置从 0 起，角标从 1 起。
 */
public class GroupThumbAdapter extends RecyclerView.Adapter<GroupThumbAdapter.Holder> {

    public interface OnItemSelectedListener {
        void onItemSelected(int position);

        void onItemEdit(int position, int width);
    }

    private TemplateModel mTemplateModel;
    //缩略图对应的分组号
    private final List<Integer> mGroups = new ArrayList<>();
    private int mSelected;
    private OnItemSelectedListener mListener;
    private Context mContext;

    public void setTemplateModel(TemplateModel templateModel) {
        mTemplateModel = templateModel;
        mGroups.clear();
        for (int g = 1; g <= templateModel.groupSize; g++) {
            if (!templateModel.groups.get(g).getVisibility()) {
                mGroups.add(g);
            }
        }
        mSelected = 0;
        notifyDataSetChanged();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mListener = listener;
    }

    /**
     * 第一个缩略图的分组号，没有时为 -1。
     */
    public int getFirstIndex() {
        return mGroups.isEmpty() ? -1 : mGroups.get(0);
    }

    public void setSelectedItem(int position) {
        notifyItemChanged(mSelected);
        mSelected = position;
        notifyItemChanged(mSelected);
    }

    /**
     * 第一个分组的截图，作封面用；还没有分组时为 null。
     */
    public TemplateView.BitmapInfo saveBitmap(int maxWidth, int maxHeight) {
        if (mGroups.isEmpty() || mContext == null) {
            return null;
        }
        return TemplateView.saveGroupBitmap(mContext, mTemplateModel.groups.get(mGroups.get(0)), maxWidth, maxHeight);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mContext = recyclerView.getContext();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        int size = (int) (56 * context.getResources().getDisplayMetrics().density);
        FrameLayout item = new FrameLayout(context);
        item.setLayoutParams(new RecyclerView.LayoutParams(size, size));
        ThumbView thumb = new ThumbView(context);
        item.addView(thumb, new FrameLayout.LayoutParams(size, size));
        TextView number = new TextView(context);
        number.setTextColor(Color.WHITE);
        number.setBackgroundColor(0x80000000);
        item.addView(number, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.BOTTOM));
        View select = new View(context);
        GradientDrawable border = new GradientDrawable();
        border.setStroke((int) (2 * context.getResources().getDisplayMetrics().density), Color.WHITE);
        select.setBackground(border);
        item.addView(select, new FrameLayout.LayoutParams(size, size));
        return new Holder(item, thumb, number, select);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        holder.thumb.setGroup(mTemplateModel.groups.get(mGroups.get(position)));
        holder.number.setText(String.valueOf(position + 1));
        holder.select.setVisibility(position == mSelected ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (mListener == null) {
                setSelectedItem(pos);
            } else if (pos == mSelected) {
                mListener.onItemEdit(pos, v.getWidth());
            } else {
                setSelectedItem(pos);
                mListener.onItemSelected(pos);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mGroups.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ThumbView thumb;
        final TextView number;
        final View select;

        Holder(View itemView, ThumbView thumb, TextView number, View select) {
            super(itemView);
            this.thumb = thumb;
            this.number = number;
            this.select = select;
        }
    }

    /**
     * 缩略图：整组缩放居中绘制，不画编辑框，分组内容变化时随之重绘。
     */
    static class ThumbView extends View {
        private GroupModel mGroup;

        ThumbView(Context context) {
            super(context);
            setBackgroundColor(Color.BLACK);
        }

        void setGroup(GroupModel group) {
            mGroup = group;
            group.setThumbTarget(this);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (mGroup != null && getWidth() > 0) {
                canvas.save();
                canvas.concat(TemplateView.fitMatrix(mGroup.getSize(), getWidth(), getHeight()));
                mGroup.draw(canvas, false);
                canvas.restore();
            }
        }
    }
}
