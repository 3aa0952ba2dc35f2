/*
 * Drives a login from the chosen account type to the filled login state. start resolves or asks
 * for a type and checks that it is supported, the subclass's signIn does the platform and server
 * work, and finish saves the user and tells manager. Failures go back through
 * manager.notifyLoginResult with the switch flag.
 */
package com.landevo.sdk.business.login1

import com.landevo.sdk.business.BusinessInfo
import com.landevo.sdk.business.ResultCode

/**
 * Signs the user in and out for LoginManager3, keeps the user in a LoginSessionStore and fills
 * BusinessInfo.loginState. A switch answers under SwitchAccount, any other login under Login.
 */
abstract class LoginHandlerBase(val manager: LoginManager3) {
    internal val store = LoginSessionStore()

    fun currentUser(): LoginAccount? = store.get()

    /**
     * Logs the cached user in again.
     */
    abstract fun login(account: LoginAccount, flag: Boolean)

    /**
     * Signs in with a type LoginPlatform supports, guest included.
     */
    protected abstract fun signIn(type: AccountType, switch: Boolean)

    /**
     * A null type lets the user pick one from the login buttons.
     */
    fun login(type: AccountType?, flag: Boolean) = start(type, false)

    /**
     * Skips sign-in and reports success with the token held in the login state, or with an empty
     * one.
     */
    fun loginAgain(flag: Boolean) = manager.handleLoginSuccess(false, BusinessInfo.loginState.token.value ?: "")

    fun switchAccount(type: AccountType?) = start(type, true)

    /**
     * Signs out of the platform and forgets the user; delete is the server's (LogicHandlerServer).
     */
    open fun logout(delete: Boolean, fn: (Boolean) -> Unit) {
        signOut()
        fn(true)
    }

    protected fun signOut() {
        // A channel that names no type, such as "token", skips the platform sign-out; the stored
        // user is removed either way.
        AccountType.parse(BusinessInfo.loginState.channel.value ?: "")?.let(manager.getStore()::logout)
        store.remove()
    }

    private fun start(type: AccountType?, switch: Boolean) {
        if (type == null) {
            // Only supported types are offered; picking one runs start again with it, and no pick
            // ends the login with no user.
            LoginPlatform.showLoginButtons(AccountType.entries.filter { LoginPlatform.isSupported(it) }) { picked, _ ->
                if (picked == null) manager.notifyLoginResult(switch) else start(picked, switch)
            }
            return
        }
        if (!LoginPlatform.isSupported(type)) {
            manager.notifyLoginResult(switch, ResultCode.LoginNoSupport)
            return
        }
        signIn(type, switch)
    }

    /**
     * Keeps the user, fills the login state, sends the login events and answers the login.
     * loginType names how the user came in ("guest", "fb", ..., "token").
     */
    protected fun finish(data: LoginData, loginType: String, switch: Boolean, linked: List<String> = listOf()) {
        // Throws when userId is null; the subclasses build data from the server's uid.
        val uid = data.userId!!
        // A switch saves with resetTime true; initForUid on the stored profile gives the time and
        // newness used below.
        val reg = store.saveUser(data, switch).getProfile().initForUid(uid)
        BusinessInfo.loginState.apply {
            userId.value = uid
            token.value = data.token
            nickname.value = data.name
            channel.value = loginType
            regInfo.value = BusinessInfo.LoginRegInfo(reg.time, reg.new)
            linkedList.value = linked
        }
        // The login state is complete before manager.login and handleLoginSuccess run.
        manager.login(loginType)
        manager.handleLoginSuccess(switch, data.token ?: "")
    }
}
