/*
 * Sends an automation action name to the matching printer-setup routine after a 350 ms delay.
 * Unknown names are logged instead of failing.
 */
package com.zallaro.printservice

import kotlinx.coroutines.delay
import timber.log.Timber

internal suspend fun PrinterSetupActivity.handleAutomationIntent(action: String) {
    delay(350)
    when (action) {
        "status" -> readPrinterStatus()
        "udp_discover" -> runUdpDiscover()
        "network_info" -> readNetworkConfigUdp(currentProfile())
        "official_info" -> readOfficialPrinterInfo()
        "file_list" -> readOfficialFileList()
        "resolve_mac" -> resolveMacForCurrentIp()
        "apply_static_current_tcp" -> {
            val profile = XprinterPrinterStore.loadConfigured(this)
            // With no stored profile nothing is applied, and only a log line records it.
            if (profile != null) {
                // Applies the stored IP again as a static address over TCP, so the target and
                // current IP are the same. A blank stored mask falls back to the mask field and
                // then to 255.255.255.0. A blank gateway falls back to the gateway field and may
                // end up empty.
                applyNetworkTcp(
                    targetIp = profile.ipAddress,
                    currentIp = profile.ipAddress,
                    current = profile,
                    tcpPort = profile.tcpPort,
                    mask = profile.subnetMask.ifBlank { etMask.text.toString().trim().ifBlank { "255.255.255.0" } },
                    gateway = profile.gateway.ifBlank { etGateway.text.toString().trim() },
                    dhcp = false
                )
            } else {
                appendLog("Profilo mancante per apply_static_current_tcp")
            }
        }
        else -> {
            appendLog("Automation sconosciuta: $action")
            Timber.w("AUTOMATION unknown action=%s", action)
        }
    }
}
