/*
 * Edits a clip template. A background task parses the config into a ClipTemplateModel, and one
 * ClipTemplateView per group is stacked in the container with only the current group shown. Bottom
 * panels edit either the selected clip track (mModel) or the media or text inside a template track
 * (mediaUiModel, textUiModel). A DraftData row holds the edit state, and onPause refreshes it.
 * Export runs as a chain: render() checks binding, product and point cost; createProduct(boolean)
 * creates the product and log; startRender encodes; finishProduct, the upload and
 * updateVideoUrlAndCharge then lead to copyToAlbum and ExportActivity.
 */
package com.pelreno.app.clipedit;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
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
import com.pelreno.app.R;
import com.pelreno.app.clipedit.adapter.ClipGroupAssetAdapter;
import com.pelreno.app.clipedit.adapter.ClipGroupThumbAdapter;
import com.pelreno.app.clipedit.data.ClipDraft;
import com.pelreno.app.clipedit.model.ClipGroupModel;
import com.pelreno.app.clipedit.model.ClipTemplateModel;
import com.pelreno.app.clipedit.model.ClipTrackModel;
import com.pelreno.app.clipedit.model.MediaTrackModel;
import com.pelreno.app.clipedit.model.StickerTrackModel;
import com.pelreno.app.clipedit.model.TemplateTrackModel;
import com.pelreno.app.clipedit.model.TextStickerTrackModel;
import com.pelreno.app.clipedit.model.TextTrackModel;
import com.pelreno.app.clipedit.widget.ClipTemplateView;
import com.pelreno.app.clipedit.widget.StickerListLayout;
import com.pelreno.app.homepage.data.DraftData;
import com.pelreno.app.homepage.data.UserInfoData;
import com.pelreno.app.homepage.data.UserRights;
import com.pelreno.app.homepage.fragment.PayEnoughFragment;
import com.pelreno.app.homepage.fragment.PayNotEnoughFragment;
import com.pelreno.app.standardtemplate.ApiMattingActivity;
import com.pelreno.app.standardtemplate.ExportActivity;
import com.pelreno.app.standardtemplate.TemplateRealtimeEditActivity;
import com.pelreno.app.standardtemplate.VideoClipActivity2;
import com.pelreno.app.standardtemplate.fragment.BandWXFragment;
import com.pelreno.app.standardtemplate.fragment.NoPayNumFragment;
import com.pelreno.app.standardtemplate.fragment.PayFragment;
import com.pelreno.app.standardtemplate.model.MediaUiModel;
import com.pelreno.app.standardtemplate.model.MediaUiModel2;
import com.pelreno.app.standardtemplate.model.TemplateInfo;
import com.pelreno.app.standardtemplate.model.TemplateModel;
import com.pelreno.app.standardtemplate.model.TextUiModel;
import com.pelreno.app.standardtemplate.util.GroupThumbDecoration;
import com.pelreno.app.standardtemplate.util.HeightProvider;
import com.pelreno.app.standardtemplate.util.Size;
import com.pelreno.app.standardtemplate.widget.AssetDelegate;
import com.pelreno.app.standardtemplate.widget.ExportView;
import com.pelreno.app.standardtemplate.widget.TemplateView;
import com.pelreno.app.standardtemplate.widget.TextAssetEditLayout;
import com.pelreno.app.utils.AliYunUtil;
import com.pelreno.app.utils.AppExecutors;
import com.pelreno.app.utils.CacheHelper;
import com.pelreno.app.utils.FileUtils;
import com.pelreno.app.utils.OkHttpPool;
import com.pelreno.app.utils.PermissionUtil;
import com.pelreno.app.utils.ScreenUtil;
import com.pelreno.app.utils.ToastUtil;
import com.pelreno.app.utils.Utils;
import com.pelreno.app.widget.ProgressDialog;
import com.quaveren.sxedit.SXEditManager;
import com.quaveren.sxedit.SXEditOptions;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the callbacks through which the canvas and the models report picked tracks, picked
 * media and text edits, and handles the clicks of every button wired in initListener, so all panel
 * switching happens in this class.
 */
public class ClipTemplateEditActivity extends AppCompatActivity implements ClipTrackModel.ClipAssetDelegate, View.OnClickListener, AssetDelegate {
    /**
     * Request codes without a suffix act on the selected clip track in mModel, while the ones
     * ending in 2 act on mediaUiModel, a media asset inside a template track. A picked video
     * continues to the matching clip request: REQUEST_SINGLE_MEDIA with a video path leads to
     * REQUEST_CLIP_VIDEO, and REQUEST_SINGLE_MEDIA2 leads to REQUEST_CLIP_VIDEO2.
     */
    private static final int REQUEST_SINGLE_MEDIA = 11;
    private static final int REQUEST_SINGLE_MEDIA2 = 12;
    private static final int REQUEST_MULTI_IMAGE = 13;
    private static final int REQUEST_MULTI_IMAGE2 = 14;
    private static final int REQUEST_CLIP_VIDEO = 31;
    private static final int REQUEST_CLIP_VIDEO2 = 32;
    private static final int REQUEST_MATTING = 51;
    /**
     * Permission request codes. When permission is granted, onRequestPermissionsResult reopens the
     * single-media picker with the matching media request code, or retries copyToAlbum for the
     * render code.
     */
    private static final int REQUEST_PERMISSION_SINGLE = 22;
    private static final int REQUEST_PERMISSION_SINGLE2 = 23;
    private static final int REQUEST_PERMISSION_RENDER = 24;
    /**
     * Request code for ExportActivity. RESULT_OK finishes this screen with OK, and any other
     * result forks the draft into a fresh local one.
     */
    private static final int REQUEST_EXPORT = 71;


    private StickerListLayout mStickerListLayout;
    private TextAssetEditLayout mTextEditLayout;
    /**
     * Index into both mClipTemplateModel.groups and templateViews of the group on screen. It stays
     * 0 until selectGroup changes it, and selectGroup stores only values from 0 to groups.size() -
     * 1.
     */
    private int currentGroupIndex;
    private ClipTemplateModel mClipTemplateModel;
    private ClipTemplateView templateView;
    /**
     * Parallel to mClipTemplateModel.groups: the view at position i draws group i, so one index
     * selects both. It is null until LoadTemplateTask has finished.
     */
    private List<ClipTemplateView> templateViews;
    private ClipGroupAssetAdapter groupAssetAdapter;
    private TextView tvExitGroup;
    /**
     * The clip track picked in the asset list, set by processModel; null means no track is
     * selected. The fit, fill, clip, matting, sticker and text buttons read it.
     */
    private ClipTrackModel mModel;
    private TextUiModel textUiModel;
    /**
     * The media asset inside a template track, set by pickMedia or doubleClickPickMedia; the
     * requests ending in 2 and the tv_media_* buttons act on it. textUiModel is its text
     * counterpart, set by editText and used for the keyboard offset.
     */
    private MediaUiModel mediaUiModel;
    private LinearLayoutManager linearLayoutManager;
    private PayFragment payFragment;
    private NoPayNumFragment noPayNumFragment;
    private BandWXFragment bandWXFragment;

    private ClipGroupThumbAdapter mThumbAdapter;
    private ClipEditPreviewFragment fragment;
    private FrameLayout fragmentContainer;
    private TemplateInfo templateInfo;
    /**
     * Records how the editor was opened: 0 is a new draft, 1 a local draft, 2 a local draft that
     * was already a product and has been copied into a new draft, 3 a server draft with detail
     * JSON. LoadTemplateTask uses it to choose the recovery source.
     */
    private int type;
    private DraftData draftData;
    private ExportView exportView;
    /**
     * Path of the video written by the last startRender. finishProduct uploads it and copyToAlbum
     * copies it to the gallery.
     */
    String tempPath;
    /**
     * Server product id. A draft id shorter than ten characters is taken as a product id, and
     * server responses also set it. render() creates a new product when this is empty or longer
     * than ten characters.
     */
    private String product_id;//作品 id

    private HeightProvider mHeightProvider;
    /**
     * Parsed productDetailJson for a server draft (type 3). It stays null if parsing fails, and
     * then no server recovery is applied.
     */
    private ClipDraft clipDraft;


