/*
 * Clears the activity's shared device list, then runs a UDP discovery on the IO dispatcher and
 * switches back to the main thread to report the result. That result fills discoveredDevices,
 * updates the status text and writes to the log. When printers are found, it also opens the
 * selection dialog. The activity supplies the scope, the log and the dialog this action relies on.
 */
package com.zallaro.printservice

import android.widget.TextView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class DiscoverAction(
    private val activity: PrinterSetupActivity,
    private val resultList: TextView,
) {
    operator fun invoke() {
        resultList.text = "Ricerca in corso..."
        // Emptied before the search starts, so only this run's devices remain in the list
        // afterwards.
        activity.discoveredDevices.clear()
        activity.appendLog("UDP discover avviato...")
        activity.scope.launch(Dispatchers.IO) {
            // Runs on the IO dispatcher because UDP discovery blocks.
            val devices = XprinterUdpClient(activity).discover(2500, 3)

            // The shared list and the views are only touched on Main.
            withContext(Dispatchers.Main) {
                activity.discoveredDevices.addAll(devices)
                if (devices.isEmpty()) {
                    resultList.text = "Nessuna stampante UDP trovata.\nLa ricerca manuale non usa fallback TCP, per evitare nomi inventati."
                    activity.appendLog("UDP: nessuna stampante trovata")
                } else {
                    resultList.text = activity.formatDiscoveredPrinterList(devices) + "\nTocca Scegli stampante e conferma quella corretta."
                    activity.appendLog("UDP: trovate ${devices.size} stampanti")
                    devices.forEach { device ->
                        val finalName = device.name.ifBlank { "(nome vuoto)" }
                        activity.appendLog("  $finalName / ${device.macAddress} / ${device.ipAddress}")
                    }
                    // The dialog only appears when at least one device was found.
                    activity.showDiscoveredPrinterSelectionDialog(devices, resultList)
                }
            }
        }
    }
}
