/*
 * Flattens template data from a list entry or a Template.TemplateDetail into one object that
 * round-trips through Gson as JSON. Both constructors map the same base fields, derive an aspect
 * ratio label from the size string and pass the demo video URL through OkHttpPool.urlChange; only
 * the detail constructor also sets the master, cloud-export and show flags.
 */
package com.pelreno.app.standardtemplate.model;

import com.pelreno.app.homepage.data.TemplateListData;
import com.pelreno.app.utils.OkHttpPool;

public class TemplateInfo {
    public String templateId;
    public int imageNum;
    public int textNum;
    public String ratio;
    public String demoVideo;
    public String templateName;
    public int duration;
    public int isCollect;
    public String coverImage;
    public int templateType;
    public boolean ifMasterTemplate;//主模板标识
    public boolean ifRenderServer;//是否开启云端导出
    public int isShow;

    public String toJson() {
        return OkHttpPool.GSON_INSTANCE.toJson(this);
    }

    public TemplateInfo() {
    }

    public static TemplateInfo fromJson(String json) {
        return OkHttpPool.GSON_INSTANCE.fromJson(json, TemplateInfo.class);
    }

    /**
     * Built from a list entry, ifMasterTemplate and ifRenderServer stay false and isShow stays 0.
     */
    public TemplateInfo(TemplateListData.TemplateList bean) {
        this.templateId = bean.id;
        this.imageNum = bean.image_num;
        this.textNum = bean.text_num;
        this.ratio = TemplateInfo.calculateRatio(bean.size);
        this.demoVideo = OkHttpPool.urlChange(bean.template_demo_video);
        this.templateName = bean.template_name;
        this.duration = bean.duration_sec;
        this.isCollect = bean.is_collect;
        this.coverImage = bean.template_cover_image;
        this.templateType = bean.template_type;
    }

    public TemplateInfo(Template.TemplateDetail bean) {
        this.templateId = bean.id;
        this.imageNum = bean.image_num;
        this.textNum = bean.text_num;
        this.ratio = TemplateInfo.calculateRatio(bean.size);
        this.demoVideo = OkHttpPool.urlChange(bean.template_demo_video);
        this.templateName = bean.template_name;
        this.duration = bean.duration_sec;
        this.isCollect = bean.is_collect;
        this.coverImage = bean.template_cover_image;
        this.ifMasterTemplate = TemplateInfo.ifMaster(bean.template_species);
        this.ifRenderServer = TemplateInfo.ifRenderServer(bean.is_app_cloud_render);
        this.isShow = bean.is_show;
        this.templateType = bean.template_type;
    }

    /**
     * Maps an exact width*height string to a label, e.g. "720*1280" gives "9:16" and "1000*750"
     * gives "4:3"; any other size gives "?:?", and a null str throws NullPointerException in the
     * string switch.
     */
    public static String calculateRatio(String str) {
        switch (str) {
            case "1080*1920":
            case "720*1280":
            case "540*960":
            case "544*960":
                return "9:16";
            case "1000*750":
                return "4:3";
            case "750*1000":
                return "3:4";
            case "1920*1080":
            case "1280*720":
            case "1600*900":
            case "1366*768":
                return "16:9";
            case "1080*1080":
            case "720*720":
            case "800*800":
                return "1:1";
        }
        return "?:?";
    }
    /**
     * Species 2 marks a master template; any other value gives false.
     */
    public static boolean ifMaster(int template_species) {
        return (template_species == 2);
    }

    /**
     * Only the value 1 enables cloud export; 0 or anything else gives false.
     */
    public static boolean ifRenderServer(int is_app_cloud_render) {
        return (is_app_cloud_render == 1);
    }
}
