package com.quaveren.sxedit;

import android.view.Surface;

// Part of the engine stand-in (SXVideoSDK Java layer, not served by any registry): the video encoder of an
// export. Nothing is encoded: the engine writes the output file itself.
public abstract class Encoder {
    Encoder(Muxer muxer) {
    }

    public void prepareEncoder(int width, int height, int fps) {
    }

    public Surface getInputSurface() {
        return null;
    }

    public void signalEndOfInputStream() {
    }

    public void release() {
    }
}
