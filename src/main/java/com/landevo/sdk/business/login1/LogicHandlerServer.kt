/*
 * Implements LoginHandlerBase for the server-backed modes. Every path, whether guest, platform or
 * cached token, ends in serverLogin, which turns the server's JSON answer into LoginData and calls
 * finish. Link and unlink also go to the server with the session and replace the linked list with
 * the server's answer, reported on the Link or Unlink event. A null answer content counts as a
 * failure everywhere, whatever the error.
 */
package com.landevo.sdk.business.login1

import com.landevo.sdk.business.BusinessInfo
import com.landevo.sdk.business.EventCategory
import com.landevo.sdk.business.ResultCode
import com.landevo.sdk.common.event.EventBus
import org.json.JSONObject

/**
 * Login modes 1 to 3: every sign-in ends in a login on the SDK's server, which owns the users.
 */
class LogicHandlerServer(manager: LoginManager3) : LoginHandlerBase(manager) {

    override fun login(account: LoginAccount, flag: Boolean) {
        // The cached account's uid is its refresh token; the login type stored is "token", which
        // AccountType.parse matches to no type.
        serverLogin("/sdk/login/token", mapOf("uid" to account.uid, "token" to account.getToken()), "token", false)
    }

    /**
     * guest gets a server user at once. fb and gg sign in on the platform, then on the server by
     * the platform's user id; transfer and account answer a server user already (uid and token).
     */
    override fun signIn(type: AccountType, switch: Boolean) {
        if (type == AccountType.guest) {
            serverLogin("/sdk/login/guest", mapOf(), type.name, switch)
            return
        }
        // The map's keys choose the route, not the type: any answer holding a "uid" goes to the
        // token login.
        manager.getStore().login(type) { map, _ ->
            when {
                // A failed or cancelled platform sign-in ends the login with no user.
                map == null -> manager.notifyLoginResult(switch)
                "uid" in map -> serverLogin("/sdk/login/token", map, type.name, switch)
                else -> serverLogin("/sdk/login/third", map + ("type" to type.name), type.name, switch)
            }
        }
    }

    /**
     * Delete asks the server to forget the account first.
     */
    override fun logout(delete: Boolean, fn: (Boolean) -> Unit) {
        if (!delete) return super.logout(delete, fn)
        // The local sign-out runs only after the server has deleted the account; on an error the
        // user stays logged in and fn hears false.
        LoginManager2.request("/sdk/user/delete", mapOf(), true) { error, _ ->
            if (error == null) super.logout(delete, fn) else fn(false)
        }
    }

    fun link(type: AccountType) {
        manager.getStore().login(type) { map, _ ->
            if (map == null) {
                EventBus.sendResult(EventCategory.Link.ordinal, 0, ResultCode.Fail.ordinal)
            } else {
                updateLinks(EventCategory.Link, "/sdk/user/link", map + ("type" to type.name))
            }
        }
    }

    fun unlink(type: AccountType) = updateLinks(EventCategory.Unlink, "/sdk/user/unlink", mapOf("type" to type.name))

    private fun updateLinks(category: EventCategory, path: String, params: Map<String, String>) {
        LoginManager2.request(path, params, true) { _, content ->
            if (content == null) {
                EventBus.sendResult(category.ordinal, 0, ResultCode.Fail.ordinal)
            } else {
                // Replaced with the server's full list, not merged with the old one.
                BusinessInfo.loginState.linkedList.value = linkedOf(content)
                EventBus.sendResult(category.ordinal, 1, ResultCode.Success.ordinal)
            }
        }
    }

    private fun serverLogin(path: String, params: Map<String, String?>, loginType: String, switch: Boolean) {
        LoginManager2.request(path, params, false) { _, content ->
            if (content == null) {
                manager.notifyLoginResult(switch)
                return@request
            }
            // uid must be in the answer; a missing nickname or token becomes an empty string, and
            // a missing reg_time becomes 0.
            val data = LoginData(
                content.getString("uid"),
                content.optString("nickname"),
                content.optString("token"),
                regTime = content.optLong("reg_time"),
            )
            finish(data, loginType, switch, linkedOf(content))
        }
    }

    /**
     * The server's "linked" array of account type names.
     */
    private fun linkedOf(content: JSONObject): List<String> {
        val array = content.optJSONArray("linked") ?: return listOf()
        return List(array.length()) { array.getString(it) }
    }
}
