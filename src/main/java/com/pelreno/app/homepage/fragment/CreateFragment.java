/*
 * Runs the template browsing screen. It loads the trade list, then the usage and style tags of the
 * chosen trade, and pages matching templates into a two-column staggered list. The current filter
 * lives in templateListJson, or in searchJson while a keyword search is active. Strip, grid,
 * sort-tab and chooser taps edit or replace that object, reset its page and call getTemplateList,
 * which fetches on a network thread and appends on the UI thread unless a newer request has
 * overtaken it. Deep links enter through processJson, which waits for the first tag load and then
 * selects trade, usage and style in that order.
 */
package com.pelreno.app.homepage.fragment;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import cn.jiguang.verifysdk.api.JVerificationInterface;

import com.bumptech.glide.Glide;
import com.pelreno.app.App;
import com.pelreno.app.Base.BaseFragment;
import com.pelreno.app.R;
import com.pelreno.app.homepage.DeepLinkActivity;
import com.pelreno.app.homepage.MainActivity;
import com.pelreno.app.homepage.PayActivity;
import com.pelreno.app.homepage.WebViewActivity;
import com.pelreno.app.homepage.adapter.ProductGridListAdapter;
import com.pelreno.app.homepage.adapter.ProductListAdapter;
import com.pelreno.app.homepage.adapter.StringListAdapter;
import com.pelreno.app.homepage.adapter.StyleGridListAdapter;
import com.pelreno.app.homepage.adapter.StyleListAdapter;
import com.pelreno.app.homepage.adapter.TemplateListAdapter;
import com.pelreno.app.homepage.adapter.TradeListAdapter;
import com.pelreno.app.homepage.data.ChooseItem;
import com.pelreno.app.homepage.data.CollectionShareData;
import com.pelreno.app.homepage.data.GroupTagsData;
import com.pelreno.app.homepage.data.TemplateListData;
import com.pelreno.app.homepage.data.TemplateListJson;
import com.pelreno.app.homepage.data.TradeListData;
import com.pelreno.app.login.MainLoginActivity;
import com.pelreno.app.standardtemplate.TemplatePreviewActivity;
import com.pelreno.app.standardtemplate.model.TemplateInfo;
import com.pelreno.app.utils.AppExecutors;
import com.pelreno.app.utils.ButtonDelayUtil;
import com.pelreno.app.utils.CacheHelper;
import com.pelreno.app.utils.OkHttpPool;
import com.pelreno.app.utils.ScreenUtil;
import com.pelreno.app.utils.ToastUtil;
import com.pelreno.app.utils.VerifyUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Several fields, among them groupTagsData and templateListJson, are written both from network
 * tasks and from UI callbacks. For example, getCategory and processJson reach the filter reset on
 * a network thread. Check any change to one path against every other path that reads the same
 * field.
 */
