package com.pelreno.app.standardtemplate.model;

import com.pelreno.app.utils.OkHttpPool;

/**
 * <p>
 * assetId : 标准模板id
 * fill : 替换参数
 * apiMattingPath : 抠图路径
 * font : 使用的字体
 * fontFamily : 字体family名
 * mMute : 是否静音
 * ifVideo : 是否为视频
 * main_file : 模板json路径
 * strokeColor : 描边颜色
 * strokeWidth : 描边宽度
 * ifUseApiMatting : 是否云端抠图
 * size : 文字大小
 **/


public class RecoverJson {
    /**
     * Field names double as the JSON keys for toJson and fromJson, so renaming one breaks reading
     * previously saved JSON.
     */
    public float clip_start;
    public String defaultFamily;
    public String defaultFont;
    public String defaultFontURL;
    public String assetId;
    public String fill;
    public String asyncPath;
    public String apiMattingPath;
    public String font;
    public String fontFamily;
    public boolean ifReplace;
    public boolean mMute;
    public boolean ifVideo;
    public String main_file;
    public String strokeColor;
    public boolean ifUseApiMatting;
    public boolean ifFit;
    public float size;
    public float strokeWidth;
    public String text;
    public String enable;
    public float[] mMatrix;
    public boolean ifMatting;

    public String toJson() {
        return OkHttpPool.GSON_INSTANCE.toJson(this);
    }

    /**
     * Keys missing from the JSON leave their fields at Java defaults (false, 0, null).
     */
    public static RecoverJson fromJson(String json) {
        return OkHttpPool.GSON_INSTANCE.fromJson(json, RecoverJson.class);
    }

}
