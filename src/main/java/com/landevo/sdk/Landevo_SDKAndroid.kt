/*
 * Lifecycle hooks the game forwards from its activity. onCreate and onResume point
 * ActivityHolder.activity at the game's activity. onDestroy clears it only when the held activity
 * is already destroyed, so a newer activity holding the slot is kept. Pause, stop and activity
 * results are only logged.
 */
package com.landevo.sdk

import android.app.Activity
import android.content.Intent
import com.landevo.sdk.business.ads.AppOpenAdHandler
import com.landevo.sdk.business.ads.BannerManager
import com.landevo.sdk.business.login1.LoginManager3
import com.landevo.sdk.business.maodian.MaodianHandler
import com.landevo.sdk.common.ActivityHolder
import com.landevo.sdk.common.event.EventBus
import com.landevo.sdk.common.logger.Logger2
import com.landevo.sdk.common.storage.Storage

/**
 * The game's Activity lifecycle calls; onCreate starts the SDK.
 */
object Landevo_SDKAndroid {
    private var started = false

    /**
     * Holds the activity and, the first time, sets the provider and registers the SDK's handlers.
     */
    @JvmStatic
    fun onCreate(activity: Activity) {
        ActivityHolder.activity = activity
        // The flag lives as long as the process. A recreated activity, say after rotation, is only
        // held again, and the handlers are never added twice.
        if (started) return
        started = true
        // The application context keeps storage valid after this activity is gone.
        Storage.instance = Storage(activity.applicationContext)
        ProviderHolder.adPlatform = MaodianHandler
        EventBus.add(LoginManager3.getInstance())
        EventBus.add(AppOpenAdHandler())
        EventBus.add(BannerManager())
    }

    @JvmStatic
    fun onResume(activity: Activity) {
        ActivityHolder.activity = activity
    }

    @JvmStatic
    fun onPause(activity: Activity) {
        Logger2.debug { "onPause ${activity.localClassName}" }
    }

    @JvmStatic
    fun onStop() {
        Logger2.debug { "onStop" }
    }

    @JvmStatic
    fun onDestroy() {
        if (ActivityHolder.activity?.isDestroyed == true) ActivityHolder.activity = null
    }

    @JvmStatic
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Logger2.debug { "onActivityResult $requestCode $resultCode $data" }
    }
}
