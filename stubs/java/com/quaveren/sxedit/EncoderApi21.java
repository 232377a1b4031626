package com.quaveren.sxedit;

// Part of the engine stand-in (SXVideoSDK Java layer, not served by any registry): encoder from API 21.
public class EncoderApi21 extends Encoder {
    private int mBitrate;

    public EncoderApi21(Muxer muxer) {
        super(muxer);
    }

    public void setBitrate(int kiloBit) {
        mBitrate = kiloBit;
    }
}
