package com.geetest.sdk;

// Part of the GeeTest sensebot stand-in (com.geetest.sdk; the real captcha needs GeeTest's servers).
public class GT3ErrorBean {
    public String errorCode;
    public String errorDesc;

    public GT3ErrorBean(String errorCode, String errorDesc) {
        this.errorCode = errorCode;
        this.errorDesc = errorDesc;
    }
}
