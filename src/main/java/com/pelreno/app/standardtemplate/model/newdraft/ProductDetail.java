/*
 * Gson-mapped response for a product detail request: the top level carries errno, errormsg and a
 * data object that holds the product record and its asset list. Both fromJson helpers and toJson
 * use the shared OkHttpPool Gson instance. Field names must match the JSON keys exactly, so
 * renaming a field breaks the mapping. Keys missing from the JSON leave fields at their Java
 * defaults.
 */
package com.pelreno.app.standardtemplate.model.newdraft;

import com.pelreno.app.utils.OkHttpPool;

import java.util.List;

public class ProductDetail {

    public static ProductDetail fromJson(String json) {
        return OkHttpPool.GSON_INSTANCE.fromJson(json, ProductDetail.class);
    }

    public int errno;
    public ProductDetailData data;
    public String errormsg;


    public static class ProductDetailData {

        public static ProductDetailData fromJson(String json){
            return OkHttpPool.GSON_INSTANCE.fromJson(json, ProductDetailData.class);
        }
        public String toJson() {
            return OkHttpPool.GSON_INSTANCE.toJson(this);
        }

        public Product product;
        public List<VEAsset> asset_list;
    }

    public static class Product{
        public String id;
        public String template_id;
        public String art_name; //模板名称
        public long update_time; //最近更新时间
        public int is_draft; //是否有草稿，当为2的时候 draft才有值
        public String draft; //草稿数据
        public String cover_image; //模板封面
        public String product_id; //皮图id
        public List<Package_Logs> package_logs; //云端渲染记录
    }

    public static class Package_Logs{
        public String result_video_url;
    }
}
