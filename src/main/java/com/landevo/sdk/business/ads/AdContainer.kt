/*
 * Keeps one platform's pool of loaded banners for the banner ranking. refresh prunes the pool and
 * loads one more ad, collectCandidates copies the ads still in play into the caller's list, and
 * show takes the winner out of the pool before drawing it.
 */
package com.landevo.sdk.business.ads

import com.landevo.sdk.business.ads.BannerManager.AdPosition
import com.landevo.sdk.common.logger.Logger2
import com.landevo.sdk.common.util.AppUtils

/**
 * One platform's banners for one position: it keeps the ads it loaded until one is shown or
 * spent (see LoadedAd.isAvailable).
 */
abstract class AdContainer {
    abstract val platformName: String
    abstract val slotId: String

    /**
     * Ads loaded and not yet shown or pruned; show removes an ad, or refresh removes it once its
     * isAvailable(now) answers true.
     */
    private val loaded = mutableListOf<LoadedAd>()

    abstract fun loadAd(fn: (LoadedAd?, Throwable?) -> Unit)

    abstract fun showAd(pad: LoadedAd, position: AdPosition)

    abstract fun destroyAd(pad: LoadedAd, position: AdPosition)

    /**
     * Drops the spent ads and loads one more.
     */
    fun refresh(now: Long) {
        // Pruning runs before the new load starts; the new ad joins the pool in the load's
        // callback, and a failed load adds nothing.
        loaded.removeAll { it.isAvailable(now) }
        loadAd { ad, error ->
            if (ad != null) loaded.add(ad) else Logger2.debug { "$platformName banner load failed: $error" }
        }
    }

    fun collectCandidates(now: Long, list: MutableList<LoadedAd>) {
        // Appends to list instead of replacing it, so several containers can fill one list; the
        // ads stay in the pool until show removes one.
        loaded.filterTo(list) { !it.isAvailable(now) }
    }

    fun show(ad: LoadedAd, position: AdPosition) {
        // Removed before showAd, so the ad can never be a candidate again.
        loaded.remove(ad)
        showAd(ad, position)
    }

}

/**
 * A loaded banner. priority is its price; isAvailable(now) is true once it is spent (expired or
 * told it lost), and then it is no longer a candidate.
 */
abstract class LoadedAd(val container: AdContainer) {
    val id = AdPlatformIds.nextUniqueId()
    val timestamp = AppUtils.now()
    abstract val price: Double
    abstract val platformName: String
    val priority: Double get() = price

    abstract fun isExpired(now: Long): Boolean

    abstract fun isAvailable(now: Long): Boolean

    abstract fun notifyWin(bidPrice: Double, secondName: String)

    abstract fun notifyLoss(bidPrice: Double, firstName: String)

    /**
     * This ad won; priority and timestamp are the runner-up's. The ranking carries no names, so
     * the name told is this ad's platform.
     */
    fun setRankingAfter(priority: Double, timestamp: Long) {
        // timestamp here is the parameter, the runner-up's load time, not this ad's own timestamp.
        Logger2.debug { "$platformName banner $id won over one loaded at $timestamp" }
        // The runner-up's priority is passed to notifyWin as the bid price.
        notifyWin(priority, platformName)
    }

    /**
     * This ad lost to the winner with this priority and timestamp.
     */
    fun setRankingBefore(priority: Double, timestamp: Long) {
        Logger2.debug { "$platformName banner $id lost to one loaded at $timestamp" }
        notifyLoss(priority, platformName)
    }
}

/**
 * What an impression report says about the ad.
 */
interface AdInfo {
    val platformName: String
    val networkName: String
    val slotId: String
    val price: Double
    val currency: String
    val placement: String
    val matchType: String
}
