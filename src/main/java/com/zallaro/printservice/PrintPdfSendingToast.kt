/*
 * Short toast announcing how many PDF pages are being sent.
 */
package com.zallaro.printservice

import android.widget.Toast

internal fun MainActivity.printPdfSendingToast(pageCount: Int) {
    Toast.makeText(this, "Invio $pageCount pagine...", Toast.LENGTH_SHORT).show()
}
