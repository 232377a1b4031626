package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

// Plain stand-in for the QQ open SDK's Tencent (com.tencent.tauth, not served by any registry):
// QQ is never installed here, so shareToQQ reports an error to its listener; activity results
// are handed on to the listener as they come.
public class Tencent {
    public static final int ERROR_QQ_NOT_INSTALLED = -6;
    private final String mAppId;
    private final Context mContext;

    private Tencent(String appId, Context context) {
        mAppId = appId;
        mContext = context.getApplicationContext();
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId, context);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        if (listener != null) {
            listener.onError(new UiError(ERROR_QQ_NOT_INSTALLED, "QQ not installed", "没有安装QQ！"));
        }
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (listener == null) return false;
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onCancel();
        } else if (data == null) {
            listener.onError(new UiError(resultCode, "no result", "QQ未返回结果"));
        } else {
            listener.onComplete(data.getExtras());
        }
        return true;
    }
}
