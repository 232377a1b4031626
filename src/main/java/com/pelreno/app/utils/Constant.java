package com.pelreno.app.utils;

import com.pelreno.app.App;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.tauth.Tencent;

public class Constant {

    // Created in MainActivity once the privacy policy is accepted
    public static IWXAPI WX_API;

    // Placeholder background colours while template covers load, cycled by row
    public static final int[] TEMPLATE_BACK_GROUND_COLORS = {0xFFE8E4F3, 0xFFF3E6E4, 0xFFE4EEF3, 0xFFE7F3E4};

    private static Tencent tencent;

    public static Tencent getTencent() {
        if (tencent == null) {
            tencent = Tencent.createInstance("QQ_APP_ID_PLACEHOLDER", App.getInstance());
        }
        return tencent;
    }
}
