/*
 * Holds the latest init config; update replaces it whole, and getString answers an empty string
 * for a missing key.
 */
package com.landevo.sdk.business.init

import org.json.JSONObject

/**
 * The config of the server's init answer.
 */
object InitConfig {
    private var values = JSONObject()

    fun update(config: JSONObject) {
        values = config
    }

    fun getString(key: String): String = values.optString(key)
}
