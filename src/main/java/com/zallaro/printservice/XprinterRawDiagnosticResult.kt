/*
 * Records whether the diagnostic was sent, plus optional reply and detail text.
 */
package com.zallaro.printservice

data class XprinterRawDiagnosticResult(
    val sent: Boolean,
    val response: String = "",
    val detail: String = ""
)
