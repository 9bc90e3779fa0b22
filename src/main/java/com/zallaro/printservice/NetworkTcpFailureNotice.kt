/*
 * Reports that the TCP command failed and no UDP fallback profile was found, with a toast, a log
 * line and a Timber warning.
 */
package com.zallaro.printservice

import timber.log.Timber

internal fun PrinterSetupActivity.networkTcpFailureNotice(currentIp: String, tcpPort: Int, dhcp: Boolean, targetIp: String) {
    toast("Configurazione fallita")
    appendLog("TCP netConfig fallito e fallback UDP impossibile: MAC/stampante non disponibili")
    Timber.w("NETWORK_TCP_APPLY failed currentIp=%s port=%s dhcp=%s targetIp=%s noUdpProfile", currentIp, tcpPort, dhcp, targetIp)
}
