/*
 * Only width, height and fps are stored; the scale, font folder, source manager, cache size and hw
 * arguments are ignored.
 */
package com.pelreno.stubs.engine;

import com.quaveren.stub.EngineModel;
import com.quaveren.sxedit.SXEditOptions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

// Part of the engine stand-in (native library SXVideoSDK, not rebuilt): Robolectric shadow of the
// native methods of SXEditOptions, over EngineModel. The licence is never passed to the engine.
@Implements(value = SXEditOptions.class, isInAndroidSdk = false)
public class ShadowSXEditOptions {
    @Implementation
    protected static long nCreateEditOptionsNoLic(int width, int height, int fps, int initScale, String fontFolder,
                                                  boolean useSourceManager, long cacheSize, boolean hw) {
        return EngineModel.put(new int[]{width, height, fps});
    }

    @Implementation
    protected static void nDeleteEditOptions(long options) {
        EngineModel.remove(options);
    }
}
