package com.quaveren.sxedit.types;

// Part of the engine stand-in (SXVideoSDK Java layer, not served by any registry): how an effect fills its
// time; ordinals follow the edit data's extend_type (0 StretchAndLoop, 1 Loop, 2 Stretch, 3 FreezeEnd).
public enum SXEffectTimeExtendType {
    StretchAndLoop, Loop, Stretch, FreezeEnd
}
