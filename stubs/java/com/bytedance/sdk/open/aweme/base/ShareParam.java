package com.bytedance.sdk.open.aweme.base;

// Part of the Douyin open SDK stand-in (com.bytedance.sdk.open, not served by any registry). Extra share parameters.
public class ShareParam {
    public TitleObject titleObject;
}
