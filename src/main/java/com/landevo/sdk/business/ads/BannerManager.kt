/*
 * Routes banner events to one BannerPositionManager per position. onInit decides the layout from
 * its data, attaches AdFallback's containers and starts every position loading before it sends
 * success. onShow stores the side and placement, refreshes, then reuses onResume. onResume pins
 * the container to the stored side and asks each manager to show. onHide only hides the container,
 * so the managers keep their state.
 */
package com.landevo.sdk.business.ads

import com.landevo.sdk.business.EventCategory
import com.landevo.sdk.business.ResultCode
import com.landevo.sdk.common.event.EventBus
import com.landevo.sdk.common.event.EventHandle
import com.landevo.sdk.common.event.EventHandler
import com.landevo.sdk.common.event.EventHandlerContext
import com.landevo.sdk.common.event.EventRecord
import com.landevo.sdk.common.event.EventRegistration
import com.landevo.sdk.common.event.EventRegistrationSimple

/**
 * The game's banner: init attaches AdFallback's containers, show loads and puts them at the top or
 * bottom with a banner in each position, hide hides them, resume shows them again.
 */
class BannerManager : EventHandler {
    /**
     * CENTER is the single full-width banner; LEFT and RIGHT are the two halves of the split
     * layout.
     */
    enum class AdPosition { CENTER, LEFT, RIGHT }

    /**
     * bottom: at the bottom of the screen, else the top. placement: reported with impressions.
     */
    class ShowOptions(val bottom: Boolean, val placement: String)

    /**
     * Empty before the first init, and replaced as a whole on each init.
     */
    private var managers = listOf<BannerPositionManager>()
    /**
     * Kept across hide and resume, so resume shows the container on the side last asked for; it is
     * the bottom until the first show.
     */
    private var bottom = true

    override fun eventRecords(): List<EventRecord<*>> = emptyList()

    override fun bindQueue(queue: EventHandle) = Unit

    // Show, hide and resume use the containers that init attaches.
    override fun registrations(): List<EventRegistration<*, *>> = listOf(
        EventRegistrationSimple(EventCategory.BannerInit.ordinal, BannerInitReference(this)).dependsOn(EventCategory.Init.ordinal),
        EventRegistrationSimple(EventCategory.BannerShow.ordinal, BannerShowReference(this)).dependsOn(EventCategory.BannerInit.ordinal),
        EventRegistrationSimple(EventCategory.BannerHide.ordinal, BannerHideReference(this)).dependsOn(EventCategory.BannerInit.ordinal),
        EventRegistrationSimple(EventCategory.BannerResume.ordinal, BannerResumeReference(this)).dependsOn(EventCategory.BannerInit.ordinal),
    )

    /**
     * data true (portrait disabled) gives two banners, left and right; else one in the center.
     * Each position starts loading.
     */
    fun onInit(eventType: Int, data: Any?, global: EventHandlerContext) {
        // Only a Boolean true counts; null or any other value gives the single center banner.
        val disablePortrait = data == true
        // Platforms are initialised before the managers, whose banner lists are read lazily from
        // AdPlatforms on the first refresh.
        AdPlatforms.init()
        AdFallback.attachContainers(disablePortrait)
        val positions = if (disablePortrait) listOf(AdPosition.LEFT, AdPosition.RIGHT) else listOf(AdPosition.CENTER)
        managers = positions.map { BannerPositionManager(it) }
        managers.forEach { it.refreshBanners() }
        EventBus.sendResult(eventType, 1, ResultCode.Success.ordinal)
    }

    fun onShow(eventType: Int, options: ShowOptions, global: EventHandlerContext) {
        bottom = options.bottom
        // Each show installs a fresh banner identity and the caller's placement in the registry
        // before the refresh below.
        AdRegistry.currentIdentity.value = BannerTypeInfo()
        AdRegistry.currentPlacement.value = options.placement
        managers.forEach { it.refreshBanners() }
        onResume(eventType, null, global)
    }

    fun onHide(eventType: Int, data: Any?, global: EventHandlerContext) = AdFallback.hideContainer()

    fun onResume(eventType: Int, data: Any?, global: EventHandlerContext) {
        AdFallback.showContainer(bottom)
        // Passing true lets each manager show even while its own re-show timer is pending.
        managers.forEach { it.doShow(true) }
    }

    private class BannerTypeInfo : AdIdentity {
        /**
         * This is a getter, so every read calls nextUniqueId again instead of keeping one id.
         */
        override val id: String
            get() = AdPlatformIds.nextUniqueId()
        override val name = "4"
    }

    /**
     * The registration wrappers are plain function objects that hold the manager and forward each
     * event to the matching method; BannerShowReference is the only one with a typed ShowOptions
     * payload.
     */
    internal class BannerInitReference(private val receiver: BannerManager) :
        (Int, Any?, EventHandlerContext) -> Unit {
        override fun invoke(eventType: Int, data: Any?, global: EventHandlerContext) {
            receiver.onInit(eventType, data, global)
        }
    }

    internal class BannerShowReference(private val receiver: BannerManager) :
        (Int, BannerManager.ShowOptions, EventHandlerContext) -> Unit {
        override fun invoke(eventType: Int, data: BannerManager.ShowOptions, global: EventHandlerContext) {
            receiver.onShow(eventType, data, global)
        }
    }

    internal class BannerHideReference(private val receiver: BannerManager) :
        (Int, Any?, EventHandlerContext) -> Unit {
        override fun invoke(eventType: Int, data: Any?, global: EventHandlerContext) {
            receiver.onHide(eventType, data, global)
        }
    }

    internal class BannerResumeReference(private val receiver: BannerManager) :
        (Int, Any?, EventHandlerContext) -> Unit {
        override fun invoke(eventType: Int, data: Any?, global: EventHandlerContext) {
            receiver.onResume(eventType, data, global)
        }
    }
}
