package com.quaveren.sxedit;

import com.quaveren.sxedit.types.SXEffectType;

// Part of the engine stand-in (SXVideoSDK Java layer, not served by any registry): a text animation effect.
public class SXTextAnimationEffect extends SXEffect {
    public SXTextAnimationEffect(long nativeEffect, long nativeManager, String trackID) {
        super(nativeEffect, nativeManager, trackID);
    }

    @Override
    public SXEffectType getType() {
        return SXEffectType.TEXT_ANIMATION;
    }
}
