package com.quaveren.sxedit;

// Part of the engine stand-in (SXVideoSDK Java layer, not served by any registry): the sound of a media or
// template track.
public class SXAudio {
    public SXAudio(String trackID, long nativeManager, SXTrack.SXTrackOwnerType ownType) {
    }
}
