/*
 * Fetches the player's transfer credentials for a role and reports them on EventBus as the
 * TransferGet result; the reset flag goes to the server as given. Callers waiting on TransferGet
 * through EventBus.post hear the outcome.
 */
package com.landevo.sdk.business.login1

import com.landevo.sdk.Landevo_DataTransferInfo
import com.landevo.sdk.Landevo_TransferInfoOptions
import com.landevo.sdk.business.EventCategory
import com.landevo.sdk.business.ResultCode
import com.landevo.sdk.common.event.EventBus

object TransferInfoFetcher {
    /**
     * Answers TransferGet with the user's transfer id and password from the server.
     */
    fun fetchTransferInfo(options: Landevo_TransferInfoOptions) {
        val params = mapOf("role_id" to options.roleId, "role_name" to options.roleName, "reset" to options.reset)
        LoginManager2.request("/sdk/transfer/get", params, true) { _, content ->
            if (content == null) {
                // Any failure, with or without a server message, ends as status 0 with the Fail
                // code; the error itself is dropped.
                EventBus.sendResult(EventCategory.TransferGet.ordinal, 0, ResultCode.Fail.ordinal)
            } else {
                val info = Landevo_DataTransferInfo(content.optString("id"), content.optString("pwd"))
                EventBus.sendResult(EventCategory.TransferGet.ordinal, 1, ResultCode.Success.ordinal, info)
            }
        }
    }
}
