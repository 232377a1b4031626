/*
 * Voice catalogue grouped into titled categories, where each voice has a title, sample URL, sex
 * code and key.
 */
package com.pelreno.app.aicut.data;

import java.util.List;

public class VoiceData {
    public List<Category> category_list;

    public static class Category {
        public String title;
        public List<Voice> voice_list;
    }

    public static class Voice {
        public String title;
        public String url;
        public int sex;
        public String key;
    }
}
