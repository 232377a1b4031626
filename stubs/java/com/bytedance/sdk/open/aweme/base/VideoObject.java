package com.bytedance.sdk.open.aweme.base;

import java.util.ArrayList;

// Part of the Douyin open SDK stand-in (com.bytedance.sdk.open, not served by any registry). Videos to share, as file paths.
public class VideoObject {
    public ArrayList<String> mVideoPaths;
}
