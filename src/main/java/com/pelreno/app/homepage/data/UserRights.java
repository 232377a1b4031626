/*
 * Loads the user's membership rights and quotas. getRights posts the token to the rights endpoint,
 * parses the reply through fromJson with the shared Gson instance, and stores the result on the
 * App instance before returning it, so later reads through App see the latest fetch. getVipName
 * turns the membership grade into a display name.
 */
package com.pelreno.app.homepage.data;

import com.pelreno.app.App;
import com.pelreno.app.utils.OkHttpPool;

import org.json.JSONObject;

public class UserRights {
    public int errno;
    public String errormsg;
    public Data data;

    public static UserRights fromJson(String json) {
        return OkHttpPool.GSON_INSTANCE.fromJson(json, UserRights.class);
    }

    public static class Data {
        public String uid;
        public String unionid;
        public long membership_start_time;
        public long membership_end_time;
        public int status;
        public int max_upload_file;//日上传文件数
        public int max_render_count;//日渲染成品数量
        public float storage_size;//总空间  GB
        public int point_size;//总点数
        public int matting_size;//日抠图数量
        public int membership_id;
        public int id;
        public float storage_used;//已用空间  GB
        public int point_used;//已用点数
        public int matting_used;//已抠图数量
        public int storage_user_increment_id;//空间增值包id
        public int point_user_increment_id;//点数增值包id
        public int matting_user_increment_id;//抠图增值包id
        /**
         * Membership tier details; getVipName reads vip_grade and name from here.
         */
        public Membership user_membership;//会员信息
        public int max_vf_duration;//最大制作时长(视觉特效 渲染时长
        public int max_copy_cut_duration;//最大制作时长(原画剪辑 渲染时长
        public int max_split_duration;//最大制作时长(拆分剪辑 渲染时长
        public int max_erase_duration;//最大制作时长(消除瑕疵 渲染时长
    }

    public static class Membership {
        public int vip_grade;
        public int expire_type;
        public String name;
        public int expire_cycle;
    }

    /**
     * Runs synchronously; the parsed object is stored on App even when errno reports an error, and
     * request exceptions reach the caller before anything is stored.
     */
    public static UserRights getRights() throws Exception {
        JSONObject jsonParam = new JSONObject();
        jsonParam.put("token", App.getInstance().getToken());
        String ret = OkHttpPool.request(jsonParam.toString(), OkHttpPool.getHeader("/user/info/get-rights", jsonParam));
        UserRights userRights = UserRights.fromJson(ret);
        // Replaces the rights held by App, so the latest fetch wins.
        App.getInstance().setUserRights(userRights);
        return userRights;
    }

    public String getVipName() {
        // Grade 0 gives the fixed non-member label, and any other grade returns the membership
        // name. data and user_membership must be non-null or this throws.
        if (data.user_membership.vip_grade == 0) {
            return "非会员";
        }
        return data.user_membership.name;
    }

}
