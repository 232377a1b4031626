/*
 * Response model for a list of groups, each with an id, a name, a picture, a linked collection id,
 * and plain and blurred background images.
 */
package com.pelreno.app.homepage.data;

import java.util.List;

public class ChooseGroupData {
    public int errno;
    public String errormsg;
    public List<GroupData> data;

    public static class GroupData{
        public int id;
        public String name;
        public String pic;
        public int collection_id;
        public String bg_pic;//背景图片
        public String app_blur_bg;//app模糊背景图
    }
}
