/*
 * Sends ad reports to the server's "/flowsdk/event" path through BusinessInfo's PushSender with no
 * retries, and gives each show or loaded ad a random id. AdTracker reports show events and
 * AdImpressionTracker reports impressions, both keyed by an AdIdentity.
 */
package com.landevo.sdk.business.ads

import com.landevo.sdk.business.BusinessInfo
import kotlinx.atomicfu.atomic
import java.util.UUID

/**
 * Who an ad is shown for: name is the ad kind's type number, id tells one show or impression.
 */
interface AdIdentity {
    val id: String
    val name: String
}

object AdPlatformIds {
    /**
     * A new random UUID string on every call.
     */
    fun nextUniqueId(): String = UUID.randomUUID().toString()
}

/**
 * The banner identity and placement that impressions are reported under (set by BannerManager).
 */
object AdRegistry {
    typealias AdPosition = BannerManager.AdPosition

    val currentIdentity = atomic<AdIdentity?>(null)
    val currentPlacement = atomic("")
}

/**
 * The views the banners draw into.
 */
object AdFallback : AdViewContainer()

private fun sendEvent(name: String, data: Map<String, Any?>) {
    BusinessInfo.pushSender.value.postEvent("/flowsdk/event", mapOf("event" to name, "data" to data), retryTimes = 0)
}

object AdTracker {
    /**
     * Sends event name for a show of ad, from the adapter with adId and adType, with extra.
     */
    fun track(name: String, ad: AdShowRequest, adId: String, adType: String, extra: MutableMap<String, Any?>) {
        // Writes into the caller's map and replaces any of these four keys it already held.
        extra["type"] = ad.name
        extra["show_id"] = ad.id
        extra["ad_id"] = adId
        extra["ad_type"] = adType
        sendEvent(name, extra)
    }
}

object AdImpressionTracker {
    fun track(identity: AdIdentity?, info: AdInfo, placement: String) {
        // A null identity sends null type and show_id; the placement argument is sent, not
        // info.placement.
        sendEvent(
            "ad_impression",
            mapOf(
                "type" to identity?.name,
                "show_id" to identity?.id,
                "platform" to info.platformName,
                "network" to info.networkName,
                "slot_id" to info.slotId,
                "price" to info.price,
                "currency" to info.currency,
                "placement" to placement,
                "match_type" to info.matchType,
            ),
        )
    }
}
