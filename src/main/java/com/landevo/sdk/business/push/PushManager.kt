/*
 * Sends login and registration tracking to /flowsdk/track through the shared push sender. The enum
 * names become the event name and the data keys, e.g. UserId becomes "UserId"; the values pass
 * unchanged.
 */
package com.landevo.sdk.business.push

import com.landevo.sdk.business.BusinessInfo

enum class PushEvent { Login, Reg }

enum class PushKey { UserId, UserMethod, UserRegTime }

/**
 * Tracks the user's login and registration on the SDK's server.
 */
object PushManager {
    fun track(event: PushEvent, data: Map<PushKey, Any?>) {
        BusinessInfo.pushSender.value.postEvent(
            "/flowsdk/track",
            mapOf("event" to event.name, "data" to data.mapKeys { it.key.name }),
            retryTimes = 2,
        )
    }
}
