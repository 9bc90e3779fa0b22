/*
 * Replaces the activity's discoveredDevices with a UDP discovery result, logs each printer found,
 * and opens the selection dialog only when something was found.
 */
package com.zallaro.printservice

import timber.log.Timber

internal suspend fun PrinterSetupActivity.showUdpDiscoverResults(
    found: List<XprinterPrinterProfile>
) {
    // Cleared even when found is empty, so stale devices never survive a new scan.
    discoveredDevices.clear()
    discoveredDevices.addAll(found)
    if (found.isEmpty()) {
        appendLog("UDP discover: nessuna stampante trovata")
        Timber.w("UDP_DISCOVER none")
    } else {
        found.forEach {
            appendLog("UDP discover: ${it.name.ifBlank { "(nome vuoto)" }} ${it.macAddress} ${it.ipAddress}")
        }
        Timber.i("UDP_DISCOVER found=%s details=%s", found.size, found.joinToString(" | ") { "${it.macAddress}@${it.ipAddress}" })
        showDiscoveredPrinterSelectionDialog(found, null)
    }
}
