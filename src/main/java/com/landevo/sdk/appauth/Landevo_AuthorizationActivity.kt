/*
 * Only one caller can wait for each provider: a second authorize for the same name replaces the
 * first callback, which then never hears back.
 */
package com.landevo.sdk.appauth

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.landevo.sdk.business.BusinessInfo
import com.landevo.sdk.common.ActivityHolder

/**
 * Browser sign-in. authorize opens a provider's sign-in page on the SDK's server; the page
 * redirects to "com.landevo.sdk:/oauth/<provider>?code=..." (the scheme of its manifest filter),
 * which starts this activity, and the code goes to the caller waiting on that provider (null when
 * the redirect has none).
 */
class Landevo_AuthorizationActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uri = intent.data
        // Removing under the lock runs each callback at most once, even if the redirect arrives
        // twice. An unknown or missing provider finds nothing, and nothing runs.
        val fn = synchronized(pending) { pending.remove(uri?.lastPathSegment) }
        fn?.invoke(uri?.getQueryParameter("code"))
        finish()
    }

    companion object {
        private val providers = mutableSetOf<String>()
        private val pending = mutableMapOf<String, (String?) -> Unit>()

        fun register(name: String) {
            providers.add(name)
        }

        fun authorize(name: String, fn: (String?) -> Unit) {
            // An unregistered provider is answered null at once, without opening a browser.
            if (name !in providers) return fn(null)
            val activity = ActivityHolder.activity!!
            synchronized(pending) { pending[name] = fn }
            // Encoded so the redirect's colon and slashes travel as one query value.
            val redirect = Uri.encode("com.landevo.sdk:/oauth/$name")
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(BusinessInfo.apiUrl("/oauth/$name?redirect=$redirect"))))
        }
    }
}
