package cn.jiguang.verifysdk.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import cn.jiguang.verifysdk.AuthPageActivity;

import java.util.UUID;

// Plain stand-in for JVerification (one-tap phone login SDK, not served by any registry). There is
// no carrier here to tell this phone's number: the system property "pelreno.phone" gives it. With
// it, checkVerifyEnable is true and loginAuth answers 6000 with a login token that names the number
// (the server stand-in's /app/auth/phone_login reads it); without it, checkVerifyEnable is false and
// loginAuth fails, so the app takes its SMS/password login. loginAuth shows a plain auth page
// (AuthPageActivity) with that number, which dismissLoginAuthActivity or a failed loginAuth closes.
public class JVerificationInterface {
    public static final int CODE_INIT_SUCCESS = 8000;
    public static final int CODE_LOGIN_SUCCESS = 6000;
    public static final int CODE_LOGIN_FAILED = 6001;
    public static final String PHONE_PROPERTY = "pelreno.phone";

    public static void init(Context context, int timeout, RequestCallback<String> callback) {
        if (callback != null) callback.onResult(CODE_INIT_SUCCESS, "init success");
    }

    public static boolean checkVerifyEnable(Context context) {
        String phone = System.getProperty(PHONE_PROPERTY);
        return phone != null && !phone.isEmpty();
    }

    public static void loginAuth(Context context, boolean autoFinish, VerifyListener listener,
                                 AuthPageEventListener eventListener) {
        if (listener == null) return;
        Intent page = new Intent(context, AuthPageActivity.class)
                .putExtra(AuthPageActivity.EXTRA_PHONE, System.getProperty(PHONE_PROPERTY));
        if (!(context instanceof Activity)) page.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AuthPageActivity.opened();
        context.startActivity(page);
        if (checkVerifyEnable(context)) {
            String token = "jv-" + System.getProperty(PHONE_PROPERTY) + "-" + UUID.randomUUID();
            listener.onResult(CODE_LOGIN_SUCCESS, token, "CM");
        } else {
            listener.onResult(CODE_LOGIN_FAILED, "no phone number (set " + PHONE_PROPERTY + ")", "");
            AuthPageActivity.close();
        }
    }

    public static void setCustomUIWithConfig(JVerifyUIConfig portrait, JVerifyUIConfig landscape) {
        // the stand-in's auth page shows only the phone number, so its look is not kept
    }

    public static void dismissLoginAuthActivity() {
        AuthPageActivity.close();
    }

    public static void clearPreLoginCache() {
        // nothing is pre-fetched
    }
}
