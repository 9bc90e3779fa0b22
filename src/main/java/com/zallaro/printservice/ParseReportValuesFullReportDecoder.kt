/*
 * Exposes the client's decodeCompactDiagnosticReport as a function turning report text into a
 * string map.
 */
package com.zallaro.printservice

internal class ParseReportValuesFullReportDecoder(
    private val receiver: XprinterPrinterConfigClient
) : (String) -> Map<String, String> {
    override fun invoke(report: String): Map<String, String> = receiver.decodeCompactDiagnosticReport(report)
}
