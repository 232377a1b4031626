/*
 * Exposes a text track of the native editing engine to Java: every getter and setter forwards to a
 * native function keyed by the manager handle, the owner type's value and the track ID, so the
 * Java object holds no text state of its own. Enum properties such as stroke style, direction,
 * alignment and text type cross the boundary as ordinals and are mapped back on read. Every setter
 * skips the native call when the manager handle is 0, and many also drop null, empty or
 * out-of-range arguments silently instead of throwing. Text animations are added, looked up and
 * listed through native handles, each wrapped in a new SXTextAnimationEffect bound to this track's
 * manager and ID.
 */
package com.quaveren.sxedit;

import com.quaveren.common.util.TextUtils;
import com.quaveren.sxedit.delegate.SXTextAnimationDelegate;
import com.quaveren.sxedit.types.SXTextAlignmentType;
import com.quaveren.sxedit.types.SXTextDirectionType;
import com.quaveren.sxedit.types.SXTextStrokeStyle;

import java.util.ArrayList;
import java.util.List;

public class SXTextTrack extends SXRenderTrack implements SXTextAnimationDelegate {
    /**
     * Each of these native calls takes the manager handle, the owner type's integer value and the
     * track ID, which the accessors below pass from mNativeManager, mOwnType and mTrackID on every
     * call.
     */
    private static native int nGetBoxHeight(long manager, int ownType, String trackId);

    private static native int nGetBoxWidth(long manager, int ownType, String trackId);

    private static native int nGetTextType(long manager, int ownType, String trackId);

    private static native void nSetAdaptUpToMaxSize(long manager, int ownType, String trackId, boolean adapt);

    private static native void nSetBoxSize(long manager, int ownType, String trackId, int width, int height);

    private static native void nSetFontFamily(long manager, int ownType, String trackId, String family);

    private static native void nSetFontStyle(long manager, int ownType, String trackId, String style);

    private static native void nSetTextType(long manager, int ownType, String trackId, int type);

    /**
     * Wraps an existing native track; the handles go to the base class, whose fields every
     * accessor in this class reads.
     */
    public SXTextTrack(long nativeTrack, long nativeManager, SXTrackOwnerType ownerType) {
        super(nativeTrack, nativeManager, ownerType);
        this.mTrackType = 2;
    }

    public String getContent() {
        return nContent(this.mNativeManager, this.mOwnType.value, this.mTrackID);
    }

    public void setContent(String content) {
        // A null argument becomes an empty string, so setContent(null) clears the text instead of
        // being ignored or handing null to native.
        if (content == null) {
            content = "";
        }

        if (this.mNativeManager != 0L) {
            nSetContent(this.mNativeManager, this.mOwnType.value, this.mTrackID, content);
        }

    }

    public float getStrokeWidth() {
        return nStrokeWidth(this.mNativeManager, this.mOwnType.value, this.mTrackID);
    }

    public void setStrokeWidth(float width) {
        if (this.mNativeManager != 0L) {
            // Zero is accepted and negative widths are dropped silently; for example
            // setStrokeWidth(-1f) leaves the current width unchanged.
            if (width >= 0.0F) {
                nSetStrokeWidth(this.mNativeManager, this.mOwnType.value, this.mTrackID, width);
            }
        }

    }

    public float getFontSize() {
        return nFontSize(this.mNativeManager, this.mOwnType.value, this.mTrackID);
    }

    public void setFontSize(float size) {
        if (this.mNativeManager != 0L) {
            // Size must be strictly positive: 0 and negatives are ignored, unlike stroke width
            // where 0 is allowed.
            if (size > 0.0F) {
                nSetFontSize(this.mNativeManager, this.mOwnType.value, this.mTrackID, size);
            }
        }

    }

    public int getTracking() {
        return nTracking(this.mNativeManager, this.mOwnType.value, this.mTrackID);
    }

    public void setTracking(int tracking) {
        if (this.mNativeManager != 0L) {
            // Negative tracking values are ignored, while 0 passes through.
            if (tracking >= 0) {
                nSetTracking(this.mNativeManager, this.mOwnType.value, this.mTrackID, tracking);
            }
        }

    }

    public String getFontFile() {
        // Returns null when the manager handle is 0.
        return this.mNativeManager != 0L ? nFontFile(this.mNativeManager, this.mOwnType.value, this.mTrackID) : null;
    }

