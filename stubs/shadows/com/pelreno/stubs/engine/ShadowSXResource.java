/*
 * Validity is fixed when a resource is created. A texture resource has no path, has type 0 and is
 * always valid.
 */
package com.pelreno.stubs.engine;

import com.quaveren.stub.EngineModel;
import com.quaveren.stub.EngineModel.Resource;
import com.quaveren.sxedit.SXResource;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

// Part of the engine stand-in (native library SXVideoSDK, not rebuilt): Robolectric shadow of the
// native methods of SXResource over EngineModel. A file resource is valid when its file or folder
// exists; it reports the type it was made with.
@Implements(value = SXResource.class, isInAndroidSdk = false)
public class ShadowSXResource {
    private static Resource res(long h) {
        return EngineModel.get(h, Resource.class);
    }

    @Implementation
    protected static long nCreate(String path, int type) {
        return new Resource(path, type, path != null && new File(path).exists()).handle;
    }

    @Implementation
    protected static long nCreateWithTexture(int tid, int width, int height, boolean isOes) {
        Resource r = new Resource(null, 0, true);
        r.set("size", new int[]{width, height});
        return r.handle;
    }

    @Implementation
    protected static void nDelete(long h) {
        EngineModel.remove(h);
    }

    @Implementation
    protected static boolean nIsValid(long h) {
        return res(h) != null && res(h).valid;
    }

    @Implementation
    protected static String nResourcePath(long h) {
        return res(h) == null ? null : res(h).path;
    }

    @Implementation
    protected static int nResourceType(long h) {
        return res(h) == null ? 0 : res(h).type;
    }

    @Implementation
    protected static int[] nSize(long h) {
        return res(h) == null ? null : res(h).get("size", null);
    }

    @Implementation
    protected static void nSetApplyResourceSettings(long h, boolean apply) {
        if (res(h) != null) res(h).set("apply_settings", apply);
    }

    @Implementation
    protected static boolean nIsApplyResourceSettings(long h) {
        return res(h) != null && res(h).get("apply_settings", false);
    }

    @Implementation
    protected static void nSetInterpolatorEnable(long h, boolean enable) {
        if (res(h) != null) res(h).set("interpolator", enable);
    }

    @Implementation
    protected static boolean nIsInterpolatorEnable(long h) {
        return res(h) != null && res(h).get("interpolator", false);
    }

    private static Map<String, String> fields(long h) {
        Resource r = res(h);
        // An unknown handle gets a fresh map that is not stored, so field writes made through it
        // are lost.
        if (r == null) return new HashMap<>();
        Map<String, String> f = r.get("fields", null);
        if (f == null) r.set("fields", f = new HashMap<>());
        return f;
    }

    @Implementation
    protected static void nSetField(long h, String key, String value) {
        fields(h).put(key, value);
    }

    @Implementation
    protected static String nGetField(long h, String key) {
        return fields(h).get(key);
    }

    @Implementation
    protected static void nRemoveField(long h, String key) {
        fields(h).remove(key);
    }

    @Implementation
    protected static void nClearFields(long h) {
        fields(h).clear();
    }

    @Implementation
    protected static void nGetFields(long h, HashMap<String, String> dst) {
        dst.putAll(fields(h));
    }
}
