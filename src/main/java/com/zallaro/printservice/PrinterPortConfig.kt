package com.zallaro.printservice

import android.content.Context
import androidx.preference.PreferenceManager

/**
 * Source of the printer TCP port configuration.
 */
object PrinterPortConfig {

    const val DEFAULT_TCP_PORT = 9100

    /**
     * Read the user-configured TCP port from SharedPreferences.
     * Falls back to [DEFAULT_TCP_PORT] if not set, unparseable or out of range.
     */
    fun getTcpPort(context: Context): Int {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val raw = prefs.getString("printer_tcp_port", DEFAULT_TCP_PORT.toString())
        // The port is stored as a string preference. "0", "70000" and "abc" all fall back to 9100,
        // and a missing key reads as the default.
        return raw?.toIntOrNull()?.takeIf { it in 1..65535 } ?: DEFAULT_TCP_PORT
    }
}
