/*
 * Gson model of one entry in a product's asset list; field names must equal the JSON keys, width
 * and height are kept as strings, and mp4_asset nests a separate url.
 */
package com.pelreno.app.standardtemplate.model.newdraft;

public class VEAsset {

    public String id;
    public String asset_id;
    public String name;
    public String cover_url;
    public String cover_url2;
    public String url;
    public MP4 mp4_asset;
    public String width;
    public String height;
    public float fps;
    public long duration;
    public int status;
    public int asset_type;
    public int asset_version;
    public int asset_style;
    public int rotate;

    public static class MP4 {
        public String url;
    }
}
