/*
 * Backs a list that shows either voices (type 0) or background music (any other type). It previews
 * each row through one ExoPlayer that all rows share. One voice at a time is chosen by row index,
 * while any number of tracks can be chosen and kept in selectMusic. playIndex marks the row whose
 * pause icon is shown, and the player's end-of-playback callback resets it through clearStatus.
 * Choices go to an OnVoiceSelect listener, and getMusic turns the chosen tracks into
 * AiProduct.Audio entries.
 */
package com.pelreno.app.aicut.adapter;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.hjq.shape.view.ShapeTextView;
import com.pelreno.app.App;
import com.pelreno.app.R;
import com.pelreno.app.aicut.data.AiProduct;
import com.pelreno.app.aicut.data.MusicData;
import com.pelreno.app.aicut.data.VoiceData;
import com.pelreno.app.utils.OkHttpPool;
import com.pelreno.app.utils.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

public class VoiceAdapter extends RecyclerView.Adapter<VoiceAdapter.ViewHolder> {
    private List<VoiceData.Voice> data;
    private List<MusicData.Music> musicData;
    /**
     * Row of the chosen voice; it starts at 0 until setDataInit or setSelectIndex changes it.
     */
    private int selectIndex;
    private Context mContext;
    private OnVoiceSelect listener;
    private int type;
    /**
     * Row showing the playing animation, or -1 when no row does.
     */
    private int playIndex = -1;
    private SimpleExoPlayer player;//核心播放类

    /**
     * Chosen tracks in the order they were picked; getMusic keeps this order.
     */
    private List<MusicData.Music> selectMusic = new ArrayList<>();

    public List<MusicData.Music> getSelectMusic() {
        return selectMusic;
    }

    public void setListener(OnVoiceSelect listener) {
        this.listener = listener;
    }

