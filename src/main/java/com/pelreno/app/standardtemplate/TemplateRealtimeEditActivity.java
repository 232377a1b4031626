/*
 * Loads a template folder in a background task into a TemplateModel, then lets the user edit its
 * assets in two modes: a flat mode that stacks one TemplateView per group in mContainer, and a
 * realtime mode where an SXTemplatePlayer draws a preview on a surface and a GestureOverLay
 * hit-tests taps against the layers of the current frame. Asset edits in either mode reach the
 * player through setReplaceJson, which rebuilds the replaceable JSON from the shared model and
 * redraws the current frame. Edit state is written to a DraftData in onPause and again when
 * rendering starts. Exporting first runs a chain of server calls (user info, product, log, render
 * cost) that ends in a pay dialog. createProduct(boolean) and startRender then render the video on
 * the device, and finishProduct, the upload, the log update and the charge end with a copy to the
 * album. Media replacement, clipping and matting go through pickers and sub-activities whose
 * results come back in onActivityResult by request code.
 */
package com.pelreno.app.standardtemplate;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pelreno.app.App;
import com.pelreno.app.Base.BaseActivity;
import com.pelreno.app.R;
import com.pelreno.app.homepage.data.DraftData;
import com.pelreno.app.homepage.data.UserInfoData;
import com.pelreno.app.homepage.data.UserRights;
import com.pelreno.app.homepage.fragment.PayEnoughFragment;
import com.pelreno.app.homepage.fragment.PayNotEnoughFragment;
import com.pelreno.app.homepage.fragment.ShareFragment;
import com.pelreno.app.standardtemplate.adapter.AssetListAdapter;
import com.pelreno.app.standardtemplate.adapter.GroupThumbAdapter;
import com.pelreno.app.standardtemplate.fragment.BandWXFragment;
import com.pelreno.app.standardtemplate.fragment.NoPayNumFragment;
import com.pelreno.app.standardtemplate.fragment.PayFragment;
import com.pelreno.app.standardtemplate.fragment.RealtimePreviewFragment;
import com.pelreno.app.standardtemplate.model.AssetModel;
import com.pelreno.app.standardtemplate.model.AssetTimeRange;
import com.pelreno.app.standardtemplate.model.AssetUi;
import com.pelreno.app.standardtemplate.model.GroupModel;
import com.pelreno.app.standardtemplate.model.MediaUiModel;
import com.pelreno.app.standardtemplate.model.MediaUiModel2;
import com.pelreno.app.standardtemplate.model.TemplateConfigJson;
import com.pelreno.app.standardtemplate.model.TemplateInfo;
import com.pelreno.app.standardtemplate.model.TemplateModel;
import com.pelreno.app.standardtemplate.model.TextUiModel;
import com.pelreno.app.standardtemplate.model.newdraft.ProductDetail;
import com.pelreno.app.standardtemplate.model.newdraft.TemplateDraft;
import com.pelreno.app.standardtemplate.serverrender.ServerRenderPreviewFragment;
import com.pelreno.app.standardtemplate.util.GroupThumbDecoration;
import com.pelreno.app.standardtemplate.util.HeightProvider;
import com.pelreno.app.standardtemplate.widget.AssetDelegate;
import com.pelreno.app.standardtemplate.widget.ExportView;
import com.pelreno.app.standardtemplate.widget.NetworkDisconnectView;
import com.pelreno.app.standardtemplate.widget.TemplateView;
import com.pelreno.app.standardtemplate.widget.TextAssetEditLayout;
import com.pelreno.app.utils.AiProcessUtil;
import com.pelreno.app.utils.AliYunUtil;
import com.pelreno.app.utils.AppExecutors;
import com.pelreno.app.utils.CacheHelper;
import com.pelreno.app.utils.FileUtils;
import com.pelreno.app.utils.OkHttpPool;
import com.pelreno.app.utils.PermissionUtil;
import com.pelreno.app.utils.ScreenUtil;
import com.pelreno.app.utils.ToastUtil;
import com.pelreno.app.utils.Utils;
import com.pelreno.app.widget.GestureOverLay;
import com.pelreno.app.widget.ProgressDialog;
import com.quaveren.SXVideoSDK;
import com.quaveren.common.editable.SXCatchEditable;
import com.quaveren.common.util.PointF;
import com.quaveren.sxvideoengine.SXConfigUtils;
import com.quaveren.sxvideoengine.SXPlayerSurfaceView;
import com.quaveren.sxvideoengine.SXRenderListener;
import com.quaveren.sxvideoengine.SXTemplate;
import com.quaveren.sxvideoengine.SXTemplateAssetTimeRange;
import com.quaveren.sxvideoengine.SXTemplatePlayer;
import com.quaveren.sxvideoengine.SXTemplateRender;
import com.quaveren.sxvideoengine.SXTimeRange;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AssetDelegate, so the template views and model call back into pickMedia,
 * doubleClickPickMedia, editText and getDefaultFontFile on this activity.
 */
public class TemplateRealtimeEditActivity extends BaseActivity implements AssetDelegate {
    /**
     * Intent extra keys shared by both start methods and onCreate.
     */
    private static final String KEY_FOLDER = "KEY_FOLDER";
    private static final String RATIO_FOLDER = "RATIO_FOLDER";
    private static final String TYPE = "TYPE";
    /**
     * Permission request codes; onRequestPermissionsResult maps each one back to the action that
     * asked for it.
     */
    private static final int REQUEST_PERMISSION_MULTI = 21;
    private static final int REQUEST_PERMISSION_SINGLE = 22;
    private static final int REQUEST_PERMISSION_RENDER = 23;
    /**
     * Request codes for pickers and sub-activities; onActivityResult dispatches on them.
     */
    private static final int REQUEST_SINGLE_MEDIA = 11;
    private static final int REQUEST_MULTI_IMAGE = 12;
    private static final int REQUEST_CLIP_VIDEO = 31;
    private static final int REQUEST_PREVIEW = 41;
    private static final int REQUEST_MATTING = 51;
    private static final int REQUEST_SDK_MATTING = 61;
    private static final int REQUEST_EXPORT = 71;
    public static final int REQUEST_AliPAY = 81;
    /**
     * Both start methods launch this activity for a result under this code; it finishes with
     * RESULT_OK after a completed export.
     */
    public static final int REQUEST_EDIT_TEMPLATE = 2000;
    private static final String TAG = "TemplateRealtimeEditActivity";
    /**
     * Read from the template folder in LoadTemplateTask on a worker thread; its folder, content
     * and type feed both the preview template in setUpPlayer and the render template in
     * startRender.
     */
    public TemplateConfigJson configJson;
    /**
     * Null until LoadTemplateTask.onPostExecute assigns it; the flat views, the asset list, the
     * player and the draft all read from this one model.
     */
    public TemplateModel mTemplateModel;
    private FrameLayout mContainer, fragmentContainer;
    /**
     * One view per displayed group, in creation order; selectGroup and setImageAsset index this
     * list, not group numbers.
     */
    private ArrayList<TemplateView> mTemplateViews;
    private GroupThumbAdapter mGroupThumbAdapter;
    /**
     * The media asset currently selected; replace, clip, fit, fill and matting results are applied
     * to it.
     */
    private MediaUiModel mModel;
    private SXConfigUtils configUtils;
    private FrameLayout viewKxConfirm;
    /**
     * Preview player returned by playerSurfaceView.setTemplate; setUpPlayer builds a new one each
     * time it runs, including after SDK matting.
     */
    private SXTemplatePlayer mPlayer;
    /**
     * Preview template built from the multi-size folder; it supplies the frame rate, duration and
     * per-frame layer geometry used for hit-testing.
     */
    private SXTemplate mPreviewTemplate;
    private SXPlayerSurfaceView playerSurfaceView;
    private GestureOverLay overlay;
    private SeekBar seekBar;
    private TextView tvTotal, tvCurrent;
    private ImageView ivPlay;
    /**
     * One entry per replaceable asset, sorted after loading; it backs the asset list and the
     * autoscroll in updateTimestamp.
     */
    private List<AssetTimeRange> assetTimeRanges;
    private AssetListAdapter mAssetListAdapter;
    private String mTemplateFolder, mRatioTemplateFolder;
    public String musicPath;

    /**
     * JSON from the preview activity's result; startRender applies each of its keys as a stream
     * default value.
     */
    private String templateDataJson;
    private ExportView exportView;
    /**
     * type 0 starts a new draft, 1 and 2 resume a saved draft from its replace JSON, and 3 opens a
     * server product from productDetailJson.
     */
    private int type, arrayIndex, groupIndex;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Surface size fitted by setUpSurfaceView; the keyboard zoom in onHeightChanged scales from
     * these values and restores them when the keyboard closes.
     */
    private int surfaceOriginalWidth, surfaceOriginalHeight;
    public final int PERMISSION_STORAGE = 2001;
    private TextAssetEditLayout mTextEditLayout;
    private AiProcessUtil aiProcessUtil;
    private DraftData draftData;

    /**
     * product_id is the server product id; log_id and record_id come from createLogNew and are
     * used when the rendered video is reported and charged.
     */
    String product_id, record_id, log_id;
    /**
     * Path of the last local render in the app's outputs folder; it is uploaded and then copied
     * into the camera folder.
     */
    String tempPath;
    private TemplateView currentTemplateView;
    private PayFragment payFragment;
    private NoPayNumFragment noPayNumFragment;
    private TemplateInfo templateInfo;
    private RealtimePreviewFragment realtimePreviewFragment;
    private ServerRenderPreviewFragment serverRenderPreviewFragment;
    private BandWXFragment bandWXFragment;
    private HeightProvider mHeightProvider;
    private ProductDetail.ProductDetailData productDetailData;
    /**
     * Set when a group thumbnail is picked so updateTimestamp stops moving the asset list;
     * starting playback clears it.
     */
    private boolean ifCheckThumb;
    /**
     * createProductBackGround resets this at its start and checks it between its network steps,
     * returning early once it is true.
     */
    private boolean ifCancelServerRender = false;
    /**
     * Created lazily on the UI thread by showProgressBar and reused for every later show and
     * dismiss.
     */
    private ProgressDialog dialog;

    public NetworkDisconnectView networkDisconnectView;

    /**
     * Resolves both folders with FileUtils.findTemplateFolder, which may return a different folder
     * than the one passed, and launches the editor for a result; a null input folder only shows a
     * toast and returns.
     */
    public static void start(Activity activity, String templateFolder, String ratioTemplateFolder, String templateInfoJson, int type, DraftData draftData, String music) {
        Intent intent = new Intent(activity, TemplateRealtimeEditActivity.class);
        if (templateFolder == null) {
            ToastUtil.showShortToastCenter("模板数据错误。");
            return;
        }
        templateFolder = FileUtils.findTemplateFolder(new File(templateFolder));
        if (templateFolder == null) {
            ToastUtil.showShortToastCenter("模板数据错误。");
        }
        if (ratioTemplateFolder == null) {
            ToastUtil.showShortToastCenter("多分辨率模板数据错误。");
            return;
        }
        ratioTemplateFolder = FileUtils.findTemplateFolder(new File(ratioTemplateFolder));
        if (ratioTemplateFolder == null) {
            ToastUtil.showShortToastCenter("多分辨率模板数据错误。");
        }
        // The caller's type is passed through, so 0 makes onCreate create a new draft and other
        // values reuse the given draftData.
        intent.putExtra(KEY_FOLDER, templateFolder);
        intent.putExtra(TYPE, type);
        intent.putExtra(RATIO_FOLDER, ratioTemplateFolder);
        intent.putExtra("draftData", draftData);
        intent.putExtra("templateInfoJson", templateInfoJson);
        intent.putExtra("musicPath", music);
        activity.startActivityForResult(intent, REQUEST_EDIT_TEMPLATE);
    }

