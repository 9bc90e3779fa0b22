/*
 * Shows whether a TCP port answered, using green or red status text, and records the same message
 * in the on-screen log and Timber.
 */
package com.zallaro.printservice

import android.graphics.Color
import android.widget.TextView
import timber.log.Timber

internal fun PrinterSetupActivity.showPrinterStatusReachability(
    reachable: Boolean,
    port: Int,
    tvStatus: TextView?,
    ip: String
) {
    val message = if (reachable) "TCP raggiungibile sulla porta $port" else "TCP non raggiungibile sulla porta $port"
    // tvStatus may be null, and then only the log and Timber record the result.
    tvStatus?.text = message
    tvStatus?.setTextColor(Color.parseColor(if (reachable) "#30D158" else "#FF453A"))
    appendLog("Stato porta custom: $message")
    Timber.i("STATUS ip=%s port=%s text=%s", ip, port, message)
}
