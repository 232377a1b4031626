package com.pelreno.app.standardtemplate.util;

/**
 * The app's name for the engine's integer size.
 */
public class Size extends com.quaveren.common.util.Size {

    public Size(int width, int height) {
        super(width, height);
    }
}
