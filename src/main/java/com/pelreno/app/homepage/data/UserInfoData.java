/*
 * Models the user info response: data.info holds profile fields, the invite code, VIP alias, flag
 * and expiry date, phone number and download counts.
 */
package com.pelreno.app.homepage.data;

/**
 *  /user/info/get获取用户信息  返回Data
 * */
public class UserInfoData {
    public int errno;
    public String errormsg;
    public Data data;

    /**
     * Non-static inner class, so creating one by hand needs an enclosing UserInfoData instance.
     */
    public class Data{
        public UserInfo info;
    }

    public class UserInfo{
        public String id;
        public String avatar;
        public String username;
        public String unionid;
        public int plan;
        public String invite_code;
        public String vip_alias;
        /**
         * 是否VIP 0否 1是
         * */
        public int is_vip;
        public String vip_expire_date;
        public String tel_phone;
        /**
         * Kept as text, while the other two download counts are ints.
         */
        public String normal_download_num;
        public int master_download_num;
        public int pay_download_num;
    }
}
