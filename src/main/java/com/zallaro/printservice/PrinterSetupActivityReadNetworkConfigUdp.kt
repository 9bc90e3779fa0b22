/*
 * Reads the printer's network configuration over UDP and passes the result to saveNetworkConfigUdp
 * on the main thread, after trying to fill in a blank MAC address from the printer's IP and TCP
 * port.
 */
package com.zallaro.printservice

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PrinterSetupActivity.readNetworkConfigUdp(current: XprinterPrinterProfile) {
    val mac = current.macAddress.ifBlank {
        PrinterMacResolver.resolveForIp(this, current.ipAddress, current.tcpPort).orEmpty()
    }
    // If the resolver returns null or blank, the profile's own MAC is kept, so the target may
    // still carry a blank MAC.
    val target = current.copy(macAddress = mac.ifBlank { current.macAddress })
    val result = XprinterUdpClient(this).readNetworkConfig(target)
    // The UDP read runs on the caller's dispatcher, and only the save step is moved to Main.
    withContext(Dispatchers.Main) {
        saveNetworkConfigUdp(result, target)
    }
}
