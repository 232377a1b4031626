/*
 * Holds share settings for FriendCircle, CopyLink, WeiXinFriend and QQ, each with a type, a status
 * flag and data giving a title, description, image URL and link.
 */
package com.pelreno.app.homepage.data;

public class JSShareTextBean {
    public ShareTextBean FriendCircle;
    public ShareTextBean CopyLink;
    public ShareTextBean WeiXinFriend;
    public ShareTextBean QQ;


    public static class ShareTextBean {

        public String type;
        public boolean status;
        public Data data;

    }

    public static class Data {

        public String title;
        public String desc;
        public String img_url;
        public String url;

    }
}
