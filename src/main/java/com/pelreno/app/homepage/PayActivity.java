/*
 * Drives the membership purchase screen. On creation it styles the status bar, binds the views and
 * click handlers, and then loads the price list, user info and purchase log on a network thread
 * before it fills the UI on the main thread. The list indexes and payNum tie together three steps:
 * the tab buttons and the personal/enterprise toggle pick an index into vip_list, select(int)
 * redraws the benefit rows, price and pay button for that plan and stores the index, and the pay
 * button sends that plan's id to aliPay(). After an Alipay result that this code treats as
 * success, it sets the result and finishes. A customer-service overlay can save the QR code image
 * to the gallery after asking for storage permission.
 */
package com.pelreno.app.homepage;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.alipay.sdk.app.PayTask;
import com.bumptech.glide.Glide;
import com.pelreno.app.App;
import com.pelreno.app.Base.BaseActivity;
import com.pelreno.app.R;
import com.pelreno.app.homepage.data.PayLog;
import com.pelreno.app.homepage.data.UserInfoData;
import com.pelreno.app.homepage.data.UserRights;
import com.pelreno.app.homepage.data.VipInfo;
import com.pelreno.app.utils.AppExecutors;
import com.pelreno.app.utils.OkHttpPool;
import com.pelreno.app.utils.PermissionUtil;
import com.pelreno.app.utils.ScreenUtil;
import com.pelreno.app.utils.ToastUtil;
import com.pelreno.app.widget.LineBar;
import com.pelreno.app.widget.LineContent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Only getVipInfo() sets vipInfo. Until the background request has filled it, the toggle and pay
 * handlers return early on a null check, but the tab buttons call select(), which catches the
 * failure.
 */
public class PayActivity extends BaseActivity {
    private WebView webView;
    private ImageView ivEnterprise, ivPersonal;
    private View btnMonth, btnSeason, btnYear;
    private TextView tvTab1Name, tvTab1Money, tvTab1Amount, tv_pay;
    private TextView title2, tv_pay_amount, tv_calculate_price;
    private TextView tvTab2Name, tvTab2Money, tvTab2Amount;
    private TextView tvTab3Name, tvTab3Money, tvTab3Amount;
    private TextView tv_red;
    private boolean ifEnterprise; // 当前是否选中企业会员
    private CheckBox checkBox;
    private boolean ifAvailable; // 当前是否可以支付，判断是否套餐等级低于现在的会员等级
    private VipInfo vipInfo;
    private boolean isIfAccount; // 当前时间是否是活动时间
    /**
     * Index into vipInfo.data.vip_list of the plan shown now. Entries 0 to 2 are the personal
     * month, season and year plans and 3 to 5 the enterprise ones. Pay and agree use it to pick
     * the plan id.
     */
    private int payNum;

    /**
     * Filled once in getVipInfo() and reused by select(), which only rewrites the texts of the
     * rows that already exist.
     */
    private List<LineBar> lineBars = new ArrayList<>();
    private List<LineContent> lineContents = new ArrayList<>();
    /**
     * Joined with HOST and a plan-based number in select(), for example select(2) loads HOST +
     * PATH + 4.
     */
    private final String PATH = "/userMobel?id=";
    private final String HOST = "https://www.app.example";

    private ImageView iv_avatar, iv_crown;
    private TextView tv_user_name, tv_user_alias;

    /**
     * The order matters. full() reads the border view, so the layout must be set first, and the
     * listeners need the fields that initView() assigns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);

        full();
        initView();
        initListener();
        getVipInfo();
    }

    /**
     * Starts the screen for a result. Pass type 1 to open on enterprise plans, which works only
     * when the user's vip_grade is 1. getVipInfo() reads this extra.
     */
    public static void start(Activity activity, int code, int type) {
        Intent intent = new Intent(activity, PayActivity.class);
        intent.putExtra("type", type);
        activity.startActivityForResult(intent, code);
    }

