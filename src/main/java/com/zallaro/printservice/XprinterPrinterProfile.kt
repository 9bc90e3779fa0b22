/*
 * Holds one printer's network identity; only the IP address has no default.
 */
package com.zallaro.printservice

data class XprinterPrinterProfile(
    val ipAddress: String,
    val tcpPort: Int = PrinterPortConfig.DEFAULT_TCP_PORT,
    val macAddress: String = "",
    val subnetMask: String = "",
    val gateway: String = "",
    val dhcp: Boolean = false,
    val name: String = "",
    val source: String = ""
) {
    /**
     * Display text comes from PrinterPresentation.profileName applied to this profile.
     */
    fun displayName(): String = PrinterPresentation.profileName(this)
}
