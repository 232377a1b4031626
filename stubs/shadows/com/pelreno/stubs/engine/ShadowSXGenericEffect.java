/*
 * Attributes are stored under an attr: prefix in the effect's props, so a reset clears only them.
 */
package com.pelreno.stubs.engine;

import com.quaveren.stub.EngineModel;
import com.quaveren.stub.EngineModel.Effect;
import com.quaveren.sxedit.SXGenericEffect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

// Part of the engine stand-in (native library SXVideoSDK, not rebuilt): Robolectric shadow of the
// native methods of SXGenericEffect over EngineModel: attributes are kept as set.
@Implements(value = SXGenericEffect.class, isInAndroidSdk = false)
public class ShadowSXGenericEffect {
    private static boolean put(long h, String key, Object value) {
        Effect e = EngineModel.get(h, Effect.class);
        if (e == null) return false;
        e.set("attr:" + key, value);
        return true;
    }

    private static <T> T read(long h, String key, Class<T> type) {
        Effect e = EngineModel.get(h, Effect.class);
        Object v = e == null ? null : e.props.get("attr:" + key);
        return type.isInstance(v) ? type.cast(v) : null;
    }

    @Implementation
    protected boolean nSetAttribute(long h, String key, int value) { return put(h, key, value); }

    @Implementation
    protected boolean nSetAttribute(long h, String key, float value) { return put(h, key, value); }

    @Implementation
    protected boolean nSetAttributeColor(long h, String key, float r, float g, float b) {
        // The colour is packed as opaque ARGB; for example r=1, g=0.5, b=0 gives 0xFFFF8000.
        return put(h, key, 0xFF000000 | Math.round(r * 255) << 16 | Math.round(g * 255) << 8 | Math.round(b * 255));
    }

    @Implementation
    protected Integer nGetAttributeColor(long h, String key) { return read(h, key, Integer.class); }

    @Implementation
    protected Integer nGetAttributeInteger(long h, String key) { return read(h, key, Integer.class); }

    @Implementation
    protected Float nGetAttributeFloat(long h, String key) { return read(h, key, Float.class); }

    @Implementation
    protected void nResetAttributes(long h) {
        Effect e = EngineModel.get(h, Effect.class);
        if (e != null) e.props.keySet().removeIf(k -> k.startsWith("attr:"));
    }

    @Implementation
    protected int nGetGenericEffectType(long h) {
        Effect e = EngineModel.get(h, Effect.class);
        return e == null ? -1 : e.get("generic_type", -1);
    }
}
