/*
 * Routes login and logout requests to a handler chosen by AccountType. The companion
 * AccountLoginPlatform inherits the BaseLoginPlatform defaults, and on first access registers two
 * identifiers with Landevo_AuthorizationActivity. The checkPendingTips and logoutWithLinkCheck
 * methods let the ad platform answer through the callback when it claims the request, and
 * otherwise call the callback directly.
 */
package com.landevo.sdk.business.login1

import com.facebook.login.LoginManager
import com.landevo.sdk.Landevo_SDK
import com.landevo.sdk.ProviderHolder
import com.landevo.sdk.appauth.Landevo_AuthorizationActivity
import com.landevo.sdk.business.fb.FacebookLoginHandler
import com.landevo.sdk.common.logger.Logger2

class LoginPlatform {

    companion object AccountLoginPlatform : BaseLoginPlatform(), LoginHandler {
        init {
            Landevo_AuthorizationActivity.register("gg_web")
            Landevo_AuthorizationActivity.register("ty")
        }

        /**
         * Reports true only for guest, fb, gg, transfer and account.
         */
        fun isSupported(type: AccountType): Boolean {
            return when (type) {
                AccountType.guest, AccountType.fb, AccountType.gg, AccountType.transfer, AccountType.account -> true
                else -> false
            }
        }
    }

    fun checkPendingTips(fn: (Boolean) -> Unit) {
        // A true result means the ad platform will call fn itself. A missing platform or a false
        // result leads to fn(true) right away.
        val pending = ProviderHolder.adPlatform?.checkSessionValid(fn) ?: false
        if (pending) {
            return
        } else {
            fn(true)
        }
    }

    fun logoutWithLinkCheck(fn: (Int) -> Unit) {
        // A non-empty linked list calls fn(1) immediately, without consulting the ad platform.
        if (!Landevo_SDK.getLinkedList().isEmpty()) {
            Logger2.info { logoutTipsMessage() }
            fn(1)
            return
        }
        // If checkFlag returns true, the platform owns the callback. Otherwise fn(1) is called
        // below.
        val logoutStatus = ProviderHolder.adPlatform?.checkFlag(fn) ?: false
        if (logoutStatus) {
            return
        }
        fn(1)
    }

    fun init() {
        // Only reads ProviderHolder.adPlatform and discards the value, so any effect comes from
        // that property's getter.
        ProviderHolder.adPlatform
    }

    fun login(type: AccountType, fn: (Map<String, String>?, Throwable?) -> Unit) {
        val executor: LoginExecutor = when (type) {
            AccountType.gg -> {
                GoogleLoginHandler()
            }
            AccountType.fb -> {
                FacebookLoginHandler()
            }
            AccountType.transfer -> {
                TransferLoginHandler()
            }
            AccountType.account -> {
                AccountLoginHandler()
            }
            else -> {
                // Every other type, guest included, gets fn(null, Exception("not support"))
                // synchronously and no executor is created.
                fn(null, Exception("not support"))
                return
            }
        }
        executor.login(fn)
    }

    fun logout(type: AccountType) {
        // Only gg and fb perform a sign-out call, gg through its handler's logout and fb through
        // the Facebook LoginManager. The transfer and account branches only construct their
        // handler.
        when (type) {
            AccountType.gg -> {
                GoogleLoginHandler().logout()
            }
            AccountType.fb -> {
                FacebookLoginHandler()
                LoginManager.getInstance().logOut()
            }
            AccountType.transfer -> {
                TransferLoginHandler()
            }
            AccountType.account -> {
                AccountLoginHandler()
            }
            else -> {
            }
        }
    }

    private fun logoutTipsMessage(): String {
        return "LoginManagerPlatform showLogoutTipsDialog link list is not empty"
    }

}
