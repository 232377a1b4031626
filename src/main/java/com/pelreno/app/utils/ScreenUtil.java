/*
 * Converts dp to pixels and reads the screen size and the system bar sizes from display metrics
 * and framework resources. Every method is stateless, and INSTANCE is only a shared receiver for
 * the instance methods.
 */
package com.pelreno.app.utils;

import android.content.Context;
import android.content.res.Resources;

public class ScreenUtil {

    public static final ScreenUtil INSTANCE = new ScreenUtil();

    public int dp2px(float dp) {
        // Adding 0.5 before the int cast rounds to nearest for positive values: 10 dp at density
        // 2.75 gives 27.5 + 0.5 = 28. The system density is used, not the density of a given
        // context.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    public int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public boolean hasNavigationBar(Context context) {
        // The framework's boolean is looked up by name; id 0 means no such resource, so the method
        // answers false instead of throwing.
        int id = context.getResources().getIdentifier("config_showNavigationBar", "bool", "android");
        return id > 0 && context.getResources().getBoolean(id);
    }

    public static int getStatusBarHeight(Context context) {
        return systemDimension(context, "status_bar_height");
    }

    public static int getNavigationBarHeight(Context context) {
        return systemDimension(context, "navigation_bar_height");
    }

    private static int systemDimension(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "dimen", "android");
        // A missing dimension resource yields 0 rather than a NotFoundException.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
