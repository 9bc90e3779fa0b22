/*
 * Keeps the selected printer's profile in the app's default shared preferences under fixed string
 * keys and reads it back as a profile or null. save writes every field in one edit. mergeNetwork
 * first loads the current profile, then saves a new one that takes its network fields from the
 * caller and keeps the stored port, MAC, name and source.
 */
package com.zallaro.printservice

import android.content.Context
import android.content.SharedPreferences

import androidx.preference.PreferenceManager

object XprinterPrinterStore {
    fun prefs(context: Context): SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context)

    fun loadConfigured(context: Context): XprinterPrinterProfile? {
        val p = prefs(context)
        val ip = p.getString("selected_printer", "")?.trim().orEmpty()
        // A blank or whitespace-only IP means no printer is selected, so null is returned and no
        // other key is read.
        if (ip.isEmpty()) return null
        return XprinterPrinterProfile(
            ip,
            PrinterPortConfig.getTcpPort(context),
            p.getString("printer_mac", "")?.trim().orEmpty(),
            p.getString("printer_mask", "")?.trim().orEmpty(),
            p.getString("printer_gateway", "")?.trim().orEmpty(),
            p.getBoolean("printer_dhcp", false),
            p.getString("printer_name", "")?.trim().orEmpty(),
            p.getString("printer_source", "")?.trim().orEmpty()
        )
    }

    fun save(context: Context, profile: XprinterPrinterProfile) {
        // apply commits asynchronously. The port is stored as a string, so 9100 is stored as
        // "9100", and only the name is trimmed on the way in.
        prefs(context).edit()
            .putString("selected_printer", profile.ipAddress)
            .putString("printer_name", profile.name.trim())
            .putString("printer_tcp_port", profile.tcpPort.toString())
            .putString("printer_mac", profile.macAddress)
            .putString("printer_mask", profile.subnetMask)
            .putString("printer_gateway", profile.gateway)
            .putBoolean("printer_dhcp", profile.dhcp)
            .putString("printer_source", profile.source)
            .apply()
    }

    fun mergeNetwork(
        context: Context,
        ipAddress: String,
        subnetMask: String,
        gateway: String,
        dhcp: Boolean
    ) {
        // If no printer is saved yet, the port falls back to PrinterPortConfig.getTcpPort, and the
        // MAC, name and source fall back to empty.
        val current = loadConfigured(context)
        save(
            context,
            XprinterPrinterProfile(
                ipAddress = ipAddress,
                tcpPort = current?.tcpPort ?: PrinterPortConfig.getTcpPort(context),
                macAddress = current?.macAddress.orEmpty(),
                subnetMask = subnetMask,
                gateway = gateway,
                dhcp = dhcp,
                name = current?.name.orEmpty(),
                source = current?.source.orEmpty()
            )
        )
    }
}
