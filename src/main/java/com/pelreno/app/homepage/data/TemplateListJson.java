package com.pelreno.app.homepage.data;

import com.pelreno.app.App;
import com.pelreno.app.utils.OkHttpPool;

public class TemplateListJson {
    public String token;
    public String template_style;//风格标签ID
    public String template_trade;//一级行业标签ID
    public String template_industry;//二级行业标签ID
    public String duration_sec;//视频时长 1表示15s 2表示30s
    public String width_height_ratio;//宽高比
    public String keywords;//搜索标签内容
    public String replaceable_image_num;//换图数量
    public int order ;//1 升序 是以更新时间 2 升序 需要字段number 3 下载次数
    public int page ;
    public String template_name;
    public int search_type;//搜索类型 1 综合搜索需要模版类型和标签 2 仅标签

    public int show_clip_template = 1;//是否展示照片模板 0 不展示 1展示


    /**
     * Starts at page 1 with order 3. The token is read once here, so a later token change needs a
     * new instance.
     */
    public TemplateListJson(int search_type) {
        this.token = App.getInstance().getToken();
        this.page = 1;
        this.order = 3;
        this.search_type =search_type;
    }

    public String toJson(){
        return OkHttpPool.GSON_INSTANCE.toJson(this);
    }

}
