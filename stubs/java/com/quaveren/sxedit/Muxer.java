package com.quaveren.sxedit;

import com.quaveren.stub.EngineModel;

// Part of the engine stand-in (SXVideoSDK Java layer, not served by any registry): the muxer of an export; it
// names the output file to the engine, which writes it (see the nStartRender shadow).
public class Muxer {
    private final long mNativeMuxer;

    public Muxer(String path) {
        mNativeMuxer = EngineModel.put(path);
    }

    public long getNativeMuxer() {
        return mNativeMuxer;
    }

    public void awaitRelease() {
        EngineModel.remove(mNativeMuxer);
    }
}
