/*
 * Describes a logged-in account and the user data the login flow stores. LoginData holds what the
 * server answered, UserStore keeps it as a LoginSessionWrapper, and the extension properties read
 * an account's uid.
 */
package com.landevo.sdk.business.login1

/**
 * A logged-in account. Both kinds (LoginSession, LoginSessionWrapper) keep the user id as the
 * refresh token.
 */
interface LoginAccount {
    fun getName(): String?
    fun getToken(): String?
    fun getRefreshToken(): String?
    fun getPermissions(): List<String>
    fun getProfile(): RegInfo
    fun setSession(info: RegionInfo)
    fun getSession(): RegionInfo
}

val LoginAccount.refreshToken: String?
    get() = getRefreshToken()

/**
 * Same value as refreshToken, since both read getRefreshToken.
 */
val LoginAccount.uid: String?
    get() = getRefreshToken()

/**
 * A user as the server (or the platform) answered it. permissions is a comma-separated list.
 */
class LoginData(
    var userId: String?,
    var name: String? = null,
    var token: String? = null,
    var permissions: String = "",
    var regTime: Long = 0,
) {
    var regionInfo: RegionInfo? = null

    /**
     * A regTime of 0 leaves the registration time to RegInfo.initForUid; newness is always left to it.
     */
    fun toRegInfo() = RegInfo(regTime, false, null)

    companion object {
        fun updateFields(wrapper: LoginSessionWrapper, data: LoginData) {
            // Copies every field except userId, so the wrapper keeps its user while the rest
            // follows data.
            wrapper.data.name = data.name
            wrapper.data.token = data.token
            wrapper.data.permissions = data.permissions
            wrapper.data.regTime = data.regTime
            wrapper.data.regionInfo = data.regionInfo
        }
    }
}

interface UserStore {
    fun saveUser(data: LoginData, resetTime: Boolean): LoginSessionWrapper
    fun get(): LoginSessionWrapper?
    fun remove()
    fun loadUser(uid: String, fn: (LoginSessionWrapper) -> Unit): Boolean
}
