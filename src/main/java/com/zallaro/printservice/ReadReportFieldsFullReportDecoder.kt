/*
 * Adapts a config client into a function passing report text to decodeCompactDiagnosticReport.
 */
package com.zallaro.printservice

internal class ReadReportFieldsFullReportDecoder(
    private val receiver: XprinterPrinterConfigClient
) : (String) -> Map<String, String> {
    override fun invoke(report: String): Map<String, String> = receiver.decodeCompactDiagnosticReport(report)
}
