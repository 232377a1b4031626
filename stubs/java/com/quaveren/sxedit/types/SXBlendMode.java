package com.quaveren.sxedit.types;

// Part of the engine stand-in (SXVideoSDK Java layer, not served by any registry): blend mode of a media
// track, sent to the engine by value.
public enum SXBlendMode {
    NORMAL(0);

    public final int value;

    SXBlendMode(int value) {
        this.value = value;
    }
}