    /**
     * Opens the editor for a result with request code 2000. configPath must name a readable
     * template config; a null draftData means a new draft, and a non-empty detailJson marks a
     * server draft.
     */
    public static void start(Activity activity, String configPath, String templateInfoJson, DraftData draftData, String detailJson) {
        Intent intent = new Intent(activity, ClipTemplateEditActivity.class);
        intent.putExtra("configPath", configPath);
        intent.putExtra("templateInfoJson", templateInfoJson);
        intent.putExtra("draftData", draftData);
        intent.putExtra("productDetailJson", detailJson);
        activity.startActivityForResult(intent, 2000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clip_template_edit);
        // The loading overlay stays until LoadTemplateTask.onPostExecute hides it; if the template
        // fails to load, it is never hidden.
        findViewById(R.id.view_init).setVisibility(View.VISIBLE);
        ImageView ivLoading = findViewById(R.id.iv_loading);
        Glide.with(App.getInstance()).load(R.drawable.loading).into(ivLoading);
        templateInfo=TemplateInfo.fromJson(getIntent().getStringExtra("templateInfoJson"));
        draftData = (DraftData) getIntent().getSerializableExtra("draftData");
        // The type is chosen from two inputs. No draft gives 0. A draft without detail JSON gives
        // 1, or 2 when it is already a product. A draft with detail JSON gives 3.
        if (draftData == null) {
            //新建草稿。
            createDraft();
            type = 0;
        } else {
            if (TextUtils.isEmpty(getIntent().getStringExtra("productDetailJson"))) {
                // 本地草稿
                if (draftData.isProduct()) {
                    //本地已产品化，但未服务器草稿化
                    type = 2;
                    // A local draft that is already a product is not edited in place. Its fields
                    // go into a new row with a millisecond-timestamp draft id, so edits and later
                    // onPause saves land on the copy. Because that id is longer than ten
                    // characters, product_id stays null and render() will create a new product.
                    DraftData draftData1 = new DraftData();
                    draftData1.setCoverUrl(draftData.getCoverUrl());
                    draftData1.setUserId(draftData.getUserId());
                    draftData1.setTemplatePath(draftData.getTemplatePath());
                    draftData1.setReplaceJson(draftData.getReplaceJson());
                    draftData1.setTime(System.currentTimeMillis());
                    draftData1.setDraftId(System.currentTimeMillis() + "");
                    draftData1.setTemplateInfoJson(draftData.getTemplateInfoJson());
                    draftData1.save();
                    draftData = draftData1;
                } else {
                    type = 1;
                    if (!TextUtils.isEmpty(draftData.getDraftId())) {
                        // Only short draft ids become product_id. A local draft id is a
                        // millisecond timestamp string of more than ten digits, so "4821" is taken
                        // while a 13-digit timestamp id is not.
                        if (draftData.getDraftId().length() < 10) {
                            product_id = draftData.getDraftId();
                        }
                    }
                }
            } else {
                //服务器草稿
                type = 3;
                if (!TextUtils.isEmpty(draftData.getDraftId())) {
                    if (draftData.getDraftId().length() < 10) {
                        product_id = draftData.getDraftId();
                    }
                }
                // A malformed detail JSON is only logged. clipDraft then stays null and the
                // template opens without server recovery.
                try {
                    clipDraft = ClipDraft.fromJson(getIntent().getStringExtra("productDetailJson"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            // Starting the task before initView and initThumb still works, because onPostExecute
            // is posted to the main thread and cannot run until onCreate returns, so mThumbAdapter
            // and the views exist by then. A missing or unreadable config is only logged, and the
            // template never loads.
            String configJson = FileUtils.readJsonFromFile(new File(getIntent().getStringExtra("configPath")));
            new LoadTemplateTask().execute(configJson);
        } catch (Exception e) {
            e.printStackTrace();
        }

        initView();
        initListener();
        initThumb();
    }

    /**
     * Saves a new local draft built from the intent extras. The draft id is the current
     * millisecond time, and the user id comes from the cached user_id.
     */
    private void createDraft() {
        draftData = new DraftData();
        draftData.setCoverUrl(templateInfo.coverImage);
        draftData.setTemplateInfoJson(getIntent().getStringExtra("templateInfoJson"));
        draftData.setDraftId(System.currentTimeMillis() + "");
        draftData.setTemplatePath(getIntent().getStringExtra("configPath"));
        draftData.setUserId(CacheHelper.getInstance().getAsString("user_id"));
        draftData.save();
    }


    /**
     * Builds the model off the main thread and creates the per-group views on it. An exception
     * during recovery is logged, and the partly recovered model is still returned. If construction
     * itself throws, null comes back and onPostExecute shows nothing.
     */
    class LoadTemplateTask extends AsyncTask<String, Void, ClipTemplateModel> {
        @Override
        protected ClipTemplateModel doInBackground(String... strings) {
            ClipTemplateModel clipTemplateModel = null;
            try {
                String configJson = strings[0];
                // onAssetUnselected is a field initialised when the activity object is
                // constructed, so it is already set when this task reads it.
                TemplateModel.OnAssetUnselected onAssetUnselected = ClipTemplateEditActivity.this.onAssetUnselected;
                clipTemplateModel = new ClipTemplateModel(configJson, ClipTemplateEditActivity.this, ClipTemplateEditActivity.this, onAssetUnselected);
                clipTemplateModel.setTemplateData();
                // Local drafts (types 1 and 2) recover from the stored replace JSON, and server
                // drafts (type 3) recover from clipDraft. A new draft (type 0) keeps the template
                // defaults.
                if (type == 1 || type == 2) {
                    String recoverJson = draftData.getReplaceJson();
                    if (!TextUtils.isEmpty(recoverJson)) {
                        clipTemplateModel.recoverFromLocal(recoverJson);
                    }
                } else if (type == 3) {
                    if (clipDraft != null) {
                        clipTemplateModel.recoverFromServerDraft(clipDraft);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return clipTemplateModel;
        }

        @Override
        protected void onPostExecute(ClipTemplateModel clipTemplateModel) {
            if (clipTemplateModel != null) {
                mClipTemplateModel = clipTemplateModel;
                FrameLayout layout = findViewById(R.id.container);
                templateViews = new ArrayList<>();
                // One full-size, centred view per group is added on top of the previous ones.
                // selectDefaultGroup then hides all but currentGroupIndex, which is still 0 at
                // this point.
                for (ClipGroupModel groupModel : mClipTemplateModel.groups) {
                    ClipTemplateView clipTemplateView = new ClipTemplateView(ClipTemplateEditActivity.this);
                    // The view calls back to reselect the group on screen, which re-runs the panel
                    // and asset-list setup in selectGroup for currentGroupIndex.
                    clipTemplateView.setListener(() -> {
                        selectGroup(currentGroupIndex);
                    });
                    clipTemplateView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    params.gravity = Gravity.CENTER;
                    clipTemplateView.setTemplateModel(mClipTemplateModel);
                    clipTemplateView.setGroupModel(groupModel);
                    templateViews.add(clipTemplateView);
                    layout.addView(clipTemplateView, params);
                }
                selectDefaultGroup();
                mThumbAdapter.setClipTemplateModel(mClipTemplateModel);
                mThumbAdapter.setListener(ClipTemplateEditActivity.this::selectGroup);
                findViewById(R.id.parent_bottom_container).setVisibility(View.VISIBLE);
                findViewById(R.id.view_init).setVisibility(View.GONE);
                // Sets the initial state of the export and preview buttons from the loaded model;
                // they are disabled if every track is hidden.
                checkHideState();
            }
        }
    }

    @Override
    protected void onPause() {
        // Saves the edit state each time the screen leaves the foreground: recover JSON and time,
        // plus a cover bitmap written by the thumbnail adapter once group views exist. Nothing is
        // saved before the template has loaded, and errors are only logged.
        if (mClipTemplateModel != null) {
            try {
                String json = mClipTemplateModel.getLocalRecoverJson();
                draftData.setReplaceJson(json);
                draftData.setTime(System.currentTimeMillis());
                if (templateViews != null && templateViews.size() > 0) {
                    TemplateView.BitmapInfo bitmapInfo = mThumbAdapter.saveBitmap(mClipTemplateModel.width, mClipTemplateModel.height);
                    draftData.setCoverUrl(bitmapInfo.filePath);
                }
                draftData.update(draftData.getId());
                // The cache keys isShowResumeDraft and draftId point at this row only while the
                // draft is not a product; for a product the flag is set to false.
                if (!draftData.isProduct()) {
                    CacheHelper.getInstance().put("isShowResumeDraft", "true");
                    CacheHelper.getInstance().put("draftId", draftData.getId() + "");
                } else {
                    CacheHelper.getInstance().put("isShowResumeDraft", "false");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onPause();
    }

    /**
     * Horizontal strip of group thumbnails. Its adapter receives the model and the click listener
     * only in onPostExecute, so the strip stays empty until the template loads.
     */
    private void initThumb() {
        RecyclerView recyclerView = findViewById(R.id.recycler_group);
        mThumbAdapter = new ClipGroupThumbAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.addItemDecoration(new GroupThumbDecoration());
        recyclerView.setAdapter(mThumbAdapter);
    }


    private void initListener() {
        findViewById(R.id.tv_clip).setOnClickListener(this);
        findViewById(R.id.tv_clip_replace).setOnClickListener(this);
        findViewById(R.id.tv_clip_fill).setOnClickListener(this);
        findViewById(R.id.tv_clip_fit).setOnClickListener(this);
        findViewById(R.id.tv_clip_matting).setOnClickListener(this);
        findViewById(R.id.tv_media_clip).setOnClickListener(this);
        findViewById(R.id.tv_media_replace).setOnClickListener(this);
        findViewById(R.id.tv_media_fill).setOnClickListener(this);
        findViewById(R.id.tv_media_fit).setOnClickListener(this);
        findViewById(R.id.tv_media_matting).setOnClickListener(this);
        findViewById(R.id.tv_text_content).setOnClickListener(this);
        findViewById(R.id.tv_text_font).setOnClickListener(this);
        findViewById(R.id.tv_text_size).setOnClickListener(this);
        findViewById(R.id.tv_text_style).setOnClickListener(this);
        findViewById(R.id.tv_text_huazi).setOnClickListener(this);
        findViewById(R.id.tv_exit_group).setOnClickListener(this);
        findViewById(R.id.tv_next_group).setOnClickListener(this);
        findViewById(R.id.tv_last_group).setOnClickListener(this);
        findViewById(R.id.tv_replace_sticker).setOnClickListener(this);
        findViewById(R.id.tv_group_clear_text).setOnClickListener(this);
        findViewById(R.id.tv_group_multi_replace).setOnClickListener(this);
        findViewById(R.id.tv_multi_replace).setOnClickListener(this);
        findViewById(R.id.tv_clear_text).setOnClickListener(this);
        findViewById(R.id.tv_hide).setOnClickListener(this);
        findViewById(R.id.tv_show).setOnClickListener(this);
        findViewById(R.id.container).setOnClickListener(this);
    }


    /**
     * Enters group editing for index. An out-of-range index only shows a toast, so the previous
     * and next buttons can pass currentGroupIndex ± 1 unchecked. With three groups, index 0 greys
     * out and disables previous, index 2 disables next, and index 1 enables both. With a single
     * group, index 0 takes the first branch, so next stays enabled and its tap ends at the size
     * check.
     */
    public void selectGroup(int index) {
        if (index >= mClipTemplateModel.groups.size()) {
            ToastUtil.showShortToastCenter("已经是最后一个组");
            return;
        }
        if (index < 0) {
            ToastUtil.showShortToastCenter("已经是第一个组");
            return;
        }
        findViewById(R.id.test).setVisibility(View.GONE);
        TextView tvLastGroup = findViewById(R.id.tv_last_group);
        TextView tvNextGroup = findViewById(R.id.tv_next_group);
        if (index == 0) {
            tvLastGroup.setTextColor(getResources().getColor(R.color.text_gray));
            tvNextGroup.setTextColor(getResources().getColor(R.color.black));
            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.icon_last_group_gray);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            tvLastGroup.setCompoundDrawables(drawable, null, null, null);
            Drawable drawable2 = ContextCompat.getDrawable(this, R.drawable.icon_next_group);
            drawable2.setBounds(0, 0, drawable2.getIntrinsicWidth(), drawable2.getIntrinsicHeight());
            tvNextGroup.setCompoundDrawables(null, null, drawable2, null);
            tvLastGroup.setEnabled(false);
            tvNextGroup.setEnabled(true);
        } else if (index == mClipTemplateModel.groups.size() - 1) {

            tvLastGroup.setTextColor(getResources().getColor(R.color.black));
            tvNextGroup.setTextColor(getResources().getColor(R.color.text_gray));

            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.icon_last_group);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            tvLastGroup.setCompoundDrawables(drawable, null, null, null);
            Drawable drawable2 = ContextCompat.getDrawable(this, R.drawable.icon_next_group_gray);
            drawable2.setBounds(0, 0, drawable2.getIntrinsicWidth(), drawable2.getIntrinsicHeight());
            tvNextGroup.setCompoundDrawables(null, null, drawable2, null);
            tvLastGroup.setEnabled(true);
            tvNextGroup.setEnabled(false);
        } else {

            tvLastGroup.setTextColor(getResources().getColor(R.color.black));
            tvNextGroup.setTextColor(getResources().getColor(R.color.black));
            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.icon_last_group);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            tvLastGroup.setCompoundDrawables(drawable, null, null, null);
            Drawable drawable2 = ContextCompat.getDrawable(this, R.drawable.icon_next_group);
            drawable2.setBounds(0, 0, drawable2.getIntrinsicWidth(), drawable2.getIntrinsicHeight());
            tvNextGroup.setCompoundDrawables(null, null, drawable2, null);
            tvLastGroup.setEnabled(true);
            tvNextGroup.setEnabled(true);
        }
        // Switches from the group strip to the child bar and clears every selection. Only the view
        // for index is shown and enabled, so taps reach just that group.
        findViewById(R.id.parent_bottom_container).setVisibility(View.GONE);
        findViewById(R.id.child_bottom_container).setVisibility(View.VISIBLE);
        currentGroupIndex = index;
        mClipTemplateModel.unselectAllAsset();
        for (int i = 0; i < templateViews.size(); i++) {
            templateViews.get(i).setVisibility(i == index ? View.VISIBLE : View.GONE);
            templateViews.get(i).setIfEnable(i == index);
        }
        // Template tracks in this group draw their outline rectangles while the group is being
        // edited; selectDefaultGroup turns them off again.
        for (ClipTrackModel trackModel : mClipTemplateModel.groups.get(index).getAssets()) {
            if (trackModel instanceof TemplateTrackModel) {
                ((TemplateTrackModel) trackModel).setIfDrawRect(true);
            }
        }
        // The label is 1-based: index 2 shows as group 3.
        tvExitGroup.setText("退出编辑组" + (index + 1));
        RecyclerView recyclerView = findViewById(R.id.recycler_child);
        // A new asset adapter and layout manager are created on each entry into a group. pickModel
        // scrolls this linearLayoutManager, and tapping a row goes through processModel.
        groupAssetAdapter = new ClipGroupAssetAdapter(mClipTemplateModel.groups.get(index), ClipTemplateEditActivity.this);
        linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(groupAssetAdapter);
        groupAssetAdapter.setListener(clipTrackModel -> {
            ClipTemplateEditActivity.this.processModel(clipTrackModel);
        });
        // The panels start at the group-level parent panel, since nothing is selected yet.
        findViewById(R.id.parent_panel).setVisibility(View.VISIBLE);
        findViewById(R.id.media_child_panel).setVisibility(View.GONE);
        findViewById(R.id.media_child_panel2).setVisibility(View.GONE);
        findViewById(R.id.text_child_panel).setVisibility(View.GONE);
        findViewById(R.id.tv_replace_sticker).setVisibility(View.GONE);
    }

    /**
     * Called when a clip track is picked on the canvas. The adapter marks the track and returns
     * its position, or -1 when the track is not in the list, in which case nothing scrolls. The
     * scroller snaps the row to the start edge, so the picked item lines up at the left of the
     * horizontal list.
     */
    @Override
    public void pickModel(ClipTrackModel clipTrackModel) {

        int index = groupAssetAdapter.setModel(clipTrackModel);
        if (index == -1) return;
        if (linearLayoutManager != null) {
            RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(this) {
                @Override
                protected int getVerticalSnapPreference() {
                    return LinearSmoothScroller.SNAP_TO_START;
                }

                @Override
                protected int getHorizontalSnapPreference() {
                    return LinearSmoothScroller.SNAP_TO_START;
                }
            };
            smoothScroller.setTargetPosition(index);
            linearLayoutManager.startSmoothScroll(smoothScroller);
        }
    }

    /**
     * Shows the panel that matches the picked track's type. Null returns to the parent panel with
     * the group-switch bar; otherwise the hide/show bar replaces it and reflects whether the track
     * is enabled. Media tracks get the clip button for video paths and the matting button for
     * images. Sticker and text-sticker tracks share the replace-sticker button, and template
     * tracks keep the parent panel.
     */
    private void processModel(ClipTrackModel clipTrackModel) {
        mModel = clipTrackModel;
        if (mModel == null) {
            findViewById(R.id.parent_panel).setVisibility(View.VISIBLE);
            findViewById(R.id.media_child_panel).setVisibility(View.GONE);
            findViewById(R.id.text_child_panel).setVisibility(View.GONE);
            findViewById(R.id.tv_replace_sticker).setVisibility(View.GONE);
            findViewById(R.id.media_child_panel2).setVisibility(View.GONE);
            findViewById(R.id.ll_group_change).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_hide).setVisibility(View.GONE);
            mModel = null;
            return;
        }
        setHideUi(!mModel.isEnable());
        findViewById(R.id.ll_group_change).setVisibility(View.GONE);
        findViewById(R.id.ll_hide).setVisibility(View.VISIBLE);
        if (mModel instanceof MediaTrackModel) {
            findViewById(R.id.parent_panel).setVisibility(View.GONE);
            findViewById(R.id.media_child_panel).setVisibility(View.VISIBLE);
            findViewById(R.id.text_child_panel).setVisibility(View.GONE);
            findViewById(R.id.tv_replace_sticker).setVisibility(View.GONE);
            findViewById(R.id.media_child_panel2).setVisibility(View.GONE);
            if (FileUtils.ifVideo(((MediaTrackModel) mModel).getAssetPath())) {
                findViewById(R.id.tv_clip_matting).setVisibility(View.GONE);
                findViewById(R.id.tv_clip).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.tv_clip_matting).setVisibility(View.VISIBLE);
                findViewById(R.id.tv_clip).setVisibility(View.GONE);
            }
        } else if (mModel instanceof TextTrackModel) {
            findViewById(R.id.parent_panel).setVisibility(View.GONE);
            findViewById(R.id.media_child_panel).setVisibility(View.GONE);
            findViewById(R.id.text_child_panel).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_replace_sticker).setVisibility(View.GONE);
            findViewById(R.id.media_child_panel2).setVisibility(View.GONE);
        } else if (mModel instanceof StickerTrackModel) {
            findViewById(R.id.tv_replace_sticker).setVisibility(View.VISIBLE);
            findViewById(R.id.parent_panel).setVisibility(View.GONE);
            findViewById(R.id.media_child_panel).setVisibility(View.GONE);
            findViewById(R.id.text_child_panel).setVisibility(View.GONE);
            findViewById(R.id.media_child_panel2).setVisibility(View.GONE);
        } else if (mModel instanceof TextStickerTrackModel) {
            findViewById(R.id.tv_replace_sticker).setVisibility(View.VISIBLE);
            findViewById(R.id.parent_panel).setVisibility(View.GONE);
            findViewById(R.id.media_child_panel).setVisibility(View.GONE);
            findViewById(R.id.text_child_panel).setVisibility(View.GONE);
            findViewById(R.id.media_child_panel2).setVisibility(View.GONE);
        } else if (mModel instanceof TemplateTrackModel) {
            findViewById(R.id.parent_panel).setVisibility(View.VISIBLE);
            findViewById(R.id.media_child_panel).setVisibility(View.GONE);
            findViewById(R.id.text_child_panel).setVisibility(View.GONE);
            findViewById(R.id.tv_replace_sticker).setVisibility(View.GONE);
            findViewById(R.id.media_child_panel2).setVisibility(View.GONE);
        }

    }

    /**
     * Leaves group editing without changing currentGroupIndex. It clears selection on the group's
     * tracks and on MediaUiModel2 assets nested in template tracks and turns off outlines. It then
     * hides and disables every group view and shows the current one again, still disabled, as a
     * static preview.
     */
    public void selectDefaultGroup() {
        findViewById(R.id.test).setVisibility(View.GONE);
        mClipTemplateModel.unselectAllAsset();
        for (ClipTrackModel trackModel : mClipTemplateModel.groups.get(currentGroupIndex).getAssets()) {
            trackModel.setIfSelected(false);
            if (trackModel instanceof TemplateTrackModel) {
                for (int i = 0; i < ((TemplateTrackModel) trackModel).getTemplateGroupModel().getAssets().size(); i++) {
                    ((TemplateTrackModel) trackModel).setIfDrawRect(false);
                    if (((TemplateTrackModel) trackModel).getTemplateGroupModel().getAssets().get(i).ui instanceof MediaUiModel2) {
                        ((MediaUiModel2) ((TemplateTrackModel) trackModel).getTemplateGroupModel().getAssets().get(i).ui).setIfSelect(false);
                    }
                }
            }
        }
        for (int i = 0; i < templateViews.size(); i++) {
            templateViews.get(i).setVisibility(View.GONE);
            templateViews.get(i).setIfEnable(false);
        }
        templateViews.get(currentGroupIndex).setVisibility(View.VISIBLE);
    }

    /**
     * Goes through onBackPressed, so an open preview, dialog or text editor closes before the
     * screen does.
     */
    public void close(View view) {
        onBackPressed();
    }

    /**
     * Created lazily by showProgressBar and reused for every later show and dismiss.
     */
    private ProgressDialog dialog;

    /**
     * Encodes the template to a temporary MP4. The main-thread part closes any preview or dialog
     * and fills the export view with a fresh cover bitmap. The networkIO part builds an
     * SXEditManager sized to the template, loads the render data with the watermark flag and
     * renders to tempPath. Setup errors are only logged.
     */
    public void startRender(boolean ifWaterMark) {
        if (mClipTemplateModel == null) return;
        runOnUiThread(() -> {
            hideDetailFragment();
            findViewById(R.id.test).setVisibility(View.GONE);
            if (templateViews.size() > 0) {
                TemplateView.BitmapInfo bitmapInfo = mThumbAdapter.saveBitmap(mClipTemplateModel.width, mClipTemplateModel.height);
                exportView.setUpExportView(bitmapInfo.bitmap, bitmapInfo.filePath);
            }

        });
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                tempPath = getTempOutputPath();

                SXEditOptions options = new SXEditOptions(App.getInstance().getVELicense(),
                        mClipTemplateModel.width, mClipTemplateModel.height, 30);
                options.setEnableSourceManager(false);
                SXEditManager manager = new SXEditManager(options);
                manager.setRenderListener(new SXEditManager.RenderListener() {
                    @Override
                    public void renderProgress(float progress) {
                        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                        boolean isScreenOn = powerManager.isScreenOn();
                        boolean isAppOnForeground = Utils.isAppOnForeground(ClipTemplateEditActivity.this);
                        if (isScreenOn && isAppOnForeground) {
                            if (exportView.getVisibility() == View.VISIBLE) {
                                exportView.setCurrentProgress(progress * 100f);
                            } else {
                                exportView.setCurrentProgress(0f);
                                manager.cancelRender();
                                manager.destroy();
                            }
                        } else {
                            exportView.setCurrentProgress(0f);
                            manager.cancelRender();
                            manager.destroy();
                            exportView.renderFailedUi(()->{startRender(ifWaterMark);});
                        }
                    }

                    @Override
                    public void renderFinished(String outPath) {
                        draftData.setVideoPath(outPath);
                        draftData.update(draftData.getId());
                        manager.destroy();
                        finishProduct();
                    }
                });
                // The second argument is true here and false in preview(); the third carries the
                // caller's watermark choice.
                mClipTemplateModel.setRenderData(manager, true, ifWaterMark);
                manager.render(tempPath);

            } catch (Exception e) {
                e.printStackTrace();
            }
        });


    }

    /**
     * The Camera folder is created if it is missing. The file name is "pelreno" plus the current
     * milliseconds, for example Camera/pelreno1234.mp4.
     */
    private String getRealOutputPath() {
        File file = new File(Environment.getExternalStorageDirectory()
                + File.separator + Environment.DIRECTORY_DCIM
                + File.separator + "Camera");
        if (!file.exists()) {
            file.mkdirs();
        }
        return Environment.getExternalStorageDirectory()
                + File.separator + Environment.DIRECTORY_DCIM
                + File.separator + "Camera/pelreno"
                + System.currentTimeMillis() + ".mp4";
    }

    /**
     * Last step of export: copies tempPath into the public Camera folder, asks the media scanner
     * to index it, opens ExportActivity with REQUEST_EXPORT and hides the export view. Without
     * write permission it only asks for it, and onRequestPermissionsResult calls back here once it
     * is granted. The copy runs on the calling thread, a networkIO worker in the normal chain,
     * while the broadcast and screen change are posted to the main thread.
     */
    public void copyToAlbum() {
        if (!(ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED))
            PermissionUtil.showPermissionToast(this, getString(R.string.permission_save_product),
                    new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    }, ClipTemplateEditActivity.REQUEST_PERMISSION_RENDER);
        else {
            String outputPath = getRealOutputPath();

            FileUtils.copyFile(tempPath, outputPath);

            runOnUiThread(() -> {
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri fileUri = Uri.fromFile(new File(outputPath));
                intent.setData(fileUri);
                sendBroadcast(intent);
                ExportActivity.start(ClipTemplateEditActivity.this, outputPath, templateInfo.templateName
                        , templateInfo.coverImage, draftData.getDraftId(), REQUEST_EXPORT);
                exportView.setVisibility(View.GONE);
            });
        }

    }

