package com.pelreno.app.utils;

public class ButtonDelayUtil {
    private static long lastClickTime;
    private static final int MIN_CLICK_DELAY_TIME = 1000;

    /**
     * Returns true when at least 1000 ms have passed since the previous call. Every call resets
     * the timestamp, so continuous tapping keeps returning false.
     */
    public static boolean isFastClick() {
        boolean fastClick = false;
        long currentTiem = System.currentTimeMillis();
        if (currentTiem - lastClickTime >= MIN_CLICK_DELAY_TIME) {
            fastClick = true;
        }
        lastClickTime = currentTiem;
        return fastClick;
    }

    /**
     * Shares lastClickTime with the other overload. Here the timestamp advances only on accepted
     * calls.
     */
    public static boolean isFastClick(long minDelay) {
        boolean fastClick = false;
        long currentTiem = System.currentTimeMillis();
        if (currentTiem - lastClickTime >= minDelay) {
            fastClick = true;
            lastClickTime = currentTiem;
        }
        return fastClick;
    }
}
