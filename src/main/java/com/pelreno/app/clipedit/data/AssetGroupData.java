/*
 * Gson model for an asset-group reply: errno and errormsg carry the status, and data holds the
 * group list plus a total count. fromJson uses the shared OkHttpPool Gson instance. Fields missing
 * from the reply stay null or 0.
 */
package com.pelreno.app.clipedit.data;

import com.pelreno.app.utils.OkHttpPool;

import java.util.List;

public class AssetGroupData {
    public int errno;
    public String errormsg;
    public Data data;

    public AssetGroupData() {
    }

    public static AssetGroupData fromJson(String json) {
        return OkHttpPool.GSON_INSTANCE.fromJson(json, AssetGroupData.class);
    }

    public static class Data {
        public List<GroupDetail> list;
        public int total;

        public Data() {
        }
    }

    public static class GroupDetail {
        public int type;
        public String id;
        public String name;

        public GroupDetail() {
        }
    }
}
