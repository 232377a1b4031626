/*
 * Shows a horizontal strip of template groups above a two-column staggered list of templates, with
 * collect, share and promotion controls for the selected group. getGroup loads the groups, selects
 * one and hands its id to getGroupList, which appends pages to the template adapter; the shared
 * page counter and isLoadMore flag let the scroll listener ask for the next page only at the list
 * end with no load running. Network calls run on AppExecutors' network executor and post view
 * changes back with runOnUiThread. Sharing builds a ShareUtils.ShareBean through
 * getCollectionInfo, whose flag picks link-only, bitmap or uploaded-image content.
 */
package com.pelreno.app.homepage.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import cn.jiguang.verifysdk.api.JVerificationInterface;

import com.bumptech.glide.Glide;
import com.pelreno.app.App;
import com.pelreno.app.Base.BaseFragment;
import com.pelreno.app.R;
import com.pelreno.app.homepage.MainActivity;
import com.pelreno.app.homepage.WebViewActivity;
import com.pelreno.app.homepage.adapter.ChooseGroupAdapter;
import com.pelreno.app.homepage.adapter.TemplateListAdapter;
import com.pelreno.app.homepage.data.ChooseGroupData;
import com.pelreno.app.homepage.data.CollectionShareData;
import com.pelreno.app.homepage.data.TemplateListData;
import com.pelreno.app.login.MainLoginActivity;
import com.pelreno.app.standardtemplate.TemplatePreviewActivity;
import com.pelreno.app.standardtemplate.model.TemplateInfo;
import com.pelreno.app.utils.AliYunUtil;
import com.pelreno.app.utils.AppExecutors;
import com.pelreno.app.utils.BitmapUtil;
import com.pelreno.app.utils.ButtonDelayUtil;
import com.pelreno.app.utils.CacheHelper;
import com.pelreno.app.utils.OkHttpPool;
import com.pelreno.app.utils.ScreenUtil;
import com.pelreno.app.utils.ShareUtils;
import com.pelreno.app.utils.ToastUtil;
import com.pelreno.app.utils.VerifyUtils;
import com.tencent.tauth.DefaultUiListener;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ChosenFragment extends BaseFragment {

    private RecyclerView            recycler_product_choose,recycler_template_list;
    private ChooseGroupAdapter      chooseGroupAdapter;
    private TemplateListAdapter     templateListAdapter;
    private ImageView               iv_bg, btnCollect;
    /**
     * Next page number to request for the selected group; reset to 1 whenever the group changes or
     * the groups reload, and advanced only after a non-empty page is added.
     */
    private int                     page;
    /**
     * True while a getGroupList request is in flight, so the scroll listener does not start a
     * second load for the same page.
     */
    private boolean                 isLoadMore;
    /**
     * Stays null until the first template click, which makes onResume skip its update.
     */
    private TemplateListData.TemplateList mCurrentTemplateInfo;
    private ConstraintLayout        viewError;
    /**
     * lottieView and lottieView2 are two forms of the promotion entry: scrolling swaps to
     * lottieView2, and the handler swaps back three seconds after the last scroll.
     */
    private View                    lottieView;
    private View                    lottieView2;
    /**
     * Set by the close button and never reset here; it stops both the scroll swap and the handler
     * from showing the promotion views again.
     */
    private boolean                 ifClose =false;
    /**
     * Request code passed to the template preview activity so its result can be told apart from
     * other requests.
     */
    public static  final int        REQUEST_TEMPLATE_PREVIEW = 513;

    @Override
    protected int initRootView() {
        return R.layout.fragment_chosen;
    }

    @Override
    protected void initArguments(Bundle bundle) {
    }

    @Override
    protected void initView() {
        recycler_product_choose = mRootView.findViewById(R.id.recycler_product_choose);
        recycler_template_list  = mRootView.findViewById(R.id.recycler_template_list);
        lottieView = mRootView.findViewById(R.id.lt_view);
        lottieView2 = mRootView.findViewById(R.id.lt_view2);
        iv_bg = mRootView.findViewById(R.id.iv_bg);
        viewError = mRootView.findViewById(R.id.view_error);
        mRootView.findViewById(R.id.tv_refresh).setOnClickListener(this::onClick);
        mRootView.findViewById(R.id.iv_close).setOnClickListener(this::onClick);
        mRootView.findViewById(R.id.lt).setOnClickListener(this::onClick);
        mRootView.findViewById(R.id.lt1).setOnClickListener(this::onClick);
        mRootView.findViewById(R.id.iv_share).setOnClickListener(this::onClick);
        mRootView.findViewById(R.id.view_share).setOnClickListener(this::onClick);
        mRootView.findViewById(R.id.tv_cancel).setOnClickListener(this::onClick);
        mRootView.findViewById(R.id.tv_wechat).setOnClickListener(this::onClick);
        mRootView.findViewById(R.id.tv_pyq).setOnClickListener(this::onClick);
        mRootView.findViewById(R.id.tv_qq).setOnClickListener(this::onClick);
        mRootView.findViewById(R.id.tv_copy).setOnClickListener(this::onClick);
        btnCollect = mRootView.findViewById(R.id.btn_collect);
        btnCollect.setOnClickListener(this::onClick );

        // Sizes the spacer view to the status bar height so the content below it is pushed clear
        // of the status bar.
        View border = mRootView.findViewById(R.id.border);
        ViewGroup.LayoutParams params = border.getLayoutParams();
        params.height = ScreenUtil.getStatusBarHeight(mActivity);
        border.setLayoutParams(params);

        chooseGroupAdapter = new ChooseGroupAdapter(getActivity());
        recycler_product_choose.setAdapter(chooseGroupAdapter);
        recycler_product_choose.setClipChildren(false);
        recycler_product_choose.setLayoutManager(new LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false));
        // Picking a group drops the loaded templates, restarts paging at page 1 for the new group
        // id and loads its blurred background into iv_bg.
        chooseGroupAdapter.setListener((data, position, selectedPosition) -> {
            templateListAdapter.clearData();
            page = 1;
            getGroupList(data.id);
            mActivity.runOnUiThread(() -> Glide.with(App.getInstance()).load(OkHttpPool.urlChange(data.app_blur_bg)).centerCrop()
                    .into(iv_bg));
            // Brings a neighbour of the selected item into view: position 2 with selectedPosition
            // 4 scrolls to 5 if more than 5 items exist, and position 6 with selectedPosition 4
            // scrolls to 3. Equal positions scroll nowhere, and the bounds checks keep the target
            // inside 0..itemCount-1.
            if (position < selectedPosition) {
                int nextPosition = selectedPosition + 1;
                if (nextPosition < chooseGroupAdapter.getItemCount()) {
                    recycler_product_choose.scrollToPosition(nextPosition);
                }
                return;
            }
            if (position > selectedPosition) {
                int nextPosition = selectedPosition - 1;
                if ( nextPosition >= 0 ) {
                    recycler_product_choose.scrollToPosition( nextPosition );
                }
            }
        });

        templateListAdapter = new TemplateListAdapter(mActivity);
        // Two vertical columns; GAP_HANDLING_NONE leaves items where they were laid out instead of
        // moving them to fill gaps, and the scroll listener calls invalidateSpanAssignments on
        // every scroll.
        final StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2,
                RecyclerView.VERTICAL);
        staggeredGridLayoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
        staggeredGridLayoutManager.setAutoMeasureEnabled(true);
        recycler_template_list.setLayoutManager(staggeredGridLayoutManager);
        recycler_template_list.setAdapter(templateListAdapter);
        recycler_template_list.setHasFixedSize(true);
        recycler_template_list.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The last attached child's adapter position is compared with the final index;
                // with 21 items, for example, the end counts as reached when that position is 20.
                View lastView = recyclerView.getLayoutManager().getChildAt(recyclerView.getLayoutManager().getChildCount() - 1);
                int lastPosition = recyclerView.getLayoutManager().getPosition(lastView);
                staggeredGridLayoutManager.invalidateSpanAssignments();
                boolean endHasBeenReached = lastPosition == recyclerView.getLayoutManager().getItemCount() - 1;
                // Loads the next page only while scrolling down (dy > 0) with no load running; the
                // group id comes from the adapter's current selection.
                if (!isLoadMore
                        && endHasBeenReached
                        && dy > 0) {
                    getGroupList(chooseGroupAdapter.getSelectGroup().id);
                }

                // The rest of this method only animates the promotion entry, so it stops when the
                // activity info is not valid, on passes with no vertical movement (dy 0), or after
                // the user closed the entry.
                if(!App.getInstance().getActivityInfo().valid){
                    return;
                }
                if(dy == 0){
                    return;
                }
                if(ifClose){
                    return;
                }
                // Removing the pending message before posting a new one restarts the three-second
                // timer, so lottieView returns only 3000 ms after the last scroll with movement.
                handler.removeMessages(0);
                lottieView.setVisibility(View.GONE);
                lottieView2.setVisibility(View.VISIBLE);
                handler.sendEmptyMessageDelayed(0,3  * 1000);
            }
        });

        // Clicks that isClickAllowed rejects are ignored. The clicked item is kept so onResume can
        // copy the collect state back into it after the preview closes.
        templateListAdapter.setListener(templateInfo -> {
            if (!ButtonDelayUtil.isClickAllowed()) {
                return;
            }
            mCurrentTemplateInfo = templateInfo;
            // The adapter item is wrapped in a TemplateInfo and passed to the preview as JSON
            // together with REQUEST_TEMPLATE_PREVIEW.
            TemplateInfo currentTemplateInfo = new TemplateInfo(templateInfo);
            TemplatePreviewActivity.start(mActivity, currentTemplateInfo.toJson(),REQUEST_TEMPLATE_PREVIEW);
            // When the tip flag armed by setAdapterTips is on, it is cleared after 500 ms and
            // MainActivity.tips4 is called; only clicks made before the flag is cleared see it on.
            if(templateListAdapter.getFirstTips()){
                new Handler().postDelayed(() -> {
                    templateListAdapter.setFirstTips(false);
                    ((MainActivity)mActivity).tips4();
                },500);
            }


        });
        // Starts the first group request once the views and both adapters exist, since getGroup's
        // result handling uses both adapters and iv_bg.
        getGroup();
    }

    /**
     * Handles message 0 posted by the scroll listener: hides lottieView2 and restores lottieView,
     * unless the entry was closed in the meantime.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(@NonNull Message msg) {
            if(ifClose){
                return;
            }
            lottieView2.setVisibility(View.GONE);
            lottieView.setVisibility(View.VISIBLE);
        }
    };

    @Override
    protected void initListener() {

    }

    @Override
    protected void onLazyLoad() {

    }

    /**
     * Refreshes the promotion entry from App's activity info. When that info is not valid, both
     * views are hidden; the null check covers calls made before initView has bound the views.
     */
    public void initActivity(){
        try {
            if(!App.getInstance().getActivityInfo().valid) {
                if (lottieView2 != null) {
                    lottieView2.setVisibility(View.GONE);
                    lottieView.setVisibility(View.GONE);
                }
                return;
            }

            // When the info is valid, the same icon is loaded into both images lt and lt1, which
            // open the target URL in onClick. Any exception here is caught and only printed.
            lottieView.setVisibility(View.VISIBLE);
            ImageView imageView = mRootView.findViewById(R.id.lt);
            Glide.with(App.getInstance()).load(App.getInstance().getActivityInfo().icon).into(imageView);
            ImageView imageView1 = mRootView.findViewById(R.id.lt1);
            Glide.with(App.getInstance()).load(App.getInstance().getActivityInfo().icon).into(imageView1);

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Selects the first group whose numeric id, turned into a string, equals groupId; for example,
     * "12" matches id 12. No match, or no adapter yet because initView has not run, leaves the
     * selection unchanged.
     */
    public void scrollToGroupId(String groupId){
        if (chooseGroupAdapter != null) {
            List<ChooseGroupData.GroupData> dataList = chooseGroupAdapter.getDataList();
            for (int i = 0; i < dataList.size(); i++) {
                ChooseGroupData.GroupData groupData = dataList.get(i);
                if (groupId.equals(groupData.id + "")) {
                    chooseGroupAdapter.setSelectedPosition(i);
                    break;
                }
            }
        }
    }

    /**
     * Arms the one-time tip shown after the next template click in initView's listener.
     */
    public void setAdapterTips(){
        templateListAdapter.setFirstTips(true);
    }

    /**
     * Fetches the selected group's collection share data synchronously through
     * CollectionShareData.getCollectionData; every caller here runs it on the network executor. A
     * non-zero errno becomes an Exception carrying the server's errormsg, which the share handlers
     * in onClick show as a toast. flag 0 returns the link fields only.
     */
    public ShareUtils.ShareBean getCollectionInfo(int flag) throws Exception {
        CollectionShareData shareInfo
                = CollectionShareData.getCollectionData(chooseGroupAdapter.getSelectData().collection_id + "");
        if (shareInfo.errno != 0) {
            throw new Exception(shareInfo.errormsg);
        }
        if (flag == 0) {
            return new ShareUtils.ShareBean(shareInfo.data.url, shareInfo.data.title,
                    shareInfo.data.intro, null, null, null);
        }
        Bitmap bitmap = BitmapUtil.createAlbumCoverBitmap(shareInfo.data.image);
        // flag 1, used by the WeChat and timeline shares, puts the cover bitmap in the bean along
        // with the current time as a string.
        if (flag == 1) {
            return new ShareUtils.ShareBean(shareInfo.data.url, shareInfo.data.title,
                    shareInfo.data.intro, bitmap, null, System.currentTimeMillis() + "");
        }
        // Any other flag (2 from the QQ share) writes the bitmap to a timestamp-named JPEG in the
        // external cache dir, uploads it with the user's token and puts the returned URL in the
        // bean instead of the bitmap.
        String path = mActivity.getExternalCacheDir().getPath() + "/" + System.currentTimeMillis() + ".jpg";
        BitmapUtil.saveBitmap(bitmap, path);
        String url = AliYunUtil.getInstance().getUploadKeyAndUploadFile(path, App.getInstance().getToken());
        return new ShareUtils.ShareBean(shareInfo.data.url, shareInfo.data.title,
                shareInfo.data.intro, null, url, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, so the cached value under templateInfo is applied to
        // whichever template was clicked last; an empty value leaves that item as it is.
        String templateInfoStr = CacheHelper.getInstance().getAsString("templateInfo");
        if (mCurrentTemplateInfo != null && !TextUtils.isEmpty(templateInfoStr)) {
            TemplateInfo templateInfo = TemplateInfo.fromJson(templateInfoStr);
            mCurrentTemplateInfo.is_collect = templateInfo.isCollect;
        }
    }

    /**
     * Sends the selected group's collection_id to the unfollow_collections endpoint on the network
     * executor, with the progress bar shown until the request ends. On errno 0, btnCollect is
     * unselected on the UI thread, which makes the next collect click call followCollection. Any
     * other errno, or -1 when the field is missing, shows the server's errormsg. Exceptions are
     * only printed, and the finally block hides the progress bar on every path.
     */
    public void unFollowCollection() {
        ((MainActivity) mActivity).showProgressBar(true);
        AppExecutors.getInstance().networkIO().execute(() -> {
            //正常连接服务器操作
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("token", App.getInstance().getToken());
                jsonObject.put("collection_id", chooseGroupAdapter.getSelectData().collection_id);
                Map<String, String> header =
                        OkHttpPool.getHeader("/workbench/collection/unfollow_collections", jsonObject);
                String s = OkHttpPool.request(jsonObject.toString(), header);
                JSONObject obj = new JSONObject(s);
                int errno = obj.optInt("errno", -1);
                if (errno == 0) {
                    mActivity.runOnUiThread(() -> btnCollect.setSelected(false));
                    ToastUtil.showShortToastCenter("专题已取消收藏");
                } else {
                    ToastUtil.showShortToastCenter(obj.optString("errormsg"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                ((MainActivity) mActivity).showProgressBar(false);
            }
        });
    }

    /**
     * Mirrors unFollowCollection against follow_collections: success selects btnCollect, so the
     * next click unfollows.
     */
    public void followCollection() {
        ((MainActivity) mActivity).showProgressBar(true);
        AppExecutors.getInstance().networkIO().execute(() -> {
            //正常连接服务器操作
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("token", App.getInstance().getToken());
                jsonObject.put("collection_id", chooseGroupAdapter.getSelectData().collection_id);
                Map<String, String> header =
                        OkHttpPool.getHeader("/workbench/collection/follow_collections", jsonObject);
                String s = OkHttpPool.request(jsonObject.toString(), header);
                JSONObject obj = new JSONObject(s);
                int errno = obj.optInt("errno", -1);
                if (errno == 0) {
                    mActivity.runOnUiThread(() -> btnCollect.setSelected(true));
                    ToastUtil.showShortToastCenter("专题已收藏");
                } else {
                    ToastUtil.showShortToastCenter(obj.optString("errormsg"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                ((MainActivity) mActivity).showProgressBar(false);
            }
        });
    }

    /**
     * Loads the active template groups with the current token on the network executor. An empty
     * response does nothing: it shows no error view and no toast.
     */
    public void getGroup() {
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("token", App.getInstance().getToken());
                Map<String, String> header = OkHttpPool.getHeader("/editor/template-group/app_active_group", jsonObject);
                String s = OkHttpPool.request(jsonObject.toString(), header);
                if (!TextUtils.isEmpty(s)) {
                    JSONObject obj = new JSONObject(s);
                    int errno = obj.optInt("errno", -1);
                    if (errno != 0) {
                        // errno 40015 clears the stored token, user id, invitation code and invite
                        // time, sets share_status to "true", and calls getGroup again so the
                        // groups are requested after those stored login fields are cleared; the
                        // error view stays hidden. Other non-zero codes show the error UI. Both
                        // cases toast errormsg and skip parsing.
                        if (errno == 40015) {
                            CacheHelper.getInstance().put("token", "");
                            CacheHelper.getInstance().put("user_id", "");
                            CacheHelper.getInstance().put("invitation_code", "");
                            CacheHelper.getInstance().put("invite_time", "");
                            CacheHelper.getInstance().put("share_status", "true");
                            getGroup();
                            showErrorUi(false);
                        } else {
                            showErrorUi(true);
                        }
                        ToastUtil.showShortToastCenter(obj.optString("errormsg"));
                        return;
                    }
                    // Only a zero errno reaches this point; the full response is parsed with Gson
                    // and applied on the UI thread.
                    ChooseGroupData chooseGroupData = OkHttpPool.GSON_INSTANCE.fromJson(s, ChooseGroupData.class);
                    mActivity.runOnUiThread(() -> {
                        if (chooseGroupData.errno == 0) {
                            // The new groups replace the old ones, so loaded templates are dropped
                            // and paging restarts at 1 for the group the adapter reports as
                            // selected.
                            chooseGroupAdapter.setDataList(chooseGroupData.data);
                            templateListAdapter.clearData();
                            page = 1;
                            getGroupList(chooseGroupAdapter.getSelectGroup().id);
                            Glide.with(App.getInstance())
                                    .load(OkHttpPool.urlChange(chooseGroupAdapter.getSelectGroup().app_blur_bg))
                                    .centerCrop()
                                    .into(iv_bg);
                            showErrorUi(false);
                        } else {
                            if (chooseGroupData.errno == 40015) {
                                CacheHelper.getInstance().put("token", "");
                                CacheHelper.getInstance().put("user_id", "");
                                CacheHelper.getInstance().put("invitation_code", "");
                                CacheHelper.getInstance().put("invite_time", "");
                                CacheHelper.getInstance().put("share_status", "true");
                                getGroup();
                                showErrorUi(false);
                            } else {
                                showErrorUi(true);
                            }
                            ToastUtil.showShortToastCenter(chooseGroupData.errormsg);
                        }
                    });
                }
            } catch (Exception e) {
                // A failed request, bad JSON or any other exception shows the error UI and toasts
                // the exception message.
                showErrorUi(true);
                ToastUtil.showShortToastCenter(e.getMessage());
                e.printStackTrace();
            }
        });
    }

    /**
     * Requests the current page of templates for groupId. isLoadMore is set on the calling thread
     * before the task is queued, so a scroll event right after cannot start a second request; the
     * finally block clears it when the background request ends.
     */
    private void getGroupList(int groupId) {
        isLoadMore = true;
        AppExecutors.getInstance().networkIO().execute(() -> {
            //正常连接服务器操作
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("group_id", groupId);
                // page is read when the task runs, not when it was queued.
                jsonObject.put("page", page);
                jsonObject.put("token", App.getInstance().getToken());
                Map<String, String> header = OkHttpPool.getHeader("/editor/template-group/template_list", jsonObject);
                String s = OkHttpPool.request(jsonObject.toString(), header);
                if (!TextUtils.isEmpty(s)) {
                    TemplateListData templateListData = OkHttpPool.GSON_INSTANCE.fromJson(s, TemplateListData.class);
                    mActivity.runOnUiThread(() -> {
                        // Drops responses for a group that is no longer selected; for example,
                        // page 1 of group 3 arriving after the user switched to group 5 never
                        // mixes into group 5's list.
                        if (groupId != chooseGroupAdapter.getSelectGroup().id) {
                            return;
                        }
                        if (templateListData.errno == 0) {
                            if (templateListData.data != null
                                    && templateListData.data.list != null
                                    && templateListData.data.list.size() > 0) {
                                recycler_template_list.setVisibility(View.VISIBLE);
                                // A non-empty page is appended, and page is advanced only here, so
                                // an empty or failed response leaves the same page to be requested
                                // again.
                                templateListAdapter.addData(templateListData.data.list, page);
                                templateListAdapter.setFootText("加载更多");
                                page++;
                            } else {
                                // An empty page swaps the load-more footer for the end-of-list
                                // footer text.
                                templateListAdapter.setFootText("我是有底线的");
                                // 没数据的情况下就隐藏掉还碍事的RecyView
                                if (page == 1) {
                                    recycler_template_list.setVisibility(View.GONE);
                                }
                            }
                            if (templateListData.data != null) {
                                // The collect button's selected state follows is_collect from
                                // every successful page, and onClick reads it to choose follow or
                                // unfollow.
                                btnCollect.setSelected(templateListData.data.is_collect == 1);
                                // Treats pages as 10 templates each: current_page 3 with total 25
                                // gives 30 >= 25, so the end-of-list footer replaces load-more;
                                // current_page 2 gives 20 < 25 and keeps it.
                                if (templateListData.data.current_page * 10 >= templateListData.data.total) {
                                    templateListAdapter.setFootText("我是有底线的");
                                }
                            }
                            showErrorUi(false);
                        } else {
                            // Same 40015 handling as getGroup, which then reloads the groups and
                            // restarts paging.
                            if (templateListData.errno == 40015) {
                                CacheHelper.getInstance().put("token", "");
                                CacheHelper.getInstance().put("user_id", "");
                                CacheHelper.getInstance().put("invitation_code", "");
                                CacheHelper.getInstance().put("invite_time", "");
                                CacheHelper.getInstance().put("share_status", "true");
                                showErrorUi(false);
                                getGroup();
                            } else {
                                showErrorUi(true);
                            }
                            ToastUtil.showShortToastCenter(templateListData.errormsg);
                        }
                    });
                }
            } catch (Exception e) {
                // Exceptions, including Gson parse failures, show the error UI and toast the
                // message.
                showErrorUi(true);
                ToastUtil.showShortToastCenter(e.getMessage());
                e.printStackTrace();
            } finally {
                isLoadMore = false;
            }
        });
    }

    /**
     * Runs on the UI thread. With more than one adapter item, the full-screen error view stays
     * hidden and the bottom bar visible, and an error only raises a network-error toast. With one
     * item or none, visibility true shows the error view and hides the bottom bar, and false does
     * the reverse.
     */
    private void showErrorUi(boolean visibility) {
        mActivity.runOnUiThread(() -> {
            if (templateListAdapter.getItemCount() > 1) {
                if (visibility) {
                    ToastUtil.showShortToastCenter("网络异常,请稍后重试");
                }
                viewError.setVisibility(View.GONE);
                ((MainActivity) mActivity).showBottom(true);
            } else {
                viewError.setVisibility(visibility ? View.VISIBLE : View.GONE);
                ((MainActivity) mActivity).showBottom(!visibility);
            }
        });
    }

    /**
     * Single click handler for every view wired in initView, dispatched by view id.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_collect:
                // Without a token, collecting needs a login. When one-tap verification is
                // available, the progress bar is shown and VerifyUtils.loginAuth runs, with its
                // fourth argument falling back to MainLoginActivity under COLLECT_REQUEST_LOGIN
                // and its fifth hiding the progress bar. Otherwise the login screen opens
                // directly. Either way, the click ends without collecting.
                if (TextUtils.isEmpty(App.getInstance().getToken())) {
                    boolean preLogin = JVerificationInterface.checkVerifyEnable(mActivity);
                    Runnable cancelCallback = () -> MainLoginActivity.start(mActivity, false, false,
                            MainActivity.COLLECT_REQUEST_LOGIN);
                    if (preLogin) {
                        ((MainActivity) mActivity).showProgressBar(true);
                        VerifyUtils.loginAuth(
                                mActivity,
                                true,
                                false,
                                () -> cancelCallback.run(),
                                () -> ((MainActivity) mActivity).showProgressBar(false)
                        );
                    } else {
                        mActivity.runOnUiThread(cancelCallback);
                    }
                    break;
                }
                if (btnCollect.isSelected()) {
                    unFollowCollection();
                } else {
                    followCollection();
                }
                break;
            case R.id.iv_close:
                ifClose = true;
                lottieView.setVisibility(View.GONE);
            break;
            case R.id.lt:
            case R.id.lt1:
                // Both promotion images open the activity's target URL with REQUEST_WEB_VIEW.
                WebViewActivity.start(mActivity,App.getInstance().getActivityInfo().target_url, MainActivity.REQUEST_WEB_VIEW);
                break;
            case R.id.iv_share:
                // The share panel covers the bottom bar, so the bar is hidden while the panel is
                // open and restored by cancel, a tap on the panel itself, or a finished share.
                findViewById(R.id.view_share).setVisibility(View.VISIBLE);
                ((MainActivity) mActivity).showBottom(false);
                break;
            case R.id.tv_cancel:
            case R.id.view_share:
                findViewById(R.id.view_share).setVisibility(View.GONE);
                ((MainActivity) mActivity).showBottom(true);
                break;
            case R.id.tv_wechat:
                ((MainActivity) mActivity).showProgressBar(true);

                // Each share target fetches share data with getCollectionInfo on the network
                // executor. The panel closes only after a successful share; a failure leaves it
                // open and toasts the exception message. The progress bar is hidden in finally on
                // every path.
                AppExecutors.getInstance().networkIO().execute(
                        () -> {
                            //正常连接服务器操作
                            try {
                                ShareUtils.shareWechat(getCollectionInfo(1));
                                mActivity.runOnUiThread(() -> {
                                    findViewById(R.id.view_share).setVisibility(View.GONE);
                                    ((MainActivity) mActivity).showBottom(true);
                                });
                            } catch (Exception e) {
                                ToastUtil.showShortToastCenter(e.getMessage());
                                e.printStackTrace();
                            } finally {
                                ((MainActivity) mActivity).showProgressBar(false);
                            }
                        }
                );
                break;
            case R.id.tv_pyq:
                ((MainActivity) mActivity).showProgressBar(true);

                AppExecutors.getInstance().networkIO().execute(
                        () -> {
                            try {
                                ShareUtils.shareWechatTimeLine(getCollectionInfo(1));
                                mActivity.runOnUiThread(() -> {
                                    findViewById(R.id.view_share).setVisibility(View.GONE);
                                    ((MainActivity) mActivity).showBottom(true);
                                });
                            } catch (Exception e) {
                                ToastUtil.showShortToastCenter(e.getMessage());
                                e.printStackTrace();
                            } finally {
                                ((MainActivity) mActivity).showProgressBar(false);
                            }
                        });
                break;
            case R.id.tv_qq:
                ((MainActivity) mActivity).showProgressBar(true);
                AppExecutors.getInstance().networkIO().execute(
                        () -> {
                            //正常连接服务器操作
                            try {
                                // QQ gets flag 2, so the cover is uploaded first and shared by
                                // URL.
                                ShareUtils.shareQQ(getCollectionInfo(2), mActivity,
                                        new DefaultUiListener());
                                mActivity.runOnUiThread(() -> {
                                    findViewById(R.id.view_share).setVisibility(View.GONE);
                                    ((MainActivity) mActivity).showBottom(true);
                                });
                            } catch (Exception e) {
                                ToastUtil.showShortToastCenter(e.getMessage());
                                e.printStackTrace();
                            } finally {
                                ((MainActivity) mActivity).showProgressBar(false);
                            }
                        });
                break;
            case R.id.tv_refresh:
                // Retrying from the error view reloads the groups, which also restarts template
                // paging.
                getGroup();
                break;
            case R.id.tv_copy:
                ((MainActivity) mActivity).showProgressBar(true);
                AppExecutors.getInstance().networkIO().execute(
                        () -> {
                            //正常连接服务器操作
                            try {
                                // flag 0 skips the bitmap and upload, since only the link is
                                // copied.
                                ShareUtils.ShareBean shareInfo = getCollectionInfo(0);
                                ShareUtils.copyToClipboard(mActivity, shareInfo.url, "分享链接已复制，赶快粘贴分享给好友吧");
                                mActivity.runOnUiThread(() -> {
                                    findViewById(R.id.view_share).setVisibility(View.GONE);
                                    ((MainActivity) mActivity).showBottom(true);
                                });
                            } catch (Exception e) {
                                ToastUtil.showShortToastCenter(e.getMessage());
                                e.printStackTrace();
                            } finally {
                                ((MainActivity) mActivity).showProgressBar(false);
                            }
                        });
                break;
        }
    }
}
