package com.zallaro.printservice

import timber.log.Timber

/**
 * Reports a Zallaro setup result to the UI, the log and Timber. A null nameResult means no name
 * step ran, and it counts as verified.
 */
internal fun PrinterSetupActivity.applyZallaroPrinterSetupCompletion(
    applyResult: XprinterPrinterConfigApplyResult,
    nameResult: XprinterUdpClient.NetworkConfigResult?,
    nameProfile: XprinterPrinterProfile?,
    ip: String,
    port: Int,
) {
    // The stored configuration is replaced only when a readback exists, so a failed read keeps the
    // previous value.
    applyResult.readback?.let { lastPrinterConfiguration = it }
    tvPrinterConfiguration.text = "Setup Zallaro\n\n" + formatPrinterConfigApplyResult(applyResult)
    val nameOk = nameResult == null || nameResult.verified
    // The toast says verified only when the config apply and the optional name step both verified.
    toast(if (applyResult.verified && nameOk) "Setup Zallaro verificato" else "Setup Zallaro non verificato")
    appendLog("Setup Zallaro: sent=${applyResult.sent} verified=${applyResult.verified} detail=${applyResult.detail}")
    applyResult.mismatches.forEach { appendLog("  $it") }
    applyResult.readback?.let { appendLog("  Letto: ${compactPrinterConfiguration(it)}") }
    if (nameProfile != null && nameResult != null) {
        // The name result is shown only when both its profile and result exist. showToast is always
        // passed as false here.
        applyPrinterNameResultToUi(nameProfile, nameResult, showToast = false, logPrefix = "Setup Zallaro nome reale")
    }
    Timber.i(
        "PRINTER_CONFIG_ZALLARO_SETUP ip=%s port=%s sent=%s verified=%s mismatches=%s",
        ip,
        port,
        applyResult.sent,
        applyResult.verified,
        applyResult.mismatches.joinToString("|"),
    )
}
