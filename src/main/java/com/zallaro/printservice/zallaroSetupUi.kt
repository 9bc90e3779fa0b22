/*
 * Shows the home Zallaro setup outcome. It restores the setup button, saves a verified name
 * profile and refreshes status. It then shows either a warning dialog or a success toast. The
 * dialog appears when the config was not sent or not verified, or when a probe ran and found the
 * printer unreachable. A null (timed-out) probe alone does not trigger it.
 */
package com.zallaro.printservice

import android.widget.Toast
import androidx.appcompat.app.AlertDialog

internal suspend fun MainActivity.zallaroSetupUi(
    nameResult: XprinterUdpClient.NetworkConfigResult?,
    setupProfile: XprinterPrinterProfile,
    sent: Boolean,
    configVerified: Boolean,
    probe: PrinterRecoveryCoordinator.Result?,
    applyResult: XprinterPrinterConfigApplyResult?
) {
    binding.btnZallaroSetupHome.isEnabled = true
    binding.btnZallaroSetupHome.text = "Ripristina Setup Zallaro 100x150"
    val nameProfile = nameResult?.resolvedProfile
    if (nameResult?.sent == true && nameResult.verified && nameProfile != null) {
        // Keeps the name result's fields but takes port, mask, gateway and DHCP from the setup
        // profile, so saving does not replace them.
        val verifiedProfile = nameProfile.copy(
            tcpPort = setupProfile.tcpPort,
            subnetMask = setupProfile.subnetMask,
            gateway = setupProfile.gateway,
            dhcp = setupProfile.dhcp,
            source = "home-zallaro-setup-name"
        )
        XprinterPrinterStore.save(this, verifiedProfile)
        binding.etPrinterNameHome.setText(verifiedProfile.name)
        updatePrinterSummary()
    }
    updateStatus()
    if (!sent || !configVerified || (probe != null && !probe.reachable)) {
        // Prefer the list of mismatching settings, fall back to the apply detail
        val mismatchDetail = applyResult?.mismatches?.takeIf { it.isNotEmpty() }?.joinToString("\n") ?: applyResult?.detail ?: "Verifica configurazione scaduta."
        AlertDialog.Builder(this, R.style.AppDialogTheme)
            .setTitle("Setup da controllare")
            .setMessage(
                when {
                    // Send failure is reported first. The last branch is reached only through an
                    // unreachable probe.
                    !sent -> "La stampante non ha accettato la connessione TCP. Verifica che sia accesa e in rete."
                    !configVerified -> "Comandi inviati, ma la lettura di verifica non coincide:\n$mismatchDetail"
                    else -> "Comandi inviati, ma la verifica connessione non ha risposto in tempo."
                }
            )
            .setPositiveButton("OK", null)
            .show()
        return
    }
    // Only a verified name adds the profile name. An unverified one appends a note instead.
    val nameSuffix = when {
        nameResult?.verified == true -> " (${setupProfile.name})"
        nameResult != null -> ", nome non verificato"
        else -> ""
    }
    Toast.makeText(this, "Setup Zallaro verificato$nameSuffix", Toast.LENGTH_SHORT).show()
}
