/*
 * Provides this module's AdProvider implementation: the flag and check hooks return fixed values,
 * and the UI hooks open the dialogs defined beside it. loadToyoBackground reads the "toyo" entry
 * from InitConfig, decrypts it with the BusinessInfo secret key, loads a bitmap from the result
 * asynchronously and shows it in a ToyoDialog. Any failure along that path hides the loading
 * indicator and posts a Charge transaction-failure result on EventBus instead of calling fn.
 */
package com.landevo.sdk.business.maodian

import android.graphics.Bitmap
import com.landevo.sdk.business.AdProvider
import com.landevo.sdk.business.BusinessBootstrap
import com.landevo.sdk.business.BusinessInfo
import com.landevo.sdk.business.EventCategory
import com.landevo.sdk.business.ResultCode
import com.landevo.sdk.business.login1.AccountType
import com.landevo.sdk.business.login1.LoginManager2
import com.landevo.sdk.business.init.InitConfig
import com.landevo.sdk.common.ErrorReporter
import com.landevo.sdk.common.event.EventBus
import com.landevo.sdk.common.logger.Logger2
import com.landevo.sdk.common.util.CryptoUtil
import com.landevo.sdk.helper.ResourceHelper

@Suppress("DEPRECATION")
object MaodianHandler : AdProvider {
    /**
     * Every isDisabled flag here returns false and isEnabledG returns true; none of them reads any
     * state.
     */
    override fun isDisabledC(): Boolean {
        return false
    }

    override fun isDisabledB(): Boolean {
        return false
    }

    override fun getNothing(): Any? {
        return null
    }

    override fun isDisabledD(): Boolean {
        return false
    }

    override fun isDisabledF(): Boolean {
        return false
    }

    override fun isDisabledH(): Boolean {
        return false
    }

    override fun isDisabledE(): Boolean {
        return false
    }

    override fun isEnabledG(): Boolean {
        return true
    }

    /**
     * checkAccount, checkConfirm, checkFlag and checkJson all return false and never invoke a
     * function passed to them.
     */
    override fun checkAccount(account: Pair<String, String>): Boolean {
        return false
    }

    override fun checkConfirm(fn: (Pair<String, String>, Boolean, (Boolean) -> Unit) -> Unit): Boolean {
        return false
    }

    override fun checkFlag(fn: (Int) -> Unit): Boolean {
        return false
    }

        override fun checkJson(jsonStr: String): Boolean {
                return false
    }


    /**
     * Defers to AdProvider's default implementation.
     */
    override fun showOrderDialog(clType: Int, amount: String?, from: String?, canForceClose: Boolean, block: ((Boolean) -> Unit?)?): Boolean {
        return super.showOrderDialog(clType, amount, from, canForceClose, block)
    }

    override fun showConfirm(uid: String, roleName: String, fn: (Boolean) -> Unit) {
        TransferConfirmDialog(uid, roleName, fn).showDialog()
    }

    /**
     * Returns true as soon as the dialog is opened; the chosen type arrives later through fn.
     */
    override fun showAccountTypes(types: List<AccountType>, fn: (AccountType?, Boolean) -> Unit): Boolean {
        LoginTypeDialog(types, fn).showDialog()
        return true
    }

    override fun saveConfig(map: Map<String, String>) {

    }

    /**
     * Opens the tips step first; the input dialog and login follow only if the user accepts the
     * tips.
     */
    override fun showTransferTips(fn: (LoginManager2.LoginResult?) -> Unit) {
        TransferInputDialog(fn).showTipsDialog()
    }

    /**
     * Returns true on every path, failures included, so callers learn the outcome only from fn or
     * from the Charge result on EventBus.
     */
    override fun loadToyoBackground(fn: (Int) -> Unit): Boolean {
        var str: String = InitConfig.getString("toyo")
        Logger2.debug { "toyo=${str}"  }
        if (str.isEmpty()) {
            ErrorReporter.report(Exception("toyo bg is empty"))
            BusinessBootstrap.hideLoading()
            EventBus.sendResult(EventCategory.Charge.ordinal, 0, ResultCode.ChargeTransactionFail.ordinal, null)
            return true
        }

        // The decrypted bytes are decoded as UTF-8 and checked again, because a non-empty config
        // value can still yield an empty string here.
        str = CryptoUtil.decrypt(BusinessInfo.secret.value.key, str).decodeToString()
        Logger2.debug { "toyo=${str}"  }
        if (str.isEmpty()) {
            ErrorReporter.report(Exception("toyo bg is invalid"))
            BusinessBootstrap.hideLoading()
            EventBus.sendResult(EventCategory.Charge.ordinal, 0, ResultCode.ChargeTransactionFail.ordinal, null)
            return true
        }
        // loadBitmap reports back through a callback, and a null bitmap means the load failed.
        ResourceHelper.loadBitmap(str) { bmp ->
            onBitmapLoaded(fn, bmp)
        }
        return true
    }

    private fun onBitmapLoaded(cb: (Int) -> Unit, bmp: Bitmap?) {
        // Same failure handling as above, except that nothing is sent to ErrorReporter.
        if (bmp == null) {
            BusinessBootstrap.hideLoading()
            EventBus.sendResult(EventCategory.Charge.ordinal, 0, ResultCode.ChargeTransactionFail.ordinal, null)
            return
        }
        // fn is handed on to ToyoDialog and is not called here.
        ToyoDialog().show(bmp, cb)
    }

    override fun showPrompt(dat: String?, res: ((Boolean) -> Unit)?): Boolean {
        return super.showPrompt(dat, res)
    }


    override fun checkSessionValid(fn: (Boolean) -> Unit): Boolean {
        return false
    }

    /**
     * Builds an update-style notice with no message and empty content; the url and fallback go to
     * openUrlAction.
     */
    override fun showUpdateNotice(required: Boolean, url: String, fallback: Any?): Boolean {
        NoticeDialog(null, "", required).openUrlAction(url, fallback).show()
        return true
    }

    override fun showNotice(title: String?, content: String, required: Boolean): Boolean {
        NoticeDialog(title, content, required).show()
        return true
    }
}
