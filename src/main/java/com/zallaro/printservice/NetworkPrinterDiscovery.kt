/*
 * Runs printer discovery on a background IO coroutine and hands each found printer, then
 * completion, to the caller on the main thread. All calls share one scope, so cancel stops every
 * discovery in progress, and later launches on it never run.
 */
package com.zallaro.printservice

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Discovery stampanti Xprinter tramite [XprinterUdpClient].
 */
class NetworkPrinterDiscovery(private val context: Context) {

    private val scope = CoroutineScope(Dispatchers.IO + Job())

    fun discoverPrinters(
        timeout: Long = 2500,
        onPrinterFound: (NetworkPrinter) -> Unit,
        onComplete: () -> Unit
    ) {
        scope.launch {
            try {
                val client = XprinterUdpClient(context)
                // The Long timeout is narrowed to Int; discover returns the whole list at once, so
                // onPrinterFound fires only after the scan finishes.
                val printers = client.discover(timeout.toInt(), 3)
                printers.forEach { profile ->
                    withContext(Dispatchers.Main) {
                        onPrinterFound(profile.toNetworkPrinter())
                    }
                }
            } catch (e: Exception) {
                Timber.e(e, "Errore discovery stampanti")
            } finally {
                // Sitting in finally, completion is reported after success or after a logged
                // failure alike.
                withContext(Dispatchers.Main) {
                    onComplete()
                }
            }
        }
    }

    fun cancel() {
        scope.cancel()
    }
}

/**
 * Every mapped printer gets the same fixed model string, whatever the profile holds.
 */
private fun XprinterPrinterProfile.toNetworkPrinter(): NetworkPrinter =
    NetworkPrinter(
        ipAddress = ipAddress,
        port = tcpPort,
        name = name,
        model = "XP-420B",
        macAddress = macAddress,
        subnetMask = subnetMask,
        gateway = gateway,
        dhcp = dhcp,
        source = source
    )
