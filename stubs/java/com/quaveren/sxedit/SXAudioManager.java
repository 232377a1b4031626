package com.quaveren.sxedit;

// Part of the engine stand-in (SXVideoSDK Java layer, not served by any registry): the audio manager of an
// editor.
public class SXAudioManager {
    public SXAudioManager(long nativeAudioManager) {
    }
}
