/*
 * Hosts the template editing screen: it loads a template folder into a TemplateModel on a
 * background task and builds TemplateViews for the model's groups inside a container. Taps on
 * those views come back through the AssetDelegate callbacks and lead to media pickers, clipping,
 * matting and text editing, and the picked files return through onActivityResult into the selected
 * MediaUiModel. Producing a video first checks the user's phone binding and render cost on the
 * server. It then either renders locally with SXTemplateRender or polls a server render, and on
 * success both paths copy the file to the album and open ExportActivity. Edits are saved into a
 * DraftData record on every pause, and the server ids product_id, log_id and record_id are shared
 * fields that the network steps fill in order.
 */
package com.pelreno.app.standardtemplate;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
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
import com.pelreno.app.standardtemplate.adapter.GroupThumbAdapter;
import com.pelreno.app.standardtemplate.fragment.BandWXFragment;
import com.pelreno.app.standardtemplate.fragment.NoPayNumFragment;
import com.pelreno.app.standardtemplate.fragment.PayFragment;
import com.pelreno.app.standardtemplate.fragment.RealtimePreviewFragment;
import com.pelreno.app.standardtemplate.model.AssetModel;
import com.pelreno.app.standardtemplate.model.AssetUi;
import com.pelreno.app.standardtemplate.model.GroupModel;
import com.pelreno.app.standardtemplate.model.MediaUiModel;
import com.pelreno.app.standardtemplate.model.MediaUiModel2;
import com.pelreno.app.standardtemplate.model.RenderLog;
import com.pelreno.app.standardtemplate.model.TemplateConfigJson;
import com.pelreno.app.standardtemplate.model.TemplateDetail;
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
import com.pelreno.app.widget.ProgressDialog;
import com.quaveren.SXVideoSDK;
import com.quaveren.sxvideoengine.SXRenderListener;
import com.quaveren.sxvideoengine.SXTemplate;
import com.quaveren.sxvideoengine.SXTemplateRender;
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
 * Implements AssetDelegate so the TemplateViews can report taps on media and text assets back
 * here; those callbacks set mModel, which most of the later media actions read.
 */
public class TemplateEditActivity extends BaseActivity implements AssetDelegate {

    private static final String TAG = "TemplateEditActivity";
    private static final String TYPE = "TYPE";
    private static final String KEY_FOLDER = "KEY_FOLDER";
    private static final String RATIO_FOLDER = "RATIO_FOLDER";
    /**
     * Each request code below routes one branch in onActivityResult or onRequestPermissionsResult,
     * so the values must stay distinct from one another and from the 10103 code checked there.
     */
    private static final int REQUEST_SINGLE_MEDIA = 0x000b;
    private static final int REQUEST_MULTI_IMAGE = 0x000c;
    private static final int REQUEST_CLIP_VIDEO = 0x001f;
    private static final int REQUEST_PERMISSION_MULTI = 0x0015;
    private static final int REQUEST_PERMISSION_SINGLE = 0x0016;
    private static final int REQUEST_PERMISSION_RENDER = 0x0017;
    private static final int REQUEST_MATTING = 0x0033;
    /**
     * Both start methods use this as the request code, so the caller's onActivityResult sees this
     * screen finish with RESULT_OK after a successful export.
     */
    public static final int REQUEST_EDIT_TEMPLATE = 2000;
    public static final int REQUEST_AliPAY = 81;
    private FrameLayout mContainer;
    /**
     * Read by LoadTemplateTask from the template folder and reused by startRender to build the
     * render-time SXTemplate, so local rendering depends on the load having produced it.
     */
    public TemplateConfigJson configJson;
    public NetworkDisconnectView networkDisconnectView;
    public TemplateModel mTemplateModel;
    /**
     * Holds one view per group that passes the visibility check in onPostExecute, in group order.
     * Index 0 supplies the cover bitmaps, and a list index is not the same as a group number.
     */
    private ArrayList<TemplateView> mTemplateViews;
    /**
     * Set only from the REQUEST_PREVIEW result; startRender turns each of its keys into a stream
     * default value on the render template.
     */
    private String templateDataJson;
    /**
     * product_id comes from the intent, from a short draft id or from create_product. log_id and
     * record_id come from createLogNew, and renderServer uses them to render and to charge.
     */
    String product_id, log_id, record_id;
    /**
     * Output file in the app's outputs folder; startRender or renderServer writes it, and
     * copyToAlbum copies it out.
     */
    String tempPath;
    public String musicPath;
    private GroupThumbAdapter mGroupThumbAdapter;
    private TemplateInfo templateInfo;
    /**
     * Index into mTemplateViews that setImageAsset uses to pick the group whose first asset is
     * replaced.
     */
    private int arrayIndex;
    /**
     * The media asset currently being worked on, set by pickMedia and doubleClickPickMedia; the
     * replace, clip and matting results in onActivityResult all write into it.
     */
    private MediaUiModel mModel;
    private TextAssetEditLayout mTextEditLayout;
    private FrameLayout fragmentContainer;
    private HeightProvider mHeightProvider;
    private AiProcessUtil aiProcessUtil;
    private static final int REQUEST_PREVIEW = 0x0029;
    private static final int REQUEST_EXPORT = 0x0047;
    public final int PERMISSION_STORAGE = 2001;
    private static final int REQUEST_SDK_MATTING = 0x003d;

    /**
     * Updated by selectGroup; onMediaSelect adds this view's left and top to place the media edit
     * bar.
     */
    private TemplateView currentTemplateView;//当前选择对组


    private int groupIndex;
    //抠像提示
    private FrameLayout viewKxConfirm;
    private int type;
    private String mTemplateFolder, mRatioTemplateFolder;
    private ServerRenderPreviewFragment serverRenderPreviewFragment;
    private RealtimePreviewFragment realtimePreviewFragment;
    private PayFragment payFragment;
    private NoPayNumFragment noPayNumFragment;
    private DraftData draftData;
    /**
     * Cancellation flag shared by renderServer's worker, its download callback and the progress UI
     * callbacks. It is cleared at the start of renderServer and createProductBackGround, and set
     * when the export view is found hidden.
     */
    private boolean ifCancelServerRender = false;
    //作品信息
    private ProductDetail.ProductDetailData productDetailData;
    private BandWXFragment bandWXFragment;
    /**
     * Set in onDestroy and checked by startPreview before and after its background work, so no
     * fragment transaction is started on a destroyed activity.
     */
    private boolean ifDestroy = false;

    /**
     * Resolves both folders with FileUtils.findTemplateFolder and passes type through to onCreate.
     * A null folder argument shows a toast and starts nothing, and the result comes back under
     * REQUEST_EDIT_TEMPLATE.
     */
    public static void start(Activity context, String templateFolder,
                             String ratioTemplateFolder,
                             String jsonInfo, int type, DraftData draftData, String musicPath) {
        Intent intent = new Intent(context, TemplateEditActivity.class);
        if (templateFolder == null) {
            ToastUtil.showShortToastCenter("模板数据错误。");
            return;
        }
        String templateFolderPath = FileUtils.findTemplateFolder(new File(templateFolder));
        if (templateFolderPath == null) {
            ToastUtil.showShortToastCenter("模板数据错误。");
        }
        if (ratioTemplateFolder == null) {
            ToastUtil.showShortToastCenter("多分辨率模板数据错误。");
            return;
        }
        String ratioFolderPath = FileUtils.findTemplateFolder(new File(ratioTemplateFolder));
        if (ratioFolderPath == null) {
            ToastUtil.showShortToastCenter("多分辨率模板数据错误。");
        }
        intent.putExtra(KEY_FOLDER, templateFolderPath);
        intent.putExtra(TYPE, type);
        intent.putExtra(RATIO_FOLDER, ratioFolderPath);
        intent.putExtra("draftData", draftData);
        intent.putExtra("templateInfoJson", jsonInfo);
        intent.putExtra("musicPath", musicPath);
        context.startActivityForResult(intent, REQUEST_EDIT_TEMPLATE);
    }

    /**
     * Variant for reopening a saved product: type is fixed to 3, which makes onCreate read
     * productDetailJson and makes LoadTemplateTask restore the product's draft.
     */
    public static void start(Activity context, String templateFolder,
                             String ratioTemplateFolder, String jsonInfo,
                             String productData, String musicPath, DraftData draftData) {
        Intent intent = new Intent(context, TemplateEditActivity.class);
        if (templateFolder == null) {
            ToastUtil.showShortToastCenter("模板数据错误。");
            return;
        }
        String templateFolderPath = FileUtils.findTemplateFolder(new File(templateFolder));
        if (templateFolderPath == null) {
            ToastUtil.showShortToastCenter("模板数据错误。");
        }
        if (ratioTemplateFolder == null) {
            ToastUtil.showShortToastCenter("多分辨率模板数据错误。");
            return;
        }
        String ratioFolderPath = FileUtils.findTemplateFolder(new File(ratioTemplateFolder));
        if (ratioFolderPath == null) {
            ToastUtil.showShortToastCenter("多分辨率模板数据错误。");
        }
        intent.putExtra(KEY_FOLDER, templateFolderPath);
        intent.putExtra(TYPE, 3);
        intent.putExtra(RATIO_FOLDER, ratioFolderPath);
        intent.putExtra("templateInfoJson", jsonInfo);
        intent.putExtra("musicPath", musicPath);
        intent.putExtra("productDetailJson", productData);
        intent.putExtra("draftData", draftData);
        context.startActivityForResult(intent, REQUEST_EDIT_TEMPLATE);
    }

