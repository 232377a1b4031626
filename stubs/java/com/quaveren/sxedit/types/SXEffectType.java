package com.quaveren.sxedit.types;

// Part of the engine stand-in (SXVideoSDK Java layer, not served by any registry): kind of an effect, sent
// to the engine by ordinal.
public enum SXEffectType {
    ANIMATION, FILTER, VIDEO_EFFECT, TRACK_ANIMATION, TEXT_ANIMATION, GENERIC_EFFECT
}