    public void setFontFile(String fontFile) {
        if (this.mNativeManager != 0L) {
            // Null or empty paths are ignored, so this method cannot clear the font file.
            if (!TextUtils.isEmpty(fontFile)) {
                nSetFontFile(this.mNativeManager, this.mOwnType.value, this.mTrackID, fontFile);
            }
        }

    }

    public SXTextStrokeStyle getStrokeStyle() {
        // The native value is treated as an enum ordinal and matched by scanning values(); a value
        // with no matching ordinal, such as a negative one, falls back to FillOverStroke.
        int styleValue = nStrokeStyle(this.mNativeManager, this.mOwnType.value, this.mTrackID);
        SXTextStrokeStyle[] styles = SXTextStrokeStyle.values();
        int count = styles.length;

        for(int index = 0; index < count; ++index) {
            SXTextStrokeStyle style = styles[index];
            if (style.ordinal() == styleValue) {
                return style;
            }
        }

        return SXTextStrokeStyle.FillOverStroke;
    }

    public void setStrokeStyle(SXTextStrokeStyle style) {
        if (this.mNativeManager != 0L) {
            if (style != null) {
                // The ordinal is what crosses to native, so reordering SXTextStrokeStyle constants
                // changes the stored values and what getStrokeStyle maps them back to.
                nSetStrokeStyle(this.mNativeManager, this.mOwnType.value, this.mTrackID, style.ordinal());
            }
        }

    }

    public SXTextDirectionType getDirection() {
        // Same ordinal scan as getStrokeStyle, with HORIZONTAL as the fallback for an unmatched
        // value.
        int directionValue = nTextDirection(this.mNativeManager, this.mOwnType.value, this.mTrackID);
        SXTextDirectionType[] types = SXTextDirectionType.values();
        int count = types.length;

        for(int index = 0; index < count; ++index) {
            SXTextDirectionType type = types[index];
            if (type.ordinal() == directionValue) {
                return type;
            }
        }

        return SXTextDirectionType.HORIZONTAL;
    }

    public void setDirection(SXTextDirectionType type) {
        if (this.mNativeManager != 0L) {
            if (type != null) {
                nSetTextDirection(this.mNativeManager, this.mOwnType.value, this.mTrackID, type.ordinal());
            }
        }

    }

    public SXTextAlignmentType getAlignment() {
        if (this.mNativeManager != 0L) {
            int alignment = nAlignment(this.mNativeManager, this.mOwnType.value, this.mTrackID);
            return SXTextAlignmentType.values()[alignment];
        } else {
            // With no manager handle LEFT is returned without calling native.
            return SXTextAlignmentType.LEFT;
        }
    }

    public void setAlignment(SXTextAlignmentType type) {
        if (this.mNativeManager != 0L) {
            if (type != null) {
                nSetAlignment(this.mNativeManager, this.mOwnType.value, this.mTrackID, type.ordinal());
            }
        }

    }

    public void setFillColor(float red, float green, float blue) {
        if (this.mNativeManager != 0L) {
            nSetFillColor(this.mNativeManager, this.mOwnType.value, this.mTrackID, red, green, blue);
        }

    }

    /**
     * Unpacks 0xRRGGBB into three channels in 0..1 for the same native call as the float overload;
     * for example 0xFF8040 gives red 255/255 = 1.0, green 128/255 ≈ 0.502 and blue 64/255 ≈ 0.251.
     * The masks drop any bits above the red byte, such as an alpha byte.
     */
    public void setFillColor(int color) {
        if (this.mNativeManager != 0L) {
            int red = color >> 16 & 255;
            int green = color >> 8 & 255;
            color &= 255;
            nSetFillColor(this.mNativeManager, this.mOwnType.value, this.mTrackID, (float)red / 255.0F, (float)green / 255.0F, (float)color / 255.0F);
        }

    }

    /**
     * The hex string is passed to native unparsed; null or empty strings are ignored.
     */
    public void setFillColor(String color) {
        if (this.mNativeManager != 0L) {
            if (!TextUtils.isEmpty(color)) {
                nSetFillColorByHexString(this.mNativeManager, this.mOwnType.value, this.mTrackID, color);
            }
        }

    }

    public void setStrokeColor(float red, float green, float blue) {
        if (this.mNativeManager != 0L) {
            nSetStrokeColor(this.mNativeManager, this.mOwnType.value, this.mTrackID, red, green, blue);
        }

    }

