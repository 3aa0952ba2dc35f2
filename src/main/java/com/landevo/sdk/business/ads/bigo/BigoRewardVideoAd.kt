/*
 * Loads and shows Bigo rewarded video ads through one shared adapter instance. loadAd attaches
 * BigoPlatform's mediation info and reports either a BigoFullScreenWrapper or an Exception built
 * from the SDK error code and message. showAd narrows the wrapper's ad to RewardVideoAd, installs
 * a listener that forwards impression, click, open and reward events, and starts playback. On
 * close or error the native ad is destroyed before the caller's listener is told, so each loaded
 * ad can be shown only once.
 */
package com.landevo.sdk.business.ads.bigo

import com.landevo.sdk.business.ads.AdAdapter
import com.landevo.sdk.business.ads.AdShowRequest
import com.landevo.sdk.business.ads.FullScreenAd
import com.landevo.sdk.business.ads.FullScreenListener
import sg.bigo.ads.api.AdError
import sg.bigo.ads.api.AdLoadListener
import sg.bigo.ads.api.RewardAdInteractionListener
import sg.bigo.ads.api.RewardVideoAd
import sg.bigo.ads.api.RewardVideoAdLoader
import sg.bigo.ads.api.RewardVideoAdRequest

class BigoRewardVideoAd : AdAdapter() {

    companion object {
        /**
         * Created on first access; BigoPlatform.rewardVideo hands out this same object.
         */
        val instance by lazy { BigoRewardVideoAd() }
    }

    override val platformName: String get() = BigoPlatform.platformName

    override val slotId: String get() = BigoPlatform.rewardUnitId

    override fun loadAd(fn: (FullScreenAd?, Throwable?) -> Unit) {
        val adRequest = RewardVideoAdRequest.Builder().withSlotId(slotId).build()
        val rewardVideoAdLoader = RewardVideoAdLoader.Builder()
            .withExt(BigoPlatform.mediationInfo)
            .withAdLoadListener(BigoRewardLoadListener(fn, this))
            .build()
        rewardVideoAdLoader.loadAd(adRequest)
    }

    override fun showAd(ad: AdShowRequest, pad: FullScreenAd, listener: FullScreenListener) {
        val bigoWrapper = pad as BigoFullScreenWrapper
        // The wrapper type is shared with the interstitial adapter, so its ad is narrowed here; a
        // wrapper whose ad is not a RewardVideoAd makes this cast throw ClassCastException.
        val rewardVideoAd = bigoWrapper.ad as RewardVideoAd

        rewardVideoAd.setAdInteractionListener(
            BigoRewardInteractionListener(rewardVideoAd, listener, this)
        )
        rewardVideoAd.show()
    }

    private class BigoRewardLoadListener(
        private val callback: (FullScreenAd?, Throwable?) -> Unit,
        private val owner: BigoRewardVideoAd
    ) : AdLoadListener<RewardVideoAd> {
        override fun onError(adError: AdError) {
            callback(null, Exception("code=${adError.code},msg=${adError.message}"))
        }

        override fun onAdLoaded(ad: RewardVideoAd) {
            callback(BigoFullScreenWrapper(owner, ad), null)
        }
    }

    private class BigoRewardInteractionListener(
        private val ad: RewardVideoAd,
        private val listener: FullScreenListener,
        private val owner: BigoRewardVideoAd
    ) : RewardAdInteractionListener {
        override fun onAdImpression() {
            listener.onImpression(BigoFullScreenEvent(owner, ad))
        }

        override fun onAdClicked() {
            listener.onClicked(BigoFullScreenEvent(owner, ad))
        }

        override fun onAdOpened() {
            listener.onOpened(BigoFullScreenEvent(owner, ad))
        }

        override fun onAdClosed() {
            // The native ad is released before the listener hears of the close, so this ad must
            // not be shown again afterwards.
            ad.destroy()
            listener.onClosed()
        }

        override fun onAdError(adError: AdError) {
            ad.destroy()
            listener.onError(Exception("code=${adError.code},msg=${adError.message}"))
        }

        /**
         * The reward arrives through its own callback, separate from close, so the caller learns
         * of it only through onRewarded and not from onClosed.
         */
        override fun onAdRewarded() {
            listener.onRewarded()
        }
    }
}
