/*
 * Shows a PDF print exception in a long toast and refreshes history, without touching any busy
 * state.
 */
package com.zallaro.printservice

import android.widget.Toast

internal fun MainActivity.printPdfErrorToast(e: Exception) {
    Toast.makeText(this, "Errore: ${e.message}", Toast.LENGTH_LONG).show()
    updateHistory()
}