    /**
     * Same 0xRRGGBB unpacking as setFillColor(int), applied to the stroke color.
     */
    public void setStrokeColor(int color) {
        if (this.mNativeManager != 0L) {
            int red = color >> 16 & 255;
            int green = color >> 8 & 255;
            color &= 255;
            nSetStrokeColor(this.mNativeManager, this.mOwnType.value, this.mTrackID, (float)red / 255.0F, (float)green / 255.0F, (float)color / 255.0F);
        }

    }

    public void setStrokeColor(String color) {
        if (this.mNativeManager != 0L) {
            if (!TextUtils.isEmpty(color)) {
                nSetStrokeColorByHexString(this.mNativeManager, this.mOwnType.value, this.mTrackID, color);
            }
        }

    }

    public boolean setBubble(String bubblePath) {
        if (this.mNativeManager != 0L) {
            // Null or empty paths are ignored; removeBubble is the call that clears a bubble.
            if (!TextUtils.isEmpty(bubblePath)) {
                nSetBubble(this.mNativeManager, this.mOwnType.value, this.mTrackID, bubblePath);
            }
        }

        return false;
    }

    public void removeBubble() {
        if (this.mNativeManager != 0L) {
            nRemoveBubble(this.mNativeManager, this.mOwnType.value, this.mTrackID);
        }

    }

    public SXResource getBubbleResource() {
        return this.mNativeManager != 0L ? nBubbleResource(this.mNativeManager, this.mOwnType.value, this.mTrackID) : null;
    }

    /**
     * Returns the native result only when a non-empty path is given; with no manager handle or an
     * empty path it returns false without calling native.
     */
    public boolean setTextStyle(String stylePath) {
        if (this.mNativeManager != 0L) {
            if (!TextUtils.isEmpty(stylePath)) {
                return nSetTextStyle(this.mNativeManager, this.mOwnType.value, this.mTrackID, stylePath);
            }
        }

        return false;
    }

    public void resetTextStyle() {
        if (this.mNativeManager != 0L) {
            nResetTextStyle(this.mNativeManager, this.mOwnType.value, this.mTrackID);
        }

    }

    public SXResource getStyleResource() {
        return this.mNativeManager != 0L ? nStyleResource(this.mNativeManager, this.mOwnType.value, this.mTrackID) : null;
    }

    /**
     * Returns null when the manager handle is 0, the path is empty, or native reports failure with
     * a 0 handle; otherwise the new effect wraps the native handle together with this track's
     * manager and ID.
     */
    public SXTextAnimationEffect addTextAnimation(String path, int type) {
        if (this.mNativeManager != 0L) {
            if (!TextUtils.isEmpty(path)) {
                long nativeEffect = nAddTextAnimation(this.mNativeManager, this.mOwnType.value, this.mTrackID, path, type);
                if (nativeEffect != 0L) {
                    return new SXTextAnimationEffect(nativeEffect, this.mNativeManager, this.mTrackID);
                }
            }
        }

        return null;
    }

    public SXTextAnimationEffect addTextAnimationByCopy(SXTextAnimationEffect effect, int type) {
        if (this.mNativeManager != 0L) {
            if (effect != null) {
                // The source effect is passed to native by its handle; the copy is attached to
                // this track and wrapped the same way as addTextAnimation's result.
                long nativeEffect = nAddTextAnimationByCopy(this.mNativeManager, this.mOwnType.value, this.mTrackID, effect.getNativeEffect(), type);
                if (nativeEffect != 0L) {
                    return new SXTextAnimationEffect(nativeEffect, this.mNativeManager, this.mTrackID);
                }
            }
        }

        return null;
    }

    public boolean removeTextAnimation(String key) {
        if (this.mNativeManager != 0L) {
            if (!TextUtils.isEmpty(key)) {
                return nRemoveTextAnimation(this.mNativeManager, this.mOwnType.value, this.mTrackID, key);
            }
        }

        return false;
    }

    /**
     * Each call wraps the handle in a new SXTextAnimationEffect, so two lookups of the same key
     * give distinct Java objects.
     */
    public SXTextAnimationEffect getTextAnimation(String key) {
        if (this.mNativeManager != 0L) {
            if (!TextUtils.isEmpty(key)) {
                long nativeEffect = nGetTextAnimation(this.mNativeManager, this.mOwnType.value, this.mTrackID, key);
                if (nativeEffect != 0L) {
                    return new SXTextAnimationEffect(nativeEffect, this.mNativeManager, this.mTrackID);
                }
            }
        }

        return null;
    }

