/*
 * Wraps one native timeline effect, reading and writing its start time, duration, speed, cycle
 * length and time follow and extend modes through static native calls. The object keeps only the
 * manager handle, track ID and effect ID. Every accessor first calls getNativeEffect, which looks
 * the effect up again from those three values plus the subclass's getType ordinal and stores the
 * pointer in mNativeEffect before the native call reads it. When that lookup yields 0, getters
 * return 0, 0.0 or null and setters do nothing.
 */
package com.quaveren.sxedit;

import com.quaveren.sxedit.types.SXEffectTimeExtendType;
import com.quaveren.sxedit.types.SXEffectTimeFollowType;
import com.quaveren.sxedit.types.SXEffectType;

public abstract class SXEffect extends SXBaseImpl {
    /**
     * The native pointer passed in is used only to read the effect ID and is not stored, so
     * mNativeEffect stays 0 until the first getNativeEffect call.
     */
    public SXEffect(long nativeEffect, long nativeManager, String trackID) {
        mEffectId = nGetEffectId(nativeEffect);
        mNativeManager = nativeManager;
        mTrackId = trackID;
    }

    public long getNativeEffect() {
        // The type ordinal is sent as the native type code, so SXEffectType's declaration order
        // must match the native numbering. The result overwrites mNativeEffect on every call, and
        // each accessor below relies on that.
        mNativeEffect = nGetNativeEffect(mNativeManager, mTrackId, mEffectId, getType().ordinal());
        return mNativeEffect;
    }

    public String getEffectId() {
        return mEffectId;
    }


    @Override
    long getNativeHandle() {
        return getNativeEffect();
    }

    public double getStartTime() {
        // The guard call refreshes mNativeEffect, so the next line reads the pointer just looked
        // up rather than an older one.
        if (getNativeEffect() != 0) {
            return nStartTime(mNativeEffect);
        }
        return 0.0;
    }


    public void setStartTime(double startTime) {
        if (getNativeEffect() != 0) {
            nSetStartTime(mNativeEffect, startTime);
        }
    }

    public double getDuration() {
        if (getNativeEffect() != 0) {
            return nDuration(mNativeEffect);
        }
        return 0.0;
    }

    public void setDuration(double duration) {
        if (getNativeEffect() != 0) {
            nSetDuration(mNativeEffect, duration);
        }
    }

    public void setSpeed(float speed) {
        if (getNativeEffect() != 0) {
            nSetSpeed(mNativeEffect, speed);
        }
    }

    public float getSpeed() {
        if (getNativeEffect() != 0) {
            return nSpeed(mNativeEffect);
        }
        return 0.0f;
    }

    public double getDurationOfOneCycle() {
        if (getNativeEffect() != 0) {
            return nDurationOfOneCycle(mNativeEffect);
        }
        return 0.0;
    }

    public void setDurationOfOneCycle(double duration) {
        if (getNativeEffect() != 0) {
            nSetDurationOfOneCycle(mNativeEffect, duration);
        }
    }

    public void setEffectFollowType(SXEffectTimeFollowType followType) {
        if (getNativeEffect() != 0) {
            nSetFollowType(mNativeEffect, followType.ordinal());
        }
    }

    public SXEffectTimeFollowType getEffectFollowType() {
        if (getNativeEffect() != 0) {
            int type = nFollowType(mNativeEffect);
            // The native int indexes values() directly, so it must be a valid ordinal: 0 maps to
            // the first declared constant. The setter above sends ordinal() for the same reason.
            return SXEffectTimeFollowType.values()[type];
        }
        return null;
    }

    public void setEffectExtendType(SXEffectTimeExtendType extendType) {
        if (getNativeEffect() != 0) {
            nSetExtendType(mNativeEffect, extendType.ordinal());
        }
    }

    public SXEffectTimeExtendType getExtendType() {
        if (getNativeEffect() != 0) {
            int type = nExtendType(mNativeEffect);
            // Uses the same ordinal mapping as the follow type, so the native codes and
            // SXEffectTimeExtendType's declaration order must agree.
            return SXEffectTimeExtendType.values()[type];
        }
        return null;
    }

    /**
     * Static and package-private, so subclasses in this package, such as the filter effect, call
     * them with the handle that getNativeEffect has just refreshed.
     */
    static native String nGetEffectId(long nativeEffect);

    static native long nGetNativeEffect(long nativeManager, String trackId, String effectId, int effectType);

    static native double nStartTime(long nativeEffect);

    static native void nSetStartTime(long nativeEffect, double startTime);

    static native double nDuration(long nativeEffect);

    static native void nSetDuration(long nativeEffect, double duration);

    static native void nSetSpeed(long nativeEffect, float speed);

    static native float nSpeed(long nativeEffect);

    static native SXResource nAnimationResource(long nativeEffect);

    static native double nDurationOfOneCycle(long nativeEffect);

    static native void nSetDurationOfOneCycle(long nativeEffect, double duration);

    static native void nSetFollowType(long nativeEffect, int followType);

    static native int nFollowType(long nativeEffect);

    static native void nSetExtendType(long nativeEffect, int extendType);

    static native int nExtendType(long nativeEffect);


    static native int nEffectType(long nativeEffect);

    static native double nResourceDuration(long nativeResource);

    static native SXResource nVideoEffectResource(long nativeEffect);

    static native boolean nSetVideoEffectResource(long nativeEffect, long nativeResource);

    static native SXResource nFilterResource(long nativeEffect);

    static native boolean nSetFilterResource(long nativeEffect, long nativeResource);

    static native float nFilterGetAlpha(long nativeEffect);

    static native void nFilterSetAlpha(long nativeEffect, float alpha);

    static native boolean nGenericEffectAttribute(long nativeEffect, String key);

    static native boolean nGenericEffectReset(long nativeEffect);

    static native boolean nGenericEffectSetAttributeInt(long nativeEffect, String key, int value);

    static native boolean nGenericEffectSetAttributeFloat(long nativeEffect, String key, float value);

    static native boolean nGenericEffectSetAttributeString(long nativeEffect, String key, String value);

    static native boolean nGenericEffectSetAttributeColor(long nativeEffect, String key, String value);

    static native SXResource nTrackAnimationResource(long nativeEffect);

    static native boolean nSetTrackAnimationResource(long nativeEffect, long nativeResource);

    static native SXResource nTextAnimationResource(long nativeEffect);

    static native boolean nSetTextAnimationResource(long nativeEffect, long nativeResource);

    static native boolean nSetAnimationResource(long nativeEffect, long nativeResource);


    /**
     * mNativeEffect is written only by getNativeEffect, and the other three fields identify the
     * effect for each lookup.
     */
    protected long mNativeManager;
    protected long mNativeEffect;
    protected String mEffectId;
    protected String mTrackId;

    public abstract SXEffectType getType();

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SXEffect)) {
            return false;
        }
        SXEffect other = (SXEffect) obj;
        // Equality rests on the effect ID alone, so two wrappers built separately for the same
        // effect compare equal. hashCode uses the same field to stay consistent with this.
        return mEffectId.equals(other.mEffectId);
    }

    @Override
    public int hashCode() {
        return mEffectId != null ? mEffectId.hashCode() : 0;
    }
}
