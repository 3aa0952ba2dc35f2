/*
 * Writes SDK errors to the log at error level: a Throwable with its stack trace, or an ErrorInfo
 * as name and message.
 */
package com.landevo.sdk.common

import com.landevo.sdk.common.logger.Logger2

class ErrorInfo(val name: String, val message: String)

/**
 * Logs the SDK's errors.
 */
object ErrorReporter {
    fun report(t: Throwable) {
        Logger2.error(t) { "report: ${t.message}" }
    }

    fun report(info: ErrorInfo) {
        Logger2.error { "report: ${info.name} ${info.message}" }
    }
}
