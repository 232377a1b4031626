/*
 * Java facade over a native editable-composition object identified by the long handle given to the
 * constructor; each public method that reaches native code passes that handle first. Arguments are
 * checked in Java before any native call: an empty or null key yields an empty list or map, null,
 * false or no call, so native code only sees non-empty keys. Some list and map results are
 * allocated here and filled by native code, others are returned straight from native. The class
 * also defines the source-type constants and two plain data holders returned by native layer
 * queries.
 */
package com.quaveren.common.editable;

import android.graphics.Matrix;
import android.text.TextUtils;

import com.quaveren.common.util.PointF;
import com.quaveren.common.util.RectF;
import com.quaveren.common.util.SizeF;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SXCatchEditable {
    /**
     * Values for SXCatchLayerProperty.type, which carries the SXLayerSourceType marker.
     */
    public static final int SOURCE_TYPE_UNKNOWN = 0;
    public static final int SOURCE_TYPE_AV_FILE = 1;
    public static final int SOURCE_TYPE_GL_TEXTURE = 2;
    public static final int SOURCE_TYPE_RENDER_COMP = 3;
    public static final int SOURCE_TYPE_SOLID_COLOR = 4;
    public static final int SOURCE_TYPE_CUSTOM_VIDEO_PROVIDER = 5;
    public static final int SOURCE_TYPE_TEXT = 6;
    public static final int SOURCE_TYPE_SHAPE = 7;

    /**
     * Source retention keeps this marker only at compile time; it lists no allowed values itself.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SXLayerSourceType {}

    /**
     * Plain holder with public fields and no logic; instances come back from the native layer
     * queries below.
     */
    public static class SXCatchLayerProperty {
        @SXLayerSourceType
        public int type;
        public String key;
        public String assetPath;
        public int color;
        public Matrix transform;
        public SizeF size;
        public boolean enabled;
        public List<List<PointF>> multiVertexes;
        public List<String> layerPath;
        public float alpha;
        public List<Float> alphas;
        public String assetJson;
    }

    /**
     * Holder for a matrix as a float array together with a composition size, returned by
     * getLayerMatrices.
     */
    public static class SXCatchLayerMatrix {
        public float[] matrix;
        public SizeF compSize;
    }

    /**
     * Set only in the constructor and passed as the first argument of every native call.
     */
    private long nManager;

    public SXCatchEditable(long nObject) {
        nManager = nObject;
    }

    /**
     * A fresh list is created on each call and filled in place by native code.
     */
    public List<SXEditable> getEditableProperties() {
        List<SXEditable> ret = new ArrayList<>();
        nGetEditableProperties(nManager, ret);
        return ret;
    }

    public List<SXReplaceableStream> getReplaceStreams() {
        List<SXReplaceableStream> ret = new ArrayList<>();
        nGetReplaceStreams(nManager, ret);
        return ret;
    }

    public List<String> getStreamsOfLayer(String key) {
        List<String> ret = new ArrayList<>();
        // Empty or null keys return an empty list without calling native code.
        if (TextUtils.isEmpty(key)) {
            return ret;
        }
        nGetStreamsOfLayer(nManager, key, ret);
        return ret;
    }

    /**
     * Returns null for an empty key; otherwise whatever the native lookup returns.
     */
    public SXStreamData<?> getStreamData(String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        return nGetStreamData(nManager, key);
    }

    /**
     * Both a non-empty key and a non-null value are required; otherwise false is returned and
     * native code is not called.
     */
    public boolean setStreamDefaultValue(String key, Object value) {
        boolean ret = false;
        if (!TextUtils.isEmpty(key) && value != null) {
            ret = nSetStreamDefaultValue(nManager, key, value);
        }
        return ret;
    }

    public boolean setKeyframeDifference(String key, Object value) {
        boolean ret = false;
        if (!TextUtils.isEmpty(key) && value != null) {
            ret = nSetKeyframeDifference(nManager, key, value);
        }
        return ret;
    }

    public boolean addKeyframe(String key, long time, Object value, SXInterpolatorType type) {
        if (!TextUtils.isEmpty(key) && value != null) {
            // A null interpolator defaults to LINEAR; native code receives the enum ordinal, so
            // reordering SXInterpolatorType constants changes the integer it sees.
            if (type == null) {
                type = SXInterpolatorType.LINEAR;
            }
            return nAddKeyFrame(nManager, key, time, value, type.ordinal());
        }
        return false;
    }

    /**
     * Overload that sends two control points as four separate floats; any null argument returns
     * false.
     */
    public boolean addKeyframe(String key, long time, Object value, PointF start, PointF end) {
        if (!TextUtils.isEmpty(key) && value != null && start != null && end != null) {
            return nAddKeyFrame1(nManager, key, time, value, start.x, start.y, end.x, end.y);
        }
        return false;
    }

    public boolean setKeyframe(String key, long time, Object value) {
        if (!TextUtils.isEmpty(key) && value != null) {
            return nSetKeyframe(nManager, key, time, value);
        }
        return false;
    }

    /**
     * The map is filled by native code; an empty key returns it empty.
     */
    public Map<String, ?> getKeyframeInterpolateRatio(String key, long time) {
        final Map<String, Object> ret = new HashMap<>();
        if (TextUtils.isEmpty(key)) {
            return ret;
        }
        nGetKeyframeInterpolateRatio(nManager, key, time, ret);
        return ret;
    }

    public boolean removeKeyframe(String key, long time) {
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        return nRemoveKeyframe(nManager, key, time);
    }

    public void clearKeyframes(String key) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        nClearKeyframes(nManager, key);
    }

    /**
     * No argument checks; the native result is returned unchanged.
     */
    public Map<String, List<String>> getStreamPathAtPoint(float x, float y) {
        return nSearchStreamPath(nManager, x, y);
    }

    public List<SXCatchLayerProperty> getAVLayersPropertyAtPoint(float x, float y) {
        return nGetAVLayerAtPoint(nManager, x, y);
    }


    public List<SXCatchLayerProperty> getCurrentAVLayersProperty() {
        return nGetCurrentLayerProperty(nManager);
    }

    public SXCatchLayerProperty getLayerProperty(String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        return nGetLayerProperty(nManager, key);
    }

    public void setLayerEnabled(String layerKey, boolean enabled) {
        if (!TextUtils.isEmpty(layerKey)) {
            nSetLayerEnabled(nManager, layerKey, enabled);
        }
    }

    /**
     * An empty key returns a new empty list instead of calling native code.
     */
    public List<String> getLayerEditableStream(String key) {
        if (TextUtils.isEmpty(key)) {
            return new ArrayList<>();
        }
        return nGetLayerEditableStream(nManager, key);
    }

    public List<SXCatchLayerMatrix> getLayerMatrices(String key, String timeKey, RectF rect) {
        if (TextUtils.isEmpty(key)) {
            return new ArrayList<>();
        }
        // A null timeKey becomes an empty string so native code always gets a non-null string;
        // rect is passed as given.
        String realKey = "";
        if (timeKey != null) {
            realKey = timeKey;
        }
        return nGetLayerMatrices(nManager, key, realKey, rect);
    }

    /**
     * Static natives take the handle explicitly; the raw List and Map parameters are the
     * containers filled in place by native code.
     */
    private static native void nGetEditableProperties(long nCatchEditable, List result);

    private static native void nGetReplaceStreams(long nCatchEditable, List result);

    private static native void nGetStreamsOfLayer(long nCatchEditable, String key, List result);

    private static native SXStreamData<?> nGetStreamData(long nCatchEditable, String key);

    private static native boolean nSetStreamDefaultValue(long nCatchEditable, String key, Object value);

    private static native boolean nSetKeyframeDifference(long nCatchEditable, String key, Object value);

    private static native boolean nAddKeyFrame(long nCatchEditable, String key, long time, Object value, int type);

    private static native boolean nAddKeyFrame1(long nCatchEditable, String key, long time, Object value, float startX, float startY, float endX, float endY);

    private static native boolean nSetKeyframe(long nCatchEditable, String key, long time, Object value);

    private static native void nGetKeyframeInterpolateRatio(long nCatchEditable, String key, long time, Map result);

    private static native boolean nRemoveKeyframe(long nCatchEditable, String key, long time);

    private static native void nClearKeyframes(long nCatchEditable, String key);

    private static native Map<String, List<String>> nSearchStreamPath(long nCatchEditable, float x, float y);

    private static native List<SXCatchLayerProperty> nGetAVLayerAtPoint(long nCatchEditable, float x, float y);

    private static native List<SXCatchLayerProperty> nGetCurrentLayerProperty(long nCatchEditable);

    private static native SXCatchLayerProperty nGetLayerProperty(long nCatchEditable, String key);

    private static native void nSetLayerEnabled(long nCatchEditable, String key, boolean enabled);

    private static native List<String> nGetLayerEditableStream(long nCatchEditable, String key);

    private static native List<SXCatchLayerMatrix> nGetLayerMatrices(long nCatchEditable, String key, String timeKey, RectF rect);

}
