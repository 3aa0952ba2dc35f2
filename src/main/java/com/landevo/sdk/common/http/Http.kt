/*
 * Sends HTTP requests on a new thread per call and hands the outcome back on the main thread
 * through MainExecutor. call makes one blocking attempt and folds everything into an (error,
 * response) pair; send repeats it under the request's retry settings and the given check. A
 * response exists only for a 2xx status; any other status carries the answer's text as an error.
 */
package com.landevo.sdk.common.http

import com.landevo.sdk.common.executor.MainExecutor
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * With setRetry(true), a failed request is sent again up to retryTimes times while the retry
 * check allows it.
 */
class HttpRequest(val method: String, val url: String, val retryTimes: Int = 1) {
    var retry = false
        private set
    var body: String? = null
    /**
     * Applied to both connecting and reading, in milliseconds.
     */
    var timeoutMillis = 10_000

    fun setRetry(retry: Boolean) = apply { this.retry = retry }
}

/**
 * status 0 means no answer came.
 */
class HttpError(val status: Int, val message: String)

class HttpResponse(val status: Int, val body: String) {
    /**
     * Any body that does not parse as a JSON object gives null.
     */
    fun json(): JSONObject? = try {
        JSONObject(body)
    } catch (e: Exception) {
        null
    }
}

/**
 * Retries only when no answer came or the server failed.
 */
fun httpRetryCheckErrorStatus(error: HttpError): Boolean = error.status == 0 || error.status >= 500

object HttpClientHolder {
    /**
     * Sends off the main thread and answers on it.
     */
    fun send(request: HttpRequest, fn: (HttpError?, HttpResponse?) -> Unit, retryCheck: (HttpError) -> Boolean) {
        thread {
            var attempt = 0
            var result = call(request)
            // With retryTimes 2 and retry on, at most three calls are made; a success ends the
            // loop at once, since its error is null.
            while (request.retry && attempt++ < request.retryTimes && result.first?.let(retryCheck) == true) {
                result = call(request)
            }
            MainExecutor.post { fn(result.first, result.second) }
        }
    }

    private fun call(request: HttpRequest): Pair<HttpError?, HttpResponse?> = try {
        val connection = URL(request.url).openConnection() as HttpURLConnection
        connection.requestMethod = request.method
        connection.connectTimeout = request.timeoutMillis
        connection.readTimeout = request.timeoutMillis
        request.body?.let { body ->
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        val status = connection.responseCode
        // The error stream may be absent, which leaves the text empty.
        val stream = if (status < 400) connection.inputStream else connection.errorStream
        val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
        if (status in 200..299) null to HttpResponse(status, text) else HttpError(status, text) to null
    } catch (e: Exception) {
        // Any exception, a timeout or a refused connection included, becomes status 0.
        HttpError(0, e.toString()) to null
    }
}