public class CreateFragment extends BaseFragment {
    /**
     * Request code passed to TemplatePreviewActivity.start when a template card is tapped.
     */
    public static final int REQUEST_TEMPLATE_PREVIEW = 0x200;
    private RecyclerView recycler_category;
    private TradeListAdapter adapter;
    private RecyclerView recycler_style;
    private RecyclerView recycler_product;
    private RecyclerView recycler_style_more;
    private RecyclerView recycler_product_more;
    private StyleListAdapter styleListAdapter;
    private ProductListAdapter productListAdapter;
    private StyleGridListAdapter styleListAdapterMore;
    private ProductGridListAdapter productListAdapterMore;
    /**
     * Chooser-panel copies of the product and style grids. Both stay null until showChooseView
     * first runs, which is why chooseProduct and the submit handler check them for null before
     * use.
     */
    private ProductGridListAdapter productListAdapterChoose;
    private StyleGridListAdapter styleListAdapterChoose;
    private TemplateListAdapter templateListAdapter;
    private View lottieView;
    private View lottieView2;
    private TextView tv_recommend;
    private TextView tv_hot;
    private TextView tv_new;
    private TextView tv_choose;
    private RecyclerView recycler_template_list;
    private ConstraintLayout view_empty;
    private ConstraintLayout viewError;
    private RecyclerView recycler_duration;
    private RecyclerView recycler_images;
    private RecyclerView recycler_ratio;
    private RecyclerView recycler_style_choose;
    private RecyclerView recycler_product_choose;
    /**
     * Duration, image-count and ratio pickers of the chooser panel. showChooseView creates them
     * once and keeps them, so their selections survive closing the panel. The tag-load callbacks
     * reset each one to position 0 only if it already exists.
     */
    private StringListAdapter durationAdapter;
    private StringListAdapter imageAdapter;
    private StringListAdapter ratioAdapter;
    private NestedScrollView scrollView;
    private ConstraintLayout choose_view;
    /**
     * The filter and page cursor of the normal (non-search) list. Several methods replace the
     * whole object, so listeners must read the field when they run rather than keep an earlier
     * reference. getTemplateList mutates whichever object it is given, setting its token and
     * advancing its page.
     */
    private TemplateListJson templateListJson = new TemplateListJson(0);
    /**
     * Tags of the trade loaded last; it stays null until the first group_tags request succeeds.
     * processJson uses that null to defer a deep link, and the chooser's clear action reads its
     * styles.
     */
    private GroupTagsData groupTagsData;
    /**
     * A link given before the first trade's tags were loaded (a cold start). It is applied once
     * they are shown.
     */
    private DeepLinkActivity.MessageInfo pendingLink;
    /**
     * Chooses which request object a bottom-of-list load pages: searchJson when true,
     * templateListJson otherwise.
     */
    private boolean ifSearch = false;
    /**
     * Keyword search request with its own page counter. clearData never touches it, so the search
     * action sets its page back to 1 itself.
     */
    private TemplateListJson searchJson = new TemplateListJson(1);
    /**
     * True from the moment getTemplateList is called until its network task finishes. The two
     * scroll listeners skip their load-more call while it is set. Filter changes call
     * getTemplateList without checking it.
     */
    private boolean isLoadMore;
    /**
     * Counts template list requests. Only the latest one's page is shown, so a request overtaken
     * by a newer one (a filter changed while it runs) adds nothing.
     */
    private final AtomicInteger listRequests = new AtomicInteger();
    private EditText et_search;
    /**
     * Set once by the close button and never cleared here. After that, neither the scroll
     * listeners nor the handler swap lt_view and lt_view2 again.
     */
    private boolean ifClose = false;
    private TextView tv_product;
    /**
     * The scroll listeners send message 0 with a three-second delay and remove any pending one
     * first. As a result this runs three seconds after the last scroll event.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Any message restores lt_view and hides lt_view2, unless the views were closed in the
            // meantime.
            if (!ifClose) {
                lottieView2.setVisibility(View.GONE);
                lottieView.setVisibility(View.VISIBLE);
            }
        }
    };
    private ImageView ivBackground;

    @Override
    protected void initArguments(Bundle bundle) {

    }

    @Override
    protected int initRootView() {
        return R.layout.fragment_create;
    }

    @Override
    protected void initView() {
        recycler_category = mRootView.findViewById(R.id.recycler_category);
        recycler_style = mRootView.findViewById(R.id.recycler_style);
        recycler_product = mRootView.findViewById(R.id.recycler_product);
        recycler_style_more = mRootView.findViewById(R.id.recycler_style_more);
        recycler_product_more = mRootView.findViewById(R.id.recycler_product_more);
        lottieView = mRootView.findViewById(R.id.lt_view);
        lottieView2 = mRootView.findViewById(R.id.lt_view2);
        tv_recommend = mRootView.findViewById(R.id.tv_recommend);
        tv_hot = mRootView.findViewById(R.id.tv_hot);
        tv_new = mRootView.findViewById(R.id.tv_new);
        tv_choose = mRootView.findViewById(R.id.tv_choose);
        recycler_template_list = mRootView.findViewById(R.id.recycler_template_list);
        view_empty = mRootView.findViewById(R.id.view_empty);
        recycler_duration = mRootView.findViewById(R.id.recycler_duration);
        recycler_images = mRootView.findViewById(R.id.recycler_images);
        recycler_ratio = mRootView.findViewById(R.id.recycler_ratio);
        recycler_style_choose = mRootView.findViewById(R.id.recycler_style_choose);
        recycler_product_choose = mRootView.findViewById(R.id.recycler_product_choose);
        choose_view = mRootView.findViewById(R.id.choose_view);
        et_search = mRootView.findViewById(R.id.et_search);
        tv_product = mRootView.findViewById(R.id.tv_product);
        viewError = mRootView.findViewById(R.id.view_error);
        ivBackground = mRootView.findViewById(R.id.iv_background);
        // Sizes the header background to cover the status bar plus 103dp. For example, a 24px
        // status bar at density 2 gives 24 + 206 = 230px.
        ViewGroup.LayoutParams mLayoutParams = ivBackground.getLayoutParams();
        mLayoutParams.height = ScreenUtil.getStatusBarHeight(mActivity) + ScreenUtil.INSTANCE.dp2px(103f);
        ivBackground.setLayoutParams(mLayoutParams);
        initRecycler();
    }

    /**
     * Switches to a trade. It resets the filter to one holding only this trade, starts the first
     * template page, and loads the trade's usage and style tags in a separate network task. Only
     * the trade id survives: usage, style, sort order and chooser values all start over.
     */
    private void initProductAndStyleRecycler(final String template_trade) {
        // The product label gets its first text only for trade id "1"; any other id gets the
        // second.
        mActivity.runOnUiThread(() -> {
            if ("1".equals(template_trade)) {
                tv_product.setText("商品");
            } else {
                tv_product.setText("用途");
            }
        });
        templateListJson = new TemplateListJson(0);
        templateListJson.template_trade = template_trade;
        clearData();
        // Page 1 is requested at once, in parallel with the tag request below, so the template
        // list does not wait for the tags.
        getTemplateList(templateListJson);
        AppExecutors.getInstance().networkIO().execute(() -> {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("trade_id", template_trade);
                        Map<String, String> headers = OkHttpPool.getHeader("/editor/template/group_tags", jsonObject);
                        String response = OkHttpPool.request(jsonObject.toString(), headers);
                        // An empty response ends the task without any UI change and without
                        // showing the error panel.
                        if (!TextUtils.isEmpty(response)) {
                            JSONObject jsonObjectResult = new JSONObject(response);
                            int errno = jsonObjectResult.optInt("errno", -1);
                            if (errno == 0) {
                                // Assigned on the network thread before the UI update is posted.
                                // processJson and the chooser see the new tags as soon as this
                                // assignment runs.
                                groupTagsData = OkHttpPool.GSON_INSTANCE.fromJson(response,
                                        GroupTagsData.class);
                                mActivity.runOnUiThread(() -> {

                                    // While initProductAndStyleRecyclerNotAsync is running, it
                                    // applies its own tags. This callback then skips the strip
                                    // update and leaves any pendingLink in place.
                                    if (ifAsync) {
                                        return;
                                    }
                                    // Scrolls both strips back to the start and gives all four tag
                                    // adapters the full usage and style lists.
                                    recycler_product.scrollToPosition(0);
                                    recycler_style.scrollToPosition(0);
                                    productListAdapter.setDataList(groupTagsData.data.industry, template_trade);
                                    productListAdapterMore.setDataList(groupTagsData.data.industry, template_trade);
                                    styleListAdapter.setDataList(groupTagsData.data.styles);
                                    styleListAdapterMore.setDataList(groupTagsData.data.styles);
                                    // Chooser pickers go back to their first item to match the
                                    // filter reset above. Pickers not yet created are skipped.
                                    if (imageAdapter != null) {
                                        imageAdapter.setSelectedPosition(0);
                                    }
                                    if (durationAdapter != null) {
                                        durationAdapter.setSelectedPosition(0);
                                    }
                                    if (ratioAdapter != null) {
                                        ratioAdapter.setSelectedPosition(0);
                                    }
                                    // A link that arrived before any tags existed is applied here,
                                    // now that groupTagsData is set. It is cleared after one use.
                                    if (pendingLink != null) {
                                        processJson(pendingLink);
                                        pendingLink = null;
                                    }
                                });
                                // showErrorUi posts its own UI work, so it can be called from this
                                // network thread.
                                showErrorUi(false);
                            } else {
                                // A server error makes the refresh button retry this same trade.
                                mRootView.findViewById(R.id.tv_refresh).setOnClickListener(v -> initProductAndStyleRecycler(template_trade));
                                showErrorUi(true);
                                ToastUtil.showShortToastCenter(jsonObjectResult.optString(
                                        "errormsg", "请求失败，请重试。"));
                            }
                        }
                    } catch (Exception e) {
                        // Any exception, including a JSON parse failure, shows the error panel and
                        // toasts the exception message. The refresh button is wired to retry this
                        // trade.
                        mRootView.findViewById(R.id.tv_refresh).setOnClickListener(v -> initProductAndStyleRecycler(template_trade));
                        showErrorUi(true);
                        ToastUtil.showShortToastCenter(e.getMessage());
                        e.printStackTrace();
                    }
                }
        );

    }

    /**
     * Blocking form of initProductAndStyleRecycler, used by processJson on a network thread. The
     * group_tags call runs on the calling thread, so groupTagsData already holds the new tags when
     * this returns after a success. It must never run on the UI thread.
     */
    private void initProductAndStyleRecyclerNotAsync(final String template_trade) {
        templateListJson = new TemplateListJson(0);
        templateListJson.template_trade = template_trade;
        clearData();
        getTemplateList(templateListJson);
        // Set only after the template fetch has started. From here on, any tag callback of the
        // async method posted meanwhile skips its strip update.
        ifAsync = true;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("trade_id", template_trade);
            Map<String, String> headers = OkHttpPool.getHeader("/editor/template/group_tags", jsonObject);
            String response = OkHttpPool.request(jsonObject.toString(), headers);
            if (!TextUtils.isEmpty(response)) {
                JSONObject jsonObjectResult = new JSONObject(response);
                int errno = jsonObjectResult.optInt("errno", -1);
                if (errno == 0) {
                    groupTagsData = OkHttpPool.GSON_INSTANCE.fromJson(response,
                            GroupTagsData.class);
                    // Unlike the async path, this update ignores ifAsync and does not touch
                    // pendingLink. processJson carries on with the link itself.
                    mActivity.runOnUiThread(() -> {

                        recycler_product.scrollToPosition(0);
                        recycler_style.scrollToPosition(0);
                        productListAdapter.setDataList(groupTagsData.data.industry, template_trade);
                        productListAdapterMore.setDataList(groupTagsData.data.industry, template_trade);
                        styleListAdapter.setDataList(groupTagsData.data.styles);
                        styleListAdapterMore.setDataList(groupTagsData.data.styles);
                        if (imageAdapter != null) {
                            imageAdapter.setSelectedPosition(0);
                        }
                        if (durationAdapter != null) {
                            durationAdapter.setSelectedPosition(0);
                        }
                        if (ratioAdapter != null) {
                            ratioAdapter.setSelectedPosition(0);
                        }
                    });
                    showErrorUi(false);
                } else {
                    // Both failure branches wire the refresh button to the async method, not this
                    // one.
                    mRootView.findViewById(R.id.tv_refresh).setOnClickListener(v -> initProductAndStyleRecycler(template_trade));
                    showErrorUi(true);
                    ToastUtil.showShortToastCenter(jsonObjectResult.optString(
                            "errormsg", "请求失败，请重试。"));
                }
            }
        } catch (Exception e) {
            mRootView.findViewById(R.id.tv_refresh).setOnClickListener(v -> initProductAndStyleRecycler(template_trade));
            showErrorUi(true);
            ToastUtil.showShortToastCenter(e.getMessage());
            e.printStackTrace();
        } finally {
            // Cleared on every exit, including failures, so later async tag loads apply their
            // results again.
            ifAsync = false;
        }
    }

    /**
     * True only during initProductAndStyleRecyclerNotAsync. It is read by the async tag callback
     * on the UI thread.
     */
    private boolean ifAsync = false;

    /**
     * Builds every list and its tap handling, offsets the overlay panels below the status bar,
     * wires the scroll-driven paging, and finally requests the trade list.
     */
    private void initRecycler() {
        adapter = new TradeListAdapter(mActivity);
        // Trades appear in a four-column grid. A tap switches the whole screen to that trade.
        recycler_category.setLayoutManager(new GridLayoutManager(mActivity, 4));
        recycler_category.setAdapter(adapter);
        adapter.setListener(data -> initProductAndStyleRecycler(data.id));

        productListAdapter = new ProductListAdapter(mActivity);
        recycler_product.setLayoutManager(new LinearLayoutManager(mActivity,
                LinearLayoutManager.HORIZONTAL, false));
        recycler_product.setAdapter(productListAdapter);
        // clearData resets the old filter's page, and then chooseProduct replaces the filter. The
        // grid copy then takes the strip's selected position so both show the same usage.
        productListAdapter.setListener(industry -> {
            clearData();
            CreateFragment.this.chooseProduct(industry);
            productListAdapterMore.setSelectedPosition(productListAdapter.getSelectedPosition());
            getTemplateList(templateListJson);
        });
        productListAdapterMore = new ProductGridListAdapter(mActivity);
        recycler_product_more.setLayoutManager(new GridLayoutManager(getContext(), 4));
        recycler_product_more.setAdapter(productListAdapterMore);
        // Same flow as the strip tap. In addition, it mirrors the selection back to the strip,
        // scrolls the strip to it, and closes the grid panel.
        productListAdapterMore.setListener(industry -> {
            clearData();
            CreateFragment.this.chooseProduct(industry);
            productListAdapter.setSelectedPosition(productListAdapterMore.getSelectedPosition());
            recycler_product.scrollToPosition(productListAdapterMore.getSelectedPosition());
            getTemplateList(templateListJson);
            mRootView.findViewById(R.id.view_product_more).setVisibility(View.GONE);
        });

        styleListAdapter = new StyleListAdapter(mActivity);
        recycler_style.setLayoutManager(new LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false));
        recycler_style.setAdapter(styleListAdapter);
        // Sets only template_style on the current filter. The trade, usage, sort order and chooser
        // values stay as they were, and the list restarts at page 1.
        styleListAdapter.setListener(style -> {
            styleListAdapterMore.setSelectedPosition(styleListAdapter.getSelectedPosition());
            templateListJson.template_style = style.id;
            clearData();
            getTemplateList(templateListJson);
        });
        styleListAdapterMore = new StyleGridListAdapter(mActivity);
        recycler_style_more.setLayoutManager(new GridLayoutManager(getContext(), 4));
        recycler_style_more.setAdapter(styleListAdapterMore);
        styleListAdapterMore.setListener(style -> {
            styleListAdapter.setSelectedPosition(styleListAdapterMore.getSelectedPosition());
            recycler_style.scrollToPosition(styleListAdapterMore.getSelectedPosition());
            mRootView.findViewById(R.id.view_style_more).setVisibility(View.GONE);
            templateListJson.template_style = style.id;
            clearData();
            getTemplateList(templateListJson);
        });
        templateListAdapter = new TemplateListAdapter(mActivity);
        // Two vertical columns. Gap handling is off and invalidateSpanAssignments is called on
        // each scroll, so items are not moved between columns after layout.
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
        layoutManager.setAutoMeasureEnabled(true);
        recycler_template_list.setLayoutManager(layoutManager);
        recycler_template_list.setAdapter(templateListAdapter);
        recycler_template_list.setHasFixedSize(true);
        // Starts disabled so the outer NestedScrollView does the scrolling. The outer scroll
        // listener and searchHide turn it on and off.
        recycler_template_list.setNestedScrollingEnabled(false);
        // No item animator, so appended pages appear without change animations.
        recycler_template_list.setItemAnimator(null);
        int height = ScreenUtil.getStatusBarHeight(mActivity);
        scrollView = mRootView.findViewById(R.id.scrollView);
        ConstraintLayout.LayoutParams mainLayoutParams = (ConstraintLayout.LayoutParams) scrollView.getLayoutParams();
        mainLayoutParams.topMargin = ScreenUtil.getStatusBarHeight(mActivity);
        scrollView.setLayoutParams(mainLayoutParams);

        // The usage grid, style grid and chooser panels sit below the status bar, just like the
        // scroll view.
        ConstraintLayout.LayoutParams productMoreLayoutParams = (ConstraintLayout.LayoutParams) mRootView.findViewById(R.id.view_product_more).getLayoutParams();
        productMoreLayoutParams.topMargin = height;
        mRootView.findViewById(R.id.view_product_more).setLayoutParams(productMoreLayoutParams);

        ConstraintLayout.LayoutParams styleMoreLayoutParams = (ConstraintLayout.LayoutParams) mRootView.findViewById(R.id.view_style_more).getLayoutParams();
        styleMoreLayoutParams.topMargin = height;
        mRootView.findViewById(R.id.view_style_more).setLayoutParams(styleMoreLayoutParams);

        ConstraintLayout.LayoutParams chooseLy = (ConstraintLayout.LayoutParams) mRootView.findViewById(R.id.choose_view).getLayoutParams();
        chooseLy.topMargin = height;
        mRootView.findViewById(R.id.choose_view).setLayoutParams(chooseLy);

        scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
                    // At the bottom, scrollY equals the child's height minus the scroll view's
                    // height. For example, a 3000px child in an 1800px view is at the bottom when
                    // scrollY is 1200.
                    if (scrollY == (
                            ((v) //运行时取子控件细节
                                    .getChildAt(0).getMeasuredHeight())
                                    - (v).getMeasuredHeight())) {
                        // Once the header has scrolled away, the list takes over scrolling. It
                        // also asks for the next page of whichever request object is active.
                        recycler_template_list.setNestedScrollingEnabled(true);
                        if (!isLoadMore) {
                            if (ifSearch) {
                                getTemplateList(searchJson);
                            } else {
                                getTemplateList(templateListJson);
                            }
                        }

                    } else if (scrollY == 0) {
                        // Back at the top, the list hands scrolling back to the outer view.
                        recycler_template_list.setNestedScrollingEnabled(false);
                    } else {//滚动则执行此处
                        // Any other scroll position hides lt_view and shows lt_view2. The
                        // three-second restore timer restarts, but only while the activity info is
                        // valid and the views have not been closed.
                        if (App.getInstance().getActivityInfo().valid) {
                            if (!ifClose) {
                                handler.removeMessages(0);
                                lottieView.setVisibility(View.GONE);
                                lottieView2.setVisibility(View.VISIBLE);
                                handler.sendEmptyMessageDelayed(0, 3000);
                            }
                        }
                    }

                }
        );
        recycler_template_list.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Position of the last laid-out child. When it is the adapter's last item and the
                // list moved down (dy > 0), the next page is requested. A fetch already in flight
                // blocks this.
                View view = recyclerView.getLayoutManager().getChildAt(recyclerView.getLayoutManager().getChildCount() - 1);
                int pos = recyclerView.getLayoutManager().getPosition(view);
                layoutManager.invalidateSpanAssignments();
                if (!isLoadMore && pos == (recyclerView.getLayoutManager().getItemCount() - 1) && dy > 0) {

                    //到底执行
                    if (ifSearch) {
                        getTemplateList(searchJson);
                    } else {
                        getTemplateList(templateListJson);
                    }
                }
                // Same view swap and timer restart as the outer scroll listener, on any vertical
                // movement.
                if (App.getInstance().getActivityInfo().valid) {
                    if (dy != 0) {
                        if (!ifClose) {
                            handler.removeMessages(0);
                            lottieView.setVisibility(View.GONE);
                            lottieView2.setVisibility(View.VISIBLE);
                            handler.sendEmptyMessageDelayed(0, 3000);
                        }
                    }
                }
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        templateListAdapter.setListener(templateInfo -> {
            // Opens a preview only when isClickAllowed returns true; any other tap is ignored.
            if (!ButtonDelayUtil.isClickAllowed()) {
                return;
            }
            // Kept so that onResume can copy the collect flag set in the preview back into this
            // item.
            mCurrentTemplateInfo = templateInfo;
            TemplatePreviewActivity.start(mActivity, new TemplateInfo(templateInfo).toJson(), REQUEST_TEMPLATE_PREVIEW);
        });
        getCategory();
    }

    /**
     * Shows or hides the two views from the app's activity info. When it is valid, lt_view is
     * shown and the icon is loaded into the lt and lt1 images. Exceptions are printed and
     * otherwise ignored.
     */
    public void initActivity() {
        try {
            if (!App.getInstance().getActivityInfo().valid) {
                lottieView2.setVisibility(View.GONE);
                lottieView.setVisibility(View.GONE);
            } else {
                lottieView.setVisibility(View.VISIBLE);
                ImageView imgLT = mRootView.findViewById(R.id.lt);
                Glide.with(App.getInstance()).load(App.getInstance().getActivityInfo().icon).into(imgLT);
                ImageView imgLT1 = mRootView.findViewById(R.id.lt1);
                Glide.with(App.getInstance()).load(App.getInstance().getActivityInfo().icon).into(imgLT1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the trade list on a network thread, fills the trade grid, and loads the first trade's
     * tags. Both failure paths wire the refresh button to retry this call.
     */
    private void getCategory() {
        AppExecutors.getInstance().networkIO().execute(() -> {
                    try {
                        JSONObject header = new JSONObject();
                        Map<String, String> headers = OkHttpPool.getHeader("/editor/template/app_trade_list", header);
                        JSONObject jsonObject = new JSONObject();
                        String response = OkHttpPool.request(jsonObject.toString(), headers);
                        if (!TextUtils.isEmpty(response)) {
                            JSONObject jsonObjectResult = new JSONObject(response);
                            int errno = jsonObjectResult.optInt("errno", -1);
                            if (errno == 0) {
                                TradeListData tradeListData = OkHttpPool.GSON_INSTANCE.fromJson(response,
                                        TradeListData.class);
                                mActivity.runOnUiThread(() -> {
                                            // The trade grid is filled on the UI thread. The tag
                                            // load below starts from this network thread without
                                            // waiting for it.
                                            adapter.setDataList(tradeListData.data.list);
                                        }
                                );
                                // The first trade is loaded by default. An empty list throws here,
                                // and the catch below reports it as an error.
                                initProductAndStyleRecycler(tradeListData.data.list.get(0).id);
                                showErrorUi(false);
                            } else {
                                mRootView.findViewById(R.id.tv_refresh).setOnClickListener(v -> getCategory());
                                showErrorUi(true);
                                ToastUtil.showShortToastCenter(jsonObjectResult.optString(
                                        "errormsg", "请求失败，请重试。"));
                            }
                        }
                    } catch (Exception e) {
                        mRootView.findViewById(R.id.tv_refresh).setOnClickListener(v -> getCategory());
                        showErrorUi(true);
                        ToastUtil.showShortToastCenter(e.getMessage());
                        e.printStackTrace();
                    }
                }
        );
    }

    /**
     * Resets only templateListJson's page, never searchJson's, and empties the shown list. Callers
     * then request page 1 again.
     */
    private void clearData() {
        templateListJson.page = 1;
        templateListAdapter.clearData();
    }

    /**
     * Runs on the UI thread and needs the host activity to be a MainActivity. When the list
     * already holds more than one item, the error panel stays hidden, an error only toasts, and
     * the bottom bar stays visible. Otherwise the error panel and the bottom bar are shown
     * oppositely. For example, with one item and visibility true, the panel appears and the bottom
     * bar hides.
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
                ((MainActivity) mActivity).showBottom(visibility ? false : true);
            }
        });
    }

    @Override
    protected void onLazyLoad() {

    }

    /**
     * Applies a deep link in order: trade, then usage, then style. Each step runs only if the
     * earlier one matched and its id is not empty, so any unknown id stops the chain at that
     * level. A link given before the first trade's tags have loaded waits for them. The lookups run
     * on a network thread and wait for the synchronous tag load; page resets and fetches after the
     * trade's are posted to the UI thread.
     */
    public void processJson(DeepLinkActivity.MessageInfo messageInfo) {
        // A link without a trade id does nothing.
        if (TextUtils.isEmpty(messageInfo.industry_id)) {
            return;
        }
        // Before any tags have loaded, the link is stored for the tag callback of
        // initProductAndStyleRecycler, replacing any earlier pending link.
        if (groupTagsData == null) {
            pendingLink = messageInfo;
            return;
        }
        AppExecutors.getInstance().networkIO().execute(() -> {
            TradeListData.ListData listData = null;
            // Matched against the trade grid's current data, read from this network thread. The
            // grid selection is posted to the UI thread.
            List<TradeListData.ListData> dataList = adapter.getDataList();
            // Looks up the trade in the category adapter's current data.
            for (int i = 0; i < dataList.size(); i++) {
                if (messageInfo.industry_id.equals(dataList.get(i).id)) {
                    listData = dataList.get(i);
                    int finalI = i;
                    mActivity.runOnUiThread(() -> {
                        adapter.setSelectedPosition(finalI);
                    });
                    break;
                }
            }
            if (listData == null) {
                return;
            }
            TradeListData.ListData finalData = listData;
            mActivity.runOnUiThread(() -> {
                // Here the label follows the trade's name, whereas initProductAndStyleRecycler
                // chooses it by the trade id "1".
                if ("电商".equals(finalData.app_trade_name)) {
                    tv_product.setText("商品");
                } else {
                    tv_product.setText("用途");
                }
            });
            // Blocks until the trade's tags are loaded, so the lookups below use that trade's
            // groupTagsData whenever the load succeeds.
            initProductAndStyleRecyclerNotAsync(listData.id);
            if (TextUtils.isEmpty(messageInfo.usage_id)) {
                return;
            }
            List<GroupTagsData.Industry> industryList = groupTagsData.data.industry;
            GroupTagsData.Industry industry = null;
            for (int i = 0; i < industryList.size(); i++) {
                if (messageInfo.usage_id.equals(industryList.get(i).id)) {
                    industry = industryList.get(i);
                    int finalI = i;
                    mActivity.runOnUiThread(() -> {
                        // Strip positions are one past the list index. For example, a usage at
                        // index 2 of the industry list selects position 3.
                        productListAdapter.setSelectedPosition(finalI + 1);
                        recycler_product.scrollToPosition(finalI + 1);
                    });
                    break;
                }
            }
            if (industry == null) {
                return;
            }
            // The page reset and fetch run on the UI thread after chooseProduct has replaced
            // templateListJson, as a tap on the usage strip does.
            GroupTagsData.Industry finalIndustry = industry;
            mActivity.runOnUiThread(() -> {
                clearData();
                chooseProduct(finalIndustry);
                // The grid copy mirrors the strip selection, as a strip tap does.
                productListAdapterMore.setSelectedPosition(productListAdapter.getSelectedPosition());
                getTemplateList(templateListJson);
            });
            if (TextUtils.isEmpty(messageInfo.style_id)) {
                return;
            }
            // The style list is the industry_styles entry whose id equals the link's usage id. If
            // none matches, the empty list ends the chain.
            List<GroupTagsData.Style> styles = new ArrayList<>();
            for (GroupTagsData.Industry_styles industry_style : groupTagsData.data.industry_styles) {
                if (messageInfo.usage_id.equals(industry_style.id)) {
                    styles = industry_style.style;
                    break;
                }
            }
            if (styles == null || styles.size() == 0) {
                return;
            }
            GroupTagsData.Style style = null;
            for (int i = 0; i < styles.size(); i++) {
                if (messageInfo.style_id.equals(styles.get(i).id)) {
                    style = styles.get(i);
                    int finalI = i;
                    mActivity.runOnUiThread(() -> {
                        // Positions are again one past the list index.
                        styleListAdapter.setSelectedPosition(finalI + 1);
                        recycler_style.scrollToPosition(finalI + 1);
                    });
                    break;
                }
            }
            if (style == null) {
                return;
            }
            // The style is set after the usage step's posted fetch. Both posts run in order on the
            // UI thread, so this request is the latest, and by listRequests it alone is shown.
            mActivity.runOnUiThread(() -> {
                styleListAdapterMore.setSelectedPosition(styleListAdapter.getSelectedPosition());
                templateListJson.template_style = messageInfo.style_id;
                clearData();
                getTemplateList(templateListJson);
            });
        });
    }

    /**
     * Replaces the filter with one for this usage. It keeps the image count, ratio and duration
     * but none of the others, so any style or sort order chosen before a usage pick is lost. It
     * then narrows the style lists to the usage.
     */
    private void chooseProduct(GroupTagsData.Industry industry) {
        TemplateListJson templateListJson1 = new TemplateListJson(0);
        templateListJson1.template_trade = industry.trade_id + "";
        templateListJson1.template_industry = industry.id;
        templateListJson1.replaceable_image_num = templateListJson.replaceable_image_num;
        templateListJson1.width_height_ratio = templateListJson.width_height_ratio;
        templateListJson1.duration_sec = templateListJson.duration_sec;
        templateListJson = templateListJson1;

        // The usage labelled "全部" brings back every style of the trade.
        if ("全部".equals(industry.template_industry)) {
            styleListAdapter.setDataList(groupTagsData.data.styles);
            styleListAdapterMore.setDataList(groupTagsData.data.styles);
            if (styleListAdapterChoose != null) {
                styleListAdapterChoose.setDataList(groupTagsData.data.styles);
            }
        } else {
            boolean matchSuccess = false;
            List<GroupTagsData.Industry_styles> industryStyles = groupTagsData.data.industry_styles;
            for (int i = 0; i < industryStyles.size(); i++) {
                // The first industry_styles entry with the same template_industry name supplies
                // the styles. If no entry matches, all style lists are emptied.
                if (!industry.template_industry.equals(industryStyles.get(i).template_industry)) {
                    continue;
                }
                matchSuccess = true;
                styleListAdapter.setDataList(industryStyles.get(i).style);
                styleListAdapterMore.setDataList(industryStyles.get(i).style);
                if (styleListAdapterChoose != null) {
                    styleListAdapterChoose.setDataList(industryStyles.get(i).style);
                }
                break;
            }
            if (!matchSuccess) {
                styleListAdapter.setDataList(new ArrayList<>());
                styleListAdapterMore.setDataList(new ArrayList<>());
                if (styleListAdapterChoose != null) {
                    styleListAdapterChoose.setDataList(new ArrayList<>());
                }
            }
        }
    }

    /**
     * Opens the chooser panel and hides the bottom bar. The picks only change the filter object;
     * nothing is fetched until the submit button is tapped.
     */
    public void showChooseView() {
        ((MainActivity) mActivity).showBottom(false);
        choose_view.setVisibility(View.VISIBLE);
        // Built lazily, once. Later openings reuse this adapter with its selection.
        if (durationAdapter == null) {
            durationAdapter = new StringListAdapter(mActivity);
            List<ChooseItem> datas = new ArrayList<>();
            datas.add(new ChooseItem("全部", null));
            // Each value is a "min,max" string sent as duration_sec. The "全部" item sends null,
            // which clears the filter.
            datas.add(new ChooseItem("0~15s", "0,15"));
            datas.add(new ChooseItem("16~30s", "16,30"));
            datas.add(new ChooseItem("31~60s", "31,60"));
            datas.add(new ChooseItem("1分钟以上", "61,9999"));
            durationAdapter.setDataList(datas);
            recycler_duration.setAdapter(durationAdapter);

            recycler_duration.setLayoutManager(new LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false));
            // Writes into whichever object templateListJson is at tap time, including the one a
            // chooser usage pick has just created.
            durationAdapter.setListener(item -> {
                templateListJson.duration_sec = item.value;
            });
        }
        if (imageAdapter == null) {
            imageAdapter = new StringListAdapter(mActivity);
            List<ChooseItem> datas = new ArrayList<>();
            datas.add(new ChooseItem("全部", null));
            datas.add(new ChooseItem("1~5", "1,5"));
            datas.add(new ChooseItem("6~10", "6,10"));
            datas.add(new ChooseItem("10以上", "11, 9999"));
            imageAdapter.setDataList(datas);
            recycler_images.setAdapter(imageAdapter);
            recycler_images.setLayoutManager(new LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false));
            imageAdapter.setListener(item -> {
                templateListJson.replaceable_image_num = item.value;
            });
        }
        if (ratioAdapter == null) {
            ratioAdapter = new StringListAdapter(mActivity);
            List<ChooseItem> rateDataList = new ArrayList<>();
            rateDataList.add(new ChooseItem("全部", null));
            // The value string, not the label, is sent as width_height_ratio.
            rateDataList.add(new ChooseItem("1:1", "4"));
            rateDataList.add(new ChooseItem("3:4", "2"));
            rateDataList.add(new ChooseItem("16:9", "3"));
            rateDataList.add(new ChooseItem("9:16", "1"));
            ratioAdapter.setDataList(rateDataList);
            recycler_ratio.setAdapter(ratioAdapter);
            recycler_ratio.setLayoutManager(new LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false));
            ratioAdapter.setListener(item -> {
                templateListJson.width_height_ratio = item.value;
            });
        }
        // Unlike the pickers above, the style and usage grids are rebuilt on every opening from
        // the strips' current state, through copyAdapter.
        styleListAdapterChoose = new StyleGridListAdapter(mActivity);
        styleListAdapterChoose.copyAdapter(styleListAdapter);
        recycler_style_choose.setLayoutManager(new GridLayoutManager(getContext(), 4));
        recycler_style_choose.setAdapter(styleListAdapterChoose);
        styleListAdapterChoose.setListener(item -> {
            templateListJson.template_style = item.id;
        });
        productListAdapterChoose = new ProductGridListAdapter(mActivity);
        productListAdapterChoose.copyAdapter(productListAdapter);
        recycler_product_choose.setLayoutManager(new GridLayoutManager(getContext(), 4));
        recycler_product_choose.setAdapter(productListAdapterChoose);
        // A usage pick calls chooseProduct, which replaces the filter and narrows this panel's
        // style grid. Pick the usage before the style, or the style choice is dropped.
        productListAdapterChoose.setListener(this::chooseProduct);
    }

    /**
     * 获取模板列表
     */
    private void getTemplateList(TemplateListJson json) {
        // Set before the task is queued, so a scroll event in the meantime cannot start a second
        // load.
        isLoadMore = true;
        int request = listRequests.incrementAndGet();
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                // The token is read when the request runs. After the re-login branch below, the
                // retry therefore sends whatever token the cache then holds.
                json.token = App.getInstance().getToken();
                Map<String, String> headers = OkHttpPool.getHeader("/editor/template/list", new JSONObject(json.toJson()));
                String response = OkHttpPool.request(json.toJson(), headers);

                if (!TextUtils.isEmpty(response)) {
                    TemplateListData templateListData = OkHttpPool.GSON_INSTANCE.fromJson(response, TemplateListData.class);
                    if (templateListData.errno == 0) {

                        mActivity.runOnUiThread(() -> {
                            // A response overtaken by a newer request is dropped before it can
                            // append or advance the page.
                            if (request != listRequests.get()) {
                                return;
                            }
                            if (templateListData.data != null && templateListData.data.list != null && templateListData.data.list.size() > 0) {
                                recycler_template_list.setVisibility(View.VISIBLE);
                                view_empty.setVisibility(View.GONE);
                                // Appends using the page just fetched. Only a non-empty page
                                // advances json.page, so an empty result stops further paging at
                                // the same page.
                                templateListAdapter.addData(templateListData.data.list, json.page);
                                templateListAdapter.setFootText("加载更多");
                                json.page++;
                            } else {
                                templateListAdapter.setFootText("我是有底线的");
                                // An empty first page swaps the list for the empty view. An empty
                                // later page only changes the footer.
                                if (json.page == 1) {
                                    recycler_template_list.setVisibility(View.GONE);
                                    view_empty.setVisibility(View.VISIBLE);
                                }
                            }
                            // The server is taken to send 10 items per page. For example,
                            // current_page 3 with total 25 gives 30 >= 25, so the footer shows the
                            // end text even though the page held items.
                            if (templateListData.data != null && templateListData.data.current_page * 10 >= templateListData.data.total) {
                                templateListAdapter.setFootText("我是有底线的");
                            }
                            showErrorUi(false);
                        });

                    } else {
                        // For errno 40015, the cached login fields are cleared and the same
                        // request object is sent again. The errormsg is still toasted below.
                        if (templateListData.errno == 40015) {
                            CacheHelper.getInstance().put("token", "");
                            CacheHelper.getInstance().put("user_id", "");
                            CacheHelper.getInstance().put("invitation_code", "");
                            CacheHelper.getInstance().put("invite_time", "");
                            CacheHelper.getInstance().put("share_status", "true");
                            getTemplateList(json);
                            showErrorUi(false);
                        } else {
                            // Any other error shows the error panel, and the refresh button
                            // retries with the same request object at its unchanged page.
                            mRootView.findViewById(R.id.tv_refresh).setOnClickListener(v -> getTemplateList(json));
                            showErrorUi(true);
                        }
                        ToastUtil.showShortToastCenter(templateListData.errormsg);
                    }
                }
            } catch (Exception e) {
                ToastUtil.showShortToastCenter(e.getMessage());
                mRootView.findViewById(R.id.tv_refresh).setOnClickListener(v -> getTemplateList(json));
                showErrorUi(true);
                e.printStackTrace();
            } finally {
                // Cleared on the UI thread, after the posted page update.
                mActivity.runOnUiThread(() -> isLoadMore = false);
            }
        });
    }

    /**
     * Single click handler wired in initListener, dispatching on view id.
     */
    public void OnClick(View v) {
        switch (v.getId()) {
            case R.id.tv_recommend: {
                // The chosen sort tab is disabled, so tapping it again fires nothing. Each tab
                // sets its order value on the current filter and reloads from page 1.
                tv_recommend.setEnabled(false);
                tv_new.setEnabled(true);
                tv_hot.setEnabled(true);
                tv_recommend.setTextColor(getResources().getColor(R.color.text_light_black));
                tv_recommend.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                tv_new.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                tv_hot.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                tv_new.setTextColor(getResources().getColor(R.color.text_color));
                tv_hot.setTextColor(getResources().getColor(R.color.text_color));
                templateListJson.order = 3;
                clearData();
                getTemplateList(templateListJson);
            }
            break;
            case R.id.tv_new: {
                tv_recommend.setEnabled(true);
                tv_new.setEnabled(false);
                tv_hot.setEnabled(true);
                tv_recommend.setTextColor(getResources().getColor(R.color.text_color));
                tv_new.setTextColor(getResources().getColor(R.color.text_light_black));
                tv_hot.setTextColor(getResources().getColor(R.color.text_color));
                tv_new.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                tv_hot.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                tv_recommend.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                templateListJson.order = 0;
                clearData();
                getTemplateList(templateListJson);
            }
            break;
            case R.id.tv_hot: {
                tv_recommend.setEnabled(true);
                tv_new.setEnabled(true);
                tv_hot.setEnabled(false);
                tv_recommend.setTextColor(getResources().getColor(R.color.text_color));
                tv_new.setTextColor(getResources().getColor(R.color.text_color));
                tv_hot.setTextColor(getResources().getColor(R.color.text_light_black));
                tv_hot.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                tv_new.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                tv_recommend.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                templateListJson.order = 1;
                clearData();
                getTemplateList(templateListJson);
            }
            break;
            // tv_choose opens the chooser. The iv_*_more buttons and their panels open and close
            // the usage and style grids.
            case R.id.tv_choose:
                showChooseView();
                break;
            case R.id.iv_product_more:
                mRootView.findViewById(R.id.view_product_more).setVisibility(View.VISIBLE);
                break;
            case R.id.view_product_more:
                mRootView.findViewById(R.id.view_product_more).setVisibility(View.GONE);
                break;
            case R.id.iv_style_more:
                mRootView.findViewById(R.id.view_style_more).setVisibility(View.VISIBLE);
                break;
            case R.id.view_style_more:
                mRootView.findViewById(R.id.view_style_more).setVisibility(View.GONE);
                break;
            // Clears every filter and the search text, and shows the top bar again.
            case R.id.tv_reset_choose:
                resetChoose();
                searchHide(false);
                break;
            // Closing the chooser keeps the picks already written into the filter but fetches
            // nothing.
            case R.id.iv_close:
            case R.id.choose_view:
                ((MainActivity) mActivity).showBottom(true);
                choose_view.setVisibility(View.GONE);
                break;
            // Resets every chooser selection and replaces the filter with one holding only the
            // trade. It restores the full style list, but the list is not refetched until the
            // panel is submitted.
            case R.id.tv_clear:
                productListAdapterChoose.setSelectedPosition(0);
                styleListAdapterChoose.setSelectedPosition(0);
                ratioAdapter.setSelectedPosition(0);
                imageAdapter.setSelectedPosition(0);
                durationAdapter.setSelectedPosition(0);
                recycler_product_choose.scrollToPosition(0);
                recycler_style_choose.scrollToPosition(0);
                recycler_ratio.scrollToPosition(0);
                recycler_images.scrollToPosition(0);
                recycler_duration.scrollToPosition(0);

                TemplateListJson templateListJson1 = new TemplateListJson(0);
                templateListJson1.template_trade = templateListJson.template_trade;
                templateListJson = templateListJson1;

                styleListAdapter.setDataList(groupTagsData.data.styles);
                styleListAdapterMore.setDataList(groupTagsData.data.styles);
                if (styleListAdapterChoose != null) {
                    styleListAdapterChoose.setDataList(groupTagsData.data.styles);
                }
                break;

            // Copies the chooser's style and usage positions onto the strips and grids, scrolls
            // the strips to them, and reloads page 1 with the filter the chooser built.
            case R.id.tv_submit:
                ((MainActivity) mActivity).showBottom(true);
                choose_view.setVisibility(View.GONE);
                if (styleListAdapterChoose != null) {
                    styleListAdapter.setSelectedPosition(styleListAdapterChoose.getSelectedPosition());
                    styleListAdapterMore.setSelectedPosition(styleListAdapterChoose.getSelectedPosition());
                }
                if (productListAdapterChoose != null) {
                    productListAdapter.setSelectedPosition(productListAdapterChoose.getSelectedPosition());
                    productListAdapterMore.setSelectedPosition(productListAdapterChoose.getSelectedPosition());
                }
                if (styleListAdapter != null) {
                    recycler_style.scrollToPosition(styleListAdapter.getSelectedPosition());
                }
                if (productListAdapter != null) {
                    recycler_product.scrollToPosition(productListAdapter.getSelectedPosition());
                }
                clearData();
                getTemplateList(templateListJson);
                break;
            // Leaves search mode and reloads the normal filter from page 1.
            case R.id.tv_clear_search: {
                et_search.setText("");
                searchJson.keywords = "";
                ifSearch = false;
                clearData();
                getTemplateList(templateListJson);
                searchHide(false);
            }
            break;
            // Hides lt_view for good. See ifClose.
            case R.id.iv_lottie_close: {
                ifClose = true;
                lottieView.setVisibility(View.GONE);
            }
            break;
            // Fetches the activity URL on a network thread while the progress bar shows. Every
            // outcome hides the progress bar, and on errno 0 it opens the URL in WebViewActivity.
            case R.id.lt:
            case R.id.lt1: {
                ((MainActivity) mActivity).showProgressBar(true);
                AppExecutors.getInstance().networkIO().execute(() -> {
                    try {
                        CollectionShareData collectionShareData = CollectionShareData.getActivityURL();
                        int errno = collectionShareData.errno;
                        if (errno == 0) {
                            mActivity.runOnUiThread(() -> {
                                WebViewActivity.start(mActivity, collectionShareData.data.url, 0x103);
                                ((MainActivity) mActivity).showProgressBar(false);
                            });
                        } else {
                            mActivity.runOnUiThread(() -> ((MainActivity) mActivity).showProgressBar(false));
                            ToastUtil.showShortToastCenter(collectionShareData.errormsg);
                        }
                    } catch (Exception e) {
                        mActivity.runOnUiThread(() -> ((MainActivity) mActivity).showProgressBar(false));
                        ToastUtil.showShortToastCenter(e.getMessage());
                        e.printStackTrace();
                    }
                });
            }
            break;
            // Without a token, login runs instead of payment: one-tap verification when the device
            // supports it, otherwise the login screen. The break skips PayActivity.
            case R.id.iv_vip: {
                // 判断登录
                if (TextUtils.isEmpty(App.getInstance().getToken())) {
                    boolean isEnable = JVerificationInterface.checkVerifyEnable(mActivity);
                    Runnable toLogin = () ->
                            MainLoginActivity.start(mActivity, false, false, 260);
                    if (isEnable) {
                        ((MainActivity) mActivity).showProgressBar(true);
                        VerifyUtils.loginAuth(mActivity, true, false, toLogin,
                                () -> ((MainActivity) mActivity).showProgressBar(false));
                    }
                    else {
                        mActivity.runOnUiThread(toLogin);
                    }

                    break;
                }
                PayActivity.start(mActivity, -1, 0);
            }
            break;
            default:
                break;
        }
    }

    /**
     * Returns the usage and style strips to position 0. It reloads the selected trade, which
     * itself resets the filter and fetches page 1, and empties the search box.
     */
    private void resetChoose() {
        productListAdapter.setSelectedPosition(0);
        productListAdapterMore.setSelectedPosition(0);
        styleListAdapterMore.setSelectedPosition(0);
        styleListAdapter.setSelectedPosition(0);
        recycler_product.scrollToPosition(0);
        recycler_style.scrollToPosition(0);
        clearData();
        if (adapter != null && adapter.getItemCount() >= 0) {
            // The trade is reloaded through the async path, so pickers, strips and any pending
            // link follow the tag callback.
            initProductAndStyleRecycler(adapter.getSelectData().id);

        }
        // Empties the box text only; searchJson.keywords and ifSearch stay as they were.
        et_search.setText("");
    }

    /**
     * Wires every button to OnClick, plus the search box's action key and text watcher.
     */
    @Override
    protected void initListener() {
        tv_recommend.setOnClickListener(this::OnClick);
        tv_new.setOnClickListener(this::OnClick);
        tv_hot.setOnClickListener(this::OnClick);
        tv_choose.setOnClickListener(this::OnClick);
        mRootView.findViewById(R.id.iv_product_more).setOnClickListener(this::OnClick);
        mRootView.findViewById(R.id.iv_style_more).setOnClickListener(this::OnClick);
        mRootView.findViewById(R.id.view_product_more).setOnClickListener(this::OnClick);
        mRootView.findViewById(R.id.view_style_more).setOnClickListener(this::OnClick);
        mRootView.findViewById(R.id.tv_reset_choose).setOnClickListener(this::OnClick);
        choose_view.setOnClickListener(this::OnClick);
        mRootView.findViewById(R.id.iv_close).setOnClickListener(this::OnClick);
        mRootView.findViewById(R.id.tv_clear).setOnClickListener(this::OnClick);
        mRootView.findViewById(R.id.tv_submit).setOnClickListener(this::OnClick);
        mRootView.findViewById(R.id.tv_clear_search).setOnClickListener(this::OnClick);
        mRootView.findViewById(R.id.iv_lottie_close).setOnClickListener(this::OnClick);
        mRootView.findViewById(R.id.lt1).setOnClickListener(this::OnClick);
        mRootView.findViewById(R.id.lt).setOnClickListener(this::OnClick);
        mRootView.findViewById(R.id.iv_vip).setOnClickListener(this::OnClick);

        et_search.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH) {
                InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(et_search.getWindowToken(), 0);
                // The page reset happens before deciding between a search and the normal list. An
                // empty query falls back to the normal filter.
                clearData();
                if (TextUtils.isEmpty(et_search.getText().toString())) {
                    searchJson.keywords = "";
                    ifSearch = false;
                    getTemplateList(templateListJson);
                    searchHide(false);
                } else {
                    searchJson.keywords = et_search.getText().toString();
                    // A new query always starts at page 1 of searchJson and hides the top bar to
                    // give the list more room.
                    searchJson.page = 1;
                    ifSearch = true;
                    getTemplateList(searchJson);
                    searchHide(true);
                }
            }
            // Returning false leaves the action key's default handling in place.
            return false;
        });
        // The clear button shows only while the search box holds text.
        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (et_search.getText().length() > 0) {
                    mRootView.findViewById(R.id.tv_clear_search).setVisibility(View.VISIBLE);
                } else {
                    mRootView.findViewById(R.id.tv_clear_search).setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Shows or hides the top area and resizes the list to fill the screen. It returns early when
     * the root view or the top view is not present.
     */
    public void searchHide(boolean hide) {
        if (mRootView == null) {
            return;
        }
        if (mRootView.findViewById(R.id.top) == null) {
            return;
        }
        mRootView.findViewById(R.id.top).setVisibility(hide ? View.GONE : View.VISIBLE);
        ConstraintLayout.LayoutParams layoutParams1 = (ConstraintLayout.LayoutParams) recycler_template_list.getLayoutParams();
        // Usable height is the screen minus the status bar, minus the navigation bar when there is
        // one.
        int height = ScreenUtil.INSTANCE.getScreenHeight(mActivity) - ScreenUtil.getStatusBarHeight(mActivity);
        if (ScreenUtil.INSTANCE.hasNavigationBar(mActivity)) {
            height -= ScreenUtil.getNavigationBarHeight(mActivity);
        }
        if (hide) {
            // With the top hidden, 88dp + 28dp is taken off. For example, 1940px usable at density
            // 3 gives 1940 − 264 − 84 = 1592px. With the top shown, 62dp + 40dp is taken off,
            // giving 1634px.
            layoutParams1.height = height - ScreenUtil.INSTANCE.dp2px(88) - ScreenUtil.INSTANCE.dp2px(28f);
            layoutParams1.topMargin = ScreenUtil.INSTANCE.dp2px(16f);
            // A hidden top means the list scrolls by itself; a shown top returns scrolling to the
            // outer view.
            recycler_template_list.setNestedScrollingEnabled(true);
            ivBackground.setVisibility(View.GONE);
            et_search.setBackgroundResource(R.drawable.bg_corner_white_transparent_4);
        } else {
            layoutParams1.height = height - ScreenUtil.INSTANCE.dp2px(62f) - ScreenUtil.INSTANCE.dp2px(40f);
            layoutParams1.topMargin = ScreenUtil.INSTANCE.dp2px(16f);
            recycler_template_list.setNestedScrollingEnabled(false);
            ivBackground.setVisibility(View.VISIBLE);
            et_search.setBackgroundResource(R.drawable.bg_corner_white_4);
        }
        recycler_template_list.setLayoutParams(layoutParams1);
    }

    /**
     * The template card last opened in preview; it is null until a card is tapped.
     */
    private TemplateListData.TemplateList mCurrentTemplateInfo;

    @Override
    public void onResume() {
        super.onResume();
        String templateInfoStr = CacheHelper.getInstance().getAsString("templateInfo");
        if (mCurrentTemplateInfo != null && !TextUtils.isEmpty(templateInfoStr)) {
            TemplateInfo info = TemplateInfo.fromJson(templateInfoStr);
            mCurrentTemplateInfo.is_collect = info.isCollect;
        }
    }
}
