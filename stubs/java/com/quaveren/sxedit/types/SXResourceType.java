package com.quaveren.sxedit.types;

// Part of the engine stand-in (SXVideoSDK Java layer, not served by any registry): kind of a resource.
// SXResource sends value and reads the type back by ordinal, so each value equals its ordinal.
public enum SXResourceType {
    MediaFile(0), Sticker(1), Template(2), FontFile(3), TextStyle(4);

    public final int value;

    SXResourceType(int value) {
        this.value = value;
    }
}
