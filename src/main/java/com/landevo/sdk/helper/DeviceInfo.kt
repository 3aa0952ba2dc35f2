/*
 * Reads the screen's shape from the system's display metrics and the tablet class from an
 * activity's configuration.
 */
package com.landevo.sdk.helper

import android.app.Activity
import android.content.res.Resources

object DeviceInfo {
    /**
     * The screen's size in pixels, as "WxH".
     */
    fun screenSize(): String {
        val metrics = Resources.getSystem().displayMetrics
        return "${metrics.widthPixels}x${metrics.heightPixels}"
    }

    /**
     * A tall screen (longer side at least twice the shorter) that adaptive layouts serve.
     */
    fun isAdaptiveDevice(): Boolean {
        val metrics = Resources.getSystem().displayMetrics
        // E.g. 1080x2400 is adaptive (2400 >= 2160), and 1080x1920 is not.
        return maxOf(metrics.widthPixels, metrics.heightPixels) >= 2 * minOf(metrics.widthPixels, metrics.heightPixels)
    }

    /**
     * E.g. a smallest width of 411 dp is not a tablet.
     */
    fun isTablet(activity: Activity): Boolean = activity.resources.configuration.smallestScreenWidthDp >= 600
}
