package com.pelreno.stubs.engine;

import com.quaveren.stub.EngineModel;
import com.quaveren.stub.EngineModel.Resource;
import com.quaveren.stub.EngineModel.Track;
import com.quaveren.sxedit.SXAudioTrack;
import com.quaveren.sxedit.SXResource;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

// Part of the engine stand-in (native library SXVideoSDK, not rebuilt): Robolectric shadow of the
// native methods of SXAudioTrack over EngineModel: values are kept as set on the track.
@Implements(value = SXAudioTrack.class, isInAndroidSdk = false)
public class ShadowSXAudioTrack {
    private static void set(long m, int o, String id, String key, Object value) {
        EngineModel.setProp(m, o, id, key, value);
    }

    private static <T> T get(long m, int o, String id, String key, T def) {
        return EngineModel.prop(m, o, id, key, def);
    }

    @Implementation
    protected static void nSetFadeInDuration(long m, int o, String id, double v) { set(m, o, id, "fade_in", v); }

    @Implementation
    protected static double nFadeInDuration(long m, int o, String id) { return get(m, o, id, "fade_in", 0.0); }

    @Implementation
    protected static void nSetFadeOutDuration(long m, int o, String id, double v) { set(m, o, id, "fade_out", v); }

    @Implementation
    protected static double nFadeOutDuration(long m, int o, String id) { return get(m, o, id, "fade_out", 0.0); }

    @Implementation
    protected static void nSetVolume(long m, int o, String id, float v) { set(m, o, id, "volume", v); }

    @Implementation
    protected static float nVolume(long m, int o, String id) { return get(m, o, id, "volume", 1f); }

    @Implementation
    protected static void nSetSpeed(long m, int o, String id, float v) { set(m, o, id, "speed", v); }

    @Implementation
    protected static float nSpeed(long m, int o, String id) { return get(m, o, id, "speed", 1f); }

    @Implementation
    protected static void nSetPitch(long m, int o, String id, float v) { set(m, o, id, "pitch", v); }

    @Implementation
    protected static float nPitch(long m, int o, String id) { return get(m, o, id, "pitch", 1f); }

    @Implementation
    protected static SXResource nResource(long m, int o, String id) {
        Track t = EngineModel.track(m, o, id);
        return t == null || t.source == null ? null : new SXResource(new Resource(t.source, 0, new java.io.File(t.source).exists()).handle);
    }
}
