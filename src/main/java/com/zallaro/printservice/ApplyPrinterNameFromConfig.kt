/*
 * Fills in the printer name in the UI from a config result, passing it to
 * applyPrinterNameResultToUi with a fixed log prefix.
 */
package com.zallaro.printservice

internal suspend fun PrinterSetupActivity.applyPrinterNameFromConfig(
    profile: XprinterPrinterProfile,
    result: XprinterUdpClient.NetworkConfigResult,
    showToast: Boolean
) {
    applyPrinterNameResultToUi(
        profile = profile,
        result = result,
        showToast = showToast,
        logPrefix = "Set nome reale"
    )
}
