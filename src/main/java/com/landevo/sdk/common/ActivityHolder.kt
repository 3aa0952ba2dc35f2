/*
 * Keeps one process-wide, unsynchronized reference to the current Activity, null when unset.
 */
package com.landevo.sdk.common

import android.app.Activity

/**
 * Holds the Activity the SDK draws on: set by Landevo_SDKAndroid's lifecycle calls and by
 * Landevo_ReceiverActivity while it is on top.
 */
object ActivityHolder {
    var activity: Activity? = null
}
