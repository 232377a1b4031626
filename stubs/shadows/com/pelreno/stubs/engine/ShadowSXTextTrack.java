/*
 * Values are stored as track properties; adapt, font family and font style are stored, but nothing
 * here reads them back.
 */
package com.pelreno.stubs.engine;

import com.quaveren.stub.EngineModel;
import com.quaveren.sxedit.SXTextTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

// Part of the engine stand-in (native library SXVideoSDK, not rebuilt): Robolectric shadow of the
// native methods SXTextTrack declares, over EngineModel: values are kept as set on the track.
@Implements(value = SXTextTrack.class, isInAndroidSdk = false)
public class ShadowSXTextTrack {
    private static void set(long m, int o, String id, String key, Object value) {
        EngineModel.setProp(m, o, id, key, value);
    }

    private static <T> T get(long m, int o, String id, String key, T def) {
        return EngineModel.prop(m, o, id, key, def);
    }

    @Implementation
    protected static void nSetBoxSize(long m, int o, String id, int w, int h) {
        set(m, o, id, "box_width", w);
        set(m, o, id, "box_height", h);
    }

    @Implementation
    protected static int nGetBoxWidth(long m, int o, String id) { return get(m, o, id, "box_width", 0); }

    @Implementation
    protected static int nGetBoxHeight(long m, int o, String id) { return get(m, o, id, "box_height", 0); }

    @Implementation
    protected static void nSetTextType(long m, int o, String id, int v) { set(m, o, id, "text_type", v); }

    @Implementation
    protected static int nGetTextType(long m, int o, String id) { return get(m, o, id, "text_type", 0); }

    @Implementation
    protected static void nSetAdaptUpToMaxSize(long m, int o, String id, boolean v) { set(m, o, id, "adapt", v); }

    @Implementation
    protected static void nSetFontFamily(long m, int o, String id, String v) { set(m, o, id, "font_family", v); }

    @Implementation
    protected static void nSetFontStyle(long m, int o, String id, String v) { set(m, o, id, "font_style", v); }
}
