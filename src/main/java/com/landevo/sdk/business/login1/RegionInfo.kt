/*
 * Holds an optional region and country, treating null or empty as absent; the alias getters return
 * the values unchanged.
 */
package com.landevo.sdk.business.login1

data class RegionInfo(
    val region: String?,
    val country: String?
) {

    fun hasRegion() = !region.isNullOrEmpty()

    fun hasCountry() = !country.isNullOrEmpty()

    fun getRegionAlias() = region

    fun getCountryAlias() = country
}
