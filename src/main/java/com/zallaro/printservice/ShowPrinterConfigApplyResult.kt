/*
 * Shows the result of applying a printer configuration. It updates the config view, toasts whether
 * the set was verified, and logs the summary, each mismatch and the readback.
 */
package com.zallaro.printservice

import timber.log.Timber

internal suspend fun PrinterSetupActivity.showPrinterConfigApplyResult(
    result: XprinterPrinterConfigApplyResult,
    ip: String,
    port: Int
) {
    // A null readback leaves lastPrinterConfiguration as it was.
    result.readback?.let { lastPrinterConfiguration = it }
    tvPrinterConfiguration.text = formatPrinterConfigApplyResult(result)
    toast(if (result.verified) "Set verificato" else "Set non verificato")
    appendLog("Set Printer Configuration: sent=${result.sent} verified=${result.verified} detail=${result.detail}")
    // Each mismatch gets its own indented log line, while the Timber line joins them with a
    // vertical bar.
    result.mismatches.forEach { mismatch ->
        appendLog("  $mismatch")
    }
    result.readback?.let {
        appendLog("  Letto: ${compactPrinterConfiguration(it)}")
    }
    Timber.i(
        "PRINTER_CONFIG_APPLY ip=%s port=%s sent=%s verified=%s mismatches=%s",
        ip,
        port,
        result.sent,
        result.verified,
        result.mismatches.joinToString("|")
    )
}
