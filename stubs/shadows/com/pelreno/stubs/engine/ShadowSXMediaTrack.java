/*
 * Track values go through EngineModel.setProp and EngineModel.prop, keyed by model, o and track
 * id.
 */
package com.pelreno.stubs.engine;

import com.quaveren.stub.EngineModel;
import com.quaveren.stub.EngineModel.Resource;
import com.quaveren.stub.EngineModel.Track;
import com.quaveren.sxedit.SXMediaTrack;
import com.quaveren.sxedit.SXResource;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

// Part of the engine stand-in (native library SXVideoSDK, not rebuilt): Robolectric shadow of the
// native methods of SXMediaTrack over EngineModel: values are kept as set on the track.
@Implements(value = SXMediaTrack.class, isInAndroidSdk = false)
public class ShadowSXMediaTrack {
    private static void set(long m, int o, String id, String key, Object value) {
        EngineModel.setProp(m, o, id, key, value);
    }

    private static <T> T get(long m, int o, String id, String key, T def) {
        return EngineModel.prop(m, o, id, key, def);
    }

    @Implementation
    protected static void nSetSpeed(long m, int o, String id, double v) { set(m, o, id, "speed", v); }

    @Implementation
    protected static double nSpeed(long m, int o, String id) { return get(m, o, id, "speed", 1.0); }

    @Implementation
    protected static void nSetBlendMode(long m, int o, String id, int v) { set(m, o, id, "blend", v); }

    @Implementation
    protected static int nBlendMode(long m, int o, String id) { return get(m, o, id, "blend", 0); }

    @Implementation
    protected static boolean nIsStaticImage(long m, int o, String id) {
        Track t = EngineModel.track(m, o, id);
        // Whether a track is a static image is judged only by the file extension of its source, in
        // any letter case.
        return t != null && t.source != null && t.source.toLowerCase().matches(".*\\.(png|jpe?g|webp|bmp|gif)$");
    }

    @Implementation
    protected static void nSetCropData(long m, int o, String id, int w, int h, float[] data) {
        set(m, o, id, "crop", new Object[]{w, h, data});
    }

    @Implementation
    protected static void nSetFreezeTime(long m, int o, String id, double v) { set(m, o, id, "freeze", v); }

    /**
     * When no freeze has been set, the freeze time reads as -1.0.
     */
    @Implementation
    protected static double nFreezeTime(long m, int o, String id) { return get(m, o, id, "freeze", -1.0); }

    @Implementation
    protected static void nCancelFreeze(long m, int o, String id) { set(m, o, id, "freeze", null); }

    @Implementation
    protected static void nSetMaskShape(long m, int o, String id, long shape) { set(m, o, id, "mask", shape == 0 ? null : shape); }

    @Implementation
    protected static long nMaskShape(long m, int o, String id) { return get(m, o, id, "mask", 0L); }

    @Implementation
    protected static void nRemoveMaskShape(long m, int o, String id) { set(m, o, id, "mask", null); }

    @Implementation
    protected static void nSetInverseMaskShape(long m, int o, String id, boolean v) { set(m, o, id, "mask_inverse", v); }

    @Implementation
    protected static boolean nIsInverseMaskShape(long m, int o, String id) { return get(m, o, id, "mask_inverse", false); }

    @Implementation
    protected static void nSetMaskTransform(long m, int o, String id, float[] v) { set(m, o, id, "mask_transform", v); }

    @Implementation
    protected static float[] nMaskTransform(long m, int o, String id) { return get(m, o, id, "mask_transform", null); }

    @Implementation
    protected static SXResource nResource(long m, int o, String id) {
        Track t = EngineModel.track(m, o, id);
        return t == null || t.source == null ? null : new SXResource(new Resource(t.source, 0, new java.io.File(t.source).exists()).handle);
    }

    @Implementation
    protected static boolean nReplaceMediaResource(long m, int o, String id, long resource) {
        Track t = EngineModel.track(m, o, id);
        Resource r = EngineModel.get(resource, Resource.class);
        // A replacement is refused for an invalid resource, meaning one whose path did not exist
        // when it was created.
        if (t == null || r == null || !r.valid) return false;
        t.source = r.path;
        return true;
    }
}
