/*
 * Callback for a manually chosen network printer: it shows a short toast with the printer's
 * display name, then refreshes the activity status.
 */
package com.zallaro.printservice

import android.widget.Toast

internal class ManualPrinterSelectedAction(
    private val activity: MainActivity,
    private val selected: NetworkPrinter
) : () -> Unit {
    override fun invoke() {
        Toast.makeText(
            activity,
            "Stampante selezionata: ${PrinterPresentation.networkPrinterName(selected)}",
            Toast.LENGTH_SHORT
        ).show()
        activity.updateStatus()
    }
}
