package com.quaveren.common.util;

// Part of the engine stand-in (SXVideoSDK Java layer, not served by any registry): string helper.
public class TextUtils {
    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }
}
