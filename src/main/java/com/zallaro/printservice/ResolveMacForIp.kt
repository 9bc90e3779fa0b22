/*
 * Looks up a MAC for an IP and port, then on the main thread either saves it into the printer
 * profile and refreshes the form, or reports failure through a toast and the log.
 */
package com.zallaro.printservice

import android.widget.EditText

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The lookup runs on the caller's dispatcher; only the UI and store updates switch to Main.
 */
internal suspend fun resolveMacForIp(activity: PrinterSetupActivity, ip: String, etMac: EditText) {
    val mac = PrinterMacResolver.resolveForIp(activity, ip, activity.printerPort)
    withContext(Dispatchers.Main) {
        if (!mac.isNullOrBlank()) {
            etMac.setText(mac)
            // Reuses the configured profile's other fields when one exists; otherwise starts from
            // IP and port.
            val old = XprinterPrinterStore.loadConfigured(activity)
                ?: XprinterPrinterProfile(ip, activity.printerPort)
            val profile = old.copy(
                ipAddress = ip,
                tcpPort = activity.printerPort,
                macAddress = mac,
                source = "resolver"
            )
            XprinterPrinterStore.save(activity, profile)
            activity.populateNetworkFields(profile)
            activity.updateNetworkInfoViews(profile)
            activity.toast("MAC risolto: $mac")
            activity.appendLog("MAC risolto: $ip -> $mac")
        } else {
            activity.toast("MAC non risolto")
            activity.appendLog("MAC non risolto per $ip")
        }
    }
}
