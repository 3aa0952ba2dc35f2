/*
 * Single mutable global for the AdProvider in use; it starts null.
 */
package com.landevo.sdk

import com.landevo.sdk.business.AdProvider

object ProviderHolder {
    /**
     * Set to MaodianHandler by Landevo_SDKAndroid.onCreate.
     */
    var adPlatform: AdProvider? = null
}
