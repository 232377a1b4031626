/*
 * Effect values live in a per-effect property map. Writes to an unknown handle are dropped, and
 * reads from one give the defaults written here, such as start 0, speed 1 and alpha 1.
 */
package com.pelreno.stubs.engine;

import com.quaveren.stub.EngineModel;
import com.quaveren.stub.EngineModel.Effect;
import com.quaveren.stub.EngineModel.Resource;
import com.quaveren.sxedit.SXEffect;
import com.quaveren.sxedit.SXResource;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

// Part of the engine stand-in (native library SXVideoSDK, not rebuilt): Robolectric shadow of the
// native methods of SXEffect over EngineModel: lookup, timing, filter alpha and resources.
@Implements(value = SXEffect.class, isInAndroidSdk = false)
public class ShadowSXEffect {
    private static Effect fx(long h) {
        return EngineModel.get(h, Effect.class);
    }

    private static void set(long h, String key, Object value) {
        if (fx(h) != null) fx(h).set(key, value);
    }

    private static <T> T get(long h, String key, T def) {
        return fx(h) == null ? def : fx(h).get(key, def);
    }

    private static SXResource resource(long h) {
        String path = get(h, "resource", null);
        // Each call makes a new Resource handle of type 0, which is valid only if the path exists
        // at that moment.
        return path == null ? null : new SXResource(new Resource(path, 0, new java.io.File(path).exists()).handle);
    }

    private static boolean setResource(long h, long resource) {
        Resource r = EngineModel.get(resource, Resource.class);
        if (fx(h) == null || r == null) return false;
        set(h, "resource", r.path);
        return true;
    }

    @Implementation
    protected static String nGetEffectId(long h) {
        return fx(h) == null ? null : fx(h).id;
    }

    @Implementation
    protected static long nGetNativeEffect(long m, String trackId, String effectId, int type) {
        Effect e = EngineModel.byId(effectId, Effect.class);
        // Gives 0 unless the effect id, the type and the track id all match.
        return e != null && e.type == type && e.track.id.equals(trackId) ? e.handle : 0;
    }

    @Implementation
    protected static int nEffectType(long h) {
        return fx(h) == null ? -1 : fx(h).type;
    }

    @Implementation
    protected static double nStartTime(long h) { return get(h, "start", 0.0); }

    @Implementation
    protected static void nSetStartTime(long h, double v) { set(h, "start", v); }

    @Implementation
    protected static double nDuration(long h) { return get(h, "duration", 0.0); }

    @Implementation
    protected static void nSetDuration(long h, double v) { set(h, "duration", v); }

    @Implementation
    protected static float nSpeed(long h) { return get(h, "speed", 1f); }

    @Implementation
    protected static void nSetSpeed(long h, float v) { set(h, "speed", v); }

    @Implementation
    protected static double nDurationOfOneCycle(long h) { return get(h, "one_cycle", 0.0); }

    @Implementation
    protected static void nSetDurationOfOneCycle(long h, double v) { set(h, "one_cycle", v); }

    @Implementation
    protected static int nFollowType(long h) { return get(h, "follow", 0); }

    @Implementation
    protected static void nSetFollowType(long h, int v) { set(h, "follow", v); }

    @Implementation
    protected static int nExtendType(long h) { return get(h, "extend", 0); }

    @Implementation
    protected static void nSetExtendType(long h, int v) { set(h, "extend", v); }

    @Implementation
    protected static float nFilterGetAlpha(long h) { return get(h, "alpha", 1f); }

    @Implementation
    protected static void nFilterSetAlpha(long h, float v) { set(h, "alpha", v); }

    @Implementation
    protected static SXResource nAnimationResource(long h) { return resource(h); }

    @Implementation
    protected static SXResource nFilterResource(long h) { return resource(h); }

    @Implementation
    protected static SXResource nVideoEffectResource(long h) { return resource(h); }

    @Implementation
    protected static SXResource nTrackAnimationResource(long h) { return resource(h); }

    @Implementation
    protected static SXResource nTextAnimationResource(long h) { return resource(h); }

    @Implementation
    protected static boolean nSetAnimationResource(long h, long r) { return setResource(h, r); }

    @Implementation
    protected static boolean nSetFilterResource(long h, long r) { return setResource(h, r); }

    @Implementation
    protected static boolean nSetVideoEffectResource(long h, long r) { return setResource(h, r); }

    @Implementation
    protected static boolean nSetTrackAnimationResource(long h, long r) { return setResource(h, r); }

    @Implementation
    protected static boolean nSetTextAnimationResource(long h, long r) { return setResource(h, r); }
}
