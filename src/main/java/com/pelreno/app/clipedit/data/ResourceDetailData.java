/*
 * Reply model for asset detail lookups plus a request helper. getResourceDetail posts an id and
 * the app token to the detail endpoint and parses the reply with the shared Gson instance. Data
 * offers a single asset and a list of assets. ResourceInfo.downloadResource reads data.list from
 * the batch-detail reply.
 */
package com.pelreno.app.clipedit.data;

import com.pelreno.app.App;
import com.pelreno.app.standardtemplate.model.newdraft.VEAsset;
import com.pelreno.app.utils.OkHttpPool;

import java.util.List;

import org.json.JSONObject;

public class ResourceDetailData {
    public int errno;
    public String errormsg;
    public Data data;

    public ResourceDetailData() {
    }

    public static ResourceDetailData fromJson(String json) {
        return OkHttpPool.GSON_INSTANCE.fromJson(json, ResourceDetailData.class);
    }

    public static class Data {
        public int expect;
        public int unauthorized;
        public int total;
        /**
         * Holds one asset; it stays null when the reply fills only list.
         */
        public VEAsset asset;
        public List<VEAsset> list;

        public Data() {
        }
    }

    /**
     * JSON and network failures propagate as exceptions. errno is left for the caller to check.
     */
    public static ResourceDetailData getResourceDetail(String resourceId) throws Exception {
        JSONObject postData = new JSONObject();
        postData.put("id", resourceId);
        postData.put("token", App.getInstance().getToken());
        String ret = OkHttpPool.request(postData.toString(),
                OkHttpPool.getHeader("/veasset/asset/detail", postData));
        return ResourceDetailData.fromJson(ret);
    }
}
