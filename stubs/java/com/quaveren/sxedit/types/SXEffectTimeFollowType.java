package com.quaveren.sxedit.types;

// Part of the engine stand-in (SXVideoSDK Java layer, not served by any registry): which end of its track an
// effect follows, sent by ordinal.
public enum SXEffectTimeFollowType {
    FOLLOW_START, FOLLOW_END, FOLLOW_WHOLE_PROCESS
}
