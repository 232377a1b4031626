package com.quaveren.sxedit;

// Part of the engine stand-in (SXVideoSDK Java layer, not served by any registry): encoder below API 21.
public class EncoderApi18 extends Encoder {
    public EncoderApi18(Muxer muxer) {
        super(muxer);
    }
}
