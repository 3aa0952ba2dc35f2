package com.landevo.sdk.business.ads

import com.landevo.sdk.common.event.EventHandlerContext

class BannerManager {
    private class BannerTypeInfo : AdIdentity {
        override val id: String
            get() = AdPlatformIds.nextUniqueId()
        override val name = "4"
    }

    /**
     * These wrap manager methods as function objects bound to one receiver, so they can be passed
     * where an event callback of this shape is expected.
     */
    internal class BannerInitReference(private val receiver: BannerManager) :
        (Int, Any?, EventHandlerContext) -> Unit {
        override fun invoke(eventType: Int, dep1: Any?, global: EventHandlerContext) {
            receiver.onInit(eventType, dep1, global)
        }
    }

    internal class BannerShowReference(private val receiver: BannerManager) :
        (Int, BannerManager.ShowOptions, EventHandlerContext) -> Unit {
        override fun invoke(eventType: Int, dep1: BannerManager.ShowOptions, global: EventHandlerContext) {
            receiver.onShow(eventType, dep1, global)
        }
    }

    internal class BannerHideReference(private val receiver: BannerManager) :
        (Int, Any?, EventHandlerContext) -> Unit {
        override fun invoke(eventType: Int, dep1: Any?, global: EventHandlerContext) {
            receiver.onHide(eventType, dep1, global)
        }
    }

    internal class BannerResumeReference(private val receiver: BannerManager) :
        (Int, Any?, EventHandlerContext) -> Unit {
        override fun invoke(eventType: Int, dep1: Any?, global: EventHandlerContext) {
            receiver.onResume(eventType, dep1, global)
        }
    }
}
