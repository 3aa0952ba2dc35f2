/*
 * Looks up strings through ContextUtil's current activity, so one must be set.
 */
package com.brirator.core.util;

import android.app.Activity;

public class ResourceUtil {

    /**
     * The string resource of that name in the app's package.
     */
    public static String findStringByName(String name) {
        Activity activity = ContextUtil.getCurrentActivity();
        // An unknown name gives id 0, and getString then throws.
        return activity.getString(activity.getResources().getIdentifier(name, "string", activity.getPackageName()));
    }
}
