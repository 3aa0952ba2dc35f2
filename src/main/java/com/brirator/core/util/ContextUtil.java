/*
 * A single static slot, null until set, read on every call by BasicInfo, ResourceUtil and
 * SharedPreferencesUtils.
 */
package com.brirator.core.util;

import android.app.Activity;

/**
 * The game's current activity, kept by SdkEventManager from the lifecycle events.
 */
public class ContextUtil {

    private static Activity currentActivity;

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }
}
