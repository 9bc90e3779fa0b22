/*
 * Reports the result of a UDP network-config send. A result that was not sent, or not verified,
 * only gets a toast and a log line. A verified result is saved, loaded into the form fields and
 * info views, and followed by a status sync for the given source.
 */
package com.zallaro.printservice

internal suspend fun PrinterSetupActivity.applyNetworkUdpResult(
    result: XprinterUdpClient.NetworkConfigResult,
    profile: XprinterPrinterProfile,
    ip: String,
    tcpPort: Int,
    mask: String,
    gateway: String,
    dhcp: Boolean,
    source: String
) {
    if (!result.sent) {
        toast("Errore configurazione rete")
        appendLog("UDP netConfig fallito: ${result.detail}")
        return
    }
    // Returns before saving, so a change the printer did not confirm never overwrites the stored
    // profile.
    if (!result.verified) {
        toast("UDP inviato, ma modifica non verificata")
        appendLog("UDP netConfig NON verificato: MAC=${profile.macAddress} IP=$ip port=$tcpPort mask=$mask gw=$gateway dhcp=$dhcp detail=${result.detail}. Profilo locale NON salvato.")
        return
    }

    // A profile reported by the printer wins over one built from the requested values, but the TCP
    // port and the source always come from the caller.
    val applied = (result.resolvedProfile ?: profile.copy(
        ipAddress = ip,
        tcpPort = tcpPort,
        subnetMask = mask,
        gateway = gateway,
        dhcp = dhcp,
        source = source
    )).copy(
        tcpPort = tcpPort,
        source = source
    )
    XprinterPrinterStore.save(this, applied)
    populateNetworkFields(applied)
    updateNetworkInfoViews(applied)
    toast("Configurazione rete applicata e verificata")
    appendLog("UDP netConfig: MAC=${profile.macAddress} IP=$ip port=$tcpPort mask=$mask gw=$gateway dhcp=$dhcp verified=${result.verified} detail=${result.detail}")
    syncPrinterStatus(source)
}
