package com.zallaro.printservice

/**
 * TCP port defaults to 9100; every other field may be empty when unknown.
 */
data class XprinterPrinterProfile(
    val ipAddress: String,
    val tcpPort: Int = 9100,
    val macAddress: String = "",
    val subnetMask: String = "",
    val gateway: String = "",
    val dhcp: Boolean = false,
    val name: String = "",
    val source: String = ""
) {
    fun displayName(): String = PrinterPresentation.profileName(this)
}
