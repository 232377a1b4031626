/*
 * Debounces clicks using one static timestamp shared by every caller.
 */
package com.pelreno.app.utils;

public class ButtonDelayUtil {
    private static long lastClickTime;
    private static final int MIN_CLICK_DELAY_TIME = 1000;

    /**
     * Stores the time of every call, including refused ones, so taps spaced under a second apart
     * keep being refused.
     */
    public static boolean isClickAllowed() {
        boolean clickAllowed = false;
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastClickTime >= MIN_CLICK_DELAY_TIME) {
            clickAllowed = true;
        }
        lastClickTime = currentTime;
        return clickAllowed;
    }

    public static boolean isClickAllowed(long minDelay) {
        boolean clickAllowed = false;
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastClickTime >= minDelay) {
            clickAllowed = true;
            // Here only an accepted click moves the timestamp.
            lastClickTime = currentTime;
        }
        return clickAllowed;
    }
}
