/*
 * Carries a user's registration time, whether that time came from the client clock, and an
 * optional new-user flag. initForUid fills either gap from local storage: a missing time is read
 * from, or first written to, a per-uid key, and a missing flag comes from whether a per-uid marker
 * was already set. isWithinDays then tests the stored time against a window of days.
 */
package com.landevo.sdk.business.login1

import com.landevo.sdk.business.StorageKeys
import com.landevo.sdk.business.requireInstance
import com.landevo.sdk.common.storage.Storage
import com.landevo.sdk.common.util.AppUtils

data class RegInfo(
    val time: Long,
    val isClientTime: Boolean,
    val new: Boolean?
) {

    // Fills in the registration time or the new-user flag from local storage when missing.
    fun initForUid(uid: String): RegInfo {
        // The first call for a uid stores the current time and reports new as true; later calls
        // read that stored time back and report false.
        if (time <= 0) {
            val key = StorageKeys.regTimeKey(uid)
            var isNew = false
            val value = Storage.instance!!.let {
                it.getLong(key).takeIf { it != 0L } ?: run {
                    val v = AppUtils.now()
                    Storage.requireInstance().putLong(key, v)
                    isNew = true
                    v
                }
            }
            return RegInfo(value, true, isNew)
        }
        if (new == null) {
            val key = StorageKeys.newUserKey(uid)
            val isNew = Storage.instance!!.let {
                // The marker is set on the first check, so only the first call for a uid yields
                // true.
                if (!it.getBoolean(key)) {
                    Storage.requireInstance().putBoolean(key, true)
                    true
                } else {
                    false
                }
            }
            return RegInfo(time, isClientTime, isNew)
        }
        return this
    }

    fun isWithinDays(days: Int): Boolean {
        // Example: days = 7 gives a window of 604,800,000 ms; a time in the future gives a
        // negative difference and so true.
        return AppUtils.now() - time <= days * 86400 * 1000L
    }
}
