/*
 * An activity that Douyin's open SDK starts with its response intent. onCreate creates the API
 * object and passes the launching intent to the SDK, which then calls onReq, onResp or
 * onErrorIntent on this same instance. onResp always closes the screen, while a bad intent only
 * shows a long toast and leaves the activity open.
 */
package com.pelreno.app.douyinapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.aweme.common.model.BaseReq;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;
import com.bytedance.sdk.open.aweme.share.Share;
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;

/**
 * 用于接收来自抖音的响应消息的Activity
 */
public class DouYinEntryActivity extends Activity implements IApiEventHandler{
    /**
     * Created in onCreate from this activity, before handleIntent needs it.
     */
    DouYinOpenApi douYinOpenApi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        douYinOpenApi = DouYinOpenApiFactory.create(this);

        // 将启动本页面的Intent交给SDK解析，结果回调到onReq/onResp/onErrorIntent
        douYinOpenApi.handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        if (baseResp.getType() == 4) {
            Share.Response response = (Share.Response) baseResp;
        }
        // The share is over either way, so this empty screen goes and Douyin's caller shows again.
        finish();
    }

    @Override
    public void onErrorIntent(Intent intent) {
        //错误回调函数
        Toast.makeText(this, "Intent出错", Toast.LENGTH_LONG).show();
    }
}
