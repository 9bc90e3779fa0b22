/*
 * Reports a finished PDF print, refreshing the printer summary first if recovery updated the
 * profile.
 */
package com.zallaro.printservice

import android.widget.Toast

internal fun MainActivity.printPdfOutcomeToast(
    recovery: PrinterRecoveryCoordinator.Result,
    failed: Int?,
    pageCount: Int
) {
    if (recovery.profileUpdated) {
        updatePrinterSummary()
    }
    // A non-null failed page wins over recovery; for example, failed=3 and pageCount=5 gives "page
    // 3 of 5".
    val message = when {
        failed != null -> "Errore invio pagina $failed di $pageCount"
        recovery.recoveredAutomatically -> "Stampante ritrovata e PDF inviato! ($pageCount pagine)"
        else -> "PDF inviato! ($pageCount pagine)"
    }
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    updateHistory()
}
