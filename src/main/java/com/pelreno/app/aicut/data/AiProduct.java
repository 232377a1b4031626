/*
 * Request body describing one product for AI video generation: the product name and description,
 * nested assets (texts, audio, media, selling points), output settings in Main and a voice style,
 * turned into JSON with the shared Gson instance.
 */
package com.pelreno.app.aicut.data;

import com.pelreno.app.utils.OkHttpPool;

import java.util.List;

public class AiProduct {
    /**
     * Starts as "MusicBeat", so every serialized product carries this type unless a caller assigns
     * another value.
     */
    public String type = "MusicBeat";
    public Assets assets;  // 直接嵌套
    public String product_desc;
    public Main main;  // 直接嵌套
    public String product_name;  // 商品名
    public int video_labels;
    public String voice_style;

    /**
     * Serializes the whole object graph, nested Assets and Main included, so the lists inside
     * Assets become JSON arrays.
     */
    public String toJson() {
        return OkHttpPool.GSON_INSTANCE.toJson(this);
    }

    public static class Text {
        public String content;
        public int cut_type;
        public String retain;
    }

    public static class Main {
        public int duration;
        public int num;
        public int width_height_ratio;
    }

    public static class Audio {
        public String name;
        public String path;
    }

    public static class Assets {
        public List<Text> text;  // 直接为列表
        public List<Audio> audio;  // 直接为列表
        public List<Media> media;  // 直接为列表
        public List<String> selling_points;  // 直接为列表
    }

    public static class Media {
        public int asset_source;
        public String path;
    }
}
