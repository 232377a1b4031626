package com.geetest.sdk;

// Part of the GeeTest sensebot stand-in (com.geetest.sdk; the real captcha needs GeeTest's servers).
// The captcha flow's callbacks.
public abstract class GT3Listener {
    public abstract void onReceiveCaptchaCode(int code);

    public abstract void onDialogResult(String result);

    public abstract void onStatistics(String result);

    public abstract void onClosed(int num);

    public abstract void onSuccess(String result);

    public abstract void onFailed(GT3ErrorBean errorBean);

    public abstract void onButtonClick();

    public abstract void onDialogReady(String duration);
}
