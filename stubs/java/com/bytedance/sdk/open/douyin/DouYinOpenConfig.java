package com.bytedance.sdk.open.douyin;

// Part of the Douyin open SDK stand-in (com.bytedance.sdk.open, not served by any registry). The app's Douyin client key.
public class DouYinOpenConfig {
    public final String clientKey;

    public DouYinOpenConfig(String clientKey) {
        this.clientKey = clientKey;
    }
}
