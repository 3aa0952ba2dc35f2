/*
 * Talks to the SDK server's login endpoints. request is the shared POST path: it sends params
 * through NetworkManager to BusinessInfo's address for the path and reduces every outcome to
 * either an error or a content object. login calls it without the session and builds a LoginResult
 * from the content's uid and token.
 */
package com.landevo.sdk.business.login1

import com.landevo.sdk.business.BusinessInfo
import com.landevo.sdk.business.NetworkManager
import com.landevo.sdk.common.http.HttpRequest
import org.json.JSONObject

/**
 * Calls to the SDK's server for the sign-in side, and the transfer-code login.
 */
object LoginManager2 {
    class LoginResult(val uid: String, val token: String) {
        fun toMap() = mapOf("uid" to uid, "token" to token)
    }

    /**
     * Logs in with a transfer id and password; a refusal's error carries the server's message.
     */
    fun login(account: String, password: String, fn: (Throwable?, LoginResult?) -> Unit) {
        request("/sdk/transfer/login", mapOf("transfer_id" to account, "password" to password), false) { error, content ->
            fn(error, content?.let { LoginResult(it.getString("uid"), it.getString("token")) })
        }
    }

    /**
     * POSTs params to path; fn hears the answer's content when ret is 1, else an error with the
     * answer's msg (no message when no answer came).
     */
    fun request(path: String, params: Map<String, Any?>, withSession: Boolean, fn: (Throwable?, JSONObject?) -> Unit) {
        NetworkManager.request(HttpRequest("POST", BusinessInfo.apiUrl(path)), params, 10, withSession) { error, response, _ ->
            val json = response?.json()
            when {
                error != null || json == null -> fn(Exception(), null)
                // A missing ret reads as 0 and so fails; a missing msg gives an empty message.
                json.optInt("ret") != 1 -> fn(Exception(json.optString("msg")), null)
                else -> fn(null, json.optJSONObject("content") ?: JSONObject())
            }
        }
    }
}
