/*
 * Signs in with Google in two steps. The browser flow yields a code, and LoginManager2 trades it
 * on the server, without the session, for the Google user id and token.
 */
package com.landevo.sdk.business.login1

import com.landevo.sdk.appauth.Landevo_AuthorizationActivity

/**
 * Google sign-in in the browser (Landevo_AuthorizationActivity's "gg_web"): the code the redirect
 * brings back is exchanged for the Google user at the sign-in service.
 */
class GoogleLoginHandler : LoginExecutor {
    override fun login(fn: (Map<String, String>?, Throwable?) -> Unit) {
        Landevo_AuthorizationActivity.authorize("gg_web") { code ->
            if (code == null) {
                // A null code ends the sign-in before any server call.
                fn(null, Exception("gg_web sign-in failed"))
                return@authorize
            }
            LoginManager2.request("/oauth/gg_web/token", mapOf("code" to code), false) { error, content ->
                if (content == null) {
                    fn(null, error)
                } else {
                    // user_id must be in the answer; a missing token becomes an empty string.
                    fn(mapOf("user_id" to content.getString("user_id"), "token" to content.optString("token")), null)
                }
            }
        }
    }

    /**
     * The browser keeps the Google session; the device holds none to end.
     */
    fun logout() {}
}
