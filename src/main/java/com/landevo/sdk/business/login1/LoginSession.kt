/*
 * Holds a stored login as a LoginAccount built from a user id, a creation time and a validity
 * flag. Name and token are empty strings, and the refresh token returns the user id. setSession
 * keeps the region info and persists the caret-joined toString form to Storage.
 */
package com.landevo.sdk.business.login1

import com.landevo.sdk.business.StorageKeys
import com.landevo.sdk.business.requireInstance
import com.landevo.sdk.common.storage.Storage

class LoginSession(

    // 账号 id
    private val userId: String,
    private val createdAt: Long,
    private val valid: Boolean

): LoginAccount {
    override fun getName(): String? {
        return ""
    }

    override fun getToken(): String? {
        return ""
    }

    override fun getProfile(): RegInfo {
        return RegInfo(createdAt, true, valid)
    }

    override fun getRefreshToken(): String? {
        return userId
    }

    override fun getPermissions(): List<String> {
        return listOf()
    }

    private var info: RegionInfo? = null

    override fun setSession(info: RegionInfo) {
        this.info = info
        // Each setSession overwrites the value stored under StorageKeys.LOGIN_SESSION.
        saveInfo()
    }

    override fun getSession(): RegionInfo {
        // Before any setSession, each call returns a new RegionInfo(null, null).
        return info ?: RegionInfo(null, null)
    }

    private fun saveInfo() {
        Storage.requireInstance()
            .put(StorageKeys.LOGIN_SESSION, toString())
    }

    override fun toString(): String {
        // Joins createdAt, userId, region alias and country alias with '^', using empty text for
        // missing info. For example, 1000, "u1" with no info gives "1000^u1^^".
        return "${createdAt}^${userId}^${info?.getRegionAlias() ?: ""}^${info?.getCountryAlias() ?: ""}"
    }

}
