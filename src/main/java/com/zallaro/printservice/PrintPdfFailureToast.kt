/*
 * Reports a PDF print that could not reach a printer, refreshing the printer summary first if
 * recovery updated the profile.
 */
package com.zallaro.printservice

import android.widget.Toast

internal fun MainActivity.printPdfFailureToast(recovery: PrinterRecoveryCoordinator.Result, resolvedIp: String) {
    if (recovery.profileUpdated) {
        updatePrinterSummary()
    }
    // NEEDS_SETUP asks for setup; otherwise the IP that was tried is shown.
    val message = if (recovery.outcome == PrinterRecoveryCoordinator.Outcome.NEEDS_SETUP) {
        "Serve configurare la stampante"
    } else {
        "Non trovo la stampante ($resolvedIp)"
    }
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    updateHistory()
}
