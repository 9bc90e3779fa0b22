/*
 * Shows a toast that the labelled command's connection failed, without logging it.
 */
package com.zallaro.printservice

internal suspend fun PrinterSetupActivity.runTcpCommandFailedToast(label: String) {
    toast("$label: connessione fallita")
}
