package cn.jiguang.verifysdk.api;

import android.content.Context;
import android.view.View;

// Part of the JVerification stand-in: called when a custom view on the auth page is clicked.
public interface JVerifyUIClickCallback {
    void onClicked(Context context, View view);
}
