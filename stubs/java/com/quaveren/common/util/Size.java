package com.quaveren.common.util;

// Part of the engine stand-in (SXVideoSDK Java layer, not served by any registry): integer size.
public class Size {
    private final int width;
    private final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