    /**
     * Shows the inline progress_view with a spinning progress_iv. The work runs directly on the
     * main thread and is posted through runOnUiThread from any other thread, so any thread can
     * call it.
     */
    public void showProgressBar1(boolean isLoading) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            findViewById(R.id.progress_view).setVisibility(isLoading ? View.VISIBLE : View.GONE);
            if (isLoading) {
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.progress_anim);
                LinearInterpolator lin = new LinearInterpolator();
                animation.setInterpolator(lin);
                findViewById(R.id.progress_iv).startAnimation(animation);
            }
        } else {
            runOnUiThread(() -> {
                findViewById(R.id.progress_view).setVisibility(isLoading ? View.VISIBLE : View.GONE);
                if (isLoading) {
                    Animation animation = AnimationUtils.loadAnimation(this, R.anim.progress_anim);
                    LinearInterpolator lin = new LinearInterpolator();
                    animation.setInterpolator(lin);
                    findViewById(R.id.progress_iv).startAnimation(animation);
                }
            });
        }
    }

    private ProgressDialog dialog = null;

    /**
     * Always posted with runOnUiThread so network workers can call it; a single ProgressDialog is
     * created lazily and reused for every show and dismiss.
     */
    public void showProgressBar(boolean visible) {
        runOnUiThread(() -> {
            if (null == dialog) {
                dialog = new ProgressDialog();
            }
            if (visible) {
                dialog.showDialog(this);
            } else {
                dialog.dismiss();
            }
        });
    }

    /**
     * Wires the click handlers, reads the intent extras and sets up draftData according to type,
     * then starts LoadTemplateTask. The views that need the model are only created in the task's
     * onPostExecute.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_template_edit);
        mContainer = findViewById(R.id.edit_view_container);
        // A tap on empty container space deselects all assets and swaps the media editing bar back
        // to the default toolbar.
        mContainer.setOnClickListener(v -> {
            mTemplateModel.unselectAllAsset();
            findViewById(R.id.view_edit).setVisibility(View.GONE);
            findViewById(R.id.view_edit_1).setVisibility(View.VISIBLE);
            findViewById(R.id.test).setVisibility(View.GONE);
        });
        fragmentContainer = findViewById(R.id.fragment_container);
        exportView = findViewById(R.id.export_view);
        viewKxConfirm = findViewById(R.id.kx_confirm);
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

        // type 0 creates a new draft, 3 edits a server product, and any other value reopens the
        // DraftData passed in the intent.
        type = getIntent().getIntExtra(TYPE, 0);
        mTemplateFolder = getIntent().getStringExtra(KEY_FOLDER);
        mRatioTemplateFolder = getIntent().getStringExtra(RATIO_FOLDER);

        networkDisconnectView = findViewById(R.id.network_view);
        templateInfo = TemplateInfo.fromJson(getIntent().getStringExtra("templateInfoJson"));
        musicPath = getIntent().getStringExtra("musicPath");
        draftData = (DraftData) getIntent().getSerializableExtra("draftData");

        switch (type) {
            case 0:
                //0-新建作品
                createDraft();
                break;
            case 3:
                //3-编辑作品
                productDetailData = ProductDetail.ProductDetailData.fromJson(getIntent().getStringExtra("productDetailJson"));
                // As in TemplateRealtimeEditActivity: a reopened product renders as itself.
                product_id = productDetailData.product.product_id;
                break;
            default:
                // A draft already marked as a product is copied into a fresh draft with a new
                // timestamp id. onPause and later saves then update the copy, and the product's
                // own record is left as it was.
                if (draftData.isProduct()) {
                    DraftData tempDraftData = new DraftData();
                    tempDraftData.setCoverUrl(draftData.getCoverUrl());
                    tempDraftData.setUserId(draftData.getUserId());
                    tempDraftData.setTemplatePath(draftData.getTemplatePath());
                    tempDraftData.setReplaceJson(this.draftData.getReplaceJson());
                    tempDraftData.setTime(System.currentTimeMillis());
                    tempDraftData.setDraftId(System.currentTimeMillis() + "");
                    tempDraftData.setTemplateInfoJson(this.draftData.getTemplateInfoJson());
                    tempDraftData.save();
                    draftData = tempDraftData;
                }
                // Ids shorter than 10 characters are server product ids (timestamp ids are 13).
                if (!TextUtils.isEmpty(draftData.getDraftId()) && draftData.getDraftId().length() < 10) {
                    product_id = draftData.getDraftId();
                }
                break;
        }

        // The loading overlay stays visible until onPostExecute hides it, whether or not the load
        // succeeded.
        findViewById(R.id.view_init).setVisibility(View.VISIBLE);
        // Assigned before the load task: TextAnimationModel asks getDefaultFontFile() while loading.
        mTextEditLayout = findViewById(R.id.text_edit_layout);
        ImageView ivLoading = findViewById(R.id.iv_loading);
        Glide.with(App.getInstance())
                .load(R.drawable.loading)
                .into(ivLoading);
        // The AsyncTask's onPostExecute is posted to the main thread. It therefore runs after
        // onCreate returns and finds mTemplateViews and mGroupThumbAdapter, which are created
        // below, already set.
        try {
            new LoadTemplateTask().execute(mTemplateFolder);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mTemplateViews = new ArrayList<>();
        initThumb();
        mTextEditLayout.setListener(new TextAssetEditLayout.OnCheckedChanged() {
            @Override
            public void onHeightChanged(int h) {
                // Passes the new text box height and the container height to the text asset's
                // group so the group can fit the box; nothing happens while the editor has no text
                // model.
                TextUiModel textUiModel = (TextUiModel) mTextEditLayout.getModel();
                if (textUiModel != null) {
                    mTemplateModel
                            .groups.get(textUiModel.group).setAdaptHeight(textUiModel, h, mContainer.getHeight());
                }
            }

            @Override
            public void onDownloadFailedListener() {
                // A failed download in the text editor shows the network view, and its retry
                // button asks the text layout to download again.
                networkDisconnectView.show(true);
                networkDisconnectView.setRetryListener(view -> mTextEditLayout.retryDownload());
            }
        });

        mHeightProvider = new HeightProvider(this).init();

        // Heights from 1 to 499 are ignored, 0 passes through, and heights over 1200 are halved.
        // For example, 300 is dropped, 800 is used as is and 1400 becomes 700; the result sizes
        // both the placeholder and the keyboard area.
        mHeightProvider.setHeightListener(height -> {
            if (height != 0 && height < 500) {
                return;
            }
            if (height > 1200) {
                height = height / 2;
            }
            mTextEditLayout.setPlaceHolderHeight(height);
            mTextEditLayout.setKeyboardHeight(height);
        });
    }

    /**
     * Saves a new local draft for a fresh work. Its id is the current millisecond time, a 13-digit
     * string, which the length checks in onCreate and render treat as not being a server product
     * id.
     */
    private void createDraft() {
        draftData = new DraftData();
        draftData.setCoverUrl(templateInfo.coverImage);
        draftData.setTemplateInfoJson(getIntent().getStringExtra("templateInfoJson"));
        draftData.setDraftId(System.currentTimeMillis() + "");
        draftData.setTemplatePath(mTemplateFolder);
        draftData.setRatioTemplatePath(mRatioTemplateFolder);
        draftData.setUserId(CacheHelper.getInstance().getAsString("user_id"));
        draftData.save();
    }

    /**
     * Shared click handler for the buttons wired in onCreate. The media actions rely on mModel
     * having been set by a pickMedia or doubleClickPickMedia callback.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.view_tips:
                findViewById(R.id.view_tips).setVisibility(View.GONE);
                // Dismissing the first-edit tip leads on to the one-time preview tip.
                checkFirstReplaceMedia();
                break;
            case R.id.tv_replace:
                checkTips();
                // Without storage permission the picker waits: a grant under
                // REQUEST_PERMISSION_SINGLE calls pickSingleMedia.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    PermissionUtil.showPermissionToast(
                            this,
                            getString(R.string.permission_pick_media),
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            REQUEST_PERMISSION_SINGLE);
                } else {
                    pickSingleMedia();
                }
                break;
            case R.id.tv_clip:
                checkTips();
                // Sends the asset's duration divided by the template fps, together with the
                // current file, to the clip screen; its result is handled under
                // REQUEST_CLIP_VIDEO.
                VideoClipActivity2.start(TemplateEditActivity.this, mModel.getDuration() / mTemplateModel.fps, mModel.getAssetPath(), REQUEST_CLIP_VIDEO);
                break;
            case R.id.tv_matting:
                checkTips();
                if (mModel instanceof MediaUiModel2) {
                    // Videos use SDK matting: the original and matted bitmaps are parked on App
                    // for MattingActivity, and the result arrives as REQUEST_SDK_MATTING. Images
                    // go to ApiMattingActivity with any earlier matting output and are answered
                    // under REQUEST_MATTING.
                    if (FileUtils.ifVideo(mModel.getAssetPath())) {
                        App.getInstance().putOriBitmap(((MediaUiModel2) mModel).getOriBitmap());
                        App.getInstance().putMattingBitmap(((MediaUiModel2) mModel).getMatBitmap());
                        MattingActivity.start(this, mModel.getIfMatting(), REQUEST_SDK_MATTING);
                    } else {
                        ApiMattingActivity.start(this, mModel.getAssetPath(), ((MediaUiModel2) mModel).getApiMattingPath(), REQUEST_MATTING);
                    }
                }
                break;
            case R.id.tv_fill:
                if (mModel != null) {
                    mModel.setImageAssetFill();
                }
                break;
            case R.id.tv_fit:
                if (mModel != null) {
                    mModel.setImageAssetFit();
                }
                break;
            case R.id.iv_edit_back:
                checkTips();
                findViewById(R.id.view_edit).setVisibility(View.GONE);
                findViewById(R.id.view_edit_1).setVisibility(View.VISIBLE);
                findViewById(R.id.test).setVisibility(View.GONE);
                if (mModel != null && mModel instanceof MediaUiModel2) {
                    ((MediaUiModel2) mModel).setIfSelect(false);
                }
                break;
            case R.id.btn_kx_close:
            // Both buttons of the matting notice continue to the preview. The notice appears only
            // when the model reports matting.
            case R.id.btn_kx_confirm:
                startPreview();
                viewKxConfirm.setVisibility(View.GONE);
                break;
            case R.id.iv_tips_multi_replace_close:
                findViewById(R.id.view_tips_multi_replace).setVisibility(View.GONE);
                break;
            case R.id.iv_tips_preview_close:
                findViewById(R.id.view_tips_preview).setVisibility(View.GONE);
                break;
            case R.id.iv_tips_render_close:
                findViewById(R.id.view_tips_render).setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Hides the three guide overlays. It is called at the start of most user actions so that a tip
     * does not stay over the editor.
     */
    private void checkTips() {
        if (findViewById(R.id.view_tips_render).getVisibility() == View.VISIBLE) {
            findViewById(R.id.view_tips_render).setVisibility(View.GONE);
        }
        if (findViewById(R.id.view_tips_preview).getVisibility() == View.VISIBLE) {
            findViewById(R.id.view_tips_preview).setVisibility(View.GONE);
        }
        if (findViewById(R.id.view_tips_multi_replace).getVisibility() == View.VISIBLE) {
            findViewById(R.id.view_tips_multi_replace).setVisibility(View.GONE);
        }
    }

    /**
     * ifDestroy is set before anything else, so that preview work finishing on a background thread
     * sees it.
     */
    @Override
    protected void onDestroy() {
        ifDestroy = true;
        mHeightProvider.release();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        try {
            if (draftData != null && mTemplateModel != null) {
                draftData.setReplaceJson(mTemplateModel.getReplaceableJson(getExternalCacheDir().getPath(), false));
                draftData.setTime(System.currentTimeMillis());
                if (mTemplateViews != null && mTemplateViews.size() > 0) {
                    TemplateView.BitmapInfo bitmapInfo = mTemplateViews.get(0).saveBitmap(mTemplateModel.getSize()[0], mTemplateModel.getSize()[1]);
                    draftData.setCoverUrl(bitmapInfo.filePath);
                }
                draftData.update(draftData.getId());
                if (!draftData.isProduct()) {
                    //记录作品信息
                    CacheHelper.getInstance().put("isShowResumeDraft", "true");
                    CacheHelper.getInstance().put("draftId", draftData.getId() + "");
                } else {
                    CacheHelper.getInstance().put("isShowResumeDraft", "false");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    /**
     * Sets up the horizontal strip of group thumbnails. Selecting one shows that group's
     * TemplateView and resets the toolbars.
     */
    private void initThumb() {
        RecyclerView thumbList = findViewById(R.id.list_thumb);
        thumbList.setLayoutManager(
                new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        thumbList.addItemDecoration(new GroupThumbDecoration());
        mGroupThumbAdapter = new GroupThumbAdapter();
        thumbList.setAdapter(mGroupThumbAdapter);
        mGroupThumbAdapter.setOnItemSelectedListener(new GroupThumbAdapter.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final int position) {
                checkTips();
                selectGroup(position);
                findViewById(R.id.view_edit).setVisibility(View.GONE);
                findViewById(R.id.view_edit_1).setVisibility(View.VISIBLE);
                findViewById(R.id.test).setVisibility(View.GONE);
            }

            @Override
            public void onItemEdit(int position, int width) {
            }
        });
    }

    /**
     * Shows only the view at position and hides the rest. startAnim is called on every view, and
     * currentTemplateView follows the shown one; position is an index into mTemplateViews.
     */
    public void selectGroup(int position) {
        mTemplateModel.unselectAllAsset();
        for (int i = 0; i < mTemplateViews.size(); i++) {
            mTemplateViews.get(i).setVisibility(i == position ? View.VISIBLE : View.GONE);
            mTemplateViews.get(i).startAnim();
            if (i == position) {
                currentTemplateView = mTemplateViews.get(i);
            }
        }

    }

    /**
     * Toolbar entry for producing the video; all of the work happens in render.
     */
    public void done(View view) {
        checkTips();
        render();
    }

    /**
     * When any asset uses matting, the notice is shown first and its buttons start the preview;
     * otherwise the preview starts directly. Nothing happens before the model has loaded.
     */
    public void preview(View view) {
        checkTips();
        if (mTemplateModel != null) {
            if (mTemplateModel.ifHasMatting()) {
                viewKxConfirm.setVisibility(View.VISIBLE);
            } else {
                startPreview();
            }
        }
    }


    /**
     * 分享
     */
    public void showShareDialog() {
        // Clears any open fragments first, then places the ShareFragment in fragment_container.
        hideDetailFragment();
        ShareFragment shareFragment = ShareFragment.newInstance(1, templateInfo.templateId, templateInfo.templateName, templateInfo.coverImage);
        fragmentContainer.setVisibility(View.VISIBLE);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, shareFragment).commit();
        getSupportFragmentManager().beginTransaction().show(shareFragment);
    }

    /**
     * 开始预览
     */
    private void startPreview() {
        // Server-rendered templates get a ServerRenderPreviewFragment with a cover of the first
        // group. Other templates build the replaceable JSON on a worker thread and open a
        // RealtimePreviewFragment with the ratio template folder and the music path.
        if (ifDestroy) {
            return;
        }
        findViewById(R.id.view_tips_preview).setVisibility(View.GONE);
        findViewById(R.id.test).setVisibility(View.GONE);
        mTemplateModel.unselectAllAsset();//取消选中
        if (templateInfo.ifRenderServer) {
            TemplateView.BitmapInfo bitmapInfo = null;
            String coverPath = null;
            if (mTemplateViews.size() > 0) {
                TemplateView.BitmapInfo bi = mTemplateViews.get(0).saveBitmap(mTemplateModel.getSize()[0], mTemplateModel.getSize()[1]);
                bitmapInfo = bi;
                coverPath = bi.filePath;
            }
            serverRenderPreviewFragment = ServerRenderPreviewFragment.newInstance(coverPath, templateInfo.toJson());
            fragmentContainer.setVisibility(View.VISIBLE);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, serverRenderPreviewFragment).commit();
            getSupportFragmentManager().beginTransaction().show(serverRenderPreviewFragment);
            TemplateView.BitmapInfo finalBitmapInfo = bitmapInfo;
            // commit() runs the transaction asynchronously, so the cover bitmap is handed to the
            // fragment after a one-second delay instead of right away.
            new Handler().postDelayed(() -> {
                if (finalBitmapInfo != null) {
                    if (finalBitmapInfo.bitmap != null) {
                        serverRenderPreviewFragment.setBitmap(finalBitmapInfo.bitmap);
                    }
                }
            }, 1000);
        } else {
            //本地实时渲染
            new Thread(() -> {
                try {
                    // The false flag gives the same form of the JSON that onPause stores in
                    // drafts; startRender asks for the true form when it builds the render input.
                    String replaceJson = mTemplateModel.getReplaceableJson(getExternalCacheDir().getPath(), false);
                    runOnUiThread(() -> {
                        // The activity may have been destroyed while the JSON was being built; in
                        // that case no fragment is attached.
                        if (ifDestroy) {
                            return;
                        }
                        showProgressBar(false);
                        realtimePreviewFragment = RealtimePreviewFragment.newInstance(replaceJson, mRatioTemplateFolder, musicPath);
                        fragmentContainer.setVisibility(View.VISIBLE);
                        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, realtimePreviewFragment).commit();
                        getSupportFragmentManager().beginTransaction().show(realtimePreviewFragment);
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }).start();
        }
    }

    /**
     * 渲染提示
     */
    public boolean showRenderTips(boolean isFirst) {
        // With isFirst, the render tip is shown only when the cache key has never been set to
        // "false", and the key is then written so the tip appears once; the return value tells
        // whether it was shown now. Without isFirst, the tip is hidden and false is returned.
        if (isFirst) {
            String s = CacheHelper.getInstance().getAsString("ifFirstOutput");
            if (!TextUtils.equals(s, "false")) {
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
     * Runs on the caller's thread. It uploads the cover at uploadPath, falling back to the
     * template cover when no URL comes back, and creates a server product; only server-rendered
     * templates send their replaceable JSON. On errno 0 product_id takes the new id, and in either
     * case the draft's id is set to product_id and saved.
     */
    private void createProduct(String uploadPath) throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("token", App.getInstance().getToken());
        jsonObject.put("art_name", templateInfo.templateName);
        String coverUrl = AliYunUtil.getInstance()
                .getUploadKeyAndUploadFile(uploadPath, App.getInstance().getToken());
        jsonObject.put("cover_image", TextUtils.isEmpty(coverUrl) ? templateInfo.coverImage : coverUrl);
        jsonObject.put("template_id", templateInfo.templateId);
        if (templateInfo.ifRenderServer) {
            TemplateDetail templateDetail = TemplateDetail.getTemplateDetail(templateInfo.templateId);
            jsonObject.put("replaceable_json", mTemplateModel.getServerReplaceJson(getExternalCacheDir().getPath(), templateDetail).toString());
        } else {
            jsonObject.put("replaceable_json", "[]");
        }
        jsonObject.put("watermark_list", "[]");
        jsonObject.put("template_type", "1");
        jsonObject.put("source", "2");
        jsonObject.put("background_music_status", "1");
        jsonObject.put("material_music_status", "1");
        Map<String, String> header = OkHttpPool.getHeader("/workbench/product/create_product", jsonObject);
        String response = OkHttpPool.request(jsonObject.toString(), header);
        JSONObject object = new JSONObject(response);
        if (object.optInt("errno", -1) == 0) {
            product_id = object.optJSONObject("data").optJSONObject("product").optString("id");
        }
        draftData.setDraftId(product_id);
        draftData.update(draftData.getId());
    }

    /**
     * 生成视频
     */
    public void render() {
        // Checks the account and the cost before any rendering. It pauses open previews and saves
        // a thumbnail. Then, on a network thread, it asks for user info, creates the product when
        // needed, creates a render log and compares the render cost with the user's points to
        // choose a pay dialog. Each failure shows a toast and hides the progress dialog.
        findViewById(R.id.view_tips_render).setVisibility(View.GONE);
        findViewById(R.id.test).setVisibility(View.GONE);
        mTemplateModel.unselectAllAsset();
        if (fragmentContainer.getVisibility() == View.VISIBLE) {
            if (realtimePreviewFragment != null) {
                realtimePreviewFragment.pause();
            }
            if (serverRenderPreviewFragment != null) {
                serverRenderPreviewFragment.pause();
                TextUtils.isEmpty(serverRenderPreviewFragment.getLogId());
            }
        }
        //保存并上传图片 创建作品
        TemplateView.BitmapInfo bitmapInfo = mGroupThumbAdapter.saveBitmap(mTemplateModel.getSize()[0], mTemplateModel.getSize()[1]);
        // The cover was saved above on the main thread, so the worker only needs its file path as
        // the image to upload.
        showProgressBar(true);
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                String token = App.getInstance().getToken();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("token", token);
                String info = OkHttpPool.request(jsonObject.toString(), OkHttpPool.getHeader("/user/info/app_index", jsonObject));
                UserInfoData userInfoData = OkHttpPool.GSON_INSTANCE.fromJson(info, UserInfoData.class);
                if (userInfoData.errno == 0) {
                    // A user with no bound phone number gets BandWXFragment with their unionid,
                    // and the flow stops here.
                    if (TextUtils.isEmpty(userInfoData.data.info.tel_phone)) {
                        showProgressBar(false);
                        bandWXFragment = new BandWXFragment(userInfoData.data.info.unionid);
                        showDialog(bandWXFragment);
                        return;
                    }
                }
                // An empty id, or one longer than 10 characters such as a 13-digit timestamp draft
                // id, means there is no server product yet, so one is created. An id of 1 to 10
                // characters is reused.
                if (TextUtils.isEmpty(product_id) || product_id.length() > 10) {
                    createProduct(bitmapInfo.filePath);
                }
                //创建渲染日志
                if (!TextUtils.isEmpty(product_id)) {
                    // createLogNew returns the log id at index 0 and the record id at index 1; the
                    // record id is what the cost request and the later charge request name.
                    String recordId[] = TemplateRealtimeEditActivity.createLogNew(product_id);
                    log_id = recordId[0];
                    record_id = recordId[1];
                    //创建成功 获取预估积分消耗
                    jsonObject = new JSONObject();
                    jsonObject.put("token", token);
                    jsonObject.put("record_ids", new JSONArray().put(record_id));
                    String s1 = OkHttpPool.request(jsonObject.toString(), OkHttpPool.getHeader("/workbench/render/get-render-cost", jsonObject));
                    JSONObject j = new JSONObject(s1);
                    if (j.optInt("errno", -1) == 0) {
                        //拿到消耗的积分 获取用户剩余积分
                        int point = j.optJSONObject("data").optInt("point");
                        UserRights userRights = UserRights.getRights();
                        if (userRights.errno == 0) {
                            //判断积分是否足 付款
                            showProgressBar(false);
                            // Worked case: point_size 100 and point_used 30 give a balance of 70.
                            // A cost of 50 then shows PayEnoughFragment, and a cost of 80 shows
                            // PayNotEnoughFragment.
                            int balance_point = userRights.data.point_size - userRights.data.point_used;//余额
                            if (balance_point >= point) {
                                PayEnoughFragment payEnoughFragment = PayEnoughFragment.newInstance(point + "", balance_point + "");
                                showDialog(payEnoughFragment);
                            } else {
                                // The last argument is false only for vip_grade 2 and true for
                                // every other grade.
                                if (userRights.data.user_membership.vip_grade == 2) {
                                    PayNotEnoughFragment payNotEnoughFragment = PayNotEnoughFragment.newInstance(point + "", balance_point + "", false);
                                    showDialog(payNotEnoughFragment);
                                } else {
                                    PayNotEnoughFragment payNotEnoughFragment = PayNotEnoughFragment.newInstance(point + "", balance_point + "", true);
                                    showDialog(payNotEnoughFragment);
                                }
                            }
                        } else {
                            ToastUtil.showShortToastCenter(j.optString("errormsg"));
                            showProgressBar(false);
                        }
                    } else {
                        ToastUtil.showShortToastCenter(j.optString("errormsg"));
                        showProgressBar(false);
                    }
                } else {
                    ToastUtil.showShortToastCenter("请求失败，请重试。");
                    showProgressBar(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtil.showShortToastCenter("请求失败，请重试。");
                showProgressBar(false);
            }
        });
    }

    /**
     * Posted to the UI thread so that the network worker in render can call it; the fragment
     * replaces whatever is in dialog_container.
     */
    public void showDialog(Fragment fragment) {
        runOnUiThread(() -> {
            findViewById(R.id.dialog_container).setVisibility(View.VISIBLE);
            getSupportFragmentManager().beginTransaction().replace(R.id.dialog_container, fragment).commit();
            getSupportFragmentManager().beginTransaction().show(fragment);
        });
    }

    /**
     * Returns the new render log id on errno 0 and null for any other errno; network and parse
     * errors are thrown to the caller.
     */
    public static String createLog(String product_id) throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("token", App.getInstance().getToken());
        jsonObject.put("product_id", product_id);
        jsonObject.put("format_type", "mp4");
        jsonObject.put("output_type", "25");
        jsonObject.put("enable_watermark", 1);
        jsonObject.put("source", "2");
        String content = OkHttpPool.request(jsonObject.toString(), OkHttpPool.getHeader("/workbench/product/create_log", jsonObject));
        JSONObject object = new JSONObject(content);
        if (object.optInt("errno", -1) == 0) {
            String log_id = object.optJSONObject("data").optJSONObject("log").optString("id");
            return log_id;
        }
        return null;
    }

    /**
     * 服务端渲染
     */
    public void renderServer() {
        // Each render starts uncancelled, as in createProductBackGround.
        ifCancelServerRender = false;
        // Runs on the main thread: it clears fragments, saves the cover from the first group view
        // and shows the export view before the network worker starts. The worker starts the server
        // render for log_id, closes the draft, then polls the log status until success, failure or
        // cancellation.
        hideDetailFragment();
        TemplateView.BitmapInfo bitmapInfo = mTemplateViews.get(0).saveBitmap(mTemplateModel.getSize()[0], mTemplateModel.getSize()[1]);
        if (mTemplateViews.size() > 0) {
            showProgressBar(false);
            exportView.setUpExportView2(bitmapInfo.bitmap, bitmapInfo.filePath);
        }
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                if (ifCancelServerRender) {
                    return;
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("token", App.getInstance().getToken());
                jsonObject.put("log_id", log_id);
                // ifCancelServerRender is checked again after each blocking request, so hiding the
                // export view stops the flow at the next step rather than in the middle of a
                // request.
                String content = OkHttpPool.request(jsonObject.toString(), OkHttpPool.getHeader("/workbench/product/app_render", jsonObject));
                if (ifCancelServerRender) {
                    return;
                }
                JSONObject object = new JSONObject(content);
                if (object.optInt("errno", -1) == 0) {
                    JSONObject j = new JSONObject();
                    j.put("token", App.getInstance().getToken());
                    j.put("product_id", product_id);
                    j.put("render_log_id", log_id);
                    // Once the render has been accepted, the draft is closed on the server with
                    // both product_id and render_log_id; this response is not checked.
                    OkHttpPool.request(j.toString(), OkHttpPool.getHeader("/workbench/product/app_close_draft", j));
                    if (ifCancelServerRender) {
                        return;
                    }
                    runOnUiThread(() -> exportView.hideProgressBar());
                    // Polls log_status with the same token/log_id body until the cancel flag is
                    // set, the status is 2 (failed) or 1 (then charge and download).
                    while (!ifCancelServerRender) {
                        //轮询查询输出状态
                        String s = OkHttpPool.request(jsonObject.toString(), OkHttpPool.getHeader("/workbench/product/log_status", jsonObject));
                        RenderLog renderLog = OkHttpPool.GSON_INSTANCE.fromJson(s, RenderLog.class);
                        // Status 1 means the render is done: the record is charged, a download URL
                        // is fetched and the file is downloaded to tempPath. This branch always
                        // returns, which ends the loop.
                        if (renderLog.data.log.status == 1) {
                            //输出成功
                            tempPath = getTempOutputPath();
                            if (ifCancelServerRender) {
                                return;
                            }
                            JSONObject jxObj = new JSONObject();
                            jxObj.put("token", App.getInstance().getToken());
                            jxObj.put("record_ids", new JSONArray().put(record_id));
                            String s1 = OkHttpPool.request(jxObj.toString(), OkHttpPool.getHeader("/workbench/render/charge-multiple", jxObj));
                            JSONObject j2 = new JSONObject(s1);
                            if (j2.optInt("errno", -1) == 0) {
                                JSONObject j3 = new JSONObject();
                                j3.put("record_id", record_id);
                                j3.put("token", App.getInstance().getToken());
                                String s2 = OkHttpPool.request(j3.toString(), OkHttpPool.getHeader("/workbench/product/get-download-url", j3));
                                JSONObject j4 = new JSONObject(s2);
                                if (j4.optInt("errno", -1) == 0) {
                                    String url = j4.optJSONObject("data").optString("url");
                                    if (ifCancelServerRender) {
                                        return;
                                    }
                                    OkHttpPool.download(OkHttpPool.urlChange(url), tempPath, new OkHttpPool.DownloadListener() {
                                        @Override
                                        public void onSuccess(File file) {
                                            if (ifCancelServerRender) {
                                                return;
                                            }
                                            draftData.setVideoPath(tempPath);
                                            draftData.setProduct(true);
                                            draftData.update(draftData.getId());
                                            copyToAlbum();
                                        }

                                        @Override
                                        public void onProgress(int progress) {
                                            if (exportView.getVisibility() == View.VISIBLE) {
                                                // Download progress fills the last fifth of the bar
                                                // after the render's 80, so a progress of 50 shows
                                                // 90 and 100 shows 100.
                                                exportView.setCurrentProgress(80 + progress / 5);
                                            } else {
                                                //导出界面隐藏 关闭下载
                                                ifCancelServerRender = true;
                                                exportView.setCurrentProgress(0);
                                            }
                                        }

                                        @Override
                                        public void onFail(Exception e) {
                                            e.printStackTrace();
                                            ToastUtil.showShortToastCenter(e.getMessage());
                                        }
                                    });
                                } else {
                                    ToastUtil.showShortToastCenter(j4.optString("errormsg"));
                                }
                                return;
                            }
                            // A failed charge shows the server's message and ends the polling.
                            ToastUtil.showShortToastCenter(j2.optString("errormsg"));
                            return;
                        } else if (renderLog.data.log.status == 2) {
                            // Status 2, render failed: the export view offers a retry.
                            runOnUiThread(() -> exportView.renderFailedUi(this::renderServer));
                            return;
                        } else {
                            runOnUiThread(() -> {
                                if (exportView.getVisibility() == View.VISIBLE) {
                                    // The log's progress is scaled by 80, so 0.5 shows 40, and the
                                    // download fills the rest of the bar.
                                    int progress = (int) (renderLog.data.log.progress * 80);
                                    exportView.setCurrentProgress(progress);
                                } else {
                                    //导出界面隐藏 停止轮询
                                    ifCancelServerRender = true;
                                    exportView.setCurrentProgress(0);
                                }
                            });
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }


    ///////////////////////////////////////////////////////////////////////////
    // 本地渲染
    ///////////////////////////////////////////////////////////////////////////
    private ExportView exportView;

    /**
     * 开始渲染
     *
     * @param ifWaterMark 是否加上水印
     */
    public void startRender(boolean ifWaterMark) {
        // The export view is set up on the UI thread with the first group's cover, while the
        // render template is prepared on a new thread.
        runOnUiThread(() -> {
            if (mTemplateViews.size() > 0) {
                TemplateView.BitmapInfo bitmapInfo = mTemplateViews.get(0).saveBitmap(mTemplateModel.getSize()[0], mTemplateModel.getSize()[1]);
                exportView.setUpExportView(bitmapInfo.bitmap, bitmapInfo.filePath);
            }
        });
        // A separate SXTemplate with kForRender usage is built from the config read at load time,
        // so this requires configJson to be set.
        SXTemplate template = new SXTemplate(
                configJson.templateFolder,
                configJson.content,
                configJson.type, SXTemplate.TemplateUsage.kForRender);
        new Thread(() -> {
            try {
                // The true flag builds the JSON fed to the renderer. The false form is saved into
                // the draft first, so the stored draft follows the rendered state.
                String replaceJson = mTemplateModel.getReplaceableJson(getExternalCacheDir().getPath(), true);
                draftData.setReplaceJson(mTemplateModel.getReplaceableJson(getExternalCacheDir().getPath(), false));
                draftData.setTime(System.currentTimeMillis());
                draftData.update(draftData.getId());
                // The replaceable JSON, the text cache folder and source preparation are set
                // before commit(), and the stream defaults from templateDataJson only after it.
                // Any failure in this block is logged and the render does not start, leaving the
                // export view as it was.
                template.setReplaceableJson(replaceJson);
                template.setDrawTextCacheDir(getExternalCacheDir().getPath());
                template.enableSourcePrepare();
                template.commit();
                if (!TextUtils.isEmpty(templateDataJson)) {
                    JSONObject json = new JSONObject(templateDataJson);
                    Iterator<?> iterator = json.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next().toString();
                        // Each key of templateDataJson maps to a JSON array that
                        // AssetUi.getFloatArray converts to the float values.
                        template.setStreamDefaultValue(key, AssetUi.getFloatArray(json.getJSONArray(key)));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            // The watermark image is first copied into the app's resource folder, then added with
            // the Point (0,0) and PointF (1,1) arguments.
            if (ifWaterMark) {
                App.getInstance().copyWaterMark();
                template.addWatermark(
                        getExternalFilesDir("resource").getPath() + "/WaterMark/watermark.png",
                        new Point(0, 0),
                        new PointF(1.0f, 1.0f),
                        0, 0
                );
            }
            tempPath = getTempOutputPath();
            SXTemplateRender sxTemplateRender = new SXTemplateRender(template, musicPath, tempPath);
            sxTemplateRender.setRenderListener(new SXRenderListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onUpdate(int progress) {
                    // Each progress update checks the screen and foreground state. A dark screen
                    // or a background app cancels the render, zeroes the bar and offers a retry
                    // that calls startRender with the same watermark choice; a hidden export view
                    // only cancels.
                    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    boolean screenOn = pm.isScreenOn();
                    boolean appOnForeground = isAppOnForeground();
                    if (!screenOn || !appOnForeground) {
                        //熄屏或退到后台 取消渲染
                        exportView.setCurrentProgress(0);
                        sxTemplateRender.cancel();
                        exportView.renderFailedUi(() -> startRender(ifWaterMark));
                    } else {
                        if (exportView.getVisibility() == View.VISIBLE) {
                            exportView.setCurrentProgress(progress);
                        } else {
                            //导出界面隐藏 取消渲染
                            exportView.setCurrentProgress(0);
                            sxTemplateRender.cancel();
                        }
                    }
                }

                @Override
                public void onFinish(boolean success, String message) {
                    // A failure only shows the SDK's message. On success the draft records the
                    // output path, and finishProduct closes the draft on the server, copies the
                    // file to the album and uploads it.
                    if (!success) {
                        Toast.makeText(TemplateEditActivity.this, message, Toast.LENGTH_SHORT).show();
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
     * True only when a running process has this package's name and IMPORTANCE_FOREGROUND; a null
     * process list counts as background.
     */
    public boolean isAppOnForeground() {
        // Returns a list of application processes that are running on the device
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null)
            return false;
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }


    /**
     * 关闭草稿并保存作品
     */
    public void finishProduct() {
        // Network worker that closes the draft for product_id. On errno 0 the file goes to the
        // album, the draft becomes a product with product_id as its id, and the video is uploaded
        // and logged. An empty response does nothing.
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("token", App.getInstance().getToken());
                jsonObject.put("product_id", product_id);
                String results = OkHttpPool.request(jsonObject.toString(), OkHttpPool.getHeader("/workbench/product/app_close_draft", jsonObject));
                if (!TextUtils.isEmpty(results)) {
                    JSONObject j = new JSONObject(results);
                    if (j.optInt("errno", -1) == 0) {
                        copyToAlbum();
                        draftData.setProduct(true);
                        draftData.setDraftId(product_id);
                        draftData.update(draftData.getId());
                        updateVideoAndUpdateProduct(tempPath, product_id);
                    } else {
                        ToastUtil.showShortToastCenter(j.optString("errormsg", "请求失败，请重试。"));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Blocks for the upload, then hands the returned URL to updateVideoUrl, which does its own
     * requests on another worker.
     */
    public static void updateVideoAndUpdateProduct(String path, String product_id) throws Exception {
        String uploadPath = AliYunUtil.getInstance().getUploadKeyAndUploadFile(path, App.getInstance().getToken());
        updateVideoUrl(uploadPath, product_id);
    }

    /**
     * 将作品视频化并添加到作品列表中
     */
    public static void updateVideoUrl(String uploadPath, String product_id) {
        // Creates a render log for the product, then stores the uploaded URL as both the result
        // and the preview video of that log. A non-zero errno at either step shows the server's
        // message.
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("token", App.getInstance().getToken());
                jsonObject.put("product_id", product_id);
                jsonObject.put("format_type", "mp4");
                jsonObject.put("output_type", "25");
                jsonObject.put("source", "2");
                jsonObject.put("enable_watermark", "1");
                Map<String, String> header = OkHttpPool.getHeader("/workbench/product/create_log", jsonObject);
                String s = OkHttpPool.request(jsonObject.toString(), header);
                JSONObject j = new JSONObject(s);
                if (j.optInt("errno", -1) == 0) {
                    String log_id = j.optJSONObject("data").optJSONObject("log").optString("id");
                    jsonObject = new JSONObject();
                    jsonObject.put("token", App.getInstance().getToken());
                    jsonObject.put("log_id", log_id);
                    jsonObject.put("result_video_url", uploadPath);
                    jsonObject.put("preview_video_url", uploadPath);
                    header = OkHttpPool.getHeader("/workbench/product/update_log", jsonObject);
                    s = OkHttpPool.request(jsonObject.toString(), header);
                    j = new JSONObject(s);
                    if (j.optInt("errno", -1) != 0) {
                        ToastUtil.showShortToastCenter(j.optString("errormsg", "请求失败，请重试。"));
                    }
                } else {
                    ToastUtil.showShortToastCenter(j.optString("errormsg", "请求失败，请重试。"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 保存到相册
     */
    public void copyToAlbum() {
        // Without storage permission it asks for it and returns, and a grant under
        // REQUEST_PERMISSION_RENDER calls copyToAlbum again. Otherwise tempPath is copied to a new
        // DCIM/Camera file, the media scanner is told about it, and ExportActivity opens with the
        // draft id.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            PermissionUtil.showPermissionToast(
                    this,
                    getString(R.string.permission_save_product),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_PERMISSION_RENDER);
            return;
        }
        String realPath = getRealOutputPath();
        FileUtils.copyFile(tempPath, realPath);
        runOnUiThread(() -> {
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(new File(realPath)));
            sendBroadcast(intent);
            ExportActivity.start(this, realPath, templateInfo.templateName, templateInfo.coverImage, draftData.getDraftId(), REQUEST_EXPORT);
            exportView.setVisibility(View.GONE);
        });
    }


    /**
     * Sends the same product request as createProduct(String), but on a disk worker and with
     * cancellation checks. On success it creates the render log and starts renderServer or
     * startRender depending on ifRenderServer. Any exception shows the network view, whose retry
     * calls createProduct(ifWaterMark), and the progress dialog is hidden in every case.
     */
    public void createProductBackGround(boolean ifWaterMark, String uploadPath) {
        AppExecutors.getInstance().diskIO().execute(() -> {
            try {
                ifCancelServerRender = false;
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("token", App.getInstance().getToken());
                jsonObject.put("art_name", templateInfo.templateName);
                String coverUrl = AliYunUtil.getInstance()
                        .getUploadKeyAndUploadFile(uploadPath, App.getInstance().getToken());
                jsonObject.put("cover_image", TextUtils.isEmpty(coverUrl) ? templateInfo.coverImage : coverUrl);
                jsonObject.put("template_id", templateInfo.templateId);
                if (templateInfo.ifRenderServer) {
                    TemplateDetail templateDetail = TemplateDetail.getTemplateDetail(templateInfo.templateId);
                    jsonObject.put("replaceable_json", mTemplateModel.getServerReplaceJson(getExternalCacheDir().getPath(), templateDetail).toString());
                } else {
                    jsonObject.put("replaceable_json", "[]");
                }
                jsonObject.put("watermark_list", "[]");
                jsonObject.put("template_type", "1");
                jsonObject.put("source", "2");
                jsonObject.put("background_music_status", "1");
                jsonObject.put("material_music_status", "1");
                if (ifCancelServerRender) {
                    return;
                }
                Map<String, String> header = OkHttpPool.getHeader("/workbench/product/create_product", jsonObject);
                String response = OkHttpPool.request(jsonObject.toString(), header);
                // A response of any kind hides the network view left from an earlier failure.
                runOnUiThread(() -> networkDisconnectView.show(false));
                if (!TextUtils.isEmpty(response)) {
                    JSONObject object = new JSONObject(response);
                    if (object.optInt("errno", -1) == 0) {
                        product_id = object.optJSONObject("data").optJSONObject("product").optString("id");
                        if (ifCancelServerRender) {
                            return;
                        }
                        // The new log's ids are kept: renderServer renders and charges them.
                        String[] ids = TemplateRealtimeEditActivity.createLogNew(product_id);
                        log_id = ids[0];
                        record_id = ids[1];
                        if (!ifCancelServerRender) {
                            showProgressBar(false);
                            // Rendering starts only with a log id; an empty one ends the flow
                            // without a message.
                            if (!TextUtils.isEmpty(log_id)) {
                                if (templateInfo.ifRenderServer) {
                                    //服务端渲染
                                    renderServer();
                                } else {
                                    //本地渲染
                                    startRender(ifWaterMark);
                                }
                            }
                        }
                    } else {
                        ToastUtil.showShortToastCenter(object.optString("errormsg", "请求失败，请重试。"));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> {
                    networkDisconnectView.show(true);
                    networkDisconnectView.setRetryListener(view -> createProduct(ifWaterMark));
                });
            } finally {
                runOnUiThread(() -> showProgressBar(false));
            }
        });
    }

    /**
     * 创建作品
     */
    public void createProduct(boolean ifWaterMark) {
        // Entry point before rendering. On the UI thread it clears fragments and saves the first
        // group's cover, then shows the export view for server renders or the progress dialog for
        // local ones, and passes the cover path to createProductBackGround.
        runOnUiThread(() -> {
            hideDetailFragment();
            TemplateView.BitmapInfo bitmapInfo = mTemplateViews.get(0).saveBitmap(mTemplateModel.getSize()[0], mTemplateModel.getSize()[1]);
            if (templateInfo.ifRenderServer) {
                //服务端渲染
                if (mTemplateViews.size() > 0) {
                    showProgressBar(false);
                    exportView.setUpExportView2(bitmapInfo.bitmap, bitmapInfo.filePath);
                }
            } else {
                showProgressBar(true);
            }
            createProductBackGround(ifWaterMark, bitmapInfo.filePath);
        });
    }

    /**
     * The file is named by the current millisecond time in the app's external outputs folder, so
     * each call gives a new file.
     */
    private String getTempOutputPath() {
        return getExternalFilesDir("outputs")
                .getPath() + "/" + System.currentTimeMillis() + ".mp4";
    }


    /**
     * Target is DCIM/Camera/pelreno<millis>.mp4 on external storage; the folder is created when
     * missing.
     */
    private String getRealOutputPath() {
        File appDir = new File(Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DCIM + File.separator + "Camera");
        if (!appDir.exists()) {
            appDir.mkdirs();
        }
        return Environment.getExternalStorageDirectory() +
                File.separator + Environment.DIRECTORY_DCIM + File.separator + "Camera/" +
                "pelreno" + System.currentTimeMillis() + ".mp4";
    }


    //====== video editor interaction interface begin
    @Override
    public void doubleClickPickMedia(MediaUiModel ui) {
        // A double tap on a media asset selects it and goes straight to the single picker, passing
        // through the permission request when storage access is missing.
        mModel = ui;
        checkTips();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            PermissionUtil.showPermissionToast(
                    this,
                    getString(R.string.permission_pick_media),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_PERMISSION_SINGLE);
        } else {
            pickSingleMedia();
        }
    }

    @Override
    public void pickMedia(MediaUiModel ui) {
        // Called when a media asset is selected, or with null when it is deselected. A selection
        // shows the media toolbar, offers clipping only for videos and relabels matting for video
        // or image. It also clears the selected state of every other MediaUiModel2, so only one
        // asset is marked at a time.
        checkTips();
        mModel = ui;
        if (ui == null) {
            findViewById(R.id.view_edit).setVisibility(View.GONE);
            findViewById(R.id.view_edit_1).setVisibility(View.VISIBLE);
            findViewById(R.id.test).setVisibility(View.GONE);
        } else {
            findViewById(R.id.view_edit).setVisibility(View.VISIBLE);
            findViewById(R.id.view_edit_1).setVisibility(View.GONE);
            if (FileUtils.ifVideo(ui.getAssetPath())) {
                findViewById(R.id.tv_clip).setVisibility(View.VISIBLE);
                findViewById(R.id.tv_matting).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tv_matting)).setText("抠像");
            } else {
                findViewById(R.id.tv_clip).setVisibility(View.GONE);
                findViewById(R.id.tv_matting).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tv_matting)).setText("抠图");
            }
            List<AssetModel> list = mTemplateModel.getReplaceableAssets();
            for (AssetModel a : list) {
                if (a.ui instanceof MediaUiModel2) {
                    if (a.ui != ui) {
                        ((MediaUiModel2) a.ui).setIfSelect(false);
                    }
                }
            }
        }
    }


    /**
     * Shows the first-replace tip once: any cached value except "false", including no value, shows
     * it, and the key is then set to "false".
     */
    private void checkFirstReplace() {
        String s = CacheHelper.getInstance().getAsString("ifFirstEditMedia");
        if (!TextUtils.equals(s, "false")) {
            findViewById(R.id.view_tips).setVisibility(View.VISIBLE);
            CacheHelper.getInstance().put("ifFirstEditMedia", "false");
        }
    }


    /**
     * Counts replaceable assets whose getIfReplace is false and limits the multi picker to that
     * count. For example, 5 assets with 2 already replaced allow 3 picks, while 0 shows a toast
     * instead. Every replaceable asset's ui is cast to MediaUiModel here.
     */
    private void pickMultiImage() {
        int i = 0;
        for (AssetModel a : mTemplateModel.getReplaceableAssets()) {
            if (!((MediaUiModel) a.ui).getIfReplace()) {
                i++;
            }
        }
        if (i <= 0) {
            Toast.makeText(this, "无可替换素材", Toast.LENGTH_SHORT).show();
            return;
        }
        findViewById(R.id.view_tips_multi_replace).setVisibility(View.GONE);
        Matisse.from(this)
                .choose(EnumSet.of(
                        MimeType.JPEG, MimeType.PNG, MimeType.MPEG, MimeType.MP4,
                        MimeType.QUICKTIME, MimeType.THREEGPP, MimeType.THREEGPP2,
                        MimeType.MKV, MimeType.WEBM, MimeType.TS, MimeType.AVI, MimeType.GIF, MimeType.WEBP
                ), false)
                .maxSelectable(i)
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

    private void pickSingleMedia() {
        // Assets that need an image upload accept only JPEG and PNG, while the others accept the
        // full image and video list. Both allow one file and return under REQUEST_SINGLE_MEDIA.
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
                    .choose(
                            EnumSet.of(MimeType.JPEG, MimeType.PNG,
                                    MimeType.MPEG, MimeType.MP4, MimeType.QUICKTIME,
                                    MimeType.THREEGPP, MimeType.THREEGPP2, MimeType.MKV, MimeType.WEBM,
                                    MimeType.TS, MimeType.AVI, MimeType.GIF, MimeType.WEBP))
                    .maxSelectable(1)
                    .showSingleMediaType(true)
                    .picDetail(false)
                    .countable(false)
                    .showBottom(false)
                    .forResult(REQUEST_SINGLE_MEDIA);
        }
    }

    @Override
    public void editText(TextUiModel ui) {
        checkTips();
        findViewById(R.id.view_edit).setVisibility(View.GONE);
        findViewById(R.id.view_edit_1).setVisibility(View.VISIBLE);
        findViewById(R.id.test).setVisibility(View.GONE);
        mTextEditLayout.setVisibility(View.VISIBLE);
        mTextEditLayout.setupWith(ui);
        mTextEditLayout.showEditLayout();
    }

    @Override
    public String getDefaultFontFile() {
        return mTextEditLayout.getFirstFontFile();
    }

    public void close(View view) {
        onBackPressed();
    }

    /**
     * Uses the same permission pattern as single replace, resumed under REQUEST_PERMISSION_MULTI.
     */
    public void batchImport(View view) {
        checkTips();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            PermissionUtil.showPermissionToast(
                    this,
                    getString(R.string.permission_pick_media),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_PERMISSION_MULTI);
        } else {
            pickMultiImage();
        }
    }

    /**
     * Empties every text asset with setText("", true), then redraws groups 1 to groupSize. The
     * toast appears even when the model has not loaded.
     */
    public void clearText(View view) {
        checkTips();
        if (mTemplateModel != null) {
            if (mTemplateModel.mAssets != null) {
                for (int i = 0; i < mTemplateModel.mAssets.size(); i++) {
                    if (mTemplateModel.mAssets.get(i).ui instanceof TextUiModel) {
                        ((TextUiModel) mTemplateModel.mAssets.get(i).ui).setText("", true);
                    }
                }
                for (int i = 1; i <= mTemplateModel.groupSize; i++) {
                    mTemplateModel.groups.get(i).notifyRedraw();
                }
            }
        }
        ToastUtil.showShortToastCenter("文案已全部清空");
    }

    /**
     * Removes every fragment held by the support FragmentManager, stopping BandWXFragment's timer
     * first. It commits with commitNow so the fragments are gone before both containers are
     * hidden, and does nothing when neither container is visible.
     */
    public void hideDetailFragment() {
        if (fragmentContainer.getVisibility() == View.VISIBLE || findViewById(R.id.dialog_container).getVisibility() == View.VISIBLE) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            List<Fragment> fragments = fragmentManager.getFragments();
            for (int i = 0; i < fragments.size(); i++) {
                Fragment f = fragments.get(i);
                if (f instanceof BandWXFragment) {
                    ((BandWXFragment) f).clearTimer();
                }
                transaction.remove(f);
            }
            transaction.commitNow();
            fragmentContainer.setVisibility(View.GONE);
            findViewById(R.id.dialog_container).setVisibility(View.GONE);
        }
    }

    /**
     * Sets matting on the first asset of the group, redraws the group and invalidates the view at
     * viewIndex; group and viewIndex are separate indexes.
     */
    public void setMatting(int viewIndex, int group, boolean ifMatting) {
        ((MediaUiModel) mTemplateModel.groups.get(group).getAssets().get(0).ui).setIfMatting(ifMatting);
        mTemplateModel.groups.get(group).notifyRedraw();
        mTemplateViews.get(viewIndex).invalidate();
    }

    /**
     * Replaces the first asset of the group shown by the mTemplateViews entry at arrayIndex and
     * refreshes the matching thumbnail.
     */
    public void setImageAsset(String path) {
        ((MediaUiModel) mTemplateViews.get(arrayIndex).getGroupModel().getFirstAssetModel().ui).setImageAsset(path);
        mGroupThumbAdapter.notifyItemChanged(arrayIndex);
        mTemplateViews.get(arrayIndex).invalidate();
    }

    //===== video editor interaction interface end

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The suffix is the text after the last dot, so "clip.mp4" gives "mp4", and a path with no
        // dot gives an empty suffix. Matting is turned off before any new file is applied.
        if (requestCode == REQUEST_SINGLE_MEDIA
                && resultCode == RESULT_OK) {
            List<String> list = Matisse.obtainPathResult(data);
            if (list == null || list.size() == 0) {
                return;
            }
            String path = list.get(0);
            if (TextUtils.isEmpty(path)) {
                return;
            }
            String suffix = "";
            int indexOf = path.lastIndexOf(".");
            if (indexOf >= 0) {
                suffix = path.substring(indexOf + 1);
            }
            mModel.setIfMatting(false);
            // Assets that need an upload send the file through AiProcessUtil, and its completion
            // callback hides the progress dialog.
            if (((MediaUiModel2) mModel).ifNeedUploadImage()) {
                showProgressBar(true);
                aiProcessUtil.upLoadAndProcessAi(suffix, path, mModel, () -> showProgressBar(false));
                checkFirstReplace();
            } else {
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix);
                if (MimeType.isImage(mimeType)) {
                    findViewById(R.id.tv_clip).setVisibility(View.GONE);
                    findViewById(R.id.tv_matting).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.tv_matting)).setText("抠图");
                    mModel.setImageAsset(path);
                    checkFirstReplace();
                } else if (MimeType.isVideo(mimeType)) {
                    // Videos are not applied here: the clip screen opens, and its
                    // REQUEST_CLIP_VIDEO result sets the video path.
                    super.onActivityResult(requestCode, resultCode, data);
                    hideDetailFragment();
                    VideoClipActivity2.start(TemplateEditActivity.this, mModel.getDuration() / mTemplateModel.fps, path, REQUEST_CLIP_VIDEO);
                } else {
                    Log.e(TAG, "unknown mime type: " + path);
                }
            }
        } else if (requestCode == REQUEST_MULTI_IMAGE) {
            if (resultCode == RESULT_OK) {
                List<String> list = Matisse.obtainPathResult(data);
                // setReplaceFiles runs on a worker thread and returns the index that the thumbnail
                // strip then selects on the UI thread.
                new Thread(() -> {
                    if (mTemplateModel != null) {
                        int replaceIndex = mTemplateModel.setReplaceFiles(list);
                        runOnUiThread(() -> {
                            checkFirstReplace();
                            mGroupThumbAdapter.setSelectedItem(replaceIndex);
                        });
                    }
                }).start();
            }
        } else if (requestCode == REQUEST_CLIP_VIDEO
                && resultCode == RESULT_OK) {
            String path = data.getStringExtra("path");
            boolean mute = data.getBooleanExtra("mute", false);
            float start_time = data.getFloatExtra("start_time", 0.0f);
            // Without an "ifMatting" extra the selected asset keeps its matting setting (off when none is selected).
            boolean ifMatting = data.getBooleanExtra("ifMatting", mModel != null && mModel.getIfMatting());
            if (mModel != null) {
                mModel.setVideoPath(path, mute, start_time);
                mModel.setIfMatting(ifMatting);
                findViewById(R.id.tv_clip).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tv_matting)).setText("抠像");
            } else {
                ((MediaUiModel) mTemplateModel.mAssets.get(groupIndex).ui).setIfMatting(ifMatting);
                ((MediaUiModel) mTemplateModel.mAssets.get(groupIndex).ui).setVideoPath(path, mute, start_time);
            }
            checkFirstReplace();
        } else if (requestCode == REQUEST_PREVIEW) {
            /** 预览实时编辑跳转 */
            templateDataJson = data.getStringExtra("json");
            // The json extra is read whatever the result code, and only RESULT_OK continues into
            // render.
            if (resultCode == RESULT_OK) {
                render();
            }
        } else if (requestCode == REQUEST_MATTING) {
            if (resultCode == RESULT_OK && mModel instanceof MediaUiModel2) {
                // ApiMattingActivity either returns a matting path to use, or, without
                // ifUseApiMatting, the asset is reset to its own file.
                if (data.getBooleanExtra("ifUseApiMatting", false)) {
                    ((MediaUiModel2) mModel).setApiMatting(data.getStringExtra("mattingPath"));
                } else {
                    mModel.setImageAsset(mModel.getAssetPath());
                }
            }
        } else if (requestCode == REQUEST_SDK_MATTING) {
            if (resultCode == RESULT_OK) {
                mModel.setIfMatting(data.getBooleanExtra("ifMatting", false));
            }
        } else if (requestCode == REQUEST_EXPORT) {
            // RESULT_OK finishes with RESULT_OK for the caller. Otherwise editing continues on a
            // fresh copy of the draft with a new timestamp id, because the current record was
            // marked as a product when the export finished.
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            } else {
                DraftData tempDraftData = new DraftData();
                tempDraftData.setCoverUrl(draftData.getCoverUrl());
                tempDraftData.setUserId(draftData.getUserId());
                tempDraftData.setTemplatePath(draftData.getTemplatePath());
                tempDraftData.setReplaceJson(draftData.getReplaceJson());
                tempDraftData.setTime(System.currentTimeMillis());
                tempDraftData.setDraftId(System.currentTimeMillis() + "");
                tempDraftData.setTemplateInfoJson(draftData.getTemplateInfoJson());
                tempDraftData.save();
                draftData = tempDraftData;
            }
        } else if (requestCode == 10103) { //QQ登陆回调
            // The result is handed to Tencent.onActivityResultData with a listener that ignores
            // every outcome.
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
        } else if (requestCode == REQUEST_AliPAY) {
            // A successful payment result clears the dialogs and runs render again.
            if (resultCode == RESULT_OK) {
                hideDetailFragment();
                render();//支付通过
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length <= 0) {
            // If user interaction was interrupted, the permission request is cancelled and you receive
            // empty arrays.
            return;
        }

        // Only the first grant result is checked, since each request asks for one permission; each
        // grant resumes the action that asked for it.
        if (requestCode == REQUEST_PERMISSION_SINGLE) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickSingleMedia();
            }
        } else if (requestCode == REQUEST_PERMISSION_MULTI) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickMultiImage();
            }
        } else if (requestCode == REQUEST_PERMISSION_RENDER) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                copyToAlbum();
            }
        } else if (requestCode == PERMISSION_STORAGE) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // A storage grant under PERMISSION_STORAGE loads the template again.
                new LoadTemplateTask().execute(mTemplateFolder);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed() {
        if (fragmentContainer.getVisibility() == View.VISIBLE || findViewById(R.id.dialog_container).getVisibility() == View.VISIBLE) {
            hideDetailFragment();
        } else if (mTextEditLayout.getVisibility() == View.VISIBLE) {
            mTextEditLayout.hide();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Same once-only pattern as checkFirstReplace, for the preview tip.
     */
    private void checkFirstReplaceMedia() {
        String s = CacheHelper.getInstance().getAsString("ifFirstReplaceMedia");
        if (!TextUtils.equals(s, "false")) {
            findViewById(R.id.view_tips_preview).setVisibility(View.VISIBLE);
            CacheHelper.getInstance().put("ifFirstReplaceMedia", "false");
        }
    }

    /**
     * Parses the template config and builds the TemplateModel off the main thread, restoring
     * earlier edits for types 1, 2 and 3. onPostExecute then attaches the model to the adapter and
     * builds the group views.
     */
    class LoadTemplateTask extends AsyncTask<String, Void, TemplateModel> {

        @Override
        protected TemplateModel doInBackground(String... templateFolder) {
            TemplateModel template = null;
            try {
                if (TextUtils.isEmpty(templateFolder[0])) {
                    ToastUtil.showShortToastCenter("模板下载出错！请重试！");
                    TemplateEditActivity.this.finish();
                }
                // When the SDK reports itself invalid, the licence and the model are set up again
                // before any template is read.
                if (!SXVideoSDK.instance().isValid()) {
                    App.getInstance().getLicense();
                    App.getInstance().initModel();
                }
                configJson = FileUtils.readConfigJson(new File(templateFolder[0]));
                if (configJson == null) {
                    ToastUtil.showShortToastCenter("模板加密出错！请重试或联系我们！");
                    TemplateEditActivity.this.finish();
                }
                template = new TemplateModel(configJson.templateFolder, configJson.content, TemplateEditActivity.this);
                template.setDesignFont();
                // Types 1 and 2 restore from the draft's stored replace JSON; an empty JSON leaves
                // the template's defaults.
                if (type == 1 || type == 2) {
                    String replaceJson = draftData.getReplaceJson();
                    if (!TextUtils.isEmpty(replaceJson)) {
                        template.recoverFromReplaceJson(replaceJson);
                    }
                } else if (type == 3) {
                    // The product's draft string may hold the TemplateDraft under a "draft" key or
                    // may be the TemplateDraft itself, and the nested form is tried first. Its
                    // assets are matched with the product's asset_list.
                    JSONObject jsonObject = new JSONObject(productDetailData.product.draft);
                    TemplateDraft templateDraft = TemplateDraft.fromJson(jsonObject.optString("draft"));
                    if (templateDraft == null) {
                        templateDraft = TemplateDraft.fromJson(productDetailData.product.draft);
                    }
                    if (templateDraft != null) {
                        template.recoverFromNewDraft(templateDraft.templateDraft.assets, productDetailData.asset_list);
                    }
                }
            } catch (Exception e) {
                // Any failure is logged and whatever template was built, possibly null, goes to
                // onPostExecute, which finishes the screen on null.
                e.printStackTrace();
            }
            return template;
        }

        @Override
        protected void onPostExecute(TemplateModel templateModel) {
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
                    public void onMediaSelect(RectF mediaRectF) {
                        // Centres the bar over the selected media and places it 10dp above it.
                        // With the view at left 0 and top 50, a rect at left 100, top 300 and
                        // width 400, and a bar 200 wide and 80 high, leftMargin is
                        // 0+100+(400-200)/2 = 200 and topMargin is 300+50-80-dp2px(10).
                        View mediaEditBar = findViewById(R.id.test);
                        mediaEditBar.setVisibility(View.VISIBLE);
                        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mediaEditBar.getLayoutParams();
                        int left = currentTemplateView.getLeft();
                        int top = currentTemplateView.getTop();
                        layoutParams.leftMargin = (int) (left + mediaRectF.left + (mediaRectF.width() - layoutParams.width) / 2f);
                        layoutParams.topMargin = (int) mediaRectF.top + top - layoutParams.height - ScreenUtil.INSTANCE.dp2px(10);
                        mediaEditBar.setLayoutParams(layoutParams);
                        mediaEditBar.setVisibility(View.VISIBLE);
                    }
                });
                mGroupThumbAdapter.setTemplateModel(templateModel);
                aiProcessUtil = new AiProcessUtil(templateModel);

                // Groups are looked up by number from 1 to groupSize. A TemplateView is created
                // only when the group's getVisibility() is false, and the one matching the
                // adapter's first index starts visible. Each view gets a hardware layer and a
                // black background.
                for (int groupIndex = 1; groupIndex <= templateModel.groupSize; groupIndex++) {
                    if (!templateModel.groups.get(groupIndex).getVisibility()) {
                        final TemplateView view = new TemplateView(TemplateEditActivity.this);
                        view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                        view.setBackgroundColor(Color.BLACK);
                        view.setVisibility(
                                groupIndex == mGroupThumbAdapter.getFirstIndex()
                                        ? View.VISIBLE : View.GONE);
                        final GroupModel group = templateModel.groups.get(groupIndex);
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                        lp.gravity = Gravity.CENTER;
                        view.setAssetGroup(group);
                        mTemplateViews.add(view);
                        mContainer.addView(view, lp);
                    }
                }
                // currentTemplateView starts as the first created view, which the media edit bar
                // needs before any group has been picked.
                currentTemplateView = mTemplateViews.get(0);
            }
            findViewById(R.id.view_init).setVisibility(View.GONE);
            if (mTemplateModel == null) {
                finish();
                return;
            }
            // With no replaceable assets, the batch replace button and its tip are hidden and the
            // clear-text button moves to the left edge; otherwise the batch tip appears once.
            if (mTemplateModel.getReplaceableAssets().size() <= 0) {
                findViewById(R.id.tv_multi_replace).setVisibility(View.GONE);
                findViewById(R.id.view_tips_multi_replace).setVisibility(View.GONE);
                TextView tvClearText = findViewById(R.id.tv_clear_text);
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) tvClearText.getLayoutParams();
                layoutParams.leftMargin = 0;
                tvClearText.setLayoutParams(layoutParams);
            } else {
                //引导开始编辑
                String s = CacheHelper.getInstance().getAsString("ifFirstEdit");
                if (!TextUtils.equals(s, "false")) {
                    findViewById(R.id.view_tips_multi_replace).setVisibility(View.VISIBLE);
                    CacheHelper.getInstance().put("ifFirstEdit", "false");
                }
            }
            findViewById(R.id.view_edit_1).setVisibility(View.VISIBLE);
        }
    }
}
