package com.pelreno.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelreno.app.App;

/**
 * Local key-value cache (SharedPreferences); a missing key returns null.
 */
public class CacheHelper {

    private static final CacheHelper INSTANCE = new CacheHelper();

    public static CacheHelper getInstance() {
        return INSTANCE;
    }

    private SharedPreferences preferences() {
        return App.getInstance().getSharedPreferences("cache", Context.MODE_PRIVATE);
    }

    public String getAsString(String key) {
        return preferences().getString(key, null);
    }

    public void put(String key, String value) {
        preferences().edit().putString(key, value).commit();
    }

    public void put(String key, boolean value) {
        put(key, String.valueOf(value));
    }
}
