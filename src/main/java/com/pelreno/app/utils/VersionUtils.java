/*
 * Reads the device's ANDROID_ID into a small holder and starts two system screens: the package
 * installer for a downloaded apk, and the store's detail page for a package. All methods are
 * static and keep no state between calls.
 */
package com.pelreno.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;

public class VersionUtils {

    public static class DeviceInfo {
        public String deviceId;
        public String deviceIdType;
    }

    public static DeviceInfo getDeviceId(Context context) {
        DeviceInfo info = new DeviceInfo();
        info.deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The type string travels with the id so receivers can tell which kind of identifier was
        // sent.
        info.deviceIdType = "android_id";
        return info;
    }

    /**
     * Installs the downloaded apk through FileProvider (authority <package name>.fileprovider).
     */
    public static void installAPK(File apk, Activity activity) {
        // FileProvider throws IllegalArgumentException when the apk lies outside the paths
        // configured for that authority.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI, and NEW_TASK starts it as a
        // separate task.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * Opens the app store's detail page.
     */
    public static void launchAppDetail(String packageName, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Without a handler for market: links, startActivity would throw
        // ActivityNotFoundException; checking first turns that case into a silent no-op.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }
}
