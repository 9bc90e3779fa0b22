/*
 * Updates the setup screen after a printer profile is saved: network fields, info views, the
 * optional result list, a toast and a log line.
 */
package com.zallaro.printservice

import android.widget.TextView

/**
 * Being a function type, an instance can be passed directly as a save callback.
 */
internal class ShowDiscoveredPrinterSelectionDialogSaveHandler(
    private val activity: PrinterSetupActivity,
    private val resultList: TextView?
) : (XprinterPrinterProfile) -> Unit {

    override fun invoke(saved: XprinterPrinterProfile) {
        activity.populateNetworkFields(saved)
        activity.updateNetworkInfoViews(saved)
        resultList?.text = buildString {
            append("Stampante salvata\n")
            append(PrinterPresentation.profileSelectionLabel(saved))
        }
        activity.toast("Stampante salvata: ${saved.displayName()}")
        activity.appendLog("Preferenze aggiornate manualmente: ${saved.name.ifBlank { "(nome vuoto)" }} / ${saved.macAddress} / ${saved.ipAddress}")
    }
}
