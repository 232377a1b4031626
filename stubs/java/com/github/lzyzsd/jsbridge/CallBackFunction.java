package com.github.lzyzsd.jsbridge;

// Part of the JsBridge stand-in (com.github.lzyzsd.jsbridge, not served by any registry): receives
// one answer, from the page or for the page.
public interface CallBackFunction {
    void onCallBack(String data);
}
