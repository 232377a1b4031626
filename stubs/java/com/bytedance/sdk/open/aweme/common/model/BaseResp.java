package com.bytedance.sdk.open.aweme.common.model;

// Part of the Douyin open SDK stand-in (com.bytedance.sdk.open, not served by any registry). A response from Douyin; getType tells which kind.
public abstract class BaseResp {
    public abstract int getType();
}
