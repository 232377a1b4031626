/*
 * Models a version-check response that fromJson fills through the shared Gson instance held by
 * OkHttpPool; data carries the upgrade details plus an Activity with a valid flag, an icon and a
 * target URL.
 */
package com.pelreno.app.homepage.data;

import com.pelreno.app.utils.OkHttpPool;

public class CheckVersionData {
    public int errno;
    public String errormsg;
    public VersionData data;

    /**
     * Gson maps keys to fields by name, so unknown keys are skipped and missing keys leave fields
     * at their defaults.
     */
    public static CheckVersionData fromJson(String json){
        return OkHttpPool.GSON_INSTANCE.fromJson(json, CheckVersionData.class);
    }

    public static class VersionData{
        public int upgrade_status;
        public int upgrade_type;
        public String latest_version;
        public String wxid;
        public String qrcode_url;
        public String apk_url;
        public String upgrade_point;
        public Activity activities;
    }
    public static class Activity{
        public boolean valid;
        public String icon;
        public String target_url;
    }
}
