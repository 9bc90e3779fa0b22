/*
 * Reports a personal ticket send that found no printer, refreshing the summary only if recovery
 * updated the profile and releasing the busy state first.
 */
package com.zallaro.printservice

import android.widget.Toast

internal fun MainActivity.personalTicketNotFoundToast(recovery: PrinterRecoveryCoordinator.Result, resolvedIp: String) {
    if (recovery.profileUpdated) {
        updatePrinterSummary()
    }
    setPersonalTicketBusy(false)
    // NEEDS_SETUP asks for setup; any other outcome shows the IP that was tried.
    val message = if (recovery.outcome == PrinterRecoveryCoordinator.Outcome.NEEDS_SETUP) {
        "Serve configurare la stampante"
    } else {
        "Non trovo la stampante: $resolvedIp"
    }
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    updateHistory()
}
