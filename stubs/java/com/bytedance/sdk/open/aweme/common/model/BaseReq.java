package com.bytedance.sdk.open.aweme.common.model;

// Part of the Douyin open SDK stand-in (com.bytedance.sdk.open, not served by any registry). A request to Douyin.
public abstract class BaseReq {
}
