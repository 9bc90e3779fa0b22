/*
 * Reports a connection check, refreshing the summary when recovery updated the profile, then
 * rechecks printer status.
 */
package com.zallaro.printservice

import android.widget.Toast

internal fun MainActivity.showVerifyConnectionResult(
    result: PrinterRecoveryCoordinator.Result,
    connected: Boolean,
    attemptedTarget: String
) {
    if (result.profileUpdated) {
        updatePrinterSummary()
    }
    // Order matters: a connected result never reaches the NEEDS_SETUP branch, so the setup prompt
    // appears only when the printer was unreachable.
    val message = when {
        connected && result.recoveredAutomatically -> "Stampante ritrovata automaticamente: $attemptedTarget"
        connected -> "Stampante raggiungibile!"
        result.outcome == PrinterRecoveryCoordinator.Outcome.NEEDS_SETUP -> "Serve configurare la stampante"
        else -> "Stampante non raggiungibile: $attemptedTarget"
    }
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    checkPrinterStatus()
}
