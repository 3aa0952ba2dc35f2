/*
 * Two LoginExecutors that differ only in their first step; both end in answer, which turns a
 * LoginResult into the uid and token map or into a cancel error.
 */
package com.landevo.sdk.business.login1

import com.landevo.sdk.ProviderHolder
import com.landevo.sdk.business.maodian.TransferInputDialog

/**
 * The transfer-code login: the provider's tips, then the id and password input.
 */
class TransferLoginHandler : LoginExecutor {
    override fun login(fn: (Map<String, String>?, Throwable?) -> Unit) {
        // With no ad platform, fn fails at once with no provider and nothing is shown.
        ProviderHolder.adPlatform?.showTransferTips { answer(it, fn) } ?: fn(null, Exception("no provider"))
    }
}

/**
 * Login with an account's id and password: the input step alone.
 */
class AccountLoginHandler : LoginExecutor {
    override fun login(fn: (Map<String, String>?, Throwable?) -> Unit) {
        TransferInputDialog { answer(it, fn) }.showInputDialog()
    }
}

/**
 * A null result is a cancel.
 */
private fun answer(result: LoginManager2.LoginResult?, fn: (Map<String, String>?, Throwable?) -> Unit) {
    if (result == null) fn(null, Exception("cancel")) else fn(result.toMap(), null)
}
