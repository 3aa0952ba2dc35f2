/*
 * Puts work on the Android main thread through one Handler, created on first use.
 */
package com.landevo.sdk.common.executor

import android.os.Handler
import android.os.Looper
import kotlin.time.Duration

/**
 * Runs work on the main looper.
 */
object MainExecutor {
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Runs at once on the main thread, else posts.
     */
    fun execute(fn: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) fn() else post(fn)
    }

    fun post(fn: () -> Unit) {
        // Queues even when called on the main thread, so fn runs after the current message.
        handler.post(fn)
    }

    fun postDelayed(delay: Duration, fn: () -> Unit) {
        handler.postDelayed(fn, delay.inWholeMilliseconds)
    }
}
