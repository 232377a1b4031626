package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

// Plain stand-in for Alipay's PayTask (com.alipay.sdk:alipaysdk-android; the real payV2 starts
// Alipay's pay activity and waits on it, so off-device it never returns). Every order is answered
// unpaid (resultStatus 6001).
public class PayTask {
    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "支付未完成");
        return result;
    }
}
