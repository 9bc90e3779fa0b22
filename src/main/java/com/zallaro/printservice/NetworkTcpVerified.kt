/*
 * Handles the outcome of a TCP network change on the main thread. With no profile it only warns
 * and saves nothing. Otherwise it saves the completed profile, shows it, and starts a status sync.
 */
package com.zallaro.printservice

import timber.log.Timber

internal fun PrinterSetupActivity.networkTcpVerified(
    profile: XprinterPrinterProfile?,
    command: String,
    currentIp: String,
    targetIp: String,
    tcpPort: Int,
    dhcp: Boolean,
    mask: String,
    gateway: String,
) {
    if (profile == null) {
        toast("Comando inviato, ma modifica non verificata")
        appendLog(
            "TCP netConfig NON verificato: command=${command.trim()} from=$currentIp target=$targetIp port=$tcpPort dhcp=$dhcp. Profilo locale NON salvato.",
        )
        Timber.w("NETWORK_TCP_APPLY unverified currentIp=%s targetIp=%s port=%s dhcp=%s", currentIp, targetIp, tcpPort, dhcp)
        return
    }
    // A blank mask or gateway, as sent in DHCP mode, keeps the value the discovered profile
    // already has.
    val resolvedMask = mask.ifBlank { profile.subnetMask }
    val resolvedGateway = gateway.ifBlank { profile.gateway }
    // ipAddress is left as found by discovery or the TCP probe, and source is set to
    // diagnostic-tcp.
    val updated = profile.copy(tcpPort = tcpPort, subnetMask = resolvedMask, gateway = resolvedGateway, dhcp = dhcp, source = "diagnostic-tcp")
    XprinterPrinterStore.save(this, updated)
    populateNetworkFields(updated)
    updateNetworkInfoViews(updated)
    toast("Configurazione rete applicata e verificata")
    appendLog("TCP netConfig verificato: from=$currentIp to=${updated.ipAddress} port=$tcpPort mask=$mask gw=$gateway dhcp=$dhcp")
    Timber.i("NETWORK_TCP_APPLY verified currentIp=%s resolvedIp=%s port=%s dhcp=%s", currentIp, updated.ipAddress, tcpPort, dhcp)
    syncPrinterStatus("diagnostic_tcp_network_config")
}
