package com.quaveren.sxedit.types;

// Part of the engine stand-in (SXVideoSDK Java layer, not served by any registry): kind of a generic effect,
// sent and read back by ordinal.
public enum SXGenericEffectType {
    FACE_RESHAPE, FACE_BEAUTY2, COLOR_ADJUSTMENT
}
