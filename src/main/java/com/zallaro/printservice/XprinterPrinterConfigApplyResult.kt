/*
 * Carries the outcome of a configuration apply: send and verify flags, readback and mismatches.
 */
package com.zallaro.printservice

data class XprinterPrinterConfigApplyResult(
    val sent: Boolean,
    val verified: Boolean,
    val readback: XprinterPrinterConfiguration?,
    val mismatches: List<String>,
    val detail: String
)
