/*
 * Small shared helpers: nullable JSON reads, the clock, process exit and AES decryption.
 */
package com.landevo.sdk.common.util

import org.json.JSONObject
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import kotlin.system.exitProcess

object JsonUtils {
    /**
     * A present key whose value is not numeric reads as 0, not null.
     */
    fun getLong(json: JSONObject, key: String): Long? = if (json.has(key)) json.optLong(key) else null

    fun getString(json: JSONObject, key: String): String? = if (json.has(key)) json.optString(key) else null

    /**
     * Null both when the key is missing and when its value is not an object.
     */
    fun getJsonObject(json: JSONObject, key: String): JSONObject? = json.optJSONObject(key)
}

object AppUtils {
    fun now(): Long = System.currentTimeMillis()
}

/**
 * Ends the app.
 */
fun exit() {
    exitProcess(0)
}

object CryptoUtil {
    /**
     * AES/ECB/PKCS5Padding with the key's UTF-8 bytes (16, 24 or 32), on Base64 text; an empty
     * array when text is not such a ciphertext of key.
     */
    fun decrypt(key: String, text: String): ByteArray = runCatching {
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key.toByteArray(), "AES"))
        // Any failure, such as a bad key length, bad Base64 or bad padding, ends in the empty
        // array.
        cipher.doFinal(java.util.Base64.getDecoder().decode(text))
    }.getOrDefault(ByteArray(0))
}
