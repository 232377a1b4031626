package com.pelreno.app.clipedit.data;

/**
 * edit_json 中 track.base.track_type 的取值（与 SXTrack.getType 的 0 媒体、2 文字、3 音频、4 模板一致，
 * 配置中 1 为贴纸）
 */
public enum ClipTrackType {
    TRACK_MEDIA(0),
    TRACK_STICKER(1),
    TRACK_TEXT(2),
    TRACK_AUDIO(3),
    TRACK_TPL(4),
    TRACK_ADJUSTMENT(5);

    private final int value;

    ClipTrackType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
