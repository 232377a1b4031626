package com.zhihu.matisse.engine.impl;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;

// Part of the Matisse stand-in (com.zhihu.matisse, not served by any registry): loads the picker's
// thumbnails (the first frame for videos) with Glide.
public class GlideEngine {
    public void loadThumbnail(Context context, ImageView imageView, String path) {
        Glide.with(context).load(new File(path)).centerCrop().into(imageView);
    }
}