    /**
     * Names the render target <millis>.mp4 in the app-specific "outputs" directory, so each render
     * writes a new file.
     */
    private String getTempOutputPath() {
        return this.getExternalFilesDir("outputs").getPath() + "/"
                + System.currentTimeMillis() + ".mp4";
    }

    /**
     * Asks the server to close the draft for product_id. Only errno 0 continues to the upload and
     * charge steps. Other codes show the server's errormsg, or the default text, and an empty
     * response stops with no message.
     */
    public void finishProduct() {
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                JSONObject object = new JSONObject();
                object.put("token", App.getInstance().getToken());
                object.put("product_id", product_id);
                String url = "/workbench/product/app_close_draft";
                String response = OkHttpPool.request(object.toString(), OkHttpPool.getHeader(url, object));
                if (!TextUtils.isEmpty(response)) {
                    JSONObject responseJson = new JSONObject(response);
                    if (responseJson.optInt("errno", -1) == 0) {
                        updateVideoAndUpdateProduct(tempPath);
                    } else {
                        String errorMsg = responseJson.optString("errormsg", "请求失败，请重试。");
                        ToastUtil.showShortToastCenter(errorMsg);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Uploads the rendered file through AliYunUtil with the session token and passes the returned
     * key on as the video URL. It runs on the caller's thread, which is the networkIO worker of
     * finishProduct.
     */
    public void updateVideoAndUpdateProduct(String tempPath) throws Exception {
        String key = AliYunUtil.getInstance().getUploadKeyAndUploadFile(tempPath, App.getInstance().getToken());
        updateVideoUrlAndCharge(key);
    }

    /**
     * Makes two calls in sequence on networkIO. update_log attaches the uploaded key as both the
     * result and preview video of log_id, and only on errno 0 does charge-multiple bill record_id.
     * When both succeed, the draft is marked as a product with product_id as its id, so onPause
     * stops flagging it for resume, and the file goes to the album. A non-zero charge errno ends
     * with no message.
     */
    public void updateVideoUrlAndCharge(String keyurl) {
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                JSONObject object = new JSONObject();
                object.put("token", App.getInstance().getToken());
                object.put("log_id", log_id);
                object.put("result_video_url", keyurl);
                object.put("preview_video_url", keyurl);
                String url = "/workbench/product/update_log";
                String response = OkHttpPool.request(object.toString(), OkHttpPool.getHeader(url, object));
                JSONObject responseJson = new JSONObject(response);
                if (responseJson.optInt("errno", -1) == 0) {

                    JSONObject object1 = new JSONObject();
                    object1.put("token", App.getInstance().getToken());
                    JSONArray recordArr = new JSONArray();
                    recordArr.put(record_id);
                    object1.put("record_ids", recordArr);
                    String url1 = "/workbench/render/charge-multiple";
                    String response1 = OkHttpPool.request(object1.toString(), OkHttpPool.getHeader(url1, object1));
                    JSONObject responseJson1 = new JSONObject(response1);
                    if (responseJson1.optInt("errno", -1) == 0) {
                        draftData.setProduct(true);
                        draftData.setDraftId(product_id);
                        draftData.update(draftData.getId());
                        copyToAlbum();
                    }
                } else {
                    String errorMsg = responseJson.optString("errormsg", "请求失败，请重试。");
                    ToastUtil.showShortToastCenter(errorMsg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }


    /**
     * Export button handler: pauses a running preview, shows the progress dialog and starts the
     * pre-export checks in render().
     */
    public void done(View view) {
        if (fragmentContainer.getVisibility() == View.VISIBLE)
            fragment.pause();
        showProgressBar(true);
        render();
    }

    /**
     * Takes the cover bitmap on the main thread, sets up the export view with it and passes the
     * cover file to createProductBackGround, which creates the product and log and then starts the
     * render. Nothing happens while no group views exist.
     */
    public void createProduct(boolean ifWaterMark) {
        runOnUiThread(() -> {
            findViewById(R.id.test).setVisibility(View.GONE);
            if (templateViews.size() > 0) {
                TemplateView.BitmapInfo bitmapInfo = mThumbAdapter.saveBitmap(mClipTemplateModel.width, mClipTemplateModel.height);
                exportView.setUpExportView(bitmapInfo.bitmap, bitmapInfo.filePath);
                createProductBackGround(ifWaterMark, bitmapInfo.filePath);
            }
        });
    }

    /**
     * Set from createLogNew for the current product. log_id is the log that update_log updates
     * after the upload, and record_id is what get-render-cost prices and charge-multiple bills.
     * Both are written on worker threads.
     */
    String log_id, record_id;

    /**
     * Product creation that blocks the caller, used by render(). It uploads the cover file,
     * falling back to the template cover when no key comes back, and posts the product fields.
     * Only errno 0 changes product_id, but the draft id is set to product_id and saved either way,
     * so a failed call writes the previous value back.
     */
    private void createProduct(String pathToTransmit) throws Exception {
        JSONObject json = new JSONObject();
        json.put("token", App.getInstance().getToken());
        json.put("art_name", templateInfo.templateName);
        String uploadKey = AliYunUtil.getInstance().getUploadKeyAndUploadFile
                (pathToTransmit, App.getInstance().getToken());
        json.put("cover_image", TextUtils.isEmpty(uploadKey) ? templateInfo.coverImage : uploadKey);
        json.put("template_id", templateInfo.templateId);
        json.put("replaceable_json", "[]");
        json.put("watermark_list", "[]");
        json.put("template_type", "1");
        json.put("source", "2");
        json.put("background_music_status", "1");
        json.put("material_music_status", "1");
        String apiUrl = "/workbench/product/create_product";
        Map<String, String> headerMap = OkHttpPool.getHeader(apiUrl, json);
        String response = OkHttpPool.request(json.toString(), headerMap);
        JSONObject object = new JSONObject(response);
        if (object.optInt("errno", -1) == 0) {
            JSONObject data = object.optJSONObject("data");
            JSONObject product = data.optJSONObject("product");
            product_id = product.optString("id");
        }
        draftData.setDraftId(product_id);
        draftData.update(draftData.getId());

    }

    /**
     * Pre-export checks, started by done() and by a successful request 81. The cover is saved
     * before leaving the main thread. On networkIO, a user without tel_phone gets the binding
     * fragment and the flow stops there. Otherwise a product is created if needed, a log gives
     * log_id and record_id, get-render-cost returns the point cost, and the user's remaining
     * points choose the dialog.
     */
    public void render() {
        TemplateView.BitmapInfo bitmapInfo = mThumbAdapter.saveBitmap(mClipTemplateModel.width, mClipTemplateModel.height);
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                String token = App.getInstance().getToken();
                JSONObject jsonBeforeCharge = new JSONObject();
                jsonBeforeCharge.put("token", token);
                String apiUrl = "/user/info/app_index";
                String uri = jsonBeforeCharge.toString();
                String json = OkHttpPool.request(uri, OkHttpPool.getHeader(apiUrl, jsonBeforeCharge));
                UserInfoData userInfoData = OkHttpPool.GSON_INSTANCE.fromJson(json, UserInfoData.class);
                if (userInfoData.errno == 0) {
                    if (TextUtils.isEmpty(userInfoData.data.info.tel_phone)) {
                        showProgressBar(false);
                        bandWXFragment = new BandWXFragment(userInfoData.data.info.unionid);
                        showDialog(bandWXFragment);
                        return;
                    }
                }
                // An id of at most ten characters is reused. An empty or longer id triggers
                // createProduct, and if that fails with an empty id the toast below ends the flow.
                if (TextUtils.isEmpty(product_id) || product_id.length() > 10)
                    createProduct(bitmapInfo.filePath);
                if (TextUtils.isEmpty(product_id)) {
                    ToastUtil.showShortToastCenter("请求失败，请重试。");
                    showProgressBar(false);
                }
                if (!TextUtils.isEmpty(product_id)) {
                    String[] res = TemplateRealtimeEditActivity.createLogNew(product_id);
                    log_id = res[0];
                    record_id = res[1];
                    JSONObject chargeJson = new JSONObject();
                    chargeJson.put("token", token);
                    JSONArray recordArr = new JSONArray();
                    recordArr.put(record_id);
                    chargeJson.put("record_ids", recordArr);
                    String apiUrl1 = "/workbench/render/get-render-cost";
                    String uri1 = chargeJson.toString();
                    String json1 = OkHttpPool.request(uri1, OkHttpPool.getHeader(apiUrl1, chargeJson));
                    JSONObject jsonResponse1 = new JSONObject(json1);
                    if (jsonResponse1.optInt("errno", -1) == 0) {
                        JSONObject data = jsonResponse1.optJSONObject("data");
                        int cost = data.optInt("point");
                        UserRights userRights = UserRights.getRights();
                        if (userRights.errno == 0) {
                            showProgressBar(false);
                            // Remaining points are point_size minus point_used; with size 100 and
                            // 70 used, 30 remain. A cost of 20 then opens PayEnoughFragment, while
                            // a cost of 40 opens PayNotEnoughFragment, whose last argument is
                            // false for vip_grade 2 and true otherwise.
                            int num = userRights.data.point_size - userRights.data.point_used;
                            if (num >= cost) {
                                Fragment payEnoughFragment = PayEnoughFragment.newInstance(cost + "", num + "");
                                showDialog(payEnoughFragment);
                            } else {
                                if (userRights.data.user_membership.vip_grade == 2) {
                                    Fragment payFragment = PayNotEnoughFragment.newInstance(cost + "", num + "", false);
                                    showDialog(payFragment);
                                } else {
                                    Fragment noPayNumFragment = PayNotEnoughFragment.newInstance(cost + "", num + "", true);
                                    showDialog(noPayNumFragment);
                                }
                            }
                        } else {
                            ToastUtil.showShortToastCenter(jsonResponse1.optString("errormsg"));
                            showProgressBar(false);
                        }
                    } else {
                        ToastUtil.showShortToastCenter(jsonResponse1.optString("errormsg"));
                        showProgressBar(false);
                    }
                }
            } catch (Exception e) {
                // Any exception in the chain is logged and only hides the progress dialog.
                showProgressBar(false);
                e.printStackTrace();
            }
        });
    }

    /**
     * Shows a payment or binding fragment in dialog_container from any thread. replace drops
     * whatever fragment was there, and hideDetailFragment or back removes it again.
     */
    public void showDialog(Fragment payFragment) {
        runOnUiThread(() -> {
            findViewById(R.id.dialog_container).setVisibility(View.VISIBLE);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.dialog_container, payFragment)
                    .commit();
            getSupportFragmentManager()
                    .beginTransaction()
                    .show(payFragment);
        });
    }

    /**
     * Creates the preview engine on the main thread and fills it with render data on networkIO;
     * setup errors are logged and the preview still opens. ClipEditPreviewFragment then takes the
     * manager, and the preview button stays hidden until hideDetailFragment restores it.
     */
    public void preview(View view) {
        findViewById(R.id.test).setVisibility(View.GONE);
        showProgressBar(true);
        SXEditOptions options = new SXEditOptions(App.getInstance().getVELicense(),
                mClipTemplateModel.width, mClipTemplateModel.height, 30);
        options.setEnableSourceManager(false);
        SXEditManager manager = new SXEditManager(options);
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                mClipTemplateModel.setRenderData(manager, false, true);

            } catch (Exception e) {
                e.printStackTrace();
            }
            showProgressBar(false);
            runOnUiThread(() -> {
                fragment = ClipEditPreviewFragment.newInstance(manager);
                fragmentContainer.setVisibility(View.VISIBLE);
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment)
                        .commit();
                getSupportFragmentManager()
                        .beginTransaction()
                        .show(fragment);
                findViewById(R.id.tv_preview).setVisibility(View.GONE);
            });

        });
    }

    /**
     * Back closes the top layer first: preview or dialog fragments, then the text editor, and only
     * then the activity.
     */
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
     * Removes every fragment the activity's manager holds, preview and payment alike. commitNow
     * finishes the removal before the containers are hidden and the preview button returns.
     * Nothing happens when neither container is visible.
     */
    public void hideDetailFragment() {

        if (fragmentContainer.getVisibility() == View.VISIBLE
                || findViewById(R.id.dialog_container).getVisibility() == View.VISIBLE) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            List<Fragment> list = fragmentManager.getFragments();
            for (int i = 0; i < list.size(); i++) {
                Fragment childfragment = list.get(i);
                fragmentTransaction.remove(childfragment);
            }
            fragmentTransaction.commitNow();
            fragmentContainer.setVisibility(View.GONE);
            findViewById(R.id.dialog_container).setVisibility(View.GONE);
            findViewById(R.id.tv_preview).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Product creation on the export path. It sends the same upload and create_product request as
     * createProduct(String), but on diskIO. On success it also creates the log and starts the
     * render when a log id exists. The draft id is not updated here; updateVideoUrlAndCharge does
     * that after charging. The finally block hides the progress dialog whatever the outcome.
     */
    public void createProductBackGround(boolean ifWaterMark, String pathToTransmit) {
        AppExecutors.getInstance().diskIO().execute(() -> {
            try {
                JSONObject json = new JSONObject();
                json.put("token", App.getInstance().getToken());
                json.put("art_name", templateInfo.templateName);
                String uploadKey = AliYunUtil.getInstance().getUploadKeyAndUploadFile
                        (pathToTransmit, App.getInstance().getToken());
                json.put("cover_image", TextUtils.isEmpty(uploadKey) ? templateInfo.coverImage : uploadKey);
                json.put("template_id", templateInfo.templateId);
                json.put("replaceable_json", "[]");
                json.put("watermark_list", "[]");
                json.put("template_type", "1");
                json.put("source", "2");
                json.put("background_music_status", "1");
                json.put("material_music_status", "1");
                String apiUrl = "/workbench/product/create_product";
                Map<String, String> headerMap = OkHttpPool.getHeader(apiUrl, json);
                String response = OkHttpPool.request(json.toString(), headerMap);
                if (!TextUtils.isEmpty(response)) {
                    JSONObject object = new JSONObject(response);
                    if (object.optInt("errno", -1) == 0) {
                        JSONObject data = object.optJSONObject("data");
                        JSONObject product = data.optJSONObject("product");
                        product_id = product.optString("id");
                        // The new product's log and record ids are the ones update_log and charge-multiple send.
                        String[] res = TemplateRealtimeEditActivity.createLogNew(product_id);
                        log_id = res[0];
                        record_id = res[1];
                        String logId = log_id;
                        showProgressBar(false);
                        if (!TextUtils.isEmpty(logId)) {
                            startRender(ifWaterMark);
                        }
                    } else {
                        String errorMsg = object.optString("errormsg", "请求失败，请重试。");
                        ToastUtil.showShortToastCenter(errorMsg);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                runOnUiThread(() -> {
                    showProgressBar(false);
                });
            }
        });
    }

    /**
     * Posts create_log for a product with mp4 format and watermark enabled. It returns the log id,
     * or null when errno is not 0, and network and parse errors propagate to the caller.
     */
    public static String createLog(String product_id) throws Exception {
        String log_id = null;
        JSONObject json = new JSONObject();
        json.put("token", App.getInstance().getToken());
        json.put("product_id", product_id);
        json.put("format_type", "mp4");
        json.put("output_type", "25");
        json.put("enable_watermark", 1);
        json.put("source", "2");
        String apiUrl = "/workbench/product/create_log";
        Map<String, String> headerMap = OkHttpPool.getHeader(apiUrl, json);
        String response = OkHttpPool.request(json.toString(), headerMap);
        JSONObject object = new JSONObject(response);
        if (object.optInt("errno", -1) == 0) {
            JSONObject data = object.optJSONObject("data");
            JSONObject log = data.optJSONObject("log");
            log_id = log.optString("id");
        }
        return log_id;
    }

    /**
     * Binds the views and sets up keyboard handling for the text editor. HeightProvider reports
     * keyboard heights to the edit layout, and the edit layout reports its own height, from which
     * an offset for the current group model's onHeightChange is computed.
     */
    private void initView() {
        exportView = findViewById(R.id.export_view);
        tvExitGroup = findViewById(R.id.tv_exit_group);
        fragmentContainer = findViewById(R.id.fragment_container);
        mStickerListLayout = findViewById(R.id.sticker_list_layout);
        mTextEditLayout = findViewById(R.id.text_edit_layout);
        mTextEditLayout.setPlaceHolderHeight(666);
        mTextEditLayout.setListener(new TextAssetEditLayout.OnCheckedChanged() {
            @Override
            public void onHeightChanged(int height) {
                // A height of 0 resets the offset to 0. Otherwise the text's rectangle is copied
                // into a new RectF, so mapRect leaves the model's rect alone, and mapped through
                // the track's draw matrix. realHeight is the view space below it. Example: height
                // 800, 87dp = 261 px, edit panel 300, container 2000, view 1600 (half gap 200),
                // rect bottom 1400 at scale 1, realHeight 200: 800 + 261 − 300 − 200 − 200 = 361.
                if (height == 0) {
                    templateViews.get(currentGroupIndex).getGroupModel().onHeightChange(0);
                } else {
                    // With no selected clip track there is no matrix to map through, so a non-zero
                    // height is ignored.
                    if (mModel == null) {
                        return;
                    }
                    Matrix matrix = mModel.getDrawMatrix();
                    RectF rectF = null;
                    if (mModel instanceof TemplateTrackModel) {
                        rectF = new RectF(textUiModel.getRect());
                    } else {
                        Size size = mModel.getUseSize();
                        rectF = new RectF(0, 0, size.getWidth(), size.getHeight());
                    }
                    matrix.mapRect(rectF);
                    float realHeight = templateViews.get(currentGroupIndex).getHeight() - rectF.bottom * templateViews.get(currentGroupIndex).mOverallScale;
                    int keyboardHeight = height + ScreenUtil.INSTANCE.dp2px(87) - findViewById(R.id.edit_panel).getHeight() - (findViewById(R.id.container).getHeight() - templateViews.get(currentGroupIndex).getHeight()) / 2
                            - (int) realHeight;
                    templateViews.get(currentGroupIndex).getGroupModel().onHeightChange(keyboardHeight);
                }
            }

            @Override
            public void onDownloadFailedListener() {

            }
        });
        mHeightProvider = new HeightProvider(this).init();
        mHeightProvider.setHeightListener(height -> {
            // Heights from 1 to 499 are ignored. 0 and values of 500 or more are applied, and
            // values above 1200 are halved: 1400 becomes 700, while 1100 is used as is.
            if (height == 0 || height >= 500) {
                if (height > 1200) height = height / 2;
                mTextEditLayout.setKeyboardHeight(height);
                mTextEditLayout.setPlaceHolderHeight1(height);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // A tap on the empty container clears every asset selection and the list highlight.
            case R.id.container:
                findViewById(R.id.test).setVisibility(View.GONE);
                mClipTemplateModel.unselectAllAsset();
                if (groupAssetAdapter != null) {
                    groupAssetAdapter.setSelectIndex(-1);
                }
                break;
            // Clears text in the current group only; tv_group_clear_text further down clears it
            // across the whole template.
            case R.id.tv_clear_text:
                mClipTemplateModel.groups.get(currentGroupIndex).clearText();
                groupAssetAdapter.notifyDataSetChangedSelf();
                break;
            // Hide and show toggle the selected track through the adapter. Hiding rechecks whether
            // every track is now hidden, which disables export. Showing restores the toggle
            // styling, which runs the same check.
            case R.id.tv_hide:
                groupAssetAdapter.enableTrack(false);
                checkHideState();
                groupAssetAdapter.notifyDataSetChanged();
                break;
            case R.id.tv_show:
                groupAssetAdapter.enableTrack(true);
                setHideUi(false);
                groupAssetAdapter.notifyDataSetChanged();
                break;
            // tv_clip_* act on the selected clip track and tv_media_* on the media inside a
            // template track; each does nothing when its target is not set.
            case R.id.tv_clip_fit:
                if (mModel != null && mModel instanceof MediaTrackModel) {
                    ((MediaTrackModel) mModel).setImageAssetFit();
                }
                break;
            case R.id.tv_media_fit:
                if (mediaUiModel != null) {
                    mediaUiModel.setImageAssetFit();
                }
                break;
            case R.id.tv_clip_fill:
                if (mModel != null && mModel instanceof MediaTrackModel) {
                    ((MediaTrackModel) mModel).setImageAssetFill();
                }
                break;
            case R.id.tv_media_fill:
                if (mediaUiModel != null) {
                    mediaUiModel.setImageAssetFill();
                }
                break;
            // Replacing needs storage permission. Without it, the request code records which
            // picker to open once permission is granted.
            case R.id.tv_media_replace:
                if (!(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                    PermissionUtil.showPermissionToast(
                            this, getString(R.string.permission_pick_media), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            REQUEST_PERMISSION_SINGLE2);
                } else {
                    pickSingleMedia(REQUEST_SINGLE_MEDIA2);
                }
                break;
            // Opens ApiMattingActivity with the current asset path and any previous matting
            // result; the outcome returns under REQUEST_MATTING.
            case R.id.tv_media_matting:
                if (mediaUiModel != null) {
                    ApiMattingActivity.start(this, mediaUiModel.getAssetPath(), ((MediaUiModel2) mediaUiModel).getApiMattingPath(), REQUEST_MATTING);
                }
                break;
            case R.id.tv_media_clip:
                if (mediaUiModel != null) {
                    VideoClipActivity2.start(this, ((MediaUiModel2) mediaUiModel).getDurationSecond(), mediaUiModel.getAssetPath(), REQUEST_CLIP_VIDEO2);
                }
                break;
            // Opens the trimming screen with the track's duration and its current path; the result
            // returns under REQUEST_CLIP_VIDEO.
            case R.id.tv_clip:
                if (mModel != null && mModel instanceof MediaTrackModel) {
                    VideoClipActivity2.start(this, (float) mModel.getDuration(), ((MediaTrackModel) mModel).getAssetPath(), REQUEST_CLIP_VIDEO);
                }
                break;
            // Neighbouring groups; selectGroup rejects indexes past either end with a toast.
            case R.id.tv_last_group:
                selectGroup(currentGroupIndex - 1);
                break;
            case R.id.tv_next_group:
                selectGroup(currentGroupIndex + 1);
                break;
            // Allows up to the current group's getMediaNumber() picks; tv_group_multi_replace uses
            // the count for the whole template.
            case R.id.tv_multi_replace:
                pickMultiMedia(mClipTemplateModel.groups.get(currentGroupIndex).getMediaNumber(), REQUEST_MULTI_IMAGE);
                break;
            case R.id.tv_replace_sticker:
                if (mModel instanceof StickerTrackModel) {
                    mStickerListLayout.setUpWithModel((StickerTrackModel) mModel);
                    mStickerListLayout.setClipGroupAssetAdapter(groupAssetAdapter);
                } else if (mModel instanceof TextStickerTrackModel) {
                    mStickerListLayout.setUpWithModel((TextStickerTrackModel) mModel);
                    mStickerListLayout.setClipGroupAssetAdapter(groupAssetAdapter);
                }
                break;
            // The text buttons open the editor for the selected text track and check a different
            // tab. tv_text_content opens the content editor instead of a tab.
            case R.id.tv_text_font:
                if (mModel instanceof TextTrackModel) {
                    mTextEditLayout.setAdapter(groupAssetAdapter);
                    mTextEditLayout.setupWith((TextTrackModel) mModel);
                    mTextEditLayout.setVisibility(View.VISIBLE);
                    mTextEditLayout.hideFlowerText(false);
                    mTextEditLayout.getRadioGroup().check(R.id.rb_text_font);
                }
                break;
            case R.id.tv_clip_matting:
                if (mModel != null && mModel instanceof MediaTrackModel) {
                    ApiMattingActivity.start(this, ((MediaTrackModel) mModel).getAssetPath(), ((MediaTrackModel) mModel).getApiMattingPath(), REQUEST_MATTING);
                }
                break;
            case R.id.tv_group_clear_text:
                mClipTemplateModel.clearText();
                break;
            case R.id.tv_text_style:
                if (mModel instanceof TextTrackModel) {
                    mTextEditLayout.setAdapter(groupAssetAdapter);
                    mTextEditLayout.setupWith((TextTrackModel) mModel);
                    mTextEditLayout.setVisibility(View.VISIBLE);
                    mTextEditLayout.hideFlowerText(false);
                    mTextEditLayout.getRadioGroup().check(R.id.rb_text_stroke);
                }
                break;
            // Leaves group editing: the bottom bar returns to the group strip, the group views act
            // as a static preview and the group-switch bar comes back.
            case R.id.tv_exit_group:
                findViewById(R.id.parent_bottom_container).setVisibility(View.VISIBLE);
                findViewById(R.id.child_bottom_container).setVisibility(View.GONE);
                selectDefaultGroup();
                findViewById(R.id.ll_group_change).setVisibility(View.VISIBLE);
                findViewById(R.id.ll_hide).setVisibility(View.GONE);
                break;
            case R.id.tv_group_multi_replace:
                pickMultiMedia(mClipTemplateModel.getMediaNumber(), REQUEST_MULTI_IMAGE2);
                break;
            case R.id.tv_text_size:
                if (mModel instanceof TextTrackModel) {
                    mTextEditLayout.setAdapter(groupAssetAdapter);
                    mTextEditLayout.setupWith((TextTrackModel) mModel);
                    mTextEditLayout.setVisibility(View.VISIBLE);
                    mTextEditLayout.hideFlowerText(false);
                    mTextEditLayout.getRadioGroup().check(R.id.rb_text_color);
                }
                break;
            case R.id.tv_text_content:
                if (mModel instanceof TextTrackModel) {
                    mTextEditLayout.setupWith((TextTrackModel) mModel);
                    mTextEditLayout.setAdapter(groupAssetAdapter);
                    mTextEditLayout.setVisibility(View.VISIBLE);
                    mTextEditLayout.hideFlowerText(false);
                    mTextEditLayout.showEditLayout();
                }
                break;
            case R.id.tv_text_huazi:
                if (mModel instanceof TextTrackModel) {
                    mTextEditLayout.setAdapter(groupAssetAdapter);
                    mTextEditLayout.setupWith((TextTrackModel) mModel);
                    mTextEditLayout.setVisibility(View.VISIBLE);
                    mTextEditLayout.hideFlowerText(false);
                    mTextEditLayout.getRadioGroup().check(R.id.rb_flower_text);
                }
                break;
            case R.id.tv_clip_replace:
                if (!(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                    PermissionUtil.showPermissionToast(
                            this, getString(R.string.permission_pick_media), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            REQUEST_PERMISSION_SINGLE);
                } else {
                    pickSingleMedia(REQUEST_SINGLE_MEDIA);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Export and preview can be used only while at least one track is visible; when ifAllTrackHide
     * is true both switch to the disabled style. Returns early before the template has loaded.
     */
    public void checkHideState() {
        if (mClipTemplateModel == null) return;
        TextView tvExport = findViewById(R.id.tv_done);
        TextView tvPreview = findViewById(R.id.tv_preview);
        if (mClipTemplateModel.ifAllTrackHide()) {
            tvExport.setBackgroundResource(R.drawable.bg_corner_dark_disable_export_2);
            tvPreview.setTextColor(getResources().getColor(R.color.white));
            tvPreview.setBackgroundResource(R.drawable.bg_corner_dark_disable_export_2);
            tvExport.setEnabled(false);
            tvPreview.setEnabled(false);
        } else {
            tvExport.setBackgroundResource(R.drawable.bg_corner_red_2);
            tvPreview.setTextColor(getResources().getColor(R.color.black));
            tvPreview.setBackgroundResource(R.drawable.bg_corner_light_gray_2);
            tvExport.setEnabled(true);
            tvPreview.setEnabled(true);
        }

    }


    /**
     * Styles the hide/show pair as a toggle. ifNotEnable true highlights and disables hide and
     * enables show, and false does the opposite, so only the action that changes the state can be
     * tapped.
     */
    private void setHideUi(boolean ifNotEnable) {
        checkHideState();
        TextView tvShow = findViewById(R.id.tv_show);
        TextView tvHide = findViewById(R.id.tv_hide);
        if (ifNotEnable) {
            tvShow.setTextColor(getResources().getColor(R.color.text_gray));
            tvHide.setTextColor(getResources().getColor(R.color.black));
            tvShow.setBackground(null);
            tvHide.setBackgroundResource(R.drawable.bg_gray_outline_6);
            Drawable drawable1 = ContextCompat.getDrawable(ClipTemplateEditActivity.this, R.drawable.icon_show);
            drawable1.setBounds(0, 0, drawable1.getIntrinsicWidth(), drawable1.getIntrinsicHeight());
            tvShow.setCompoundDrawables(drawable1, null, null, null);
            Drawable drawable = ContextCompat.getDrawable(ClipTemplateEditActivity.this, R.drawable.icon_hide_sel);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            tvHide.setCompoundDrawables(drawable, null, null, null);
            tvHide.setEnabled(false);
            tvShow.setEnabled(true);
        } else {
            tvHide.setTextColor(getResources().getColor(R.color.text_gray));
            tvShow.setTextColor(getResources().getColor(R.color.black));
            tvHide.setBackground(null);
            tvShow.setBackgroundResource(R.drawable.bg_gray_outline_6);
            Drawable drawable = ContextCompat.getDrawable(ClipTemplateEditActivity.this, R.drawable.icon_show_sel);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            tvShow.setCompoundDrawables(drawable, null, null, null);
            Drawable drawable1 = ContextCompat.getDrawable(ClipTemplateEditActivity.this, R.drawable.icon_hide);
            drawable1.setBounds(0, 0, drawable1.getIntrinsicWidth(), drawable1.getIntrinsicHeight());
            tvHide.setCompoundDrawables(drawable1, null, null, null);
            tvHide.setEnabled(true);
            tvShow.setEnabled(false);
        }
    }

    /**
     * Can be called from worker threads, since the show or dismiss is posted to the main thread.
     * One dialog instance is created on first use and reused after that.
     */
    public void showProgressBar(boolean ifShow) {
        runOnUiThread(() -> {
            if (dialog == null) {
                dialog = new ProgressDialog();
            }
            if (ifShow) {
                dialog.showDialog(this);
            } else {
                dialog.dismiss();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the keyboard height provider set up in initView.
        mHeightProvider.release();
    }

    /**
     * Picks one image or video through Matisse. The result returns to onActivityResult under
     * requestCode, which decides whether the clip track or the template media receives it.
     */
    private void pickSingleMedia(int requestCode) {
        Matisse.from(this)
                .choose(EnumSet.of(MimeType.JPEG, MimeType.PNG, MimeType.MPEG, MimeType.MP4, MimeType.QUICKTIME, MimeType.THREEGPP, MimeType.THREEGPP2, MimeType.MKV, MimeType.WEBM, MimeType.TS, MimeType.AVI, MimeType.GIF, MimeType.WEBP))
                .maxSelectable(1)
                .showSingleMediaType(true)
                .picDetail(false)
                .countable(false)
                .showBottom(false)
                .forResult(requestCode);
    }

    /**
     * Multi-picker limited to selectNum items across images and videos, shown three per row.
     */
    private void pickMultiMedia(int selectNum, int requestCode) {
        Matisse.from(this)
                .choose(EnumSet.of(MimeType.JPEG, MimeType.PNG, MimeType.MPEG, MimeType.MP4, MimeType.QUICKTIME, MimeType.THREEGPP, MimeType.THREEGPP2, MimeType.MKV, MimeType.WEBM, MimeType.TS, MimeType.AVI, MimeType.GIF, MimeType.WEBP), false)
                .maxSelectable(selectNum).countable(true).picDetail(true).showSingleMediaType(false).showBottom(true)
                .spanCount(3).selectMode(3).ifAllFirst(false)
                .imageEngine(new GlideEngine())
                .forResult(requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty result array returns before anything else, including the super call. Only the
        // first grant result is read, since each request asks for a single permission.
        if (grantResults.length <= 0) return;
        if (requestCode == REQUEST_PERMISSION_SINGLE) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickSingleMedia(REQUEST_SINGLE_MEDIA);
            }
        } else if (requestCode == REQUEST_PERMISSION_SINGLE2) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickSingleMedia(REQUEST_SINGLE_MEDIA2);
            }
        } else if (requestCode == REQUEST_PERMISSION_RENDER) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                copyToAlbum();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Called when a media asset inside a template track is selected. It shows media_child_panel2,
     * with clip for videos and matting for images, syncs the hide/show toggle with the asset and
     * asks the adapter to select its row. Null means the selection was cleared, so the parent
     * panel returns and the view placed by onMediaSelect is hidden.
     */
    @Override
    public void pickMedia(MediaUiModel mMediaUiModel) {
        mediaUiModel = mMediaUiModel;
        if (mediaUiModel != null) {
            findViewById(R.id.ll_group_change).setVisibility(View.GONE);
            findViewById(R.id.ll_hide).setVisibility(View.VISIBLE);
            setHideUi(!mediaUiModel.isEnable());
            findViewById(R.id.parent_panel).setVisibility(View.GONE);
            findViewById(R.id.media_child_panel).setVisibility(View.GONE);
            findViewById(R.id.media_child_panel2).setVisibility(View.VISIBLE);
            findViewById(R.id.text_child_panel).setVisibility(View.GONE);
            findViewById(R.id.tv_replace_sticker).setVisibility(View.GONE);
            groupAssetAdapter.setSelectIndex(-1);
            groupAssetAdapter.findModelAndSelect(mediaUiModel);
            if (FileUtils.ifVideo(mediaUiModel.getAssetPath())) {
                findViewById(R.id.tv_media_matting).setVisibility(View.GONE);
                findViewById(R.id.tv_media_clip).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.tv_media_matting).setVisibility(View.VISIBLE);
                findViewById(R.id.tv_media_clip).setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.parent_panel).setVisibility(View.VISIBLE);
            findViewById(R.id.media_child_panel).setVisibility(View.GONE);
            findViewById(R.id.media_child_panel2).setVisibility(View.GONE);
            findViewById(R.id.text_child_panel).setVisibility(View.GONE);
            findViewById(R.id.tv_replace_sticker).setVisibility(View.GONE);
            groupAssetAdapter.unselect();
            findViewById(R.id.test).setVisibility(View.GONE);
        }
    }

    /**
     * Opens the text editor for a text asset inside a template track, going straight to content
     * editing with flower text hidden. The list selection is cleared while the parent panel stays
     * up.
     */
    @Override
    public void editText(TextUiModel mTextUiModel) {
        textUiModel = mTextUiModel;
        findViewById(R.id.test).setVisibility(View.GONE);
        mTextEditLayout.setVisibility(View.VISIBLE);
        mTextEditLayout.setupWith(mTextUiModel);
        mTextEditLayout.setAdapter(groupAssetAdapter);
        mTextEditLayout.showEditLayout();
        mTextEditLayout.hideFlowerText(true);
        findViewById(R.id.parent_panel).setVisibility(View.VISIBLE);
        findViewById(R.id.media_child_panel).setVisibility(View.GONE);
        findViewById(R.id.media_child_panel2).setVisibility(View.GONE);
        findViewById(R.id.text_child_panel).setVisibility(View.GONE);
        findViewById(R.id.tv_replace_sticker).setVisibility(View.GONE);
        groupAssetAdapter.unselect();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Single pick for the clip track. The file extension maps to a MIME type: images replace
        // the asset at once, and anything else goes to the trimming screen with the track
        // duration, returning under REQUEST_CLIP_VIDEO. For example, /x/a.jpg gives jpg and
        // image/jpeg, while /x/b.mp4 goes to trimming.
        if (requestCode == REQUEST_SINGLE_MEDIA && resultCode == RESULT_OK) {
            List<String> paths = Matisse.obtainPathResult(data);
            if (paths == null || paths.size() == 0) return;
            String path = paths.get(0);
            if (TextUtils.isEmpty(path)) return;
            String ext = "";
            // lastIndexOf takes the last dot, so a.b.png yields png; a path with no dot leaves ext
            // empty.
            int index = path.lastIndexOf(".");
            if (index >= 0) {
                ext = path.substring(index + 1);
            }
            String mediaType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);

            if (MimeType.isImage(mediaType)) {
                findViewById(R.id.tv_clip).setVisibility(View.GONE);
                findViewById(R.id.tv_clip_matting).setVisibility(View.VISIBLE);
                ((MediaTrackModel) mModel).setImageAsset(path);
                groupAssetAdapter.notifyDataSetChangedSelf();
            } else {
                VideoClipActivity2.start(this, (float) mModel.getDuration(), path, REQUEST_CLIP_VIDEO);
            }

        } else if (requestCode == REQUEST_MULTI_IMAGE && resultCode == RESULT_OK) {
            List<String> paths = Matisse.obtainPathResult(data);
            if (paths == null || paths.size() == 0) return;
            // The group replace is applied only when the current index is valid for the loaded
            // groups, starting at position 0.
            if (mClipTemplateModel != null && mClipTemplateModel.groups != null && currentGroupIndex < mClipTemplateModel.groups.size())
                mClipTemplateModel.groups.get(currentGroupIndex).replaceMulti(paths, 0);
        } else if (requestCode == REQUEST_MULTI_IMAGE2 && resultCode == RESULT_OK) {
            List<String> paths = Matisse.obtainPathResult(data);
            if (mClipTemplateModel != null) {
                mClipTemplateModel.multiReplace(paths);
            }
            if (paths == null || paths.size() == 0) return;
        } else if (requestCode == REQUEST_CLIP_VIDEO && resultCode == RESULT_OK) {
            String path = data.getStringExtra("path");
            // start_time falls back to 0 when the extra is missing.
            float start = data.getFloatExtra("start_time", 0f);
            if (mModel != null && mModel instanceof MediaTrackModel) {
                ((MediaTrackModel) mModel).setVideoPath(path, start);
                groupAssetAdapter.notifyDataSetChangedSelf();
                findViewById(R.id.tv_clip).setVisibility(View.VISIBLE);
                findViewById(R.id.tv_clip_matting).setVisibility(View.GONE);
            }
        } else if (requestCode == REQUEST_MATTING) {
            // With ifUseApiMatting, the returned mattingPath is applied; without it, the original
            // asset path is set again. For template tracks the change goes to mediaUiModel, and a
            // cancelled result changes nothing.
            if (resultCode == RESULT_OK) {
                if (mModel != null) {
                    if (mModel instanceof MediaTrackModel) {
                        if (data.getBooleanExtra("ifUseApiMatting", false)) {
                            ((MediaTrackModel) mModel).setApiMattingPath(data.getStringExtra("mattingPath"));
                        } else {
                            ((MediaTrackModel) mModel).setImageAsset(((MediaTrackModel) mModel).getAssetPath());
                        }
                        groupAssetAdapter.notifyDataSetChangedSelf();
                    } else if (mModel instanceof TemplateTrackModel) {
                        if (data.getBooleanExtra("ifUseApiMatting", false)) {
                            ((MediaUiModel2) mediaUiModel).setApiMatting(data.getStringExtra("mattingPath"));
                        } else {
                            mediaUiModel.setImageAsset(mediaUiModel.getAssetPath());
                        }
                        groupAssetAdapter.notifyDataSetChangedSelf();
                    }
                }

            }

        } else if (requestCode == REQUEST_SINGLE_MEDIA2 && resultCode == RESULT_OK) {
            List<String> paths = Matisse.obtainPathResult(data);
            if (paths == null || paths.size() == 0) return;
            String path = paths.get(0);
            if (TextUtils.isEmpty(path)) return;
            String ext = "";
            int index = path.lastIndexOf(".");
            if (index >= 0) {
                ext = path.substring(index + 1);
            }
            String mediaType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);

            if (MimeType.isImage(mediaType)) {
                findViewById(R.id.tv_media_clip).setVisibility(View.GONE);
                findViewById(R.id.tv_media_matting).setVisibility(View.VISIBLE);
                mediaUiModel.setImageAsset(path);
                groupAssetAdapter.notifyDataSetChangedSelf();
            } else {
                VideoClipActivity2.start(this, ((MediaUiModel2) mediaUiModel).getDurationSecond(), path, REQUEST_CLIP_VIDEO2);
            }

        } else if (requestCode == REQUEST_CLIP_VIDEO2 && resultCode == RESULT_OK) {
            String path = data.getStringExtra("path");
            float start = data.getFloatExtra("start_time", 0f);
            if (mediaUiModel != null) {
                mediaUiModel.setVideoPath(path, false, start);
                findViewById(R.id.tv_media_clip).setVisibility(View.VISIBLE);
                findViewById(R.id.tv_media_matting).setVisibility(View.GONE);
                groupAssetAdapter.notifyDataSetChangedSelf();
            }
        } else if (requestCode == REQUEST_EXPORT) {
            // RESULT_OK ends the editor with OK for the caller. Otherwise editing continues on a
            // new local draft copied from the current one, so the row already marked as a product
            // is left as it is.
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            } else {
                DraftData draftData1 = new DraftData();
                draftData1.setCoverUrl(draftData.getCoverUrl());
                draftData1.setUserId(draftData.getUserId());
                draftData1.setTemplatePath(draftData.getTemplatePath());
                draftData1.setReplaceJson(draftData.getReplaceJson());
                draftData1.setTime(System.currentTimeMillis());
                draftData1.setDraftId(System.currentTimeMillis() + "");
                draftData1.setTemplateInfoJson(draftData.getTemplateInfoJson());
                draftData1.save();
                draftData = draftData1;
            }
        } else if (requestCode == 81) {
            // Request 81 with OK clears open fragments and runs the export checks again.
            if (resultCode == RESULT_OK) {
                hideDetailFragment();
                render();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns a fixed system font path; whether the file exists is not checked here.
     */
    @Override
    public String getDefaultFontFile() {
        return "/system/fonts/NotoSansCJK-Regular.ttc";
    }

    /**
     * A double tap on template media goes straight to replacing it: the asset becomes mediaUiModel
     * and the single picker opens with REQUEST_SINGLE_MEDIA2, after a storage permission request
     * when needed.
     */
    @Override
    public void doubleClickPickMedia(MediaUiModel mMediaUiModel) {
        if (mMediaUiModel != null) {
            this.mediaUiModel = mMediaUiModel;
            if (!(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                PermissionUtil.showPermissionToast(
                        this, getString(R.string.permission_pick_media), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_PERMISSION_SINGLE2);
            } else {
                pickSingleMedia(REQUEST_SINGLE_MEDIA2);
            }
        }
    }
    /**
     * Double taps on clip tracks do nothing.
     */
    @Override
    public void doubleClickModel(ClipTrackModel clipTrackModel) {

    }


    /**
     * Handed to the ClipTemplateModel constructor in LoadTemplateTask, which is how the model
     * reaches these panel updates.
     */
    TemplateModel.OnAssetUnselected onAssetUnselected = new TemplateModel.OnAssetUnselected() {
        @Override
        public void onUnselect() {
            // Resets the bottom bar to the group level: parent panel, no list selection, the
            // group-switch bar in place of hide/show, and the positioned view hidden.
            findViewById(R.id.parent_panel).setVisibility(View.VISIBLE);
            findViewById(R.id.media_child_panel).setVisibility(View.GONE);
            findViewById(R.id.text_child_panel).setVisibility(View.GONE);
            findViewById(R.id.tv_replace_sticker).setVisibility(View.GONE);
            findViewById(R.id.media_child_panel2).setVisibility(View.GONE);
            groupAssetAdapter.unselect();
            groupAssetAdapter.setSelectIndex(-1);
            findViewById(R.id.ll_group_change).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_hide).setVisibility(View.GONE);
            findViewById(R.id.test).setVisibility(View.GONE);
            findViewById(R.id.test).setVisibility(View.GONE);
        }

        @Override
        public void onMediaSelect(RectF rect) {
            // Ignored unless the selected clip track is a template track, since its draw matrix is
            // used for the mapping.
            if (!(mModel instanceof TemplateTrackModel)) {
                return;
            }
            float scale = templateViews.get(currentGroupIndex).getScale();
            float[] point = new float[]{rect.centerX(), rect.top};
            Matrix matrix = mModel.getDrawMatrix();
            matrix.mapRect(rect);
            matrix.mapPoints(point);
            RectF rectF = new RectF(rect.left * scale, rect.top * scale,
                    rect.left * scale + rect.width() * scale, rect.top * scale + rect.height() * scale);
            point[0] = point[0] * scale;
            point[1] = point[1] * scale;
            View view = findViewById(R.id.test);
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) view.getLayoutParams();
            int left = templateViews.get(currentGroupIndex).getLeft();
            int top = templateViews.get(currentGroupIndex).getTop();
            params.leftMargin = (int) (left + point[0] - params.width / 2);
            // The top margin is the view top plus the scaled rect top, minus the positioned view's
            // height and 10dp, so it sits just above the media.
            params.topMargin = (int) (top + rectF.top - params.height - ScreenUtil.INSTANCE.dp2px(10));
            view.setLayoutParams(params);
            view.setVisibility(View.VISIBLE);
        }
    };

}
