package com.quaveren.common.util;

// Part of the engine stand-in (SXVideoSDK Java layer, not served by any registry): a point in template or
// composite coordinates.
public class PointF {
    public float x;
    public float y;

    public PointF(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
