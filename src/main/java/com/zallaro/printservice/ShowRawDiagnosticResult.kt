/*
 * Reports a raw diagnostic result as a toast and log lines, then hands it to the optional onDone
 * callback.
 */
package com.zallaro.printservice

import timber.log.Timber

internal suspend fun PrinterSetupActivity.showRawDiagnosticResult(
    result: XprinterRawDiagnosticResult,
    label: String,
    onDone: ((XprinterRawDiagnosticResult) -> Unit)?
) {
    toast("$label: ${if (result.sent) "inviato" else "errore"}")
    appendLog("$label: sent=${result.sent} detail=${result.detail}")
    if (result.response.isNotBlank()) {
        // Logs at most 300 characters of a non-blank reply.
        appendLog("  RX: ${result.response.take(300)}")
    }
    Timber.i("RAW_DIAGNOSTIC label=%s sent=%s responseLen=%s", label, result.sent, result.response.length)
    onDone?.invoke(result)
}
