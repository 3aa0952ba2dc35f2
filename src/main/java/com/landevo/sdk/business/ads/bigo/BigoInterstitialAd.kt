/*
 * Loads and shows Bigo interstitial ads through one shared adapter instance. loadAd attaches
 * BigoPlatform's mediation info and reports either a BigoFullScreenWrapper or an Exception built
 * from the SDK error code and message. showAd takes that wrapper, installs a listener that
 * forwards impression, click and open events as BigoFullScreenEvent objects, and starts the ad. On
 * close or error the native ad is destroyed before the caller's listener is told, so each loaded
 * ad can be shown only once.
 */
package com.landevo.sdk.business.ads.bigo

import com.landevo.sdk.business.ads.AdAdapter
import com.landevo.sdk.business.ads.AdShowRequest
import com.landevo.sdk.business.ads.FullScreenAd
import com.landevo.sdk.business.ads.FullScreenListener
import sg.bigo.ads.api.AdError
import sg.bigo.ads.api.AdInteractionListener
import sg.bigo.ads.api.AdLoadListener
import sg.bigo.ads.api.InterstitialAd
import sg.bigo.ads.api.InterstitialAdLoader
import sg.bigo.ads.api.InterstitialAdRequest

class BigoInterstitialAd : AdAdapter() {

    companion object {
        /**
         * Created on first access; BigoPlatform.interstitial hands out this same object.
         */
        val instance by lazy { BigoInterstitialAd() }
    }

    override val platformName: String get() = BigoPlatform.platformName

    override val slotId: String get() = BigoPlatform.interstitialUnitId

    override fun loadAd(fn: (FullScreenAd?, Throwable?) -> Unit) {
        val adRequest = InterstitialAdRequest.Builder().withSlotId(slotId).build()
        // A new loader is built for every request; mediationInfo is an empty string if building it
        // failed.
        val interstitialAdLoader = InterstitialAdLoader.Builder()
            .withExt(BigoPlatform.mediationInfo)
            .withAdLoadListener(BigoInterstitialLoadListener(fn, this))
            .build()
        interstitialAdLoader.loadAd(adRequest)
    }

    override fun showAd(ad: AdShowRequest, pad: FullScreenAd, listener: FullScreenListener) {
        // pad must come from a Bigo full-screen load; any other FullScreenAd makes this cast throw
        // ClassCastException.
        val bigoWrapper = pad as BigoFullScreenWrapper
        val interstitialAd = bigoWrapper.ad

        interstitialAd.setAdInteractionListener(
            BigoInterstitialInteractionListener(interstitialAd, listener, this)
        )
        interstitialAd.show()
    }

    private class BigoInterstitialLoadListener(
        private val callback: (FullScreenAd?, Throwable?) -> Unit,
        private val owner: BigoInterstitialAd
    ) : AdLoadListener<InterstitialAd> {
        override fun onError(adError: AdError) {
            callback(null, Exception("code=${adError.code},msg=${adError.message}"))
        }

        override fun onAdLoaded(ad: InterstitialAd) {
            callback(BigoFullScreenWrapper(owner, ad), null)
        }
    }

    private class BigoInterstitialInteractionListener(
        private val ad: InterstitialAd,
        private val listener: FullScreenListener,
        private val owner: BigoInterstitialAd
    ) : AdInteractionListener {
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
    }
}
