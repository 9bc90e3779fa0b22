/*
 * Reads a TSPL printer's status over LAN into an optional TextView and the log. If the connect
 * fails, a UDP lookup for the same ip is shown instead and the printer is not queried. After a
 * connect, the status code is collected from the SDK callback, shown on the main thread, and the
 * connection is closed in finally.
 */
package com.zallaro.printservice

import android.graphics.Color
import android.widget.TextView
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.posprinter.TSPLPrinter
import timber.log.Timber

internal suspend fun PrinterSetupActivity.readTsplStatus(
    ip: String,
    port: Int,
    tvStatus: TextView?
) {
    val connection = LanPrinterConnection(ip, port, context = this)
    if (!connection.connect()) {
        val udpProfile = findUdpVisibleProfile(ip)
        withContext(Dispatchers.Main) {
            showPrinterStatusUdpFallback(udpProfile, tvStatus, port, ip)
        }
        return
    }

    try {
        // Int.MIN_VALUE stays if the callback never fires, so it falls to the last color branch;
        // atomic because the callback may write from another thread.
        val reportedStatus = AtomicInteger(Int.MIN_VALUE)
        // printerStatus reports through a callback, so reportedStatus is only set once it fires,
        // within the 3000 ms timeout.
        TSPLPrinter(connection.sdkConnection()).printerStatus(3000) {
            reportedStatus.set(it)
        }

        // Give the asynchronous status callback time to report
        Thread.sleep(3200L)
        val statusCode = reportedStatus.get()

        withContext(Dispatchers.Main) {
            val statusText = describePrinterStatus(statusCode)
            tvStatus?.text = statusText
            val statusColor = when {
                statusCode == 0x00 -> Color.parseColor("#30D158")
                statusCode == 0x10 || statusCode == 0x20 -> Color.parseColor("#FF9F0A")
                else -> Color.parseColor("#FF453A")
            }
            tvStatus?.setTextColor(statusColor)
            appendLog("Stato: $statusText [code=$statusCode]")
            Timber.i("STATUS ip=%s port=%s code=%s text=%s", ip, port, statusCode, statusText)
        }
    } finally {
        connection.disconnect()
    }
}
