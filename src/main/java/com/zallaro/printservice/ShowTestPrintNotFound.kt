/*
 * Tells the user that a test print found no printer, redrawing the printer summary first if
 * recovery changed the stored profile.
 */
package com.zallaro.printservice

import android.widget.Toast

internal fun MainActivity.showTestPrintNotFound(
    recovery: PrinterRecoveryCoordinator.Result,
    attemptedTarget: String
) {
    if (recovery.profileUpdated) {
        updatePrinterSummary()
    }
    // NEEDS_SETUP gets a setup prompt; any other outcome names the target that was tried.
    val message = if (recovery.outcome == PrinterRecoveryCoordinator.Outcome.NEEDS_SETUP) {
        "Serve configurare la stampante"
    } else {
        "Non trovo la stampante: $attemptedTarget"
    }
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    updateHistory()
}
