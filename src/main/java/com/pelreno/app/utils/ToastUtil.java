/*
 * Shows a centered toast with a custom layout, and can be called from any thread. Calls made off
 * the main thread are posted to the main looper, and nothing happens while App.getInstance() is
 * null. One Toast and its TextView are created lazily and kept in static fields. Each new message
 * therefore replaces the text of that same toast instead of creating another one.
 */
package com.pelreno.app.utils;

import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pelreno.app.App;
import com.pelreno.app.R;

/**
 * -Toast统一调用入口类-
 * 全局统一调用入口(支持从任意线程,任意类中调用)
 */

public class ToastUtil {

    public static long lastShow;
    private static Toast toast;
    private static TextView toastText;

    public static void showShortToastCenter(String msg){
        if (App.getInstance() != null ){
            if (Looper.myLooper() != Looper.getMainLooper()) {
                new Handler(Looper.getMainLooper()).post(() -> makeToast(msg));
            } else {
                makeToast(msg);
            }
        }
    }

    /**
     * Returns the shared toast with the message already set but does not show it. If neither this
     * method nor makeToast has run yet, it creates the toast the same way makeToast does.
     */
    public static Toast getToast(String msg) {
        if (toast == null) {
            toast = new Toast(App.getInstance());
            View view = View.inflate(App.getInstance(), R.layout.toast_view, null);
            toastText = view.findViewById(R.id.tv);
            toast.setView(view);
        }
        toast.setGravity(Gravity.CENTER, 0, 0);
        toastText.setText(msg);
        return toast;
    }

    private static void makeToast(String msg) {
        if (toast == null) {
            toast = new Toast(App.getInstance());
            View view = View.inflate(App.getInstance(), R.layout.toast_view, null);
            toastText = view.findViewById(R.id.tv);
            toast.setView(view);
        }
        toastText.setText(msg);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
