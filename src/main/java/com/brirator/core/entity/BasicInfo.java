/*
 * Process-wide holder of app details. The version name is read fresh from the package manager on
 * every call, while the unique and device ids are plain fields that stay null until set.
 */
package com.brirator.core.entity;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.brirator.core.util.ContextUtil;

/**
 * The app's basic information, plus the ids the SDK init answers with.
 */
public class BasicInfo {

    private static final BasicInfo INSTANCE = new BasicInfo();

    private String uniqueId;
    private String deviceId;

    public static BasicInfo getInstance() {
        return INSTANCE;
    }

    /**
     * The app's versionName, from the current activity's package.
     */
    public String getVersionName() {
        // Needs ContextUtil's current activity to be set before the call.
        Activity activity = ContextUtil.getCurrentActivity();
        try {
            // Objects.toString turns a null versionName into an empty string, matching the
            // not-found case.
            return java.util.Objects.toString(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName, "");
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
