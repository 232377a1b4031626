package com.pelreno.app.standardtemplate.model.newdraft;

/**
 * Gson fills this from each entry of TemplateDraft's assets list, so field names must match the
 * JSON keys exactly.
 */
public class AssetDraft {

    /**
     * type 0 原始资源，1 title stroke图片文字, 2音乐, 3 滤镜 ,4 滤镜 much功能
     * attr
     * fill 堆叠背景效果 默认 0xBCBCBC或1 为黑色模糊 2 白色，再加模糊效果
     * stroke 边框背景 默认0xff1c1c 或2 为白色 3 无边框
     * volume 音量
     */
    public int type;
    public String main_file; //原始资源路径
    public Attr attr;
}
