/*
 * Saves an ARP-resolved MAC into the configured printer profile and refreshes the network views; a
 * null or blank MAC is only logged.
 */
package com.zallaro.printservice

import timber.log.Timber

internal suspend fun PrinterSetupActivity.saveResolvedMac(
    mac: String?,
    ip: String
) {
    if (mac.isNullOrBlank()) {
        appendLog("MAC non risolto per $ip")
        Timber.w("MAC_RESOLVE ip=%s result=empty", ip)
        return
    }

    // Without a saved profile, one is built from ip and printerPort.
    val currentConfigured = XprinterPrinterStore.loadConfigured(this)
        ?: XprinterPrinterProfile(ip, printerPort)
    val updated = currentConfigured.copy(ipAddress = ip, tcpPort = printerPort, macAddress = mac, source = "arp")
    XprinterPrinterStore.save(this, updated)
    populateNetworkFields(updated)
    updateNetworkInfoViews(updated)
    appendLog("MAC risolto da ARP: $ip -> $mac")
    Timber.i("MAC_RESOLVE ip=%s mac=%s", ip, mac)
}
