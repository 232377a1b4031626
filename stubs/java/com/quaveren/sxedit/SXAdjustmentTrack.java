package com.quaveren.sxedit;

// Part of the engine stand-in (SXVideoSDK Java layer, not served by any registry): an adjustment track.
public class SXAdjustmentTrack extends SXRenderTrack {
    public SXAdjustmentTrack(long nativeTrack, long nativeManager, SXTrackOwnerType ownType) {
        super(nativeTrack, nativeManager, ownType);
        mTrackType = 5;
    }
}
