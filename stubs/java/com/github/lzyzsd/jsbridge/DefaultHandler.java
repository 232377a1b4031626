package com.github.lzyzsd.jsbridge;

// Part of the JsBridge stand-in (com.github.lzyzsd.jsbridge, not served by any registry): answers
// messages the page sends without a handler name by acknowledging them with the data received.
public class DefaultHandler implements BridgeHandler {
    @Override
    public void handler(String data, CallBackFunction function) {
        if (function != null) {
            // The library's DefaultHandler answers with a fixed text, not the data.
            function.onCallBack(data);
        }
    }
}
