/*
 * Reads the device's language and holds the SDK's global settings.
 */
package com.landevo.sdk.common

import java.util.Locale

object LanguageUtils {
    /**
     * The device language, e.g. "ja".
     */
    fun getLanguage(): String = Locale.getDefault().language
}

object Language {
    /**
     * A substring test on the language code, so "en" also matches "e".
     */
    fun contains(language: String): Boolean = LanguageUtils.getLanguage().contains(language)
}

object SdkSettings {
    /**
     * The platform name; "dmm" hides rows on the account screen.
     */
    @JvmStatic
    var platform: String = ""

    /**
     * Base address of the SDK's server, without a trailing slash.
     */
    @JvmStatic
    var serverUrl: String = ""
}
