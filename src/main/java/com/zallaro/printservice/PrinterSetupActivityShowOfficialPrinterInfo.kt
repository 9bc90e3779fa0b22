/*
 * Shows printer details read from the printer in the report views and the on-screen log, or
 * reports that there was no answer. Blank fields are shown as "--".
 */
package com.zallaro.printservice

import android.graphics.Color
import timber.log.Timber

internal fun PrinterSetupActivity.showOfficialPrinterInfo(info: XprinterOfficialInfo?, ip: String, port: Int) {
    if (info == null) {
        toast("Nessuna risposta dalla stampante")
        appendLog("Info ufficiali: nessuna risposta")
        Timber.w("OFFICIAL_INFO no response ip=%s port=%s", ip, port)
        return
    }
    // The map keeps insertion order, so the log lines follow MODEL, CODEPAGE, DRAM, FLASH,
    // MILEAGE.
    val values = mapOf(
        "MODEL" to info.model.ifBlank { "--" },
        "CODEPAGE" to info.codepage.ifBlank { "--" },
        "DRAM" to info.dramKb.ifBlank { "--" },
        "FLASH" to info.flashKb.ifBlank { "--" },
        "MILEAGE" to info.mileage.ifBlank { "--" }
    )
    // A key with no entry in reportViews is skipped on screen but still written to the log below.
    values.forEach { (key, value) ->
        reportViews[key]?.text = value
        reportViews[key]?.setTextColor(Color.parseColor("#1D1D1F"))
    }
    appendLog("Info ufficiali TSPL")
    values.forEach { (key, value) -> appendLog("  $key: $value") }
    // Timber receives the raw values, so blank fields appear there as empty rather than "--".
    Timber.i(
        "OFFICIAL_INFO ip=%s port=%s model=%s codepage=%s dram=%s flash=%s mileage=%s",
        ip, port, info.model, info.codepage, info.dramKb, info.flashKb, info.mileage
    )
}
