/*
 * Runs one full-screen ad kind from preload to show. preload tries the providers in order until
 * one adapter loads an ad, which it keeps in loaded. onShow records its options in waitingShow, so
 * a show asked for before the load ends is served when the ad arrives, or told of the failure.
 * Each load result is sent on preloadEvent and each show on showEvent, and ShowListener turns the
 * shown ad's events into calls of the options' callback.
 */
package com.landevo.sdk.business.ads

import com.landevo.sdk.business.LocalizedText
import com.landevo.sdk.business.ResultCode
import com.landevo.sdk.common.event.EventBus
import com.landevo.sdk.common.event.EventHandlerContext
import com.landevo.sdk.common.logger.ClassLogger
import com.landevo.sdk.common.util.AppUtils

/**
 * A full-screen ad kind (typeNumber names it in tracking). It keeps one loaded ad: a preload loads
 * it through the first of getAdProviders() that answers one, and a show waits for that load.
 */
abstract class AdBase(val typeNumber: String, val preloadEvent: Int, val showEvent: Int) {
    val tag = ClassLogger(this::class)

    /**
     * At most one ready ad; show clears it, so each show after the first needs a new load.
     */
    private var loaded: FullScreenAd? = null
    /**
     * True from preload until load finds an ad or runs out of providers; while it is true, a
     * second preload starts no parallel load.
     */
    private var loading = false
    /**
     * The options of a show waiting for a load; a later onShow replaces them, so only the newest
     * waiter is answered.
     */
    private var waitingShow: VideoAdShowOptions? = null

    abstract fun getAdProviders(): List<AdAdapter>

    /**
     * Loads an ad unless one is loaded or on the way; the preload event is answered 1 once it is
     * loaded, 0 when no provider loads one.
     */
    fun callPreload(eventType: Int, data: Any?, global: EventHandlerContext) = preload()

    private fun preload() {
        if (loading || loaded != null) return
        loading = true
        AdPlatforms.init()
        load(getAdProviders())
    }

    private fun load(providers: List<AdAdapter>, error: Throwable? = null) {
        val adapter = providers.firstOrNull()
        // No provider is left. With providers A and B, A failing and then B failing lands here
        // with B's error, which goes to the waiting show.
        if (adapter == null) {
            loading = false
            tag.d { "load failed: $error" }
            EventBus.sendResult(preloadEvent, 0, ResultCode.Fail.ordinal)
            waitingShow?.let { it.callback(0, LocalizedText[ResultCode.Fail], error?.message ?: "") }
            waitingShow = null
            return
        }
        // A provider that answers no ad passes its error on while the remaining ones are tried;
        // the first ad ends the walk.
        adapter.loadAd { ad, e ->
            if (ad == null) return@loadAd load(providers.drop(1), e)
            loading = false
            loaded = ad
            EventBus.sendResult(preloadEvent, 1, ResultCode.Success.ordinal)
            // A show that arrived during the load is served now.
            waitingShow?.let { show(it) }
        }
    }

    /**
     * Shows the loaded ad, or waits for it (loading one if none is on the way).
     */
    open fun onShow(eventType: Int, data: VideoAdShowOptions, global: EventHandlerContext) {
        // Re-arms the one-answer callback, so options reused for another show are answered again.
        data.answered = false
        waitingShow = data
        // With no ad, preload either starts a load or returns because one is running; in both
        // cases the end of the load serves waitingShow.
        if (loaded == null) preload() else show(data)
    }

    private fun show(options: VideoAdShowOptions) {
        val ad = loaded ?: return
        // Cleared before interceptShow runs, so a blocked show is dropped and not served later.
        waitingShow = null
        val request = AdShowRequest(typeNumber)
        // A blocked show keeps the ad for the next one.
        if (interceptShow(request, options)) return
        loaded = null
        // The show event is answered before showAd runs; an error while showing reaches only
        // options.callback, as event 0.
        EventBus.sendResult(showEvent, 1, ResultCode.Success.ordinal)
        ad.owner.showAd(request, ad, ShowListener(request, options))
    }

    /**
     * Called before each show; true blocks it. It may replace options.callback, which the ad's
     * events then go to.
     */
    open fun interceptShow(ad: AdShowRequest, options: VideoAdShowOptions): Boolean = false

    /**
     * Passes the shown ad's events to options.callback as (event, time, ext): 1 impression,
     * 2 clicked, 3 opened, 4 closed, 5 rewarded, 0 error (ext: its message).
     */
    private inner class ShowListener(private val request: AdShowRequest, private val options: VideoAdShowOptions) :
        FullScreenListener {
        private fun answer(event: Int, ext: String = "") = options.callback(event, AppUtils.now().toString(), ext)

        override fun onImpression(event: AdInfo) {
            // Only impressions are tracked, under this show's request and with an empty placement.
            AdImpressionTracker.track(request, event, "")
            answer(1)
        }

        override fun onClicked(event: AdInfo) = answer(2)

        override fun onOpened(event: AdInfo) = answer(3)

        override fun onClosed() = answer(4)

        override fun onRewarded() = answer(5)

        override fun onError(e: Throwable) = answer(0, e.message ?: "")
    }
}

/**
 * One platform's loader and shower of one full-screen ad kind.
 */
abstract class AdAdapter {
    abstract val platformName: String
    abstract val slotId: String

    abstract fun loadAd(fn: (FullScreenAd?, Throwable?) -> Unit)

    abstract fun showAd(ad: AdShowRequest, pad: FullScreenAd, listener: FullScreenListener)

}

/**
 * A loaded full-screen ad; owner shows it.
 */
abstract class FullScreenAd(val owner: AdAdapter)

interface FullScreenListener {
    fun onImpression(event: AdInfo)
    fun onClicked(event: AdInfo)
    fun onOpened(event: AdInfo)
    fun onClosed()
    fun onError(e: Throwable)
    fun onRewarded()
}

/**
 * One show of an ad kind: name is the kind's typeNumber, id is new for each show.
 */
class AdShowRequest(override val name: String) : AdIdentity {
    override val id = AdPlatformIds.nextUniqueId()
}

/**
 * The game's show options. The game's callback hears one answer a show: the first of its result
 * (shown, stopped or load failed) and the ad's events. A callback set later hears every call.
 */
class VideoAdShowOptions(callback: (Int, String, String) -> Unit) {
    /**
     * Set by the first call of the wrapper; onShow clears it to open a new show.
     */
    internal var answered = false
    var callback: (Int, String, String) -> Unit = { code, message, ext ->
        if (!answered) callback(code, message, ext)
        answered = true
    }
}
