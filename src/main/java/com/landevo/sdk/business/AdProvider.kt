/*
 * Landevo_SDKAndroid installs MaodianHandler as the implementation. Only showOrderDialog and
 * showPrompt have default bodies; their false means the implementation didn't take the flow, so
 * the caller keeps it.
 */
package com.landevo.sdk.business

import com.landevo.sdk.business.login1.AccountType
import com.landevo.sdk.business.login1.LoginManager2

/**
 * The platform's own screens and checks; ProviderHolder.adPlatform holds the one in use.
 * A true answer from a show or check method means it took over the flow.
 */
interface AdProvider {
    fun isDisabledB(): Boolean
    fun isDisabledC(): Boolean
    fun isDisabledD(): Boolean
    fun isDisabledE(): Boolean
    fun isDisabledF(): Boolean
    fun isDisabledH(): Boolean
    fun isEnabledG(): Boolean
    fun getNothing(): Any?
    fun checkAccount(account: Pair<String, String>): Boolean
    fun checkConfirm(fn: (Pair<String, String>, Boolean, (Boolean) -> Unit) -> Unit): Boolean
    fun checkFlag(fn: (Int) -> Unit): Boolean
    fun checkJson(jsonStr: String): Boolean
    /**
     * The Boolean return follows the took-over rule, separate from the validity fn reports.
     */
    fun checkSessionValid(fn: (Boolean) -> Unit): Boolean

    fun showOrderDialog(clType: Int, amount: String?, from: String?, canForceClose: Boolean, block: ((Boolean) -> Unit?)?): Boolean = false

    fun showPrompt(dat: String?, res: ((Boolean) -> Unit)?): Boolean = false

    /**
     * Returns nothing, unlike most show methods here, so its answer comes only through fn.
     */
    fun showConfirm(uid: String, roleName: String, fn: (Boolean) -> Unit)
    fun showAccountTypes(types: List<AccountType>, fn: (AccountType?, Boolean) -> Unit): Boolean
    fun saveConfig(map: Map<String, String>)
    /**
     * Likewise returns nothing, so its outcome reaches the caller only through fn.
     */
    fun showTransferTips(fn: (LoginManager2.LoginResult?) -> Unit)
    fun loadToyoBackground(fn: (Int) -> Unit): Boolean
    fun showUpdateNotice(required: Boolean, url: String, fallback: Any?): Boolean
    fun showNotice(title: String?, content: String, required: Boolean): Boolean
}
