/*
 * Models the template detail reply and fetches it from two endpoints. Each fetch builds a JSON
 * body holding an id and the app token, sends it through OkHttpPool.request with a header built
 * from the endpoint path and the same body, then parses the reply with Gson into the nested Data
 * tree. A non-zero errno is shown as a short centered toast and turned into a null return, so
 * callers must handle null as well as thrown exceptions.
 */
package com.pelreno.app.standardtemplate.model;

import com.pelreno.app.App;
import com.pelreno.app.utils.OkHttpPool;
import com.pelreno.app.utils.ToastUtil;

import java.util.List;

import org.json.JSONObject;

public class TemplateDetail {
    public int errno;
    public String errormsg;
    public Data data;

    /**
     * Reply payload: the market listing of the template, its asset record, and the list of assets
     * it uses; any of them stays null when the reply omits its key.
     */
    public static class Data {
        public Market_template market_template;
        public Template_asset template_asset;
        public List<Asset_list> asset_list;
    }

    /**
     * Field names match the JSON keys, since Gson fills only matching fields; is_allow is a
     * boolean here, while the field of the same name in Template.TemplateDetail is a String.
     */
    public static class Market_template {
        public String uuid;
        public String id;
        public int template_type;
        public String template_style;
        public String template_industry;
        public String template_trade;
        public String template_name;
        public String template_cover_image;
        public String template_demo_video;
        public String template_demo_video_slice;
        public String template_version;
        public String price;
        public String size;
        public int width_height_ratio;
        public String image_width;
        public String image_height;
        public String score;
        public boolean is_allow;
        public String encryption_url;
        public int is_app_cloud_render;
        public int template_origin;
        public int buy_count;
        public int initial_download_count;
        public int initial_collection_count;
        public int use_number;
        public int asset_style;
        public String asset_id;
        public String ae_product_file;
        public String sdk_version;
        public String ve_core_allow_version;
        public String android_allow_version;
        public String ae_version;
        public String music_url;
        public String uid;
        public int status;
        public int template_species;
        public int recommendations;
        public String sha1;
        public int image_num;
        public int text_num;
        public int music_id;
        public int is_index;
        public int is_show;
        public int is_delete;
        public int is_audit;
        public String create_time;
        public long update_time;
        public int text_animate;
        public int download_count;
        public int collection_count;
        public int make_count;
        public int browse_count;
        public String hot;
        public int is_hot;
        public String fps;
        public int duration_fps;
        public int duration_sec;
        public int leap_template_id;
        public String config_bean;
    }

    public static class Template_asset {
        public String id;
        public String uid;
        public String name;
        public String parent_id;
        public int group_id;
        public String preview_video;
        public int attr;
        public int asset_type;
        public long size;
        public String image_width;
        public String image_height;
        public int fps;
        public String template_demo_video;
        public String template_demo_video_slice;
        public int asset_style;
        public String asset_id;
        public String asset_list;
        public int asset_version;
        public int dir_id;
        public long duration;
        public int width;
        public int height;
        public int rotate;
        public int sample_rate;
        public int channels;
        public int render_type;
        public int content_status;
    }

    /**
     * One asset entry of the reply; times such as start_time, end_time, create_time and
     * update_time are kept as the raw numbers the reply sends.
     */
    public static class Asset_list {
        public String id;
        public String uid;
        public String name;
        public int group_id;
        public String parent_id;
        public int asset_type;
        public int dir_id;
        public int asset_style;
        public String asset_id;
        public long size;
        public String url;
        public String preview_video;
        public int fps;
        public String asset_list;
        public int asset_version;
        public long duration;
        public String video_format;
        public String media_type;
        public double bitrate;
        public int sort;
        public int channels;
        public int sample_rate;
        public int width;
        public int height;
        public int render_type;
        public int rotate;
        public int background_type;
        public int animation_type;
        public int width_height_ratio;
        public int start_time;
        public int end_time;
        public int image_num;
        public int text_num;
        public int attr;
        public long create_time;
        public long update_time;
        public int delete_at;
        public int content_status;
    }

    /**
     * Parses with the shared OkHttpPool.GSON_INSTANCE and does no errno check; the fetch methods
     * below add that.
     */
    public static TemplateDetail fromJson(String text) {
        return OkHttpPool.GSON_INSTANCE.fromJson(text, TemplateDetail.class);
    }


    /**
     * Looks up a template by its template id at /app/asset/template-detail; network or JSON errors
     * propagate as exceptions, while a server error returns null after a toast.
     */
    public static TemplateDetail getTemplateDetail(String templateId) throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("template_id",templateId);
        // The token comes from the App singleton, so App must already be set up when this runs.
        jsonObject.put("token", App.getInstance().getToken());
        // The header is built from the same jsonObject as the body, so all keys are added before
        // this line.
        String response = OkHttpPool.request(jsonObject.toString(), OkHttpPool.getHeader("/app/asset/template-detail", jsonObject));
        TemplateDetail mDetail = TemplateDetail.fromJson(response);
        // For example errno 0 returns the parsed detail, while errno 1 shows errormsg in a toast
        // and yields null.
        if (mDetail.errno != 0) {
            ToastUtil.showShortToastCenter(mDetail.errormsg);
            mDetail = null;
        }
        return mDetail;
    }


    /**
     * Same flow as getTemplateDetail, but keyed by an asset id sent as "id" to
     * /veasset/template-asset/detail; callers get null on a non-zero errno.
     */
    public static TemplateDetail getTemplateDetailByAssetId(String assetId) throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id",assetId);
        jsonObject.put("token", App.getInstance().getToken());
        String response = OkHttpPool.request(jsonObject.toString(), OkHttpPool.getHeader("/veasset/template-asset/detail", jsonObject));
        TemplateDetail mDetail = TemplateDetail.fromJson(response);
        if (mDetail.errno != 0) {
            ToastUtil.showShortToastCenter(mDetail.errormsg);
            mDetail = null;
        }
        return mDetail;
    }

}
