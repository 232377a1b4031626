/*
 * Wraps one media track on the native side, addressing it by manager handle, owner-type value and
 * track ID string instead of a track pointer. Calls cover playback speed, blend mode, crop, freeze
 * frame, a mask shape with its transform and inversion, speed curves and the media resource. Some
 * methods check for a non-zero manager handle and otherwise return 0.0 or null or do nothing; the
 * rest pass the handle straight through. The mask-shape wrapper is cached in mShape, while audio
 * access builds a new wrapper on each call.
 */
package com.quaveren.sxedit;

import android.graphics.drawable.shapes.Shape;

import com.quaveren.sxedit.types.SXBlendMode;

public class SXMediaTrack extends SXRenderTrack {

    /**
     * Holds the wrapper for the current native mask shape, which getMaskShape reuses while the
     * native pointer is unchanged.
     */
    private SXShape mShape;

    public SXMediaTrack(long nativeTrack, long nativeManager, SXTrack.SXTrackOwnerType ownType) {
        super(nativeTrack, nativeManager, ownType);
    }

    public void setSpeed(double speed) {
        if (mNativeManager != 0) {
            nSetSpeed(mNativeManager, mOwnType.value, mTrackID, speed);
        }
    }

    public double getSpeed() {
        if (mNativeManager != 0) {
            return nSpeed(mNativeManager, mOwnType.value, mTrackID);
        }
        return 0.0;
    }

    public void setBlendMode(SXBlendMode mode) {
        if (mNativeManager != 0) {
            nSetBlendMode(mNativeManager, mOwnType.value, mTrackID, mode.value);
        }
    }


    public SXBlendMode getBlendMode() {
        int mode = nBlendMode(mNativeManager, mOwnType.value, mTrackID);
        // Native codes are matched against each constant's value field rather than its ordinal, so
        // SXBlendMode may be declared in any order. An unmatched code falls back to NORMAL.
        for (SXBlendMode bm : SXBlendMode.values()) {
            if (bm.value == mode) {
                return bm;
            }
        }
        return SXBlendMode.NORMAL;
    }


    public boolean isStaticImage() {
        return nIsStaticImage(mNativeManager, mOwnType.value, mTrackID);
    }

    public void setCropData(int width, int height, float[] normalData) {
        nSetCropData(mNativeManager, mOwnType.value, mTrackID, width, height, normalData);
    }

    /**
     * The frozen time set here is read back by getFreezeTime and cleared by cancelFreeze.
     */
    public void setFreezeTime(double time) {
        nSetFreezeTime(mNativeManager, mOwnType.value, mTrackID, time);
    }

    public double getFreezeTime() {
        return nFreezeTime(mNativeManager, mOwnType.value, mTrackID);
    }

    public void cancelFreeze() {
        nCancelFreeze(mNativeManager, mOwnType.value, mTrackID);
    }


    public void setMaskShape(SXShape shape) {
        // A null shape is sent as handle 0 instead of being dereferenced.
        if (shape != null) {
            nSetMaskShape(mNativeManager, mOwnType.value, mTrackID, shape.mNativeShape);
        } else {
            nSetMaskShape(mNativeManager, mOwnType.value, mTrackID, 0);
        }
    }

    public boolean isInverseMaskShape() {
        return nIsInverseMaskShape(mNativeManager, mOwnType.value, mTrackID);
    }

    public void setInverseMaskShape(boolean inverse) {
        nSetInverseMaskShape(mNativeManager, mOwnType.value, mTrackID, inverse);
    }


    public SXShape getMaskShape() {
        long nativeMaskShape = nMaskShape(mNativeManager, mOwnType.value, mTrackID);
        if (nativeMaskShape != 0) {
            // A new wrapper is made only when none exists yet or native code reports a different
            // shape pointer, so repeated calls return the same object for an unchanged mask.
            if (mShape == null || mShape.mNativeShape != nativeMaskShape) {
                mShape = new SXShape(nativeMaskShape);
            }
            return mShape;
        } else {
            // A zero pointer means no mask: the cached wrapper is kept but not returned.
            return null;
        }
    }

