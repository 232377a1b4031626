/*
 * Holds a point-cost answer (remaining points, cost, a step rule and text lines) and fetches it
 * for two kinds of paid task. Each static query builds a JSON body with the session token, gets
 * request headers from OkHttpPool.getHeader for its endpoint path, waits for the reply string, and
 * lets Gson parse it into a BaseModel wrapping this class.
 */
package com.pelreno.app.removesubtitle.data;

import com.google.gson.reflect.TypeToken;
import com.pelreno.app.App;
import com.pelreno.app.aicut.data.BaseModel;
import com.pelreno.app.utils.OkHttpPool;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoFetcherNeedPointData {


    public int remaining_point;
    public int cost_number;
    public Step step;
    public List<String> text;
    public int duration;

    /**
     * Asks for the cost of a task of taskType on asset fileId; it declares Exception, so request
     * and parse failures reach the caller.
     */
    public static BaseModel<VideoFetcherNeedPointData> getFetcherPayCount(String fileId, String taskType) throws Exception {
        JSONObject json = new JSONObject();
        json.put("token", App.getInstance().getToken());
        json.put("task_type", taskType);
        json.put("user_asset_id", fileId);

        Map<String, String> header = OkHttpPool.getHeader("/workbench/asset/get-video-fetcher-need-point", json);

        String response = OkHttpPool.request(json.toString(), header);
        // The anonymous TypeToken subclass keeps the generic argument, so Gson fills BaseModel's
        // payload as this class and not as a raw map.
        return OkHttpPool.GSON_INSTANCE.fromJson(response, new TypeToken<BaseModel<VideoFetcherNeedPointData>>() {
        }.getType());

    }

    /**
     * Same flow for a fission task: the body adds the fission type, the optional-settings array,
     * the count and a fixed origin of "0", and goes to a different endpoint.
     */
    public static BaseModel<VideoFetcherNeedPointData> getFissionPayCount(String fileId,String fissionType,JSONArray fissionOptional,int fissionNumber) throws Exception {
        JSONObject json = new JSONObject();
        json.put("token", App.getInstance().getToken());
        json.put("fission_type", fissionType);
        json.put("fission_optional", fissionOptional);
        json.put("user_asset_id", fileId);
        json.put("fission_number", fissionNumber);
        json.put("origin", "0");

        Map<String, String> header = OkHttpPool.getHeader("/veasset/video-fission/get-task-need-point", json);

        String response = OkHttpPool.request(json.toString(), header);
        return OkHttpPool.GSON_INSTANCE.fromJson(response, new TypeToken<BaseModel<VideoFetcherNeedPointData>>() {
        }.getType());

    }

    public static class Step {
        public int step_min;
        public int number;
    }
}
