/*
 * Fetches share details from the server and holds the parsed reply. Both static methods build a
 * JSON body with the current user's token, pass it to OkHttpPool.request with a header built from
 * the endpoint path and the same parameters, and parse the returned text into this class. The data
 * field then gives a URL, title, intro and image list.
 */
package com.pelreno.app.homepage.data;

import com.pelreno.app.App;
import com.pelreno.app.utils.OkHttpPool;

import java.util.List;

import org.json.JSONObject;

public class CollectionShareData {
    public int errno;
    public String errormsg;
    public Data data;


    /**
     * Runs synchronously and returns the parsed reply; exceptions from building the JSON or from
     * the request reach the caller.
     */
    public static CollectionShareData getCollectionData(String collectionId) throws Exception {
        JSONObject jsonParam = new JSONObject();
        jsonParam.put("token", App.getInstance().getToken());
        jsonParam.put("collection_id",collectionId);
        String ret = OkHttpPool.request(jsonParam.toString(), OkHttpPool.getHeader("/app/index/get_collection_share_url", jsonParam));
        return OkHttpPool.GSON_INSTANCE.fromJson(ret,CollectionShareData.class);
    }

    /**
     * Same request shape with only the token, sent to a different endpoint.
     */
    public static CollectionShareData getActivityURL() throws Exception {
        JSONObject jsonParam = new JSONObject();
        jsonParam.put("token", App.getInstance().getToken());
        String ret = OkHttpPool.request(jsonParam.toString(), OkHttpPool.getHeader("/app/index/recharge_back", jsonParam));
        return OkHttpPool.GSON_INSTANCE.fromJson(ret,CollectionShareData.class);
    }

    public static class Data{
        public String url;
        public String title;
        public String intro;
        public List<String> image;
    }
}
