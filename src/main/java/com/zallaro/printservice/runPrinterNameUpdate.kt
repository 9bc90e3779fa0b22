/*
 * Uses the profile's MAC address, or looks one up from its IP and port when it is blank. It then
 * sends the name over UDP and hands the result to applyPrinterNameResult on the main thread.
 */
package com.zallaro.printservice

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runPrinterNameUpdate(
    activity: MainActivity,
    profile: XprinterPrinterProfile,
    name: String,
    showToast: Boolean
) {
    val mac = profile.macAddress.ifBlank {
        PrinterMacResolver.resolveForIp(activity, profile.ipAddress, profile.tcpPort).orEmpty()
    }
    if (mac.isBlank()) {
        withContext(Dispatchers.Main) {
            activity.printerNameUi(showToast)
        }
        return
    }
    val resolvedProfile = profile.copy(macAddress = mac)
    val result = XprinterUdpClient(activity).applyPrinterName(resolvedProfile, name)
    withContext(Dispatchers.Main) {
        applyPrinterNameResult(activity, result, profile, showToast)
    }
}
