/*
 * Lays out collection folders in two styles chosen by type. With type 0 the first entry becomes a
 * fixed default tile and an extra create-folder tile is appended at the end; other types show
 * folder tiles only. Binding fills folder tiles from ListData (count, cover or tree images,
 * title), and with type 1 it hides the edit button and puts an overlay on removed folders. Tapping
 * a tile's fl area first snapshots the tile to an image file and then passes the folder and that
 * path to OnAlbumFolderClickListener. The create tile, the edit button and the removed-folder
 * overlay report through the listener's other methods.
 */
package com.pelreno.app.homepage.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.pelreno.app.App;
import com.pelreno.app.R;
import com.pelreno.app.homepage.data.AlbumData;
import com.pelreno.app.widget.AlbumView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CollectAlbumAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Views of a regular folder tile; disableView is the overlay shown over removed folders when
     * type is 1.
     */
    public static class FolderHolder extends RecyclerView.ViewHolder {
        private TextView tv;
        private ImageView ivEdit;
        private AlbumView albumView;
        private FrameLayout disableView;

        public FolderHolder(View itemView) {
            super(itemView);
            tv = itemView.findViewById(R.id.tv_name);
            ivEdit = itemView.findViewById(R.id.iv_edit);
            albumView = itemView.findViewById(R.id.album);
            disableView = itemView.findViewById(R.id.view_disable);
        }
    }

    public static class DefaultHolder extends RecyclerView.ViewHolder {

        public DefaultHolder(View itemView) {
            super(itemView);
        }

        /**
         * Draws the item view at its current size into an ARGB_8888 bitmap and writes it to the
         * app's external "cache" files directory, named by the current time in milliseconds.
         * Returns the path, or null when opening or writing the file fails. The view needs a
         * laid-out, non-zero size, because Bitmap.createBitmap rejects a zero width or height.
         */
        public String saveBitmap() {
            String folder = App.getInstance().getExternalFilesDir("cache").getPath();
            String path = folder + "/" + System.currentTimeMillis() + ".jpg";

            Bitmap bitmap = Bitmap.createBitmap(itemView.getWidth(), itemView.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            itemView.draw(canvas);
            File file = new File(path);
            // An existing file with the same millisecond name is deleted before writing.
            if (file.exists()) {
                file.delete();
            }
            try {
                FileOutputStream out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                out.flush();
                out.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            return path;
        }
    }

    /**
     * ITEM_DEFAULT and ITEM_ADD are only returned when type is 0; every other row uses
     * ITEM_FOLDER.
     */
    private static final int ITEM_DEFAULT = 1;

    private static final int ITEM_ADD = 2;

    private static final int ITEM_FOLDER = 3;

    /**
     * 收藏夹内外展示风格： 非0内 0外
     */
    private int type;

    private Context mContext;

    private OnAlbumFolderClickListener mListener;

    private List<AlbumData.ListData> data;

    public CollectAlbumAdapter(Context context, int type) {
        data = new ArrayList<>();
        mContext = context;
        this.type = type;

    }

    public void setListener(OnAlbumFolderClickListener listener) {
        mListener = listener;
    }

    /**
     * With type 0 an empty ListData is appended as the create tile's placeholder, so data has one
     * more row than list. For example, 3 folders give 4 rows: position 0 is the default tile
     * (list's first entry), positions 1 and 2 are folders, and position 3 is the create tile.
     */
    public void setData(List<AlbumData.ListData> list) {
        data.clear();
        data.addAll(list);
        if (type == 0) {
            data.add(new AlbumData.ListData());
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        if (type == 0) {
            if (position == 0)
                return ITEM_DEFAULT;
            else if (position == data.size() - 1)
                return ITEM_ADD;
        }
        return ITEM_FOLDER;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == ITEM_DEFAULT)
            return new DefaultHolder(LayoutInflater.from(mContext).inflate(R.layout.item_default_album_folder, parent, false));
        else if (viewType == ITEM_ADD)
            return new DefaultHolder(LayoutInflater.from(mContext).inflate(R.layout.item_add_album_folder, parent, false));
        return new FolderHolder(LayoutInflater.from(mContext).inflate(R.layout.item_folder, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The placeholder row only gets the create-folder click and returns before any of its
        // ListData fields are read.
        if (type == 0 && position == data.size() - 1) {
            holder.itemView.setOnClickListener(v -> {
                if (mListener != null) {
                    mListener.onCreateFolderClick();
                }
            });
            return;
        }
        AlbumData.ListData data = this.data.get(position);
        if (holder instanceof FolderHolder) {
            FolderHolder h = (FolderHolder) holder;
            // Appending "" turns the int count into text.
            h.albumView.setNum(data.template_num + "");
            if (TextUtils.isEmpty(data.cover)) {
                h.albumView.setImages(data.tree);
            } else {
                h.albumView.setImage(data.cover);
            }
            h.tv.setText(data.title);

            //管理收藏夹
            h.ivEdit.setOnClickListener(v -> {
                if (mListener != null) {
                    mListener.onFolderEditClick(this.data.get(position));
                }
            });
            // Type 1 hides the edit icon and drops the name's left margin. It also always draws
            // from tree, which replaces any cover set just above.
            if (type == 1) {
                h.ivEdit.setVisibility(View.GONE);
                //修改文件名位移
                ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) h.tv.getLayoutParams();
                lp.leftMargin = 0;
                h.tv.setLayoutParams(lp);
                h.albumView.setImages(data.tree);
                // An is_delete of 2 marks a removed folder: the overlay appears, the count hides,
                // and tapping the overlay reports onDelete.
                if (this.data.get(position).is_delete == 2) {
                    h.disableView.setVisibility(View.VISIBLE);
                    h.albumView.hideNum(true);
                    h.disableView.setOnClickListener(v -> {
                        if (mListener != null) {
                            mListener.onDelete(this.data.get(position));
                        }
                    });
                } else {
                    // Recycled holders keep their last state, so this branch resets the overlay
                    // and count that an earlier removed folder may have set.
                    h.disableView.setVisibility(View.GONE);
                    h.albumView.hideNum(false);
                }
            }
        }
        // The snapshot runs inside the click, before onFolderClick. The default tile uses the
        // holder's own saveBitmap and folder tiles use AlbumView's, and path stays null if saving
        // fails. The create tile never gets here, because it returned above.
        holder.itemView.findViewById(R.id.fl).setOnClickListener(v -> {
            if (mListener != null) {
                /**
                 * 记录当前界面
                 */
                String path = null;
                if (holder instanceof DefaultHolder) {
                    DefaultHolder h = (DefaultHolder) holder;
                    path = h.saveBitmap();
                } else if (holder instanceof FolderHolder) {
                    FolderHolder h = (FolderHolder) holder;
                    path = h.albumView.saveBitmap();
                }
                mListener.onFolderClick(this.data.get(position), path);
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public interface OnAlbumFolderClickListener {
        /**
         * 收藏夹被点击
         */
        void onFolderClick(AlbumData.ListData data, String path);

        /**
         * 创建收藏夹的点击
         */
        void onCreateFolderClick();

        /**
         * 管理收藏夹的点击
         */
        void onFolderEditClick(AlbumData.ListData data);

        /**
         * 删除收藏夹的点击
         */
        void onDelete(AlbumData.ListData data);
    }

}
