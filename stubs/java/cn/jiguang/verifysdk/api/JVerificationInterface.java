package cn.jiguang.verifysdk.api;

import android.content.Context;

// Plain stand-in for JVerification (one-tap phone login SDK, not served by any registry): there
// is no carrier service here, so init reports failure, checkVerifyEnable answers false and
// loginAuth fails, and the app takes its SMS/password login instead.
public class JVerificationInterface {
    public static final int CODE_INIT_FAILED = 8004;
    public static final int CODE_LOGIN_FAILED = 6001;
    private static JVerifyUIConfig sPortraitConfig;
    private static JVerifyUIConfig sLandscapeConfig;

    public static void init(Context context, int timeout, RequestCallback<String> callback) {
        if (callback != null) callback.onResult(CODE_INIT_FAILED, "verification service unavailable");
    }

    public static boolean checkVerifyEnable(Context context) {
        return false;
    }

    public static void loginAuth(Context context, boolean autoFinish, VerifyListener listener,
                                 AuthPageEventListener eventListener) {
        if (listener != null) listener.onResult(CODE_LOGIN_FAILED, "verification service unavailable", "");
    }

    public static void setCustomUIWithConfig(JVerifyUIConfig portrait, JVerifyUIConfig landscape) {
        sPortraitConfig = portrait;
        sLandscapeConfig = landscape;
    }

    public static void dismissLoginAuthActivity() {
        // no auth page is ever shown
    }

    public static void clearPreLoginCache() {
        // nothing is pre-fetched
    }
}
