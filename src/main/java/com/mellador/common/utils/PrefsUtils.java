/*
 * Reads and writes booleans and strings in one private SharedPreferences file, fetched anew on
 * each call from the Application that AppUtils holds, so AppUtils.init must run first.
 */
package com.mellador.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own preferences file in the application's storage.
 */
public class PrefsUtils {
    private static SharedPreferences prefs() {
        return AppUtils.getApplication().getSharedPreferences("common_sdk", Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        // apply writes to disk in the background, but the next get sees the new value at once.
        prefs().edit().putBoolean(key, value).apply();
    }

    public static String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }
}
