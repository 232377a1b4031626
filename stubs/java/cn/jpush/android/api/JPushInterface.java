package cn.jpush.android.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import cn.jpush.android.service.JCommonService;

// Plain stand-in for JPush's JPushInterface (push SDK, not served by any registry). There is no
// push server here; init does what the SDK does on the phone after it starts: it starts the app's
// own JCommonService subclass declared in the manifest.
public class JPushInterface {

    public static void init(Context context) {
        try {
            ServiceInfo[] services = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
            if (services == null) return;
            for (ServiceInfo service : services) {
                if (JCommonService.class.isAssignableFrom(Class.forName(service.name))) {
                    context.startService(new Intent().setComponent(new ComponentName(context, service.name)));
                }
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            e.printStackTrace();
        }
    }
}
