/*
 * Holds settings and counters read from a printer, with every field optional: text fields default
 * to empty strings, numeric fields to null, and rawValues keeps string key/value pairs. One method
 * reports whether any of a chosen subset of settings was filled in.
 */
package com.zallaro.printservice

/**
 * As a data class, equality compares every field including rawValues, and changed copies come from
 * copy().
 */
data class XprinterPrinterConfiguration(
    val firmwareVersion: String = "",
    val serialNumber: String = "",
    val checksum: String = "",
    val mileage: String = "",
    val cutterCounter: String = "",
    val dpi: Int? = null,
    val speedInch: Float? = null,
    val dSpeedInch: Float? = null,
    val zSpeedInch: Float? = null,
    val density: Float? = null,
    val densityBase: Float? = null,
    val paperWidthInch: Float? = null,
    val paperHeightInch: Float? = null,
    val sensorMode: String = "",
    val gapInch: Float? = null,
    val gapOffsetInch: Float? = null,
    val postPrintAction: String = "",
    val cutterPiece: Int? = null,
    val referenceX: Int? = null,
    val referenceY: Int? = null,
    val direction: Int? = null,
    val mirror: String = "",
    val offsetDots: Int? = null,
    val shift: Float? = null,
    val shiftX: Float? = null,
    val ribbon: String = "",
    val codepage: String = "",
    val countryCode: String = "",
    val headSensor: String = "",
    val reprintAfterError: String = "",
    val maxLengthInch: Float? = null,
    val gapIntensity: Int? = null,
    val blineIntensity: Int? = null,
    val continuousIntensity: Int? = null,
    val gapSensor: String = "",
    val blineSensor: String = "",
    val rawValues: Map<String, String> = emptyMap()
) {
    fun hasPrinterConfigurationValues(): Boolean {
        // Only these seven fields count, so an instance holding just firmwareVersion and rawValues
        // returns false; codepage uses isNotBlank, so a whitespace-only value counts as absent.
        return speedInch != null ||
            density != null ||
            paperWidthInch != null ||
            paperHeightInch != null ||
            gapInch != null ||
            direction != null ||
            codepage.isNotBlank()
    }
}
