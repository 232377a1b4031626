package com.quaveren.sxedit;

import com.quaveren.stub.EngineModel;

// Part of the engine stand-in (SXVideoSDK Java layer, not served by any registry): a group of tracks.
public class SXTrackGroup {
    public enum SXGroupOwnType {
        Editor, Composite
    }

    private final long mNativeGroup;

    public SXTrackGroup(long nativeGroup, long owner, SXGroupOwnType ownType) {
        mNativeGroup = nativeGroup;
    }

    /** Places the track in this group from the given start time. */
    public void addTrack(SXTrack track, double start) {
        EngineModel.Group g = EngineModel.get(mNativeGroup, EngineModel.Group.class);
        EngineModel.Track t = track == null ? null : track.track();
        if (g != null && t != null) {
            t.start = start;
            if (!g.tracks.contains(t)) g.tracks.add(t);
        }
    }
}
