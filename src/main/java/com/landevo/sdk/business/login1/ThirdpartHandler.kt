/*
 * Hands LoginData to the base's finish: login builds it from the account's own uid, name and
 * token, and signIn from the store's answer for the chosen type. A null store answer only notifies
 * the manager, keeping the switch flag.
 */
package com.landevo.sdk.business.login1

/**
 * Login modes other than 1 to 3: the platform's sign-in alone, its user id is the user's.
 */
class ThirdpartHandler(manager: LoginManager3) : LoginHandlerBase(manager) {

    override fun login(account: LoginAccount, flag: Boolean) {
        finish(LoginData(account.uid, account.getName(), account.getToken()), "token", false)
    }

    override fun signIn(type: AccountType, switch: Boolean) {
        manager.getStore().login(type) { map, _ ->
            if (map == null) {
                manager.notifyLoginResult(switch)
            } else {
                // The id falls back from uid to user_id.
                finish(LoginData(map["uid"] ?: map["user_id"], token = map["token"]), type.name, switch)
            }
        }
    }
}
