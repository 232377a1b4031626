package com.quaveren.sxvideoengine;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Part of the engine stand-in (SXVideoSDK Java layer, not served by any registry): reads a template config:
// every asset with a "ui" object is replaceable, shown over ui "time" [start, end] in seconds or
// else over the whole template ("duration" in frames, as the app's ui.duration).
public class SXConfigUtils {
    private final JSONObject config;

    public SXConfigUtils(String config) {
        this.config = parse(config);
    }

    static JSONObject parse(String config) {
        try {
            return new JSONObject(config);
        } catch (JSONException | NullPointerException e) {
            return new JSONObject();
        }
    }

    /** Template length in seconds: config "duration" (frames) over "fps", else the latest asset end. */
    static double duration(JSONObject config) {
        double fps = config.optDouble("fps", 0);
        double d = fps > 0 ? config.optDouble("duration", 0) / fps : 0;
        JSONArray assets = config.optJSONArray("assets");
        for (int i = 0; d <= 0 && assets != null && i < assets.length(); i++) {
            JSONObject ui = assets.optJSONObject(i).optJSONObject("ui");
            JSONArray time = ui == null ? null : ui.optJSONArray("time");
            if (time != null) d = Math.max(d, time.optDouble(1, 0));
        }
        return d;
    }

    static SXTimeRange range(JSONObject asset, double duration) {
        JSONArray time = asset.optJSONObject("ui") == null ? null : asset.optJSONObject("ui").optJSONArray("time");
        return time == null ? new SXTimeRange(0, duration) : new SXTimeRange(time.optDouble(0, 0), time.optDouble(1, duration));
    }

    public List<SXTemplateAssetTimeRange> getReplaceableAssetTimeRange() {
        List<SXTemplateAssetTimeRange> list = new ArrayList<>();
        JSONArray assets = config.optJSONArray("assets");
        double duration = duration(config);
        for (int i = 0; assets != null && i < assets.length(); i++) {
            JSONObject asset = assets.optJSONObject(i);
            if (asset != null && asset.has("ui")) {
                list.add(new SXTemplateAssetTimeRange(asset.toString(), Collections.singletonList(range(asset, duration))));
            }
        }
        return list;
    }
}
