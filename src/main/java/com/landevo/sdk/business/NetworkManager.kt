/*
 * Sends the SDK's JSON requests through HttpClientHolder, stamping each with the time and, if
 * asked, the session. It also splits the server's bar-separated data strings, keeping empty
 * fields: "12|1|" gives [12, 1, ""].
 */
package com.landevo.sdk.business

import com.landevo.sdk.common.http.HttpClientHolder
import com.landevo.sdk.common.http.HttpError
import com.landevo.sdk.common.http.HttpRequest
import com.landevo.sdk.common.http.HttpResponse
import com.landevo.sdk.common.http.httpRetryCheckErrorStatus
import com.landevo.sdk.common.util.AppUtils
import org.json.JSONObject

object NetworkManager {
    /**
     * Sends params as JSON with "time" and, with withSession, the user's uid and token added; fn
     * hears the params that were sent.
     */
    fun request(
        request: HttpRequest,
        params: Map<String, Any?>,
        timeoutSeconds: Int,
        withSession: Boolean,
        fn: (HttpError?, HttpResponse?, Map<String, Any?>) -> Unit,
    ) {
        val sent = params.toMutableMap()
        // Set after params are copied, so it replaces any "time" the caller passed.
        sent["time"] = AppUtils.now().toString()
        if (withSession) {
            // Read at send time; before any login both values are null.
            sent["uid"] = BusinessInfo.loginState.userId.value
            sent["token"] = BusinessInfo.loginState.token.value
        }
        request.body = JSONObject(sent).toString()
        // Seconds to milliseconds: 15 becomes 15000.
        request.timeoutMillis = timeoutSeconds * 1000
        HttpClientHolder.send(request, { error, response -> fn(error, response, sent) }, ::httpRetryCheckErrorStatus)
    }

    /**
     * The fields of a server's data value, "time|status|...".
     */
    fun splitData(data: String): List<String> = data.split('|')
}
