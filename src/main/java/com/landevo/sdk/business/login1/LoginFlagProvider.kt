/*
 * Answers the current login channel at once, or an empty string when no one is logged in.
 */
package com.landevo.sdk.business.login1

import com.landevo.sdk.business.BusinessInfo

object LoginFlagProvider {
    /**
     * fn hears how the user logged in ("guest", "fb", ..., "token").
     */
    fun fetch(fn: (String) -> Unit) = fn(BusinessInfo.loginState.channel.value ?: "")
}
