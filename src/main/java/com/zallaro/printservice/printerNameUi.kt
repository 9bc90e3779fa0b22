/*
 * Re-enables the home printer-name save button and, when showToast is true, also shows a long
 * toast.
 */
package com.zallaro.printservice

import android.widget.Toast

internal suspend fun MainActivity.printerNameUi(showToast: Boolean) {
    binding.btnSavePrinterNameHome.isEnabled = true
    if (showToast) {
        Toast.makeText(this, "Nome salvato localmente, MAC non disponibile", Toast.LENGTH_LONG).show()
    }
}
