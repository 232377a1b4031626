/*
 * Shows a list of fonts with cover images and keeps at most one of them selected, downloading a
 * font before selecting it when its file is not yet in the app's external "resource/Fonts"
 * directory. onBindViewHolder draws each row from mFontModels and mSelectedItem, and a tap goes to
 * onItemClick, which selects, deselects or starts a download. Download callbacks are posted back
 * to the UI thread through the activity, where they update the row's progress ring and the
 * selection. A failed download records its holder and position so retryDownload can replay the
 * same tap. The list itself is swapped on the UI thread by setData.
 */
package com.pelreno.app.standardtemplate.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pelreno.app.App;
import com.pelreno.app.R;
import com.pelreno.app.standardtemplate.TemplateEditActivity;
import com.pelreno.app.standardtemplate.model.FontData;
import com.pelreno.app.standardtemplate.widget.CircleProgressView;
import com.pelreno.app.utils.OkHttpPool;

import java.io.File;
import java.util.List;

public class FontListAdapter extends RecyclerView.Adapter<FontListAdapter.FontListHolder> {
    /**
     * Null until setData's posted swap runs, and getItemCount reports 0 until then.
     */
    private List<FontData.Font> mFontModels;
    /**
     * Index into mFontModels of the selected font, or -1 when none is selected.
     */
    private int mSelectedItem = -1;
    /**
     * Used to post download callbacks and list swaps with runOnUiThread, and checked for
     * TemplateEditActivity so a finished download can hide that screen's disconnect view.
     */
    private Activity mContext;

    public FontListAdapter(Activity mContext) {
        this.mContext = mContext;
    }