    /**
     * Routes every clickable view to onClick(View), which switches on the view id.
     */
    private void initListener() {
        tv_pay.setOnClickListener(this::onClick);
        findViewById(R.id.iv_back).setOnClickListener(this::onClick);
        ivEnterprise.setOnClickListener(this::onClick);
        ivPersonal.setOnClickListener(this::onClick);
        btnMonth.setOnClickListener(this::onClick);
        btnSeason.setOnClickListener(this::onClick);
        btnYear.setOnClickListener(this::onClick);
        findViewById(R.id.view_agreement).setOnClickListener(this::onClick);
        findViewById(R.id.tv_disagree).setOnClickListener(this::onClick);
        findViewById(R.id.tv_agree).setOnClickListener(this::onClick);
        findViewById(R.id.tv_agreement).setOnClickListener(this::onClick);
        findViewById(R.id.tv_agreement_1).setOnClickListener(this::onClick);
        findViewById(R.id.tv_vip_agreement).setOnClickListener(this::onClick);
        findViewById(R.id.tv_vip_agreement_1).setOnClickListener(this::onClick);
        findViewById(R.id.view_chat).setOnClickListener(this::onClick);
        findViewById(R.id.iv_close).setOnClickListener(this::onClick);
        findViewById(R.id.tv_save).setOnClickListener(this::onClick);
    }

