/*
 * Shows a short toast asking the user to set up the printer through network search first.
 */
package com.zallaro.printservice

import android.widget.Toast

internal fun showPrinterNotConfigured(activity: MainActivity) {
    Toast.makeText(
        activity,
        "Configura prima la stampante con Cerca in rete",
        Toast.LENGTH_SHORT
    ).show()
}
