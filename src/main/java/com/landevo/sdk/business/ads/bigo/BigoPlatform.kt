/*
 * Holds the Bigo app and slot IDs, initializes the Bigo SDK, and decides which Bigo adapters are
 * offered. loadConfig has to fill the IDs before initSdk or the getters are used: initSdk does
 * nothing when the app ID is empty, and each getter returns null unless the platform is
 * initialized and both the app ID and its own slot ID are non-empty. The interstitial and reward
 * getters return shared singletons, while the banner getter creates a new BigoBannerAd on every
 * access.
 */
package com.landevo.sdk.business.ads.bigo

import com.applovin.sdk.AppLovinSdk
import com.landevo.sdk.business.ads.AdAdapter
import com.landevo.sdk.business.ads.AdContainer
import com.landevo.sdk.business.ads.AdPlatform
import com.landevo.sdk.common.ActivityHolder
import com.landevo.sdk.common.logger.Logger2
import org.json.JSONObject
import sg.bigo.ads.BigoAdSdk
import sg.bigo.ads.ConsentOptions
import sg.bigo.ads.api.AdConfig

object BigoPlatform : AdPlatform() {

    override val platformName get() = "bigo"
    override val isEnabled: Boolean = true

    /**
     * Volatile so that IDs written by loadConfig are visible to any thread that later reads them.
     */
    @Volatile
    var appId = ""

    @Volatile
    var rewardUnitId = ""

    @Volatile
    var interstitialUnitId = ""

    @Volatile
    var bannerUnitId = ""

    /**
     * Bigo 加载请求携带的 mediationInfo（懒加载，全局复用）
     */
    val mediationInfo by lazy {
        // If building the JSON throws, the exception is swallowed and the empty string becomes the
        // cached value, because lazy runs this block only once per process.
        var json = ""
        try {
            val jsonObject = JSONObject()
            jsonObject.putOpt("mediationName", "max")
            jsonObject.putOpt("mediationVersion", AppLovinSdk.VERSION)
            jsonObject.putOpt("adapterVersion", BigoAdSdk.getSDKVersion())
            json = jsonObject.toString()
        } catch (e: Throwable) {

        }
        json
    }

    override fun initSdk(mode: Int) {
        Logger2.info { "PlatformBigo initSDK-${appId}" }
        if (appId.isEmpty()) {
            Logger2.info { "PlatformBigo appId empty" }
            return
        }

        // 设置 GDPR 和 CCPA 同意
        BigoAdSdk.setUserConsent(ActivityHolder.activity!!, ConsentOptions.GDPR, true)
        BigoAdSdk.setUserConsent(ActivityHolder.activity!!, ConsentOptions.CCPA, true)

        val adConfig = AdConfig.Builder()
            .setAppId(appId)
            .build()
        // ActivityHolder.activity must be non-null at this point; each !! throws
        // NullPointerException otherwise. The completion lambda only logs.
        BigoAdSdk.initialize(ActivityHolder.activity!!, adConfig) {
            Logger2.info { "PlatformBigo initialized" }
        }
    }

    /**
     * Values are stored exactly as returned; an empty result for any ID makes the matching getter
     * below return null.
     */
    override fun loadConfig(configGet: (String) -> String) {
        // Bigo 使用 appId + slotId 方式
        appId = configGet("landevo_res_AD_BIGO_APP_ID")
        rewardUnitId = configGet("landevo_res_AD_BIGO_REWARD_UNION_ID")
        interstitialUnitId = configGet("landevo_res_AD_BIGO_INTER_UNION_ID")
        bannerUnitId = configGet("landevo_res_AD_BIGO_BANNER_UNION_ID")
    }

    /**
     * 返回 Bigo 激励视频广告实例（单例，全局复用）
     */
    override val rewardVideo: AdAdapter?
        get() = if (isInitialized() && appId.isNotEmpty() && rewardUnitId.isNotEmpty()) BigoRewardVideoAd.instance else null

    /**
     * 返回 Bigo 插屏广告实例（单例，全局复用）
     */
    override val interstitial: AdAdapter?
        get() = if (isInitialized() && appId.isNotEmpty() && interstitialUnitId.isNotEmpty()) BigoInterstitialAd.instance else null

    /**
     * 返回新的 Bigo Banner 广告实例
     */
    override val banner: AdContainer?
        get() = if (isInitialized() && appId.isNotEmpty() && bannerUnitId.isNotEmpty()) BigoBannerAd() else null
}
