/*
 * Drives the "my" tab of the main screen. It fills a header with the signed-in user's profile,
 * membership, point and storage figures, and switches a lower area among three lists chosen by
 * currentAction: 0 for works and drafts, 2 for the user's own collections, 3 for followed
 * collections. Network work runs on AppExecutors background executors, and results come back
 * through runOnUiThread. The works list merges server drafts with the current user's LitePal
 * DraftData rows, flags which ones need uploading, and opens a draft by fetching its template,
 * downloading missing files and starting the matching editor. Manage-mode controls live partly in
 * the MainActivity layout, so the fragment is cast to that host throughout.
 */
package com.pelreno.app.homepage.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.jiguang.verifysdk.api.JVerificationInterface;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.google.gson.reflect.TypeToken;
import com.pelreno.app.App;
import com.pelreno.app.Base.BaseFragment;
import com.pelreno.app.R;
import com.pelreno.app.aicut.AiProductManageActivity;
import com.pelreno.app.aicut.adapter.AiDraftAdapter;
import com.pelreno.app.aicut.data.AiProductList;
import com.pelreno.app.aicut.data.BaseModel;
import com.pelreno.app.clipedit.ClipTemplateEditActivity;
import com.pelreno.app.clipedit.model.ClipTemplateModel;
import com.pelreno.app.homepage.CollectFolderActivity;
import com.pelreno.app.homepage.MainActivity;
import com.pelreno.app.homepage.PayActivity;
import com.pelreno.app.homepage.ProductPreviewActivity;
import com.pelreno.app.homepage.SettingActivity;
import com.pelreno.app.homepage.adapter.CollectAlbumAdapter;
import com.pelreno.app.homepage.adapter.NewDraftAdapter;
import com.pelreno.app.homepage.data.AlbumData;
import com.pelreno.app.homepage.data.DraftData;
import com.pelreno.app.homepage.data.DraftList;
import com.pelreno.app.homepage.data.TemplateMusicInfo;
import com.pelreno.app.homepage.data.UserInfoData;
import com.pelreno.app.homepage.data.UserRights;
import com.pelreno.app.login.MainLoginActivity;
import com.pelreno.app.standardtemplate.TemplateEditActivity;
import com.pelreno.app.standardtemplate.TemplateRealtimeEditActivity;
import com.pelreno.app.standardtemplate.model.Template;
import com.pelreno.app.standardtemplate.model.TemplateConfigJson;
import com.pelreno.app.standardtemplate.model.TemplateDetail;
import com.pelreno.app.standardtemplate.model.TemplateInfo;
import com.pelreno.app.standardtemplate.model.TemplateModel;
import com.pelreno.app.standardtemplate.model.newdraft.ProductDetail;
import com.pelreno.app.standardtemplate.widget.CircleProgressView;
import com.pelreno.app.standardtemplate.widget.NetworkDisconnectView;
import com.pelreno.app.utils.AliYunUtil;
import com.pelreno.app.utils.AppExecutors;
import com.pelreno.app.utils.CacheHelper;
import com.pelreno.app.utils.FileUtils;
import com.pelreno.app.utils.OkHttpPool;
import com.pelreno.app.utils.PermissionUtil;
import com.pelreno.app.utils.ScreenUtil;
import com.pelreno.app.utils.ToastUtil;
import com.pelreno.app.utils.Utils;
import com.pelreno.app.utils.VerifyUtils;
import com.pelreno.app.widget.EditCollectFolderView;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.LitePal;

/**
 * 主页面-我的
 *
 */
public class MyFragment extends BaseFragment {

    /**
     * iv_crown and iv_bg are shown or hidden in getData according to the membership expire_type.
     */
    private ImageView iv_avatar, iv_bg, iv_crown;
    private TextView tv_name, tv_vip_alias, tv_expire, tv_product, tv_group, tv_collect;
    private View view_product, view_group, view_collect;
    private RecyclerView recycler_product, recycler_group, recycler_collect;
    private FrameLayout view_empty;
    /**
     * tv_delete_count and tv_delete are looked up in the host activity's layout in initView, not
     * in this fragment's root view, so they are shared by the template and AI manage modes.
     */
    private TextView tv_empty, tv_count, tv_space, tv_delete_count, tv_delete, tv_count_name, tv_space_name, tv_ai, tv_template;
    /**
     * progressView receives the download percentage from the DownloadListener callbacks, posted to
     * the UI thread; progressViewContainer is the view handed to OkHttpPool.downloadTemplate.
     */
    private CircleProgressView progressView;
    private FrameLayout progressViewContainer;
    /**
     * collectFolderView is the create/edit panel for the user's own collections; its listener
     * starts the single-image picker, and onActivityResult passes the chosen path back to it.
     */
    private EditCollectFolderView collectFolderView;
    /**
     * radio_group is shown only while the works list is active and hidden for both collection
     * lists.
     */
    private ConstraintLayout radio_group;
    private ProgressBar pb_count, pb_space;
    /**
     * aiDraftAdapter backs recycler_ai_product and is filtered by ai_spinner; its select state
     * drives the shared delete bar while cl_ai is visible.
     */
    private AiDraftAdapter aiDraftAdapter;
    private Spinner ai_spinner, template_spinner;
    /**
     * A single checkbox from the activity layout serves both lists; its listener acts on
     * productAdapter while cl_template is visible and on aiDraftAdapter while cl_ai is visible.
     */
    private CheckBox checkBox;
    private NewDraftAdapter productAdapter;
    /**
     * choosenAlbumAdapter, built with mode 1, lists followed collections in recycler_group;
     * collectAlbumAdapter, built with mode 0, lists the user's own collections in
     * recycler_collect.
     */
    private CollectAlbumAdapter choosenAlbumAdapter, collectAlbumAdapter;
    /**
     * Tab state read by onResume and OnClick: 0 shows works, 2 shows own collections, 3 shows
     * followed collections; no other value is assigned in this class.
     */
    private int currentAction = 0;
    /**
     * REQUEST_SELECT_IMAGE is the Matisse result code checked in onActivityResult;
     * REQUEST_PERMISSION_SINGLE is the storage-permission code checked in
     * onRequestPermissionsResult.
     */
    private final int REQUEST_SELECT_IMAGE = 101, REQUEST_PERMISSION_SINGLE = 202;
    private NetworkDisconnectView networkDisconnectView;
    /**
     * Holds the draft whose sync tip panel is open, so that tv_async_close can sync it after the
     * panel closes.
     */
    DraftList.Draft draftInfo;
    /**
     * Id of the followed collection picked for removal in onDelete; tv_submit sends it to
     * unFollowCollection.
     */
    private String deleteId;
    /**
     * Set on the first non-empty works load, so the resume-draft prompt is checked at most once
     * per fragment instance.
     */
    private boolean ifCheckDraft = false;

    @Override
    protected void initArguments(Bundle bundle) {

    }

    @Override
    protected int initRootView() {
        return R.layout.fragment_my;
    }

    /**
     * Without a token nothing is refreshed, so a signed-out user keeps whatever was drawn earlier.
     * Otherwise the header reloads and only the list for the current tab is fetched again.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (TextUtils.isEmpty(App.getInstance().getToken()))
            return;
        getData();
        if (currentAction == 2)
            getCollectData();
        else if (currentAction == 0) {
            // 设置spinner默认为"全部"
            template_spinner.setSelection(0);
            ai_spinner.setSelection(0);
            // The no-argument Handler binds to the looper of the calling thread, which is the main
            // thread in onResume. Both list loads start one second after resume and then move to
            // the network executor.
            new Handler().postDelayed(() -> {
                getProductData();
                getAiProductData();
            }, 1000);

        } else if (currentAction == 3) {
            getGroupData();
        }
    }

    /**
     * ai入口跳转
     */
    public void jumpToAi() {
        // Clicking tv_ai programmatically reuses the tv_ai branch of OnClick, so the panel swap
        // and the exit from template manage mode stay in one place.
        findViewById(R.id.tv_ai).performClick();
    }

