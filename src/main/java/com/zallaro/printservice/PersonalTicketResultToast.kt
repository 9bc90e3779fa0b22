/*
 * Finishes a personal ticket send; on success it clears the message, the cached preview bitmap and
 * key, and the preview image, and shows the hint again.
 */
package com.zallaro.printservice

import android.view.View
import android.widget.Toast

internal fun MainActivity.personalTicketResultToast(recovery: PrinterRecoveryCoordinator.Result, ok: Boolean) {
    if (recovery.profileUpdated) {
        updatePrinterSummary()
    }
    setPersonalTicketBusy(false)
    if (ok) {
        binding.etPersonalTicketMessage.setText("")
        personalTicketPreviewBitmap = null
        personalTicketPreviewKey = ""
        binding.ivPersonalTicketPreview.setImageDrawable(null)
        binding.tvPersonalTicketPreviewHint.visibility = View.VISIBLE
    }
    // Recovery is mentioned only on success, and every failure gets the same message whatever the
    // recovery result.
    val message = when {
        ok && recovery.recoveredAutomatically -> "Stampante ritrovata e biglietto inviato!"
        ok -> "Biglietto inviato!"
        else -> "Errore invio biglietto"
    }
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    updateHistory()
}