    public void setData(List<VoiceData.Voice> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    /**
     * Chooses the first voice whose title, up to the first full-width comma, equals a fixed name,
     * and reports it to the listener. The listener must already be set to get that call. If no
     * title matches, selectIndex keeps its old value.
     */
    public void setDataInit(List<VoiceData.Voice> data) {
        this.data = data;
        for (int i = 0; i < data.size(); i++) {
            if (TextUtils.equals(data.get(i).title.split("，")[0], "知莎")) {
                selectIndex = i;
                if (listener != null) {
                    listener.onSelect(data.get(i));
                }
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * First adds the track with a fixed name to the choices, once per id, so it is chosen by
     * default. Then each chosen entry is swapped for the object with the same id in the new list,
     * so later contains and remove checks find the listed items. Chosen ids missing from the new
     * list stay as they were. An empty list skips the default and changes nothing.
     */
    public void setMusicData(List<MusicData.Music> musicData) {
        boolean isEmpty = musicData.size() == 0;
        this.musicData = musicData;

        if (!isEmpty) {
            for (MusicData.Music music : musicData) {
                if (TextUtils.equals(music.name, "臆想")) {
                    boolean selected = false;
                    for (MusicData.Music selectedMusic : selectMusic) {
                        selected |= TextUtils.equals(selectedMusic.id, music.id);
                    }
                    if (!selected) {
                        selectMusic.add(music);
                    }
                    break;
                }
            }
        }

        for (int i = selectMusic.size() - 1; i >= 0; i--) {
            for (int index = 0; index < this.musicData.size(); index++) {
                if (TextUtils.equals(selectMusic.get(i).id, this.musicData.get(index).id)) {
                    selectMusic.set(i, this.musicData.get(index));
                    break;
                }
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Puts the track at the top of the list. The list given to setMusicData must allow adding.
     */
    public void addData(MusicData.Music data) {
        this.musicData.add(0, data);
        notifyDataSetChanged();
    }

    /**
     * The one player shared by all rows, handed to the caller.
     */
    public SimpleExoPlayer getPlayer() {
        return player;
    }

    /**
     * The old row is redrawn before the reset, because notifyItemChanged needs the old index to
     * restore its play icon.
     */
    public void clearStatus() {
        notifyItemChanged(playIndex);
        playIndex = -1;
    }

    public VoiceAdapter(Context mContext, int type) {
        this.mContext = mContext;
        player = new SimpleExoPlayer.Builder(mContext).build();
        this.type = type;
        player.addListener(new Player.EventListener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // When playback ends, the playing row switches back to its play icon.
                if (state == Player.STATE_ENDED) {
                    clearStatus();
                }
            }
        });
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 0 uses the voice row layout and any other type uses the music row layout. Both must
        // hold all six ids the ViewHolder looks up.
        return type == 0 ? new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_voice, parent, false)) :
                new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_music, parent, false));
    }

    /**
     * Redraws the previously chosen row and the new one so that only one shows the used label.
     */
    public void setSelectIndex(int selectIndex) {
        notifyItemChanged(this.selectIndex);
        this.selectIndex = selectIndex;
        notifyItemChanged(selectIndex);
    }

    /**
     * Matches by reference (==), not equals, so the voice must be an object taken from the current
     * list. If there is no match the index becomes -1, and no row shows as used.
     */
    public void setSelectIndex(VoiceData.Voice voice) {
        boolean change = false;
        int index = 0;
        for (int i = 0; i < data.size(); i++) {
            if (voice == data.get(i)) {
                change = true;
                index = i;
                break;
            }
        }
        if (change) {
            setSelectIndex(index);
        } else {
            setSelectIndex(-1);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        if (type == 0) {
            VoiceData.Voice voice = data.get(position);
            // The title splits on the full-width comma: the first piece is the name and the second
            // is the detail.
            String[] array = voice.title.split("，");
            holder.tv_name.setText(array[0]);
            holder.tv_detail.setText(array[1]);
            // A sex value of 1 gets the female icon and any other value gets the male icon.
            if (voice.sex == 1) {
                holder.iv.setImageResource(R.drawable.icon_voice_female);
            } else {
                holder.iv.setImageResource(R.drawable.icon_voice_male);
            }
            if (position == selectIndex) {
                holder.tv_use.setText("已使用");
                holder.tv_use.setBackgroundResource(R.drawable.bg_corner_light_gray_4);
                holder.tv_use.getTextColorBuilder().setTextGradientColors(Color.parseColor("#999999"), Color.parseColor("#999999")).intoTextColor();
            } else {
                holder.tv_use.setText("使用");
                holder.tv_use.getShapeDrawableBuilder().setSolidGradientColors(Color.parseColor("#8FEADAFE"), Color.parseColor("#8FFAE5FF")).setRadius(ScreenUtil.INSTANCE.dp2px(4)).intoBackground();
                holder.tv_use.getTextColorBuilder().setTextGradientColors(Color.parseColor("#AA6BFB"), Color.parseColor("#FF87EB")).intoTextColor();
            }

            if (playIndex == position) {
                holder.iv_playing.setVisibility(View.VISIBLE);
                holder.iv_play.setVisibility(View.GONE);
            } else {
                holder.iv_playing.setVisibility(View.GONE);
                holder.iv_play.setVisibility(View.VISIBLE);
            }

            // Redraws the row that was playing, then swaps this row's icons at once. The shared
            // player drops its current item and plays this voice's URL after passing it through
            // OkHttpPool.urlChange.
            holder.iv_play.setOnClickListener(v -> {
                notifyItemChanged(playIndex);
                playIndex = position;
                holder.iv_playing.setVisibility(View.VISIBLE);
                holder.iv_play.setVisibility(View.GONE);

                MediaItem mediaItem = MediaItem.fromUri(Uri.parse(OkHttpPool.urlChange(voice.url)));
                player.setMediaItem(mediaItem);
                player.prepare();
                player.setPlayWhenReady(true);
                player.play();
            });
            // Pausing swaps the icons directly rather than through notify, and clears playIndex so
            // a rebind shows the play icon.
            holder.iv_playing.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    player.pause();
                    holder.iv_playing.setVisibility(View.GONE);
                    holder.iv_play.setVisibility(View.VISIBLE);
                    playIndex = -1;
                }
            });
            // Tapping the row that is already chosen does nothing, so a voice cannot be unchosen
            // this way. The listener hears only real changes.
            holder.tv_use.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectIndex != position) {
                        notifyItemChanged(selectIndex);
                        selectIndex = position;
                        notifyItemChanged(selectIndex);
                        if (listener != null) {
                            listener.onSelect(voice);
                        }
                    }
                }
            });
        } else {
            MusicData.Music music = musicData.get(position);
            holder.tv_name.setText(music.name);
            // Selecting the name view is what lets a marquee-styled TextView scroll long names.
            holder.tv_name.setSelected(true);
            Glide.with(App.getInstance()).load(OkHttpPool.urlChange(music.cover_url))
                    .error(R.drawable.icon_music).into(holder.iv);
            // The duration is divided by one million before formatting. For example, 185000000
            // gives 185 seconds, shown as "03:05".
            holder.tv_detail.setText(getTimeStamp((int) (music.duration / 1000 / 1000)));

            if (selectMusic.contains(music)) {
                holder.tv_use.setText("已使用");
                holder.tv_use.setBackgroundResource(R.drawable.bg_corner_light_gray_4);
                holder.tv_use.getTextColorBuilder().setTextGradientColors(Color.parseColor("#999999"), Color.parseColor("#999999")).intoTextColor();
            } else {
                holder.tv_use.setText("使用");
                holder.tv_use.getShapeDrawableBuilder().setSolidGradientColors(Color.parseColor("#8FEADAFE"), Color.parseColor("#8FFAE5FF")).setRadius(ScreenUtil.INSTANCE.dp2px(4)).intoBackground();
                holder.tv_use.getTextColorBuilder().setTextGradientColors(Color.parseColor("#AA6BFB"), Color.parseColor("#FF87EB")).intoTextColor();
            }

            if (playIndex == position) {
                holder.iv_playing.setVisibility(View.VISIBLE);
                holder.iv_play.setVisibility(View.GONE);
            } else {
                holder.iv_playing.setVisibility(View.GONE);
                holder.iv_play.setVisibility(View.VISIBLE);
            }

            // Same preview flow as for voice rows, using the track's URL.
            holder.iv_play.setOnClickListener(v -> {
                notifyItemChanged(playIndex);
                playIndex = position;
                holder.iv_playing.setVisibility(View.VISIBLE);
                holder.iv_play.setVisibility(View.GONE);

                MediaItem mediaItem = MediaItem.fromUri(Uri.parse(OkHttpPool.urlChange(music.url)));
                player.setMediaItem(mediaItem);
                player.prepare();
                player.setPlayWhenReady(true);
                player.play();
            });
            holder.iv_playing.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    player.pause();
                    holder.iv_playing.setVisibility(View.GONE);
                    holder.iv_play.setVisibility(View.VISIBLE);
                    playIndex = -1;
                }
            });
            // Toggles the track in or out of the choices, redraws only this row and reports the
            // matching add or remove to the listener.
            holder.tv_use.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectMusic.contains(music)) {
                        selectMusic.remove(music);
                        notifyItemChanged(position);
                        if (listener != null) {
                            listener.onDeSelectMusic(music);
                        }
                    } else {
                        selectMusic.add(music);
                        notifyItemChanged(position);
                        if (listener != null) {
                            listener.onSelectMusic(music);
                        }
                    }
                }
            });
        }
    }

    /**
     * Formats seconds as two-digit minutes and seconds: 185 gives 3 and 5, so "03:05". Minutes
     * past 99 print with more digits.
     */
    private String getTimeStamp(int seconds) {
        int min = seconds / 60;
        int sec = seconds % 60;
        return String.format("%02d:%02d", min, sec);
    }

    /**
     * Each chosen track becomes an Audio whose path holds the track id, not a file path. An empty
     * choice list gives an empty list.
     */
    public List<AiProduct.Audio> getMusic() {
        List<AiProduct.Audio> list = new ArrayList<>();
        if (selectMusic.size() <= 0) {
            return list;
        }

        for (MusicData.Music bgm : selectMusic) {
            AiProduct.Audio audio = new AiProduct.Audio();
            audio.path = bgm.id;
            audio.name = bgm.name;
            list.add(audio);
        }

        return list;
    }

    @Override
    public int getItemCount() {
        // The type picks which list is counted, and an unset list counts as 0.
        if (type == 0) {
            return data == null ? 0 : data.size();
        } else {
            return musicData == null ? 0 : musicData.size();
        }
    }

    /**
     * One holder type serves both row layouts.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView iv;
        ShapeTextView tv_use;
        TextView tv_name;
        TextView tv_detail;
        LottieAnimationView iv_playing;
        ImageView iv_play;

        public ViewHolder(View itemView) {
            super(itemView);
            iv = itemView.findViewById(R.id.iv);
            tv_use = itemView.findViewById(R.id.tv_use);
            tv_name = itemView.findViewById(R.id.tv_name);
            tv_detail = itemView.findViewById(R.id.tv_detail);
            iv_playing = itemView.findViewById(R.id.iv_playing);
            iv_play = itemView.findViewById(R.id.iv_play);
        }
    }

    /**
     * Every method has an empty default, so a listener overrides only the calls it needs.
     */
    public interface OnVoiceSelect {
        default void onSelect(VoiceData.Voice voice) {
        }

        default void onSelectMusic(MusicData.Music music) {
        }

        default void onDeSelectMusic(MusicData.Music music) {
        }
    }
}
