package com.geetest.sdk.utils;

// Part of the GeeTest sensebot stand-in (com.geetest.sdk; the real captcha needs GeeTest's servers).
public enum GT3ServiceNode {
    NODE_CHINA
}
