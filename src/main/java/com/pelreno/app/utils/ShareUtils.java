/*
 * Wraps the app's outgoing social calls: WeChat login and webpage sharing through Constant.WX_API,
 * QQ sharing through Constant.getTencent(), Douyin video sharing, and copying to the clipboard.
 * Callers fill a ShareBean and pass it to the WeChat or QQ method. When the SDK rejects a WeChat
 * or Douyin send, a centered toast is shown through ToastUtil and no exception is thrown. The two
 * WeChat share methods also store a non-empty transaction id on App through setWxTransaction
 * before they send.
 */
package com.pelreno.app.utils;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.bytedance.sdk.open.aweme.base.MediaContent;
import com.bytedance.sdk.open.aweme.base.ShareParam;
import com.bytedance.sdk.open.aweme.base.TitleObject;
import com.bytedance.sdk.open.aweme.base.VideoObject;
import com.bytedance.sdk.open.aweme.share.Share;
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;
import com.pelreno.app.App;
import com.pelreno.app.R;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.tauth.IUiListener;

import java.util.ArrayList;
import java.util.Arrays;

public class ShareUtils {

    /**
     * Asks WeChat for an auth code with the user-info scope. The boolean from sendReq is returned,
     * so VerifyUtils.wechat closes its auth page only when WeChat accepted the request. A false
     * result also shows the install-WeChat toast.
     */
    public static boolean wechatLogin() {
        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "login";
        boolean success = Constant.WX_API.sendReq(req);
        if (!success) {
            ToastUtil.showShortToastCenter("请先安装微信");
        }
        return success;
    }

    public static void shareWechatTimeLine(ShareBean shareBean) {
        final WXWebpageObject webpage = new WXWebpageObject();
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction is copied to the request and stored on App only when it is non-empty. A
        // null or empty value leaves req.transaction unset and leaves App untouched.
        if(!TextUtils.isEmpty(shareBean.transaction)) {
            req.transaction = shareBean.transaction;
            App.getInstance().setWxTransaction(shareBean.transaction);
        }
        // This is the timeline scene. Unlike shareWechat, no description is set on the message
        // here, only the title, the link and the thumbnail.
        req.scene = SendMessageToWX.Req.WXSceneTimeline;
        webpage.webpageUrl = shareBean.url;
        final WXMediaMessage message = new WXMediaMessage(webpage);
        message.title = shareBean.title;
        message.setThumbImage(shareBean.cover);
        req.message = message;
        boolean success = Constant.WX_API.sendReq(req);
        if(!success) {
            ToastUtil.showShortToastCenter("请先安装微信");
        }
    }

    public static void shareWechat(ShareBean shareBean) {
        final WXWebpageObject webpage = new WXWebpageObject();
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        if(!TextUtils.isEmpty(shareBean.transaction)) {
            req.transaction = shareBean.transaction;
            App.getInstance().setWxTransaction(shareBean.transaction);
        }
        // This is the chat (session) scene. It builds the same message as shareWechatTimeLine,
        // plus the description.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        webpage.webpageUrl = shareBean.url;
        final WXMediaMessage message = new WXMediaMessage(webpage);
        message.title = shareBean.title;
        message.description = shareBean.description;
        message.setThumbImage(shareBean.cover);
        req.message = message;
        boolean success = Constant.WX_API.sendReq(req);
        if(!success) {
            ToastUtil.showShortToastCenter("请先安装微信");
        }
    }

    /**
     * Builds the QQ share Bundle from the bean. The Bitmap cover is not used on this path; only
     * coverURL is used, after passing through withThumbnailSuffix.
     */
    public static void shareQQ(ShareBean shareBean, final Activity activity, IUiListener listener) {
        final Bundle params = new Bundle();
        params.putString("targetUrl", shareBean.url);
        params.putString("title", shareBean.title);
        params.putString("summary", shareBean.description);
        params.putString("appName", App.getInstance().getString(R.string.app_name));
        // QQ takes the cover as a URL rather than the Bitmap, rewritten by withThumbnailSuffix().
        params.putString("imageUrl", withThumbnailSuffix(shareBean.coverURL));
        // The SDK call is posted to the activity's UI thread, so this method can be called from a
        // worker thread. The listener receives the QQ result.
        activity.runOnUiThread(() -> Constant.getTencent().shareToQQ(activity, params, listener));
    }

    /**
     * Swaps the last '!' segment for '!200'. For example, "a.jpg!640" becomes "a.jpg!200" and
     * "a.jpg" becomes "a.jpg!200". Because lastIndexOf is used, "a!b!c" becomes "a!b!200".
     */
    private static String withThumbnailSuffix(String coverURL) {
        int index = coverURL.lastIndexOf("!");
        if (index != -1) {
            coverURL = coverURL.substring(0, index);
        }
        return coverURL + "!200";
    }

    /**
     * @param filePath 视频文件路径
     * @param activity 上下文
     * @return 是否成功调起抖音分享
     */
    public static boolean shareToDouyin(String filePath, Activity activity) {
        // Shares exactly one local video file, with a fixed hashtag and a fixed title. It returns
        // the SDK's share result and shows a toast when that result is false.
        DouYinOpenApi douyinOpenApi = DouYinOpenApiFactory.create(activity);
        Share.Request request = new Share.Request();

        ArrayList<String> videoPaths = new ArrayList<>();
        videoPaths.add(filePath);

        request.mHashTagList = new ArrayList<>(Arrays.asList("模力视频"));  //话题
        request.shareParam = new ShareParam();
        request.shareParam.titleObject = new TitleObject();
        request.shareParam.titleObject.title = "用模力视频App可做同款视频";
        VideoObject videoObject = new VideoObject();
        videoObject.mVideoPaths = videoPaths;
        /*
         * 分享视频 被分享的视频封装MediaContent对象
         */
        MediaContent mc = new MediaContent();
        mc.mMediaObject = videoObject;
        request.mMediaContent = mc;

        // 支持时直接进入发布页
        boolean canShare = douyinOpenApi.isAppSupportShareToPublish();
        // shareToPublish is set only when the installed app reports that it supports it. Otherwise
        // the request keeps its default.
        if (canShare)
            request.shareToPublish = true;
        boolean result = douyinOpenApi.share(request);
        if (!result) {
            ToastUtil.showShortToastCenter("没有安装抖音！");
        }
        return result;
    }

    /**
     * Copies data as plain text, then always shows the caller's result string as the toast,
     * whatever was copied.
     */
    public static void copyToClipboard(Context context, String data, String result) {
        //1. 获取剪切板管理器
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        //2. 设置内容到 剪切板
        cm.setText(data);
        ToastUtil.showShortToastCenter(result);
    }

    /**
     * Plain holder passed to the share methods. cover feeds the WeChat thumbnails and coverURL
     * feeds QQ. transaction may be empty and is read only by the WeChat methods.
     */
    public static class ShareBean {
        public Bitmap cover;
        public String coverURL;
        public String url;
        public String title;
        public String description;
        public String transaction;

        public ShareBean(String url, String title, String description, Bitmap bitmap, String coverURL, String transaction) {
            this.url = url;
            this.title = title;
            this.description = description;
            this.cover = bitmap;
            this.coverURL = coverURL;
            this.transaction = transaction;
        }
    }
}
