package com.quaveren;

// Part of the engine stand-in (SXVideoSDK Java layer, not served by any registry): the SDK's licence state. No
// licence key is made here, so the SDK never reports itself valid.
public class SXVideoSDK {
    private static final SXVideoSDK INSTANCE = new SXVideoSDK();

    public static SXVideoSDK instance() {
        return INSTANCE;
    }

    public boolean isValid() {
        return false;
    }
}
