/*
 * Loads Bigo banner ads, returns each loaded one as a wrapper that carries its bid price and
 * win/loss reporting, and places its view at a screen position. loadAd builds a request whose
 * listener turns the SDK result into either a BigoBannerWrapper or an Exception holding the error
 * code and message. showAd takes that wrapper, attaches a listener that reports impressions to
 * AdImpressionTracker, and hands the view to AdFallback. destroyAd undoes showAd by clearing the
 * position first and then destroying the native ad, so it must get the same wrapper and position
 * that were shown.
 */
package com.landevo.sdk.business.ads.bigo

import android.view.Gravity
import android.widget.FrameLayout
import com.landevo.sdk.business.ads.AdContainer
import com.landevo.sdk.business.ads.AdFallback
import com.landevo.sdk.business.ads.AdImpressionTracker
import com.landevo.sdk.business.ads.AdInfo
import com.landevo.sdk.business.ads.AdRegistry
import com.landevo.sdk.business.ads.BannerManager.AdPosition
import com.landevo.sdk.business.ads.LoadedAd
import com.landevo.sdk.common.logger.Logger2
import kotlinx.atomicfu.atomic
import sg.bigo.ads.api.AdError
import sg.bigo.ads.api.AdInteractionListener
import sg.bigo.ads.api.AdLoadListener
import sg.bigo.ads.api.AdSize
import sg.bigo.ads.api.BannerAd
import sg.bigo.ads.api.BannerAdLoader
import sg.bigo.ads.api.BannerAdRequest

class BigoBannerAd : AdContainer() {

    override val platformName: String get() = BigoPlatform.platformName

    override val slotId: String get() = BigoPlatform.bannerUnitId

    override fun loadAd(fn: (LoadedAd?, Throwable?) -> Unit) {
        // A new request and loader are built on every call, and only AdSize.BANNER is requested
        // for the configured slot.
        val adRequest = BannerAdRequest.Builder()
            .withSlotId(slotId)
            .withAdSizes(AdSize.BANNER)
            .build()

        val loader = BannerAdLoader.Builder()
            .withAdLoadListener(BigoBannerLoadListener(fn, this))
            .build()

        loader.loadAd(adRequest)
    }

    override fun showAd(
        pad: LoadedAd,
        position: AdPosition
    ) {
        // pad must be a wrapper produced by this class's load listener; any other LoadedAd makes
        // this cast throw ClassCastException.
        val bigoWrapper = pad as BigoBannerWrapper
        val ad = bigoWrapper.ad

        ad.setAdInteractionListener(object : AdInteractionListener {
            override fun onAdImpression() {
                // Identity and placement are read from AdRegistry when the impression fires, not
                // when showAd ran, so they reflect whatever is current at that moment.
                val identity = AdRegistry.currentIdentity.value
                // 复用现有的 BigoBannerInfo 类
                val adInfo = BigoBannerInfo(ad)
                // 从 AdRegistry 获取 placement
                val placement = AdRegistry.currentPlacement.value
                AdImpressionTracker.track(identity, adInfo, placement)
                Logger2.info { "BigoBanner onAdImpression" }
            }

            override fun onAdClicked() {
                Logger2.info { "BigoBanner onAdClicked" }
            }

            override fun onAdOpened() {
                Logger2.info { "BigoBanner onAdOpened" }
            }

            override fun onAdClosed() {
                Logger2.info { "BigoBanner onAdClosed" }
            }

            override fun onAdError(adError: AdError) {
                Logger2.error { "BigoBanner onAdError,code=${adError.code},msg=${adError.message}" }
            }
        })

        // Wrap-content size with centered gravity keeps the banner at its own measured size in the
        // middle of a FrameLayout parent.
        val adView = ad.adView()
        val layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        )
        adView.layoutParams = layoutParams

        AdFallback.showAd(adView, position)
    }

    /**
     * 销毁广告并重置状态
     */
    override fun destroyAd(pad: LoadedAd, position: AdPosition) {
        AdFallback.clearPosition(position) // 清理 UI 容器

        val bigoWrapper = pad as BigoBannerWrapper
        val ad = bigoWrapper.ad
        ad.destroy()
    }

    /**
     * Adapts the SDK load callbacks to the (ad, error) callback, so in each call exactly one of
     * the two arguments is non-null.
     */
    private class BigoBannerLoadListener(
        private val callback: (LoadedAd?, Throwable?) -> Unit,
        private val owner: BigoBannerAd
    ) : AdLoadListener<BannerAd> {
        override fun onError(err: AdError) {
            callback(null, Exception("code=${err.code},msg=${err.message}"))
        }

        override fun onAdLoaded(ad: BannerAd) {
            // BigoBannerWrapper is an inner class, so it is constructed through the owning
            // BigoBannerAd, which is also what it passes to LoadedAd.
            callback(owner.BigoBannerWrapper(ad), null)
        }
    }

    /**
     * Bigo Banner 实现 LoadedAd
     */
    inner class BigoBannerWrapper(val ad: BannerAd) : LoadedAd(this@BigoBannerAd) {

        /** 广告价格 */
        override val price: Double
            get() = ad.bid?.price ?: 0.0

        override fun isExpired(now: Long): Boolean = ad.isExpired()

        override fun notifyWin(bidPrice: Double, secondName: String) {
            ad.getBid()?.notifyWin(bidPrice, secondName)
        }

        // 是否已通知过竞价失败
        private val lossNotified = atomic(false)

        override val platformName: String get() = BigoPlatform.platformName

        override fun isAvailable(now: Long): Boolean {
            // 如果已经通知过失败，Available 应该为 true（已被使用）
            if (lossNotified.value) return true
            // 使用 Bigo SDK 原生的 isExpired 判断
            return isExpired(now)
        }

        /**
         * The flag is set before the SDK is told, so isAvailable sees the loss even when the bid
         * is null and no notice is sent.
         */
        override fun notifyLoss(bidPrice: Double, firstName: String) {
            lossNotified.value = true
            ad.getBid()?.notifyLoss(bidPrice, firstName, 101)
        }
    }

    /**
     * Bigo Banner 的广告元数据实现
     */
    inner class BigoBannerInfo(ad: BannerAd) : AdInfo {
        override val platformName: String get() = BigoPlatform.platformName
        override val networkName: String get() = BigoPlatform.platformName
        override val slotId: String get() = this@BigoBannerAd.slotId
        /**
         * Unlike the wrapper's price getter, this value is read once when the info object is
         * created; a missing bid gives 0.0.
         */
        override val price: Double = ad.bid?.price ?: 0.0
        override val currency: String get() = "USD"
        override val placement: String = ""
        override val matchType: String = "exact"
    }
}
