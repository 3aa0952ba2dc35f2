/*
 * Keeps small SDK values in one private preferences file; reads fall back to 0 and false for
 * missing keys.
 */
package com.landevo.sdk.common.storage

import android.content.Context
import android.content.SharedPreferences

/**
 * The SDK's key-value store on SharedPreferences.
 */
class Storage(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("landevo_sdk", Context.MODE_PRIVATE)

    fun getLong(key: String): Long = prefs.getLong(key, 0L)

    /**
     * apply updates memory at once and writes to disk in the background.
     */
    fun putLong(key: String, value: Long) = prefs.edit().putLong(key, value).apply()

    fun getBoolean(key: String): Boolean = prefs.getBoolean(key, false)

    fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    fun put(key: String, value: String) = prefs.edit().putString(key, value).apply()

    companion object {
        // Not set by this class; it is null until some caller assigns it.
        var instance: Storage? = null
    }
}
