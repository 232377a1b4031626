/*
 * Static helpers that copy a Float list into a primitive array, tell whether the app's own process
 * is in the foreground, format a price, and format times with fixed patterns. The three time
 * helpers funnel into one private formatter that uses Locale.CHINA and the default time zone.
 */
package com.pelreno.app.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Utils {

    /**
     * A built-in template's resource id is the same as its server id: returned as is.
     */
    public static String changeResourceId(String resourceId) {
        return resourceId;
    }

    public static float[] floatListToArray(List<Float> list) {
        float[] array = new float[list.size()];
        // Each element is unboxed, so a null entry throws NullPointerException.
        for (int i = 0; i < array.length; i++) array[i] = list.get(i);
        return array;
    }

    public static boolean isAppOnForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        // getRunningAppProcesses may return null; that case counts as not in the foreground.
        if (processes == null) return false;
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // A process counts only if its name equals the package name exactly, so secondary
            // processes with a ":suffix" name never match.
            if (process.processName.equals(context.getPackageName())
                    && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    /**
     * Price with two decimals and trailing zeros dropped, such as 2.50 -> "2.5".
     */
    public static String processPrice(float price) {
        // Going through Float.toString gives the short decimal form rather than the exact binary
        // expansion: 2.675f becomes "2.675", HALF_UP gives 2.68, and the result is "2.68".
        // toPlainString keeps 10.00 as "10" instead of the "1E+1" that stripTrailingZeros alone
        // would give.
        return new BigDecimal(Float.toString(price)).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    /**
     * Server times are in seconds.
     */
    public static String changeDateString(long seconds) {
        return format("yyyy-MM-dd HH:mm", seconds * 1000);
    }

    public static String getDateStringYearMonth(long seconds) {
        return format("yyyy-MM-dd", seconds * 1000);
    }

    public static String getDateStringYearMonthForName(long millis) {
        // Unlike the two helpers above, this one takes milliseconds; the pattern has no
        // separators, so it yields a 14-digit stamp such as "20240101083000".
        return format("yyyyMMddHHmmss", millis);
    }

    private static String format(String pattern, long millis) {
        // A new SimpleDateFormat is built for every call because instances are not thread-safe to
        // share.
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(millis));
    }
}
