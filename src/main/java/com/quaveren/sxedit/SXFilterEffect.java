/*
 * Adds opacity and filter-resource access to the shared effect timing calls. Each call is gated on
 * a non-zero native handle.
 */
package com.quaveren.sxedit;

import com.quaveren.sxedit.types.SXEffectType;


public class SXFilterEffect extends SXEffect {
    public SXFilterEffect(long nativeEffect, long nativeManager, String trackID) {
        super(nativeEffect, nativeManager, trackID);
    }

    @Override
    public SXEffectType getType() {
        return SXEffectType.FILTER;
    }

    public void setAlpha(float alpha) {
        if (getNativeEffect() != 0) {
            nFilterSetAlpha(mNativeEffect, alpha);
        }
    }

    public float getAlpha() {
        if (getNativeEffect() != 0) {
            return nFilterGetAlpha(mNativeEffect);
        }
        // Without a native effect, alpha reads as fully opaque (1.0) rather than 0.
        return 1.0f;
    }

    public boolean setResource(SXResource resource) {
        // The resource must be non-null, and an invalid one is rejected without a native call.
        if (getNativeEffect() != 0 && resource.isValid()) {
            return nSetFilterResource(mNativeEffect, resource.getNativeResource());
        }
        return false;
    }


    public SXResource getResource() {
        if (getNativeEffect() != 0) {
            return nFilterResource(mNativeEffect);
        }
        return null;
    }
}
