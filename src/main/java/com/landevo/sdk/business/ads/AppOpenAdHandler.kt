/*
 * Handles app-open ad events: preload once Init is done, show, and stop. state is 0 when idle, 1
 * while a show waits with its callback held, and 2 after a stop. A stop in state 1 reports code 0
 * with the stop text to the held callback. In state 2, interceptShow tracks open_stop and returns
 * true. Otherwise it swaps the request's callback for a logging stub, reports success once to any
 * held callback and resets to 0.
 */
package com.landevo.sdk.business.ads

import com.landevo.sdk.business.EventCategory
import com.landevo.sdk.business.LocalizedText
import com.landevo.sdk.business.ResultCode
import com.landevo.sdk.common.event.EventHandle
import com.landevo.sdk.common.event.EventHandler
import com.landevo.sdk.common.event.EventHandlerContext
import com.landevo.sdk.common.event.EventRecord
import com.landevo.sdk.common.event.EventRegistration
import com.landevo.sdk.common.event.EventRegistrationNoGuard
import com.landevo.sdk.common.event.EventRegistrationSimple

class AppOpenAdHandler : AdBase(
    typeNumber = "1",
    preloadEvent = EventCategory.AdAppOpenPreload.ordinal,
    showEvent = EventCategory.AdAppOpenShow.ordinal
), EventHandler {

    private var state = 0
    private var onShowCallback: ((Int, String, String) -> Unit)? = null

    override fun eventRecords(): List<EventRecord<*>> = emptyList()
    override fun bindQueue(queue: EventHandle): Unit = Unit

    /**
     * Only the currently active adapter provides ads.
     */
    override fun getAdProviders(): List<AdAdapter> {
        return listOf(AdPlatforms.getActiveAdapter())
    }

    override fun registrations(): List<EventRegistration<*, *>> {
        return listOf(
            EventRegistrationSimple(EventCategory.AdAppOpenPreload.ordinal, ::callPreload).dependsOn(EventCategory.Init.ordinal),
            EventRegistrationNoGuard(EventCategory.AdAppOpenShow.ordinal, ::onShow),
            EventRegistrationNoGuard(EventCategory.AdAppOpenStop.ordinal, ::onAppOpenStop),
        )
    }

    override fun interceptShow(
        ad: AdShowRequest,
        options: VideoAdShowOptions,
    ): Boolean {
        // 检查是否被终止
        if (state == 2) {
            AdTracker.track(
                "open_stop",
                ad,
                AdPlatforms.getActiveAdapter().slotId,
                AdPlatforms.getActiveAdapter().platformName,
                mutableMapOf()
            )
            // State stays 2 here until the next onShow sets it back to 1.
            return true
        }

        // 换成只打印日志的回调
        options.callback = ::onPreloadFake

        // 还有等待中的回调时,回调一次成功
        onShowCallback?.invoke(1, LocalizedText[ResultCode.Success], "")

        // 重置状态
        state = 0
        onShowCallback = null
        return false
    }

    private fun onPreloadFake(eventType: Int, time: String, ext: String) {
        tag.d { "interceptOnShowPreload AppOpenAd fake callback" }
    }

    override fun onShow(eventType: Int, data: VideoAdShowOptions, global: EventHandlerContext) {
        // State and callback are set before the base show runs, so that onAppOpenStop can find
        // them.
        state = 1
        onShowCallback = data.callback
        super.onShow(eventType, data, global)
    }

    private fun onAppOpenStop(eventType: Int, data: Any?, global: EventHandlerContext) {
        // A stop before any show, or a repeated stop, is ignored; only a pending show is answered.
        if (state != 1) return
        onShowCallback!!(0, LocalizedText[ResultCode.AdAppOpenStop], "")
        state = 2
        onShowCallback = null
    }
}
