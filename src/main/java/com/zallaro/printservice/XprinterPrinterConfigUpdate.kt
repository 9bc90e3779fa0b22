/*
 * Carries a full set of label and print settings, sized in inches, with defaults for sensor mode,
 * post-print action and zero reference and offsets.
 */
package com.zallaro.printservice

data class XprinterPrinterConfigUpdate(
    val paperWidthInch: Float,
    val paperHeightInch: Float,
    val gapInch: Float,
    val gapOffsetInch: Float = 0f,
    val sensorMode: String = "GAP",
    val speedInch: Float,
    val density: Float,
    val direction: Int,
    val codepage: String,
    val postPrintAction: String = "TEAR",
    val referenceX: Int = 0,
    val referenceY: Int = 0,
    val offsetDots: Int = 0
)
