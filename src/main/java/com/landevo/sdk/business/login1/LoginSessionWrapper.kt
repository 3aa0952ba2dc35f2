/*
 * Exposes LoginData as a LoginAccount by reading each field straight from data. setSession ignores
 * its argument, so the region always comes from data.regionInfo.
 */
package com.landevo.sdk.business.login1

open class LoginSessionWrapper(val data: LoginData) : LoginAccount {

    override fun setSession(info: RegionInfo) {}

    override fun getProfile(): RegInfo {
        return data.toRegInfo()
    }

    override fun getRefreshToken(): String? {
        return data.userId
    }

    override fun getPermissions(): List<String> {
        // Splits the comma-separated permissions, so "a,b" gives ["a", "b"] and an empty string
        // gives an empty list.
        if (data.permissions.isEmpty()) {
            return listOf()
        }
        return data.permissions.split(',')
    }

    override fun getSession(): RegionInfo {
        // data.regionInfo must be set, or !! throws a NullPointerException.
        return data.regionInfo!!
    }

    override fun getName(): String? {
        return data.name
    }

    override fun getToken(): String? {
        return data.token
    }

}
