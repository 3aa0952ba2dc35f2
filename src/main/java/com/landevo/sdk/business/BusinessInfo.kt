/*
 * Holds the SDK's state for the whole process as singletons. The login fields are atomics that
 * LoginState.reset clears together, and the init-answer values are read through InitConfig on
 * every call, not cached. PushSender posts JSON bodies to paths under apiUrl and adds the
 * logged-in uid to each one. dispatchEvent hands events to gameListener on the main thread.
 */
package com.landevo.sdk.business

import com.landevo.sdk.business.init.InitConfig
import com.landevo.sdk.common.SdkSettings
import com.landevo.sdk.common.executor.MainExecutor
import com.landevo.sdk.common.http.HttpClientHolder
import com.landevo.sdk.common.http.HttpRequest
import com.landevo.sdk.common.http.httpRetryCheckErrorStatus
import kotlinx.atomicfu.atomic
import org.json.JSONObject

/**
 * The SDK's state: server address, configuration from the init answer, the logged-in user and
 * the game's role.
 */
object BusinessInfo {
    class GameConfig(val loginMode: Int)

    class Secret(val key: String)

    /**
     * Login facts for the login and reg events: a new user has flag 1.
     */
    class LoginRegInfo(val regTime: Long, val isNewUser: Boolean?, val hideRegTime: Boolean = false) {
        /**
         * True only for flag 1 and a known new user, so hasFlag(1) with isNewUser null is false.
         */
        fun hasFlag(flag: Int) = flag == 1 && isNewUser == true
    }

    /**
     * Values from the server's init answer.
     */
    object Config {
        /**
         * Splits on commas without trimming and drops empty parts: "gg,,fb" gives [gg, fb], and a
         * missing key gives an empty list.
         */
        fun bindTypes(): List<String> = InitConfig.getString("bind_types").split(',').filter { it.isNotEmpty() }

        /**
         * Only the exact string "1" counts; a missing key reads as empty and gives false, as in
         * the checks below.
         */
        fun isLoginCloseable() = InitConfig.getString("login_closeable") == "1"

        fun isCancelEnabled() = InitConfig.getString("login_cancel") == "1"
    }

    object AccountSwitch {
        fun isEnabled() = InitConfig.getString("account_switch") == "1"
    }

    object Session {
        val roleId = atomic<String?>(null)
        val roleName = atomic<String?>(null)
    }

    object LoginState {
        val userId = atomic<String?>(null)
        val token = atomic<String?>(null)
        val nickname = atomic<String?>(null)
        val avatar = atomic<String?>(null)
        val channel = atomic<String?>(null)
        val extra = atomic<String?>(null)
        val regInfo = atomic<LoginRegInfo?>(null)
        val linkedList = atomic(listOf<String>())

        fun isLoggedIn() = userId.value != null

        fun reset() {
            listOf(userId, token, nickname, avatar, channel, extra).forEach { it.value = null }
            regInfo.value = null
            linkedList.value = listOf()
        }
    }

    object CurrentUser {
        val uid: String?
            get() = LoginState.userId.value
        /**
         * The user's id as other services know it: the SDK's user id.
         */
        val openId: String?
            get() = uid

        /**
         * The uid, or an empty string when no one is logged in.
         */
        fun uid() = uid ?: ""

        fun displayName() = LoginState.nickname.value ?: ""
    }

    /**
     * Sends reports and events to the SDK's server.
     */
    class PushSender {
        fun reportData(name: String, map: Map<String, Any?>) {
            postEvent("/flowsdk/report", mapOf("name" to name, "data" to map), 0)
        }

        fun postEvent(path: String, body: Map<String, Any?>, retryTimes: Int) {
            // Retrying is switched on only for a positive retryTimes, and the empty callback
            // ignores the answer.
            val request = HttpRequest("POST", apiUrl(path), retryTimes).setRetry(retryTimes > 0)
            // The logged-in uid replaces any "uid" key in body, and it is null when no one is
            // logged in.
            request.body = JSONObject(body + ("uid" to LoginState.userId.value)).toString()
            HttpClientHolder.send(request, { _, _ -> }, ::httpRetryCheckErrorStatus)
        }
    }

    val gameConfig = atomic(GameConfig(0))
    val secret = atomic(Secret(""))
    val pushSender = atomic(PushSender())
    val session = Session
    val loginState = LoginState
    val accountSwitch = AccountSwitch
    val currentUser = CurrentUser

    /**
     * Hears dispatchEvent's events, on the main thread; set by the game.
     */
    var gameListener: ((String, Any?) -> Unit)? = null

    /**
     * Plain concatenation, so the paths passed in, such as "/flowsdk/report", carry their own
     * leading slash.
     */
    fun apiUrl(path: String) = SdkSettings.serverUrl + path

    fun config() = Config

    fun dispatchEvent(name: String, data: Any?) {
        // gameListener is read only when the task runs on the main thread, so a listener cleared
        // by then drops the event.
        MainExecutor.execute { gameListener?.invoke(name, data) }
    }
}
