/*
 * Template entry model and the two-level category tree it sits in: C1 holds C2 categories, each
 * with titled template lists, and C1.fromJson parses a whole BaseModel envelope around that tree.
 */
package com.pelreno.app.aicut.data;

import com.google.gson.reflect.TypeToken;
import com.pelreno.app.utils.OkHttpPool;

import java.util.List;

public class AiTemplate {
    public String category;
    public int group_id;
    public int id;
    public String text;
    public String title;

    public static class C1 {
        public List<C2> c1;

        public static BaseModel<C1> fromJson(String json) {
            // The anonymous TypeToken subclass keeps the generic type BaseModel<C1> at runtime, so
            // Gson builds data as a C1 rather than a map.
            return OkHttpPool.GSON_INSTANCE.fromJson(json, new TypeToken<BaseModel<C1>>() {
            }.getType());
        }
    }

    public static class C2 {
        public List<AiTemplate> realData;
        public List<AiTemplateList> c2;
        public String title;
    }

    public static class AiTemplateList {
        public List<AiTemplate> template_list;
        public String title;

    }
}
