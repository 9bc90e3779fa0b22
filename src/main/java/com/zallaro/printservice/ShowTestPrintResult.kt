/*
 * Shows the outcome of a test print in a toast, then refreshes the history.
 */
package com.zallaro.printservice

import android.widget.Toast

internal fun MainActivity.showTestPrintResult(
    recovery: PrinterRecoveryCoordinator.Result,
    printSent: Boolean
) {
    if (recovery.profileUpdated) updatePrinterSummary()
    // A failed send wins over recovery: printSent false with recoveredAutomatically true still
    // shows the send error.
    val message = when {
        !printSent -> "Errore invio test TSPL"
        recovery.recoveredAutomatically -> "Stampante ritrovata e test inviato!"
        else -> "Stampa di test inviata!"
    }
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    updateHistory()
}
