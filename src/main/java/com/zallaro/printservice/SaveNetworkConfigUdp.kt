/*
 * Saves and shows a network profile read over UDP, or reports that no reply came.
 */
package com.zallaro.printservice

import timber.log.Timber

internal suspend fun PrinterSetupActivity.saveNetworkConfigUdp(
    network: XprinterPrinterProfile?,
    baseProfile: XprinterPrinterProfile
) {
    // A null profile means no reply, so the stored profile stays untouched and the base profile's
    // IP and MAC are logged instead.
    if (network == null) {
        toast("Configurazione rete non letta")
        appendLog("UDP netInfo: nessuna risposta")
        Timber.w("NETWORK_INFO no response ip=%s mac=%s", baseProfile.ipAddress, baseProfile.macAddress)
        return
    }
    // The TCP port comes from printerPort, not from the UDP reply.
    val updated = network.copy(tcpPort = printerPort)
    XprinterPrinterStore.save(this, updated)
    populateNetworkFields(updated)
    updateNetworkInfoViews(updated)
    appendLog("UDP netInfo: ip=${updated.ipAddress} mask=${updated.subnetMask} gw=${updated.gateway} dhcp=${updated.dhcp} mac=${updated.macAddress}")
    Timber.i("NETWORK_INFO ip=%s mask=%s gateway=%s dhcp=%s mac=%s",
        updated.ipAddress,
        updated.subnetMask,
        updated.gateway,
        updated.dhcp,
        updated.macAddress)
}