    /**
     * 获取用户、权益、点数、空间等信息
     */
    public void getData() {
        // Two blocking requests run one after the other on the network executor: the user info
        // endpoint, then UserRights.getRights(). Only when both report errno 0 is anything cached
        // or drawn, and any exception is printed and swallowed, so the header keeps its previous
        // values.
        AppExecutors.getInstance().networkIO().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String token = App.getInstance().getToken();
                    JSONObject paramJson = new JSONObject();
                    paramJson.put("token", token);
                    String paramStr = paramJson.toString();
                    // OkHttpPool.getHeader builds headers from the endpoint path and the same
                    // parameter object whose string form is sent as the body, so both must be
                    // built from identical content.
                    Map<String, String> headerMap = OkHttpPool.getHeader("/user/info/app_index", paramJson);
                    String result = OkHttpPool.request(paramStr, headerMap);
                    final UserInfoData data = OkHttpPool.GSON_INSTANCE.fromJson(result, UserInfoData.class);
                    final UserRights rights = UserRights.getRights();
                    if (data.errno == 0 && rights.errno == 0) {
                        // user_id is cached here and read back by getProductData to keep only this
                        // user's local drafts, so the works list depends on this call having
                        // succeeded at least once.
                        CacheHelper.getInstance().put("user_id", data.data.info.id);
                        CacheHelper.getInstance().put("invitation_code", data.data.info.invite_code);
                        // tv_name is null until initView has run. In that case the results are
                        // dropped, although the ids above have already been cached.
                        if (tv_name != null)
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The fragment may have been detached while the request ran;
                                    // without this check, getResources() and the view lookups
                                    // below would fail.
                                    if (getActivity() == null || !isAdded())
                                        return;
                                    TextView lt = mRootView.findViewById(R.id.lt);
                                    RequestBuilder<Drawable> builder = Glide.with(App.getInstance()).load(OkHttpPool.urlChange(data.data.info.avatar));
                                    // 指定类型，确保转型没问题
                                    builder.circleCrop().error(R.drawable.default_avator).into(iv_avatar);
                                    tv_name.setText(data.data.info.username);
                                    tv_vip_alias.setText(rights.data.user_membership.name);
                                    // vip_grade 0 clears the expiry line and gives the lt button
                                    // one label; any other grade shows the year-month of
                                    // membership_end_time and the other label.
                                    if (rights.data.user_membership.vip_grade == 0) {
                                        tv_expire.setText("");
                                        lt.setText("立即订阅");
                                    } else {
                                        tv_expire.setText(Utils.getDateStringYearMonth(rights.data.membership_end_time) + "到期");
                                        lt.setText("立即续订");
                                    }
                                    // Points are shown raw as used/size, for example 37/200.
                                    tv_count.setText(rights.data.point_used + "/" + rights.data.point_size);
                                    // storage_used below 1024 is printed whole with an MB suffix;
                                    // otherwise it is divided by 1024 and rounded to one decimal.
                                    // For example, used 2560 and size 10240 give 2560/1024 = 2.5,
                                    // then round(25)/10 = 2.5, shown as "2.5GB/10GB". Used 300.4
                                    // with size 5120 gives "300MB/5GB".
                                    if (rights.data.storage_used < 1024) {
                                        tv_space.setText(Math.round(rights.data.storage_used) + "MB/" + Math.round(rights.data.storage_size / 1024f) + "GB");
                                    } else {
                                        float space = rights.data.storage_used / 1024f;
                                        space = Math.round(space * 10) / 10f;
                                        tv_space.setText("" + space + "GB/" + Math.round(rights.data.storage_size / 1024f) + "GB");
                                    }
                                    // This guard avoids an integer divide by zero. The percentage
                                    // uses integer division, so 37 used of 200 gives 3700/200 =
                                    // 18.
                                    if (rights.data.point_size == 0)
                                        pb_count.setProgress(0);
                                    else
                                        pb_count.setProgress(rights.data.point_used * 100 / rights.data.point_size);
                                    // storage_size is compared against a small threshold rather
                                    // than exactly zero. The percentage is then computed in
                                    // floating point and truncated, so 2560 of 10240 gives 25.
                                    if (rights.data.storage_size <= 0.00001)
                                        pb_space.setProgress(0);
                                    else
                                        pb_space.setProgress((int) (rights.data.storage_used * 100 / rights.data.storage_size));
                                    // Each expire_type branch sets every colour, the crown, the
                                    // background image and the visibility of view_space and
                                    // view_package. This way a change of membership between calls
                                    // fully repaints the header instead of leaving parts of the
                                    // previous theme.
                                    if (rights.data.user_membership.expire_type == 4) {
                                        iv_crown.setVisibility(View.VISIBLE);
                                        iv_crown.setImageResource(R.drawable.jdhyhg);
                                        tv_vip_alias.setTextColor(getResources().getColor(R.color.season_vip_color));
                                        tv_name.setTextColor(getResources().getColor(R.color.season_vip_color));
                                        tv_expire.setTextColor(getResources().getColor(R.color.season_vip_color));
                                        tv_space.setTextColor(getResources().getColor(R.color.season_vip_color_1));
                                        tv_count.setTextColor(getResources().getColor(R.color.season_vip_color_1));
                                        tv_space_name.setTextColor(getResources().getColor(R.color.season_vip_color_1));
                                        tv_count_name.setTextColor(getResources().getColor(R.color.season_vip_color_1));
                                        iv_bg.setImageResource(R.drawable.jdhybg);
                                        iv_bg.setVisibility(View.VISIBLE);
                                        // Colour 0 makes the cl container transparent, so the
                                        // iv_bg image set above shows through; the plain branch
                                        // restores dark_white when iv_bg is hidden.
                                        findViewById(R.id.cl).setBackgroundColor(0);
                                        findViewById(R.id.view_space).setVisibility(View.GONE);
                                        findViewById(R.id.view_package).setVisibility(View.GONE);
                                    } else if (rights.data.user_membership.expire_type == 5) {
                                        iv_crown.setVisibility(View.VISIBLE);
                                        iv_crown.setImageResource(R.drawable.ndhyhg);
                                        tv_vip_alias.setTextColor(getResources().getColor(R.color.year_vip_color));
                                        tv_name.setTextColor(getResources().getColor(R.color.year_vip_color));
                                        tv_expire.setTextColor(getResources().getColor(R.color.year_vip_color));
                                        tv_space.setTextColor(getResources().getColor(R.color.year_vip_color_1));
                                        tv_count.setTextColor(getResources().getColor(R.color.year_vip_color_1));
                                        tv_space_name.setTextColor(getResources().getColor(R.color.year_vip_color_1));
                                        tv_count_name.setTextColor(getResources().getColor(R.color.year_vip_color_1));
                                        iv_bg.setImageResource(R.drawable.ndhybg);
                                        iv_bg.setVisibility(View.VISIBLE);
                                        findViewById(R.id.cl).setBackgroundColor(0);
                                        findViewById(R.id.view_space).setVisibility(View.VISIBLE);
                                        findViewById(R.id.view_package).setVisibility(View.VISIBLE);
                                    } else {
                                        iv_crown.setVisibility(View.GONE);
                                        findViewById(R.id.view_space).setVisibility(View.GONE);
                                        findViewById(R.id.view_package).setVisibility(View.GONE);
                                        tv_space.setTextColor(getResources().getColor(R.color.text_unselect));
                                        tv_count.setTextColor(getResources().getColor(R.color.text_unselect));
                                        tv_space_name.setTextColor(getResources().getColor(R.color.text_light_black));
                                        tv_count_name.setTextColor(getResources().getColor(R.color.text_light_black));
                                        // Inside the plain branch, type 3 still gets its own text
                                        // colours and background image, while the counters keep
                                        // the default colours set just above.
                                        if (rights.data.user_membership.expire_type == 3) {
                                            tv_vip_alias.setTextColor(getResources().getColor(R.color.month_vip_color));
                                            tv_name.setTextColor(getResources().getColor(R.color.month_vip_color));
                                            tv_expire.setTextColor(getResources().getColor(R.color.month_vip_color));
                                            iv_bg.setImageResource(R.drawable.ydhybg);
                                            iv_bg.setVisibility(View.VISIBLE);
                                            findViewById(R.id.cl).setBackgroundColor(0);
                                        } else {
                                            tv_vip_alias.setTextColor(getResources().getColor(R.color.text_light_black));
                                            tv_name.setTextColor(getResources().getColor(R.color.text_light_black));
                                            tv_expire.setTextColor(getResources().getColor(R.color.text_light_black));
                                            iv_bg.setVisibility(View.GONE);
                                            findViewById(R.id.cl).setBackgroundColor(getResources().getColor(R.color.dark_white));
                                        }
                                    }
                                }
                            });
                    }
                } catch (Exception e) {
                    // Parse or network errors end here without a message to the user.
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void initView() {
        // The spacer view named border is resized to the status bar height, so the header content
        // starts below the system bar.
        View view_border = mRootView.findViewById(R.id.border);
        ViewGroup.LayoutParams layoutParams = view_border.getLayoutParams();
        layoutParams.height = ScreenUtil.getStatusBarHeight(mActivity);
        view_border.setLayoutParams(layoutParams);
        iv_avatar = mRootView.findViewById(R.id.iv_avatar);
        iv_bg = mRootView.findViewById(R.id.iv_bg);
        iv_crown = mRootView.findViewById(R.id.iv_crown);
        tv_name = mRootView.findViewById(R.id.tv_name);
        tv_vip_alias = mRootView.findViewById(R.id.tv_vip_alias);
        tv_expire = mRootView.findViewById(R.id.tv_expire);
        // These three views come from mActivity, so initView must run after the host activity's
        // layout is set; they stay null under any host whose layout lacks these ids.
        tv_delete_count = mActivity.findViewById(R.id.tv_size);
        tv_delete = mActivity.findViewById(R.id.tv_delete);
        tv_product = mRootView.findViewById(R.id.tv_product);
        view_product = mRootView.findViewById(R.id.view_product);
        tv_collect = mRootView.findViewById(R.id.tv_collect);
        view_collect = mRootView.findViewById(R.id.view_collect);
        tv_group = mRootView.findViewById(R.id.tv_group);
        view_group = mRootView.findViewById(R.id.view_group);
        recycler_product = mRootView.findViewById(R.id.recycler_product);
        recycler_collect = mRootView.findViewById(R.id.recycler_collect);
        recycler_group = mRootView.findViewById(R.id.recycler_group);
        view_empty = mRootView.findViewById(R.id.view_empty);
        tv_empty = mRootView.findViewById(R.id.tv_empty);
        progressView = mRootView.findViewById(R.id.progress);
        progressViewContainer = mRootView.findViewById(R.id.progress_container);
        collectFolderView = mRootView.findViewById(R.id.create);
        radio_group = mRootView.findViewById(R.id.rg);
        tv_count = mRootView.findViewById(R.id.tv_count);
        tv_space = mRootView.findViewById(R.id.tv_space);
        pb_count = mRootView.findViewById(R.id.pb_count);
        pb_space = mRootView.findViewById(R.id.pb_space);
        tv_count_name = mRootView.findViewById(R.id.tv_count_name);
        tv_space_name = mRootView.findViewById(R.id.tv_space_name);
        tv_ai = mRootView.findViewById(R.id.tv_ai); // ai
        tv_template = mRootView.findViewById(R.id.tv_template); // 模版
        ai_spinner = mRootView.findViewById(R.id.ai_spinner);
        checkBox = mActivity.findViewById(R.id.checkbox);
        // The index of each label is the position handed to onItemSelected below, so the order of
        // these adds fixes the mapping to the adapter filters.
        List<String> statusList = new ArrayList<>(); // 做一个字典关联生产状态
        statusList.add("全部"); // 0
        statusList.add("生成中"); // 1
        statusList.add("已生成"); // 2
        statusList.add("失败"); // 3
        // 加载 Spinner 数据
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.spinner_product_item, R.id.tv, statusList);
        ai_spinner.setAdapter(adapter);
        // 设置下拉框的垂直偏移
        ai_spinner.setDropDownVerticalOffset((int) ScreenUtil.INSTANCE.dp2px(42));
        ai_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions 0 to 3 select all, rendering, finished and failed AI items; any other
                // position leaves the filter unchanged.
                if (position == 0) aiDraftAdapter.showAllData();
                else if (position == 1) aiDraftAdapter.showRenderingData();
                else if (position == 2) aiDraftAdapter.showFinishData();
                else if (position == 3) aiDraftAdapter.showFailedData();
                // When the filtered list is empty, the shared checkbox is unticked and disabled,
                // so select-all cannot act on nothing.
                if (aiDraftAdapter.getItemCount() == 0) {
                    checkBox.setChecked(false);
                    checkBox.setEnabled(false);
                } else {
                    checkBox.setEnabled(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        template_spinner = mRootView.findViewById(R.id.template_spinner);
        List<String> templateStatusList = new ArrayList<>(); // 做一个字典关联生产状态
        templateStatusList.add("全部"); // 0
        templateStatusList.add("已导出"); // 1
        templateStatusList.add("编辑中"); // 2
        // 加载 Spinner 数据
        ArrayAdapter<String> templateAdapter = new ArrayAdapter<>(getContext(), R.layout.spinner_product_item, R.id.tv, templateStatusList);
        template_spinner.setAdapter(templateAdapter);
        // 设置下拉框的垂直偏移
        template_spinner.setDropDownVerticalOffset((int) ScreenUtil.INSTANCE.dp2px(42));
        template_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 shows every work, 1 only exported products and 2 only drafts,
                // matching templateStatusList.
                if (position == 0) productAdapter.showAllData();
                else if (position == 1) productAdapter.showProductData();
                else if (position == 2) productAdapter.showDraftData();
                if (productAdapter.getItemCount() == 0) {
                    checkBox.setChecked(false);
                    checkBox.setEnabled(false);
                } else {
                    checkBox.setEnabled(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        networkDisconnectView = mRootView.findViewById(R.id.network_view);
        // The panel's listener only starts the picker; the picked image reaches the panel later
        // through onActivityResult.
        collectFolderView.setListener(() -> {
            pickSingleMedia();
        });
        // Followed collections use a three-column grid. Only folder click and delete are handled
        // here; create and edit have empty bodies for this list.
        choosenAlbumAdapter = new CollectAlbumAdapter(mActivity, 1);
        recycler_group.setAdapter(choosenAlbumAdapter);
        recycler_group.setHasFixedSize(true);
        GridLayoutManager groupLayoutManager = new GridLayoutManager(mActivity, 3);
        recycler_group.setLayoutManager(groupLayoutManager);
        choosenAlbumAdapter.setListener(new CollectAlbumAdapter.OnAlbumFolderClickListener() {
            @Override
            public void onFolderClick(AlbumData.ListData item, String sharePath) {
                // The second argument, 0, opens CollectFolderActivity for a followed collection;
                // the own-collection list passes 1.
                CollectFolderActivity.start(mActivity, 0, item.id, item.title, item.intro, item.cover, sharePath);
            }

            @Override
            public void onCreateFolderClick() {

            }

            @Override
            public void onFolderEditClick(AlbumData.ListData item) {

            }

            @Override
            public void onDelete(AlbumData.ListData item) {
                // Deletion is deferred: the id is stored and the confirm panel is shown, and
                // tv_submit performs the unfollow.
                deleteId = item.id;
                findViewById(R.id.view_confirm).setVisibility(View.VISIBLE);
            }
        });
        collectAlbumAdapter = new CollectAlbumAdapter(mActivity, 0);
        recycler_collect.setAdapter(collectAlbumAdapter);
        recycler_collect.setHasFixedSize(true);
        GridLayoutManager collectLayoutManager = new GridLayoutManager(mActivity, 3);
        recycler_collect.setLayoutManager(collectLayoutManager);
        collectAlbumAdapter.setListener(new CollectAlbumAdapter.OnAlbumFolderClickListener() {
            @Override
            public void onFolderClick(AlbumData.ListData item, String sharePath) {
                CollectFolderActivity.start(mActivity, 1, item.id, item.title, item.intro, item.cover, sharePath);
            }

            @Override
            public void onCreateFolderClick() {
                // A null item puts the panel into create mode, while onFolderEditClick passes the
                // chosen item for editing; both hide the host's bottom bar through
                // MainActivity.showBottom(false).
                collectFolderView.setData(null);
                ((MainActivity) mActivity).showBottom(false);
            }

            @Override
            public void onFolderEditClick(AlbumData.ListData item) {
                collectFolderView.setData(item);
                ((MainActivity) mActivity).showBottom(false);
            }

            @Override
            public void onDelete(AlbumData.ListData item) {

            }
        });

        // 初始化Ai Adapter
        aiDraftAdapter = new AiDraftAdapter(mActivity);
        RecyclerView recyclerView = mRootView.findViewById(R.id.recycler_ai_product);
        // 设置LayoutManager
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        // 设置Adapter
        recyclerView.setAdapter(aiDraftAdapter);
        // 设置监听
        aiDraftAdapter.setListener(new AiDraftAdapter.onItemClick() {
            @Override
            public void onClick(AiProductList.Product product) {
                // Tapping an AI product opens its manage screen with the product id and art_name.
                AiProductManageActivity.start(mActivity, product.id, product.art_name);
            }

            // Called by the adapter whenever the selection changes. It updates the counter and
            // delete button style, and ticks the shared checkbox exactly when every visible item
            // is selected.
            @Override
            public void onItemChanged(int selectCount) {
                tv_delete_count.setText("" + selectCount);
                if (selectCount == 0) {
                    tv_delete.setBackgroundResource(R.drawable.bg_dark_shadow);
                } else {
                    tv_delete.setBackgroundResource(R.drawable.bg_corner_red_4);
                }
                boolean ifAllSelected = (selectCount == aiDraftAdapter.getItemCount());
                // setChecked is called only on a real change. Either way the checkbox listener
                // ignores it, because it acts only while the box is pressed.
                if (ifAllSelected != checkBox.isChecked()) {
                    checkBox.setChecked(ifAllSelected);
                }
                // With an empty list, 0 == 0 makes ifAllSelected true; this line unticks the box
                // again so an empty list never appears fully selected.
                if (selectCount == 0 && aiDraftAdapter.getItemCount() == 0)
                    checkBox.setChecked(false);
            }
        });
        // 初始化Template Adapter
        productAdapter = new NewDraftAdapter(mActivity);
        recycler_product.setAdapter(productAdapter);
        recycler_product.setLayoutManager(new GridLayoutManager(getContext(), 3));
        productAdapter.setListener(new NewDraftAdapter.onItemClick() {
            @Override
            public void onClick(DraftList.Draft draft) {
                // is_draft other than 1 marks a finished work, which opens in preview; is_draft 1
                // opens in an editor. ifAsync picks the server copy over the local DraftData in
                // both cases.
                if (draft.is_draft != 1) {
                    if (draft.ifAsync) {
                        ((MainActivity) mActivity).showProgressBar(true);
                        // For a server-side work, a DraftData is built in memory from the product
                        // detail instead of a stored row, carrying the draft id, template id and
                        // name, and the newest video.
                        AppExecutors.getInstance().networkIO().execute(() -> {
                            try {
                                ProductDetail detail = getDraftDetail(draft.id);
                                if (detail.errno == 0) {
                                    DraftData draftData = new DraftData();
                                    draftData.setDraftId(draft.id);
                                    TemplateInfo templateInfo = new TemplateInfo();
                                    templateInfo.templateId = draft.template_id;
                                    templateInfo.templateName = detail.data.product.art_name;
                                    draftData.setTemplateInfoJson(templateInfo.toJson());
                                    // The last entry of package_logs is taken as the current
                                    // result; with no logs the preview starts without a video
                                    // path.
                                    if (detail.data.product.package_logs != null && detail.data.product.package_logs.size() > 0)
                                        draftData.setVideoPath(OkHttpPool.urlChange(detail.data.product.package_logs.get(detail.data.product.package_logs.size() - 1).result_video_url));
                                    mActivity.runOnUiThread(() -> ProductPreviewActivity.start(mActivity, draftData));
                                } else {
                                    ToastUtil.showShortToastCenter(detail.errormsg);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                ((MainActivity) mActivity).showProgressBar(false);
                            }
                        });
                    } else
                        ProductPreviewActivity.start(mActivity, draft.oldData);
                } else {
                    if (draft.ifAsync) {
                        openAsyncDraft(draft);
                    } else {
                        checkDownloadStatus(draft.oldData);
                    }
                }
            }

            @Override
            public void onAsyncClicked(DraftList.Draft draft) {
                // Once asyncProduct has run, ifShowAsyncTips holds "false", so later taps sync at
                // once. Until then the draft is parked in draftInfo and the tip panel is shown.
                if (TextUtils.equals(CacheHelper.getInstance().getAsString("ifShowAsyncTips"), "false"))
                    asyncProduct(draft);
                else {
                    draftInfo = draft;
                    mActivity.findViewById(R.id.view_async_tips).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onItemChanged(int selectCount) {
                // Mirrors the AI listener for the template list, but a non-empty selection uses
                // the black delete background instead of the red one.
                tv_delete_count.setText("" + selectCount);
                if (selectCount == 0) {
                    tv_delete.setBackgroundResource(R.drawable.bg_dark_shadow);
                } else {
                    tv_delete.setBackgroundResource(R.drawable.bg_corner_black_4);
                }
                boolean ifAllSelected = (selectCount == productAdapter.getItemCount());
                if (ifAllSelected != checkBox.isChecked()) {
                    checkBox.setChecked(ifAllSelected);
                }
                if (selectCount == 0 && aiDraftAdapter.getItemCount() == 0)
                    checkBox.setChecked(false);
            }
        });
    }

    /**
     * 获取草稿详情
     */
    public static ProductDetail getDraftDetail(String productId) throws Exception {
        // Blocking request for one product's detail; every caller here runs it on a background
        // executor. ProductDetail.fromJson parses the raw response, and callers check errno
        // themselves.
        JSONObject paramJson = new JSONObject();
        String token = App.getInstance().getToken();
        paramJson.put("token", token);
        paramJson.put("product_id", productId);
        Map<String, String> headerMap = OkHttpPool.getHeader("/workbench/product/detail", paramJson);
        String result = OkHttpPool.request(paramJson.toString(), headerMap);
        return ProductDetail.fromJson(result);
    }

    /**
     * 打开云端草稿
     */
    private void openAsyncDraft(DraftList.Draft draft) {
        // Opens a draft stored on the server. The flow is: fetch the product detail, then the
        // template, and branch on template_type. A missing template or an errno other than 0 ends
        // silently, and exceptions are only printed.
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                ProductDetail detail = getDraftDetail(draft.id);
                if (detail.errno == 0) {
                    Template template = getTemplateInfo(detail.data.product.template_id);
                    if (template == null) return;
                    TemplateInfo templateInfo = new TemplateInfo(template.data.template);
                    // template_type 7 is a clip template: its config file is downloaded and the
                    // clip editor is started with the server draft content. If no local DraftData
                    // exists yet, one is created that points at the config path.
                    if (template.data.template.template_type == 7) {
                        String path = OkHttpPool.download(OkHttpPool.urlChange(template.data.template.config_url), App.getInstance().getTemplateSavePath(), "");
                        if (draft.oldData == null)
                            draft.oldData = DraftData.createDraft(templateInfo, draft.id, path, null);
                        mActivity.runOnUiThread(() -> ClipTemplateEditActivity.start(mActivity, path, templateInfo.toJson(), draft.oldData, detail.data.product.draft));
                        return;
                    }
                    // From here the path is for standard templates, which need both the encrypted
                    // package and the resolution-specific file in the template save folder, named
                    // after their URLs.
                    TemplateMusicInfo music = TemplateMusicInfo.processMusic(template);
                    ((MainActivity) mActivity).showProgressBar(false);
                    String templateUrl = OkHttpPool.urlChange(template.data.template.encryption_url);
                    String templateFileUrl = template.data.template.getResolutionUrl();
                    File templateFileZip = new File(App.getInstance().getTemplateSavePath(), OkHttpPool.getUrlName(templateUrl));
                    File templateFile = new File(App.getInstance().getTemplateSavePath(), OkHttpPool.getUrlName(templateFileUrl));
                    // The draft gets a DraftData pointing at both local paths even before the
                    // files exist, so the download step and the editor share one record.
                    if (draft.oldData == null)
                        draft.oldData = DraftData.createDraft(templateInfo, draft.id, templateFileZip.getPath(), templateFile.getPath());
                    // 如果不存在 则下载
                    if (!templateFileZip.exists() || !templateFile.exists()) {
                        OkHttpPool.downloadTemplate(!templateFileZip.exists(), mActivity, progressViewContainer, template, templateInfo.toJson(), detail.data.toJson(), draft.oldData, false, music.getMusicPath(), new OkHttpPool.DownloadListener() {
                            @Override
                            public void onSuccess(File file) {
                            }

                            @Override
                            public void onProgress(int progress) {
                                mActivity.runOnUiThread(() -> progressView.setProgress(progress));
                            }

                            @Override
                            public void onFail(Exception e) {
                                ((MainActivity) mActivity).showProgressBar(false);
                            }

                        });
                        return;
                    }
                    // ifRenderServer decides between the server-render editor and the realtime
                    // editor; both receive the same paths, template info, server draft JSON, music
                    // path and DraftData.
                    if (templateInfo.ifRenderServer) {
                        TemplateEditActivity.start(mActivity, templateFileZip.getPath(), templateFile.getPath(), templateInfo.toJson(), detail.data.toJson(), music.getMusicPath(), draft.oldData);
                    } else {
                        TemplateRealtimeEditActivity.start(mActivity, templateFileZip.getPath(), templateFile.getPath(), templateInfo.toJson(), detail.data.toJson(), music.getMusicPath(), draft.oldData);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 同步库
     */
    private void async(DraftList.Draft draft) throws Exception {
        // Uploads one local draft. The steps are: rebuild the server replace JSON from the local
        // state, make sure the draft has a server id, upload the cover, send update_product, then
        // close or log the draft. Exceptions propagate to asyncList or asyncProduct, which show
        // the retry view.
        Template template = getTemplateInfo(draft.template_id);
        if (template == null) return;
        JSONArray serverReplaceJson = null;
        JSONObject clipJson = null;
        if (template.data.template.template_type == 7) {
            clipJson = processClipTemplate(template, draft);
        } else {
            serverReplaceJson = processStandardTemplate(template, draft);
        }
        // 更新此草稿
        if (serverReplaceJson == null && clipJson == null) return;
        String coverUrl;
        JSONObject paramJson = new JSONObject();
        paramJson.put("token", App.getInstance().getToken());
        // A draft with no server id either reuses its local draft id, when that id is shorter than
        // 10 characters (for example "12345"), or is created on the server first. This step must
        // come before updateProduct, which sends draft.id as product_id.
        if (TextUtils.isEmpty(draft.id)) {
            // 本地创建草稿
            if (draft.oldData.getDraftId().length() < 10) {
                draft.id = draft.oldData.getDraftId();
            } else {
                // 先创建此草稿
                createProduct(paramJson, template, draft);
            }
        }
        // The local cover file is uploaded through AliYunUtil; an empty result falls back to the
        // template's own cover image URL.
        coverUrl = AliYunUtil.getInstance().getUploadKeyAndUploadFile(draft.oldData.getCoverUrl(), App.getInstance().getToken());
        if (TextUtils.isEmpty(coverUrl))
            coverUrl = template.data.template.template_cover_image;
        // 同步此草稿
        if (serverReplaceJson != null) {
            updateProduct(paramJson, coverUrl, serverReplaceJson, draft);
        } else {
            updateProduct(paramJson, coverUrl, clipJson, draft);
        }
        // Products get an app_close_draft call to reset their draft state on the server; plain
        // drafts instead get TemplateEditActivity.createLog with their id.
        if (draft.oldData.isProduct()) {
            // 重置草稿状态
            JSONObject closeParamJson = new JSONObject();
            closeParamJson.put("token", App.getInstance().getToken());
            closeParamJson.put("product_id", draft.id);
            OkHttpPool.request(closeParamJson.toString(), OkHttpPool.getHeader("/workbench/product/app_close_draft", closeParamJson));
        } else {
            TemplateEditActivity.createLog(draft.id);
        }
    }

    /**
     * 处理剪辑模版
     *
     * @param template 模板
     * @param draft    草稿
     * @return 替换json
     */
    private JSONObject processClipTemplate(Template template, DraftList.Draft draft) throws Exception {
        // The config file is downloaded again on every sync. Its JSON is parsed into a
        // ClipTemplateModel, the draft's local replace JSON is applied to it, and the model's
        // server form is returned.
        String path = OkHttpPool.download(OkHttpPool.urlChange(template.data.template.config_url), App.getInstance().getTemplateSavePath(), "");
        String localReplaceJson = FileUtils.readJsonFromFile(new File(path));
        ClipTemplateModel model = new ClipTemplateModel(localReplaceJson, null, null, null);
        model.recoverFromLocal(draft.oldData.getReplaceJson());
        return model.getServerReplaceJson();
    }

    /**
     * 处理标准模版
     *
     * @param template 模板
     * @param draft    草稿
     * @return 替换json
     */
    private JSONArray processStandardTemplate(Template template, DraftList.Draft draft) throws Exception {
        // The encrypted package is downloaded and unzipped only if its file, named after the URL,
        // is absent from the template save folder. An earlier download is reused as is.
        String templateUrl = OkHttpPool.urlChange(template.data.template.encryption_url);
        File templateFileZip = new File(App.getInstance().getTemplateSavePath(), OkHttpPool.getUrlName(templateUrl));
        if (!templateFileZip.exists()) {
            String path = OkHttpPool.download(templateUrl, App.getInstance().getTemplateSavePath(), "");
            File encodeFile = new File(path);
            OkHttpPool.unZipFile(encodeFile, App.getInstance().getTemplateSavePath(), true);
        }
        String templateFolderPath = FileUtils.findTemplateFolder(templateFileZip);
        // Without a template folder, a toast is shown and null is returned, which makes async stop
        // before any server call.
        if (templateFolderPath == null) {
            ToastUtil.showShortToastCenter("模板没有配置文件！");
            return null;
        }
        File folder = new File(templateFolderPath);
        TemplateConfigJson localJson = FileUtils.readConfigJson(folder);
        if (localJson == null) return null;
        TemplateModel templateModel = new TemplateModel(localJson.templateFolder, localJson.content, null);
        // The local edits are restored into the model, and the server JSON is built with the
        // template detail, using the external cache directory as a working path.
        templateModel.recoverFromReplaceJson(draft.oldData.getReplaceJson());
        TemplateDetail templateDetail = TemplateDetail.getTemplateDetail(template.data.template.id);
        return templateModel.getServerReplaceJson(mActivity.getExternalCacheDir().getPath(), templateDetail);
    }

    /**
     * 创建草稿
     *
     * @param paramJson JSON参数
     * @param template  模板
     * @param draft     草稿
     */
    private void createProduct(JSONObject paramJson, Template template, DraftList.Draft draft) throws Exception {
        // New products are created with fixed defaults, including an empty replaceable_json and
        // sync_status 1; the real content is sent by the updateProduct call that follows in async.
        paramJson.put("art_name", template.data.template.template_name);
        paramJson.put("template_id", template.data.template.id);
        paramJson.put("watermark_list", "[]");
        paramJson.put("template_type", "1");
        paramJson.put("replaceable_json", "[]");
        paramJson.put("source", "2");
        paramJson.put("background_music_status", "1");
        paramJson.put("sync_status", 1);
        Map<String, String> headerMap;
        String result;
        headerMap = OkHttpPool.getHeader("/workbench/product/create_product", paramJson);
        result = OkHttpPool.request(paramJson.toString(), headerMap);
        JSONObject responseObject = new JSONObject(result);
        // optInt defaults to -1, so a missing errno counts as failure. Any failure throws
        // IOException so that the batch or single sync reaches its retry handling.
        if (responseObject.optInt("errno", -1) == 0) {
            String productId = responseObject.optJSONObject("data").optJSONObject("product").optString("id");
            // The new server id is stored on both the LitePal row (saved at once) and the list
            // item, so later merges in getProductData match this local draft to its server copy.
            draft.oldData.setDraftId(productId);
            draft.oldData.save();
            draft.id = productId;
        } else {
            throw new IOException();
        }
        if (TextUtils.isEmpty(draft.id))
            throw new IOException();
    }

    /**
     * 更新草稿
     *
     * @param paramJson         JSON参数
     * @param coverUrl          封面
     * @param serverReplaceJson 标准模版
     * @param draft             草稿
     */
    private void updateProduct(JSONObject paramJson, String coverUrl, JSONArray serverReplaceJson, DraftList.Draft draft) throws Exception {
        // The content is sent twice: as replaceable_json, and inside draft as
        // {"templateDraft":{"assets":...,"version":"DRAFT_ANDROID"}}, built by string
        // concatenation around the JSON text. The response of this request is not read.
        paramJson.put("cover_image", coverUrl);
        JSONObject replaceJson = new JSONObject();
        paramJson.put("replaceable_json", serverReplaceJson.toString());
        replaceJson.put("assets", serverReplaceJson);
        replaceJson.put("version", "DRAFT_ANDROID");
        paramJson.put("draft", "{\"templateDraft\":" + replaceJson + "}");
        paramJson.put("product_id", draft.id);
        paramJson.put("sync_status", 1);
        // 同步此草稿
        OkHttpPool.request(paramJson.toString(), OkHttpPool.getHeader("/workbench/product/update_product", paramJson));
    }

    /**
     * 更新剪辑模版
     *
     * @param paramJson JSON参数
     * @param coverUrl  封面
     * @param clipJson  剪辑模版
     * @param draft     草稿
     */
    private void updateProduct(JSONObject paramJson, String coverUrl, JSONObject clipJson, DraftList.Draft draft) throws Exception {
        // Same request as the JSONArray overload, but for clip templates, whose replace data is a
        // single JSON object.
        paramJson.put("cover_image", coverUrl);
        JSONObject replaceJson = new JSONObject();
        paramJson.put("replaceable_json", clipJson.toString());
        replaceJson.put("assets", clipJson);
        replaceJson.put("version", "DRAFT_ANDROID");
        paramJson.put("draft", "{\"templateDraft\":" + replaceJson + "}");
        paramJson.put("product_id", draft.id);
        paramJson.put("sync_status", 1);
        // 同步此草稿
        OkHttpPool.request(paramJson.toString(), OkHttpPool.getHeader("/workbench/product/update_product", paramJson));
    }

    /**
     * Syncs every selected work from the template list in one background pass. It shows the host's
     * syncing overlay and hides the disconnect view first, and removes the overlay on the UI
     * thread in finally.
     */
    private void asyncList() {
        ((MainActivity) mActivity).showAsyncing(true);
        networkDisconnectView.show(false);
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                List<DraftList.Draft> selectList = productAdapter.getSelectList();
                // Storage is checked only if at least one selected item is not a plain draft
                // (is_draft other than 1), since only those trigger the space check here.
                boolean ifNeedCheckSpace = false;
                for (DraftList.Draft draft : selectList) {
                    if (draft.is_draft != 1) {
                        ifNeedCheckSpace = true;
                        break;
                    }
                }
                if (ifNeedCheckSpace) {
                    UserRights rights = UserRights.getRights();
                    // No free storage left (size minus used at or below 0) opens the host's
                    // space-not-enough screen, flagged by whether vip_grade differs from 2, and
                    // nothing is synced.
                    if ((rights.data.storage_size - rights.data.storage_used) <= 0) {
                        ((MainActivity) mActivity).showSpaceNotEnoughFragment(rights.data.user_membership.vip_grade != 2);
                        return;
                    }
                }
                for (DraftList.Draft draft : selectList) {
                    // Items already flagged ifAsync are skipped. The success message still reports
                    // the full selection size: with 3 selected and 1 already in sync, 2 are
                    // uploaded and "3" is reported.
                    if (!draft.ifAsync) {
                        async(draft);
                    }
                }
                getProductData();
                ((MainActivity) mActivity).showAsynced("" + selectList.size());
                // After a successful batch, tv_cancel_manage is clicked to leave manage mode and
                // clear the checkbox.
                mActivity.runOnUiThread(() -> findViewById(R.id.tv_cancel_manage).performClick());
            } catch (Exception e) {
                e.printStackTrace();
                mActivity.runOnUiThread(() -> {
                    networkDisconnectView.show(true);
                    // The retry button reruns the whole batch with whatever is selected at that
                    // moment.
                    networkDisconnectView.setRetryListener(v -> asyncList());
                });
            } finally {
                mActivity.runOnUiThread(() -> ((MainActivity) mActivity).showAsyncing(false));
            }
        });
    }

    private void asyncProduct(DraftList.Draft draft) {
        // This flag is written before the sync starts, so onAsyncClicked skips the tip panel on
        // every later tap even if this sync fails.
        CacheHelper.getInstance().put("ifShowAsyncTips", "false");
        ((MainActivity) mActivity).showAsyncing(true);
        networkDisconnectView.show(false);
        AppExecutors.getInstance().diskIO().execute(() -> {
            try {
                // Unlike asyncList, this runs on the diskIO executor and checks storage only when
                // this one item is not a plain draft.
                if (draft.is_draft != 1) {
                    UserRights rights = UserRights.getRights();
                    if ((rights.data.storage_size - rights.data.storage_used) <= 0) {
                        ((MainActivity) mActivity).showSpaceNotEnoughFragment(rights.data.user_membership.vip_grade != 2);
                        return;
                    }
                }
                async(draft);
                getProductData();
                ((MainActivity) mActivity).showAsynced("1");
            } catch (Exception e) {
                e.printStackTrace();
                mActivity.runOnUiThread(() -> {
                    networkDisconnectView.show(true);
                    networkDisconnectView.setRetryListener(v -> asyncProduct(draft));
                });
            } finally {
                ((MainActivity) mActivity).showAsyncing(false);
            }
        });
    }

    /**
     * On errno 0, a toast is shown, the followed list is reloaded and the confirm panel is hidden;
     * otherwise the server's errormsg is shown and the panel stays open.
     */
    private void unFollowCollection(String collectionId) {
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                JSONObject paramJson = new JSONObject();
                paramJson.put("token", App.getInstance().getToken());
                paramJson.put("collection_id", collectionId);
                String result = OkHttpPool.request(paramJson.toString(), OkHttpPool.getHeader("/workbench/collection/unfollow_collections", paramJson));
                JSONObject responseObject = new JSONObject(result);
                if (responseObject.optInt("errno", -1) == 0) {
                    ToastUtil.showShortToastCenter("下架专题已取消收藏");
                    getGroupData();
                    mActivity.runOnUiThread(() -> findViewById(R.id.view_confirm).setVisibility(View.GONE));
                } else {
                    ToastUtil.showShortToastCenter(responseObject.optString("errormsg"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private void pickSingleMedia() {
        // Without write-storage permission, PermissionUtil is asked to request it under
        // REQUEST_PERMISSION_SINGLE, and onRequestPermissionsResult calls this method again when
        // the permission is granted.
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            PermissionUtil.showPermissionToast(this, getString(R.string.permission_collect_folder), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_SINGLE);
        } else {
            // Matisse is limited to a single JPEG or PNG image, and the result comes back to
            // onActivityResult under REQUEST_SELECT_IMAGE.
            Matisse.from(this).choose(EnumSet.of(MimeType.JPEG, MimeType.PNG)).maxSelectable(1).showSingleMediaType(true).picDetail(false).countable(false).showBottom(false).selectMode(3).forResult(REQUEST_SELECT_IMAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a grant for this fragment's own request code restarts the picker; a denial leaves
        // the panel without an image.
        if (requestCode == REQUEST_PERMISSION_SINGLE && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pickSingleMedia();
        }
    }

    /**
     * 根据模板id获取详情
     *
     * @param templateId 模板id
     * @return 模板
     */
    public static Template getTemplateInfo(String templateId) throws Exception {
        // Blocking fetch of one template by id. It returns null and logs errormsg when errno is
        // not 0, so every caller treats null as "stop here".
        JSONObject paramJson = new JSONObject();
        String token = App.getInstance().getToken();
        paramJson.put("token", token);
        paramJson.put("template_id", templateId);
        Map<String, String> headerMap = OkHttpPool.getHeader("/editor/template/app_detail", paramJson);
        String result = OkHttpPool.request(paramJson.toString(), headerMap);
        Template template = Template.fromJson(result);
        if (template.errno == 0) {
            return template;
        } else {
            Log.e("getTemplateInfo", template.errormsg);
            return null;
        }
    }

    /**
     * Opens a draft that exists only locally. It reads the TemplateInfo stored in the DraftData,
     * fetches the current template, and either starts an editor with files already on disk or
     * hands everything to downloadTemplate.
     */
    private void checkDownloadStatus(DraftData draftData) {
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                TemplateInfo templateInfo = TemplateInfo.fromJson(draftData.getTemplateInfoJson());
                Template template = getTemplateInfo(templateInfo.templateId);
                if (template == null) {
                    ToastUtil.showShortToastCenter("模板获取失败");
                    return;
                }
                // 剪辑模版
                if (template.data.template.template_type == 7) {
                    String configPath = OkHttpPool.download(OkHttpPool.urlChange(template.data.template.config_url), App.getInstance().getTemplateSavePath(), "");
                    mActivity.runOnUiThread(() -> ClipTemplateEditActivity.start(mActivity, configPath, templateInfo.toJson(), draftData, null));
                    return;
                }
                // The master and server-render flags are refreshed from the current template
                // instead of the values saved with the draft, so the choice of editor follows the
                // server.
                templateInfo.ifMasterTemplate = TemplateInfo.ifMaster(template.data.template.template_species);
                templateInfo.ifRenderServer = TemplateInfo.ifRenderServer(template.data.template.is_app_cloud_render);
                TemplateMusicInfo music = TemplateMusicInfo.processMusic(template);
                ((MainActivity) mActivity).showProgressBar(false);
                String templateUrl = OkHttpPool.urlChange(template.data.template.encryption_url);
                String templateFileUrl = template.data.template.getResolutionUrl();
                File templateFile = new File(App.getInstance().getTemplateSavePath(), OkHttpPool.getUrlName(templateUrl));
                File ratioFile = new File(App.getInstance().getTemplateSavePath(), OkHttpPool.getUrlName(templateFileUrl));
                // 判断是否下载完毕
                if (templateFile.exists()) {
                    if (ratioFile.exists()) {
                        draftData.setRatioTemplatePath(ratioFile.getPath());
                        draftData.update(draftData.getId());
                        if (templateInfo.ifRenderServer) {
                            TemplateEditActivity.start(mActivity, draftData.getTemplatePath(), draftData.getRatioTemplatePath(), templateInfo.toJson(), 1, draftData, music.getMusicPath());
                        } else {
                            TemplateRealtimeEditActivity.start(mActivity, draftData.getTemplatePath(), draftData.getRatioTemplatePath(), templateInfo.toJson(), 1, draftData, music.getMusicPath());
                        }
                        return;
                    }
                }
                // The first argument tells downloadTemplate whether the package must be fetched
                // too; when only the resolution file is missing, it is false.
                OkHttpPool.downloadTemplate(!templateFile.exists(), mActivity, progressViewContainer, template, templateInfo.toJson(), 1, draftData, music.getMusicPath(), new OkHttpPool.DownloadListener() {
                    @Override
                    public void onSuccess(File file) {
                    }

                    @Override
                    public void onProgress(int progress) {
                        mActivity.runOnUiThread(() -> progressView.setProgress(progress));
                    }

                    @Override
                    public void onFail(Exception e) {
                        ((MainActivity) mActivity).showProgressBar(false);
                    }
                });
            } catch (Exception e) {
                // Any failure is shown as a toast with the exception message and printed.
                ToastUtil.showShortToastCenter(e.getMessage());
                e.printStackTrace();
            }
        });
    }

    /**
     * 获取收藏专题
     */
    public void getGroupData() {
        // The grid is cleared before the request, so stale collections disappear even if the
        // request fails.
        mActivity.runOnUiThread(() -> choosenAlbumAdapter.setData(new ArrayList<>()));
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                JSONObject paramJson = new JSONObject();
                paramJson.put("token", App.getInstance().getToken());
                // type 2 asks the collections tree for followed collections; page_size 10000
                // fetches everything in one request. An empty or missing list hides the grid and
                // shows the empty text.
                paramJson.put("page_size", 10000);
                paramJson.put("type", 2);
                Map<String, String> headerMap = OkHttpPool.getHeader("/workbench/collection/collections_tree", paramJson);
                String result = OkHttpPool.request(paramJson.toString(), headerMap);
                if (!TextUtils.isEmpty(result)) {
                    final AlbumData data = OkHttpPool.GSON_INSTANCE.fromJson(result, AlbumData.class);
                    if (data.errno == 0) {
                        mActivity.runOnUiThread(() -> {
                            if (data.data != null && data.data.list != null && data.data.list.size() > 0) {
                                showEmptyView(false, "");
                                choosenAlbumAdapter.setData(data.data.list);
                            } else {
                                recycler_group.setVisibility(View.GONE);
                                showEmptyView(true, "暂无收藏专题");
                            }
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 展示个人收藏专题
     */
    public void getCollectData() {
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                JSONObject paramJson = new JSONObject();
                paramJson.put("token", App.getInstance().getToken());
                paramJson.put("page_size", 10000);
                // type 1 asks for the user's own collections, with the same single large page as
                // getGroupData.
                paramJson.put("type", 1);
                Map<String, String> headerMap = OkHttpPool.getHeader("/workbench/collection/collections_tree", paramJson);
                String result = OkHttpPool.request(paramJson.toString(), headerMap);
                if (!TextUtils.isEmpty(result)) {
                    final AlbumData data = OkHttpPool.GSON_INSTANCE.fromJson(result, AlbumData.class);
                    if (data.errno == 0) {
                        mActivity.runOnUiThread(() -> {
                            if (data.data != null && data.data.list != null && data.data.list.size() > 0) {
                                collectAlbumAdapter.setData(data.data.list);
                                showEmptyView(false, "");
                            } else {
                                recycler_collect.setVisibility(View.GONE);
                                showEmptyView(false, "");
                            }
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public void showResumeDraftDialog(DraftData draft) {
        // The prompt lives in the activity layout. Both click listeners are set again on each
        // call, replacing any earlier ones, and confirm leads to checkDownloadStatus for the given
        // local draft.
        mActivity.runOnUiThread(() -> {
            mActivity.findViewById(R.id.view_resume_draft).setVisibility(View.VISIBLE);
            mActivity.findViewById(R.id.tv_cancel_draft).setOnClickListener(v -> {
                mActivity.findViewById(R.id.view_resume_draft).setVisibility(View.GONE);
            });
            mActivity.findViewById(R.id.tv_confirm).setOnClickListener(v -> {
                mActivity.findViewById(R.id.view_resume_draft).setVisibility(View.GONE);
                checkDownloadStatus(draft);
            });
        });
    }

    private void getAiProductData() {
        // Fetches every AI product page by page, 50 at a time with type "4", collects them in one
        // list and hands it to aiDraftAdapter on the UI thread.
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                JSONObject paramJson = new JSONObject();
                paramJson.put("token", App.getInstance().getToken());
                paramJson.put("page_size", "50");
                paramJson.put("type", "4");
                paramJson.put("page", 1);
                Map<String, String> headMap = OkHttpPool.getHeader("/mix_clip/products/list", paramJson);
                String result = OkHttpPool.request(paramJson.toString(), headMap);
                BaseModel<AiProductList> data = OkHttpPool.GSON_INSTANCE.fromJson(result, new TypeToken<BaseModel<AiProductList>>() {
                }.getType());
                final List<AiProductList.Product> realList = new ArrayList<>();
                if (data.data.total > 0) {
                    realList.addAll(data.data.list);
                    // The page count is total / page_size + 1 in integer division. For example,
                    // total 120 with page_size 50 gives 2 + 1 = 3, so pages 2 and 3 are requested
                    // after the first.
                    int page_total = data.data.total / data.data.page_size + 1;
                    for (int i = 2; i <= page_total; i++) {
                        paramJson.put("page", i);
                        headMap = OkHttpPool.getHeader("/mix_clip/products/list", paramJson);
                        result = OkHttpPool.request(paramJson.toString(), headMap);
                        data = OkHttpPool.GSON_INSTANCE.fromJson(result, new TypeToken<BaseModel<AiProductList>>() {
                        }.getType());
                        realList.addAll(data.data.list);
                    }
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An empty result hides the AI grid and shows view_empty_ai without
                        // replacing the adapter's data.
                        if (realList.size() == 0) {
                            findViewById(R.id.recycler_ai_product).setVisibility(View.GONE);
                            findViewById(R.id.view_empty_ai).setVisibility(View.VISIBLE);
                        } else {
                            aiDraftAdapter.setDataList(realList);
                            findViewById(R.id.recycler_ai_product).setVisibility(View.VISIBLE);
                            findViewById(R.id.view_empty_ai).setVisibility(View.GONE);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private void getProductData() {
        // Builds the works list by fetching server products of types "1,5" with the same paging
        // formula as the AI list, then merging in local drafts. The merge decides, per item,
        // whether the server copy or the local copy is current.
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                JSONObject paramJson = new JSONObject();
                paramJson.put("token", App.getInstance().getToken());
                paramJson.put("page_size", "50");
                paramJson.put("type", "1,5");
                paramJson.put("current_page", 1);
                DraftList draftList = DraftList.fromJson(OkHttpPool.request(paramJson.toString(), OkHttpPool.getHeader("/workbench/product/list", paramJson)));
                final List<DraftList.Draft> realList = new ArrayList<>();
                if (draftList.data.total > 0) {
                    realList.addAll(draftList.data.list);
                    int page_total = draftList.data.total / draftList.data.per_page + 1;
                    for (int i = 2; i <= page_total; i++) {
                        paramJson.put("page", i);
                        draftList = DraftList.fromJson(OkHttpPool.request(paramJson.toString(), OkHttpPool.getHeader("/workbench/product/list", paramJson)));
                        realList.addAll(draftList.data.list);
                    }
                }
                // LitePal returns all stored drafts. They are reversed and then sorted with
                // DraftData.compareTo; List.sort is stable, so the reversal decides the order of
                // drafts that compare equal.
                List<DraftData> localDrafts = LitePal.findAll(DraftData.class);
                if (localDrafts == null) localDrafts = new ArrayList<>();
                Collections.reverse(localDrafts);
                List<DraftData> realLocalList = new ArrayList<>();
                // Only drafts stored with the user_id cached by getData are kept, so drafts of
                // another account on this device stay hidden.
                String userId = CacheHelper.getInstance().getAsString("user_id");
                for (DraftData draft : localDrafts) {
                    if (userId.equals(draft.getUserId())) {
                        realLocalList.add(draft);
                    }
                }
                realLocalList.sort(DraftData::compareTo);
                // 标记现在的草稿都是可以同步的
                for (DraftList.Draft draft : realList) {
                    // Every server item starts as in sync; the merge below clears this only where
                    // a newer local copy exists.
                    draft.ifAsync = true;
                }
                // 首先查看 已是草稿的有无本地时间更近的
                for (DraftData data : realLocalList) {
                    boolean ifExist = false;
                    // A local draft matches a server item with the same id. The item then carries
                    // the DraftData and stays in sync only if the local time is not later than
                    // update_time; for example, local 1700 against server 1650 marks it for
                    // upload.
                    for (int i = realList.size() - 1; i >= 0; i--) {
                        if (TextUtils.equals(realList.get(i).id, data.getDraftId())) {
                            realList.get(i).oldData = data;
                            realList.get(i).ifAsync = data.getTime() <= realList.get(i).update_time;
                            ifExist = true;
                            break;
                        }
                    }
                    // A local draft with no server match is turned into a list item: is_draft 2
                    // for a product and 1 otherwise, with the cover, template id and time taken
                    // from the DraftData.
                    if (!ifExist) {
                        // 草稿中添加本地特有
                        DraftList.Draft draft = new DraftList.Draft();
                        draft.oldData = data;
                        if (data.isProduct())
                            draft.is_draft = 2;
                        else
                            draft.is_draft = 1;
                        draft.cover_image = data.getCoverUrl();
                        TemplateInfo templateInfo = TemplateInfo.fromJson(data.getTemplateInfoJson());
                        draft.template_id = templateInfo.templateId;
                        draft.update_time = data.getTime();
                        realList.add(draft);
                    }
                }
                // Server and local-only items are sorted together with Draft.compareTo, so both
                // kinds interleave in one order.
                realList.sort(DraftList.Draft::compareTo);
                mActivity.runOnUiThread(() -> {
                    if (realList.size() == 0) {
                        recycler_product.setVisibility(View.GONE);
                        showEmptyView(true, "暂无作品");
                    } else {
                        recycler_product.setVisibility(View.VISIBLE);
                        productAdapter.setDataList(realList);
                        showEmptyView(false, "");
                        // After the first non-empty load, and only if the cache flag reads "true",
                        // the flag is cleared and the local draft whose LitePal id equals the
                        // cached draftId is offered for resuming.
                        if (!ifCheckDraft) {
                            ifCheckDraft = true;
                            if ("true".equals(CacheHelper.getInstance().getAsString("isShowResumeDraft"))) {
                                String draftId = CacheHelper.getInstance().getAsString("draftId");
                                CacheHelper.getInstance().put("isShowResumeDraft", false);
                                for (DraftData data : realLocalList) {
                                    if (draftId.equals("" + data.getId())) {
                                        showResumeDraftDialog(data);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * One empty view serves all three tabs; its text changes only when it is shown.
     */
    private void showEmptyView(boolean show, String text) {
        if (show) {
            view_empty.setVisibility(View.VISIBLE);
            tv_empty.setText(text);
        } else {
            view_empty.setVisibility(View.GONE);
        }
    }

    /**
     * 展示草稿/作品
     */
    public void clickProduct() {
        // Selects the works tab. It refreshes the works and AI lists, and clicks tv_template so
        // the template sub-list is active and AI manage mode is closed.
        if (getActivity() == null || !isAdded()) return;
        tv_product.setTextColor(getResources().getColor(R.color.color_accent));
        view_product.setVisibility(View.VISIBLE);
        tv_collect.setTextColor(getResources().getColor(R.color.black));
        view_collect.setVisibility(View.GONE);
        tv_group.setTextColor(getResources().getColor(R.color.black));
        view_group.setVisibility(View.GONE);
        showEmptyView(false, "");
        recycler_product.setVisibility(View.VISIBLE);
        recycler_collect.setVisibility(View.GONE);
        recycler_group.setVisibility(View.GONE);
        radio_group.setVisibility(View.VISIBLE);
        findViewById(R.id.fl).setVisibility(View.VISIBLE);
        currentAction = 0;
        getProductData();
        findViewById(R.id.tv_template).performClick();
        getAiProductData();
    }

    /**
     * 展示专题
     */
    public void clickGroup() {
        // Selects followed collections. cl_template is forced visible and cl_ai hidden, so the
        // checkbox and delete routing, which test cl_template first, never point at the AI list
        // here.
        if (getActivity() == null || !isAdded()) return;
        findViewById(R.id.cl_template).setVisibility(View.VISIBLE);
        findViewById(R.id.cl_ai).setVisibility(View.GONE);
        tv_group.setTextColor(getResources().getColor(R.color.color_accent));
        view_group.setVisibility(View.VISIBLE);
        tv_product.setTextColor(getResources().getColor(R.color.black));
        view_product.setVisibility(View.GONE);
        tv_collect.setTextColor(getResources().getColor(R.color.black));
        view_collect.setVisibility(View.GONE);
        recycler_collect.setVisibility(View.GONE);
        recycler_product.setVisibility(View.GONE);
        recycler_group.setVisibility(View.VISIBLE);
        radio_group.setVisibility(View.GONE);
        findViewById(R.id.fl).setVisibility(View.GONE);
        currentAction = 3;
        getGroupData();
    }

    /**
     * 展示收藏墙
     */
    public void clickCollect() {
        // Selects own collections, with the same panel reset as clickGroup and currentAction set
        // to 2.
        if (getActivity() == null || !isAdded()) return;
        findViewById(R.id.cl_template).setVisibility(View.VISIBLE);
        findViewById(R.id.cl_ai).setVisibility(View.GONE);
        showEmptyView(false, "");
        tv_collect.setTextColor(getResources().getColor(R.color.color_accent));
        view_collect.setVisibility(View.VISIBLE);
        tv_product.setTextColor(getResources().getColor(R.color.black));
        view_product.setVisibility(View.GONE);
        tv_group.setTextColor(getResources().getColor(R.color.black));
        view_group.setVisibility(View.GONE);
        recycler_collect.setVisibility(View.VISIBLE);
        recycler_product.setVisibility(View.GONE);
        recycler_group.setVisibility(View.GONE);
        radio_group.setVisibility(View.GONE);
        findViewById(R.id.fl).setVisibility(View.GONE);
        currentAction = 2;
        getCollectData();
    }

    @Override
    protected void initListener() {
        // Every click in the fragment, including views from the activity layout, is routed to
        // OnClick, which switches on the view id.
        mRootView.findViewById(R.id.iv_setting).setOnClickListener(this::OnClick);
        mRootView.findViewById(R.id.btn_product).setOnClickListener(this::OnClick);
        mRootView.findViewById(R.id.btn_collect).setOnClickListener(this::OnClick);
        mRootView.findViewById(R.id.btn_group).setOnClickListener(this::OnClick);
        mRootView.findViewById(R.id.lt).setOnClickListener(this::OnClick);
        mRootView.findViewById(R.id.tv_pay_count).setOnClickListener(this::OnClick);
        mRootView.findViewById(R.id.tv_close).setOnClickListener(this::OnClick);
        mRootView.findViewById(R.id.tv_submit).setOnClickListener(this::OnClick);
        mRootView.findViewById(R.id.tv_cancel).setOnClickListener(this::OnClick);
        mRootView.findViewById(R.id.view_confirm).setOnClickListener(this::OnClick);
        mRootView.findViewById(R.id.tv_manage).setOnClickListener(this::OnClick);
        mRootView.findViewById(R.id.tv_do_ai).setOnClickListener(this::OnClick);
        mRootView.findViewById(R.id.tv_manage_ai).setOnClickListener(this::OnClick);
        mRootView.findViewById(R.id.tv_cancel_manage).setOnClickListener(this::OnClick);
        mRootView.findViewById(R.id.tv_cancel_manage_ai).setOnClickListener(this::OnClick);
        tv_delete.setOnClickListener(this::OnClick);
        mActivity.findViewById(R.id.tv_async_close).setOnClickListener(this::OnClick);
        mActivity.findViewById(R.id.iv_async_close).setOnClickListener(this::OnClick);
        mActivity.findViewById(R.id.tv_async).setOnClickListener(this::OnClick);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // isPressed is true only while the user is touching the box, so programmatic
                // setChecked calls from filters, manage toggles and onItemChanged never trigger
                // select-all or unselect-all.
                if (checkBox.isPressed()) {
                    // The visible panel decides which adapter the box controls; with both panels
                    // hidden, the tap does nothing.
                    if (mRootView.findViewById(R.id.cl_template).getVisibility() == View.VISIBLE) {
                        if (isChecked) {
                            productAdapter.selectAll();
                        } else {
                            productAdapter.unselectAll();
                        }
                    } else if (mRootView.findViewById(R.id.cl_ai).getVisibility() == View.VISIBLE) {
                        if (isChecked) {
                            aiDraftAdapter.selectAll();
                        } else {
                            aiDraftAdapter.unselectAll();
                        }
                    }
                }
            }
        });
        tv_template.setOnClickListener(this::OnClick);
        tv_ai.setOnClickListener(this::OnClick);
    }

    @Override
    protected void onLazyLoad() {

    }

    public void OnClick(View view) {
        // The three tab buttons compare currentAction first, so tapping the active tab does not
        // reload it.
        switch (view.getId()) {
            case R.id.btn_collect:
                if (currentAction != 2) {
                    clickCollect();
                }
                break;
            case R.id.btn_group:
                if (currentAction != 3) {
                    clickGroup();
                }
                break;
            case R.id.btn_product:
                if (currentAction != 0) {
                    clickProduct();
                }
                break;
            case R.id.iv_async_close:
                mActivity.findViewById(R.id.view_async_tips).setVisibility(View.GONE);
                break;
            case R.id.iv_setting:
                SettingActivity.start(mActivity, MainActivity.REQUEST_SETTING);
                break;
            case R.id.lt:
                // Without a token, one-tap verification is used when JVerificationInterface
                // reports it available, with the normal login screen as fallback and a callback
                // that hides the progress bar. A signed-in user goes to PayActivity.
                if (TextUtils.isEmpty(App.getInstance().getToken())) {
                    boolean checkVerifyEnable = JVerificationInterface.checkVerifyEnable(mActivity);
                    Runnable noPhoneRunnable = () -> MainLoginActivity.start(mActivity, false, false, 260);
                    if (checkVerifyEnable) {
                        ((MainActivity) mActivity).showProgressBar(true);
                        VerifyUtils.loginAuth(mActivity, false, false, noPhoneRunnable, () -> ((MainActivity) mActivity).showProgressBar(false));
                    } else {
                        mActivity.runOnUiThread(noPhoneRunnable);
                    }
                } else {
                    PayActivity.start(mActivity, -1, 0);
                }
                break;
            case R.id.tv_ai:
                // Switches to the AI sub-list and closes template manage mode by hiding
                // tv_cancel_manage, the delete bar and the item checks.
                tv_ai.setBackgroundResource(R.drawable.bg_dark_white_outline_6);
                tv_ai.setTextColor(mActivity.getColor(R.color.black));
                tv_template.setBackground(null);
                tv_template.setTextColor(mActivity.getColor(R.color.text_gray));
                findViewById(R.id.cl_template).setVisibility(View.GONE);
                findViewById(R.id.cl_ai).setVisibility(View.VISIBLE);
                findViewById(R.id.tv_cancel_manage).setVisibility(View.GONE);
                findViewById(R.id.tv_manage).setVisibility(View.VISIBLE);
                mActivity.findViewById(R.id.view_delete).setVisibility(View.GONE);
                productAdapter.showCheckView(false);
                break;
            case R.id.tv_async:
                // A batch sync needs at least one selected work; otherwise a toast is shown and
                // nothing starts.
                if (productAdapter.getSelectSize() <= 0) {
                    ToastUtil.showShortToastCenter("还没有选中作品哦~");
                    return;
                }
                asyncList();
                break;
            case R.id.tv_async_close:
                // Closing the tip panel through this button also syncs the draft parked in
                // draftInfo; iv_async_close closes the panel without syncing.
                mActivity.findViewById(R.id.view_async_tips).setVisibility(View.GONE);
                asyncProduct(draftInfo);
                break;
            case R.id.tv_cancel:
            case R.id.tv_close:
            // The cancel, close and backdrop clicks all hide the confirm panel, leaving deleteId
            // as it was until the next onDelete.
            case R.id.view_confirm:
                findViewById(R.id.view_confirm).setVisibility(View.GONE);
                break;
            case R.id.tv_cancel_manage: // 模板部分
                findViewById(R.id.tv_cancel_manage).setVisibility(View.GONE);
                findViewById(R.id.tv_manage).setVisibility(View.VISIBLE);
                mActivity.findViewById(R.id.view_delete).setVisibility(View.GONE);
                productAdapter.showCheckView(false);
                // Unticking here is programmatic, so the checkbox listener does not run
                // unselectAll.
                checkBox.setChecked(false);
                break;
            case R.id.tv_cancel_manage_ai: // ai部分
                findViewById(R.id.tv_cancel_manage_ai).setVisibility(View.GONE);
                findViewById(R.id.tv_manage_ai).setVisibility(View.VISIBLE);
                mActivity.findViewById(R.id.view_delete).setVisibility(View.GONE);
                aiDraftAdapter.showCheckView(false);
                checkBox.setChecked(false);
                break;
            case R.id.tv_delete:
                // The delete target follows the visible panel; with the template panel hidden, the
                // AI adapter is used.
                if (findViewById(R.id.cl_template).getVisibility() == View.VISIBLE) {
                    if (productAdapter.getSelectSize() <= 0) {
                        ToastUtil.showShortToastCenter("还没有选中作品哦~");
                        return;
                    }
                    showDeleteConfirmDialog();
                } else {
                    if (aiDraftAdapter.getSelectSize() <= 0) {
                        ToastUtil.showShortToastCenter("还没有选中作品哦~");
                        return;
                    }
                    showDeleteAiConfirmDialog();
                }
                break;
            case R.id.tv_do_ai:
                ((MainActivity) mActivity).clickAI();
                break;
            case R.id.tv_manage:
                findViewById(R.id.tv_cancel_manage).setVisibility(View.VISIBLE);
                findViewById(R.id.tv_manage).setVisibility(View.GONE);
                // Template manage mode shows the delete bar with the sync button, while AI manage
                // mode hides the sync button. Both reset the counter to 0 and the delete button to
                // its idle background.
                mActivity.findViewById(R.id.view_delete).setVisibility(View.VISIBLE);
                productAdapter.showCheckView(true);
                mActivity.findViewById(R.id.tv_async).setVisibility(View.VISIBLE);
                tv_delete_count.setText("0");
                tv_delete.setBackgroundResource(R.drawable.bg_dark_shadow);
                if (productAdapter.getItemCount() == 0) {
                    checkBox.setChecked(false);
                    checkBox.setEnabled(false);
                } else {
                    checkBox.setEnabled(true);
                }
                break;
            case R.id.tv_manage_ai:
                findViewById(R.id.tv_cancel_manage_ai).setVisibility(View.VISIBLE);
                findViewById(R.id.tv_manage_ai).setVisibility(View.GONE);
                mActivity.findViewById(R.id.tv_async).setVisibility(View.GONE);
                mActivity.findViewById(R.id.view_delete).setVisibility(View.VISIBLE);
                aiDraftAdapter.showCheckView(true);
                tv_delete_count.setText("0");
                tv_delete.setBackgroundResource(R.drawable.bg_dark_shadow);
                if (aiDraftAdapter.getItemCount() == 0) {
                    checkBox.setChecked(false);
                    checkBox.setEnabled(false);
                } else {
                    checkBox.setEnabled(true);
                }
                break;
            case R.id.tv_pay_count:
                ((MainActivity) mActivity).showPayPackageFragment();
                break;
            case R.id.tv_submit:
                unFollowCollection(deleteId);
                break;
            case R.id.tv_template:
                // 点击模版单独部分
                tv_template.setBackgroundResource(R.drawable.bg_dark_white_outline_6);
                tv_template.setTextColor(mActivity.getColor(R.color.black));
                tv_ai.setBackground(null);
                tv_ai.setTextColor(mActivity.getColor(R.color.text_gray));
                findViewById(R.id.cl_template).setVisibility(View.VISIBLE);
                findViewById(R.id.cl_ai).setVisibility(View.GONE);
                findViewById(R.id.tv_cancel_manage_ai).setVisibility(View.GONE);
                findViewById(R.id.tv_manage_ai).setVisibility(View.VISIBLE);
                mActivity.findViewById(R.id.view_delete).setVisibility(View.GONE);
                aiDraftAdapter.showCheckView(false);
                break;

        }
    }

    public void showDeleteConfirmDialog() {
        // The confirm button deletes the selected items through the adapter, shows the empty text
        // if nothing is left, and clicks tv_cancel_manage to leave manage mode.
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.sxve_progress_dialog);
        View inflate = View.inflate(mActivity, R.layout.dialog_delete_draft, null);
        builder.setView(inflate);
        AlertDialog dialog = builder.show();
        inflate.findViewById(R.id.tv_cancel).setOnClickListener(v -> {
            dialog.dismiss();
        });
        inflate.findViewById(R.id.tv_confirm).setOnClickListener(v -> {
            productAdapter.deleteSelectItems();
            if (productAdapter.getItemCount() == 0) {
                recycler_product.setVisibility(View.GONE);
                showEmptyView(true, "暂无作品");
            }
            dialog.dismiss();
            findViewById(R.id.tv_cancel_manage).performClick();
        });
        dialog.show();
    }

    public void showDeleteAiConfirmDialog() {
        // Same dialog layout as the template version, but it deletes from aiDraftAdapter, falls
        // back to view_empty_ai, and leaves AI manage mode through tv_cancel_manage_ai.
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.sxve_progress_dialog);
        View inflate = View.inflate(mActivity, R.layout.dialog_delete_draft, null);
        builder.setView(inflate);
        AlertDialog dialog = builder.show();
        inflate.findViewById(R.id.tv_cancel).setOnClickListener(v -> {
            dialog.dismiss();
        });
        inflate.findViewById(R.id.tv_confirm).setOnClickListener(v -> {
            aiDraftAdapter.deleteSelectItems();
            if (aiDraftAdapter.getItemCount() == 0) {
                findViewById(R.id.recycler_ai_product).setVisibility(View.GONE);
                findViewById(R.id.view_empty_ai).setVisibility(View.VISIBLE);
            }
            dialog.dismiss();
            findViewById(R.id.tv_cancel_manage_ai).performClick();
        });
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful image pick is handled. The first returned path goes to the collection
        // panel, an empty or missing path is ignored, and super always runs afterwards.
        if (requestCode == REQUEST_SELECT_IMAGE && resultCode == Activity.RESULT_OK) {
            List<String> pathList = Matisse.obtainPathResult(data);
            if (pathList == null || pathList.size() == 0) return;
            String path = pathList.get(0);
            if (TextUtils.isEmpty(path)) return;
            collectFolderView.setImagePath(path);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
