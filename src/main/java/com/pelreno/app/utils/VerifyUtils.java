/*
 * Runs the one-tap phone-number login page of the JVerification SDK. loginAuth clears the
 * pre-login cache, resets the shared agreement flag, builds the full-screen page with three custom
 * views, and opens it. When the SDK returns 6000, onSuccess runs on the UI thread and the token is
 * posted with the device id to /app/auth/phone_login on the network executor. A server errno of 0
 * with a token logs in App, closes the page and can switch MainActivity to the personal page. The
 * static ifChecked follows the checkbox through page events and gates the WeChat button.
 */
package com.pelreno.app.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jiguang.verifysdk.api.AuthPageEventListener;
import cn.jiguang.verifysdk.api.JVerificationInterface;
import cn.jiguang.verifysdk.api.JVerifyUIClickCallback;
import cn.jiguang.verifysdk.api.JVerifyUIConfig;
import cn.jiguang.verifysdk.api.PrivacyBean;

import com.pelreno.app.App;
import com.pelreno.app.R;
import com.pelreno.app.homepage.MainActivity;
import com.pelreno.app.login.PasswordLoginActivity;
import com.pelreno.app.login.VerifyCodeLoginActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class VerifyUtils {

    public static final String TAG = "VerifyUtils";
    /**
     * Mirrors the agreement checkbox on the auth page. The page-event listener writes it, and the
     * WeChat button and the SMS and password links read it. It is static, so every page this class
     * opens shares it.
     */
    private static boolean ifChecked;

    public static void loginAuth(Activity activity, boolean turnToMine, boolean autoAgree, Runnable onFailure, Runnable onSuccess) {
        // Clears cached pre-login data and resets the flag before the page is built, so a checkbox
        // state from an earlier page does not carry over. After this, the flag changes only
        // through checkbox events from the new page.
        JVerificationInterface.clearPreLoginCache();
        ifChecked = false;
        setUIConfig(activity, autoAgree);
        // Only code 6000 leads to the server login, and content is sent as its loginToken.
        JVerificationInterface.loginAuth(activity, false, (code, content, operator) -> {
            if (code == 6000) {
                if (onSuccess != null) {
                    // onSuccess runs as soon as the SDK reports 6000, before the server exchange
                    // below has finished. It cannot rely on App already being logged in.
                    activity.runOnUiThread(onSuccess);
                }
                // The server exchange is handed to the network executor of AppExecutors instead of
                // being done inside the SDK callback.
                AppExecutors.getInstance().networkIO()
                        .execute(() -> {
                            try {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("loginToken", content);
                                // The device id and its id type travel with the token. The request
                                // headers are built from the endpoint path and the same JSON
                                // object.
                                VersionUtils.DeviceInfo deviceInfo = VersionUtils.getDeviceId(activity);
                                jsonObject.put("device_id", deviceInfo.deviceId);
                                jsonObject.put("device_id_type", deviceInfo.deviceIdType);
                                String result = OkHttpPool.request(jsonObject.toString(),
                                        OkHttpPool.getHeader("/app/auth/phone_login", jsonObject));
                                // An empty response shows nothing. Otherwise a toast always
                                // follows. A missing errno becomes -1 and keeps the generic retry
                                // text. An errno of 0 shows the success text. Any other errno
                                // shows the server's errormsg, or the generic text if errormsg is
                                // absent.
                                if (!TextUtils.isEmpty(result)) {
                                    JSONObject resultJson = new JSONObject(result);
                                    String errorMsg = "请求失败，请重试。";
                                    switch (resultJson.optInt("errno", -1)) {
                                        case -1:
                                            break;
                                        case 0: //成功
                                            errorMsg = "登录成功";
                                            // An errno of 0 with no data, or with an empty token,
                                            // still shows the success toast but does not log in or
                                            // close the page.
                                            if (resultJson.has("data")) {
                                                JSONObject data = resultJson.getJSONObject("data");
                                                String accessToken = data.optString("token");
                                                if (!TextUtils.isEmpty(accessToken)) {
                                                    App.getInstance().login(accessToken, true);
                                                    activity.runOnUiThread(JVerificationInterface::dismissLoginAuthActivity);
                                                    // The switch to the personal page happens only when
                                                    // the caller passed turnToMine and the activity is a
                                                    // MainActivity. Here clickMy is called on the
                                                    // network thread.
                                                    if (turnToMine && activity instanceof MainActivity) {
                                                        //跳转到个人页面
                                                        ((MainActivity) activity).clickMy();
                                                    }
                                                }
                                            }
                                            break;
                                        default:
                                            errorMsg = resultJson.optString("errormsg", errorMsg);
                                    }
                                    ToastUtil.showShortToastCenter(errorMsg);
                                }
                            } catch (Exception e) {
                                // Any JSON or request exception is shown as a toast with the
                                // exception's message.
                                ToastUtil.showShortToastCenter(e.getMessage());
                                e.printStackTrace();
                            }
                        });
            } else if (onFailure != null && code != 6002) {
                // Every code other than 6000 and 6002 runs onFailure on the UI thread. 6002 is
                // ignored, and so is every failure when onFailure is null.
                activity.runOnUiThread(onFailure);
            }
        }, new AuthPageEventListener() {

            // Event 6 sets the flag and event 7 clears it. All other events leave it unchanged.
            @Override
            public void onEvent(int cmd, String msg) {
                //协议勾选状态变化
                if (cmd == 7) {
                    ifChecked = false;
                } else if (cmd == 6) {
                    ifChecked = true;
                }
            }
        });
    }

    /**
     * Starts the WeChat login. The auth page is closed only when WeChat accepted the request, so
     * without WeChat the user stays on the page with the toast.
     */
    private static void wechat() {
        if (ShareUtils.wechatLogin()) {
            JVerificationInterface.dismissLoginAuthActivity();
        }
    }

    private static void setUIConfig(Activity activity, boolean autoAgree) {
        //设置授权页UI
        JVerifyUIConfig uiConfig = getFullScreenPortraitConfig(activity, autoAgree);
        JVerificationInterface.setCustomUIWithConfig(uiConfig, uiConfig);
    }

    /**
     * Sets the SDK-placed offsets for the logo, the number, the slogan and the login button, then
     * the agreement row with two protocol links, then three custom views. autoAgree is not applied
     * to the SDK checkbox here; it is only passed on to the SMS and password login screens.
     */
    private static JVerifyUIConfig getFullScreenPortraitConfig(Activity context, boolean autoAgree) {
        JVerifyUIConfig.Builder builder = new JVerifyUIConfig.Builder();
        builder.setSloganTextColor(0xffb3b3b3);
        builder.setSloganTextSize(14);//slogan字体大小
        builder.setSloganOffsetY(192);

        //logo图片
        builder.setLogoOffsetY(44);
        builder.setLogoImgPath("logo");
        builder.setLogoWidth(138);
        builder.setLogoHeight(52);

        //设置号码框距离
        builder.setNumFieldOffsetY(157);
        builder.setNumberColor(0xff151515);
        builder.setNumberSize(22);

        //隐藏导航
        builder.setNavHidden(true);
        //顶部
        builder.setStatusBarDarkMode(true);
        builder.setStatusBarTransparent(false);

        //选择框图片
        builder.setCheckedImgPath(null);
        //设置登录按钮
        builder.setLogBtnTextColor(0xffffffff);
        builder.setLogBtnText("快速登录");
        builder.setLogBtnOffsetY(226);
        builder.setLogBtnWidth(315);
        builder.setLogBtnImgPath("jiguang_login_btn_bg");
        builder.setLogBtnHeight(48);

        /*
        隐私栏
         */
        List<PrivacyBean> privacyBeans = new ArrayList<>();
        PrivacyBean userProtocol = new PrivacyBean("用户协议", "https://www.app-host.example/app/UserAgreement/index.html", "、");
        PrivacyBean privacyLink = new PrivacyBean("隐私政策", "https://www.app-host.example/app/PrivacyPolicy/index.html", "、");
        privacyBeans.add(userProtocol);
        privacyBeans.add(privacyLink);

        //服务条款的名字和链接
        builder.setPrivacyNameAndUrlBeanList(privacyBeans);
        builder.setPrivacyWithBookTitleMark(true);//名字是否用书名号包起来
        builder.setAppPrivacyColor(0xffb3b3b3, 0xfffa416d);
        builder.setPrivacyText("我已阅读并同意", "");
        builder.setPrivacyCheckboxHidden(false);
        builder.setPrivacyCheckboxSize(16);
        builder.setPrivacyCheckboxMargin(0, 2, 0, 0);
        builder.setCheckedImgPath("color_accent");
        builder.setPrivacyTextSize(14);
        builder.setCheckedImgPath("size_keeper");
        builder.setPrivacyTopOffsetY(362);
        // The checkbox starts unchecked, which matches ifChecked being reset to false in
        // loginAuth.
        builder.setPrivacyState(false);
        //设置隐私栏与屏幕左右边框的距离
        builder.setPrivacyOffsetX(48);

        //隐私详情页导航样式
        builder.setPrivacyNavReturnBtnPath("ic_close");
        builder.setPrivacyNavColor(0xffffffff);
        builder.setPrivacyNavTitleTextColor(0xff000000);

        // Custom slogan centered horizontally, 100dp below the top. Its click callback does
        // nothing.
        RelativeLayout.LayoutParams slogan = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        slogan.setMargins(0, ScreenUtil.INSTANCE.dp2px(100f), 0, 0);
        slogan.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        slogan.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        TextView sloganTv = new TextView(context);
        sloganTv.setText("会 讲 故 事，你 就 是 导 演");
        sloganTv.setTextColor(0xff000000);
        sloganTv.setTextSize(16);
        sloganTv.setLayoutParams(slogan);
        builder.addCustomView(sloganTv, false, (context1, view) -> {
        });

        // The WeChat row is 315 by 48 dp and sits 288dp from the top. The icon and text are pushed
        // right by 87dp of left padding. A tap proceeds only when ifChecked is true; otherwise it
        // shows the toast asking the user to accept the agreement first.
        RelativeLayout.LayoutParams rlLayoutParams = new RelativeLayout.LayoutParams(ScreenUtil.INSTANCE.dp2px(315f), ScreenUtil.INSTANCE.dp2px(48f));
        rlLayoutParams.setMargins(0, ScreenUtil.INSTANCE.dp2px(288f), 0, 0);
        rlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        rlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        TextView rlTextView = new TextView(context);
        rlTextView.setText("微信一键登录");
        rlTextView.setGravity(Gravity.CENTER_VERTICAL);
        final float leftPadding = ScreenUtil.INSTANCE.dp2px(87f);
        rlTextView.setPadding((int) leftPadding, 0, 0, 0);
        rlTextView.setTextColor(0xff000000);
        rlTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_weixin, 0, 0, 0);
        rlTextView.setBackgroundResource(R.drawable.bg_gray_outline);
        rlTextView.setLayoutParams(rlLayoutParams);
        builder.addCustomView(rlTextView, false, (context1, view) -> {
            if (ifChecked) {
                wechat();
            } else {
                ToastUtil.showShortToastCenter("进行下一步前，请您先阅读并同意协议");
            }
        });

        // The bottom row sits 40dp above the bottom edge and holds the SMS and password links.
        // Each link starts its screen with the current ifChecked and autoAgree, then closes the
        // auth page. The click callback of the row itself is empty, because each TextView handles
        // its own clicks.
        LinearLayout llHorizontalLayout = new LinearLayout(context);
        RelativeLayout.LayoutParams mLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mLayoutParams.setMargins(0, 0, 0, ScreenUtil.INSTANCE.dp2px(40f));
        mLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        mLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        mLayoutParams.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        llHorizontalLayout.setLayoutParams(mLayoutParams);
        TextView tv1 = new TextView(context);
        TextView tv2 = new TextView(context);
        tv1.setText("短信登录");
        tv2.setText("密码登录");
        tv1.setTextColor(Color.parseColor("#A1A1A1"));
        tv2.setTextColor(Color.parseColor("#A1A1A1"));
        tv1.setOnClickListener(v -> {
            VerifyCodeLoginActivity.start(context, 0, ifChecked, autoAgree, false);
            JVerificationInterface.dismissLoginAuthActivity();
        });
        tv2.setOnClickListener(v -> {
            PasswordLoginActivity.start(context, "", 2, ifChecked, autoAgree, 0);
            JVerificationInterface.dismissLoginAuthActivity();
        });
        tv1.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_sjhdl, 0, 0);
        tv2.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_mmdl, 0, 0);
        tv1.setCompoundDrawablePadding(ScreenUtil.INSTANCE.dp2px(4f));
        tv2.setCompoundDrawablePadding(ScreenUtil.INSTANCE.dp2px(4f));
        LinearLayout.LayoutParams spaceLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // These margins are raw pixels and are not converted through dp2px like the other sizes.
        // The 70 on each side of both links leaves a gap of 140 px between them.
        spaceLP.setMargins(70, 0, 70, 0);
        llHorizontalLayout.addView(tv1, spaceLP);
        llHorizontalLayout.addView(tv2, spaceLP);
        builder.addCustomView(llHorizontalLayout, false, new JVerifyUIClickCallback() {
            @Override
            public void onClicked(Context context1, View view) {
            }
        });
        return builder.build();
    }
}
