package com.quaveren.sxedit;

// Part of the engine stand-in (SXVideoSDK Java layer, not served by any registry): a smart track.
public class SXSmartTrack extends SXRenderTrack {
    public enum SXSmartTrackType {
        ;

        public final int value;

        SXSmartTrackType(int value) {
            this.value = value;
        }
    }

    public SXSmartTrack(long nativeTrack, long nativeManager, SXTrackOwnerType ownType) {
        super(nativeTrack, nativeManager, ownType);
        mTrackType = 6;
    }
}
