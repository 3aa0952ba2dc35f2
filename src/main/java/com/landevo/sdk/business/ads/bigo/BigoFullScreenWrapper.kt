/*
 * Adapts Bigo interstitials to the SDK's ad types: the wrapper carries the loaded ad back to its
 * adapter for showing, and the event object reports the ad's facts to impression tracking.
 */
package com.landevo.sdk.business.ads.bigo

import com.landevo.sdk.business.ads.AdAdapter
import com.landevo.sdk.business.ads.AdInfo
import com.landevo.sdk.business.ads.FullScreenAd
import sg.bigo.ads.api.InterstitialAd

/**
 * A loaded Bigo interstitial or reward video ad, shown by owner.
 */
class BigoFullScreenWrapper(owner: AdAdapter, val ad: InterstitialAd) : FullScreenAd(owner)

/**
 * What a shown Bigo full-screen ad's events carry: the ad's facts.
 */
class BigoFullScreenEvent(private val owner: AdAdapter, ad: InterstitialAd) : AdInfo {
    override val platformName: String get() = BigoPlatform.platformName
    override val networkName: String get() = BigoPlatform.platformName
    override val slotId: String get() = owner.slotId
    /**
     * Read once at construction; an ad with no bid reports 0.0.
     */
    override val price: Double = ad.bid?.price ?: 0.0
    override val currency: String get() = "USD"
    override val placement: String = ""
    override val matchType: String = "exact"
}
