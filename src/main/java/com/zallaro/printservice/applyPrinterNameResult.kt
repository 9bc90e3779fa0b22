/*
 * Handles the outcome of a printer name change on the main thread. A change that was sent and
 * verified, and that has a resolved profile, is saved and followed by a background info refresh.
 * Any other outcome shows a dialog, but only when showToast is set.
 */
package com.zallaro.printservice

import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun applyPrinterNameResult(
    activity: MainActivity,
    result: XprinterUdpClient.NetworkConfigResult,
    profile: XprinterPrinterProfile,
    showToast: Boolean
) {
    // Runs before the branch so that either outcome re-enables the save button.
    activity.binding.btnSavePrinterNameHome.isEnabled = true
    if (result.sent && result.verified && result.resolvedProfile != null) {
        // Keeps the identity that discovery reported, but takes the port, mask, gateway and DHCP
        // flag from the profile that was sent.
        val updated = result.resolvedProfile.copy(
            tcpPort = profile.tcpPort,
            subnetMask = profile.subnetMask,
            gateway = profile.gateway,
            dhcp = profile.dhcp,
            source = "home-name-config"
        )
        XprinterPrinterStore.save(activity, updated)
        activity.updatePrinterSummary()
        if (showToast) {
            Toast.makeText(activity, "Nome reale stampante aggiornato", Toast.LENGTH_SHORT).show()
        }
        // Launched after saving, off the main thread.
        activity.scope.launch(Dispatchers.IO) {
            refreshPrinterInfo(activity)
        }
    } else if (showToast) {
        AlertDialog.Builder(activity, R.style.AppDialogTheme)
            .setTitle("Nome non verificato")
            .setMessage(result.detail.takeIf { it.isNotBlank() } ?: "Comando inviato, ma la discovery non ha confermato il nuovo nome.")
            .setPositiveButton("OK", null)
            .show()
    }
}
