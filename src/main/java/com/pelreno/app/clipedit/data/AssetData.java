/*
 * Builds the two asset-list requests and parses their replies into errno, errormsg and data. Each
 * request method fills a JSON body with the app token and a page size of 10000. It posts the body
 * through OkHttpPool with a header built from the endpoint path and that same body. The reply is
 * parsed with the shared Gson instance. Data has both a list and an asset_list field, and Gson
 * leaves whichever the reply omits as null. Neither request method checks errno, so callers must.
 */
package com.pelreno.app.clipedit.data;

import android.text.TextUtils;

import com.pelreno.app.App;
import com.pelreno.app.utils.OkHttpPool;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetData {
    public int errno;
    public String errormsg;
    public Data data;

    public AssetData() {
    }

    public static AssetData fromJson(String json) {
        return OkHttpPool.GSON_INSTANCE.fromJson(json, AssetData.class);
    }

    public static class Data {
        /**
         * Either list field may be null when the reply does not carry it.
         */
        public List<AssetDetail> list;
        public List<AssetDetail> asset_list;

        public Data() {
        }
    }

    public static class AssetDetail {
        public String asset_id;
        public String id;
        public String cover_url;
        public String url;

        public AssetDetail() {
        }
    }

    /**
     * Asks the recommend endpoint for assets related to id. asset_type is sent as a one-element
     * array. number and a page_size of 10000 bound the reply. JSON, network and parse failures
     * propagate as exceptions.
     */
    public static AssetData requestRecommendAssetList(String id, int asset_type, int number) throws Exception {
        JSONObject postData = new JSONObject();
        postData.put("number", number);
        postData.put("token", App.getInstance().getToken());
        postData.put("page_size", 10000);
        JSONArray assetArr = new JSONArray();
        assetArr.put(asset_type);
        postData.put("asset_type", assetArr);
        postData.put("id", id);
        // getHeader receives the same postData object that is serialized as the body.
        String ret = OkHttpPool.request(postData.toString(),
                OkHttpPool.getHeader("/veasset/asset/recommand-by-asset", postData));
        return AssetData.fromJson(ret);
    }

    /**
     * Fetches page 1 of the asset list with page_size 10000 and asset_cate fixed at 2.
     */
    public static AssetData requestAssetList(int asset_type, String asset_group, String keyword) throws Exception {
        JSONObject postData = new JSONObject();
        // A null or empty keyword adds no "keyword" key at all, rather than sending an empty
        // string.
        if (!TextUtils.isEmpty(keyword)) {
            postData.put("keyword", keyword);
        }
        postData.put("token", App.getInstance().getToken());
        postData.put("page_size", 10000);
        JSONArray assetArr = new JSONArray();
        assetArr.put(asset_type);
        postData.put("asset_type", assetArr);
        // Likewise, asset_group is sent only when non-empty.
        if (!TextUtils.isEmpty(asset_group)) {
            postData.put("asset_group", asset_group);
        }
        postData.put("asset_cate", 2);
        postData.put("page_no", 1);
        String ret = OkHttpPool.request(postData.toString(),
                OkHttpPool.getHeader("/veasset/asset/list", postData));
        return AssetData.fromJson(ret);
    }
}
