package com.geetest.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

// Plain stand-in for GeeTest sensebot's GT3GeetestUtils (com.geetest.sensebot; the real captcha
// dialog cannot finish without GeeTest's servers). It runs the listener flow on the main thread
// with no dialog: startCustomFlow -> onButtonClick; getGeetest -> onDialogResult with
// geetest_challenge = the API1 "challenge", geetest_validate = MD5 hex of that challenge and
// geetest_seccode = validate + "|jordan" (onFailed when API1 has no challenge);
// showSuccessDialog -> onSuccess.
public class GT3GeetestUtils {
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private GT3ConfigBean mConfig;
    private String mResult;

    public GT3GeetestUtils(Context context) {
    }

    public void init(GT3ConfigBean config) {
        mConfig = config;
    }

    public void startCustomFlow() {
        mMain.post(() -> mConfig.listener.onButtonClick());
    }

    public void getGeetest() {
        JSONObject api1 = mConfig.api1Json;
        String challenge = api1 == null ? "" : api1.optString("challenge");
        mMain.post(() -> {
            if (challenge.isEmpty()) {
                mConfig.listener.onFailed(new GT3ErrorBean("api1", "验证参数缺失"));
                return;
            }
            try {
                byte[] digest = MessageDigest.getInstance("MD5").digest(challenge.getBytes(StandardCharsets.UTF_8));
                StringBuilder validate = new StringBuilder();
                for (byte b : digest) validate.append(String.format("%02x", b));
                mResult = new JSONObject().put("geetest_challenge", challenge)
                        .put("geetest_validate", validate.toString())
                        .put("geetest_seccode", validate + "|jordan").toString();
                mConfig.listener.onDialogResult(mResult);
            } catch (Exception e) {
                mConfig.listener.onFailed(new GT3ErrorBean("local", e.toString()));
            }
        });
    }

    public void showSuccessDialog() {
        mMain.post(() -> mConfig.listener.onSuccess(mResult));
    }
}
