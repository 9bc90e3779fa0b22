/*
 * Reports a labelled command's outcome as both a toast and a log line.
 */
package com.zallaro.printservice

internal suspend fun PrinterSetupActivity.runTcpCommandResultToast(
    ok: Boolean,
    label: String
) {
    toast("$label: ${if (ok) "OK" else "errore"}")
    appendLog("$label: ${if (ok) "OK" else "ERRORE"}")
}