    public int getNumTextAnimations() {
        return this.mNativeManager != 0L ? nNumTextAnimations(this.mNativeManager, this.mOwnType.value, this.mTrackID) : 0;
    }

    public List<SXTextAnimationEffect> getTextAnimations() {
        // Returns null, not an empty list, when native yields null or no handles, so callers need
        // a null check.
        long[] nativeEffects = nGetTextAnimations(this.mNativeManager, this.mOwnType.value, this.mTrackID);
        if (nativeEffects != null) {
            if (nativeEffects.length > 0) {
                ArrayList<SXTextAnimationEffect> effects = new ArrayList<>(nativeEffects.length);
                int count = nativeEffects.length;

                for(int index = 0; index < count; ++index) {
                    long nativeEffect = nativeEffects[index];
                    // Each handle gets its own wrapper sharing this track's manager and ID, and
                    // the list keeps the order native returned.
                    effects.add(new SXTextAnimationEffect(nativeEffect, this.mNativeManager, this.mTrackID));
                }

                return effects;
            }
        }

        return null;
    }

    public void setFontFamily(String family) {
        if (this.mNativeManager != 0L) {
            // Family and style strings are passed as given, including null or empty, unlike
            // setFontFile which filters them.
            nSetFontFamily(this.mNativeManager, this.mOwnType.value, this.mTrackID, family);
        }

    }

    public void setFontStyle(String style) {
        if (this.mNativeManager != 0L) {
            nSetFontStyle(this.mNativeManager, this.mOwnType.value, this.mTrackID, style);
        }

    }

    public void setAdaptUpToMaxSize(boolean adapt) {
        if (this.mNativeManager != 0L) {
            nSetAdaptUpToMaxSize(this.mNativeManager, this.mOwnType.value, this.mTrackID, adapt);
        }

    }

    public void setTextType(TextType type) {
        if (this.mNativeManager != 0L) {
            if (type != null) {
                // Stored as the TextType ordinal, so LINE is 0 and BOX is 1, matching the check in
                // getTextType.
                nSetTextType(this.mNativeManager, this.mOwnType.value, this.mTrackID, type.ordinal());
            }
        }

    }

    public TextType getTextType() {
        if (this.mNativeManager != 0L) {
            // Only 0 maps to LINE; any other native value is read as BOX. With no manager handle
            // LINE is returned.
            return nGetTextType(this.mNativeManager, this.mOwnType.value, this.mTrackID) == 0 ? TextType.LINE : TextType.BOX;
        } else {
            return TextType.LINE;
        }
    }

    public void setBoxSize(int width, int height) {
        if (this.mNativeManager != 0L) {
            // Width and height go to native unchecked; zero or negative values are not filtered
            // here.
            nSetBoxSize(this.mNativeManager, this.mOwnType.value, this.mTrackID, width, height);
        }

    }

    public int getBoxWidth() {
        // Both box getters return 0 when the manager handle is 0.
        return this.mNativeManager != 0L ? nGetBoxWidth(this.mNativeManager, this.mOwnType.value, this.mTrackID) : 0;
    }

    public int getBoxHeight() {
        return this.mNativeManager != 0L ? nGetBoxHeight(this.mNativeManager, this.mOwnType.value, this.mTrackID) : 0;
    }

    public int getCharacterSpace() {
        return nCharacterSpace(this.mNativeManager, this.mOwnType.value, this.mTrackID);
    }

    public void setCharacterSpace(int space) {
        if (this.mNativeManager != 0L) {
            // Negative spacing is ignored, while 0 is allowed.
            if (space >= 0) {
                nSetCharacterSpace(this.mNativeManager, this.mOwnType.value, this.mTrackID, space);
            }
        }

    }

    public float getLineHeight() {
        return nLineHeight(this.mNativeManager, this.mOwnType.value, this.mTrackID);
    }

    public void setLineHeight(float lineHeight) {
        if (this.mNativeManager != 0L) {
            // Negative line heights are ignored, while 0 passes through.
            if (lineHeight >= 0.0F) {
                nSetLineHeight(this.mNativeManager, this.mOwnType.value, this.mTrackID, lineHeight);
            }
        }

    }

    /**
     * Layout mode of the text; LINE and BOX cross to native as ordinals 0 and 1.
     */
    public static enum TextType {
        LINE,
        BOX;
    }
}
