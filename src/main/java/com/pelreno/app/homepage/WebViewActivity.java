/*
 * Hosts a bridged web page whose URL is passed in, adding the signed-in user's token as a query
 * parameter, and connects the page's JavaScript handlers to native actions: opening a template
 * preview, saving an image to the camera folder, closing with a result, and routing to login or
 * payment. The share button asks the page for share data through the bridge. The parsed bean is
 * kept in a field, and the WeChat, timeline, QQ and copy actions behind the share panel all read
 * it. Login started from the join handlers comes back through onActivityResult under request code
 * 260, where the ifEnterprise flag set beforehand picks the payment variant.
 */
package com.pelreno.app.homepage;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import cn.jiguang.verifysdk.api.JVerificationInterface;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.DefaultHandler;
import com.pelreno.app.App;
import com.pelreno.app.Base.BaseActivity;
import com.pelreno.app.R;
import com.pelreno.app.homepage.data.JSShareTextBean;
import com.pelreno.app.homepage.fragment.MyFragment;
import com.pelreno.app.login.MainLoginActivity;
import com.pelreno.app.standardtemplate.TemplatePreviewActivity;
import com.pelreno.app.standardtemplate.model.Template;
import com.pelreno.app.standardtemplate.model.TemplateInfo;
import com.pelreno.app.utils.AppExecutors;
import com.pelreno.app.utils.BitmapUtil;
import com.pelreno.app.utils.Constant;
import com.pelreno.app.utils.OkHttpPool;
import com.pelreno.app.utils.PermissionUtil;
import com.pelreno.app.utils.ShareUtils;
import com.pelreno.app.utils.ToastUtil;
import com.pelreno.app.utils.VerifyUtils;
import com.pelreno.app.widget.ProgressDialog;
import com.tencent.tauth.DefaultUiListener;
import com.tencent.tauth.UiError;

import java.io.File;

import org.json.JSONObject;

public class WebViewActivity extends BaseActivity {
    /**
     * Request code that links the storage permission prompt in the saveQrCode handler to
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE = 1001;
    private BridgeWebView webview;
    private TextView tvTitle;
    /**
     * Share configuration sent back by the page. It stays null until the share button's bridge
     * call answers, and every share action reads it.
     */
    private JSShareTextBean bean;

