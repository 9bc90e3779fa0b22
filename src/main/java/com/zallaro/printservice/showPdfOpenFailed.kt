/*
 * Shows a short toast saying a PDF could not be opened.
 */
package com.zallaro.printservice

import android.widget.Toast

internal fun showPdfOpenFailed(activity: MainActivity) {
    Toast.makeText(activity, "Impossibile aprire il PDF", Toast.LENGTH_SHORT).show()
}