    /**
     * Binds the views and sets up the WebView, the QR code image and the scroll effect. Personal
     * and year start selected, which matches the index 2 that getVipInfo() selects later.
     */
    private void initView() {
        tv_pay = findViewById(R.id.tv_pay);
        title2 = findViewById(R.id.title2);
        iv_avatar = findViewById(R.id.iv_avatar);
        iv_crown = findViewById(R.id.iv_crown);
        tv_user_name = findViewById(R.id.tv_user_name);
        tv_user_alias = findViewById(R.id.tv_user_alias);
        ivEnterprise = findViewById(R.id.iv_enterprise);
        ivPersonal = findViewById(R.id.iv_personal);
        // Because these are selected before any data arrives, the first selectTab(2) call returns
        // early and the year tab keeps the text colors set in the layout.
        ivPersonal.setSelected(true);
        btnMonth = findViewById(R.id.btn_month);
        btnSeason = findViewById(R.id.btn_season);
        btnYear = findViewById(R.id.btn_year);
        btnYear.setSelected(true);
        tvTab1Name = findViewById(R.id.tv_tab1_name);
        tvTab1Money = findViewById(R.id.tv_tab1_money);
        tvTab1Amount = findViewById(R.id.tv_tab1_amount);
        tvTab2Name = findViewById(R.id.tv_tab2_name);
        tvTab2Money = findViewById(R.id.tv_tab2_money);
        tvTab2Amount = findViewById(R.id.tv_tab2_amount);
        tvTab3Name = findViewById(R.id.tv_tab3_name);
        tvTab3Money = findViewById(R.id.tv_tab3_money);
        tvTab3Amount = findViewById(R.id.tv_tab3_amount);
        checkBox = findViewById(R.id.checkbox);
        tv_pay_amount = findViewById(R.id.tv_pay_amount);
        tv_calculate_price = findViewById(R.id.tv_calculate_price);
        webView = findViewById(R.id.web_view);

        // JavaScript must be on so that evaluateJavascript in onPageFinished can read the page's
        // content height.
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setAppCacheEnabled(true);
        settings.setDomStorageEnabled(true);
        // The id 4 here is what select(2) also loads, since it adds 2 to the plan index.
        webView.loadUrl("https://www.app.example/userMobel?id=4" );
        // Setting the client right after loadUrl still catches this load, because page callbacks
        // arrive later on the main thread.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // 按网页内容的实际高度调整 WebView 高度
                view.evaluateJavascript("document.getElementById('mobelUserModel').offsetHeight", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        // evaluateJavascript returns the text "null" when the element is missing,
                        // so the height is left as it is in that case.
                        if(null!=value && !TextUtils.equals(value, "null")){
                            try{
                                int height = Integer.parseInt(value);
                                ViewGroup.LayoutParams layoutParams=webView.getLayoutParams();
                                // offsetHeight is in CSS pixels and getScale() turns it into view
                                // pixels. For example, 500 at scale 2.0 gives a height of 1000.
                                layoutParams.height= (int) (height*view.getScale());
                                webView.setLayoutParams(layoutParams);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        });

        tv_red = findViewById(R.id.tv_red);

        ImageView iv_2Dcode = findViewById(R.id.iv_2Dcode);
        Glide.with(App.getInstance()).load(App.getInstance().getQrcode_url()).centerCrop()
                .into(iv_2Dcode);

        ScrollView scrollview = findViewById(R.id.scroll_view);
        // Hides the background image once the page has scrolled 93dp or more and shows it again
        // when scrolled back above that point.
        scrollview.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                if (scrollY >= ScreenUtil.INSTANCE.dp2px(93)) {
                    findViewById(R.id.iv_backgroundk).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.iv_backgroundk).setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Draws the layout under a transparent status bar with dark icons. The border view is then
     * sized to the status bar height so that the content starts below the bar.
     */
    private void full() {
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(attrs);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        View view = findViewById(R.id.border);
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = ScreenUtil.getStatusBarHeight(this);
        view.setLayoutParams(layoutParams);
    }

    /**
     * Decides whether the cashback tags apply. It returns true while the current time is at or
     * before the end moment, parsed in the device's default time zone.
     */
    private boolean timeJudge() throws Exception {
        String beginTime = "2022-10-17 00:00:00";
        String endTime = "2022-11-17 23:59:59";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.parse(beginTime);
        Date end = sdf.parse(endTime);
        long now = System.currentTimeMillis();
        return now <= end.getTime();
    }



    /**
     * Runs three requests on the network executor: prices, user info and, only while timeJudge()
     * is true, the purchase log. Views are touched only inside runOnUiThread. Any exception,
     * including a failed user-info check, is caught and shown as a toast with its message, and
     * then the plan UI stays empty.
     */
    private void getVipInfo() {
        LinearLayout ll_container = findViewById(R.id.ll_container);
        LinearLayout ll_container_2 = findViewById(R.id.ll_container_2);

        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("token", App.getInstance().getToken());
                String json = OkHttpPool.request(jsonObject.toString(), OkHttpPool.getHeader("/user/vip/app-vip-price", jsonObject));

                // The same JSON body with only the token is reused for the price and user-info
                // requests.
                String json2 = OkHttpPool.request(jsonObject.toString(), OkHttpPool.getHeader("/user/info/app_index", jsonObject));

                UserRights userRights = UserRights.getRights();
                UserInfoData userInfoData = OkHttpPool.GSON_INSTANCE.fromJson(json2, UserInfoData.class);

                // 是否显示返现标签，判断时间和是否消费过
                if (isIfAccount = timeJudge()) {
                    // page_size is added only after the first two requests have gone out, so only
                    // the log request carries it. isIfAccount keeps the timeJudge() result.
                    jsonObject.put("page_size", 10000);
                    String json3 = OkHttpPool.request(jsonObject.toString(), OkHttpPool.getHeader("/user/info/app_vip_log", jsonObject));
                    PayLog payLog = OkHttpPool.GSON_INSTANCE.fromJson(json3, PayLog.class);

                    // When errno is not 0, none of the tags is shown. Buyers who have paid before
                    // get all three tags, and others get only the first, relabeled.
                    if (payLog.errno == 0) {
                        boolean ifPay = payLog.getIfPay();
                        runOnUiThread(() -> {
                            if (ifPay) {
                                findViewById(R.id.tv_top1).setVisibility(View.VISIBLE);
                                findViewById(R.id.tv_top2).setVisibility(View.VISIBLE);
                                findViewById(R.id.tv_top3).setVisibility(View.VISIBLE);
                            } else {
                                TextView tv_top1 = findViewById(R.id.tv_top1);
                                tv_top1.setVisibility(View.VISIBLE);
                                tv_top1.setText("限时返现");
                            }
                        });
                    }
                } else {
                    runOnUiThread(() -> {
                        TextView tv_top3 = findViewById(R.id.tv_top3);
                        tv_top3.setVisibility(View.VISIBLE);
                        tv_top3.setBackgroundResource(R.drawable.bg_corner_top_red);
                        tv_top3.setText("超值推荐");
                    });
                }

                // This check runs after the tag steps, so the tags can already be shown when it
                // throws and the rest of the screen stays unfilled.
                if (userInfoData == null || userInfoData.data == null || userInfoData.data.info == null
                        || userRights == null || userRights.data == null || userRights.data.user_membership == null)
                    throw new IllegalStateException("用户信息获取失败");

                // An empty price response or a null parse stops here without a message and leaves
                // vipInfo null, so later handlers do nothing.
                if (TextUtils.isEmpty(json)) return;
                vipInfo = VipInfo.fromJson(json);
                if (vipInfo == null) return;
                // 超过 6 项时去掉第一项
                if (vipInfo.data.vip_list.size() > 6)
                    vipInfo.data.vip_list.remove(0);
                // Only one entry is removed, so a list of 8 items still has 7 after this.
                if (vipInfo.data.auth_text.size() > 6)
                    vipInfo.data.auth_text.remove(0);

                // From here on vip_list must hold at least 6 plans, because the toggle reads
                // indexes 3 to 5. At least 3 are read right away.
                runOnUiThread(() -> {
                    Glide.with(App.getInstance()).load(OkHttpPool.urlChange(userInfoData.data.info.avatar)).circleCrop().error(R.drawable.default_avator).into(iv_avatar);
                    if (userInfoData.data.info.plan == 2) {
                        iv_crown.setVisibility(View.VISIBLE);
                        iv_crown.setImageResource(R.drawable.jdhyhg);
                    }
                    else if (userInfoData.data.info.plan == 3) {
                        iv_crown.setVisibility(View.VISIBLE);
                        iv_crown.setImageResource(R.drawable.ndhyhg);
                    }
                    else
                        iv_crown.setVisibility(View.GONE);
                    tv_user_name.setText(userInfoData.data.info.username);
                    tv_user_alias.setText(userRights.data.user_membership.name);
                    // The number of benefit bars comes from plan 0's benefit list. The number of
                    // detail rows comes from the first auth_text entry.
                    for (VipInfo.Content content : vipInfo.data.vip_list.get(0).text.benefit_text.content) {
                        LineBar lineBar = new LineBar(this);
                        ll_container.addView(lineBar);
                        lineBars.add(lineBar);
                    }

                    for (VipInfo.Content content : vipInfo.data.auth_text.get(0).content) {
                        LineContent lineContent = new LineContent(this);
                        ll_container_2.addView(lineContent);
                        lineContents.add(lineContent);
                    }
                    // Shows personal yearly (index 2) by default. The type check below may then
                    // switch to enterprise through a simulated click.
                    selectTab(2);
                    select(2);
                    tvTab1Name.setText(vipInfo.data.vip_list.get(0).name);
                    tvTab2Name.setText(vipInfo.data.vip_list.get(1).name);
                    tvTab3Name.setText(vipInfo.data.vip_list.get(2).name);
                    tvTab1Amount.setText(vipInfo.data.vip_list.get(0).text.month_price);
                    tvTab2Amount.setText(vipInfo.data.vip_list.get(1).text.month_price);
                    tvTab3Amount.setText(vipInfo.data.vip_list.get(2).text.month_price);

                    // If the type extra is missing it defaults to 0, so the screen stays on
                    // personal plans.
                    int type = getIntent().getIntExtra("type", 0);
                    if (type == 1) { // type 为 1 且 vip_grade 为 1 时切到企业会员
                        if (userRights.data.user_membership.vip_grade == 1)
                            ivEnterprise.performClick();
                    }
                });
            } catch (Exception e) {
                // The message of the user-info failure is the one set above. Other errors show
                // their own message.
                ToastUtil.showShortToastCenter(e.getMessage());
                e.printStackTrace();
            }
        });
    }

    /* 发起支付宝支付 */
    private void aliPay(int id){
        // ifAvailable is set by the most recent select(), so a plan whose available flag is not 1
        // never reaches the order request.
        if (!ifAvailable) {
            ToastUtil.showShortToastCenter("该套餐级别低于您当前的会员级别，暂不支持降级");
            return;
        }
        // When Alipay is missing, the customer-service overlay is shown so that the user can save
        // the QR code.
        if(!checkAliPayInstalled(this)){
            ToastUtil.showShortToastCenter("未安装支付宝");
            findViewById(R.id.view_chat).setVisibility(View.VISIBLE);
            return;
        }

        // The order and the Alipay call both run on the network executor, because payV2 waits
        // until the payment flow ends.
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("token", App.getInstance().getToken());
                jsonObject.put("id", id);
                // The order body is the token, the chosen plan's id, and a type field fixed at 3.
                jsonObject.put("type", 3);

                String orderInfo = OkHttpPool.request(jsonObject.toString(), OkHttpPool.getHeader("/user/order/create-order", jsonObject));
                if(!TextUtils.isEmpty(orderInfo)){
                    // An empty order response ends the flow without a message.
                    PayTask alipay = new PayTask(this);
                    Map<String,String> result = alipay.payV2(orderInfo,true);
                    PayResult payResult = new PayResult(result);
                    String resultStatus = payResult.resultStatus;
                    // Only status 9000 counts as success. A null status, from a null result map,
                    // falls into the failure toast.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        ToastUtil.showShortToastCenter("充值成功");
                        // -1 equals Activity.RESULT_OK for the caller that used start().
                        setResult(-1);
                        finish();
                    } else {
                        ToastUtil.showShortToastCenter("充值未成功");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 支付宝支付结果
     */
    public static class PayResult {
        /**
         * These fields stay null when the map is null or lacks the key.
         */
        public String resultStatus;
        public String result;
        public String memo;

        /**
         * Copies the three known keys from the Alipay result map and ignores every other key.
         */
        public PayResult(Map<String, String> rawResult) {
            if (rawResult == null) {
                return;
            }
            for (String key : rawResult.keySet()) {
                if (TextUtils.equals(key, "resultStatus")) {
                    resultStatus = rawResult.get(key);
                } else if (TextUtils.equals(key, "result")) {
                    result = rawResult.get(key);
                } else if (TextUtils.equals(key, "memo")) {
                    memo = rawResult.get(key);
                }
            }
        }
    }

    /**
     * True when some installed app can handle the alipays scheme URI, since resolveActivity
     * returns null when nothing matches.
     */
    public static boolean checkAliPayInstalled(Context context) {
        Uri uri = Uri.parse("alipays://platformapi/startApp");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    /**
     * Shows plan i and records it as payNum. Any failure, such as null vipInfo or an index past
     * the list, is caught and only printed, which leaves the earlier display as it was.
     */
    private void select(int i) {
        try {
            payNum = i;
            VipInfo.VipList vipList = vipInfo.data.vip_list.get(i);

            // Each plan index maps to a page id i + 2, so the personal plans 0 to 2 load ids 2 to
            // 4 and the enterprise plans 3 to 5 load ids 5 to 7.
            webView.loadUrl(HOST + PATH + (i+2));
            // The bars were created from plan 0's benefit list. When a plan has fewer benefit
            // entries, the extra bars keep their previous texts.
            for (int k=0; k< lineBars.size() && k < vipList.text.benefit_text.content.size(); k++) {
                lineBars.get(k).setIcon(vipList.text.benefit_text.content.get(k).icon);
                lineBars.get(k).setText(vipList.text.benefit_text.content.get(k).title);
                lineBars.get(k).setGoldenText(vipList.text.benefit_text.content.get(k).content);
            }

            // The money text is shown as it comes from the server, with no formatting.
            tv_pay_amount.setText(vipList.money);

            // All spaces are removed from the remark before it is shown. An empty or null remark
            // hides the line.
            if (!TextUtils.isEmpty(vipList.remark_text)) {
                tv_calculate_price.setVisibility(View.VISIBLE);
                tv_calculate_price.setText(vipList.remark_text.replace(" ", ""));
            } else {
                tv_calculate_price.setVisibility(View.GONE);
            }

            tv_red.setText(vipList.text.red_text);

            // Only an available value of 1 enables payment. The button colors reflect this, and
            // aliPay() checks the same flag.
            ifAvailable = vipList.available == 1;
            if (ifAvailable) {
                tv_pay.setBackgroundColor(getResources().getColor(R.color.color_accent));
                tv_pay.setTextColor(getResources().getColor(R.color.white));
            } else {
                tv_pay.setBackgroundColor(getResources().getColor(R.color.light_white));
                tv_pay.setTextColor(getResources().getColor(R.color.text_gray));
            }

            // The detail table is the first auth_text entry whose species equals the plan's. With
            // no match, the title and rows keep their previous texts.
            VipInfo.AuthText authText = null;
            for (VipInfo.AuthText auth : vipInfo.data.auth_text) {
                if (auth.species == vipList.species) {
                    authText = auth;
                    break;
                }
            }
            if (authText == null) return;
            title2.setText(authText.title);
            // Rows beyond either list's length keep their previous icon and texts.
            for (int k=0; k< lineContents.size() && k < authText.content.size(); k++) {
                if (authText.content.get(k).is_has)
                    lineContents.get(k).setIcon(R.drawable.icon_gou);
                else
                    lineContents.get(k).setIcon(R.drawable.icon_cha);
                lineContents.get(k).setText(authText.content.get(k).title);
                lineContents.get(k).setDetailText(authText.content.get(k).content);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles every click registered in initListener().
     */
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_close:
            case R.id.view_chat:
                findViewById(R.id.view_chat).setVisibility(View.GONE);
                break;
            case R.id.tv_save:
                findViewById(R.id.view_chat).setVisibility(View.GONE);
                copyImage();
                break;
            case R.id.iv_personal: // 个人会员
                // ifEnterprise can only be true after the enterprise branch has checked vipInfo,
                // so this branch reads vip_list without its own null check.
                if (!ifEnterprise) return;
                ifEnterprise = false;
                ivEnterprise.setSelected(false);
                ivPersonal.setSelected(true);
                selectTab(2);
                select(2);
                tvTab1Name.setText(vipInfo.data.vip_list.get(0).name);
                tvTab2Name.setText(vipInfo.data.vip_list.get(1).name);
                tvTab3Name.setText(vipInfo.data.vip_list.get(2).name);
                tvTab1Amount.setText(vipInfo.data.vip_list.get(0).text.month_price);
                tvTab2Amount.setText(vipInfo.data.vip_list.get(1).text.month_price);
                tvTab3Amount.setText(vipInfo.data.vip_list.get(2).text.month_price);
                break;
            case R.id.iv_enterprise: // 企业会员
                // After switching, the year tab and index 5 are shown, and the three tab labels
                // are rewritten from entries 3 to 5.
                if (ifEnterprise || vipInfo == null || vipInfo.data == null) return;
                ifEnterprise = true;
                ivEnterprise.setSelected(true);
                ivPersonal.setSelected(false);
                selectTab(2);
                select(5);
                tvTab1Name.setText(vipInfo.data.vip_list.get(3).name);
                tvTab2Name.setText(vipInfo.data.vip_list.get(4).name);
                tvTab3Name.setText(vipInfo.data.vip_list.get(5).name);
                tvTab1Amount.setText(vipInfo.data.vip_list.get(3).text.month_price);
                tvTab2Amount.setText(vipInfo.data.vip_list.get(4).text.month_price);
                tvTab3Amount.setText(vipInfo.data.vip_list.get(5).text.month_price);
                break;
            case R.id.btn_month: // tab 月会员
                selectTab(0);
                // The same tab maps to index 3, 4 or 5 for enterprise and to 0, 1 or 2 for
                // personal.
                if (ifEnterprise)
                    select(3);
                else
                    select(0);
                break;
            case R.id.btn_season: // tab 季会员
                selectTab(1);
                if (ifEnterprise)
                    select(4);
                else
                    select(1);
                break;
            case R.id.btn_year: // tab 年会员
                selectTab(2);
                if (ifEnterprise)
                    select(5);
                else
                    select(2);
                break;
            case R.id.tv_pay: // 点击支付，未勾选协议时先显示协议
                // Without the checkbox ticked, payment waits for the agreement overlay. Agreeing
                // there ticks the box and pays in one step.
                if (!checkBox.isChecked()) {
                    findViewById(R.id.view_agreement).setVisibility(View.VISIBLE);
                    return;
                }
                if (vipInfo == null || vipInfo.data == null) return;
                // The id is read from the plan at payNum, which is the last index passed to
                // select().
                aliPay(vipInfo.data.vip_list.get(payNum).id);
                break;
            case R.id.view_agreement: // 隐藏协议
                findViewById(R.id.view_agreement).setVisibility(View.GONE);
                break;
            case R.id.tv_disagree: // 不同意协议
                findViewById(R.id.view_agreement).setVisibility(View.GONE);
                break;
            case R.id.tv_agree: // 同意协议
                findViewById(R.id.view_agreement).setVisibility(View.GONE);
                // The box is ticked before paying, so later taps on the pay button skip the
                // overlay.
                checkBox.setChecked(true);
                if (vipInfo == null || vipInfo.data == null) return;
                aliPay(vipInfo.data.vip_list.get(payNum).id);
                break;
            case R.id.tv_vip_agreement: // 会员授权协议
            case R.id.tv_vip_agreement_1:
                TextActivity.start(this, "会员授权许可协议");
                break;
            case R.id.tv_agreement: // 会员服务协议
            case R.id.tv_agreement_1:
                TextActivity.start(this, "会员服务协议");
                break;
        }
    }

    /**
     * Saves the QR code image into DCIM/Camera and asks the media scanner to index it. Without
     * storage permission it asks for it under request code 1001 and returns, and
     * onRequestPermissionsResult calls it again once the permission is granted.
     */
    private void copyImage() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            PermissionUtil.showPermissionToast(this, getString(R.string.permission_save_qrcode),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1001);
            return;
        }

        // mkdirs creates any missing parent folders. Its result is not checked.
        File dir = new File(Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DCIM + File.separator + "Camera");
        if(!dir.exists()){
            dir.mkdirs();
        }
        // The name starts with a separator because it is appended to the directory path, and the
        // timestamp keeps each saved file unique.
        String fileName = "/示例视频客服" + System.currentTimeMillis() + ".png";

        OkHttpPool.download(App.getInstance().getQrcode_url(), dir.getPath(), fileName, new OkHttpPool.DownloadListener() {
            @Override
            public void onSuccess(File file) {
                // 通知媒体库扫描新保存的图片
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                // The scan path is rebuilt from the same directory and file name that were passed
                // to download.
                File file2 = new File(dir.getPath() + fileName);
                Uri uri = Uri.fromFile(file2);
                intent.setData(uri);
                PayActivity.this.sendBroadcast(intent);

                ToastUtil.showShortToastCenter("已保存到相册");
            }

            @Override
            public void onFail(Exception e) {

            }

            @Override
            public void onProgress(int progress) {

            }
        });
    }

    /**
     * Highlights tab i (0 month, 1 season, 2 year) and dims the other two. Any other value changes
     * nothing, and a tab that is already selected returns before any recoloring.
     */
    private void selectTab(int i) {
        // 切换下面三个按钮
        if (i == 0) { // 切到月
            // This early return skips the colors as well, so the text colors follow the selection
            // only when a tab actually changes.
            if (btnMonth.isSelected()) return;
            // 设置按钮的颜色
            btnMonth.setSelected(true);
            btnSeason.setSelected(false);
            btnYear.setSelected(false);
            // 设置字体的颜色
            tvTab1Name.setTextColor(getResources().getColor(R.color.color_accent));
            tvTab1Money.setTextColor(getResources().getColor(R.color.color_accent));
            tvTab1Amount.setTextColor(getResources().getColor(R.color.color_accent));
            tvTab2Name.setTextColor(getResources().getColor(R.color.dark_black));
            tvTab2Money.setTextColor(getResources().getColor(R.color.dark_black));
            tvTab2Amount.setTextColor(getResources().getColor(R.color.dark_black));
            tvTab3Name.setTextColor(getResources().getColor(R.color.dark_black));
            tvTab3Money.setTextColor(getResources().getColor(R.color.dark_black));
            tvTab3Amount.setTextColor(getResources().getColor(R.color.dark_black));
        } else if (i == 1) { // 切到季
            if (btnSeason.isSelected()) return;
            // 设置按钮的颜色
            btnMonth.setSelected(false);
            btnSeason.setSelected(true);
            btnYear.setSelected(false);
            // 设置字体的颜色
            tvTab2Name.setTextColor(getResources().getColor(R.color.color_accent));
            tvTab2Money.setTextColor(getResources().getColor(R.color.color_accent));
            tvTab2Amount.setTextColor(getResources().getColor(R.color.color_accent));
            tvTab1Name.setTextColor(getResources().getColor(R.color.dark_black));
            tvTab1Money.setTextColor(getResources().getColor(R.color.dark_black));
            tvTab1Amount.setTextColor(getResources().getColor(R.color.dark_black));
            tvTab3Name.setTextColor(getResources().getColor(R.color.dark_black));
            tvTab3Money.setTextColor(getResources().getColor(R.color.dark_black));
            tvTab3Amount.setTextColor(getResources().getColor(R.color.dark_black));

        } else if (i == 2) { // 切到年
            if (btnYear.isSelected()) return;
            // 设置按钮的颜色
            btnMonth.setSelected(false);
            btnSeason.setSelected(false);
            btnYear.setSelected(true);
            // 设置字体的颜色
            tvTab3Name.setTextColor(getResources().getColor(R.color.color_accent));
            tvTab3Money.setTextColor(getResources().getColor(R.color.color_accent));
            tvTab3Amount.setTextColor(getResources().getColor(R.color.color_accent));
            tvTab2Name.setTextColor(getResources().getColor(R.color.dark_black));
            tvTab2Money.setTextColor(getResources().getColor(R.color.dark_black));
            tvTab2Amount.setTextColor(getResources().getColor(R.color.dark_black));
            tvTab1Name.setTextColor(getResources().getColor(R.color.dark_black));
            tvTab1Money.setTextColor(getResources().getColor(R.color.dark_black));
            tvTab1Amount.setTextColor(getResources().getColor(R.color.dark_black));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 1001 belongs to copyImage(), and it retries only if the first result is
        // granted. Other codes go to the base class.
        if (requestCode == 1001) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                copyImage();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private int toIcon(int type) {
        int resID;
        switch (type) {
            case 2:
                resID = R.drawable.icon_space;
                break;
            case 3:
                resID = R.drawable.icon_personal_use;
                break;
            case 4:
                resID = R.drawable.icon_economic;
                break;
            case 5:
                resID = R.drawable.icon_package;
                break;
            case 7:
                resID = R.drawable.aiznkt;
                break;
            default:
                resID = R.drawable.ptmb;
                break;
        }
        return resID;
    }
}
