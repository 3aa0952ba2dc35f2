/*
 * Reads and writes strings in the private brirator_sdk preferences file, reopened through
 * ContextUtil's current activity on each call.
 */
package com.brirator.core.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key-value storage in one preferences file of the current activity's app.
 */
public class SharedPreferencesUtils {

    private static SharedPreferences preferences() {
        return ContextUtil.getCurrentActivity().getSharedPreferences("brirator_sdk", Context.MODE_PRIVATE);
    }

    public static String getString(String key) {
        return preferences().getString(key, "");
    }

    public static void setString(String key, String value) {
        // apply shows the value to reads at once and writes it to disk later.
        preferences().edit().putString(key, value).apply();
    }
}