    @Override
    public FontListHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.sxve_item_font, parent, false);
        return new FontListHolder(v);
    }

    public static String getFontPathFromUrl(String url) {
        return App.getInstance().getExternalFilesDir("resource").getPath() + "/Fonts/" + OkHttpPool.getNameFromUrl(url);
    }

    @Override
    public void onBindViewHolder(@NonNull FontListHolder holder, final int position) {
        holder.mFontName.setText(mFontModels.get(position).name);

        // 该字体封面居中显示，不裁剪
        if (TextUtils.equals(mFontModels.get(position).name, "三极泼墨体")) {
            Glide.with(App.getInstance()).load(OkHttpPool.urlChange(mFontModels.get(position).cover_url)).centerInside().into(holder.mIcon);
        }else {
            // Every other cover is cropped to fill the icon.
            Glide.with(App.getInstance()).load(OkHttpPool.urlChange(mFontModels.get(position).cover_url)).centerCrop().into(holder.mIcon);
        }
        if (mSelectedItem == position) {
            holder.mSelectView.setVisibility(View.VISIBLE);
        } else {
            holder.mSelectView.setVisibility(View.GONE);
        }
        // The listener keeps the position from bind time and the holder it was bound to.
        holder.itemView.setOnClickListener(v -> onItemClick(holder, position));

    }
    /**
     * Three cases: tapping the selected row clears the selection, tapping another row whose font
     * file exists selects it at once, and otherwise the font is downloaded first.
     */
    private void onItemClick(FontListHolder holder, int position) {
        if (mSelectedItem != position) {
            File file=new File(getFontPathFromUrl(mFontModels.get(position).url));
           if (file.exists()){
               // Both the old and the new row are rebound, so the select marker moves from one to
               // the other.
               notifyItemChanged(mSelectedItem);
               mSelectedItem = position;
               notifyItemChanged(mSelectedItem);
               if (mOnFontSelectedListener != null) {
                   mOnFontSelectedListener.onFontSelected(mFontModels.get(position));
               }
               // A successful selection leaves nothing to retry.
               retryHolder = null;
               retryPosition = -1;
           }else {
                // The ring is shown and reset to 0 before the download reports progress.
                holder.progress_layout.setVisibility(View.VISIBLE);
                holder.progress_view.setProgress(0);
                OkHttpPool.download(OkHttpPool.urlChange(mFontModels.get(position).url), App.getInstance().getExternalFilesDir("resource").getPath() + "/Fonts", "", new OkHttpPool.DownloadListener() {
                    @Override
                    public void onSuccess(@NonNull File file) {
                        // Runs the same selection steps as the existing-file branch and also hides
                        // the disconnect view on TemplateEditActivity.
                        mContext.runOnUiThread(() -> {
                            holder.progress_layout.setVisibility(View.GONE);
                            notifyItemChanged(mSelectedItem);
                            mSelectedItem = position;
                            notifyItemChanged(mSelectedItem);
                            if (mOnFontSelectedListener != null) {
                                mOnFontSelectedListener.onFontSelected(mFontModels.get(position));
                            }
                            retryHolder = null;
                            retryPosition = -1;
                            if (mContext instanceof TemplateEditActivity){
                                ((TemplateEditActivity) mContext).networkDisconnectView.show(false);
                            }
                        });

                    }

                    @Override
                    public void onProgress(int progress) {
                        mContext.runOnUiThread(() -> {
                            holder.progress_view.setProgress(progress);
                        });
                    }

                    @Override
                    public void onFail(Exception exception) {
                        // The selection stays as it was; the holder and position are kept so
                        // retryDownload can start this download again.
                        mContext.runOnUiThread(() -> {
                            holder.progress_layout.setVisibility(View.GONE);
                            mOnFontSelectedListener.onDownloadFailed();
                            retryHolder = holder;
                            retryPosition = position;
                        });

                    }
                });
            }
        } else {
            // A second tap on the selected font deselects it, and the listener gets null.
            notifyItemChanged(mSelectedItem);
            mSelectedItem = -1;
            if (mOnFontSelectedListener != null) {
                mOnFontSelectedListener.onFontSelected(null);
            }
            retryHolder = null;
            retryPosition = -1;
        }
    }

    /**
     * -1 and null mean nothing to retry; only onFail sets them, and a selection or deselection
     * clears them.
     */
    private int retryPosition=-1;
    private FontListHolder retryHolder;

    /**
     * Calls onItemClick again with the holder and position recorded by the last failed download.
     */
    public void retryDownload() {
        if (retryPosition!=-1 && retryHolder!=null){
            onItemClick(retryHolder,retryPosition);
        }
    }

    /**
     * Moves the selection without calling the listener, and rebinds every row.
     */
    public void setItem(int item) {
        mSelectedItem = item;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mFontModels == null ? 0 : mFontModels.size();
    }

    public void setData(List<FontData.Font> fonts) {
        // The swap and its notify are posted to the UI thread together, so setData can be called
        // from a worker thread.
        mContext.runOnUiThread(() -> {
            mFontModels = fonts;
            notifyDataSetChanged();
        });
    }

    class FontListHolder extends RecyclerView.ViewHolder {
        private final TextView mFontName;
        private final ImageView mIcon;
        private final View mSelectView;
        private final View progress_layout;
        private final CircleProgressView progress_view;

        public FontListHolder(View itemView) {
            super(itemView);
            mFontName = itemView.findViewById(R.id.tv);
            mIcon = itemView.findViewById(R.id.iv);
            mSelectView = itemView.findViewById(R.id.view_select);
            progress_layout = itemView.findViewById(R.id.progress_layout);
            progress_view = itemView.findViewById(R.id.progress_view);
        }
    }

    /**
     * Also called without a null check by onFail.
     */
    private OnFontSelectedListener mOnFontSelectedListener;

    public void setOnFontSelectedListener(OnFontSelectedListener listener) {
        mOnFontSelectedListener = listener;
    }

    /**
     * onFontSelected gets the chosen font, or null when the selection is cleared; onDownloadFailed
     * is called after a failed download.
     */
    public interface OnFontSelectedListener {
        void onFontSelected(FontData.Font font);
        void onDownloadFailed();
    }
}
