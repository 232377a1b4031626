package com.github.lzyzsd.jsbridge;

// Part of the JsBridge stand-in (com.github.lzyzsd.jsbridge, not served by any registry): handles
// one message from the page; the answer goes back through function.
public interface BridgeHandler {
    void handler(String data, CallBackFunction function);
}
