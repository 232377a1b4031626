package com.quaveren.sxedit;

// Part of the engine stand-in (SXVideoSDK Java layer, not served by any registry): a mask or curve shape.
public class SXShape {
    long mNativeShape;

    public SXShape(long nativeShape) {
        mNativeShape = nativeShape;
    }
}
