/*
 * Signs in through Facebook's LoginManager on the current activity, asking only for
 * public_profile, and maps its three outcomes onto the LoginExecutor callback.
 */
package com.landevo.sdk.business.fb

import com.facebook.login.LoginManager
import com.landevo.sdk.business.login1.LoginExecutor
import com.landevo.sdk.common.ActivityHolder

/**
 * Facebook sign-in; fn hears the Facebook user id and access token.
 */
class FacebookLoginHandler : LoginExecutor {
    override fun login(fn: (Map<String, String>?, Throwable?) -> Unit) {
        LoginManager.getInstance().logIn(ActivityHolder.activity, listOf("public_profile"), object : LoginManager.Callback {
            override fun onSuccess(userId: String, accessToken: String) = fn(mapOf("user_id" to userId, "token" to accessToken), null)

            // A cancel is reported as an error whose message is "cancel", with no account.
            override fun onCancel() = fn(null, Exception("cancel"))

            override fun onError(error: Exception) = fn(null, error)
        })
    }
}
