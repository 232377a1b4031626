package com.pelreno.stubs.engine;

import com.quaveren.common.editable.SXCatchEditable;
import com.quaveren.stub.EngineModel;
import com.quaveren.sxvideoengine.SXTemplate;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

// Part of the engine stand-in (native library SXVideoSDK, not rebuilt): Robolectric shadow of the
// native methods of SXCatchEditable. The handle is an SXTemplate's: layer lookups give the
// 4-corner outline of each editable asset shown at the current frame, in template coordinates.
@Implements(value = SXCatchEditable.class, isInAndroidSdk = false)
public class ShadowSXCatchEditable {
    private static List<SXCatchEditable.SXCatchLayerProperty> layers(long h, float[] point) {
        SXTemplate t = EngineModel.get(h, SXTemplate.class);
        try {
            return t == null ? new ArrayList<>() : t.layers(point);
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    @Implementation
    protected static List<SXCatchEditable.SXCatchLayerProperty> nGetCurrentLayerProperty(long h) {
        return layers(h, null);
    }

    @Implementation
    protected static List<SXCatchEditable.SXCatchLayerProperty> nGetAVLayerAtPoint(long h, float x, float y) {
        return layers(h, new float[]{x, y});
    }

    @Implementation
    protected static SXCatchEditable.SXCatchLayerProperty nGetLayerProperty(long h, String key) {
        for (SXCatchEditable.SXCatchLayerProperty p : layers(h, null)) if (key.equals(p.key)) return p;
        return null;
    }

    @Implementation
    protected static void nSetLayerEnabled(long h, String key, boolean enabled) {
        SXTemplate t = EngineModel.get(h, SXTemplate.class);
        if (t != null) t.setLayerEnabled(key, enabled);
    }

    @Implementation
    protected static boolean nSetStreamDefaultValue(long h, String key, Object value) {
        SXTemplate t = EngineModel.get(h, SXTemplate.class);
        if (t == null || !(value instanceof float[])) return false;
        t.setStreamDefaultValue(key, (float[]) value);
        return true;
    }
}
