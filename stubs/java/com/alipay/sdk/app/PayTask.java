package com.alipay.sdk.app;

import android.app.Activity;

import androidx.annotation.VisibleForTesting;

import java.util.HashMap;
import java.util.Map;

// Plain stand-in for Alipay's PayTask (com.alipay.sdk:alipaysdk-android; the real payV2 starts
// Alipay's pay activity and waits on it, so off-device it never returns). Every order is answered
// unpaid (resultStatus 6001) unless a test has called answerPaidForTest(true).
public class PayTask {
    private static volatile boolean sPaidForTest;
    private final Activity mActivity;

    public PayTask(Activity activity) {
        mActivity = activity;
    }

    @VisibleForTesting
    public static void answerPaidForTest(boolean paid) {
        sPaidForTest = paid;
    }

    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        boolean paid = sPaidForTest;
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", paid ? "9000" : "6001");
        result.put("result", paid ? orderInfo : "");
        result.put("memo", paid ? "" : "支付未完成");
        return result;
    }
}
