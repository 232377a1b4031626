package com.quaveren.sxvideoengine;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;

import com.quaveren.common.editable.SXCatchEditable;
import com.quaveren.common.util.SizeF;
import com.quaveren.stub.EngineModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// Part of the engine stand-in (SXVideoSDK Java layer, not served by any registry): a template loaded from its
// folder and config text: size [w, h], fps, duration (frames) and assets, each drawn over its ui "rect"
// [x, y, w, h] (else at 0,0 with its "size"). Nothing is rendered; its layers and timing are real.
public class SXTemplate {
    public enum ConfigType {
        kJsonString
    }

    public enum TemplateUsage {
        kForPreview, kForRender
    }

    public enum SXResolutionRatio {
        Ratio50
    }

    final String folder;
    final JSONObject config;
    private final long handle = EngineModel.put(this);
    final Map<String, Object> settings = new ConcurrentHashMap<>();
    private final Map<String, Boolean> enabled = new ConcurrentHashMap<>();
    volatile int currentFrame;
    private boolean committed;

    public SXTemplate(String folder, String config, ConfigType type, TemplateUsage usage) {
        this.folder = folder;
        settings.put("usage", usage);
        this.config = SXConfigUtils.parse(config);
    }

    public void setReplaceableJson(String json) {
        settings.put("replaceable_json", json);
    }

    public void setResolutionRatio(SXResolutionRatio ratio) {
        settings.put("ratio", ratio);
    }

    public void setDrawTextCacheDir(String dir) {
        settings.put("text_cache_dir", dir);
    }

    public void enableSourcePrepare() {
        settings.put("source_prepare", true);
    }

    public void setStreamDefaultValue(String key, float[] value) {
        settings.put("stream:" + key, value);
    }

    public void addWatermark(String path, Point position, PointF scale, int start, int end) {
        settings.put("watermark", path);
    }

    public void commit() {
        committed = true;
    }

    boolean isCommitted() {
        return committed;
    }

    public int frameRate() {
        return (int) Math.round(config.optDouble("fps", 0));
    }

    public int realDuration() {
        return (int) Math.round(SXConfigUtils.duration(config) * config.optDouble("fps", 0));
    }

    public SXCatchEditable getCatchEditable() {
        return new SXCatchEditable(handle);
    }

    public void setLayerEnabled(String key, boolean enable) {
        enabled.put(key, enable);
    }

    /** Outline of every asset with a ui shown at the current frame; only those under (x, y) when a point is given. */
    public List<SXCatchEditable.SXCatchLayerProperty> layers(float[] point) throws JSONException {
        List<SXCatchEditable.SXCatchLayerProperty> list = new ArrayList<>();
        JSONArray assets = config.optJSONArray("assets");
        double duration = SXConfigUtils.duration(config);
        double fps = config.optDouble("fps", 0);
        double now = fps > 0 ? currentFrame / fps : 0;
        for (int i = 0; assets != null && i < assets.length(); i++) {
            JSONObject asset = assets.getJSONObject(i);
            JSONObject ui = asset.optJSONObject("ui");
            SXTimeRange range = SXConfigUtils.range(asset, duration);
            if (ui == null || now < range.getStart() || now > range.getEnd()) continue;
            JSONArray size = asset.optJSONArray("size");
            JSONArray rect = ui.optJSONArray("rect");
            float x = rect != null && rect.length() >= 4 ? (float) rect.getDouble(0) : 0;
            float y = rect != null && rect.length() >= 4 ? (float) rect.getDouble(1) : 0;
            float w = (float) (rect != null && rect.length() >= 4 ? rect.getDouble(2) : size == null ? 0 : size.getDouble(0));
            float h = (float) (rect != null && rect.length() >= 4 ? rect.getDouble(3) : size == null ? 0 : size.getDouble(1));
            if (point != null && (point[0] < x || point[0] > x + w || point[1] < y || point[1] > y + h)) continue;
            SXCatchEditable.SXCatchLayerProperty p = new SXCatchEditable.SXCatchLayerProperty();
            p.key = asset.optString("name");
            p.type = ui.optInt("type") == 2 ? SXCatchEditable.SOURCE_TYPE_TEXT : SXCatchEditable.SOURCE_TYPE_AV_FILE;
            p.assetPath = folder + "/assets/" + p.key;
            p.assetJson = asset.toString();
            p.enabled = enabled.getOrDefault(p.key, true);
            p.alpha = p.enabled ? 1f : 0f;
            p.alphas = Arrays.asList(p.alpha);
            p.size = new SizeF(w, h);
            p.transform = new Matrix();
            p.transform.setTranslate(x, y);
            p.layerPath = Arrays.asList(p.key);
            p.multiVertexes = Arrays.asList(Arrays.asList(new com.quaveren.common.util.PointF(x, y),
                    new com.quaveren.common.util.PointF(x + w, y), new com.quaveren.common.util.PointF(x + w, y + h),
                    new com.quaveren.common.util.PointF(x, y + h)));
            list.add(p);
        }
        return list;
    }

    /** What a render of this template is made of, as plain JSON. */
    String describe(String audio) {
        JSONObject o = new JSONObject();
        try {
            o.put("folder", folder).put("size", config.optJSONArray("size")).put("fps", frameRate())
                    .put("frames", realDuration()).put("audio", audio);
            for (Map.Entry<String, Object> e : settings.entrySet()) o.put(e.getKey(), JSONObject.wrap(e.getValue()));
        } catch (JSONException ignored) {
        }
        return o.toString();
    }

    List<String> inputs() {
        return EngineModel.pathsIn((String) settings.get("replaceable_json"));
    }
}
