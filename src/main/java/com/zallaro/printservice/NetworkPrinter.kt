/*
 * Holds a network printer's address and settings as one immutable value.
 */
package com.zallaro.printservice

/**
 * Only ipAddress is required; every other field falls back to its default.
 */
data class NetworkPrinter(
    val ipAddress: String,
    val port: Int = PrinterPortConfig.DEFAULT_TCP_PORT,
    val name: String = "",
    val model: String = "XP-420B",
    val macAddress: String = "",
    val subnetMask: String = "",
    val gateway: String = "",
    val dhcp: Boolean = false,
    val source: String = ""
)
