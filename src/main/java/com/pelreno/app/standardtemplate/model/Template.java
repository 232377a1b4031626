/*
 * Models a template reply that Gson parses from JSON: an error code and message wrapping one
 * template's detail. The detail can pick a download URL out of its resolution list, and fromJson
 * builds the whole nested tree in one call.
 */
package com.pelreno.app.standardtemplate.model;

import com.pelreno.app.utils.OkHttpPool;

import java.util.List;

public class Template {

    public int errno;
    public String errormsg;
    public TemplateData data;

    public static class TemplateData {
        public TemplateDetail template;
    }

    public static class TemplateDetail {

        public String id;
        public int image_num;
        public int text_num;
        public String is_allow;
        public String size;
        public String template_demo_video;
        public int duration_sec;
        public int is_app_cloud_render;
        public String template_cover_image;
        public String encryption_url;
        public String music_url;
        public String config_url;
        public String template_name;
        public int template_species;
        public int template_type;
        public String prompt_text;
        public List<Resolution> resolutions;
        public int is_collect;
        public int is_show;


        /**
         * 获取分辨率为50的加密下载地址
         */
        public String getResolutionUrl() {
            // Returns the first entry whose resolution_rate is exactly 50, passed through
            // OkHttpPool.urlChange; a null or empty list, or no entry at 50, yields null.
            if (resolutions != null && resolutions.size() > 0) {
                for (Resolution resolution : resolutions) {
                    if (resolution.resolution_rate == 50) {
                        return OkHttpPool.urlChange(resolution.encrypt_url);
                    }
                }
            }
            return null;
        }

        public static class Resolution {

            public String encrypt_url;
            public int resolution_rate;
            public String template_url;
        }
    }

    /**
     * Parsing goes through the shared OkHttpPool.GSON_INSTANCE; keys absent from the text leave
     * fields at their defaults (0, false, null).
     */
    public static Template fromJson(String text) {
        return OkHttpPool.GSON_INSTANCE.fromJson(text, Template.class);
    }
}
