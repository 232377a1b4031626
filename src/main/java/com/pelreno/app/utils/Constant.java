package com.pelreno.app.utils;

import com.pelreno.app.App;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.tauth.Tencent;

public class Constant {

    //在 MainActivity 同意隐私协议后创建
    public static IWXAPI WX_API;

    //模板封面加载前的占位底色，按行循环
    public static final int[] TEMPLATE_BACK_GROUND_COLORS = {0xFFE8E4F3, 0xFFF3E6E4, 0xFFE4EEF3, 0xFFE7F3E4};

    private static Tencent tencent;

    public static Tencent getTencent() {
        if (tencent == null) {
            tencent = Tencent.createInstance("QQ_APP_ID_PLACEHOLDER", App.getInstance());
        }
        return tencent;
    }
}
