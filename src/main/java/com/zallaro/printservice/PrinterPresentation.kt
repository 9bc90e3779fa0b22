/*
 * Builds display strings for printers from XprinterPrinterProfile, NetworkPrinter or raw discovery
 * fields. The name helpers all go through friendlyName. It keeps a transmitted name unless
 * isGenericName flags it, and otherwise composes the model with a short identifier. The selection
 * labels instead show the raw UDP name, the endpoint and the source. profileName always supplies
 * the fixed model "XP-420B".
 */
package com.zallaro.printservice

object PrinterPresentation {
    fun profileName(profile: XprinterPrinterProfile): String {
        return friendlyName(
            rawName = profile.name,
            ipAddress = profile.ipAddress,
            macAddress = profile.macAddress,
            model = "XP-420B"
        )
    }

    fun networkPrinterName(printer: NetworkPrinter): String {
        return friendlyName(
            rawName = printer.name,
            ipAddress = printer.ipAddress,
            macAddress = printer.macAddress,
            model = printer.model
        )
    }

    fun networkPrinterLabel(printer: NetworkPrinter): String {
        return buildString {
            append(networkPrinterName(printer))
            // The IP follows the name after two spaces, and the MAC goes on its own line only when
            // present.
            if (printer.ipAddress.isNotBlank()) append("  ${printer.ipAddress}")
            if (printer.macAddress.isNotBlank()) append("\nMAC ${printer.macAddress}")
        }
    }

    fun networkPrinterSelectionLabel(printer: NetworkPrinter): String {
        // A blank name shows as "non trasmesso" and a blank source as "udp-discovery". This label
        // matches profileSelectionLabel except that it reads port instead of tcpPort.
        val realName = printer.name.trim().ifBlank { "non trasmesso" }
        val source = printer.source.ifBlank { "udp-discovery" }
        return buildString {
            append("Nome reale UDP: $realName")
            append("\nIP ${printer.ipAddress}:${printer.port}")
            if (printer.macAddress.isNotBlank()) append("  MAC ${printer.macAddress}")
            append("\nSorgente: $source")
        }
    }

    fun profileSelectionLabel(profile: XprinterPrinterProfile): String {
        val realName = profile.name.trim().ifBlank { "non trasmesso" }
        val source = profile.source.ifBlank { "udp-discovery" }
        return buildString {
            append("Nome reale UDP: $realName")
            append("\nIP ${profile.ipAddress}:${profile.tcpPort}")
            if (profile.macAddress.isNotBlank()) append("  MAC ${profile.macAddress}")
            append("\nSorgente: $source")
        }
    }

    fun discoveryName(
        rawName: String,
        model: String,
        macAddress: String,
        ipAddress: String
    ): String {
        return friendlyName(
            rawName = rawName,
            ipAddress = ipAddress,
            macAddress = macAddress,
            model = model
        )
    }

    private fun friendlyName(
        rawName: String,
        ipAddress: String,
        macAddress: String,
        model: String
    ): String {
        val cleanName = rawName.trim()
        // A blank model falls back to "XP-420B", both for the composed name and for profile
        // callers.
        val cleanModel = model.trim().ifBlank { "XP-420B" }
        if (cleanName.isNotBlank() && !isGenericName(cleanName, ipAddress)) {
            return cleanName
        }

        // Generic names are replaced by model plus the last two MAC octets (or the IP)
        val id = when {
            // For example, "00:1a:2b:3c:4d:5e" gives "4D5E" and the name "XP-420B · 4D5E". A MAC
            // without colons doesn't split, so the whole string is used as the id.
            macAddress.isNotBlank() ->
                macAddress
                    .split(":")
                    .takeLast(2)
                    .joinToString(separator = "")
                    .uppercase()
            ipAddress.isNotBlank() -> ipAddress
            else -> "UNIT"
        }
        return "$cleanModel · $id"
    }

    private fun isGenericName(name: String, ipAddress: String): Boolean {
        val normalized = name.trim().lowercase()
        // The check is case-insensitive and trims first. A name equal to the printer's own IP
        // counts as generic. startsWith also flags every other "xprinter ..." name, so "Xprinter
        // Kitchen" gets replaced too.
        return normalized.isBlank() ||
            normalized == ipAddress.trim().lowercase() ||
            normalized == "xprinter" ||
            normalized == "xprinter 240b" ||
            normalized == "xp-240b" ||
            normalized == "xprinter 420b" ||
            normalized == "xp-420b" ||
            normalized.startsWith("xprinter ")
    }
}
