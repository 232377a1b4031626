/*
 * Runs the app's home screen: a splash GIF with a skip button, the first-run agreement dialogs, a
 * four-tab pager, the guide tips, the upgrade prompt and overlay fragments. On start it asks the
 * server for a custom splash GIF, whose click can deep-link into a template, web page, group or
 * the create tab. On returning launches, and after the user agrees on first launch, a delay of
 * DELAY_TIME calls delayUI and checkVersion. delayUI leaves fullscreen and starts the tips.
 * checkVersion loads server config, may show the upgrade view and refreshes the login token. Tab
 * switches, the tip sequence and results from child activities all act on shared state: the pager
 * index in currentAction, the clickSkip flag and cached string flags.
 */
package com.pelreno.app.homepage;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cn.jiguang.verifysdk.api.JVerificationInterface;

import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory;
import com.bytedance.sdk.open.douyin.DouYinOpenConfig;
import com.pelreno.app.App;
import com.pelreno.app.Base.BaseActivity;
import com.pelreno.app.R;
import com.pelreno.app.aicut.AiCutActivity;
import com.pelreno.app.homepage.adapter.SimpleFragmentPagerAdapter;
import com.pelreno.app.homepage.data.CheckVersionData;
import com.pelreno.app.homepage.data.StartPageData;
import com.pelreno.app.homepage.data.UserRights;
import com.pelreno.app.homepage.fragment.ChosenFragment;
import com.pelreno.app.homepage.fragment.CreateFragment;
import com.pelreno.app.homepage.fragment.MyFragment;
import com.pelreno.app.homepage.fragment.PayPackageFragment;
import com.pelreno.app.homepage.fragment.ShareFragment;
import com.pelreno.app.homepage.fragment.SpaceNotEnoughFragment;
import com.pelreno.app.homepage.fragment.WebViewFragment;
import com.pelreno.app.login.MainLoginActivity;
import com.pelreno.app.login.MainLoginActivity2;
import com.pelreno.app.removesubtitle.RemoveSubtitleActivity;
import com.pelreno.app.standardtemplate.TemplatePreviewActivity;
import com.pelreno.app.standardtemplate.model.Template;
import com.pelreno.app.standardtemplate.model.TemplateInfo;
import com.pelreno.app.standardtemplate.widget.CircleProgressView;
import com.pelreno.app.utils.AppExecutors;
import com.pelreno.app.utils.CacheHelper;
import com.pelreno.app.utils.Constant;
import com.pelreno.app.utils.OkHttpPool;
import com.pelreno.app.utils.ToastUtil;
import com.pelreno.app.utils.VerifyUtils;
import com.pelreno.app.utils.VersionUtils;
import com.pelreno.app.videofission.VideoFissionActivity;
import com.pelreno.app.widget.NoScrollViewPager;
import com.pelreno.app.widget.ProgressDialog;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class MainActivity extends BaseActivity {
    /**
     * Request code that onRequestPermissionsResult matches before it starts the login flows.
     */
    private static final int REQUEST_PERMISSION_PHONE_STATE = 21;
    private ImageView ivChosen, ivCreate, ivMy, ivAi;
    private TextView tvChosen, tvCreate, tvMy, tvAi;
    private NoScrollViewPager pager;
    private ConstraintLayout viewTips;
    /**
     * Index of the selected tab, the same as the pager page: 0 chosen, 1 create, 2 AI web page, 3
     * my. The bottom-button handlers compare against it so that tapping the current tab does
     * nothing.
     */
    private int currentAction = 0;
    /**
     * Milliseconds each guide tip stays up before the handler advances it by itself.
     */
    private static final int TIPS_DELAY_TIME = 5000;
    private SimpleFragmentPagerAdapter fragmentPagerAdapter;
    /**
     * Request codes passed to child activities and matched in onActivityResult; each has its own
     * branch there.
     */
    public static final int REQUEST_SETTING = 257;
    public static final int REQUEST_LOGIN = 258;
    public static final int REQUEST_WEB_VIEW = 259;

    public static final int PAY_REQUEST_LOGIN = 260;
    public static final int COLLECT_REQUEST_LOGIN = 261;
    /**
     * Set when the user accepts the main agreement dialog. onRequestPermissionsResult then uses
     * the same login route as the tv_agree path rather than the tv_agree_1 one.
     */
    private boolean firstAgree = false;
    /**
     * Sets up the window and views, then shows the bundled splash GIF once while startPage may
     * swap in a server GIF. When the cached "first" flag is "false", agreement was accepted
     * before: third-party SDKs start at once, the agreement view is hidden, and delayUI plus
     * checkVersion run after DELAY_TIME. Otherwise the agreement view stays up and the skip button
     * is hidden until the user agrees.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.white));
        }
        full(true);
        setContentView(R.layout.activity_main);
        initView();
        initListener();
        // iv must be assigned before startPage runs, because its background callback writes the
        // downloaded GIF into this view.
        iv = findViewById(R.id.iv_waiting);
        try {
            GifDrawable drawable = new GifDrawable(getResources(),R.drawable.waitting);
            // One loop only, so the animation stops on its last frame instead of repeating.
            drawable.setLoopCount(1);
            iv.setImageDrawable(drawable);
        } catch (Exception e) {
            e.printStackTrace();
        }
        startPage();
        if ("false".equals(CacheHelper.getInstance().getAsString("first"))){
            initThirdParty(null);
            findViewById(R.id.first_view).setVisibility(View.GONE);
            // A fresh Handler on the main thread, so delayUI's view changes run on the UI thread
            // after the splash delay.
            new Handler().postDelayed(()->{
                delayUI();
                checkVersion();
            },DELAY_TIME);
        }else {
            // First run: the skip button stays hidden so the splash cannot be bypassed before
            // tv_agree or tv_agree_1 sets the "first" flag.
            findViewById(R.id.tv_skip).setVisibility(View.GONE);
        }
    }

    /**
     * Created lazily by showProgressBar and reused by every later show and dismiss.
     */
    private ProgressDialog dialog;
    /**
     * Fetches the splash config on the network executor and downloads its GIF into the external
     * cache directory, then on the UI thread replaces the bundled splash with it. When the config
     * has extras, they parse into a MessageInfo, and its type picks the splash click action: open
     * a template, open a web page, jump to a group in the chosen tab, or pass the message to the
     * create tab. An empty response, empty URL or failed download leaves the bundled GIF in place.
     * Exceptions are shown as a toast.
     */
    private void startPage(){
        AppExecutors.getInstance().networkIO().execute(()->{
            try {
                JSONObject object = new JSONObject();
                String result = OkHttpPool.request(object.toString(),OkHttpPool.getHeader("/app/opening-page/opening-page",object));
                if (!TextUtils.isEmpty(result)){
                    StartPageData data = OkHttpPool.GSON_INSTANCE.fromJson(result, StartPageData.class);
                    if (!TextUtils.isEmpty(data.data.url)){
                        String path = OkHttpPool.download(data.data.url,App.getInstance().getExternalCacheDir().getPath(),"");
                        // The download result is checked for both null and empty before the UI is
                        // touched.
                        if (path!=null&&!TextUtils.isEmpty(path)){
                            runOnUiThread(()->{
                                try {
                                    GifDrawable drawable = new GifDrawable(path);
                                    drawable.setLoopCount(1);
                                    iv.setImageDrawable(drawable);
                                    // With no extras the new GIF is shown but has no click action.
                                    if (TextUtils.isEmpty(data.data.extras))return;
                                    DeepLinkActivity.MessageInfo messageInfo = OkHttpPool.GSON_INSTANCE.fromJson(data.data.extras,DeepLinkActivity.MessageInfo.class);
                                    if ("template".equals(messageInfo.type)){
                                        iv.setOnClickListener(v->{
                                            getTemplateDetail(App.getInstance().getToken(),messageInfo.id);
                                        });
                                    }else if ("url".equals(messageInfo.type)){
                                        iv.setOnClickListener(v->{
                                            WebViewActivity.start(this, OkHttpPool.urlChange(messageInfo.url),REQUEST_WEB_VIEW);
                                        });
                                    }else if ("group".equals(messageInfo.type)){
                                        // Group and create targets hide the splash and skip button
                                        // by hand before switching tabs, since delayUI has not run
                                        // yet at that point.
                                        iv.setOnClickListener(v->{
                                            iv.setVisibility(View.GONE);
                                            findViewById(R.id.tv_skip).setVisibility(View.GONE);
                                            clickChosen();
                                            ((ChosenFragment)fragmentPagerAdapter.getItem(0)).scrollToGroupId(messageInfo.id);
                                        });
                                    }else if ("create".equals(messageInfo.type)){
                                        iv.setOnClickListener(v->{
                                            iv.setVisibility(View.GONE);
                                            findViewById(R.id.tv_skip).setVisibility(View.GONE);
                                            clickCreate();
                                            ((CreateFragment)fragmentPagerAdapter.getItem(1)).processJson(messageInfo);
                                        });
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            });

                        }
                    }
                }
            } catch (Exception e) {
                ToastUtil.showShortToastCenter(e.getMessage());
                e.printStackTrace();
            }
        });

    }

    /**
     * Looks up the template on the network executor through MyFragment.getTemplateInfo. On success
     * it opens the preview on the UI thread with the template converted to JSON. A null result
     * shows a removed-template toast; exceptions are only printed.
     */
    private void getTemplateDetail(String token, String code) {
        AppExecutors.getInstance().networkIO().execute(()->{
            try {
                Template result = MyFragment.getTemplateInfo(code);
                if (result != null) {
                    TemplateInfo data = new TemplateInfo(result.data.template);
                    runOnUiThread(()->{
                        TemplatePreviewActivity.start(this, data.toJson(), 0);
                    });
                } else {
                    ToastUtil.showShortToastCenter("当前模板已下架");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

    }

    /**
     * Returns at once once the user has pressed skip, so the delayed call scheduled in onCreate
     * does nothing after a skip. The work runs on the network executor in two independent steps:
     * the start check, then the token refresh.
     */
    private void checkVersion(){
        if (clickSkip)
            return;
        AppExecutors.getInstance().networkIO().execute(()->{
            try {
                JSONObject object = new JSONObject();
                CheckVersionData data = CheckVersionData.fromJson(OkHttpPool.request(object.toString(),OkHttpPool.getHeader("/app/index/start_check",object)));
                // On errno 0 the activity info, QR code URL and wxid are stored in App before the
                // chosen and create fragments are told to initActivity on the UI thread, so those
                // fragments read the new values.
                if (data.errno == 0){
                    App.getInstance().setActivityInfo(data.data.activities);
                    showCheckView(data);
                    App.getInstance().setQrcode_url(data.data.qrcode_url);
                    App.getInstance().setWxid(data.data.wxid);
                    runOnUiThread(()->{
                        ((ChosenFragment)fragmentPagerAdapter.getItem(0)).initActivity();
                        ((CreateFragment)fragmentPagerAdapter.getItem(1)).initActivity();
                    });
                }else {
                    ToastUtil.showShortToastCenter(data.errormsg);
                }
                // Runs whatever the start check returned. When a token exists it is exchanged for
                // a fresh one. The new token is stored only when the reply's errno is 0; a missing
                // errno counts as -1 and is ignored.
                String token = App.getInstance().getToken();
                if (!TextUtils.isEmpty(token)){
                    JSONObject object1 = new JSONObject();
                    object1.put("token",token);
                    String result = OkHttpPool.request(object1.toString(),OkHttpPool.getHeader("/auth/login/refresh_user_token",object1));
                    object1 = new JSONObject(result);
                    if (object1.optInt("errno",-1) == 0){
                        String newToken = object1.optJSONObject("data").optString("token");
                        App.getInstance().login(newToken,false);
                    }
                }
            } catch (Exception e) {
                ToastUtil.showShortToastCenter(e.getMessage());
                e.printStackTrace();
            }
        });
    }
    /**
     * Runs on the UI thread. upgrade_status 0 shows nothing. Status 1 hides the "next time"
     * button, so the prompt cannot be dismissed; any other nonzero status lets it be closed. The
     * update button picks its action by upgrade_type.
     */
    public void showCheckView(CheckVersionData data){
        runOnUiThread(()->{
            if (data.data.upgrade_status==0)return;
            findViewById(R.id.view_check_update).setVisibility(View.VISIBLE);
            TextView tvUpdateContent = findViewById(R.id.tv_update_content);
            tvUpdateContent.setText(data.data.upgrade_point);
            if (data.data.upgrade_status==1){
                findViewById(R.id.tv_next_time).setVisibility(View.GONE);
            }
            findViewById(R.id.tv_next_time).setOnClickListener(v->{
                findViewById(R.id.view_check_update).setVisibility(View.GONE);
            });
            findViewById(R.id.tv_update).setOnClickListener(v->{
                // Type 2 downloads the APK in the app, replacing the prompt text with a circular
                // progress view until the download succeeds or fails.
                if (data.data.upgrade_type==2){
                    findViewById(R.id.view_check_update_content).setVisibility(View.GONE);
                    findViewById(R.id.view_progress).setVisibility(View.VISIBLE);
                    CircleProgressView progressView = findViewById(R.id.progress_download);
                    OkHttpPool.download(data.data.apk_url, getExternalCacheDir().getPath(), "", new OkHttpPool.DownloadListener() {
                        @Override
                        public void onSuccess(File file) {
                            // Checked on the download callback's thread before hopping to the UI
                            // thread. A package that does not match is deleted instead of
                            // installed.
                            boolean matches = matchesInstalledPackage(file);
                            runOnUiThread(()->{
                                findViewById(R.id.view_check_update_content).setVisibility(View.VISIBLE);
                                findViewById(R.id.view_progress).setVisibility(View.GONE);
                                if (matches) {
                                    VersionUtils.installAPK(file,MainActivity.this);
                                } else {
                                    file.delete();
                                }
                            });
                        }

                        @Override
                        public void onFail(Exception e) {
                            runOnUiThread(()->{
                                findViewById(R.id.view_check_update_content).setVisibility(View.VISIBLE);
                                findViewById(R.id.view_progress).setVisibility(View.GONE);
                            });
                        }

                        @Override
                        public void onProgress(int progress) {
                            runOnUiThread(()->{
                                progressView.setProgress(progress);
                            });

                        }
                    });
                }else if (data.data.upgrade_type==3){
                    Uri uri = Uri.parse("https://a.app.qq.com/o/simple.jsp?pkgname=com.pelreno.app&fromcase=40003");
                    Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                    if (intent.resolveActivity(getPackageManager()) != null){
                        startActivity(intent);
                    }
                }else {
                    VersionUtils.launchAppDetail("com.pelreno.app",MainActivity.this);
                }
            });
        });
    }

    /**
     * True only when the downloaded archive parses, has this app's package name, has at least one
     * signature, and its signature array equals the installed app's array in the same order. Any
     * exception, including a missing package, yields false.
     */
    @SuppressWarnings("deprecation")
    private boolean matchesInstalledPackage(File file) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
            if (archive == null || !getPackageName().equals(archive.packageName)) return false;
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return archive.signatures != null && archive.signatures.length > 0
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Registers the WeChat API in Constant.WX_API, initialises the Douyin SDK and JPush, then
     * starts JVerification with a timeout of 10000. The optional runnable runs only when the init
     * callback reports code 8000; any other code, or a null runnable, skips it.
     */
    private void initThirdParty(Runnable runnable){
        Constant.WX_API = WXAPIFactory.createWXAPI(this, "WX_APP_ID_PLACEHOLDER");
        Constant.WX_API.registerApp("WX_APP_ID_PLACEHOLDER");
        DouYinOpenApiFactory.init(new DouYinOpenConfig("DOUYIN_CLIENT_KEY_PLACEHOLDER"));
        App.getInstance().initJPush();
        JVerificationInterface.init(this, 10000, (i, s) -> {
            if (i==8000){
                if (runnable!=null)
                    runnable.run();
            }
        });
    }

    /**
     * For the phone-state request, an empty result array does nothing. A denial goes straight to
     * the password login screen. A grant starts the SDKs and then picks the login route: after the
     * main agreement, MainLoginActivity2 when one-tap verification is available; otherwise
     * VerifyUtils.loginAuth with a progress dialog, falling back to MainLoginActivity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION_PHONE_STATE) {
            if (grantResults.length <= 0) {
                return;
            }else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (firstAgree){
                    initThirdParty(()->{
                        if (JVerificationInterface.checkVerifyEnable(this)) {
                            MainLoginActivity2.start(this,true);
                        } else {
                            MainLoginActivity.start(this,true,true,0);
                        }
                    });
                }else {
                    initThirdParty(()->{
                        boolean verifyEnable = JVerificationInterface.checkVerifyEnable(this);
                        Runnable toLogin = () -> MainLoginActivity.start(this,false,true,0);
                        if (verifyEnable) {
                            showProgressBar(true);
                            VerifyUtils.loginAuth(this, false, false, toLogin,
                                    () -> showProgressBar(false));
                        } else {
                            runOnUiThread(toLogin);
                        }
                    });
                }

            }else {
                MainLoginActivity.start(this,false,true,0);
            }
        }
    }

    /**
     * Safe to call from any thread because all dialog work is posted to the UI thread. The dialog
     * is made on first use, so a dismiss before any show still builds one.
     */
    public void showProgressBar(boolean show) {
        runOnUiThread(() -> {
            if (dialog == null) {
                dialog = new ProgressDialog();
            }
            if (show) {
                dialog.showDialog(this);
            } else {
                dialog.dismiss();
            }
        });
    }

    /**
     * The refresh icon animation starts only when the view is shown. Hiding the view does not
     * cancel the animation.
     */
    public void showAsyncing(boolean show) {
        runOnUiThread(()->{
            findViewById(R.id.view_asyncing).setVisibility(show?View.VISIBLE:View.GONE);
            if (show) {
                Animation animation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.progress_anim);
                //匀速
                LinearInterpolator lin = new LinearInterpolator();
                animation.setInterpolator(lin);
                findViewById(R.id.iv_refresh).startAnimation(animation);
            }
        });

    }

    /**
     * Shows a synced-works banner with the count, for example "已同步5个作品" for "5", then hides it
     * 3000 ms later.
     */
    public void showAsynced(String number){
        runOnUiThread(() -> {
            findViewById(R.id.view_asynced).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.tv_product_number)).setText("已同步"+number+"个作品");
            new Handler().postDelayed(()->{
                findViewById(R.id.view_asynced).setVisibility(View.GONE);
            },3000);
        });
    }
    /**
     * Handles cross-screen requests left in the cache or App. goProduct "1" opens the my tab on
     * its product list; "2" does that and then jumps to its AI section. The flag is reset to "0"
     * first so it acts once. A pending group id scrolls the chosen tab after 1000 ms and is then
     * cleared. A pending message is handed to the create tab.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if ("1".equals(CacheHelper.getInstance().getAsString("goProduct"))){
            try {
                CacheHelper.getInstance().put("goProduct","0");
                clickMy();
                getFragment().clickProduct();
            }catch (Exception e){
                e.printStackTrace();
            }

        }else if ("2".equals(CacheHelper.getInstance().getAsString("goProduct"))){
            try {
                CacheHelper.getInstance().put("goProduct","0");
                clickMy();
                getFragment().clickProduct();
                getFragment().jumpToAi();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        // The id is copied into a local, because App's value is cleared before the delayed scroll
        // reads it.
        String groupId = App.getInstance().getGroup_id();
        if (!TextUtils.isEmpty(groupId)){
            clickChosen();
            new Handler().postDelayed(()-> {
                ((ChosenFragment)fragmentPagerAdapter.getItem(0)).scrollToGroupId(groupId);
            },1000);
            App.getInstance().setGroup_id("");
        }
        // App's message is not cleared here, so it is processed again on each resume while App
        // still holds it.
        DeepLinkActivity.MessageInfo messageInfo = App.getInstance().getMessageInfo();
        if (messageInfo!=null){
            clickCreate();
            ((CreateFragment) fragmentPagerAdapter.getItem(1)).processJson(messageInfo);
        }

        // Dismisses any progress dialog left open by a login flow that has handed control back.
        showProgressBar(false);
    }

    public void showBottom(boolean show){
        findViewById(R.id.bottom_bar).setVisibility(show?View.VISIBLE:View.GONE);
    }
    /**
     * true draws edge to edge for the splash: fullscreen flag, layout behind the status bar and,
     * from Android P, into the display cutout. false restores the status bar as transparent with
     * dark icons while content still lays out under it; delayUI uses this once the splash ends.
     */
    private void full(boolean enable) {
        if (enable) {
            //实现全面屏
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                View decorView = getWindow().getDecorView();
                int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                decorView.setSystemUiVisibility(option);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                getWindow().setAttributes(lp);
            }
        } else {
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(attrs);
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }
    private GifImageView iv;
    /**
     * Binds the four bottom-tab icon and label pairs that the click methods recolour, then builds
     * the pager.
     */
    private void initView() {
        ivChosen = findViewById(R.id.iv_chosen);
        tvChosen = findViewById(R.id.tv_chosen);
        ivCreate = findViewById(R.id.iv_create);
        tvCreate = findViewById(R.id.tv_create);
        ivMy = findViewById(R.id.iv_my);
        tvMy = findViewById(R.id.tv_my);
        ivAi = findViewById(R.id.iv_ai);
        tvAi = findViewById(R.id.tv_ai);

        pager = findViewById(R.id.pager);
        viewTips = findViewById(R.id.view_tips);
        initFragment();
    }

    /**
     * List order fixes the page indices used everywhere: 0 ChosenFragment, 1 CreateFragment, 2
     * WebViewFragment (AI tab), 3 MyFragment. The getItem casts in this class rely on it.
     */
    private void initFragment() {
        List<Fragment> list = new ArrayList<>();

        list.add(new ChosenFragment());
        list.add(new CreateFragment());
        list.add(new WebViewFragment());
        list.add(new MyFragment());
        fragmentPagerAdapter = new SimpleFragmentPagerAdapter(getSupportFragmentManager(), list);
        pager.setAdapter(fragmentPagerAdapter);
        // A limit of 3 with four pages keeps every page alive, so fragments reached through
        // getItem keep their views and state when their tab is not shown.
        pager.setOffscreenPageLimit(3);
    }

    /**
     * Every clickable view routes to OnClick, which dispatches by view id.
     */
    private void initListener() {
        findViewById(R.id.btn_chosen).setOnClickListener(this::OnClick);
        findViewById(R.id.btn_create).setOnClickListener(this::OnClick);
        findViewById(R.id.btn_my).setOnClickListener(this::OnClick);
        findViewById(R.id.btn_create).setOnClickListener(this::OnClick);

        findViewById(R.id.btn_ai).setOnClickListener(this::OnClick);
        findViewById(R.id.tv_exit).setOnClickListener(this::OnClick);
        findViewById(R.id.tv_agree).setOnClickListener(this::OnClick);
        findViewById(R.id.tv_user_agreement).setOnClickListener(this::OnClick);
        findViewById(R.id.tv_privacy).setOnClickListener(this::OnClick);
        findViewById(R.id.tv_user_agreement_2).setOnClickListener(this::OnClick);
        findViewById(R.id.tv_privacy_2).setOnClickListener(this::OnClick);
        findViewById(R.id.tv_exit_1).setOnClickListener(this::OnClick);
        findViewById(R.id.tv_agree_1).setOnClickListener(this::OnClick);
        findViewById(R.id.tv_skip).setOnClickListener(this::OnClick);

        viewTips.setOnClickListener(this::OnClick);
        findViewById(R.id.iv_ai_close).setOnClickListener(this::OnClick);
        findViewById(R.id.tv_jump_ai).setOnClickListener(this::OnClick);
        findViewById(R.id.iv_known).setOnClickListener(this::OnClick);
    }

    /**
     * Each tab method moves the pager, gives its own icon the selected drawable and black text,
     * greys the other three, and records the index in currentAction.
     */
    private void clickChosen() {
        pager.setCurrentItem(0);
        ivChosen.setImageResource(R.drawable.icon_jingxuan_sel);
        tvChosen.setTextColor(getResources().getColor(R.color.black));
        ivCreate.setImageResource(R.drawable.icon_chuangzuo_nor);
        tvCreate.setTextColor(getResources().getColor(R.color.text_gray));
        ivMy.setImageResource(R.drawable.icon_wode_nor);
        tvMy.setTextColor(getResources().getColor(R.color.text_gray));
        ivAi.setImageResource(R.drawable.icon_ainor);
        tvAi.setTextColor(getResources().getColor(R.color.text_gray));
        currentAction = 0;
    }

    public void clickCreate() {
        pager.setCurrentItem(1);
        ivChosen.setImageResource(R.drawable.icon_jingxuan_nor);
        tvChosen.setTextColor(getResources().getColor(R.color.text_gray));
        ivCreate.setImageResource(R.drawable.icon_chuangzuo_sel);
        tvCreate.setTextColor(getResources().getColor(R.color.black));
        ivMy.setImageResource(R.drawable.icon_wode_nor);
        tvMy.setTextColor(getResources().getColor(R.color.text_gray));
        ivAi.setImageResource(R.drawable.icon_ainor);
        tvAi.setTextColor(getResources().getColor(R.color.text_gray));
        currentAction = 1;
    }

    /**
     * Posted to the UI thread so it can be called from background callbacks. After switching pages
     * it calls the my fragment's onResume directly so the page refreshes each time it is shown.
     */
    public void clickMy() {
        runOnUiThread(() -> {
            ivChosen.setImageResource(R.drawable.icon_jingxuan_nor);
            tvChosen.setTextColor(getResources().getColor(R.color.text_gray));
            ivCreate.setImageResource(R.drawable.icon_chuangzuo_nor);
            tvCreate.setTextColor(getResources().getColor(R.color.text_gray));
            ivAi.setImageResource(R.drawable.icon_ainor);
            tvAi.setTextColor(getResources().getColor(R.color.text_gray));
            ivMy.setImageResource(R.drawable.icon_wode_sel);
            tvMy.setTextColor(getResources().getColor(R.color.black));
            currentAction = 3;
            pager.setCurrentItem(3);
            fragmentPagerAdapter.getItem(3).onResume();
        });
    }

    public void clickAI(){
        pager.setCurrentItem(2);
        ivChosen.setImageResource(R.drawable.icon_jingxuan_nor);
        tvChosen.setTextColor(getResources().getColor(R.color.text_gray));
        ivCreate.setImageResource(R.drawable.icon_chuangzuo_nor);
        tvCreate.setTextColor(getResources().getColor(R.color.text_gray));
        ivMy.setImageResource(R.drawable.icon_wode_nor);
        tvMy.setTextColor(getResources().getColor(R.color.text_gray));
        ivAi.setImageResource(R.drawable.icon_aisel);
        tvAi.setTextColor(getResources().getColor(R.color.black));
        currentAction = 2;
    }

    /**
     * Assumes page 3 is a MyFragment, as built in initFragment.
     */
    public MyFragment getFragment() {
        return (MyFragment) fragmentPagerAdapter.getItem(3);
    }

    public static final int REQUEST_COLLECT = 262;
    public final static int REQUEST_AI = 263;
    public final static int REQUEST_AI_LOGIN = 264;
    public final static int REQUEST_REMOVE_SUBTITLE = 265;
    public final static int REQUEST_REMOVE_SUBTITLE_LOGIN = 272;
    public final static int REQUEST_VIDEO_FISSION_LOGIN = 273;
    public final static int REQUEST_VIDEO_FISSION = 274;
    /**
     * Dispatches every click registered in initListener. It covers the guide tips, the two
     * agreement dialogs, the policy pages, the bottom tabs and the splash skip.
     */
    public void OnClick(View v) {
        switch (v.getId()) {
            case R.id.iv_known:
                findViewById(R.id.view_change_price).setVisibility(View.GONE);
                break;
            case R.id.tv_jump_ai:
                findViewById(R.id.view_ai_update).setVisibility(View.GONE);
                clickAI();
                break;
            case R.id.iv_ai_close:
                findViewById(R.id.view_ai_update).setVisibility(View.GONE);
                break;
            // The guide tips run as two chains, tips1→tips2 and tips4→tips5→tips6→tips7. A tap
            // finds the visible step, cancels that step's pending timer message and shows the next
            // step with a new timer, the same step the handler takes by itself after
            // TIPS_DELAY_TIME. The last step of each chain closes the overlay and re-enables the
            // bottom bar; the second chain then calls showAiTips.
            case R.id.view_tips:
                if (findViewById(R.id.iv_tips1).getVisibility() == View.VISIBLE) {
                    handler.removeMessages(0);
                    findViewById(R.id.iv_tips1).setVisibility(View.GONE);
                    findViewById(R.id.iv_tips2).setVisibility(View.VISIBLE);
                    handler.sendEmptyMessageDelayed(1,TIPS_DELAY_TIME);
                } else if (findViewById(R.id.iv_tips2).getVisibility() == View.VISIBLE){
                    handler.removeMessages(1);
                    findViewById(R.id.iv_tips2).setVisibility(View.GONE);
                    viewTips.setVisibility(View.GONE);
                    disableBottomBar(false);
                    ((ChosenFragment) (fragmentPagerAdapter.getItem(0))).setAdapterTips();
                } else if (findViewById(R.id.iv_tips4).getVisibility() == View.VISIBLE) {
                    handler.removeMessages(2);
                    findViewById(R.id.iv_tips4).setVisibility(View.GONE);
                    disableBottomBar(false);
                    clickCreate();
                    findViewById(R.id.iv_tips5).setVisibility(View.VISIBLE);
                    handler.sendEmptyMessageDelayed(3,TIPS_DELAY_TIME);
                } else if (findViewById(R.id.iv_tips5).getVisibility() == View.VISIBLE) {
                    handler.removeMessages(3);
                    findViewById(R.id.iv_tips5).setVisibility(View.GONE);
                    findViewById(R.id.iv_tips6).setVisibility(View.VISIBLE);
                    handler.sendEmptyMessageDelayed(4,TIPS_DELAY_TIME);
                } else if (findViewById(R.id.iv_tips6).getVisibility() == View.VISIBLE) {
                    handler.removeMessages(4);
                    findViewById(R.id.iv_tips6).setVisibility(View.GONE);
                    findViewById(R.id.iv_tips7).setVisibility(View.VISIBLE);
                    handler.sendEmptyMessageDelayed(5,TIPS_DELAY_TIME);
                }else if (findViewById(R.id.iv_tips7).getVisibility() == View.VISIBLE) {
                    handler.removeMessages(5);
                    viewTips.setVisibility(View.GONE);
                    disableBottomBar(false);
                    showAiTips();
                }
                break;
            // Accept on the second agreement dialog. The flag is saved at once so later launches
            // skip the dialog. After the splash delay the normal start runs, and login goes
            // through one-tap verification when available, otherwise the password login screen.
            case R.id.tv_agree_1:
                CacheHelper.getInstance().put("first","false");
                findViewById(R.id.tv_skip).setVisibility(View.VISIBLE);
                findViewById(R.id.first_view_1).setVisibility(View.GONE);
                new Handler().postDelayed(()->{
                    delayUI();
                    checkVersion();
                    initThirdParty(()->{
                        boolean verifyEnable = JVerificationInterface.checkVerifyEnable(this);
                        Runnable toLogin = () -> MainLoginActivity.start(this,false,true,0);
                        if (verifyEnable) {
                            showProgressBar(true);
                            VerifyUtils.loginAuth(this, false, false, toLogin,
                                    () -> showProgressBar(false));
                        } else {
                            runOnUiThread(toLogin);
                        }
                    });

                },DELAY_TIME);
                break;
            // Accept on the main agreement dialog. Same start sequence as tv_agree_1, but
            // firstAgree is set and login prefers MainLoginActivity2 when verification is
            // available.
            case R.id.tv_agree:
                CacheHelper.getInstance().put("first","false");
                findViewById(R.id.first_view).setVisibility(View.GONE);
                findViewById(R.id.tv_skip).setVisibility(View.VISIBLE);
                new Handler().postDelayed(()->{
                    delayUI();
                    checkVersion();
                    firstAgree = true;
                    initThirdParty(()->{
                        if (JVerificationInterface.checkVerifyEnable(this)) {
                            MainLoginActivity2.start(this,true);
                        } else {
                            MainLoginActivity.start(this,true,true,0);
                        }
                    });

                },DELAY_TIME);
                break;
            case R.id.tv_exit_1:
                finish();
                break;
            // Declining the first dialog shows the second dialog; only tv_exit_1 closes the
            // activity.
            case R.id.tv_exit:
                findViewById(R.id.first_view).setVisibility(View.GONE);
                findViewById(R.id.first_view_1).setVisibility(View.VISIBLE);
                break;
            case R.id.tv_user_agreement:
            case R.id.tv_user_agreement_2:
                TextActivity.start(this,"用户协议");
                break;
            case R.id.tv_privacy:
            case R.id.tv_privacy_2:
                TextActivity.start(this,"隐私协议");
                break;
            case R.id.btn_chosen:
                if (currentAction != 0)
                    clickChosen();
                break;
            case R.id.btn_create:
                if (currentAction != 1)
                    clickCreate();
                break;
            // Entering the my tab needs a token. Without one, login starts, using one-tap
            // verification when available and otherwise MainLoginActivity with REQUEST_LOGIN,
            // whose OK result in onActivityResult then opens the tab.
            case R.id.btn_my:
                if (currentAction != 3) {
                    if (TextUtils.isEmpty(App.getInstance().getToken())) {
                        boolean verifyEnable = JVerificationInterface.checkVerifyEnable(this);
                        Runnable toLogin = () -> MainLoginActivity.start(this,false,false,REQUEST_LOGIN);
                        if (verifyEnable) {
                            showProgressBar(true);
                            VerifyUtils.loginAuth(this, true, false, toLogin,
                                    () -> showProgressBar(false));
                        } else {
                            runOnUiThread(toLogin);
                        }
                    } else {
                        clickMy();
                    }
                }
                break;
            case R.id.btn_ai:
                if (currentAction != 2) {
                    clickAI();
                }
                break;
            // delayUI runs while clickSkip is still false, so the tips still start. checkVersion
            // also runs before the flag is set. The delayed calls scheduled in onCreate then find
            // the flag set: checkVersion returns early and delayUI skips the tips.
            case R.id.tv_skip:
                delayUI();
                checkVersion();
                clickSkip = true;
                break;
        }
    }

    /**
     * Set once the splash is skipped. checkVersion and delayUI read it to avoid repeating work the
     * skip already did.
     */
    boolean clickSkip = false;
    /**
     * The first guide chain is shown once, saving "ifShowTips" as "false" when it opens and
     * disabling the bottom tabs. Later calls go straight to showAiTips.
     */
    public void showTips(){
        if (!TextUtils.equals(CacheHelper.getInstance().getAsString("ifShowTips"),"false")){
            viewTips.setVisibility(View.VISIBLE);
            disableBottomBar(true);
            CacheHelper.getInstance().put("ifShowTips","false");
        }else {
            showAiTips();
        }
    }

    /**
     * Shown at most once, controlled by the cached "ifShowChangePrice" flag. On the network
     * executor it fetches user rights and, when unused points remain, saves the flag before
     * showing the price-change view. The old figure is the remainder divided by ten, in integer
     * division: point_size 100 and point_used 37 give 63 new and 6 old. Failures are only printed.
     */
    public void showAiTips(){
        if (!TextUtils.equals("false",App.getInstance().getCacheHelper().getAsString("ifShowChangePrice")))
            AppExecutors.getInstance().networkIO().execute(()->{
                try {
                    UserRights rights = UserRights.getRights();
                    if (rights.data.point_used<rights.data.point_size){
                        App.getInstance().getCacheHelper().put("ifShowChangePrice","false");
                        runOnUiThread(()->{
                            findViewById(R.id.view_change_price).setVisibility(View.VISIBLE);
                            int number = rights.data.point_size-rights.data.point_used;
                            ((TextView)findViewById(R.id.tv_old)).setText(number/10+"");
                            ((TextView)findViewById(R.id.tv_new_point)).setText(number+"");
                        });
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            });
    }
    /**
     * Starts the second guide chain by showing its first step over the overlay. The next step
     * comes from a tap on the overlay.
     */
    public void tips4() {
        findViewById(R.id.iv_tips4).setVisibility(View.VISIBLE);
        disableBottomBar(true);
        viewTips.setVisibility(View.VISIBLE);
    }

    /**
     * Returns to the chosen tab and reloads its groups; used after settings, web page and collect
     * results.
     */
    public void setDefaultPage() {
        clickChosen();
        ((ChosenFragment) (fragmentPagerAdapter.getItem(0))).getGroup();
    }

    /**
     * Ends the splash: hides the GIF and skip button and leaves fullscreen mode. After 1000 ms it
     * calls searchHide(false) on the create fragment. Unless the splash was skipped, it then
     * starts the guide tips.
     */
    private void delayUI() {
        iv.setVisibility(View.GONE);
        full(false);
        findViewById(R.id.tv_skip).setVisibility(View.GONE);
        new Handler().postDelayed(()->{
            ((CreateFragment) fragmentPagerAdapter.getItem(1)).searchHide(false);
        },1000);
        if (clickSkip)return;
        showTips();
    }

    /**
     * Results are matched by request code. Login results reopen the flow that needed the login: my
     * tab, pay screen, collection follow, AI cut, subtitle removal or video fission. Code 0 with
     * result -10086 closes this activity. Only codes not matched here reach super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode == REQUEST_SETTING) {
            if (resultCode == RESULT_OK) {
                setDefaultPage();
            }
        } else if (requestCode == REQUEST_LOGIN) {
            if (resultCode == RESULT_OK) {
                clickMy();
                ((ChosenFragment) (fragmentPagerAdapter.getItem(0))).getGroup();
            }
        } else if (requestCode == 0) {
            if (resultCode == -10086) {
                finish();
            }
        } else if (requestCode == 10103) {
            // QQ share result
            Tencent.onActivityResultData(requestCode,resultCode, data, new IUiListener() {
                @Override
                public void onWarning(int i) {

                }

                @Override
                public void onComplete(Object o) {
                }

                @Override
                public void onError(UiError uiError) {

                }

                @Override
                public void onCancel() {

                }
            });
            // The QQ share result is consumed here and does not reach super.
            return;
        } else if (requestCode == REQUEST_WEB_VIEW) {
            if (resultCode == RESULT_OK) {
                setDefaultPage();
            }
        }else if (requestCode==PAY_REQUEST_LOGIN){
            if (resultCode==RESULT_OK){
                PayActivity.start(this,-1,0);
                ((ChosenFragment) (fragmentPagerAdapter.getItem(0))).getGroup();
            }
        }else if (requestCode==COLLECT_REQUEST_LOGIN){
            if (resultCode==RESULT_OK){
                setDefaultPage();
                ((ChosenFragment) (fragmentPagerAdapter.getItem(0))).followCollection();
            }
        } else if (requestCode == REQUEST_AI_LOGIN) {
            if (resultCode == RESULT_OK) {
                AiCutActivity.start(this,REQUEST_AI);
            }
        } else if (requestCode == REQUEST_REMOVE_SUBTITLE_LOGIN) {
            if (resultCode == RESULT_OK) {
                RemoveSubtitleActivity.start(this, REQUEST_REMOVE_SUBTITLE);
            }
        } else if (requestCode == REQUEST_VIDEO_FISSION_LOGIN) {
            if (resultCode == RESULT_OK) {
                VideoFissionActivity.start(this, REQUEST_VIDEO_FISSION);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Removes at most one overlay per call, checking the tags "share", "pay_package" and "space"
     * in that order. The container is hidden even when none is found.
     */
    public void hideShareFragment() {
        runOnUiThread(() -> {
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction ft = manager.beginTransaction();
            Fragment fragment = manager.findFragmentByTag("share");
            if (fragment != null) {
                ft.remove(fragment);
                ft.commitNow();
            } else {
                fragment = manager.findFragmentByTag("pay_package");
                if (fragment != null) {
                    ft.remove(fragment);
                    ft.commitNow();
                } else {
                    fragment = manager.findFragmentByTag("space");
                    if (fragment != null) {
                        ft.remove(fragment);
                        ft.commitNow();
                    }
                }
            }
            findViewById(R.id.fragment_container).setVisibility(View.GONE);
        });

    }

    /**
     * A visible overlay container takes the back press. Only when it is hidden does back reach the
     * default handling.
     */
    @Override
    public void onBackPressed() {
        try {
            if (findViewById(R.id.fragment_container).getVisibility() == View.VISIBLE) {
                hideShareFragment();
            } else {
                super.onBackPressed();
            }
        } catch (Exception e) {e.printStackTrace();}
    }

    /**
     * The tag given in replace is what hideShareFragment looks up to remove this overlay. The same
     * holds for the pay package and space overlays below.
     */
    public void showShareFragment(){
        runOnUiThread(() -> {
            ShareFragment shareFragment = ShareFragment.newInstance(3, "","","");
            findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, shareFragment, "share").commit();
            getSupportFragmentManager().beginTransaction().show(shareFragment);
        });
    }

    public void showPayPackageFragment() {
        runOnUiThread(() -> {
            PayPackageFragment payPackageFragment = PayPackageFragment.newInstance();
            findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, payPackageFragment, "pay_package").commit();
            getSupportFragmentManager().beginTransaction().show(payPackageFragment);
        });
    }

    public void showSpaceNotEnoughFragment(boolean ifShowUpgrade) {
        runOnUiThread(() -> {
            SpaceNotEnoughFragment spaceNotEnoughFragment = SpaceNotEnoughFragment.newInstance(ifShowUpgrade);
            findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, spaceNotEnoughFragment, "space").commit();
            getSupportFragmentManager().beginTransaction().show(spaceNotEnoughFragment);
        });
    }

    // Advances the guide tips one step at a time
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            // Message codes are the timed tip steps: 0 and 1 advance the first chain, 2 to 5 the
            // second. Each step shows the next view and queues the next code, matching the tap
            // handling in OnClick. Code 5 closes the overlay and calls showAiTips.
            switch (msg.what) {
                case 0:
                    findViewById(R.id.iv_tips1).setVisibility(View.GONE);
                    findViewById(R.id.iv_tips2).setVisibility(View.VISIBLE);
                    handler.sendEmptyMessageDelayed(1, TIPS_DELAY_TIME);
                    break;
                case 1:
                    findViewById(R.id.iv_tips2).setVisibility(View.GONE);
                    viewTips.setVisibility(View.GONE);
                    disableBottomBar(false);
                    ((ChosenFragment) (fragmentPagerAdapter.getItem(0))).setAdapterTips();
                    break;
                case 2:
                    findViewById(R.id.iv_tips4).setVisibility(View.GONE);
                    disableBottomBar(false);
                    clickCreate();
                    findViewById(R.id.iv_tips5).setVisibility(View.VISIBLE);
                    handler.sendEmptyMessageDelayed(3, TIPS_DELAY_TIME);
                    break;
                case 3:
                    findViewById(R.id.iv_tips5).setVisibility(View.GONE);
                    findViewById(R.id.iv_tips6).setVisibility(View.VISIBLE);
                    handler.sendEmptyMessageDelayed(4, TIPS_DELAY_TIME);
                    break;
                case 4:
                    findViewById(R.id.iv_tips6).setVisibility(View.GONE);
                    findViewById(R.id.iv_tips7).setVisibility(View.VISIBLE);
                    handler.sendEmptyMessageDelayed(5, TIPS_DELAY_TIME);
                    break;
                case 5:
                    viewTips.setVisibility(View.GONE);
                    showAiTips();
                    break;
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Splash delay in milliseconds before delayUI and checkVersion run, on returning launches and
     * after either agreement.
     */
    public static int DELAY_TIME = 3500;

    /**
     * Only the chosen, create and my buttons are toggled, so the tab selection is locked while a
     * guide tip is on screen.
     */
    public void disableBottomBar(boolean disable) {
        findViewById(R.id.btn_chosen).setClickable(!disable);
        findViewById(R.id.btn_create).setClickable(!disable);
        findViewById(R.id.btn_my).setClickable(!disable);
    }
}