    /**
     * Starts this screen for a result, so the caller can tell when the nowGoMake handler finishes
     * it with RESULT_OK. The url extra is read in onCreate and must be non-null, because
     * StringBuilder rejects a null string.
     */
    public static void start(Activity activity, String url, int code) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("url", url);
        activity.startActivityForResult(intent, code);
    }

    private ProgressDialog dialog;

    /**
     * Posts to the UI thread so it can be called from bridge or verification callbacks. The dialog
     * is created lazily once and reused for every show and dismiss.
     */
    public void showProgressBar(boolean show) {
        runOnUiThread(() -> {
            if (dialog == null) {
                dialog = new ProgressDialog();
            }
            if (show) {
                dialog.showDialog(WebViewActivity.this);
            } else {
                dialog.dismiss();
            }
        });
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        tvTitle = findViewById(R.id.tv_title);
        webview = findViewById(R.id.webview);
        webview.setDefaultHandler(new DefaultHandler());
        // Whenever the page reports a title, the header is refreshed from the current history
        // entry rather than from the title argument.
        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                getWebTitle();
            }
        });
        StringBuilder url = new StringBuilder(getIntent().getStringExtra("url"));
        String token = App.getInstance().getToken();
        if (!TextUtils.isEmpty(token)) {
            // The token is added with a leading question mark, so page.html with token abc loads
            // page.html?token=abc. With no token the URL is loaded unchanged.
            url.append("?token=").append(token);
        }
        webview.loadUrl(url.toString());
        //从web发起详情页跳转
        webview.registerHandler("templateDetail", (data, function) -> {
            // The payload is JSON parsed into DeepLinkActivity.MessageInfo. Only type template
            // triggers a fetch and other types are ignored. The token is read again at call time,
            // not reused from the first load.
            DeepLinkActivity.MessageInfo info = OkHttpPool.GSON_INSTANCE.fromJson(data, DeepLinkActivity.MessageInfo.class);
            if ("template".equals(info.type)) {
                getTemplateDetail(App.getInstance().getToken(), info.id);
            }
        });
        webview.registerHandler("saveQrCode", (data, function) -> {
            // The raw payload is kept in a field so that, if permission must be requested first,
            // onRequestPermissionsResult can replay the same download.
            downloadUrl = data;
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                PermissionUtil.showPermissionToast(WebViewActivity.this, getString(R.string.permission_save_qrcode), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE);
            } else {
                download(downloadUrl);
            }
        });
        // Finishing with RESULT_OK tells the activity that started this one, through start, to
        // continue.
        webview.registerHandler("nowGoMake", (data, function) -> {
            //关闭活动页面
            setResult(RESULT_OK);
            finish();
        });
        webview.registerHandler("jumpToPersonal", (data, function) -> {
            // 立即加入 - 个人版
            if (TextUtils.isEmpty(App.getInstance().getToken())) {
                // Recorded before login so that onActivityResult, once login returns OK on request
                // 260, starts payment with 0 for this personal path.
                ifEnterprise = false;
                boolean isVerifyEnable = JVerificationInterface.checkVerifyEnable(this);
                // Fallback login screen. It runs directly when one-tap verification is
                // unavailable; otherwise it is handed to VerifyUtils.loginAuth. Request code 260
                // routes its result to onActivityResult.
                Runnable logicRunnable = () -> MainLoginActivity.start(WebViewActivity.this, false, false, 260);
                if (isVerifyEnable) {
                    // 本机号码一键登录
                    showProgressBar(true);
                    // The last callback hides the progress dialog shown just above.
                    VerifyUtils.loginAuth(this, true, false, logicRunnable, () -> showProgressBar(false));
                } else {
                    // 其他方式login
                    runOnUiThread(logicRunnable);
                }
            } else {
                // 跳转至支付+认证
                PayActivity.start(WebViewActivity.this, -1, 0);
            }
        });
        // Same as jumpToPersonal, except it sets ifEnterprise to true and passes 1 to PayActivity.
        webview.registerHandler("jumpToEnterPrise", (data, function) -> {
            // 立即加入 - 企业版
            if (TextUtils.isEmpty(App.getInstance().getToken())) {
                ifEnterprise = true;
                boolean isVerifyEnable = JVerificationInterface.checkVerifyEnable(this);
                Runnable logicRunnable = () -> MainLoginActivity.start(WebViewActivity.this, false, false, 260);
                if (isVerifyEnable) {
                    // 本机号码一键登录
                    showProgressBar(true);
                    VerifyUtils.loginAuth(this, true, false, logicRunnable, () -> showProgressBar(false));
                } else {
                    // 其他方式login
                    runOnUiThread(logicRunnable);
                }
            } else {
                // 跳转至支付+认证
                PayActivity.start(WebViewActivity.this, -1, 1);
            }
        });
        // All clickable views share onClick, which dispatches by view id.
        findViewById(R.id.iv_back).setOnClickListener(this::onClick);
        findViewById(R.id.tv_share).setOnClickListener(this::onClick);
        findViewById(R.id.view_share).setOnClickListener(this::onClick);
        findViewById(R.id.tv_cancel).setOnClickListener(this::onClick);
        findViewById(R.id.tv_wechat).setOnClickListener(this::onClick);
        findViewById(R.id.tv_pyq).setOnClickListener(this::onClick);
        findViewById(R.id.tv_qq).setOnClickListener(this::onClick);
        findViewById(R.id.tv_copy).setOnClickListener(this::onClick);
    }

    /**
     * Set by the two join handlers before login and read in onActivityResult. It keeps its last
     * value between attempts.
     */
    private boolean ifEnterprise = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        switch (requestCode) {
            case 260:
                if (resultCode == RESULT_OK) {
                    // Only RESULT_OK continues to payment, using the flag chosen earlier. Any
                    // other result does nothing.
                    PayActivity.start(WebViewActivity.this, -1, ifEnterprise ? 1 : 0);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;

        }
    }

    private String downloadUrl;

    private void download(String data) {
        try {

            // The payload must be a JSON object. A missing imgAddress key gives an empty string,
            // and a parse error is caught below and only printed.
            JSONObject jsonObject = new JSONObject(data);
            String urlPath = jsonObject.optString("imgAddress", "");
            // The target is DCIM/Camera on external storage, created along with any missing
            // parents.
            File path = new File(Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DCIM + File.separator + "Camera");
            if (!path.exists()) {
                path.mkdirs();
            }
            // The timestamp keeps repeated saves from colliding. The leading slash lets the name
            // be joined directly to the directory path for the scan URI below.
            String fileName = "/模力视频活动" + System.currentTimeMillis() + ".png";

            OkHttpPool.download(urlPath, path.getPath(), fileName, new OkHttpPool.DownloadListener() {
                @Override
                public void onSuccess(File result) {
                    // A media-scan broadcast for the saved file makes it appear in the gallery.
                    // The URI is rebuilt from the same directory and name that were passed to
                    // download.
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);

                    Uri contentUri = Uri.fromFile(new File(path.getPath() + fileName));
                    mediaScanIntent.setData(contentUri);
                    sendBroadcast(mediaScanIntent);//扫描相册去显示
                    ToastUtil.showShortToastCenter("已保存到相册");
                }

                @Override
                public void onFail(Exception e) {

                }

                @Override
                public void onProgress(int value) {

                }

            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE) {
            // The download resumes only when the first requested permission is granted. A denial
            // leaves the stored downloadUrl unused.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                download(downloadUrl);
            }
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_share:
                // Asks the page for share data through the bridge. The panel opens only when the
                // WeiXinFriend entry's status is true, but the parsed bean is kept either way.
                webview.callHandler("functionInJs", "Android调用js66", data -> {
                    //已配置分享数据
                    bean = OkHttpPool.GSON_INSTANCE.fromJson(data, JSShareTextBean.class);
                    if (bean.WeiXinFriend.status) {
                        findViewById(R.id.view_share).setVisibility(View.VISIBLE);
                    }
                });
                break;
            case R.id.tv_cancel:
            // Tapping the panel background or cancel both hide the panel.
            case R.id.view_share:
                findViewById(R.id.view_share).setVisibility(View.GONE);
                break;
            case R.id.tv_wechat:
                shareWechat();
                break;
            case R.id.tv_pyq:
                shareWechatTimeline();
                break;
            case R.id.tv_qq:
                shareQQ();
                break;
            case R.id.tv_copy:
                copyUrl();
                break;
            default:
                break;
        }
    }

    private void shareWechat() {
        if (bean == null) {
            return;
        }
        // Fetching the image is network work, so building and sending the share runs on the
        // network executor. Only hiding the panel is posted back to the UI thread.
        AppExecutors.getInstance().networkIO().execute(() -> {
            Bitmap bitmap = BitmapUtil.netToLocalBitmap(bean.WeiXinFriend.data.img_url);
            // The fetched image is scaled to a width of 200 before it is used as the share
            // thumbnail.
            bitmap = BitmapUtil.scaleBitmapToWidth(bitmap, 200f);
            // The current time in milliseconds is passed as the last ShareBean argument.
            ShareUtils.shareWechat(new ShareUtils.ShareBean(
                    bean.WeiXinFriend.data.url, bean.WeiXinFriend.data.title, bean.WeiXinFriend.data.desc, bitmap, null, String.valueOf(System.currentTimeMillis())));
            runOnUiThread(() -> findViewById(R.id.view_share).setVisibility(View.GONE));
        });
    }

    /**
     * Same flow as shareWechat, but it reads the FriendCircle entry and shares to the timeline.
     */
    private void shareWechatTimeline() {
        if (bean == null) {
            return;
        }
        AppExecutors.getInstance().networkIO().execute(() -> {
            Bitmap bitmap = BitmapUtil.netToLocalBitmap(bean.FriendCircle.data.img_url);
            bitmap = BitmapUtil.scaleBitmapToWidth(bitmap, 200f);
            ShareUtils.shareWechatTimeLine(new ShareUtils.ShareBean(
                    bean.FriendCircle.data.url, bean.FriendCircle.data.title, bean.FriendCircle.data.desc, bitmap, null, String.valueOf(System.currentTimeMillis())));
            runOnUiThread(() -> findViewById(R.id.view_share).setVisibility(View.GONE));
        });
    }

    /**
     * Requires bean to be set, because it is read without a null check. The panel that calls this
     * only opens after the bridge answer has filled bean. The image goes to the SDK as a URL
     * passed through OkHttpPool.urlChange and is not downloaded here.
     */
    private void shareQQ() {
        final Bundle params = new Bundle();
        params.putString("targetUrl", bean.QQ.data.url);
        params.putString("title", bean.QQ.data.title);
        params.putString("summary", bean.QQ.data.desc);
        params.putString("appName", getString(R.string.app_name));
        params.putString("imageUrl", OkHttpPool.urlChange(bean.QQ.data.img_url));
        Constant.getTencent().shareToQQ(WebViewActivity.this, params, new DefaultUiListener() {

            @Override
            public void onComplete(Object response) {
            }

            @Override
            public void onCancel() {
                Log.e("onCancel", "onCancel");
            }

            @Override
            public void onError(UiError e) {
                if (e != null) {
                    // The SDK's error detail is shown to the user. The other callbacks only log.
                    ToastUtil.showShortToastCenter(e.errorDetail);
                }
                Log.e("onError", "onError");
            }

            @Override
            public void onWarning(int code) {
                Log.e("onWarning", "onWarning");
            }
        });
        // The panel is hidden right after handing off to the SDK, without waiting for the share
        // result.
        findViewById(R.id.view_share).setVisibility(View.GONE);

    }

    private void copyUrl() {
        // With no bean nothing is copied, but the panel is still hidden.
        if (bean != null) {
            ShareUtils.copyToClipboard(this, bean.CopyLink.data.url, "链接已复制，赶快分享好友吧");
        }
        findViewById(R.id.view_share).setVisibility(View.GONE);
    }

    private void getWebTitle() {
        // Reads the title from a copy of the back-forward list. An empty history gives a null
        // current item and leaves the header unchanged.
        WebBackForwardList webBackForwardList = webview.copyBackForwardList();
        WebHistoryItem item = webBackForwardList.getCurrentItem();
        if (item != null) {
            tvTitle.setText(item.getTitle());
        }
    }

    // 获取模板信息后跳转
    private void getTemplateDetail(String token, String id) {
        // The template fetch blocks, so it runs on the network executor. Only the navigation is
        // posted to the UI thread.
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                Template response = MyFragment.getTemplateInfo(id);
                if (response != null) {
                    TemplateInfo info = new TemplateInfo(response.data.template);
                    // An isShow value of 2, or a null response, shows the toast instead of opening
                    // the preview.
                    if (info.isShow != 2) {
                        // The preview receives the template as JSON, with request code 0.
                        runOnUiThread(() -> TemplatePreviewActivity.start(WebViewActivity.this, info.toJson(), 0));
                    } else {
                        ToastUtil.showShortToastCenter("当前模板已下架");
                    }
                } else {
                    ToastUtil.showShortToastCenter("当前模板已下架");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

}