    public void removeMaskShape() {
        if (mNativeManager != 0) {
            nRemoveMaskShape(mNativeManager, mOwnType.value, mTrackID);
        }
    }

    public void setMaskTransform(float[] transform) {
        if (mNativeManager != 0) {
            nSetMaskTransform(mNativeManager, mOwnType.value, mTrackID, transform);
        }
    }

    public float[] getMaskTransform() {
        if (mNativeManager != 0) {
            return nMaskTransform(mNativeManager, mOwnType.value, mTrackID);
        }
        return null;
    }


    public SXResource getResource() {
        if (mNativeManager != 0) {
            return nResource(mNativeManager, mOwnType.value, mTrackID);
        }
        return null;
    }

    public SXAudio getAudio() {
        if (mNativeManager != 0) {
            // Each call builds a new SXAudio from the same track ID, manager handle and owner
            // type, so callers get distinct objects for one track.
            return new SXAudio(mTrackID, mNativeManager, mOwnType);
        }
        return null;
    }

    public void setSpeedByCurve(SXShape shape, double speed) {
        // The shape is dereferenced directly, so it must be non-null here, unlike in setMaskShape.
        nSetSpeedByCurve(mNativeManager, mOwnType.value, mTrackID, shape.mNativeShape, speed);
    }

    public boolean hasSpeedCurve() {
        return nHasSpeedCurve(mNativeManager, mOwnType.value, mTrackID);
    }

    public Shape getSpeedCurvePath() {
        return null;
    }

    public double getSpeedCurveRatio() {
        return nGetSpeedCurveRatio(mNativeManager, mOwnType.value, mTrackID);
    }

    public boolean replaceMediaResource(SXResource resource) {
        // A null resource returns false without a native call; otherwise the native call's result
        // is returned.
        if (resource != null) {
            return nReplaceMediaResource(mNativeManager, mOwnType.value, mTrackID, resource.getNativeResource());
        }
        return false;
    }


    /**
     * Every method above passes mNativeManager as the first argument of these natives.
     */
    static native int nBlendMode(long nativeTimeline, int ownType, String nativeTrack);

    static native boolean nIsStaticImage(long nativeTimeline, int ownType, String nativeTrack);

    static native float[] nMaskTransform(long nativeTimeline, int ownType, String nativeTrack);


    static native SXResource nResource(long nativeTimeline, int ownType, String nativeTrack);

    static native long nMediaAudio(long nativeTimeline, int ownType, String nativeTrack);

    static native void nSetInverseMaskShape(long nativeTimeline, int ownType, String nativeTrack, boolean inverse);

    static native boolean nIsInverseMaskShape(long nativeTimeline, int ownType, String nativeTrack);

    static native long nMaskShape(long nativeTimeline, int ownType, String nativeTrack);

    static native void nRemoveMaskShape(long nativeTimeline, int ownType, String nativeTrack);

    static native void nSetSpeed(long nativeTimeline, int ownType, String nativeTrack, double speed);

    static native double nSpeed(long nativeTimeline, int ownType, String nativeTrack);

    static native void nSetBlendMode(long nativeTimeline, int ownType, String nativeTrack, int blendMode);

    static native void nSetCropData(long nativeTimeline, int ownType, String nativeTrack, int width, int height, float[] normalData);

    static native void nSetMaskShape(long nativeTimeline, int ownType, String nativeTrack, long nativeShape);

    static native void nSetMaskTransform(long nativeTimeline, int ownType, String nativeTrack, float[] transform);


    static native void nSetFreezeTime(long nativeTimeline, int ownType, String nativeTrack, double time);

    static native double nFreezeTime(long nativeTimeline, int ownType, String nativeTrack);

    static native void nCancelFreeze(long nativeTimeline, int ownType, String nativeTrack);


    static native void nSetSpeedByCurve(long nativeTimeline, int ownType, String nativeTrack, long nativeShape, double speed);

    static native boolean nHasSpeedCurve(long nativeTimeline, int ownType, String nativeTrack);

    static native double nGetSpeedCurveRatio(long nativeTimeline, int ownType, String nativeTrack);

    static native boolean nReplaceMediaResource(long nativeTimeline, int ownType, String nativeTrack, long nativeResource);
}
