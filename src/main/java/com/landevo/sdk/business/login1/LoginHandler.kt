/*
 * Declares the hooks a sign-in platform gives the login flow, plus the per-platform sign-in step.
 * The defaults turn null into an empty string and count linked accounts from the login state.
 */
package com.landevo.sdk.business.login1

import com.landevo.sdk.business.BusinessInfo

/**
 * The sign-in platform's hooks and screens; LoginPlatform's companion is the one in use.
 */
interface LoginHandler {
    val isEnabled: Boolean
    val title: String?

    fun onDataTypeChanged(data: LoginData, type: AccountType)
    fun reset()
    fun wrapData(data: LoginData): LoginSessionWrapper
    fun checkAgreement(joining: Boolean, fn: (Boolean) -> Unit)
    fun onUserChanged(uid: String, message: String?)
    fun onStatusChanged(status: String)
    fun checkLinkedList(fn: (Int) -> Unit)
    fun showLoginButtons(types: List<AccountType>, fn: (AccountType?, Boolean) -> Unit)

    fun convertString(value: String?): String = value ?: ""

    /**
     * fn hears how many account types are linked to the logged-in user.
     */
    fun checkLinkedListAccount(fn: (Int) -> Unit) {
        // Answers at once from the cached list, with no server call, and gives 0 before any login.
        fn(BusinessInfo.loginState.linkedList.value.size)
    }
}

/**
 * One platform's sign-in: fn hears the account's fields, or the error (a cancel included).
 */
interface LoginExecutor {
    fun login(fn: (Map<String, String>?, Throwable?) -> Unit)
}
