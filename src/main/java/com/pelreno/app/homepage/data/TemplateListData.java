/*
 * Models a paged template list response. data gives the total, the current page, a collection flag
 * and the template entries. Each entry carries cover and demo video links, counts, flags, pixel
 * dimensions, and an optional uploader with an avatar and username.
 */
package com.pelreno.app.homepage.data;

import java.util.List;

public class TemplateListData  {

    public int errno;
    public String errormsg;
    public Data data;


    public static class Data {
        public int total;
        public int is_collect;
        public int current_page;
        public CollectionInfo collection_info;//专辑信息，仅在专辑列表返回
        public List<TemplateList> list;
    }

    /**
     * Album details with a numeric id, an intro, the owner's uid, avatar and username, a title,
     * and a cover held in two fields, _cover and cover.
     */
    public static class CollectionInfo{

        public int id;
        public String intro;
        public String uid;
        public String _cover;
        public String cover;
        public String title;
        public String avatar;
        public String username;
    }

    public static class TemplateList {
        public String id;
        public String template_name;
        public String template_cover_image;
        public String template_demo_video;
        /**
         * Size arrives as a string, unlike the numeric counts below.
         */
        public String size;
        public String template_demo_video_slice;
        public int image_num;//换图数量
        public int is_show;
        public int is_delete;//0正常展示 1管理员删除
        public int is_collect;//是否收藏
        public int template_type;//0 创建者 1 共享者
        public int duration_sec;//模版时间长度
        public int image_width;
        public int image_height;
        public int text_num;
        public int download_num;
        public int template_species;//模板种类 1用户模板
        /**
         * Uploader details; this stays null when the reply omits the user object.
         */
        public User user;
    }
    public static class User{
        public String avatar;
        public String username;
    }
}
