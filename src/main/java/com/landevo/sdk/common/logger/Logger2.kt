/*
 * Writes the SDK's log through android.util.Log under the single tag LandevoSDK; each method runs
 * its message lambda itself before logging.
 */
package com.landevo.sdk.common.logger

import android.util.Log
import kotlin.reflect.KClass

/**
 * The SDK's log, with messages built only when called.
 */
object Logger2 {
    private const val TAG = "LandevoSDK"

    fun info(msg: () -> String) {
        Log.i(TAG, msg())
    }

    fun debug(msg: () -> String) {
        Log.d(TAG, msg())
    }

    fun warn(msg: () -> String) {
        Log.w(TAG, msg())
    }

    fun error(t: Throwable? = null, msg: () -> String) {
        Log.e(TAG, msg(), t)
    }
}

class ClassLogger(type: KClass<*>) {
    /**
     * Null for classes without a simple name, which then prints as null.
     */
    private val name = type.simpleName

    fun info(msg: () -> String) = Logger2.info { "$name: ${msg()}" }

    fun warn(msg: () -> String) = Logger2.warn { "$name: ${msg()}" }

    fun d(msg: () -> String) = Logger2.debug { "$name: ${msg()}" }
}
