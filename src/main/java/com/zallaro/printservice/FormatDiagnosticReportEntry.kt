/*
 * Formats one diagnostic report entry as a single labelled line.
 */
package com.zallaro.printservice

internal fun formatDiagnosticReportEntry(entry: Map.Entry<String, String>): CharSequence {
    val code = entry.key
    val value = entry.value
    val info = XprinterPrinterConfigClient.diagnosticToolCommonFields
        .firstOrNull { it.code == code }
    // Editable known fields are tagged SET, other known fields READ, and unknown codes RAW, with
    // the code itself used as the label.
    val mode = when {
        info?.editable == true -> "SET"
        info != null -> "READ"
        else -> "RAW"
    }
    val label = info?.label ?: code
    return "$label [$code/$mode] = $value"
}
