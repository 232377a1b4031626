package com.bytedance.sdk.open.douyin.api;

import android.app.Activity;
import android.content.Intent;

import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.aweme.share.Share;
import com.bytedance.sdk.open.douyin.DouYinOpenConfig;

// Plain stand-in for the Douyin open SDK's API (com.bytedance.sdk.open, not served by any
// registry): the Douyin app is never installed here, so nothing can be shared or handed back.
public class DouYinOpenApi {
    private final Activity mActivity;
    private final DouYinOpenConfig mConfig;

    public DouYinOpenApi(Activity activity, DouYinOpenConfig config) {
        mActivity = activity;
        mConfig = config;
    }

    /** Douyin never sends a result here, so there is nothing to hand to the handler. */
    public boolean handleIntent(Intent intent, IApiEventHandler handler) {
        return false;
    }

    public boolean isAppSupportShareToPublish() {
        return false;
    }

    public boolean share(Share.Request request) {
        return false;
    }
}
