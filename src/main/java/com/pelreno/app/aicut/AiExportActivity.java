package com.pelreno.app.aicut;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.View;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.hjq.shape.view.ShapeTextView;
import com.pelreno.app.App;
import com.pelreno.app.Base.BaseActivity;
import com.pelreno.app.R;
import com.pelreno.app.homepage.data.ShareContent;
import com.pelreno.app.utils.AppExecutors;
import com.pelreno.app.utils.BitmapUtil;
import com.pelreno.app.utils.CacheHelper;
import com.pelreno.app.utils.OkHttpPool;
import com.pelreno.app.utils.ShareUtils;
import com.pelreno.app.utils.ToastUtil;
import com.pelreno.app.widget.ProgressDialog;
import com.tencent.tauth.DefaultUiListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

public class AiExportActivity extends BaseActivity {

    private StyledPlayerView player_view;
    private ShapeTextView tv_export_finish;
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ai_export);
        player_view = findViewById(R.id.player_view);
        tv_export_finish = findViewById(R.id.tv_export_finish);
        findViewById(R.id.tv_wechat).setOnClickListener(this::onClick);
        findViewById(R.id.tv_pyq).setOnClickListener(this::onClick);
        findViewById(R.id.tv_qq).setOnClickListener(this::onClick);
        findViewById(R.id.tv_copy).setOnClickListener(this::onClick);
        findViewById(R.id.tv_product).setOnClickListener(this::onClick);
        findViewById(R.id.tv_douyin).setOnClickListener(this::onClick);
        findViewById(R.id.iv_back).setOnClickListener(this::onClick);
        tv_export_finish.setOnClickListener(this::onClick);
        int colors[] = new int[]{Color.parseColor("#DCC0FF"), Color.parseColor("#AA6BFB"), Color.parseColor("#FF73E8"),
                Color.parseColor("#FFC8F6")};
        tv_export_finish.getShapeDrawableBuilder().setSolidGradientColors(colors).intoBackground();
        setUpPlayerView(getIntent().getStringExtra("path"));
    }

    /**
     * These extra keys must match the ones read later: "path" is played and sent to Douyin, and
     * "product_id" goes into the share-code request.
     */
    public static void start(Activity activity, String path, String templateName, String img, String productId,int requestCode) {
        Intent intent = new Intent(activity, AiExportActivity.class);
        intent.putExtra("path", path);
        intent.putExtra("templateName", templateName);
        intent.putExtra("imageUrl", img);
        intent.putExtra("product_id", productId);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Can be called from any thread because it posts to the UI thread. One dialog is created
     * lazily and reused.
     */
    public void showProgressBar(boolean enable) {
        runOnUiThread(() -> {
            if (dialog == null) {
                dialog = new ProgressDialog();
            }
            if (enable) dialog.showDialog(this);
            else dialog.dismiss();
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // QQ share request code
        if (requestCode == 10103) {
            Tencent.onActivityResultData(requestCode, resultCode, data, new IUiListener() {
                @Override
                public void onComplete(Object o) {
                }

                @Override
                public void onError(UiError uiError) {
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onWarning(int i) {
                }
            });
        }
    }

    /**
     * Back finishes without setting a result. Export-finish returns 100. Product stores
     * "goProduct" and returns -1.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_export_finish:
                setResult(100);
                finish();
                break;
            case R.id.tv_wechat:
                shareWechat();
                break;
            case R.id.tv_pyq:
                shareWechatTimeLine();
                break;
            case R.id.tv_qq:
                shareQQ();
                break;
            case R.id.tv_copy:
                copyShareUrl();
                break;
            case R.id.tv_douyin:
                douyin();
                break;
            case R.id.tv_product:
                CacheHelper.getInstance().put("goProduct", "2");
                setResult(RESULT_OK);
                finish();
                break;
        }
    }

    private void douyin() {
        boolean flag = ShareUtils.shareToDouyin(getIntent().getStringExtra("path"), this);
        if (!flag) ToastUtil.showShortToastCenter("没有安装抖音！");
    }

    /**
     * Makes a blocking network call, so it runs only on networkIO threads.
     */
    private String getShareCode() throws Exception {
        JSONObject body = new JSONObject();
        body.put("token", App.getInstance().getToken());
        body.put("type", 2);
        body.put("product_id", getIntent().getStringExtra("product_id"));
        Map<String, String> header = OkHttpPool.getHeader("/app/invitation/generate_code", body);
        String request = OkHttpPool.request(body.toString(), header);
        // An empty reply returns null.
        if (!TextUtils.isEmpty(request)) {
            JSONObject object = new JSONObject(request);
            // A missing errno defaults to -1, which falls into the error branch.
            int errno = object.optInt("errno", -1);
            if (errno == 0) {
                return object.optJSONObject("data").optString("url");
            } else if (errno == 40001 || errno == 40209 || errno == 40143) {
                CacheHelper.getInstance().put("share_status", object.optJSONObject("data").optString("share_status"));
                CacheHelper.getInstance().put("invite_time", "10");
                return object.optJSONObject("data").optString("url");
            } else {
                // The server message is shown when present. Either way, null is returned.
                ToastUtil.showShortToastCenter(object.optString("errormsg", "请求失败，请重试。"));
            }
        }
        return null;
    }

    /**
     * The progress dialog is shown before the task starts. The finally block hides it even when
     * the request throws.
     */
    private void copyShareUrl() {
        showProgressBar(true);
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                String url = getShareCode();
                // A null URL copies nothing, and the dialog still closes.
                if (url != null) ShareUtils.copyToClipboard(this, url, "已复制链接到剪贴板");
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                showProgressBar(false);
            }
        });
    }

    private void shareQQ() {
        showProgressBar(true);
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                String url = getShareCode();
                // QQ is only invoked when a URL came back.
                if (url != null) ShareUtils.shareQQ(new ShareUtils.ShareBean(url, getIntent().getStringExtra("templateName"), getString(R.string.product_share), null,
                        OkHttpPool.urlChange(getIntent().getStringExtra("imageUrl")), ""), this, qqShareListener);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                showProgressBar(false);
            }
        });
    }

    /**
     * After a successful QQ share, this asks the server for share text, but only a non-zero errno
     * is acted on. Any failure, including an empty reply that leaves content null, is caught and
     * only logged.
     */
    IUiListener qqShareListener = new DefaultUiListener() {
        @Override
        public void onComplete(Object mObject) {
            AppExecutors.getInstance().networkIO().execute(() -> {
                try {
                    JSONObject body = new JSONObject();
                    body.put("type", 2);
                    body.put("token", App.getInstance().getToken());
                    Map<String, String> header = OkHttpPool.getHeader("/app/invitation/get_share_text", body);
                    String request = OkHttpPool.request(body.toString(), header);
                    ShareContent content = OkHttpPool.GSON_INSTANCE.fromJson(request, ShareContent.class);
                    if (content.errno != 0) ToastUtil.showShortToastCenter(content.errormsg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }

        @Override
        public void onError(UiError e) {
            if (e != null) ToastUtil.showShortToastCenter(e.errorDetail);
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onWarning(int i) {
        }
    };

    private void shareWechat() {
        showProgressBar(true);
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                // The share code and the bitmap are both fetched on the same background thread,
                // one after the other.
                String url = getShareCode();
                Bitmap bm = BitmapUtil.getWechatShareBitmapFromUrl(OkHttpPool.urlChange(getIntent().getStringExtra("imageUrl")));
                ShareUtils.shareWechat(new ShareUtils.ShareBean(url, getIntent().getStringExtra("templateName"), getString(R.string.product_share), bm, null, ""));
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                showProgressBar(false);
            }
        });
    }

    private void shareWechatTimeLine() {
        showProgressBar(true);
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                String url = getShareCode();
                Bitmap bm = BitmapUtil.getWechatShareBitmapFromUrl(OkHttpPool.urlChange(getIntent().getStringExtra("imageUrl")));
                ShareUtils.shareWechatTimeLine(new ShareUtils.ShareBean(url, getString(R.string.product_share), "", bm, null, ""));
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                showProgressBar(false);
            }
        });
    }

    private SimpleExoPlayer player;

    /**
     * The path comes from the "path" extra, and playback starts immediately.
     */
    public void setUpPlayerView(String path) {
        player = new SimpleExoPlayer.Builder(this).build();
        player_view.setPlayer(player);
        player_view.setShowNextButton(false);
        player_view.setShowPreviousButton(false);
        player_view.setShowRewindButton(false);
        player_view.setShowFastForwardButton(false);
        player_view.setControllerAutoShow(false);
        View view = player_view.getVideoSurfaceView();
        if (view instanceof SurfaceView) {
            SurfaceView sur = (SurfaceView) view;
            // The screen stays on while this surface is visible.
            sur.getHolder().setKeepScreenOn(true);
            sur.getHolder().setFormat(PixelFormat.TRANSPARENT);
            // setZOrderOnTop overrides an earlier media-overlay setting, so swapping these two
            // lines changes the layering.
            sur.setZOrderOnTop(true);
            sur.setZOrderMediaOverlay(true);
        }
        MediaItem mediaItem = MediaItem.fromUri(Uri.fromFile(new File(path)));
        player.setMediaItem(mediaItem);
        player.prepare();
        player.play();
        player_view.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        // player stays null if setup failed before it was built.
        if (player != null) player.release();
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        // Playback pauses when the activity is hidden. The player is only released in onDestroy.
        if (player != null) player.pause();
        super.onStop();
    }

}
