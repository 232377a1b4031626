/*
 * Plays the exported video in an ExoPlayer view and offers ways to share it. start passes the
 * local video path, template name, cover image URL and product id in the intent. The WeChat,
 * Moments, QQ and copy actions each run on the network executor: they fetch an invitation URL
 * through getShareCode, build a ShareUtils.ShareBean and hand it to ShareUtils, with the progress
 * dialog shown until their finally block. Douyin shares the local file itself, and the product
 * button sets a cache flag and returns RESULT_OK. The player is created in onCreate, paused in
 * onStop and released in onDestroy.
 */
package com.pelreno.app.standardtemplate;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.StyledPlayerView;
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

public class ExportActivity extends BaseActivity {

    /**
     * Created in setUpPlayerView; onStop and onDestroy check for null in case creation never ran.
     */
    private SimpleExoPlayer player;
    private StyledPlayerView player_view;
    private TextView tv_export_finish;
    private ProgressDialog dialog;

    /**
     * Opens for a result; path must be a local file path, because playback wraps it with
     * Uri.fromFile and the Douyin share sends it as is.
     */
    public static void start(Activity activity, String path, String templateName, String imageUrl, String productId, int requestCode){
        Intent intent = new Intent(activity, ExportActivity.class);
        intent.putExtra("path", path);
        intent.putExtra("templateName", templateName);
        intent.putExtra("imageUrl", imageUrl);
        intent.putExtra("product_id", productId);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export);
        player_view = findViewById(R.id.player_view);
        tv_export_finish = findViewById(R.id.tv_export_finish);
        findViewById(R.id.tv_wechat).setOnClickListener(this::onClick);
        findViewById(R.id.tv_pyq).setOnClickListener(this::onClick);
        findViewById(R.id.tv_qq).setOnClickListener(this::onClick);
        findViewById(R.id.tv_copy).setOnClickListener(this::onClick);
        findViewById(R.id.tv_product).setOnClickListener(this::onClick);
        findViewById(R.id.tv_douyin).setOnClickListener(this::onClick);
        setUpPlayerView(getIntent().getStringExtra("path"));
    }

    /**
     * Creates the dialog lazily on the UI thread and shows or dismisses it; the share tasks call
     * this from their finally blocks, so the dialog closes on failure too.
     */
    public void showProgressBar(boolean isStart) {
        runOnUiThread(() -> {
            if (dialog == null) {
                dialog = new ProgressDialog();
            }
            if (isStart) {
                dialog.showDialog(ExportActivity.this);
            } else {
                dialog.dismiss();
            }
        });
    }

    /**
     * Passes the result to Tencent.onActivityResultData with a listener whose callbacks all do
     * nothing.
     */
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
                public void onWarning(int code) {

                }
            });
        }
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_wechat:
                shareWechat();
                break;

            case R.id.tv_qq:
                shareQQ();
                break;

            case R.id.tv_copy:
                copyShareUrl();
                break;

            case R.id.tv_pyq:
                shareWechatTimeLine();
                break;

            case R.id.tv_douyin:
                douyin();
                break;

            case R.id.tv_product:
                // Only this button sets RESULT_OK, and with no extras; closing through
                // tv_export_finish leaves the default cancelled result, so the "goProduct" entry
                // is the only data this path stores.
                CacheHelper.getInstance().put("goProduct","1");
                setResult(RESULT_OK);
                finish();
                break;
        }
    }

    private void douyin() {
        // Shares the video file rather than a link; a false return is reported as Douyin not being
        // installed.
        if(!ShareUtils.shareToDouyin(getIntent().getStringExtra("path"),this)){
            ToastUtil.showShortToastCenter("没有安装抖音！");
        }
    }

    /**
     * Blocking call for a worker thread that requests an invitation link of type 2 for the
     * intent's product_id. errno 0 returns data.url. errno 40001, 40209 or 40143 also return
     * data.url, but first cache share_status and an invite_time of "10". Any other errno toasts
     * errormsg and, like an empty response, returns null.
     */
    private String getShareCode() throws Exception {
        JSONObject json = new JSONObject();
        json.put("token", App.getInstance().getToken());
        json.put("type", 2);
        json.put("product_id", getIntent().getStringExtra("product_id"));

        Map<String, String> header = OkHttpPool.getHeader("/app/invitation/generate_code", json);
        String response = OkHttpPool.request(json.toString(), header);
        if (!TextUtils.isEmpty(response)) {
            JSONObject jsonObject = new JSONObject(response);

            int errno = jsonObject.optInt("errno", -1);
            if (errno == 0) {
                JSONObject data = jsonObject.optJSONObject("data");
                return data.optString("url");

            } else if (errno == 40001||errno==40209||errno==40143) {
                JSONObject data = jsonObject.optJSONObject("data");
                CacheHelper.getInstance().put("share_status",  data.optString("share_status"));
                CacheHelper.getInstance().put("invite_time", "10");
                return data.optString("url");

            }  else {
                ToastUtil.showShortToastCenter(jsonObject.optString("errormsg", "请求失败，请重试。"));

            }


        }
        return null;
    }


    /**
     * Receives the QQ share outcome. On completion it fetches share text of type 2 on the network
     * executor and acts only on a non-zero errno, by toasting errormsg. onError toasts errorDetail
     * when present; cancel and warning do nothing.
     */
    IUiListener qqShareListener = new DefaultUiListener() {
        @Override
        public void onComplete(Object response) {
            AppExecutors.getInstance().networkIO().execute(() -> {
                try {
                    JSONObject json = new JSONObject();
                    json.put("type", 2);
                    json.put("token", App.getInstance().getToken());

                    Map<String, String> header = OkHttpPool.getHeader("/app/invitation/get_share_text", json);

                    String result = OkHttpPool.request(json.toString(), header);
                    ShareContent data = OkHttpPool.GSON_INSTANCE.fromJson(result, ShareContent.class);
                    if(data.errno!=0){
                        ToastUtil.showShortToastCenter(data.errormsg);
                    }

                } catch (Exception net) {
                    net.printStackTrace();
                }

            });
        }

        @Override
        public void onError(UiError e) {
            if (e != null) {
                ToastUtil.showShortToastCenter(e.errorDetail);
            }
        }


        @Override
        public void onCancel() {
        }

        @Override
        public void onWarning(int code) {
        }

    };
    /**
     * Copies the invitation URL to the clipboard; a null URL from a server error or empty reply
     * copies nothing, and the dialog closes in finally either way.
     */
    private void copyShareUrl() {
        showProgressBar(true);
        AppExecutors.getInstance().networkIO().execute(()->{
            try {
                String shareUrl=getShareCode();

                if (shareUrl != null) {
                    ShareUtils.copyToClipboard(this,shareUrl,"已复制链接到剪贴板");
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                showProgressBar(false);
            }
        });
    }

    /**
     * For QQ, the cover URL passed through OkHttpPool.urlChange is the image instead of a bitmap,
     * and results come back through qqShareListener; nothing is shared when getShareCode returns
     * null.
     */
    private void shareQQ() {
        showProgressBar(true);
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                String shareUrl=getShareCode();
                if (shareUrl != null) {
                    ShareUtils.ShareBean bean=   new ShareUtils.ShareBean(shareUrl, getIntent().getStringExtra("templateName"),getString(R.string.product_share),
                            null, OkHttpPool.urlChange(getIntent().getStringExtra("imageUrl")),"");

                    ShareUtils.shareQQ(bean,this,qqShareListener);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                showProgressBar(false);
            }

        });
    }

    /**
     * Unlike QQ, the WeChat bean carries a bitmap made from the cover URL by BitmapUtil, alongside
     * the template name and the product_share string.
     */
    private void shareWechat() {
        showProgressBar(true);
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                String shareUrl = getShareCode();
                Bitmap defaultBitmap = BitmapUtil.getWechatShareBitmapFromUrl(OkHttpPool.urlChange(getIntent().getStringExtra("imageUrl")));

                ShareUtils.ShareBean bean=   new ShareUtils.ShareBean(shareUrl, getIntent().getStringExtra("templateName"),getString(R.string.product_share),
                        defaultBitmap, null,"");

                ShareUtils.shareWechat(bean);

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                showProgressBar(false);
            }

        });
    }

    /**
     * Same as the WeChat session share, except the bean gets product_share where that share passes
     * the template name, and an empty string in the following slot.
     */
    private void shareWechatTimeLine() {
        showProgressBar(true);
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                String shareUrl = getShareCode();

                Bitmap defaultBitmap = BitmapUtil.getWechatShareBitmapFromUrl(OkHttpPool.urlChange(getIntent().getStringExtra("imageUrl")));

                ShareUtils.ShareBean bean=   new ShareUtils.ShareBean(shareUrl, getString(R.string.product_share),"",
                        defaultBitmap, null,"");

                ShareUtils.shareWechatTimeLine(bean);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                showProgressBar(false);
            }

        });
    }

    /**
     * Builds the player, hides the skip, rewind and fast-forward buttons and the controller's
     * auto-show, starts the local file at once, and makes tv_export_finish close the screen.
     */
    public void setUpPlayerView(String uri) {
        player = new SimpleExoPlayer.Builder(this).build();

        player_view.setPlayer(player);
        player_view.setShowNextButton(false);
        player_view.setShowPreviousButton(false);
        player_view.setShowRewindButton(false);
        player_view.setShowFastForwardButton(false);
        player_view.setControllerAutoShow(false);

        View view = player_view.getVideoSurfaceView();
        // The holder settings apply only when the output is a SurfaceView: the transparent format
        // with the Z-order flags lays the video surface over the window content, and
        // keep-screen-on stops the display sleeping while the surface is shown.
        if (view instanceof SurfaceView) {
            SurfaceView surfaceView = (SurfaceView) view;

            surfaceView.getHolder().setKeepScreenOn(true);
            surfaceView.getHolder().setFormat(PixelFormat.TRANSPARENT);
            surfaceView.setZOrderOnTop(true);
            surfaceView.setZOrderMediaOverlay(true);
        }
        MediaItem item = MediaItem.fromUri(Uri.fromFile(new File(uri)));
        player.setMediaItem(item);
        player.prepare();
        player.play();
        player_view.setVisibility(View.VISIBLE);

        tv_export_finish.setOnClickListener(v -> {
            finish();
        });
    }

    @Override
    protected void onDestroy() {
        // Releases the player built in setUpPlayerView before the base teardown runs.
        if (player != null) {
            player.release();
        }
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        // Pauses playback once the screen is no longer visible, keeping the player so the same
        // instance serves a later return.
        if (player != null) {
            player.pause();
        }
        super.onStop();
    }
}
