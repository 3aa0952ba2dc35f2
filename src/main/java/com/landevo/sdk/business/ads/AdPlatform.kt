/*
 * Gives each ad network a one-time start: init reads its ids through loadConfig, then starts its
 * SDK and marks it initialized. AdPlatforms holds the known networks, starts the enabled ones with
 * config read from string resources, and names the adapter that app-open ads use.
 */
package com.landevo.sdk.business.ads

import com.landevo.sdk.business.ads.bigo.BigoInterstitialAd
import com.landevo.sdk.business.ads.bigo.BigoPlatform
import com.landevo.sdk.common.ActivityHolder
import com.landevo.sdk.helper.ResourceHelper

/**
 * An ad network: its ids come from loadConfig, its SDK starts in initSdk, and its ad getters
 * answer null until then.
 */
abstract class AdPlatform {
    abstract val platformName: String
    abstract val isEnabled: Boolean
    abstract val rewardVideo: AdAdapter?
    abstract val interstitial: AdAdapter?
    abstract val banner: AdContainer?

    private var initialized = false

    abstract fun initSdk(mode: Int)

    abstract fun loadConfig(configGet: (String) -> String)

    fun isInitialized() = initialized

    /**
     * Once: loadConfig, then initSdk.
     */
    fun init(mode: Int, configGet: (String) -> String) {
        // Later calls return here, so config is read only once; if loadConfig or initSdk throws,
        // initialized stays false and the next call tries again.
        if (initialized) return
        loadConfig(configGet)
        initSdk(mode)
        initialized = true
    }
}

object AdPlatforms {
    val platforms: List<AdPlatform> = listOf(BigoPlatform)

    /**
     * Starts each enabled platform once, with its config read from the string resources it names.
     */
    fun init() {
        // Throws when ActivityHolder holds no activity; the resource lookups below read through
        // it.
        val activity = ActivityHolder.activity!!
        platforms.filter { it.isEnabled }.forEach { it.init(0) { name -> ResourceHelper.getString(activity, name) } }
    }

    /**
     * The adapter app-open ads load through: Bigo's interstitial (its loads fail while Bigo is not
     * started).
     */
    fun getActiveAdapter(): AdAdapter = BigoInterstitialAd.instance
}
