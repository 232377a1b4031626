package com.bytedance.sdk.open.aweme.share;

import com.bytedance.sdk.open.aweme.base.MediaContent;
import com.bytedance.sdk.open.aweme.base.ShareParam;
import com.bytedance.sdk.open.aweme.common.model.BaseReq;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;

import java.util.ArrayList;

// Part of the Douyin open SDK stand-in (com.bytedance.sdk.open, not served by any registry). A share request and its response (type 4).
public class Share {
    public static class Request extends BaseReq {
        public ArrayList<String> mHashTagList;
        public ShareParam shareParam;
        public MediaContent mMediaContent;
        public boolean shareToPublish;
    }

    public static class Response extends BaseResp {
        @Override
        public int getType() {
            return 4;
        }
    }
}
