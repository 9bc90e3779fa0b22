/*
 * Sends a network change to the printer over TCP, polls for it at its new address, and passes the
 * result to networkTcpVerified. If the TCP command can't be sent, it falls back to UDP through
 * resolveUdpConfigProfile and applyNetworkUdpResult, or else reports failure. It blocks on
 * Thread.sleep, but every UI call runs on Dispatchers.Main.
 */
package com.zallaro.printservice

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

internal suspend fun PrinterSetupActivity.applyNetworkTcp(dhcp: Boolean, targetIp: String, mask: String, gateway: String, currentIp: String, tcpPort: Int, current: XprinterPrinterProfile) {
    val command =
        if (dhcp) {
            "NET DHCP\r\n"
        } else {
            "NET IP \"$targetIp\",\"$mask\",\"$gateway\"\r\n"
        }
    Timber.i("NETWORK_TCP_APPLY diagnostic command=%s currentIp=%s port=%s", command.trim(), currentIp, tcpPort)
    // sendAscii runs only if connect succeeds, and use closes the client in both cases.
    val commandSent = XprinterTcpClient(this, currentIp, tcpPort).use { client -> client.connect() && client.sendAscii(command) }

    if (commandSent) {
        // This waits before probing: 4.5 s for DHCP and 3.5 s for a static address.
        Thread.sleep(if (dhcp) 4_500L else 3_500L)
        val udp = XprinterUdpClient(this)
        var verifiedProfile: XprinterPrinterProfile? = null

        // Look for the printer at its new address, up to 10 attempts
        for (attempt in 0 until 10) {
            verifiedProfile =
                if (dhcp) {
                    // With DHCP the new IP is unknown, so the search is by MAC only. A blank MAC
                    // means every attempt returns null.
                    current.macAddress.takeIf { it.isNotBlank() }?.let { udp.discoverByMac(it, timeoutMs = 2_200) }
                } else {
                    (
                        current.macAddress.takeIf { it.isNotBlank() }?.let { udp.discoverByMac(it, timeoutMs = 2_200) }
                            ?: udp.discoverByIp(targetIp, timeoutMs = 2_200)
                    )
                }
                    ?: if (!dhcp && XprinterTcpClient(this, targetIp, tcpPort).use { it.connect() }) {
                        // In static mode, a successful TCP connect to targetIp stands in for UDP
                        // discovery, and the profile is built from the requested values.
                        current.copy(ipAddress = targetIp, tcpPort = tcpPort, subnetMask = mask, gateway = gateway, dhcp = false, source = "tcp-network")
                    } else {
                        null
                    }

            if (verifiedProfile != null) break
            // There is no pause after the last attempt, so the worst case is 10 probes with 9
            // one-second gaps.
            if (attempt < 9) Thread.sleep(1_000L)
        }

        withContext(Dispatchers.Main) {
            networkTcpVerified(verifiedProfile, command, currentIp, targetIp, tcpPort, dhcp, mask, gateway)
        }
        return
    }

    // This runs only when the TCP send failed. A null profile leads to networkTcpFailureNotice.
    val udpProfile = resolveUdpConfigProfile(current, targetIp, tcpPort)
    if (udpProfile != null) {
        withContext(Dispatchers.Main) {
            networkTcpFallbackNotice(udpProfile)
        }
        val result = XprinterUdpClient(this).applyNetworkConfig(udpProfile, targetIp, mask, gateway, dhcp)
        withContext(Dispatchers.Main) { applyNetworkUdpResult(result, udpProfile, targetIp, tcpPort, mask, gateway, dhcp, "diagnostic-udp-fallback") }
        return
    }
    withContext(Dispatchers.Main) {
        networkTcpFailureNotice(currentIp, tcpPort, dhcp, targetIp)
    }
}
