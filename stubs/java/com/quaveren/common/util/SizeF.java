package com.quaveren.common.util;

// Part of the engine stand-in (SXVideoSDK Java layer, not served by any registry): size of a layer.
public class SizeF {
    private final float width;
    private final float height;

    public SizeF(float width, float height) {
        this.width = width;
        this.height = height;
    }
}
