/*
 * Wraps a generic native effect whose settings are read and written as named attributes through
 * instance-level native calls. Each call first resolves the handle with getNativeEffect. Null or
 * empty keys return null or false without reaching native code. Colours are sent to native code as
 * three floats in 0..1. The nested enums pair each attribute constant with its string key, and the
 * colour-adjustment enum also gives each one a single-bit code.
 */
package com.quaveren.sxedit;

import android.text.TextUtils;

import com.quaveren.sxedit.types.SXEffectType;
import com.quaveren.sxedit.types.SXGenericEffectType;

public class SXGenericEffect extends SXEffect {
    SXGenericEffect(long nativeEffect, long nativeManager, String trackID) {
        super(nativeEffect, nativeManager, trackID);
    }

    @Override
    public SXEffectType getType() {
        return SXEffectType.GENERIC_EFFECT;
    }

    public SXGenericEffectType getGenericEffectType() {
        int type = nGetGenericEffectType(getNativeEffect());
        // A negative native code yields null. A non-negative one is used as an ordinal into
        // SXGenericEffectType, so that enum's order must match the native numbering.
        if (type >= 0) {
            return SXGenericEffectType.values()[type];
        }
        return null;
    }

    public void resetAttributes() {
        nResetAttributes(getNativeEffect());
    }

    public Float getAttributeFloat(String key) {
        // TextUtils.isEmpty treats null and zero-length keys alike. The boxed return type lets
        // such a key yield null, which stays distinct from a stored value of zero.
        if (!TextUtils.isEmpty(key)) {
            return nGetAttributeFloat(getNativeEffect(), key);
        }
        return null;
    }

    public Integer getAttributeInt(String key) {
        if (!TextUtils.isEmpty(key)) {
            return nGetAttributeInteger(getNativeEffect(), key);
        }
        return null;
    }

    public Integer getAttributeColor(String key) {
        if (!TextUtils.isEmpty(key)) {
            return nGetAttributeColor(getNativeEffect(), key);
        }
        return null;
    }

    public boolean setAttribute(String key, int value) {
        if (!TextUtils.isEmpty(key)) {
            return nSetAttribute(getNativeEffect(), key, value);
        }
        return false;
    }

    public boolean setAttribute(String key, float value) {
        if (!TextUtils.isEmpty(key)) {
            return nSetAttribute(getNativeEffect(), key, value);
        }
        return false;
    }

    public boolean setAttributeColor(String key, int colorInt) {
        if (!TextUtils.isEmpty(key)) {
            // Splits an ARGB int into channels and scales each to 0..1, dropping the alpha bits.
            // For example, 0xFF336699 gives r = 51/255 = 0.2, g = 102/255 = 0.4 and b = 153/255 =
            // 0.6.
            float r = ((colorInt >> 16) & 0xff) / 255.0f;
            float g = ((colorInt >> 8) & 0xff) / 255.0f;
            float b = (colorInt & 0xff) / 255.0f;
            return nSetAttributeColor(getNativeEffect(), key, r, g, b);
        }
        return false;
    }

    /**
     * Each constant's name field holds the key string to pass to the attribute getters and setters
     * above.
     */
    public enum FaceBeauty2Attrs {
        ADJUST("adjust"),
        COMPLEXION("complexion");

        public final String name;

        FaceBeauty2Attrs(String name) {
            this.name = name;
        }
    }

    public enum FaceReshapeAttrs {
        SMALLCHIN("smallChin"),  
        BIGEYE("bigEye"),
        CHINSTRENGTH("chinStrength"),
        SMALLFACE("smallFace"),
        SMALLMOUTH("smallMouth"),
        NOSESTRNGTH("noseStrength"),
        NOSEWIDTH("noseWidth"),
        FOREHEADSTRENGTH("foreHeadStrength");
        public final String name;

        FaceReshapeAttrs(String name) {
            this.name = name;
        }
    }

    public enum FaceBeautyAttrs {
        BLUR("blur"),
        SKIN_RANGE("skin_range"),
        WHITEN("whiten"),
        REDDEN("redden"),
        PINKING("pinking"),
        SKIN_HUE("skin_hue");

        public final String name;

        FaceBeautyAttrs(String name) {
            this.name = name;
        }
    }

    public enum ChromaKeyAttrs {
        COLOR("color"),

        SIMILARITY("similarity"),

        SMOOTHNESS("smoothness"),

        SPILL_REDUCE("spill_reduce"),

        EDGE_THIN("edge_thin"),

        EDGE_FEATHER("edge_feather");

        private final String name;

        ChromaKeyAttrs(String name) {
            this.name = name;
        }
    }

    /**
     * Each nValue is a distinct power of two, so the values can be OR-ed into one mask. BRIGHTNESS
     * | SATURATION is 1 | 4 = 5, and all nine together give 511.
     */
    public enum ColorAdjustmentAttrs {
        BRIGHTNESS(1, "brightness"),

        CONTRAST(2, "contrast"),

        SATURATION(4, "saturation"),

        SHARPEN(8, "sharpen"),

        HIGHLIGHT(16, "highlight"),

        SHADOW(32, "shadow"),

        EXPOSURE(64, "exposure"),

        HUE(128, "hue"),

        CCT(256, "cct");

        public final int nValue;

        public final String name;

        ColorAdjustmentAttrs(int value, String name) {
            this.nValue = value;
            this.name = name;
        }
    }


    public enum TrackMatteAttrs {
        PATH("path"),

        TYPE("type");

        public final String name;

        TrackMatteAttrs(String name) {
            this.name = name;
        }
    }

    /**
     * These are instance natives, unlike the static ones in SXEffect, so native code receives this
     * object as well as the handle.
     */
    private native boolean nSetAttribute(long nativeEffect, String key, int value);

    private native boolean nSetAttribute(long nativeEffect, String key, float value);

    private native boolean nSetAttributeColor(long nativeEffect, String key, float r, float g, float b);

    private native Integer nGetAttributeColor(long nativeEffect, String key);

    private native Integer nGetAttributeInteger(long nativeEffect, String key);

    private native Float nGetAttributeFloat(long nativeEffect, String key);

    private native void nResetAttributes(long nativeEffect);

    private native int nGetGenericEffectType(long nativeEffect);
}
