package com.pelreno.app.standardtemplate.model.newdraft;

//attr的数据结构
public class Attr {
    //通用字段
    /**
     * tansermt 矩阵大小
     * fill  图片堆叠背景效果  默认 0xBCBCBC或1 为黑色模糊 2 白色，再加模糊效果
     * stroke 文字阴影 默认0xff1c1c 或2 为白色 3 无边框
     */
    public float[] transform;
    /**
     * fill and stroke stay strings, so codes such as 0xBCBCBC or 1 reach callers as text, not
     * numbers.
     */
    public String fill;
    public String stroke;


    //视频
    public int adapt_type;  //为填充类型
    public boolean adapt; //是否使用占位背景
    public float clip_start; //视频截取范围
    public float clip_end;

    //title
    public String font_file;
    public String font_family;
    public String text;
    public int stroke_width;
    public float size;

    /**
     * Keys absent from the JSON leave Gson defaults here: 0, false or null.
     */
    public float volume;
    public String cut_origin;
    public String draft_origin;
    public int origin_width;
    public int origin_height;
}
