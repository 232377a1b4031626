/*
 * Turns a job description and a list of local media files into a server-side mixed-clip product,
 * renders a preview, and then lets the user download the result or submit a batch render.
 * processJson runs on a network thread. It uploads each file that has no cached asset id, creates
 * or updates the product, calls render(), then polls renderProgress() and plays the preview URL
 * from getRenderDetail(). render() stores record_id, and the detail, charge and download calls
 * later read it. product_id is filled on creation and handed back to the caller in the activity
 * result. The download path (showProgressView, pay, copyToAlbum) checks whether the render is
 * paid, shows the point cost, charges if the user confirms, downloads the file into DCIM/Camera
 * and then opens the export screen.
 */
package com.pelreno.app.aicut;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.gson.reflect.TypeToken;
import com.hjq.shape.view.ShapeTextView;
import com.pelreno.app.App;
import com.pelreno.app.Base.BaseActivity;
import com.pelreno.app.R;
import com.pelreno.app.aicut.adapter.AssetAdapter;
import com.pelreno.app.aicut.data.AiProduct;
import com.pelreno.app.aicut.data.BaseModel;
import com.pelreno.app.aicut.data.RenderDetail;
import com.pelreno.app.aicut.data.RenderProgress;
import com.pelreno.app.homepage.PayActivity;
import com.pelreno.app.homepage.data.ImageTree;
import com.pelreno.app.homepage.data.UserRights;
import com.pelreno.app.homepage.fragment.PayPackageFragment;
import com.pelreno.app.standardtemplate.model.MediaUiModel2;
import com.pelreno.app.utils.AliYunUtil;
import com.pelreno.app.utils.AppExecutors;
import com.pelreno.app.utils.CacheHelper;
import com.pelreno.app.utils.FileUtils;
import com.pelreno.app.utils.OkHttpPool;
import com.pelreno.app.utils.PermissionUtil;
import com.pelreno.app.utils.ScreenUtil;
import com.pelreno.app.utils.ToastUtil;
import com.pelreno.app.utils.UploadToken;
import com.pelreno.app.widget.PayDownloadDialog;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AiCutRenderActivity extends BaseActivity {
    private ProgressBar progressBar;
    private TextView tv_progress;
    private StyledPlayerView playerView;
    private SimpleExoPlayer player;
    /**
     * Request code for AiExportActivity; onActivityResult matches it to forward that screen's
     * outcome to this activity's caller.
     */
    private static final int REQUEST_EXPORT = 71;
    /**
     * Written only by render(), and only when the response data has a record_id. It is null until
     * then. The polling detail fetch, showProgressView and pay all send it to the server.
     */
    private String record_id;
    private TextView tv_status;
    /**
     * Batch count picked in the multi-render panel. onClick sets it to 1 to 6 from tv1 to tv6, and
     * resets it to 1 when the panel opens. iv_confirm_multi passes it to processJson.
     */
    private int num;
    private ShapeTextView tv1;
    private ShapeTextView tv2;
    private ShapeTextView tv3;
    private ShapeTextView tv4;
    private ShapeTextView tv5;
    private ShapeTextView tv6;
    /**
     * Latest render detail, fetched by showProgressView or pay. copyToAlbum later reads
     * product_name and cover_image_url from it for the export screen, so it must be set before a
     * download finishes.
     */
    BaseModel<RenderDetail> renderDetail;
    /**
     * Path of a downloaded file kept while the storage permission is requested.
     * onRequestPermissionsResult passes it back to copyToAlbum once the permission is granted.
     */
    private String tempPath;
    private PayDownloadDialog downloadDialog;
    /**
     * Comes from the intent extra. When it is empty, processJson creates a product and stores the
     * returned id here, and later passes send an update for that id. Written on the worker thread
     * and read by onClick and onActivityResult on the UI thread.
     */
    String product_id;

    /**
     * Binds the views, builds the player and limits the batch buttons to the user's plan. It then
     * starts the preview pass with processJson(1, false), which uploads, renders once and polls
     * until the preview can play.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ai_cut_render);
        product_id = getIntent().getStringExtra("product_id");
        progressBar = findViewById(R.id.progress);
        tv_progress = findViewById(R.id.tv_progress);
        playerView = findViewById(R.id.player_view);
        tv_status = findViewById(R.id.tv_status);
        // Created here, paused in onPause and released in onDestroy. The polling loop hands it the
        // preview URL on the UI thread.
        player = new SimpleExoPlayer.Builder(this).build();
        TextView tv_max_render_count = findViewById(R.id.tv_max_render_count);

        // The App's cached rights. Both the label below and setTextEnable read max_render_count
        // from this object.
        UserRights userRights = App.getInstance().getUserRights();

        tv_max_render_count.setText(userRights.getVipName() + "当前支持最多批量" + userRights.data.max_render_count + "个视频");

        // Each time the player reaches STATE_READY, the loading overlay, placeholder buttons and
        // background are hidden 200 ms later and the player container is shown. Nothing else hides
        // the loading view, so the preview stays covered until playback is ready.
        player.addListener(new Player.EventListener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                if (playbackState == Player.STATE_READY) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.fl_container).setVisibility(View.VISIBLE);
                            findViewById(R.id.tv_download_unselect).setVisibility(View.GONE);
                            findViewById(R.id.view_loading).setVisibility(View.GONE);
                            findViewById(R.id.tv_multi_product_unselect).setVisibility(View.GONE);
                            findViewById(R.id.bg).setVisibility(View.GONE);

                        }
                    }, 200);
                }
            }
        });
        // Strips the controller down to play and pause, and keeps it hidden until the user taps
        // the player.
        playerView.setPlayer(player);
        playerView.setShowNextButton(false);
        playerView.setShowPreviousButton(false);
        playerView.setShowRewindButton(false);
        playerView.setShowFastForwardButton(false);
        playerView.setControllerAutoShow(false);
        // Every clickable view routes to onClick, which dispatches on the view id.
        findViewById(R.id.tv_download).setOnClickListener(this::onClick);
        findViewById(R.id.tv_multi_product).setOnClickListener(this::onClick);
        findViewById(R.id.iv_close_multi).setOnClickListener(this::onClick);
        findViewById(R.id.iv_confirm_multi).setOnClickListener(this::onClick);
        findViewById(R.id.view_render_multi).setOnClickListener(this::onClick);

        tv1 = findViewById(R.id.tv1);
        tv1.setOnClickListener(this::onClick);
        tv2 = findViewById(R.id.tv2);
        tv2.setOnClickListener(this::onClick);
        tv3 = findViewById(R.id.tv3);
        tv3.setOnClickListener(this::onClick);
        tv4 = findViewById(R.id.tv4);
        tv4.setOnClickListener(this::onClick);
        tv5 = findViewById(R.id.tv5);
        tv5.setOnClickListener(this::onClick);
        tv6 = findViewById(R.id.tv6);
        tv6.setOnClickListener(this::onClick);

        // The payment dialog is a view inside this layout, not a separate window, so it is opened
        // and closed by changing its visibility.
        downloadDialog = findViewById(R.id.view_download);
        findViewById(R.id.iv_back).setOnClickListener(this::onClick);
        findViewById(R.id.tv_click_my).setOnClickListener(this::onClick);

        // Only the first max_render_count batch buttons stay usable. For example, a value of 2
        // enables tv1 and tv2 and greys out tv3 to tv6.
        setTextEnable(userRights.data.max_render_count);

        // Preview pass: one output, not formal, so processJson goes on to poll progress and play
        // the result.
        processJson(1, false);
    }

    /**
     * Enables tv1 through tv<max_render_count> and disables the rest. For example, 4 leaves tv1 to
     * tv4 dark grey and enabled, and tv5 and tv6 light grey and disabled. A value outside 1 to 6
     * matches no case, so every button keeps its state and colors from the layout.
     */
    public void setTextEnable(int max_render_count) {
        switch (max_render_count) {
            case 1:
                enableTextView(tv1, true);
                enableTextView(tv2, false);
                enableTextView(tv3, false);
                enableTextView(tv4, false);
                enableTextView(tv5, false);
                enableTextView(tv6, false);
                break;
            case 2:
                enableTextView(tv1, true);
                enableTextView(tv2, true);
                enableTextView(tv3, false);
                enableTextView(tv4, false);
                enableTextView(tv5, false);
                enableTextView(tv6, false);
                break;
            case 3:
                enableTextView(tv1, true);
                enableTextView(tv2, true);
                enableTextView(tv3, true);
                enableTextView(tv4, false);
                enableTextView(tv5, false);
                enableTextView(tv6, false);
                break;
            case 4:
                enableTextView(tv1, true);
                enableTextView(tv2, true);
                enableTextView(tv3, true);
                enableTextView(tv4, true);
                enableTextView(tv5, false);
                enableTextView(tv6, false);
                break;
            case 5:
                enableTextView(tv1, true);
                enableTextView(tv2, true);
                enableTextView(tv3, true);
                enableTextView(tv4, true);
                enableTextView(tv5, true);
                enableTextView(tv6, false);
                break;
            case 6:
                enableTextView(tv1, true);
                enableTextView(tv2, true);
                enableTextView(tv3, true);
                enableTextView(tv4, true);
                enableTextView(tv5, true);
                enableTextView(tv6, true);
                break;
        }
    }

    /**
     * Sets the enabled flag and a flat text color; both gradient ends use the same color, which
     * gives a solid tint. setTextView ignores disabled buttons afterwards, so they keep the grey
     * set here.
     */
    private void enableTextView(ShapeTextView shapeTextView, boolean ifEnable) {
        if (ifEnable) {
            shapeTextView.setEnabled(true);
            shapeTextView.getTextColorBuilder()
                    .setTextGradientColors(Color.parseColor("#4d4d4d"), Color.parseColor("#4d4d4d")).intoTextColor();
        } else {
            shapeTextView.setEnabled(false);
            shapeTextView.getTextColorBuilder()
                    .setTextGradientColors(Color.parseColor("#B3B3B3"), Color.parseColor("#B3B3B3")).intoTextColor();
        }
    }

    @Override
    protected void onPause() {
        // Stops playback while the activity is not in front. The player is kept, so playback can
        // resume on return.
        if (player != null) player.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Frees the player's decoders and network resources. The player cannot be used after this.
        if (player != null) player.release();
        super.onDestroy();
    }

    /**
     * Shows one batch button as selected (pink-purple gradient fill with 4 dp corners and gradient
     * text) or unselected (the bg_search_edit_text background and dark grey text). The early
     * return leaves disabled buttons in their grey style.
     */
    private void setTextView(ShapeTextView shapeTextView, boolean ifCheck) {
        if (!shapeTextView.isEnabled()) {
            return;
        }

        if (ifCheck) {
            shapeTextView
                    .getShapeDrawableBuilder()
                    .setSolidGradientColors(Color.parseColor("#8FEADAFE"), Color.parseColor("#8FFAE5FF"))
                    .setRadius(ScreenUtil.INSTANCE.dp2px(4.0F)).intoBackground();
            shapeTextView.getTextColorBuilder()
                    .setTextGradientColors(Color.parseColor("#AA6BFB"), Color.parseColor("#FF87EB")).intoTextColor();
        } else {
            shapeTextView.setBackgroundResource(R.drawable.bg_search_edit_text);
            shapeTextView.getTextColorBuilder()
                    .setTextGradientColors(Color.parseColor("#4d4d4d"), Color.parseColor("#4d4d4d")).intoTextColor();
        }

    }

    /**
     * Runs the full upload, save and render sequence on the network executor. When formal is false
     * it keeps polling until the preview plays, fails or throws. When formal is true it returns as
     * soon as render() accepts the job. Progress is shown from 0 to 20 % for uploads, then 40 %
     * after the render is accepted, then 60 to 100 % during generation.
     */
    private void processJson(int num, boolean formal) {
        // Both passes read the same intent extras. Files uploaded during the preview pass are
        // therefore found in checkUploadFile's cache on the formal pass and are not uploaded
        // again.
        String json = getIntent().getStringExtra("json");
        ArrayList<AssetAdapter.Asset> assetList = getIntent().getParcelableArrayListExtra("assetList");
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                JSONObject jsonObject = new JSONObject(json);
                // replaceable_json is a JSON string nested inside the outer object. It is parsed
                // into AiProduct, changed, then written back as a string under the same key.
                String replaceable_json = jsonObject.optString("replaceable_json");
                AiProduct aiProduct = OkHttpPool.GSON_INSTANCE.fromJson(replaceable_json, AiProduct.class);
                // Whatever media list the template carried is replaced; the media come only from
                // assetList, in the same order.
                aiProduct.assets.media = new ArrayList<>();
                for (int i = 0; i < assetList.size(); i++) {
                    AiProduct.Media media = new AiProduct.Media();
                    media.asset_source = 0;
                    // path receives the asset id returned by checkUploadFile, either from the
                    // cache or from a fresh upload.
                    media.path = checkUploadFile(assetList.get(i).path, assetList.get(i).ifVideo);
                    aiProduct.assets.media.add(media);

                    // Integer division spreads the first 20 % over the files. With 3 files, 20/3 =
                    // 6, so the bar shows 6, 12, 18. With more than 20 files, 20/size is 0 and the
                    // bar stays at 0.
                    setUiProgress((20 / assetList.size()) * (i + 1));
                }

                // The chosen batch count is written into the product itself as well as sent with
                // the render request.
                aiProduct.main.num = num;
                jsonObject.put("replaceable_json", aiProduct.toJson());

                String version = "";
                // No product yet: create one and keep the returned id for every later call.
                // Otherwise send an update carrying the existing id.
                if (TextUtils.isEmpty(product_id)) {
                    String result = OkHttpPool.request(jsonObject.toString(), OkHttpPool.getHeader("/mix_clip/products/create", jsonObject));
                    JSONObject jsonObject1 = new JSONObject(result);
                    product_id = jsonObject1.optJSONObject("data").optString("product_id");

                } else {
                    jsonObject.put("product_id", product_id);
                    String result = OkHttpPool.request(jsonObject.toString(), OkHttpPool.getHeader("/mix_clip/products/update", jsonObject));
                    JSONObject jsonObject1 = new JSONObject(result);

                }

                // Only RenderException is caught here. A JSONException from render(), for example
                // a missing version, goes to the outer catch instead.
                try {
                    version = render(product_id, num, formal);
                } catch (RenderException e) {
                    // For error 41025 the activity closes with result code 500. The "space" extra
                    // is true unless the user's vip_grade is 2. Rights are fetched on the worker
                    // thread before switching to the UI thread.
                    if (e.code == 41025) {
                        UserRights rights = UserRights.getRights();
                        runOnUiThread(() -> {
                            Intent intent = new Intent();
                            intent.putExtra("space", rights.data.user_membership.vip_grade != 2);
                            setResult(500, intent);
                            finish();
                        });
                    } else {
                        // Any other server error shows its message and closes the activity without
                        // setting a result.
                        ToastUtil.showShortToastCenter(e.getMessage());
                        finish();
                    }
                    return;
                }
                // A formal render is only submitted here; onClick has already finished the
                // activity by this point.
                if (formal) return;

                setUiProgress(40);

                // Leaves only on status 1 or 2, or by an exception reaching the outer catch.
                // Status 0, and any status not handled below, simply sends the progress request
                // again.
                while (true) {
                    BaseModel<RenderProgress> baseModel = renderProgress(product_id, version);
                    if (baseModel.data.status == 0) {
                        continue;
                    }

                    if (baseModel.data.status == 1) {
                        setUiProgress(100);

                        // Uses the record_id that render() stored. The preview only plays when the
                        // detail call returns errno 0; otherwise the loop still ends.
                        BaseModel<RenderDetail> baseModel1 = getRenderDetail(record_id);
                        if (baseModel1.errno == 0) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The URL is passed through OkHttpPool.urlChange before
                                    // playback. Once the player is ready, its listener reveals the
                                    // player container.
                                    MediaItem mediaItem = MediaItem.fromUri(Uri.parse(OkHttpPool.urlChange(baseModel1.data.preview_video_url)));
                                    player.setMediaItem(mediaItem);
                                    player.prepare();

                                    player.play();
                                }
                            });
                        }

                        break;
                    }

                    // Status 2 shows a failure toast and stops polling. The progress screen stays
                    // as it was.
                    if (baseModel.data.status == 2) {
                        ToastUtil.showShortToastCenter("渲染失败");
                        break;
                    }

                    if (baseModel.data.status == 9) {
                        // Maps a render fraction onto 60 to 100 %: 60 + progress × 100 / 2.5 = 60
                        // + 40 × progress. For example, progress 0.5 gives 60 + 20 = 80, and 1.0
                        // gives 100.
                        setUiProgress(60 + (int) (baseModel.data.progress * 100.0 / 2.5));
                        continue;
                    }

                    // Status 10 moves the bar back to 40 % and falls through to another request.
                    if (baseModel.data.status == 10) {
                        setUiProgress(40);
                    }
                }

            } catch (Exception e) {
                // Catches network, JSON and upload failures from any step above, including the
                // polling loop.
                e.printStackTrace();
                ToastUtil.showShortToastCenter("请求失败，请重试。");
                // Leaves as the back button does, handing back a product already created.
                runOnUiThread(() -> findViewById(R.id.iv_back).performClick());
            }
        });
    }

    /**
     * Blocking call that posts record_id and the session token, and returns the parsed envelope.
     * Callers must check errno before reading data, and must run it off the UI thread because it
     * waits for the reply.
     */
    public static BaseModel<RenderDetail> getRenderDetail(String record_id) throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("record_id", record_id);

        jsonObject.put("token", App.getInstance().getToken());

        String result = OkHttpPool.request(jsonObject.toString(), OkHttpPool.getHeader("/mix_clip/renders/detail", jsonObject));
        // The anonymous subclass keeps the generic argument, so Gson builds BaseModel with a
        // RenderDetail inside rather than an untyped map.
        TypeToken<BaseModel<RenderDetail>> typeToken = new TypeToken<BaseModel<RenderDetail>>() {
        };

        return OkHttpPool.GSON_INSTANCE.fromJson(result, typeToken.getType());
    }

    /**
     * Safe to call from the worker, since it hops to the UI thread. The status label changes only
     * at 20 %, 40 % and 60 %. For example, 18 leaves the previous label, 45 shows the editing text
     * and 80 shows the generating text.
     */
    public void setUiProgress(int progress) {
        runOnUiThread(() -> {
            progressBar.setProgress(progress);
            tv_progress.setText(progress + "%");
            if (progress >= 60) {
                tv_status.setText("视频生成中...");
            } else if (progress >= 40) {
                tv_status.setText("视频剪辑中...");
            } else if (progress >= 20) {
                tv_status.setText("排队等待中...");
            }
        });
    }

    /**
     * Opens the screen for a result. The caller may get 100 or RESULT_OK, each with product_id
     * when one exists, or 500 with a "space" flag.
     */
    public static void start(Activity context, String json, ArrayList<AssetAdapter.Asset> assetList, String product_id, int code) {
        Intent intent = new Intent(context, AiCutRenderActivity.class);
        intent.putExtra("json", json);
        intent.putExtra("product_id", product_id);
        intent.putParcelableArrayListExtra("assetList", assetList);
        context.startActivityForResult(intent, code);
    }

    /**
     * Returns a server asset id for a local file, uploading it only once per user and file path.
     * Cache key = user_id + local path. A hit returns at once without network. A miss gets an
     * upload token, uploads the file, registers it in the user's default image tree and caches the
     * new id. This is a blocking call.
     */
    public static String checkUploadFile(String localFile, boolean ifVideo) throws Exception {
        String userId = CacheHelper.getInstance().getAsString("user_id");

        String savePath = App.getInstance().getCacheHelper().getAsString(userId + localFile);
        // Any non-empty cached value is trusted as the asset id; the file is not checked for
        // changes.
        if (!TextUtils.isEmpty(savePath)) {
            return savePath;
        }
        //用户尚未上传的素材文件渲染时需要先上传
        UploadToken uploadToken = AliYunUtil.getInstance().getUploadToken(localFile, App.getInstance().getToken());
        String fileUrl = AliYunUtil.getInstance().uploadFile(uploadToken, localFile);
        //素材入库创建AssetId
        String asset_id = MediaUiModel2.createAsset(ImageTree.getUserDefaultImageTree(), OkHttpPool.getNameFromUrl(localFile), fileUrl, true, ifVideo);

        // Cached only after the asset is created. If any step throws, nothing is stored and the
        // next call tries again.
        App.getInstance().getCacheHelper().put(userId + localFile, asset_id);

        return asset_id;
    }

    /**
     * Submits a render of num outputs and returns the version that renderProgress needs. A reply
     * with errno missing counts as -1 and, like any non-zero code, throws RenderException carrying
     * the server message.
     */
    private String render(String product_id, int num, boolean formal) throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("product_id", product_id);
        jsonObject.put("token", App.getInstance().getToken());
        jsonObject.put("num", num);
        jsonObject.put("is_formal", formal);

        String result = OkHttpPool.request(jsonObject.toString(), OkHttpPool.getHeader("/mix_clip/products/render", jsonObject));

        JSONObject jsonObject1 = new JSONObject(result);
        int errno = jsonObject1.optInt("errno", -1);
        if (errno != 0) {
            throw new RenderException(errno, jsonObject1.optString("errormsg"));
        }

        // record_id is replaced only when present. A reply without it leaves the id from an
        // earlier render.
        if (jsonObject1.optJSONObject("data").has("record_id")) {
            record_id = jsonObject1.optJSONObject("data").getString("record_id");
        }

        // getString throws JSONException when version is absent, which processJson's outer catch
        // handles.
        return jsonObject1.optJSONObject("data").getString("version");
    }

    /**
     * Blocking progress query for one product version. Returns the parsed envelope, whose status
     * and progress drive the polling loop.
     */
    private BaseModel<RenderProgress> renderProgress(String product_id, String version) throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("product_id", product_id);
        jsonObject.put("version", version);
        jsonObject.put("token", App.getInstance().getToken());

        String result = OkHttpPool.request(jsonObject.toString(), OkHttpPool.getHeader("/mix_clip/products/project-render-progress", jsonObject));

        TypeToken<BaseModel<RenderProgress>> typeToken = new TypeToken<BaseModel<RenderProgress>>() {
        };

        return OkHttpPool.GSON_INSTANCE.fromJson(result, typeToken.getType());
    }

    public void onClick(View v) {
        int id = v.getId();
        // Back button: result code 100 carries product_id only when one exists. Otherwise no
        // result is set, so the caller sees the default cancelled result.
        if (id == R.id.iv_back) {
            if (!TextUtils.isEmpty(product_id)) {
                Intent intent = new Intent();
                intent.putExtra("product_id", product_id);
                setResult(100, intent);
            }
            finish();
        } else if (id == R.id.tv_download) {
            // Download starts by checking paid status and cost; see showProgressView.
            showProgressView();

        } else if (id == R.id.tv_multi_product) {
            // Opening the batch panel pauses the preview and resets the choice to one output, with
            // tv1 highlighted.
            player.pause();
            findViewById(R.id.view_render_multi).setVisibility(View.VISIBLE);
            num = 1;
            setTextView(tv1, true);
            setTextView(tv2, false);
            setTextView(tv3, false);
            setTextView(tv4, false);
            setTextView(tv5, false);
            setTextView(tv6, false);
        } else if (id == R.id.iv_close_multi) {
            findViewById(R.id.view_render_multi).setVisibility(View.GONE);
        } else if (id == R.id.iv_confirm_multi) {
            // Starts the formal job on the network thread and then closes at once. The job keeps
            // running after finish(). The product_id sent back is the one already set by the
            // preview pass.
            processJson(num, true);
            if (!TextUtils.isEmpty(product_id)) {
                Intent intent = new Intent();
                intent.putExtra("product_id", product_id);
                setResult(RESULT_OK, intent);
            } else {
                setResult(RESULT_OK);
            }
            // Stores the flag "goProduct" = "2" in the shared cache before leaving; this path and
            // tv_click_my set the same value.
            CacheHelper.getInstance().put("goProduct", "2");
            finish();
        } else if (id == R.id.tv_click_my) {
            // Same exit as a batch confirm, but no render is submitted.
            if (!TextUtils.isEmpty(product_id)) {
                Intent intent = new Intent();
                intent.putExtra("product_id", product_id);
                setResult(RESULT_OK, intent);
            } else {
                setResult(RESULT_OK);
            }
            CacheHelper.getInstance().put("goProduct", "2");
            finish();
        } else if (id == R.id.tv1) {
            // Each button sets num to its own number and highlights only itself. setTextView skips
            // disabled buttons, so their grey style stays.
            num = 1;
            setTextView(tv1, true);
            setTextView(tv2, false);
            setTextView(tv3, false);
            setTextView(tv4, false);
            setTextView(tv5, false);
            setTextView(tv6, false);
        } else if (id == R.id.tv2) {
            num = 2;
            setTextView(tv2, true);
            setTextView(tv1, false);
            setTextView(tv3, false);
            setTextView(tv4, false);
            setTextView(tv5, false);
            setTextView(tv6, false);
        } else if (id == R.id.tv3) {
            num = 3;
            setTextView(tv3, true);
            setTextView(tv1, false);
            setTextView(tv2, false);
            setTextView(tv4, false);
            setTextView(tv5, false);
            setTextView(tv6, false);
        } else if (id == R.id.tv4) {
            num = 4;
            setTextView(tv4, true);
            setTextView(tv1, false);
            setTextView(tv2, false);
            setTextView(tv3, false);
            setTextView(tv5, false);
            setTextView(tv6, false);
        } else if (id == R.id.tv5) {
            num = 5;
            setTextView(tv5, true);
            setTextView(tv1, false);
            setTextView(tv2, false);
            setTextView(tv3, false);
            setTextView(tv4, false);
            setTextView(tv6, false);
        } else if (id == R.id.tv6) {
            num = 6;
            setTextView(tv6, true);
            setTextView(tv1, false);
            setTextView(tv2, false);
            setTextView(tv3, false);
            setTextView(tv4, false);
            setTextView(tv5, false);
        }
    }

    /**
     * Drives the download overlay from any thread. 0 shows the overlay with a spinning icon, 1
     * switches to the percentage view, and any other value resets the bar to 0 and hides the
     * overlay.
     */
    private void showDownloading(int status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (status == 0) {
                    findViewById(R.id.view_downloading).setVisibility(View.VISIBLE);
                    findViewById(R.id.view_downloading1).setVisibility(View.VISIBLE);
                    findViewById(R.id.view_downloading2).setVisibility(View.GONE);

                    Animation anim = AnimationUtils.loadAnimation(AiCutRenderActivity.this,
                            R.anim.progress_anim);
                    // A linear interpolator keeps the rotation at a constant speed.
                    anim.setInterpolator(new LinearInterpolator());

                    findViewById(R.id.iv_downloading).startAnimation(anim);
                } else if (status == 1) {
                    findViewById(R.id.view_downloading1).setVisibility(View.GONE);
                    findViewById(R.id.view_downloading2).setVisibility(View.VISIBLE);
                } else {
                    updateProgress(0);
                    findViewById(R.id.view_downloading).setVisibility(View.GONE);

                }

            }
        });
    }

    /**
     * Updates the download bar and its percent label. Called from the download listener off the UI
     * thread, so it posts to the UI thread.
     */
    private void updateProgress(int progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgressBar progressBar = findViewById(R.id.progress_download);
                TextView textView = findViewById(R.id.tv_progress_downloading);

                progressBar.setProgress(progress);
                textView.setText(progress + "%");
            }
        });
    }

    /**
     * Charges the user's points for the current record_id, then refetches the detail and downloads
     * the video. Every failure branch toasts and calls showDownloading(2) to close the overlay.
     */
    private void pay() {
        showDownloading(0);

        AppExecutors.getInstance().networkIO().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("token", App.getInstance().getToken());

                    JSONArray jsonArray = new JSONArray();
                    // The charge call takes an array of record ids; only the current record is
                    // sent.
                    jsonArray.put(record_id);

                    jsonObject.put("record_ids", jsonArray);

                    String result = OkHttpPool.request(jsonObject.toString(), OkHttpPool.getHeader("/workbench/render/charge-multiple", jsonObject));

                    JSONObject jsonObject1 = new JSONObject(result);

                    int errno = jsonObject1.optInt("errno", -1);
                    if (errno == 0) {
                        // Fetched again after charging, so the download URL and the fields that
                        // copyToAlbum reads come from a fresh detail.
                        renderDetail = getRenderDetail(record_id);
                        if (renderDetail.errno == 0) {
                            showDownloading(1);
                            // Saves into the app's template directory with an empty name argument.
                            // The callbacks then drive updateProgress and copyToAlbum.
                            OkHttpPool.download(
                                    renderDetail.data.result_video_url,
                                    App.getInstance().getTemplateSavePath(),
                                    "",
                                    new OkHttpPool.DownloadListener() {
                                        @Override
                                        public void onSuccess(File file) {
                                            // copyToAlbum moves to the UI thread itself, so it can
                                            // be called straight from this callback.
                                            copyToAlbum(file.getPath());
                                        }

                                        @Override
                                        public void onProgress(int progress) {
                                            updateProgress(progress);
                                        }

                                        @Override
                                        public void onFail(Exception e) {
                                            ToastUtil.showShortToastCenter(e.getMessage());
                                            showDownloading(2);
                                        }
                                    });
                        } else {
                            ToastUtil.showShortToastCenter(renderDetail.errormsg);
                            showDownloading(2);
                        }

                    } else {
                        ToastUtil.showShortToastCenter(jsonObject1.optString("errormsg", "请求失败，请重试。"));
                        showDownloading(2);
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtil.showShortToastCenter("请求失败，请重试。");
                    showDownloading(2);
                }

            }
        });
    }

    /**
     * Copies a downloaded file into DCIM/Camera and opens the export screen. Without storage
     * permission it saves the path in the field and asks for the permission;
     * onRequestPermissionsResult calls this method again once it is granted.
     */
    public void copyToAlbum(String tempPath) {
        runOnUiThread(() -> {

            if (ContextCompat.checkSelfPermission(AiCutRenderActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                //没有权限的话，申请权限
                PermissionUtil.showPermissionToast(AiCutRenderActivity.this, getString(R.string.permission_save_product),
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);

                // The parameter hides the field with the same name, so "this." is needed to store
                // the path for the retry.
                this.tempPath = tempPath;

                return;
            }

            String realOutputPath = getRealOutputPath();

            FileUtils.copyFile(tempPath, realOutputPath);
            //通知相册更新
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri uri = Uri.fromFile(new File(realOutputPath));
            intent.setData(uri);
            sendBroadcast(intent);

            // The overlay is closed before the export screen opens, so it is gone when the user
            // returns.
            showDownloading(2);

            // Reads renderDetail, which showProgressView or pay set before the download began. The
            // export screen's result comes back under REQUEST_EXPORT.
            AiExportActivity.start(AiCutRenderActivity.this, realOutputPath, renderDetail.data.product_name, renderDetail.data.cover_image_url, product_id, REQUEST_EXPORT);

        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 101 is the request code passed to PermissionUtil in copyToAlbum. When the permission is
        // denied, nothing here runs.
        if (requestCode == 101) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                copyToAlbum(tempPath);
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Builds a fresh destination under external storage DCIM/Camera and creates the folder when it
     * is missing.
     */
    private String getRealOutputPath() {
        File PHOTO_ALBUM = new File(Environment.getExternalStorageDirectory() +
                File.separator + Environment.DIRECTORY_DCIM + File.separator + "Camera");
        if (!PHOTO_ALBUM.exists()) {
            PHOTO_ALBUM.mkdirs();
        }
        // The file name gets a millisecond timestamp, e.g. DCIM/Camera/pelreno<millis>.mp4, so
        // repeated downloads do not overwrite each other.
        return Environment.getExternalStorageDirectory() +
                File.separator + Environment.DIRECTORY_DCIM + File.separator + "Camera/pelreno" + System.currentTimeMillis() + ".mp4";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // 81 is the code passed to PayActivity.start from the low-balance dialog. After a
        // successful purchase the dialog closes and the cost check runs again with the new
        // balance.
        if (requestCode == 81) {
            if (resultCode == RESULT_OK) {
                downloadDialog.setVisibility(View.GONE);
                showProgressView();
            }
        } else if (requestCode == REQUEST_EXPORT) {
            // Export finished with OK: this activity closes with RESULT_OK, plus product_id when
            // one exists.
            if (resultCode == RESULT_OK) {
                if (!TextUtils.isEmpty(product_id)) {
                    Intent intent = new Intent();
                    intent.putExtra("product_id", product_id);
                    setResult(RESULT_OK, intent);
                } else {
                    setResult(RESULT_OK);
                }
                finish();
            } else if (resultCode == 100) {
                if (!TextUtils.isEmpty(product_id)) {
                    Intent intent = new Intent();
                    intent.putExtra("product_id", product_id);
                    setResult(100, intent);
                }
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Puts a new package fragment into fragment_container under the tag "pay_package" and makes
     * the container visible. hideDetailFragment and onBackPressed rely on that tag and that
     * visibility.
     */
    public void showPayPackageFragment() {
        runOnUiThread(
                () -> {
                    PayPackageFragment payPackageFragment = PayPackageFragment.newInstance();

                    findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);

                    getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, payPackageFragment, "pay_package").commit();

                    getSupportFragmentManager().beginTransaction().show(payPackageFragment);
                });
    }

    /**
     * Removes the "pay_package" fragment with commitNow, so it is gone at once rather than queued,
     * then hides the container. When no fragment has that tag, only the container is hidden.
     */
    private void hideDetailFragment() {
        runOnUiThread(
                () -> {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();

                    Fragment detailFragment = fragmentManager.findFragmentByTag("pay_package");

                    if (detailFragment != null) {
                        transaction.remove(detailFragment);
                        transaction.commitNow();
                    }

                    // 隐藏容器
                    findViewById(R.id.fragment_container).setVisibility(View.GONE);
                }
        );
    }

    @Override
    public void onBackPressed() {
        // A visible package fragment is closed first. Otherwise the activity closes without the
        // result code 100 that the on-screen back button sets.
        if (findViewById(R.id.fragment_container).getVisibility() == View.VISIBLE) {
            hideDetailFragment();
        } else
            super.onBackPressed();
    }

    /**
     * Shows or hides the blocking spinner from any thread. The rotation is restarted each time it
     * is shown.
     */
    public void showProgressBar(boolean visible) {
        runOnUiThread(() -> {
            findViewById(R.id.progress_view).setVisibility(visible ? View.VISIBLE : View.GONE);
            if (visible) {
                Animation anim = AnimationUtils.loadAnimation(this,
                        R.anim.progress_anim);
                anim.setInterpolator(new LinearInterpolator());

                findViewById(R.id.progress_iv).startAnimation(anim);
            }
        });
    }

    /**
     * Download entry point. An already paid render (paid_status 1) downloads at once. Otherwise
     * the point cost and rights are fetched and the dialog opens with a confirm choice or a top-up
     * choice. On a fetch failure it closes the spinner and, where a message is available, shows
     * it.
     */
    private void showProgressView() {
        showProgressBar(true);

        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                // Depends on record_id from render(); on the worker thread this overwrites
                // renderDetail.
                renderDetail = getRenderDetail(record_id);

                if (renderDetail.errno == 0) {
                    if (renderDetail.data.paid_status == 1) {
                        showProgressBar(false);
                        showDownloading(1);
                        OkHttpPool.download(
                                renderDetail.data.result_video_url,
                                App.getInstance().getTemplateSavePath(),
                                "",
                                new OkHttpPool.DownloadListener() {
                                    @Override
                                    public void onSuccess(File file) {
                                        copyToAlbum(file.getPath());
                                    }

                                    @Override
                                    public void onProgress(int progress) {
                                        updateProgress(progress);
                                    }

                                    @Override
                                    public void onFail(Exception e) {
                                        ToastUtil.showShortToastCenter(e.getMessage());
                                        showDownloading(2);
                                    }
                                });
                    } else {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("token", App.getInstance().getToken());

                        JSONArray jsonArray = new JSONArray();
                        jsonArray.put(record_id);

                        jsonObject.put("record_ids", jsonArray);

                        String result = OkHttpPool.request(jsonObject.toString(), OkHttpPool.getHeader("/workbench/render/get-render-cost", jsonObject));

                        JSONObject jsonObject1 = new JSONObject(result);

                        int errno = jsonObject1.optInt("errno", -1);
                        if (errno == 0) {
                            // Cost in points for this record; a missing "point" value reads as 0.
                            int point = jsonObject1.optJSONObject("data").optInt("point");

                            UserRights rights = UserRights.getRights();


                            StringBuilder stringBuilder = new StringBuilder();
                            // The cost notes become bullet lines. For example, ["a", "b"] becomes
                            // "• a\n• b", with no newline after the last item.
                            JSONArray txArray = jsonObject1.optJSONObject("data").optJSONArray("text");
                            if (txArray != null) {
                                int length = txArray.length();
                                for (int i = 0; i < length; i++) {
                                    stringBuilder.append("• ").append(txArray.get(i).toString());
                                    if (i < length - 1) {
                                        stringBuilder.append("\n");
                                    }
                                }
                            }

                            runOnUiThread(() -> {
                                if (rights.errno == 0) {

                                    // Balance = point_size − point_used. For example, 100 − 70 =
                                    // 30, so a cost of 40 leads to the low-balance branch and a
                                    // cost of 30 leads to confirm.
                                    int balance = rights.data.point_size - rights.data.point_used;

                                    downloadDialog.setUserRights("（剩余" + balance + "）");
                                    downloadDialog.setSpendPoint(" " + point + " ");
                                    downloadDialog.setContentText(stringBuilder.toString());


                                    // Enough points: Cancel just hides the dialog, and OK hides it
                                    // and calls pay(), which does the charge and the download.
                                    if (balance >= point) {
                                        downloadDialog.setTitle("确认下载");
                                        downloadDialog.setCloseButtonVisible(false);
                                        downloadDialog.setLeftButtonVisible(true);
                                        downloadDialog.setRightButtonVisible(true);
                                        downloadDialog.setLeftText("取消");
                                        downloadDialog.setLeftButtonListener(v -> downloadDialog.setVisibility(View.GONE));
                                        downloadDialog.setRightText("确定");
                                        downloadDialog.setRightButtonListener(v -> {
                                            downloadDialog.setVisibility(View.GONE);

                                            pay();
                                        });
                                        downloadDialog.setCenterButtonVisible(false);

                                    } else {

                                        downloadDialog.setTitle("视频点不足");
                                        downloadDialog.setCloseButtonVisible(true);

                                        // At vip_grade 2 only the centre button shows, and it
                                        // opens the package fragment. Other grades get a package
                                        // button and a PayActivity button instead.
                                        if (rights.data.user_membership.vip_grade == 2) {
                                            downloadDialog.setLeftButtonVisible(false);
                                            downloadDialog.setRightButtonVisible(false);
                                            downloadDialog.setCenterButtonVisible(true);
                                            downloadDialog.setCenterButtonListener(v -> {
                                                downloadDialog.setVisibility(View.GONE);
                                                showPayPackageFragment();
                                            });
                                        } else {
                                            downloadDialog.setLeftText("购买加量包");
                                            downloadDialog.setLeftButtonVisible(true);
                                            downloadDialog.setLeftButtonListener(v -> {
                                                downloadDialog.setVisibility(View.GONE);

                                                showPayPackageFragment();
                                            });
                                            downloadDialog.setRightText("升级会员");
                                            downloadDialog.setRightButtonVisible(true);
                                            downloadDialog.setRightButtonListener(v -> {
                                                // This button does not hide the dialog;
                                                // onActivityResult hides it when the purchase
                                                // returns RESULT_OK.
                                                PayActivity.start(this, 81, 1);
                                            });
                                            downloadDialog.setCenterButtonVisible(false);
                                        }
                                    }

                                    downloadDialog.setVisibility(View.VISIBLE);


                                } else {
                                    ToastUtil.showShortToastCenter(rights.errormsg);
                                }
                                // Runs whichever branch was taken, so the spinner always closes
                                // once the rights check is done.
                                showProgressBar(false);
                            });

                        } else {
                            ToastUtil.showShortToastCenter(jsonObject1.optString("errormsg", "请求失败，请重试。"));
                            showProgressBar(false);
                        }
                    }
                } else {
                    // A detail error shows the server message and closes both the spinner and the
                    // download overlay.
                    ToastUtil.showShortToastCenter(renderDetail.errormsg);
                    showProgressBar(false);
                    showDownloading(2);
                }
            } catch (Exception e) {
                // Exceptions here show no toast; only the spinner is hidden.
                e.printStackTrace();
                showProgressBar(false);
            }
        });
    }

    /**
     * Carries the server's errno from render() in code, next to the message. processJson checks
     * code for 41025 to choose between the special result and a plain toast.
     */
    public static class RenderException extends Exception {
        public RenderException(int errorCode, String message) {
            super(message);
            this.code = errorCode;
        }

        public int code;
    }
}
