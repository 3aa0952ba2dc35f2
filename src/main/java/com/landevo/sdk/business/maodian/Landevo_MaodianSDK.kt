/*
 * Exposes a Java-callable entry point that, on the main executor, asks Landevo_ReceiverActivity to
 * start AccountManageActivity as an internal activity.
 */
package com.landevo.sdk.business.maodian

import com.landevo.sdk.Landevo_ReceiverActivity
import com.landevo.sdk.common.executor.MainExecutor

@Suppress("unused")
object Landevo_MaodianSDK {

    @JvmStatic
    fun showAccountView() {
        MainExecutor.execute {
            Landevo_ReceiverActivity.startInternalActivity(AccountManageActivity::class.java)
        }
    }
}
