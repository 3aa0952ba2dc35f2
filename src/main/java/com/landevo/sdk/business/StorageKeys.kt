/*
 * Builds the storage keys for login data, one per uid for registration facts: uid 42 gives
 * reg_time_42.
 */
package com.landevo.sdk.business

import com.landevo.sdk.common.storage.Storage

object StorageKeys {
    const val LOGIN_SESSION = "login_session"

    fun regTimeKey(uid: String) = "reg_time_$uid"

    fun newUserKey(uid: String) = "new_user_$uid"
}

fun Storage.Companion.requireInstance(): Storage = instance!!