    /**
     * Shows or hides the inline progress view with a spinning icon; off the main thread the same
     * steps are posted with runOnUiThread so worker code can call it.
     */
    public void showProgressBar1(boolean show) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            findViewById(R.id.progress_view).setVisibility(show ? View.VISIBLE : View.GONE);
            if (show) {
                Animation aboutRotate = AnimationUtils.loadAnimation(this,
                        R.anim.progress_anim);
                LinearInterpolator lin = new LinearInterpolator();
                aboutRotate.setInterpolator(lin);
                findViewById(R.id.progress_iv).startAnimation(aboutRotate);
            }
        } else {
            runOnUiThread(() -> {
                findViewById(R.id.progress_view).setVisibility(show ? View.VISIBLE : View.GONE);
                if (show) {
                    Animation aboutRotate = AnimationUtils.loadAnimation(this,
                            R.anim.progress_anim);
                    LinearInterpolator lin = new LinearInterpolator();
                    aboutRotate.setInterpolator(lin);
                    findViewById(R.id.progress_iv).startAnimation(aboutRotate);
                }
            });
        }
    }

    /**
     * Dialog variant of the progress indicator; it always posts to the UI thread, so callers on
     * network threads such as render can use it directly.
     */
    public void showProgressBar(boolean show) {
        runOnUiThread(() -> {
            if (dialog == null) {
                dialog = new ProgressDialog();
            }
            if (show) {
                dialog.showDialog(TemplateRealtimeEditActivity.this);
            } else {
                dialog.dismiss();
            }
        });
    }

    /**
     * Product variant of start: the type is fixed to 3 and the product detail JSON is passed for
     * onCreate to parse.
     */
    public static void start(Activity activity, String templateFolder, String ratioTemplateFolder, String templateInfoJson, String productDetailJson, String musicPath, DraftData draftData) {
        Intent intent = new Intent(activity, TemplateRealtimeEditActivity.class);
        if (templateFolder == null) {
            ToastUtil.showShortToastCenter("模板数据错误。");
            return;
        }
        String folder = FileUtils.findTemplateFolder(new File(templateFolder));
        if (folder == null) {
            ToastUtil.showShortToastCenter("模板数据错误。");
        }
        if (ratioTemplateFolder == null) {
            ToastUtil.showShortToastCenter("多分辨率模板数据错误。");
            return;
        }
        String ratioFolder = FileUtils.findTemplateFolder(new File(ratioTemplateFolder));
        if (ratioFolder == null) {
            ToastUtil.showShortToastCenter("多分辨率模板数据错误。");
        }
        intent.putExtra(KEY_FOLDER, folder);
        intent.putExtra(TYPE, 3);
        intent.putExtra(RATIO_FOLDER, ratioFolder);
        intent.putExtra("templateInfoJson", templateInfoJson);
        intent.putExtra("musicPath", musicPath);
        intent.putExtra("productDetailJson", productDetailJson);
        intent.putExtra("draftData", draftData);
        activity.startActivityForResult(intent, REQUEST_EDIT_TEMPLATE);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_template_realtime_edit);

        this.mContainer = findViewById(R.id.edit_view_container);
        // Tapping the empty flat-mode container deselects every asset, swaps back to the default
        // toolbar (view_edit_1) and hides the floating marker that onMediaSelect places above a
        // selected asset.
        this.mContainer.setOnClickListener(view -> {
            this.mTemplateModel.unselectAllAsset();
            findViewById(R.id.view_edit).setVisibility(View.GONE);
            findViewById(R.id.view_edit_1).setVisibility(View.VISIBLE);
            findViewById(R.id.test).setVisibility(View.GONE);
        });
        this.fragmentContainer = findViewById(R.id.fragment_container);
        this.exportView = findViewById(R.id.export_view);
        this.viewKxConfirm = findViewById(R.id.kx_confirm);
        findViewById(R.id.btn_kx_close).setOnClickListener(this::onClick);
        findViewById(R.id.btn_kx_confirm).setOnClickListener(this::onClick);
        findViewById(R.id.iv_edit_back).setOnClickListener(this::onClick);
        findViewById(R.id.tv_replace).setOnClickListener(this::onClick);
        findViewById(R.id.tv_matting).setOnClickListener(this::onClick);
        findViewById(R.id.tv_clip).setOnClickListener(this::onClick);
        findViewById(R.id.tv_fit).setOnClickListener(this::onClick);
        findViewById(R.id.tv_fill).setOnClickListener(this::onClick);
        findViewById(R.id.view_tips).setOnClickListener(this::onClick);
        findViewById(R.id.iv_tips_multi_replace_close).setOnClickListener(this::onClick);
        findViewById(R.id.iv_tips_preview_close).setOnClickListener(this::onClick);
        findViewById(R.id.iv_tips_render_close).setOnClickListener(this::onClick);
        findViewById(R.id.change).setOnClickListener(this::onClick);

        // These extras must be read before LoadTemplateTask and createDraft, which use type and
        // both folders.
        type = getIntent().getIntExtra(TYPE, 0);
        mTemplateFolder = getIntent().getStringExtra(KEY_FOLDER);// 平面模板
        mRatioTemplateFolder = getIntent().getStringExtra(RATIO_FOLDER);// 可多尺寸模板
        networkDisconnectView = findViewById(R.id.network_view);
        playerSurfaceView = findViewById(R.id.surface_view);
        this.overlay = findViewById(R.id.overlay);
        seekBar = findViewById(R.id.seek_bar);
        tvCurrent = findViewById(R.id.tv_current);
        tvTotal = findViewById(R.id.tv_total);
        ivPlay = findViewById(R.id.iv_play);
        ivPlay.setOnClickListener(this::onClick);
        initOverLay();
        templateInfo = TemplateInfo.fromJson(getIntent().getStringExtra("templateInfoJson"));
        musicPath = getIntent().getStringExtra("musicPath");
        draftData = (DraftData) getIntent().getSerializableExtra("draftData");
        // Type 0 saves a fresh draft now, so onPause always has a draft to update.
        if (this.type == 0) {
            createDraft();
        } else if (this.type == 3) {
            // product_id comes from the product detail so render reuses that product instead of
            // creating one.
            productDetailData = ProductDetail.ProductDetailData.fromJson(getIntent().getStringExtra("productDetailJson"));
            product_id = productDetailData.product.product_id;
        } else {
            // A draft that is already a product is not edited in place; a copy with a timestamp id
            // is saved and becomes the current draft.
            if (draftData.isProduct()) {
                DraftData newDraftData = new DraftData();
                newDraftData.setCoverUrl(draftData.getCoverUrl());
                newDraftData.setUserId(draftData.getUserId());
                newDraftData.setTemplatePath(draftData.getTemplatePath());
                newDraftData.setReplaceJson(draftData.getReplaceJson());
                newDraftData.setTime(System.currentTimeMillis());
                newDraftData.setDraftId("" + System.currentTimeMillis());
                newDraftData.setTemplateInfoJson(draftData.getTemplateInfoJson());
                newDraftData.save();
                draftData = newDraftData;
            }
            // Draft ids shorter than 10 characters are taken as server product ids; ids built from
            // System.currentTimeMillis() have 13 digits and are not, so render creates a product
            // for them.
            if (!TextUtils.isEmpty(draftData.getDraftId()) && draftData.getDraftId().length() < 10) {
                product_id = draftData.getDraftId();
            }
        }
        // Loading overlay; onPostExecute hides it once the model and views exist.
        findViewById(R.id.view_init).setVisibility(View.VISIBLE);
        // Assigned before the load task: TextAnimationModel asks getDefaultFontFile() while loading.
        mTextEditLayout = this.findViewById(R.id.text_edit_layout);
        ImageView ivLoading = findViewById(R.id.iv_loading);
        Glide.with(App.getInstance()).load(R.drawable.loading).into(ivLoading);
        try {
            // The task reads the folder on a worker thread and builds the views in onPostExecute
            // on the main thread.
            new LoadTemplateTask().execute(mTemplateFolder);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // onPostExecute runs only after onCreate returns on the main thread, so this list exists
        // before the task adds views to it.
        mTemplateViews = new ArrayList<>();
        initThumb();
        // The text editor reports its panel height: flat mode passes it to the edited group's
        // setAdaptHeight, realtime mode zooms and shifts the preview surface so the edited text
        // stays visible above the panel.
        mTextEditLayout.setListener(new TextAssetEditLayout.OnCheckedChanged() {
            @Override
            public void onHeightChanged(int height) {
                TextUiModel model = (TextUiModel) mTextEditLayout.getModel();
                if (mContainer.getVisibility() == View.VISIBLE) {
                    if (model != null)
                        mTemplateModel.groups.get(model.group).setAdaptHeight(model, height, mContainer.getHeight());
                } else {
                    // Repeated heights are skipped; lastHeight starts at -1 so the first report is
                    // always handled.
                    if (height == lastHeight) return;
                    lastHeight = height;
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) playerSurfaceView.getLayoutParams();

                    if (height != 0) {
                        if (model != null) {
                            // Vertical room left for the asset: panel height plus a 75dp bar,
                            // minus the bottom container and half of the space the fitted surface
                            // leaves free in its container.
                            int taskBarHeight = ScreenUtil.INSTANCE.dp2px(75);
                            int totalAllowShow = height + taskBarHeight - findViewById(R.id.bottom_container).getHeight() - (findViewById(R.id.surface_container).getHeight() - surfaceOriginalHeight) / 2;
                            // The zoom lets the asset fill at most 60% of the surface width and
                            // 40% of its height, and never shrinks the surface; e.g. surface
                            // 1000x1000 and asset 200x100 give min(600/200, 400/100) = 3, so the
                            // surface becomes 3000x3000.
                            float width = surfaceOriginalWidth * 0.6f;
                            float assetFocusHeight = surfaceOriginalHeight * 0.4f;
                            float modelWidth = overlay.getModelWidth();
                            float modelHeight = overlay.getModelHeight();
                            float ratio = Math.min(width / modelWidth, assetFocusHeight / modelHeight);
                            if (ratio <= 1) {
                                ratio = 1;
                            }
                            params.width = (int) (surfaceOriginalWidth * ratio);
                            params.height = (int) (surfaceOriginalHeight * ratio);
                            // Moves the enlarged surface up so that the asset's bottom edge,
                            // scaled by the overlay scale and the zoom, lands within
                            // totalAllowShow.
                            params.bottomMargin = (params.height - surfaceOriginalHeight) / 2 + totalAllowShow - (int) (params.height - overlay.getBottomPosition() * overlay.getOverallScale() * ratio);
                            // Offset that puts the asset's scaled center at the surface's middle;
                            // a positive value becomes a left margin, a negative one a right
                            // margin.
                            int centerOffset = (int) (params.width / 2 - overlay.getCenterPosition() * overlay.getOverallScale() * ratio);
                            if (centerOffset > 0) {
                                params.leftMargin = Math.abs(centerOffset);
                            } else {
                                params.rightMargin = Math.abs(centerOffset);
                            }
                            // Extra lift of 100 px for assets taller than wide (or square) and 120
                            // px for wider ones.
                            if (overlay.getModelWidth() <= overlay.getModelHeight()) {
                                params.bottomMargin += 100;
                            } else {
                                params.bottomMargin += 120;
                            }
                        } else {
                            // With no selected text model the surface goes back to its fitted size
                            // and zero margins.
                            params.width = surfaceOriginalWidth;
                            params.height = surfaceOriginalHeight;
                            params.leftMargin = 0;
                            params.rightMargin = 0;
                            params.bottomMargin = 0;
                            params.topMargin = 0;
                        }
                    } else {
                        // A height of 0 means the panel closed: the highlight is cleared and the
                        // surface restored.
                        overlay.setPoints(null);
                        params.width = surfaceOriginalWidth;
                        params.height = surfaceOriginalHeight;
                        params.leftMargin = 0;
                        params.rightMargin = 0;
                        params.bottomMargin = 0;
                        params.topMargin = 0;
                    }
                    playerSurfaceView.setLayoutParams(params);

                    // The overlay gets a copy of the same size and margins, so its touch
                    // coordinates stay on top of the rendered frame.
                    FrameLayout.LayoutParams newParams = new FrameLayout.LayoutParams(params);
                    overlay.setLayoutParams(newParams);
                }
            }

            @Override
            public void onDownloadFailedListener() {
                // A failed download shows the network banner, and its retry button asks the text
                // editor to download again.
                networkDisconnectView.show(true);
                networkDisconnectView.setRetryListener(view -> {
                    mTextEditLayout.retryDownload();
                });
            }
        });
        // Keyboard heights from HeightProvider: 0 and values of 500 and above reach the text
        // editor, heights between 1 and 499 are dropped, and values over 1200 are halved; e.g.
        // 1400 becomes 700 and 300 is ignored.
        mHeightProvider = new HeightProvider(this).init();
        mHeightProvider.setHeightListener(keyBoardHeight -> {
            if (keyBoardHeight == 0 || keyBoardHeight >= 500) {
                if (keyBoardHeight > 1200) {
                    keyBoardHeight = keyBoardHeight / 2;
                }
                mTextEditLayout.setPlaceHolderHeight(keyBoardHeight);
                mTextEditLayout.setKeyboardHeight(keyBoardHeight);
            }
        });
    }

    /**
     * Reads the layers on the current preview frame and gives the overlay an outline for each
     * layer whose asset JSON has a "ui" object and whose first alpha is above 0.1; if assetUi
     * matches a layer by group and index, that layer is also set as the highlighted one. Passing
     * null only refreshes the outlines. A layer whose JSON fails to parse is skipped without
     * stopping the loop.
     */
    private void showTextBox(AssetUi assetUi) {
        List<SXCatchEditable.SXCatchLayerProperty> properties = mPreviewTemplate.getCatchEditable().getCurrentAVLayersProperty();
        if (properties == null) return;
        List<List<PointF>> pointFLists = new ArrayList<>();
        for (SXCatchEditable.SXCatchLayerProperty property : properties) {
            try {
                if (!TextUtils.isEmpty(property.assetJson)) {
                    JSONObject jsonObject = new JSONObject(property.assetJson);
                    if (jsonObject.has("ui")) {
                        if (property.alphas.get(0) > 0.1F)
                            pointFLists.add(property.multiVertexes.get(0));
                    }

                    if (assetUi != null && assetUi.group == jsonObject.optJSONObject("ui").optInt("group") && assetUi.index == jsonObject.optJSONObject("ui").optInt("index")) {
                        overlay.setPoints(property.multiVertexes.get(0));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        overlay.setPointsList(pointFLists);
    }

    /**
     * Hit-tests a preview point, walking the layers under it from the end of the list backward.
     * Layers without a "ui" object or with a first alpha of 0.1 or less are passed over; the first
     * remaining one decides the result. On a match with a model asset it highlights the layer,
     * pauses the player, redraws all outlines, scrolls the asset list to the asset and returns its
     * ui.
     */
    private AssetUi getAssetAtPoint(float x, float y) {
        List<SXCatchEditable.SXCatchLayerProperty> properties = mPreviewTemplate.getCatchEditable().getAVLayersPropertyAtPoint(x, y);
        for (int i = properties.size() - 1; i >= 0; i--) {
            try {
                if (!TextUtils.isEmpty(properties.get(i).assetJson)) {
                    JSONObject jsonObject = new JSONObject(properties.get(i).assetJson);
                    if (!jsonObject.has("ui") || properties.get(i).alphas.get(0) <= 0.1F) {
                        continue;
                    }
                    for (AssetModel assetModel : mTemplateModel.mAssets) {
                        if (assetModel.ui.group == jsonObject.optJSONObject("ui").optInt("group") &&
                                assetModel.ui.index == jsonObject.optJSONObject("ui").optInt("index")) {
                            overlay.setPoints(properties.get(i).multiVertexes.get(0));
                            // Only media assets are handed to the overlay as its asset; text
                            // assets are only highlighted.
                            if (assetModel.ui instanceof MediaUiModel) {
                                overlay.setAssetUi(assetModel.ui);
                            }
                            mPlayer.pause();
                            showTextBox(null);
                            ivPlay.setSelected(false);
                            mAssetListAdapter.findAsset(assetModel.ui);
                            return assetModel.ui;
                        }
                    }

                    // A layer that has a "ui" object but no matching model asset ends the search;
                    // layers below it are not checked.
                    return null;
                }
            } catch (Exception e) {
                Log.e("properties.get(i).assetJson", properties.get(i).assetJson);
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Wires overlay gestures: a double tap on media opens the replace picker directly, a single
     * tap selects media or opens the text editor, and overlay-side changes to the replace data are
     * pushed to the player.
     */
    private void initOverLay() {
        overlay.setGestureListener(new GestureOverLay.OnGestureListener() {
            @Override
            public void onDoubleClick(float x, float y) {
                AssetUi ui = getAssetAtPoint(x, y);
                if (ui instanceof MediaUiModel) {
                    mModel = (MediaUiModel) ui;
                    pickSingleMedia();
                }
            }


            @Override
            public void onSingleClick(float x, float y) {
                AssetUi ui = getAssetAtPoint(x, y);
                if (ui instanceof MediaUiModel) {
                    pickMedia((MediaUiModel) ui);
                } else if (ui instanceof TextUiModel) {
                    editText((TextUiModel) ui);
                }
            }

            @Override
            public void onReplaceJsonChanged() {
                setReplaceJson();
            }

        });
    }

    /**
     * Builds a new draft from the intent's template info, both folders and the cached user id,
     * with the current time as its id, and saves it at once so onPause can update it by database
     * id.
     */
    private void createDraft() {
        draftData = new DraftData();
        draftData.setCoverUrl(templateInfo.coverImage);
        draftData.setTemplateInfoJson(getIntent().getStringExtra("templateInfoJson"));
        draftData.setDraftId("" + System.currentTimeMillis());
        draftData.setTemplatePath(mTemplateFolder);
        draftData.setRatioTemplatePath(mRatioTemplateFolder);
        draftData.setUserId(CacheHelper.getInstance().getAsString("user_id"));
        draftData.setTime(System.currentTimeMillis());
        draftData.save();
    }

    public void onClick(View view) {
        switch (view.getId()) {
            // Toggles between flat and realtime editing; a visible "changing" overlay covers the
            // switch for 500 ms.
            case R.id.change:
                checkTips();
                findViewById(R.id.changing).setVisibility(View.VISIBLE);
                if (mPlayer != null) {
                    mPlayer.pause();
                }
                TextView changeButton = findViewById(R.id.change);
                RecyclerView listThumb = findViewById(R.id.list_thumb);
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) listThumb.getLayoutParams();
                // A hidden container means realtime mode is active, so this branch switches to
                // flat mode.
                if (this.mContainer.getVisibility() == View.GONE) {
                    this.mContainer.setVisibility(View.VISIBLE);
                    changeButton.setText("切换实时编辑");
                    findViewById(R.id.list_asset).setVisibility(View.GONE);
                    findViewById(R.id.seek_bar_container).setVisibility(View.GONE);
                    // The thumb list attaches to the parent's bottom here and to its top in the
                    // other branch.
                    layoutParams.topToBottom = ConstraintLayout.LayoutParams.UNSET;
                    layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
                    // The surface and overlay are hidden 200 ms after the layout change, while the
                    // changing overlay still covers the screen.
                    new Handler().postDelayed(() -> {
                        findViewById(R.id.surface_container).setVisibility(View.GONE);
                        playerSurfaceView.setVisibility(View.GONE);
                        overlay.setVisibility(View.GONE);
                    }, 200);
                } else {
                    this.mContainer.setVisibility(View.GONE);
                    findViewById(R.id.surface_container).setVisibility(View.VISIBLE);
                    changeButton.setText("切换平面编辑");
                    findViewById(R.id.list_asset).setVisibility(View.VISIBLE);
                    findViewById(R.id.seek_bar_container).setVisibility(View.VISIBLE);
                    playerSurfaceView.setVisibility(View.VISIBLE);
                    overlay.setVisibility(View.VISIBLE);
                    layoutParams.topToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
                    layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
                }
                listThumb.setLayoutParams(layoutParams);
                new Handler().postDelayed(() -> {
                    findViewById(R.id.changing).setVisibility(View.GONE);
                }, 500);
                break;
            case R.id.view_tips:
                findViewById(R.id.view_tips).setVisibility(View.GONE);
                // Closing the first tip leads to the next one-time tip, the preview hint.
                checkFirstReplaceMedia();
                break;
            case R.id.iv_tips_multi_replace_close:
                findViewById(R.id.view_tips_multi_replace).setVisibility(View.GONE);
                break;
            case R.id.iv_tips_preview_close:
                findViewById(R.id.view_tips_preview).setVisibility(View.GONE);
                break;
            case R.id.iv_tips_render_close:
                findViewById(R.id.view_tips_render).setVisibility(View.GONE);
                // Closing the render tip leads to the mode-switch tip.
                checkChangeTips();
                break;
            case R.id.iv_edit_back:
                checkTips();
                findViewById(R.id.view_edit).setVisibility(View.GONE);
                findViewById(R.id.view_edit_1).setVisibility(View.VISIBLE);
                findViewById(R.id.test).setVisibility(View.GONE);
                // Clears the selection flag on the selected asset and all outlines, and unselects
                // the item in the asset list.
                if (mModel != null && mModel instanceof MediaUiModel2) {
                    ((MediaUiModel2) mModel).setIfSelect(false);
                }
                overlay.setPoints(null);
                overlay.setPointsList(null);
                mAssetListAdapter.setSelectItem(-1);
                break;
            case R.id.tv_matting:
                checkTips();
                // Only MediaUiModel2 assets can be matted: a video goes to MattingActivity with
                // its original and matted bitmaps placed on App, an image goes to
                // ApiMattingActivity with its current API matting result.
                if (mModel instanceof MediaUiModel2) {
                    if (FileUtils.ifVideo(mModel.getAssetPath())) {
                        App.getInstance().putOriBitmap(((MediaUiModel2) mModel).getOriBitmap());
                        App.getInstance().putMattingBitmap(((MediaUiModel2) mModel).getMatBitmap());
                        MattingActivity.start(this, mModel.getIfMatting(), REQUEST_SDK_MATTING);
                    } else {
                        ApiMattingActivity.start(this, mModel.getAssetPath(), ((MediaUiModel2) mModel).getApiMattingPath(), REQUEST_MATTING);
                    }
                }

                break;
            case R.id.tv_clip:
                checkTips();
                // The asset duration is divided by the template fps before it goes to the clip
                // screen; e.g. 75 and 25 give 3.0.
                float duration = mModel.getDuration() / mTemplateModel.fps;
                VideoClipActivity2.start(this, duration, mModel.getAssetPath(), REQUEST_CLIP_VIDEO);
                break;
            case R.id.tv_replace:
                checkTips();
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    PermissionUtil.showPermissionToast(this, getString(R.string.permission_pick_media), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_SINGLE);
                } else {
                    pickSingleMedia();
                }
                break;
            case R.id.btn_kx_close:
            // Closing and confirming the matting notice both continue to the preview.
            case R.id.btn_kx_confirm:
                startPreview();
                viewKxConfirm.setVisibility(View.GONE);
                break;
            case R.id.tv_fit:
                // Fit and fill change how the image sits in its slot and are pushed to the player
                // at once.
                if (mModel != null) {
                    mModel.setImageAssetFit();
                    setReplaceJson();
                }
                break;
            case R.id.tv_fill:
                if (mModel != null) {
                    mModel.setImageAssetFill();
                    setReplaceJson();
                }
                break;
            case R.id.iv_play:
                if (mPlayer == null) {
                    return;
                }
                // Pausing draws the asset outlines on the paused frame; playing clears them and
                // lets updateTimestamp move the asset list again.
                if (this.mPlayer.isPlaying()) {
                    ivPlay.setSelected(false);
                    this.mPlayer.pause();
                    showTextBox(null);
                } else {
                    ivPlay.setSelected(true);
                    this.mPlayer.start();
                    ifCheckThumb = false;
                    overlay.setPointsList(null);
                    overlay.setPoints(null);
                }
                break;
            case R.id.tv_tips_change_edi_close:
                findViewById(R.id.view_tips_edit_change).setVisibility(View.GONE);
                // Stored as the string "false", which checkChangeTips tests so the tip is not
                // shown again.
                CacheHelper.getInstance().put("ifFirstChange", "false");
                break;
            default:
                break;
        }
    }

    /**
     * Hides any first-use tip still on screen; only hiding the mode-switch tip also records it as
     * seen.
     */
    private void checkTips() {
        if (findViewById(R.id.view_tips_render).getVisibility() == View.VISIBLE)
            findViewById(R.id.view_tips_render).setVisibility(View.GONE);
        if (findViewById(R.id.view_tips_preview).getVisibility() == View.VISIBLE)
            findViewById(R.id.view_tips_preview).setVisibility(View.GONE);
        if (findViewById(R.id.view_tips_multi_replace).getVisibility() == View.VISIBLE) {
            findViewById(R.id.view_tips_multi_replace).setVisibility(View.GONE);
        }
        if (findViewById(R.id.view_tips_edit_change).getVisibility() == View.VISIBLE) {
            findViewById(R.id.view_tips_edit_change).setVisibility(View.GONE);
            CacheHelper.getInstance().put("ifFirstChange", "false");
        }
    }

    /**
     * Shows the render tip the first time it is asked for and returns true only then; passing
     * false hides it.
     */
    public boolean showRenderTips(boolean ifShow) {
        if (ifShow) {
            if (!TextUtils.equals(CacheHelper.getInstance().getAsString("ifFirstOutput"), "false")) {
                findViewById(R.id.view_tips_render).setVisibility(View.VISIBLE);
                CacheHelper.getInstance().put("ifFirstOutput", "false");
                return true;
            }
        } else {
            findViewById(R.id.view_tips_render).setVisibility(View.GONE);
        }

        return false;
    }

    /**
     * Builds the replace JSON on a new thread and shows RealtimePreviewFragment with the
     * multi-size folder and music. ifDestroy is checked before starting and again on the UI
     * thread, so no fragment transaction runs after onDestroy.
     */
    private void startPreview() {
        if (ifDestroy) return;
        findViewById(R.id.view_tips_preview).setVisibility(View.GONE);
        findViewById(R.id.test).setVisibility(View.GONE);
        findViewById(R.id.change).setVisibility(View.GONE);
        mTemplateModel.unselectAllAsset();
        new Thread(() -> {
            try {

                String replaceJson = mTemplateModel.getReplaceableJson(getExternalCacheDir().getPath(), false);
                runOnUiThread(() -> {
                    if (ifDestroy) return;

                    showProgressBar(false);
                    realtimePreviewFragment = RealtimePreviewFragment.newInstance(replaceJson, mRatioTemplateFolder, musicPath);
                    fragmentContainer.setVisibility(View.VISIBLE);
                    getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,
                            realtimePreviewFragment).commit();
                    getSupportFragmentManager().beginTransaction().show(realtimePreviewFragment);
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Templates that use matting show the confirmation panel first; its buttons then call
     * startPreview.
     */
    public void preview(View view) {
        checkTips();
        if (mTemplateModel != null) {
            if (mTemplateModel.ifHasMatting()) {
                this.viewKxConfirm.setVisibility(View.VISIBLE);
            } else {
                startPreview();
            }
        }
    }

    /**
     * Set first in onDestroy; startPreview reads it to stop work that would touch a destroyed
     * activity.
     */
    private boolean ifDestroy = false;

    @Override
    protected void onDestroy() {
        ifDestroy = true;
        // Releases the keyboard height watcher and stops the preview player before the activity is
        // torn down.
        mHeightProvider.release();
        if (this.mPlayer != null) {
            this.mPlayer.stop();
        }
        super.onDestroy();
    }

    /**
     * Shows the time as mm:ss and scrolls the asset list to the asset playing at t; e.g. 75.4
     * shows "01:15". Before the second range starts the list snaps to item 0; otherwise the first
     * range with start <= t <= end is chosen, and if none contains t the list stays put.
     */
    private void updateTimestamp(double t) {
        if (ifCheckThumb) return;
        RecyclerView assetList = findViewById(R.id.list_asset);
        tvCurrent.setText(String.format("%02d:%02d", (int) (t / 60), (int) (t % 60)));
        if (linearLayoutManager == null) return;
        // Snap to start so the target item lines up with the list's leading edge.
        LinearSmoothScroller smoothScroller = new LinearSmoothScroller(this) {
            @Override
            protected int getHorizontalSnapPreference() {
                return SNAP_TO_START;
            }

            @Override
            protected int getVerticalSnapPreference() {
                return SNAP_TO_START;
            }
        };
        if (assetTimeRanges.size() > 1 && t < assetTimeRanges.get(1).start) {
            smoothScroller.setTargetPosition(0);
            linearLayoutManager.startSmoothScroll(smoothScroller);
            return;
        }
        for (int i = 0; i < assetTimeRanges.size(); i++) {
            if (assetTimeRanges.get(i).start <= t && assetTimeRanges.get(i).end >= t) {
                smoothScroller.setTargetPosition(i);
                linearLayoutManager.startSmoothScroll(smoothScroller);
                break;
            }
        }
    }

    @Override
    protected void onPause() {
        // Saves the draft on every pause: current replace JSON, time, and a cover bitmap once flat
        // views exist. A non-product draft is flagged for resuming on the home screen; a product
        // draft clears that flag.
        try {
            if (draftData != null && mTemplateModel != null) {
                draftData.setReplaceJson(mTemplateModel.getReplaceableJson(getExternalCacheDir().getPath(), false));
                draftData.setTime(System.currentTimeMillis());
                if (mTemplateViews != null && mTemplateViews.size() > 0) {
                    draftData.setCoverUrl(mGroupThumbAdapter.saveBitmap(mTemplateModel.getSize()[0], mTemplateModel.getSize()[1]).filePath);
                }
                draftData.update(draftData.getId());
                if (!draftData.isProduct()) {
                    CacheHelper.getInstance().put("isShowResumeDraft", "true");
                    CacheHelper.getInstance().put("draftId", "" + draftData.getId());
                } else {
                    CacheHelper.getInstance().put("isShowResumeDraft", "false");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (this.mPlayer != null) {
            this.mPlayer.pause();
            ivPlay.setSelected(false);
        }
        // The edit mode is stored by reading the switch button's label: the label set in flat mode
        // stores "false", any other stores "true", and onPostExecute restores it on the next open.
        TextView changeButton = findViewById(R.id.change);
        if (TextUtils.equals("切换实时编辑", changeButton.getText().toString())) {
            CacheHelper.getInstance().put("ifRealtimeEdit", "false");
        } else {
            CacheHelper.getInstance().put("ifRealtimeEdit", "true");
        }
        super.onPause();
    }

    private void initAssetList() {
        // The layout manager is kept in a field because updateTimestamp scrolls through it and
        // does nothing while it is null.
        RecyclerView assetList = this.findViewById(R.id.list_asset);
        assetList.setLayoutManager(linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        assetList.setAdapter(mAssetListAdapter = new AssetListAdapter(this));
        mAssetListAdapter.setList(assetTimeRanges);
        mAssetListAdapter.setListener(new AssetListAdapter.OnAssetClickListener() {
            @Override
            public void onItemClick(AssetTimeRange range) {
                if (mPlayer != null && range != null) {
                    mPlayer.seek((int) (range.getCenter() * mPreviewTemplate.frameRate()));
                    seekBar.setProgress((int) (range.getCenter() * mPreviewTemplate.frameRate()));
                    mPlayer.pause();
                    mPlayer.updateCurrentFrame(true);
                    ivPlay.setSelected(false);
                    showTextBox(range.ui);
                    if (range.ui instanceof MediaUiModel) {
                        pickMedia((MediaUiModel2) range.ui);
                        overlay.setAssetUi(range.ui);
                    } else {
                        findViewById(R.id.view_edit).setVisibility(View.GONE);
                        findViewById(R.id.view_edit_1).setVisibility(View.VISIBLE);
                        findViewById(R.id.test).setVisibility(View.GONE);
                        overlay.setAssetUi(null);
                    }
                }
            }

            @Override
            public void onItemEdit(AssetTimeRange range) {
                if (mPlayer != null) {
                    mPlayer.pause();
                    ivPlay.setSelected(false);
                }
                showTextBox(range.ui);
                if (range.ui instanceof TextUiModel) {
                    editText((TextUiModel) range.ui);
                } else {
                    doubleClickPickMedia((MediaUiModel2) range.ui);
                }
            }
        });
    }

    private void initThumb() {
        RecyclerView listThumb = findViewById(R.id.list_thumb);
        listThumb.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        listThumb.addItemDecoration(new GroupThumbDecoration());
        listThumb.setAdapter(mGroupThumbAdapter = new GroupThumbAdapter());
        mGroupThumbAdapter.setOnItemSelectedListener(new GroupThumbAdapter.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int groupIndex) {
                ifCheckThumb = true;
                checkTips();
                selectGroup(groupIndex);
                findViewById(R.id.view_edit).setVisibility(View.GONE);
                findViewById(R.id.view_edit_1).setVisibility(View.VISIBLE);
                findViewById(R.id.test).setVisibility(View.GONE);
            }

            @Override
            public void onItemEdit(int groupIndex, int index) {

            }
        });
    }

    /**
     * Shows only the view at index and makes it current; startAnim is called on every view, hidden
     * ones included. Selection and overlay outlines are cleared.
     */
    public void selectGroup(int index) {
        mTemplateModel.unselectAllAsset();
        for (int i = 0; i < mTemplateViews.size(); i++) {
            mTemplateViews.get(i).setVisibility(i == index ? View.VISIBLE : View.GONE);
            mTemplateViews.get(i).startAnim();
            if (i == index) {
                currentTemplateView = mTemplateViews.get(i);
            }
        }
        this.overlay.setPointsList(null);
        this.overlay.setPoints(null);
    }

    public void refreshGroupThumb() {
        this.mGroupThumbAdapter.notifyDataSetChanged();
    }

    public void done(View view) {
        checkTips();
        render();
    }

    public void showShareDialog() {
        hideDetailFragment();
        ShareFragment shareFragment = ShareFragment.newInstance(1, templateInfo.templateId, templateInfo.templateName, templateInfo.coverImage);
        fragmentContainer.setVisibility(View.VISIBLE);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, shareFragment).commit();
        getSupportFragmentManager().beginTransaction().show(shareFragment);
    }

    /**
     * Starts the export flow: stops playback, clears selection, pauses any preview fragment and
     * saves a cover bitmap on the calling thread, then runs the server checks on a network thread.
     */
    public void render() {
        if (this.mPlayer != null) {
            this.mPlayer.pause();
            ivPlay.setSelected(false);
        }
        findViewById(R.id.test).setVisibility(View.GONE);
        mTemplateModel.unselectAllAsset();
        this.overlay.setPoints(null);
        this.overlay.setPointsList(null);
        if (this.fragmentContainer.getVisibility() == View.VISIBLE) {
            if (realtimePreviewFragment != null) {
                realtimePreviewFragment.pause();
            }
            if (serverRenderPreviewFragment != null) {
                serverRenderPreviewFragment.pause();
            }
        }

        TemplateView.BitmapInfo info = mGroupThumbAdapter.saveBitmap(mTemplateModel.getSize()[0], mTemplateModel.getSize()[1]);
        showProgressBar(true);
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                String token = App.getInstance().getToken();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("token", token);
                String result = OkHttpPool.request(jsonObject.toString(), OkHttpPool.getHeader("/user/info/app_index", jsonObject));
                UserInfoData data = OkHttpPool.GSON_INSTANCE.fromJson(result, UserInfoData.class);
                // A user without a bound phone gets the binding dialog, and the flow stops here.
                if (data.errno == 0) {
                    if (TextUtils.isEmpty(data.data.info.tel_phone)) {
                        showProgressBar(false);
                        bandWXFragment = new BandWXFragment(data.data.info.unionid);
                        showDialog(bandWXFragment);
                        return;
                    }
                }
                // A product is created when there is no id or the id is longer than 10 characters,
                // i.e. a timestamp draft id; createProduct overwrites product_id only on success.
                if (TextUtils.isEmpty(product_id) || product_id.length() > 10) {
                    createProduct(info.filePath);
                }
                if (TextUtils.isEmpty(product_id)) {
                    ToastUtil.showShortToastCenter("请求失败，请重试。");
                    showProgressBar(false);
                }
                if (!TextUtils.isEmpty(product_id)) {
                    // Each export gets a new log; its record id is what the cost query and the
                    // later charge refer to.
                    String[] tempList = createLogNew(product_id);
                    log_id = tempList[0];
                    record_id = tempList[1];
                    JSONObject jsonObjectNew = new JSONObject();
                    jsonObjectNew.put("token", token);
                    JSONArray recordIds = new JSONArray();
                    recordIds.put(record_id);
                    jsonObjectNew.put("record_ids", recordIds);
                    String pointResult = OkHttpPool.request(jsonObjectNew.toString(), OkHttpPool.getHeader("/workbench/render/get-render-cost", jsonObjectNew));
                    JSONObject resultJsonObject = new JSONObject(pointResult);
                    if (resultJsonObject.optInt("errno", -1) == 0) {
                        int point = resultJsonObject.optJSONObject("data").optInt("point");
                        UserRights userRights = UserRights.getRights();
                        if (userRights.errno == 0) {
                            showProgressBar(false);
                            // Points left are size minus used; e.g. 100 - 70 = 30, so a cost of 20
                            // opens the enough-points dialog and a cost of 40 the not-enough one.
                            int canUse = userRights.data.point_size - userRights.data.point_used;
                            if (canUse >= point) {
                                showDialog(PayEnoughFragment.newInstance(point + "", canUse + ""));
                            } else {
                                showDialog(PayNotEnoughFragment.newInstance(point + "", canUse + "", true));
                            }
                        } else {
                            ToastUtil.showShortToastCenter(resultJsonObject.optString("errormsg"));
                            showProgressBar(false);
                        }
                    } else {
                        ToastUtil.showShortToastCenter(resultJsonObject.optString("errormsg"));
                        showProgressBar(false);
                    }
                }
            } catch (Exception e) {
                showProgressBar(false);
                e.printStackTrace();
            }
        });
    }

    /**
     * Uploads the cover bitmap (falling back to the template cover when no URL comes back) and
     * creates a server product. product_id changes only when errno is 0, and the draft id is then
     * set to product_id in either case. The request blocks, so callers run it off the main thread.
     */
    private void createProduct(String filePath) throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("token", App.getInstance().getToken());
        jsonObject.put("art_name", templateInfo.templateName);
        String coverUrl = AliYunUtil.getInstance().getUploadKeyAndUploadFile(filePath,
                App.getInstance().getToken());
        jsonObject.put("cover_image", TextUtils.isEmpty(coverUrl) ? templateInfo.coverImage : coverUrl);
        jsonObject.put("template_id", templateInfo.templateId);
        jsonObject.put("replaceable_json", "[]");
        jsonObject.put("watermark_list", "[]");
        jsonObject.put("template_type", "1");
        jsonObject.put("source", "2");
        jsonObject.put("background_music_status", "1");
        jsonObject.put("material_music_status", "1");
        Map<String, String> headerCreateProduct = OkHttpPool.getHeader("/workbench/product/create_product", jsonObject);
        String result = OkHttpPool.request(jsonObject.toString(), headerCreateProduct);
        JSONObject jsonObjectResult = new JSONObject(result);
        int errorCode = jsonObjectResult.optInt("errno", -1);
        if (errorCode == 0) {
            JSONObject jsonObjectData = jsonObjectResult.optJSONObject("data");
            JSONObject jsonObjectProduct = jsonObjectData.optJSONObject("product");
            product_id = jsonObjectProduct.optString("id");
        }
        draftData.setDraftId(product_id);
        draftData.update(draftData.getId());
    }

    /**
     * Puts a fragment into the dialog container on the UI thread, so network callbacks can open
     * pay and bind dialogs.
     */
    public void showDialog(Fragment fragment) {
        runOnUiThread(() -> {
            findViewById(R.id.dialog_container).setVisibility(View.VISIBLE);
            getSupportFragmentManager().beginTransaction().replace(R.id.dialog_container,
                    fragment).commit();
            getSupportFragmentManager().beginTransaction().show(fragment);
        });
    }

    /**
     * Creates a render log for a product and returns {log id, record id}; both entries stay null
     * when errno is not 0. It blocks on the request.
     */
    public static String[] createLogNew(String product_id) throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("token", App.getInstance().getToken());
        jsonObject.put("product_id", product_id);
        jsonObject.put("format_type", "mp4");
        jsonObject.put("output_type", "25");
        jsonObject.put("enable_watermark", 1);
        jsonObject.put("source", "2");
        String result = OkHttpPool.request(jsonObject.toString(), OkHttpPool.getHeader("/workbench/product/create_log", jsonObject));
        JSONObject jsonObjectResult = new JSONObject(result);
        String[] param = new String[2];
        int errorCode = jsonObjectResult.optInt("errno", -1);
        if (errorCode == 0) {
            JSONObject jsonObjectData = jsonObjectResult.optJSONObject("data");
            JSONObject jsonObjectLog = jsonObjectData.optJSONObject("log");
            param[0] = jsonObjectLog.optString("id");
            param[1] = jsonObjectLog.optString("record_id");
        }
        return param;
    }

    /**
     * Renders the final video on the device. The export view is set up on the UI thread, the
     * render template is built from configJson's own folder, and a new thread commits the replace
     * data, stream defaults and optional watermark before rendering to a fresh file in the outputs
     * folder.
     */
    public void startRender(boolean ifWaterMark) {
        runOnUiThread(() -> {
            hideDetailFragment();
            if (mTemplateViews.size() > 0) {
                TemplateView.BitmapInfo info = this.mGroupThumbAdapter.saveBitmap(mTemplateModel.getSize()[0], mTemplateModel.getSize()[1]);
                exportView.setUpExportView(info.bitmap, info.filePath);
            }
        });
        SXTemplate renderTemplate = new SXTemplate(configJson.templateFolder, configJson.content, configJson.type,
                SXTemplate.TemplateUsage.kForRender);
        new Thread(() -> {
            try {
                // Render JSON is made with the flag set to true, while the draft stores the false
                // variant that onPause and setUpPlayer also use.
                String replaceJson = mTemplateModel.getReplaceableJson(getExternalCacheDir().getPath(), true);
                draftData.setReplaceJson(mTemplateModel.getReplaceableJson(getExternalCacheDir().getPath(),
                        false));
                draftData.setTime(System.currentTimeMillis());
                draftData.update(draftData.getId());
                renderTemplate.setReplaceableJson(replaceJson);
                renderTemplate.setDrawTextCacheDir(getExternalCacheDir().getPath());
                renderTemplate.enableSourcePrepare();
                renderTemplate.commit();
                // Each key of the preview result becomes a stream default value, its JSON array
                // read as a float array.
                if (!TextUtils.isEmpty(templateDataJson)) {
                    JSONObject jsonObject = new JSONObject(templateDataJson);
                    Iterator<String> iterator = jsonObject.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next().toString();
                        renderTemplate.setStreamDefaultValue(key, AssetUi.getFloatArray(jsonObject.getJSONArray(key)));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any setup failure ends the thread before a render is created.
                return;
            }

            if (ifWaterMark) {
                App.getInstance().copyWaterMark();
                renderTemplate.addWatermark(getExternalFilesDir("resource").getPath() + "/WaterMark/watermark.png"
                        , new Point(0, 0), new android.graphics.PointF(1, 1), 0, 0);
            }

            tempPath = getTempOutputPath();

            SXTemplateRender sxTemplateRender = new SXTemplateRender(renderTemplate, musicPath, tempPath);

            sxTemplateRender.setRenderListener(new SXRenderListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onUpdate(int percentage) {
                    // Progress is only shown while the screen is on and the app is in front;
                    // otherwise the render is cancelled and the export view offers a retry that
                    // calls startRender again. A hidden export view also cancels it.
                    boolean ifScreenOn = ((PowerManager) TemplateRealtimeEditActivity.this.getSystemService(Context.POWER_SERVICE)).isScreenOn();
                    if (ifScreenOn && Utils.isAppOnForeground(TemplateRealtimeEditActivity.this)) {
                        if (exportView.getVisibility() == View.VISIBLE) {
                            exportView.setCurrentProgress(percentage);
                        } else {
                            exportView.setCurrentProgress(0.0F);
                            sxTemplateRender.cancel();
                        }
                    } else {
                        exportView.setCurrentProgress(0.0F);
                        sxTemplateRender.cancel();
                        exportView.renderFailedUi(() -> {
                            startRender(ifWaterMark);
                        });
                    }
                }

                @Override
                public void onFinish(boolean success, String message) {
                    // A successful render saves the video path in the draft and moves on to the
                    // server steps in finishProduct; a failure shows the message.
                    if (!success) {
                        Toast.makeText(TemplateRealtimeEditActivity.this, message, Toast.LENGTH_SHORT).show();
                    } else {
                        draftData.setVideoPath(tempPath);
                        draftData.update(draftData.getId());
                        finishProduct();
                    }
                }

                @Override
                public void onCancel() {

                }
            });
            sxTemplateRender.start();
        }).start();
    }

    /**
     * Closes the server draft for product_id, then uploads the rendered file and updates the log;
     * a non-zero errno shows the server message.
     */
    public void finishProduct() {
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                String token = App.getInstance().getToken();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("token", token);
                jsonObject.put("product_id", product_id);
                String json = OkHttpPool.request(jsonObject.toString(), OkHttpPool.getHeader("/workbench/product/app_close_draft", jsonObject));
                if (!TextUtils.isEmpty(json)) {
                    JSONObject jsonObject1 = new JSONObject(json);
                    int errorCode = jsonObject1.optInt("errno", -1);
                    if (errorCode == 0) {
                        updateVideoAndUpdateProduct(tempPath, log_id);
                    } else {
                        ToastUtil.showShortToastCenter(jsonObject1.optString("errormsg", "请求失败，请重试。"));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Uploads the file, then reports its URL against the log; the report runs on another network
     * task.
     */
    public void updateVideoAndUpdateProduct(String tempPath, String log_id) throws Exception {
        String url = AliYunUtil.getInstance().getUploadKeyAndUploadFile(tempPath,
                App.getInstance().getToken());
        updateVideoUrlAndCharge(url, log_id);
    }

    /**
     * Sends the uploaded URL as both the result and the preview video, then charges the render
     * record. Only when the charge succeeds is the draft marked as a product under product_id and
     * the video copied to the album.
     */
    public void updateVideoUrlAndCharge(String url, String logId) {
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                String token = App.getInstance().getToken();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("token", token);
                jsonObject.put("log_id", logId);
                jsonObject.put("result_video_url", url);
                jsonObject.put("preview_video_url", url);
                String json = OkHttpPool.request(jsonObject.toString(), OkHttpPool.getHeader("/workbench/product/update_log", jsonObject));
                JSONObject jsonObject1 = new JSONObject(json);
                int errorCode = jsonObject1.optInt("errno", -1);
                if (errorCode == 0) {
                    JSONObject jsonObjectNew = new JSONObject();
                    jsonObjectNew.put("token", App.getInstance().getToken());
                    JSONArray recordIds = new JSONArray();
                    recordIds.put(record_id);
                    jsonObjectNew.put("record_ids", recordIds);
                    String chargeResult = OkHttpPool.request(jsonObjectNew.toString(), OkHttpPool.getHeader("/workbench/render/charge-multiple", jsonObjectNew));
                    int errorCodeCharge = new JSONObject(chargeResult).optInt("errno", -1);
                    if (errorCodeCharge == 0) {
                        draftData.setProduct(true);
                        draftData.setDraftId(product_id);
                        draftData.update(draftData.getId());
                        copyToAlbum();
                    }
                } else {
                    ToastUtil.showShortToastCenter(jsonObject1.optString("errormsg", "请求失败，请重试。"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public void copyToAlbum() {
        runOnUiThread(() -> {
            // Without write permission the request uses REQUEST_PERMISSION_RENDER, whose grant
            // calls this method again.
            if (ContextCompat.checkSelfPermission(TemplateRealtimeEditActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                PermissionUtil.showPermissionToast(TemplateRealtimeEditActivity.this, getString(R.string.permission_save_product), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_RENDER);
            } else {
                // Copies the render into the camera folder, asks the media scanner to index it and
                // opens ExportActivity, whose result decides in onActivityResult whether this
                // editor closes.
                String saveTo = getRealOutputPath();
                FileUtils.copyFile(tempPath, saveTo);
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.fromFile(new File(saveTo)));
                TemplateRealtimeEditActivity.this.sendBroadcast(intent);
                ExportActivity.start(TemplateRealtimeEditActivity.this, saveTo, templateInfo.templateName, templateInfo.coverImage, draftData.getDraftId(), REQUEST_EXPORT);
                exportView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Background half of createProduct(boolean): uploads the cover, creates the product, then a
     * log, and starts the local render once a log id exists. ifCancelServerRender is checked
     * between steps, a server error or empty reply stops the chain, and any exception shows the
     * network banner whose retry starts over from createProduct(boolean).
     */
    public void createProductBackGround(boolean ifWaterMark, String filePath) {
        AppExecutors.getInstance().diskIO().execute(() -> {
            try {
                String token = App.getInstance().getToken();
                ifCancelServerRender = false;
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("token", token);
                jsonObject.put("art_name", templateInfo.templateName);
                String coverUrl = AliYunUtil.getInstance().getUploadKeyAndUploadFile(filePath,
                        App.getInstance().getToken());
                jsonObject.put("cover_image", TextUtils.isEmpty(coverUrl) ? templateInfo.coverImage : coverUrl);
                jsonObject.put("template_id", templateInfo.templateId);
                jsonObject.put("replaceable_json", "[]");
                jsonObject.put("watermark_list", "[]");
                jsonObject.put("template_type", "1");
                jsonObject.put("source", "2");
                jsonObject.put("background_music_status", "1");
                jsonObject.put("material_music_status", "1");
                if (ifCancelServerRender) return;
                Map<String, String> headerCreateProduct = OkHttpPool.getHeader("/workbench/product/create_product", jsonObject);
                String result = OkHttpPool.request(jsonObject.toString(), headerCreateProduct);
                // A reply, even an error, means the network is reachable, so the disconnect banner
                // is hidden.
                runOnUiThread(() -> {
                    networkDisconnectView.show(false);
                });

                if (!TextUtils.isEmpty(result)) {
                    JSONObject jsonObjectResult = new JSONObject(result);
                    int errorCode = jsonObjectResult.optInt("errno", -1);
                    if (errorCode == 0) {
                        JSONObject jsonObjectData = jsonObjectResult.optJSONObject("data");
                        JSONObject jsonObjectProduct = jsonObjectData.optJSONObject("product");
                        this.product_id = jsonObjectProduct.optString("id");
                    } else {
                        ToastUtil.showShortToastCenter(jsonObjectResult.optString("errormsg", "请求失败，请重试。"));
                        return;
                    }
                } else {
                    return;
                }
                if (ifCancelServerRender) return;
                String[] logIds = createLogNew(product_id);
                log_id = logIds[0];
                record_id = logIds[1];
                if (ifCancelServerRender) return;
                showProgressBar(false);
                if (!TextUtils.isEmpty(log_id)) {
                    startRender(ifWaterMark);
                }
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> {
                            networkDisconnectView.show(true);
                            networkDisconnectView.setRetryListener(view -> {
                                createProduct(ifWaterMark);
                            });
                        }
                );
            } finally {
                // Whatever the outcome, the progress dialog is dismissed and the mode-switch tip
                // may be shown.
                runOnUiThread(() -> {
                    checkChangeTips();
                    showProgressBar(false);
                });
            }
        });
    }

    /**
     * Removes open fragments and saves the cover bitmap on the UI thread, then hands the file path
     * to createProductBackGround.
     */
    public void createProduct(boolean ifWaterMark) {
            runOnUiThread(() -> {
            hideDetailFragment();
            TemplateView.BitmapInfo info = mGroupThumbAdapter.saveBitmap(mTemplateModel.getSize()[0], mTemplateModel.getSize()[1]);
            showProgressBar(true);
            createProductBackGround(ifWaterMark, info.filePath);
        });
    }

    /**
     * Output in the app's own outputs folder, named by the current time in milliseconds.
     */
    private String getTempOutputPath() {
        File outputFolder = getExternalFilesDir("outputs");
        return outputFolder.getPath() + "/" + System.currentTimeMillis() + ".mp4";
    }

    /**
     * Creates DCIM/Camera if needed and returns a file path in it, prefixed and named by the
     * current time.
     */
    private String getRealOutputPath() {
        File cameraFolder = new File(Environment.getExternalStorageDirectory()
                + File.separator + Environment.DIRECTORY_DCIM + File.separator + "Camera");
        if (!cameraFolder.exists()) {
            cameraFolder.mkdirs();
        }
        return Environment.getExternalStorageDirectory()
                + File.separator + Environment.DIRECTORY_DCIM + File.separator + "Camera/pelreno" + System.currentTimeMillis() + ".mp4";
    }

    @Override
    public void doubleClickPickMedia(MediaUiModel model) {
        this.mModel = model;
        checkTips();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            PermissionUtil.showPermissionToast(this, getString(R.string.permission_pick_media), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_SINGLE);
        } else {
            pickSingleMedia();
        }
    }

    @Override
    public void pickMedia(MediaUiModel mediaUiModel) {
        checkTips();
        this.mModel = mediaUiModel;
        if (mModel == null) {
            findViewById(R.id.view_edit).setVisibility(View.GONE);
            findViewById(R.id.view_edit_1).setVisibility(View.VISIBLE);
            findViewById(R.id.test).setVisibility(View.GONE);
        } else {
            findViewById(R.id.view_edit).setVisibility(View.VISIBLE);
            findViewById(R.id.view_edit_1).setVisibility(View.GONE);
            if (FileUtils.ifVideo(mModel.getAssetPath())) {
                findViewById(R.id.tv_clip).setVisibility(View.VISIBLE);
                findViewById(R.id.tv_matting).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tv_matting)).setText("抠像");
            } else {
                findViewById(R.id.tv_clip).setVisibility(View.GONE);
                findViewById(R.id.tv_matting).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tv_matting)).setText("抠图");
            }
            List<AssetModel> models = mTemplateModel.getReplaceableAssets();
            for (AssetModel assetModel : models) {
                if (assetModel.ui instanceof MediaUiModel2 && assetModel.ui != mModel) {
                    ((MediaUiModel2) assetModel.ui).setIfSelect(false);
                }
            }
        }
    }

    /**
     * Shows the replace tip once; the stored "false" keeps it from coming back.
     */
    private void checkFirstReplace() {
        String ifFirst = CacheHelper.getInstance().getAsString("ifFirstEditMedia");
        if (!TextUtils.equals(ifFirst, "false")) {
            findViewById(R.id.view_tips).setVisibility(View.VISIBLE);
            CacheHelper.getInstance().put("ifFirstEditMedia", "false");
        }
    }

    /**
     * The picker limit is the number of replaceable assets not yet replaced; e.g. 5 replaceable
     * with 2 already replaced allows 3. Each replaceable asset is read as a MediaUiModel here.
     */
    private void pickMultiImage() {
        List<AssetModel> assetModels = mTemplateModel.getReplaceableAssets();
        int maxSelect = 0;
        for (AssetModel m : assetModels) {
            if (!((MediaUiModel) m.ui).getIfReplace()) {
                maxSelect++;
            }
        }
        if (maxSelect <= 0) {
            Toast.makeText(TemplateRealtimeEditActivity.this, "无可替换素材", Toast.LENGTH_SHORT).show();
            return;
        }
        findViewById(R.id.view_tips_multi_replace).setVisibility(View.GONE);
        Matisse.from(TemplateRealtimeEditActivity.this)
                .choose(EnumSet.of(MimeType.JPEG, MimeType.PNG,
                        MimeType.MPEG, MimeType.MP4, MimeType.QUICKTIME, MimeType.THREEGPP, MimeType.THREEGPP2,
                        MimeType.MKV, MimeType.WEBM, MimeType.TS, MimeType.AVI, MimeType.GIF, MimeType.WEBP), false)
                .maxSelectable(maxSelect)
                .countable(true)
                .picDetail(true)
                .showSingleMediaType(false)
                .showBottom(true)
                .spanCount(3)
                .selectMode(3)
                .ifAllFirst(false)
                .imageEngine(new GlideEngine())
                .forResult(REQUEST_MULTI_IMAGE);
    }

    /**
     * The permission is checked again because gestures reach this method without going through the
     * replace button. Assets that need an upload for AI processing accept only JPEG and PNG;
     * others also accept video and animated formats.
     */
    private void pickSingleMedia() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            PermissionUtil.showPermissionToast(this, getString(R.string.permission_pick_media), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_SINGLE);
            return;
        }
        if (((MediaUiModel2) mModel).ifNeedUploadImage()) {
            Matisse.from(this)
                    .choose(EnumSet.of(MimeType.JPEG, MimeType.PNG))
                    .maxSelectable(1)
                    .showSingleMediaType(true)
                    .picDetail(false)
                    .countable(false)
                    .showBottom(false)
                    .forResult(REQUEST_SINGLE_MEDIA);
        } else {
            Matisse.from(this)
                    .choose(EnumSet.of(MimeType.JPEG, MimeType.PNG,
                            MimeType.MPEG, MimeType.MP4, MimeType.QUICKTIME, MimeType.THREEGPP, MimeType.THREEGPP2,
                            MimeType.MKV, MimeType.WEBM, MimeType.TS, MimeType.AVI, MimeType.GIF, MimeType.WEBP))
                    .maxSelectable(1)
                    .showSingleMediaType(true)
                    .picDetail(false)
                    .countable(false)
                    .showBottom(false)
                    .forResult(REQUEST_SINGLE_MEDIA);
        }
    }

    @Override
    public void editText(TextUiModel textUiModel) {
        checkTips();
        findViewById(R.id.view_edit).setVisibility(View.GONE);
        findViewById(R.id.view_edit_1).setVisibility(View.VISIBLE);
        findViewById(R.id.test).setVisibility(View.GONE);
        mTextEditLayout.setVisibility(View.VISIBLE);
        mTextEditLayout.setupWith(textUiModel);
        mTextEditLayout.showEditLayout();
    }

    @Override
    public String getDefaultFontFile() {
        return mTextEditLayout.getFirstFontFile();
    }

    public void close(View view) {
        onBackPressed();
    }

    public void batchImport(View view) {
        checkTips();
        if (ContextCompat.checkSelfPermission(TemplateRealtimeEditActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            PermissionUtil.showPermissionToast(TemplateRealtimeEditActivity.this, getString(R.string.permission_pick_media), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_MULTI);
        } else {
            pickMultiImage();
        }
    }

    /**
     * Empties every text asset, then redraws groups 1 through groupSize (the groups map is read
     * from 1 up) and pushes the change to the player.
     */
    public void clearText(View view) {
        checkTips();
        if (this.mTemplateModel != null && this.mTemplateModel.mAssets != null) {
            for (int i = 0; i < this.mTemplateModel.mAssets.size(); i++) {
                if (mTemplateModel.mAssets.get(i).ui instanceof TextUiModel) {
                    ((TextUiModel) mTemplateModel.mAssets.get(i).ui).setText("", true);
                }
            }

            for (int i = 1; i <= mTemplateModel.groupSize; i++) {
                mTemplateModel.groups.get(i).notifyRedraw();
            }
        }
        ToastUtil.showShortToastCenter("文案已全部清空");
        setReplaceJson();
    }

    /**
     * Loads the template off the main thread: re-initialises the SDK licence when needed, reads
     * the config, builds the model and the asset time ranges, and restores draft or product edits.
     * onPostExecute then builds the flat views, the player and the lists.
     */
    class LoadTemplateTask extends AsyncTask<String, Void, TemplateModel> {

        @Override
        protected TemplateModel doInBackground(String... strings) {
            TemplateModel templateModel = null;
            try {
                if (TextUtils.isEmpty(strings[0])) {
                    ToastUtil.showShortToastCenter("模板下载出错！请重试！");
                    finish();
                }
                // When the SDK is not valid the licence is fetched and the model initialised
                // before any SDK class is used.
                if (!SXVideoSDK.instance().isValid()) {
                    App.getInstance().getLicense();
                    App.getInstance().initModel();
                }
                configJson = FileUtils.readConfigJson(new File(strings[0]));
                if (configJson == null) {
                    ToastUtil.showShortToastCenter("模板加密出错！请重试或联系我们！");
                    finish();
                }
                configUtils = new SXConfigUtils(configJson.content);

                templateModel = new TemplateModel(configJson.templateFolder, configJson.content, TemplateRealtimeEditActivity.this);
                assetTimeRanges = new ArrayList<>();

                // Each replaceable asset's first time range is paired with the model asset that
                // has the same ui group and index; a range with no match keeps a null ui.
                for (SXTemplateAssetTimeRange range : configUtils.getReplaceableAssetTimeRange()) {
                    JSONObject assetJsonObject = new JSONObject(range.getAsset().getAsstJson());
                    int group = assetJsonObject.optJSONObject("ui").optInt("group");
                    int index = assetJsonObject.optJSONObject("ui").optInt("index");
                    AssetTimeRange assetTimeRange = new AssetTimeRange();
                    assetTimeRange.start = ((SXTimeRange) range.getTimeRanges().get(0)).getStart();
                    assetTimeRange.end = ((SXTimeRange) range.getTimeRanges().get(0)).getEnd();
                    for (AssetModel assetModel : templateModel.mAssets) {
                        if (assetModel.ui.group == group && assetModel.ui.index == index) {
                            assetTimeRange.ui = assetModel.ui;
                            break;
                        }
                    }
                    assetTimeRanges.add(assetTimeRange);
                }

                assetTimeRanges.sort(AssetTimeRange::compareTo);
                templateModel.setDesignFont();
                // Types 1 and 2 restore from the draft's replace JSON; type 3 restores from the
                // product's draft and asset list.
                if (type == 1 || type == 2) {
                    String replaceJson = draftData.getReplaceJson();
                    if (!TextUtils.isEmpty(replaceJson)) {
                        templateModel.recoverFromReplaceJson(replaceJson);
                    }
                } else if (type == 3) {
                    // The product draft may hold a nested "draft" string; if that does not parse,
                    // the whole draft string is parsed instead.
                    JSONObject jsonObject = new JSONObject(productDetailData.product.draft);
                    String tempDraft = jsonObject.optString("draft");
                    TemplateDraft templateDraft = TemplateDraft.fromJson(tempDraft);
                    if (templateDraft == null) {
                        templateDraft = TemplateDraft.fromJson(productDetailData.product.draft);
                    }
                    if (templateDraft != null) {
                        templateModel.recoverFromNewDraft(templateDraft.templateDraft.assets, productDetailData.asset_list);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return templateModel;
        }

        @Override
        protected void onPostExecute(TemplateModel templateModel) {
            // No model means loading failed, so the editor closes.
            if (templateModel == null) {
                finish();
                return;
            }
            if (templateModel != null) {
                mTemplateModel = templateModel;
                mTemplateModel.setOnAssetUnselectedListener(new TemplateModel.OnAssetUnselected() {
                    @Override
                    public void onUnselect() {
                        findViewById(R.id.view_edit).setVisibility(View.GONE);
                        findViewById(R.id.view_edit_1).setVisibility(View.VISIBLE);
                        findViewById(R.id.test).setVisibility(View.GONE);
                    }

                    @Override
                    public void onMediaSelect(RectF rect) {
                        View view = findViewById(R.id.test);
                        view.setVisibility(View.VISIBLE);
                        ConstraintLayout.LayoutParams p = (ConstraintLayout.LayoutParams) view.getLayoutParams();
                        int currentLeft = currentTemplateView.getLeft();
                        int currentTop = currentTemplateView.getTop();
                        p.leftMargin = (int) (rect.left + currentLeft + (rect.width() - p.width) / 2);
                        p.topMargin = (int) rect.top + currentTop - p.height - ScreenUtil.INSTANCE.dp2px(10);
                        view.setLayoutParams(p);
                        view.setVisibility(View.VISIBLE);
                    }
                });
                mGroupThumbAdapter.setTemplateModel(templateModel);

                aiProcessUtil = new AiProcessUtil(templateModel);
                // Groups are numbered from 1 to groupSize; those whose getVisibility() is true get
                // no view, and only the adapter's first index starts visible.
                for (int i = 1; i <= templateModel.groupSize; i++) {
                    if (templateModel.groups.get(i).getVisibility()) {
                        continue;
                    }
                    TemplateView templateView = new TemplateView(TemplateRealtimeEditActivity.this);
                    templateView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    templateView.setBackgroundColor(Color.BLACK);
                    templateView.setVisibility(i == mGroupThumbAdapter.getFirstIndex() ? View.VISIBLE : View.GONE);

                    GroupModel g = templateModel.groups.get(i);

                    FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    params1.gravity = Gravity.CENTER;
                    templateView.setAssetGroup(g);
                    mTemplateViews.add(templateView);
                    mContainer.addView(templateView, params1);
                }
                // The first created view is current until selectGroup changes it.
                currentTemplateView = mTemplateViews.get(0);
            }

            TemplateRealtimeEditActivity.this.findViewById(R.id.view_init).setVisibility(View.GONE);
            TemplateRealtimeEditActivity.this.findViewById(R.id.change).setVisibility(View.VISIBLE);

            // With no replaceable assets the batch button and its tip are hidden and the
            // clear-text button moves to the left edge.
            if (mTemplateModel.getReplaceableAssets().size() <= 0) {
                findViewById(R.id.tv_multi_replace).setVisibility(View.GONE);
                findViewById(R.id.view_tips_multi_replace).setVisibility(View.GONE);
                TextView tv = findViewById(R.id.tv_clear_text);
                ConstraintLayout.LayoutParams pm = (ConstraintLayout.LayoutParams) tv.getLayoutParams();
                pm.leftMargin = 0;
                tv.setLayoutParams(pm);
            } else {
                String ifFirstShow = CacheHelper.getInstance().getAsString("ifFirstEdit");
                if (!TextUtils.equals(ifFirstShow, "false")) {
                    findViewById(R.id.view_tips_multi_replace).setVisibility(View.VISIBLE);
                    CacheHelper.getInstance().put("ifFirstEdit", "false");
                } else {
                    checkChangeTips();
                }
            }

            try {
                // The player must exist before initAssetList, whose clicks seek it.
                setUpPlayer();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            initAssetList();
            overlay.setTemplateSize(mTemplateModel.getSize());
            // Sizing is postponed 500 ms so setUpSurfaceView reads the container's laid-out width
            // and height.
            new Handler().postDelayed(() -> setUpSurfaceView(), 500);

            TemplateRealtimeEditActivity.this.findViewById(R.id.bottom_container).setVisibility(View.VISIBLE);
            TemplateRealtimeEditActivity.this.findViewById(R.id.view_edit_1).setVisibility(View.VISIBLE);

            TextView changeButton = findViewById(R.id.change);
            RecyclerView listThumb = findViewById(R.id.list_thumb);
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) listThumb.getLayoutParams();

            // Restores the mode saved by onPause, defaulting to flat when nothing was stored.
            if (TextUtils.equals("true", CacheHelper.getInstance().getAsString("ifRealtimeEdit"))) {
                mContainer.setVisibility(View.GONE);
                findViewById(R.id.surface_container).setVisibility(View.VISIBLE);
                changeButton.setText("切换平面编辑");
                findViewById(R.id.list_asset).setVisibility(View.VISIBLE);
                findViewById(R.id.seek_bar_container).setVisibility(View.VISIBLE);
                findViewById(R.id.surface_container).setVisibility(View.VISIBLE);
                playerSurfaceView.setVisibility(View.VISIBLE);
                overlay.setVisibility(View.VISIBLE);
                // In realtime mode the thumb list is pinned to the parent's top, and in flat mode
                // to its bottom.
                layoutParams.topToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
                layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
            } else {
                TemplateRealtimeEditActivity.this.mContainer.setVisibility(View.VISIBLE);
                changeButton.setText("切换实时编辑");
                findViewById(R.id.list_asset).setVisibility(View.GONE);
                findViewById(R.id.seek_bar_container).setVisibility(View.GONE);
                layoutParams.topToBottom = ConstraintLayout.LayoutParams.UNSET;
                layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;

            }

            listThumb.setLayoutParams(layoutParams);
        }

    }

    /**
     * Sets matting on the first asset of the given group, redraws the group and invalidates the
     * view at currentIndex in mTemplateViews.
     */
    public void setMatting(int currentIndex, int groupIndex, boolean ifMatting) {
        ((MediaUiModel) mTemplateModel.groups.get(groupIndex).getAssets().get(0).ui).setIfMatting(ifMatting);
        mTemplateModel.groups.get(groupIndex).notifyRedraw();
        mTemplateViews.get(currentIndex).invalidate();
    }

    /**
     * Shows the mode-switch tip until the user closes it; its close button is wired here.
     */
    private void checkChangeTips() {
        String ifFirstChange = CacheHelper.getInstance().getAsString("ifFirstChange");
        if (!TextUtils.equals(ifFirstChange, "false")) {
            findViewById(R.id.view_tips_edit_change).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_tips_change_edi_close).setOnClickListener(this::onClick);
        }
    }

    /**
     * Fits the template's aspect ratio into the container with integer math; e.g. 1080x1920 in
     * 1000x1000: 0.5625 < 1, so height is 1000 and width 1000*1080/1920 = 562. The result is
     * copied to the overlay and kept as the original size.
     */
    private void setUpSurfaceView() {
        FrameLayout container = findViewById(R.id.surface_container);

        int[] size = mTemplateModel.getSize();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) playerSurfaceView.getLayoutParams();
        if (size[0] / (float) size[1] < container.getWidth() / (float) container.getHeight()) {
            params.height = container.getHeight();
            params.width = container.getHeight() * size[0] / size[1];

        } else {
            params.width = container.getWidth();
            params.height = container.getWidth() * size[1] / size[0];
        }
        params.gravity = Gravity.CENTER;
        playerSurfaceView.setLayoutParams(params);
        FrameLayout.LayoutParams newParams = new FrameLayout.LayoutParams(params);
        overlay.setLayoutParams(newParams);
        surfaceOriginalWidth = params.width;
        surfaceOriginalHeight = params.height;
    }

    /**
     * Builds the preview template from the multi-size folder at half resolution with the current
     * replace data, attaches it to the surface and wires progress to the seek bar and clock. The
     * preview always carries the watermark. Running it again, as after SDK matting, replaces
     * mPlayer.
     */
    private void setUpPlayer() throws JSONException {
        mPreviewTemplate = new SXTemplate(mRatioTemplateFolder, configJson.content, configJson.type,
                SXTemplate.TemplateUsage.kForPreview);
        mPreviewTemplate.setReplaceableJson(mTemplateModel.getReplaceableJson(getExternalCacheDir().getPath(), false));
        mPreviewTemplate.setResolutionRatio(SXTemplate.SXResolutionRatio.Ratio50);
        mPreviewTemplate.setDrawTextCacheDir(getExternalCacheDir().getPath());
        mPreviewTemplate.enableSourcePrepare();
        this.mPlayer = playerSurfaceView.setTemplate(mPreviewTemplate);
        playerSurfaceView.setPlayCallback(new SXTemplatePlayer.PlayStateListener() {
            @Override
            public void onProgressChanged(int value) {
                runOnUiThread(() -> {
                    seekBar.setProgress(value);
                    // Progress comes in frames; the clock gets seconds plus 0.2 before
                    // updateTimestamp formats it.
                    updateTimestamp((double) value / mPreviewTemplate.frameRate() + 0.2);
                });
            }

            @Override
            public void onFinish() {
                runOnUiThread(() -> {
                    ivPlay.setSelected(false);
                    seekBar.setProgress(seekBar.getMax());
                });
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek the player; programmatic progress just updates the clock
                // and list.
                if (fromUser && TemplateRealtimeEditActivity.this.mPlayer != null) {
                    mPlayer.seek(progress);
                    overlay.setPoints(null);
                    overlay.setPointsList(null);
                }
                updateTimestamp((double) progress / mPreviewTemplate.frameRate() + 0.2);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Background music replaces the template audio in the preview.
        if (musicPath != null) {
            mPlayer.replaceAudio(musicPath);
        }

        mPreviewTemplate.commit();
        App.getInstance().copyWaterMark();
        mPreviewTemplate.addWatermark(getExternalFilesDir("resource").getPath() + "/WaterMark/watermark.png"
                , new Point(0, 0), new android.graphics.PointF(1, 1), 0, 0);

        // Duration is in frames, so mm:ss divides by the frame rate; e.g. 900 frames at 30 fps
        // give "00:30".
        int duration = mPreviewTemplate.realDuration();
        this.seekBar.setMax(duration);

        int min = duration / mPreviewTemplate.frameRate() / 60;
        int s = duration / mPreviewTemplate.frameRate() % 60;

        this.tvTotal.setText(String.format("%02d:%02d", min, s));
        this.seekBar.setProgress(0);
        // For resumed drafts and products the replace JSON is set on the player again after the
        // commit.
        if (type != 0) {
            mPlayer.setReplaceJson(mTemplateModel.getReplaceableJson(getExternalCacheDir().getPath(), false));
        }
        findViewById(R.id.bottom_container).setVisibility(View.VISIBLE);
    }

    /**
     * Sets an image on the first asset of the group shown by the view at arrayIndex and refreshes
     * that thumbnail and view.
     */
    public void setImageAsset(String filePath) {
        ((MediaUiModel) mTemplateViews.get(arrayIndex).getGroupModel().getFirstAssetModel().ui).setImageAsset(filePath);
        mGroupThumbAdapter.notifyItemChanged(arrayIndex);
        mTemplateViews.get(arrayIndex).invalidate();
    }

    private int lastHeight = -1;

    /**
     * Shows the preview hint once after the first replace tip is closed.
     */
    private void checkFirstReplaceMedia() {
        String ifFirstReplaceMedia = CacheHelper.getInstance().getAsString("ifFirstReplaceMedia");
        if (!TextUtils.equals(ifFirstReplaceMedia, "false")) {
            findViewById(R.id.view_tips_preview).setVisibility(View.VISIBLE);
            CacheHelper.getInstance().put("ifFirstReplaceMedia", "false");
        }
    }

    /**
     * Rebuilds the whole replace JSON from the model and redraws the current frame; synchronized
     * because the overlay, the lists and picker results all call it, and errors are only logged.
     */
    public synchronized void setReplaceJson() {
        try {
            mPlayer.setReplaceJson(mTemplateModel.getReplaceableJson(getExternalCacheDir().getPath(), false));
            mPlayer.updateCurrentFrame(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as setReplaceJson, but holds the lock for another 50 ms, so back-to-back callers are
     * spaced apart.
     */
    public synchronized void setReplaceJsonDelay() {
        try {
            mPlayer.setReplaceJson(mTemplateModel.getReplaceableJson(getExternalCacheDir().getPath(), false));
            mPlayer.updateCurrentFrame(true);
            Thread.sleep(50);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The extension is the text after the last dot; e.g. "clip.v2.mp4" gives "mp4" and a path
        // without a dot gives "". A new file clears any matting on the asset.
        if (requestCode == REQUEST_SINGLE_MEDIA && resultCode == RESULT_OK) {
            List<String> paths = Matisse.obtainPathResult(data);
            if (paths == null || paths.size() == 0) return;
            String path = paths.get(0);
            if (TextUtils.isEmpty(path)) return;
            String extension = "";
            int dot = path.lastIndexOf(".");
            if (dot >= 0) {
                extension = path.substring(dot + 1);
            }
            mModel.setIfMatting(false);
            // Assets that need an upload go to AI processing, with the progress dialog shown until
            // its callback.
            if (((MediaUiModel2) mModel).ifNeedUploadImage()) {
                showProgressBar(true);
                aiProcessUtil.upLoadAndProcessAi(extension, path, mModel, () -> {
                    showProgressBar(false);
                });
                checkFirstReplace();
            } else {
                String mimeType = MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(extension);
                if (MimeType.isImage(mimeType)) {
                    findViewById(R.id.tv_clip).setVisibility(View.GONE);
                    findViewById(R.id.tv_matting).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.tv_matting)).setText("抠图");
                    mModel.setImageAsset(path);
                    setReplaceJson();
                    checkFirstReplace();
                } else if (MimeType.isVideo(mimeType)) {
                    // A video is not set directly; it goes to the clip screen with the slot's
                    // duration, and the clip result sets it.
                    super.onActivityResult(requestCode, resultCode, data);
                    hideDetailFragment();
                    float duration = mModel.getDuration() / mTemplateModel.fps;
                    VideoClipActivity2.start(TemplateRealtimeEditActivity.this, duration, path, REQUEST_CLIP_VIDEO);
                } else {
                    Log.e(TAG, "unknown mime type: " + path);
                }
            }
        } else if (requestCode == REQUEST_MULTI_IMAGE) {
            if (resultCode == RESULT_OK) {
                List<String> paths = Matisse.obtainPathResult(data);
                // Matched files are applied to the model on a worker thread; the first affected
                // group is then selected in the thumbnails and the player refreshed.
                new Thread(() -> {
                    if (mTemplateModel != null) {
                        int firstSelectIndex = mTemplateModel.setReplaceFiles(paths);
                        runOnUiThread(() -> {
                            checkFirstReplace();
                            mGroupThumbAdapter.setSelectedItem(firstSelectIndex);
                            setReplaceJson();
                        });
                    }
                }).start();
            }
        } else if (requestCode == REQUEST_CLIP_VIDEO && resultCode == RESULT_OK) {
            String filePath = data.getStringExtra("path");
            boolean mute = data.getBooleanExtra("mute", false);
            float startTime = data.getFloatExtra("start_time", 0);
            // Without an "ifMatting" extra the selected asset keeps its matting setting (off when none is selected).
            boolean ifMatting = data.getBooleanExtra("ifMatting", mModel != null && mModel.getIfMatting());
            // With no selected asset the clip is applied to the asset at groupIndex in mAssets.
            if (mModel != null) {
                mModel.setVideoPath(filePath, mute, startTime);
                mModel.setIfMatting(ifMatting);
                findViewById(R.id.tv_clip).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tv_matting)).setText("抠像");
            } else {
                ((MediaUiModel) mTemplateModel.mAssets.get(groupIndex).ui).setIfMatting(ifMatting);
                ((MediaUiModel) mTemplateModel.mAssets.get(groupIndex).ui).setVideoPath(filePath, mute, startTime);
            }
            setReplaceJson();
            checkFirstReplace();
        } else if (requestCode == REQUEST_PREVIEW) {
            // The JSON is kept even when the preview is cancelled; only RESULT_OK starts the
            // export.
            templateDataJson = data.getStringExtra("json");
            if (resultCode == RESULT_OK) {
                render();
            }
        } else if (requestCode == REQUEST_MATTING) {
            if (resultCode == RESULT_OK && mModel instanceof MediaUiModel2) {
                // The API matting result path is stored, or the asset is reset to its own file
                // when API matting is not used.
                if (data.getBooleanExtra("ifUseApiMatting", false)) {
                    ((MediaUiModel2) mModel).setApiMatting(data.getStringExtra("mattingPath"));
                } else {
                    mModel.setImageAsset(mModel.getAssetPath());
                }
                setReplaceJson();
            }
        } else if (requestCode == REQUEST_SDK_MATTING && resultCode == RESULT_OK) {
            // SDK matting changes what the preview template must draw, so the player is rebuilt
            // and returned to the same frame.
            mModel.setIfMatting(data.getBooleanExtra("ifMatting", false));
            try {
                int progress = seekBar.getProgress();
                setUpPlayer();
                mPlayer.seek(progress);
                seekBar.setProgress(progress);
                mPlayer.updateCurrentFrame(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == REQUEST_EXPORT) {
            if (resultCode == RESULT_OK) {
                // A finished export closes the editor with RESULT_OK for the caller of start.
                setResult(RESULT_OK);
                finish();
            } else {
                // Otherwise editing continues in a new draft copied from this one with a timestamp
                // id, leaving the exported draft as saved.
                DraftData newDraftData = new DraftData();
                newDraftData.setCoverUrl(draftData.getCoverUrl());
                newDraftData.setUserId(draftData.getUserId());
                newDraftData.setTemplatePath(draftData.getTemplatePath());
                newDraftData.setReplaceJson(draftData.getReplaceJson());
                newDraftData.setTime(System.currentTimeMillis());
                newDraftData.setDraftId("" + System.currentTimeMillis());
                newDraftData.setTemplateInfoJson(draftData.getTemplateInfoJson());
                newDraftData.save();
                draftData = newDraftData;
            }
        } else if (requestCode == REQUEST_AliPAY) {
            // After a successful payment the export flow is started again from the server checks.
            if (resultCode == RESULT_OK) {
                hideDetailFragment();
                render();
            }
        } else if (requestCode == 10103) {
            // Results with this request code are handed to Tencent.onActivityResultData with a
            // listener that ignores every callback.
            IUiListener listener = new IUiListener() {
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
            };
            Tencent.onActivityResultData(requestCode, resultCode, data, listener);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grant array, as after a cancelled prompt, is ignored.
        if (grantResults.length <= 0) {
            return;
        }
        if (requestCode == REQUEST_PERMISSION_SINGLE) {
            // Each grant repeats the action that asked for it.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.pickSingleMedia();
            }
        } else if (requestCode == REQUEST_PERMISSION_MULTI) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.pickMultiImage();
            }
        } else if (requestCode == REQUEST_PERMISSION_RENDER) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                copyToAlbum();
            }
        } else if (requestCode == PERMISSION_STORAGE) {
            // A storage grant restarts template loading.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                new LoadTemplateTask().execute(mTemplateFolder);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes open fragments or dialogs first, then the text editor, and only then leaves
        // the editor.
        if (this.fragmentContainer.getVisibility() == View.VISIBLE ||
                findViewById(R.id.dialog_container).getVisibility() == View.VISIBLE) {
            hideDetailFragment();
            findViewById(R.id.change).setVisibility(View.VISIBLE);
        } else if (mTextEditLayout.getVisibility() == View.VISIBLE) {
            mTextEditLayout.hide();
        } else {
            super.onBackPressed();
        }
    }


    /**
     * Removes every fragment in the manager, stopping any BandWXFragment timer first, and commits
     * synchronously so both containers can be hidden at once afterwards.
     */
    public void hideDetailFragment() {
        if (fragmentContainer.getVisibility() == View.VISIBLE ||
                findViewById(R.id.dialog_container).getVisibility() == View.VISIBLE) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            List<Fragment> fragments = fm.getFragments();
            for (int i = 0; i < fragments.size(); i++) {
                Fragment fragment = fragments.get(i);
                if (fragment instanceof BandWXFragment) {
                    ((BandWXFragment) fragment).clearTimer();
                }
                fragmentTransaction.remove(fragment);
            }
            fragmentTransaction.commitNow();
            fragmentContainer.setVisibility(View.GONE);
            findViewById(R.id.dialog_container).setVisibility(View.GONE);
        }
    }
}
