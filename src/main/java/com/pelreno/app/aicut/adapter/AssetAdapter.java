/*
 * Shows a grid of picked media paths with a fixed "add" tile in front. Each path is wrapped in a
 * Parcelable Asset that records whether it is a video. Rows bind thumbnails through Glide, and
 * videos also show a formatted duration. Tapping the add tile calls the listener, and a row's
 * delete icon removes its asset and refreshes the list. getAsset exposes the live list.
 */
package com.pelreno.app.aicut.adapter;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pelreno.app.App;
import com.pelreno.app.R;
import com.pelreno.app.utils.FileUtils;
import com.pelreno.app.utils.OkHttpPool;
import com.pelreno.app.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class AssetAdapter extends RecyclerView.Adapter<AssetAdapter.ViewHolder> {
    /**
     * Asset at index i appears at adapter position i + 1, because position 0 is taken by the add
     * tile.
     */
    private ArrayList<Asset> asset = new ArrayList<>();

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView iv;
        FrameLayout layout;
        ImageView iv_delete;

        public ViewHolder(View view) {
            super(view);
            iv = view.findViewById(R.id.iv);
            layout = view.findViewById(R.id.btn_add);
            iv_delete = view.findViewById(R.id.iv_delete);
            iv_video = view.findViewById(R.id.iv_video);
            tv_duration = view.findViewById(R.id.tv_duration);
            tv_name = view.findViewById(R.id.tv_name);
        }

        ImageView iv_video;
        TextView tv_duration;
        TextView tv_name;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ai_album, parent, false);
        return new ViewHolder(v);
    }

    private OnClickAlbum listener;

    public interface OnClickAlbum {
        void clickAdd();
    }

    public void setListener(OnClickAlbum listener) {
        this.listener = listener;
    }

    /**
     * Appends to the existing assets rather than replacing them; a null list is ignored.
     */
    public void addList(List<String> list) {
        if (list == null) {
            return;
        }
        for (String s : list) {
            Asset a = new Asset(s);
            asset.add(a);
        }
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // position 0 is the "add" button, assets start at position 1
        if (position == 0) {
            holder.layout.setVisibility(View.VISIBLE);
            holder.iv_delete.setVisibility(View.GONE);
            holder.iv.setVisibility(View.INVISIBLE);
            holder.tv_name.setText("添加素材");
        } else {
            holder.layout.setVisibility(View.GONE);
            holder.iv_delete.setVisibility(View.VISIBLE);
            holder.iv.setVisibility(View.VISIBLE);
            Glide.with(App.getInstance()).load(asset.get(position - 1).path).centerCrop().into(holder.iv);
            if (asset.get(position - 1).ifVideo) {
                holder.iv_video.setVisibility(View.VISIBLE);
                holder.tv_duration.setVisibility(View.VISIBLE);
                // The duration is divided by 1000 and truncated before formatting. For example,
                // 125500 becomes 125, which is shown as 00:02:05.
                holder.tv_duration.setText(getTimeStamp((int) (FileUtils.getLocalVideoDuration(asset.get(position - 1).path) / 1000.0)));

            } else {
                holder.iv_video.setVisibility(View.GONE);
                holder.tv_duration.setVisibility(View.GONE);

            }
            holder.tv_name.setText(OkHttpPool.getNameFromUrl(asset.get(position - 1).path));

        }
        // The listener is attached on every row, but the layout is visible only on row 0, so only
        // the add tile can be tapped.
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (listener != null) {
                    listener.clickAdd();
                }
            }
        });
        // Uses the position captured at bind time. A full data-set refresh follows so every later
        // row rebinds with its shifted index. The delete icon is hidden on row 0, so the position
        // - 1 index is only reached from asset rows.
        holder.iv_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                asset.remove(position - 1);
                ToastUtil.showShortToastCenter("删除成功");
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Splits whole seconds into hours, minutes and seconds without wrapping hours. For example,
     * 3725 gives 01:02:05, and 90000 gives 25:00:00.
     */
    private String getTimeStamp(int value) {
        int h = value / 3600;
        int m = value % 3600 / 60;
        int s = value % 60;

        return String.format("%02d:%02d:%02d", h, m, s);

    }

    @Override
    public int getItemCount() {
        // One extra row for the add tile, so an empty asset list still shows one item.
        return asset.size() + 1;
    }

    /**
     * Returns the adapter's own list, so changes made by the caller show up here without any
     * notification.
     */
    public ArrayList<Asset> getAsset() {
        return asset;
    }

    /**
     * ifVideo is computed once from the path when an Asset is created. It is written to and read
     * from a Parcel as one byte after the path, and both sides must keep this order.
     */
    public static class Asset implements Parcelable {

        public Asset(String path) {
            this.path = path;
            this.ifVideo = FileUtils.ifVideo(path);
        }

        protected Asset(Parcel in) {
            path = in.readString();
            ifVideo = in.readByte() != 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(path);
            dest.writeByte((byte) (ifVideo ? 1 : 0));
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<Asset> CREATOR = new Creator<Asset>() {
            @Override
            public Asset createFromParcel(Parcel in) {
                return new Asset(in);
            }

            @Override
            public Asset[] newArray(int size) {
                return new Asset[size];
            }
        };

        public String path;
        public boolean ifVideo;

    }
}
