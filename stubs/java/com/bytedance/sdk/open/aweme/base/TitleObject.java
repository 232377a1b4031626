package com.bytedance.sdk.open.aweme.base;

// Part of the Douyin open SDK stand-in (com.bytedance.sdk.open, not served by any registry). The title of a shared post.
public class TitleObject {
    public String title;
}
