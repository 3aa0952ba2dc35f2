/*
 * Holds at most one login session in an atomic reference and implements UserStore over it.
 * saveUser either merges new login data into the current session when its refreshToken matches
 * data.userId or wraps the data into a new session, get reads it, remove clears it, and loadUser
 * hands it to a callback only on a uid match. The non-reset save path and loadUser both lock on
 * the instance, so their match-then-act steps do not interleave with each other.
 */
package com.landevo.sdk.business.login1

import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic

internal class LoginSessionStore : UserStore {

    @JvmField
    val session: AtomicRef<LoginSessionWrapper?> = atomic<LoginSessionWrapper?>(null)

    override fun saveUser(data: LoginData, resetTime: Boolean): LoginSessionWrapper {
        // Without resetTime, a session whose refreshToken equals data.userId is updated in place and
        // returned. With resetTime, a new session always replaces the current one.
        val cache = if (!resetTime) {
            synchronized(this) {
                val original = session.value
                if (original != null && original.refreshToken == data.userId) {
                    LoginData.updateFields(original, data)
                    return original
                }
                LoginPlatform.wrapData(data).also {
                    session.value = it
                }
            }
        } else {
            LoginPlatform.wrapData(data).also {
                session.value = it
            }
        }
        return cache
    }

    override fun get(): LoginSessionWrapper? = session.value

    override fun remove() {
        session.value = null
    }

    /**
     * fn runs while the lock is held, so it should not wait on another thread that saves or loads
     * through this store; the result is true only when fn ran.
     */
    override fun loadUser(uid: String, fn: (LoginSessionWrapper) -> Unit): Boolean {
        synchronized(this) {
            val cache = session.value
            if (cache?.refreshToken == uid) {
                fn(cache)
                return true
            }
        }
        return false
    }
}
