/*
 * Maps each track kind to its track_type number in edit_json; each value equals the ordinal here,
 * but getValue() is the number to write, so reordering constants keeps the JSON right.
 */
package com.pelreno.app.clipedit.data;

/**
 * Values of track.base.track_type in edit_json (the same as SXTrack.getType: 0 media, 2 text, 3 audio,
 * 4 template; in the config 1 is a sticker).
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
