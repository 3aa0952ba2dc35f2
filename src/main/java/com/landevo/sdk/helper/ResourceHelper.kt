/*
 * Resolves resources by name at run time through getIdentifier, converts dp to pixels and
 * downloads bitmaps; loadBitmap starts a fresh thread per call and answers on the main thread.
 */
package com.landevo.sdk.helper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.TypedValue
import com.landevo.sdk.common.executor.MainExecutor
import com.landevo.sdk.common.logger.Logger2
import java.net.URL
import kotlin.concurrent.thread

/**
 * Resources of the context's package, looked up by name.
 */
object ResourceHelper {
    private fun identifier(context: Context, resName: String, type: String): Int =
        context.resources.getIdentifier(resName, type, context.packageName)

    fun getLayoutId(context: Context, resName: String): Int = identifier(context, resName, "layout")

    fun getViewId(context: Context, resName: String): Int = identifier(context, resName, "id")

    fun getDrawableId(context: Context, resName: String): Int = identifier(context, resName, "drawable")

    /**
     * An unknown name gives id 0, on which getString throws.
     */
    fun getString(context: Context, resName: String): String = context.getString(identifier(context, resName, "string"))

    fun dpToPx(context: Context, dp: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics).toInt()

    /**
     * Downloads off the main thread and answers on it, with null on any failure.
     */
    fun loadBitmap(url: String, fn: (Bitmap?) -> Unit) {
        thread {
            val bitmap = try {
                // Undecodable data yields null without an exception; only I/O and URL errors are
                // logged.
                URL(url).openStream().use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                Logger2.error(e) { "loadBitmap $url" }
                null
            }
            MainExecutor.post { fn(bitmap) }
        }
    }
}
