package com.quaveren.sxvideoengine;

import android.graphics.Bitmap;
import android.graphics.Color;

// Part of the engine stand-in (SXVideoSDK Java layer, not served by any registry): portrait matting. There is no
// segmentation model: the mask keeps every pixel the input covers (white with the input's alpha).
public class SXVideo {
    public static Bitmap portraitMatting(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) pixels[i] = Color.argb(Color.alpha(pixels[i]), 255, 255, 255);
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }
}
