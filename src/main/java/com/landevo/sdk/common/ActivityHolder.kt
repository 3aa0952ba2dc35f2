package com.landevo.sdk.common

import android.app.Activity

/**
 * Holds the Activity the SDK draws on: set by Landevo_SDKAndroid's lifecycle calls and by
 * Landevo_ReceiverActivity while it is on top.
 */
object ActivityHolder {
    @get:JvmName("activityValue")
    @set:JvmName("activityValue")
    var activity: Activity? = null

    val currentActivity: Activity?
        @JvmName("currentActivityValue") get() = activity

    fun currentActivity(): Activity? = activity

    fun getCurrentActivity(): Activity? = activity

    fun topActivity(): Activity? = activity

    fun getActivity(): Activity? = activity
}
