/*
 * Models a VIP response: an error code and message, plus a Data payload that holds a list of VIP
 * plan entries and a list of auth text groups. Plan entries nest a Text block with a BenefitText,
 * and both BenefitText and AuthText carry Content items with title, text, icon and an is_has flag.
 */
package com.pelreno.app.homepage.data;

import com.pelreno.app.utils.OkHttpPool;

import java.util.List;

public class VipInfo {
    public int          errno;
    public String       errormsg;
    public Data         data;

    public class Data{
        public List<VipList> vip_list;
        public List<AuthText> auth_text;
    }

    public class AuthText {
        public int species;
        public String title;
        public List<Content> content;
    }

    public class VipList{
        public int id;
        public int species;
        public String name;
        public String money;
        public String remark_text;
        public Text text;
        public int available;
    }

    public class Text{
        public int is_recommend;
        public String calculate_price_text;
        public String red_text;
        public String month_price;
        public String month_price_text;
        public BenefitText benefit_text;
    }

    public class BenefitText{
        public String title;
        public List<Content> content;
    }

    public class Content{
        public String title;
        public String content;
        public String icon;
        public boolean is_has ;
    }

    /**
     * Builds the whole object tree in one call with OkHttpPool's shared Gson instance, mapping
     * JSON keys onto the snake_case field names as they stand.
     */
    public static VipInfo fromJson(String jsonStr) {
        return OkHttpPool.GSON_INSTANCE.fromJson(jsonStr, VipInfo.class);
    }
}
