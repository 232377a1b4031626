/*
 * Plain public-field model of an album response: errno and errormsg give the status, and album
 * entries come either in data.list or in data.res.list next to a total count.
 */
package com.pelreno.app.homepage.data;

import java.util.List;

public class AlbumData {

    public int errno;
    public String errormsg;
    public Data data;

    public static class Data{
        public ResData res;
        public List<ListData> list;
    }
    /**
     * Paged form that pairs a total count with the same ListData entries used by Data.list.
     */
    public static class ResData{
        public int total;
        public List<ListData> list;
    }
    public static class ListData{
        public String id;
        public String title;
        public String cover;
        public String intro;
        public int template_num;
        public int type;
        public int is_delete;
        public int is_collect;
        public int is_default;
        public List<Tree> tree;
    }
    public static class Tree{
        public String template_cover_image;
    }

}
