package com.geetest.sdk;

import com.geetest.sdk.utils.GT3ServiceNode;

import org.json.JSONObject;

// Part of the GeeTest sensebot stand-in (com.geetest.sdk; the real captcha needs GeeTest's servers).
// The captcha settings; the stand-in reads the listener and the API1 JSON.
public class GT3ConfigBean {
    int pattern;
    boolean unCanceledOnTouchKeyCodeBack;
    boolean canceledOnTouchOutside;
    String lang;
    int timeout;
    int webviewTimeout;
    GT3ServiceNode serviceNode;
    int corners;
    boolean releaseLog;
    int dialogOffsetY;
    GT3Listener listener;
    JSONObject api1Json;

    public void setPattern(int pattern) { this.pattern = pattern; }
    public void setUnCanceledOnTouchKeyCodeBack(boolean b) { unCanceledOnTouchKeyCodeBack = b; }
    public void setCanceledOnTouchOutside(boolean b) { canceledOnTouchOutside = b; }
    public void setLang(String lang) { this.lang = lang; }
    public void setTimeout(int timeout) { this.timeout = timeout; }
    public void setWebviewTimeout(int timeout) { webviewTimeout = timeout; }
    public void setGt3ServiceNode(GT3ServiceNode node) { serviceNode = node; }
    public void setCorners(int corners) { this.corners = corners; }
    public void setReleaseLog(boolean releaseLog) { this.releaseLog = releaseLog; }
    public void setDialogOffsetY(int offsetY) { dialogOffsetY = offsetY; }
    public void setListener(GT3Listener listener) { this.listener = listener; }
    public void setApi1Json(JSONObject api1Json) { this.api1Json = api1Json; }
}
