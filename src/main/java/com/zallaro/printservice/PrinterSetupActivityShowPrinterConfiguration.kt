/*
 * Shows a printer configuration read through DIGREPORT, filling the edit fields and the summary
 * text. It keeps the configuration for later use only when it holds values.
 */
package com.zallaro.printservice

import timber.log.Timber

internal fun PrinterSetupActivity.showPrinterConfiguration(config: XprinterPrinterConfiguration?, ip: String, port: Int) {
    // A configuration with no values is treated like no answer at all.
    if (config == null || !config.hasPrinterConfigurationValues()) {
        toast("Printer Configuration non letta")
        tvPrinterConfiguration.text =
            "Nessuna risposta DIGREPORT. Verifica IP/porta e che la stampante sia sulla stessa rete Wi-Fi."
        appendLog("Printer Configuration: nessuna risposta DIGREPORT da $ip:$port")
        Timber.w("PRINTER_CONFIG_READ no response ip=%s port=%s", ip, port)
        return
    }
    // This is stored only on success, so a failed read leaves the previously stored configuration
    // in place.
    lastPrinterConfiguration = config
    populatePrinterConfigFields(config)
    tvPrinterConfiguration.text = formatPrinterConfiguration(config)
    toast("Get completato")
    // The compact form is computed twice, once for the on-screen log and once for Timber.
    appendLog("Get Printer Configuration: ${compactPrinterConfiguration(config)}")
    Timber.i("PRINTER_CONFIG_READ ip=%s port=%s config=%s", ip, port, compactPrinterConfiguration(config))
}
