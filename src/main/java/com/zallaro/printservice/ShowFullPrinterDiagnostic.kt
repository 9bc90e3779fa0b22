/*
 * Shows a full diagnostic report in the report view. An empty map gets placeholder text, a toast
 * and a log line instead.
 */
package com.zallaro.printservice

import timber.log.Timber

internal suspend fun PrinterSetupActivity.showFullPrinterDiagnostic(
    report: Map<String, String>,
    ip: String,
    port: Int
) {
    if (report.isEmpty()) {
        toast("Report diagnostico non letto")
        tvFullDiagnosticReport.text = "Nessun valore DIGREPORT letto"
        appendLog("Diagnostica completa: nessuna risposta")
        return
    }
    tvFullDiagnosticReport.text = formatDiagnosticReport(report)
    appendLog("Diagnostica completa: ${report.size} valori letti")
    // Only the field codes are logged here, not their values.
    Timber.i("PRINTER_FULL_DIAGNOSTIC ip=%s port=%s fields=%s", ip, port, report.keys.joinToString(","))
}
