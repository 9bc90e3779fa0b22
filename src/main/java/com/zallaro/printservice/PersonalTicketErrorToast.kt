/*
 * Clears the personal-ticket busy state, shows the exception message in a long toast, then
 * refreshes history.
 */
package com.zallaro.printservice

import android.widget.Toast

internal fun MainActivity.personalTicketErrorToast(e: Exception) {
    setPersonalTicketBusy(false)
    Toast.makeText(this, "Errore: ${e.message}", Toast.LENGTH_LONG).show()
    updateHistory()
}
