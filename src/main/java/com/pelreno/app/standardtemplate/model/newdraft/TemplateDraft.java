/*
 * Gson model for a saved template draft: the JSON's templateDraft object maps to Draft, whose
 * assets list holds AssetDraft entries, and fromJson reads it through the shared Gson instance.
 */
package com.pelreno.app.standardtemplate.model.newdraft;

import com.pelreno.app.utils.OkHttpPool;

import java.util.List;

public class TemplateDraft {

    public static TemplateDraft fromJson(String json) {
        return OkHttpPool.GSON_INSTANCE.fromJson(json, TemplateDraft.class);
    }
    public Draft templateDraft;

    public static class Draft {
        public String version;  //草稿版本
        public String music; //音乐
        public List<AssetDraft> assets; //图、视频列表
    }

}
