/*
 * Models the list of VIP plans that fromJson fills through the shared Gson instance. Each plan has
 * an id, a name and a money string, plus display text: price strings, red_text, and two titled
 * detail blocks for benefits and verification.
 */
package com.pelreno.app.homepage.data;

import com.pelreno.app.utils.OkHttpPool;

import java.util.List;

public class VipData {
    public int errno;
    public String errormsg;
    public Data data;

    public static VipData fromJson(String json){
        return OkHttpPool.GSON_INSTANCE.fromJson(json,VipData.class);
    }


    public static class Data{
        public int total;
        public List<VipInfo> list;
    }
    public static class VipInfo{
        public int id;
        public String name;
        public String money;
        public VipText text;
    }
    /**
     * All price fields are display strings, not numbers.
     */
    public static class VipText{
        public String month_price;
        public String month_price_text;
        public String one_video_price;
        public String calculate_price_text;

        public String red_text;
        public VipTextDetail benefit_text;//会员权益
        public VipTextDetail auth_text;//企业认证
    }
    public static class VipTextDetail{
        public String title;
        public List<Content> content;
    }
    /**
     * One row of a detail block: a title and content, an is_has flag and an int icon.
     */
    public static class Content{
        public String title;
        public String content;
        public boolean is_has;
        public int icon;
    }
}
