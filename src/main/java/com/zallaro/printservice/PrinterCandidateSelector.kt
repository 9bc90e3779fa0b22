/*
 * Chooses one printer from the candidates by matching a configured profile, using the same rules
 * for profile candidates and for network printers. When there is only one candidate, it is taken
 * without checking the configuration. When the match is ambiguous, the result is null rather than
 * a guess.
 */
package com.zallaro.printservice

object PrinterCandidateSelector {
    // Tries MAC, then IP, then name; a criterion only wins when exactly one candidate matches it.
    fun pickProfile(
        configured: XprinterPrinterProfile?,
        candidates: List<XprinterPrinterProfile>,
    ): XprinterPrinterProfile? {
        if (candidates.isEmpty()) return null
        // A single candidate wins even when it differs from the configured printer or there is no
        // configuration.
        if (candidates.size == 1) return candidates.first()

        // A MAC that matches zero candidates or several falls through to the IP check instead of
        // ending the search.
        configured?.macAddress?.takeIf { it.isNotBlank() }?.let { mac ->
            candidates.singleOrNull { it.macAddress.equals(mac, ignoreCase = true) }?.let { return it }
        }
        configured?.ipAddress?.takeIf { it.isNotBlank() }?.let { ip ->
            candidates.singleOrNull { it.ipAddress == ip }?.let { return it }
        }
        // Name is the last resort, and its result is returned directly, so it is null when no
        // candidate or several share the name.
        configured?.name?.takeIf { it.isNotBlank() }?.let { name ->
            return candidates.singleOrNull { it.name.equals(name, ignoreCase = true) }
        }

        // This is reached when nothing is configured or every configured field is blank: two
        // candidates with a null profile give null.
        return null
    }

    /**
     * Applies the same steps as pickProfile, reading macAddress, ipAddress and name from each
     * NetworkPrinter and matching them against the configured profile.
     */
    fun pickNetworkPrinter(
        configured: XprinterPrinterProfile?,
        candidates: List<NetworkPrinter>,
    ): NetworkPrinter? {
        if (candidates.isEmpty()) return null
        if (candidates.size == 1) return candidates.first()

        configured?.macAddress?.takeIf { it.isNotBlank() }?.let { mac ->
            candidates.singleOrNull { it.macAddress.equals(mac, ignoreCase = true) }?.let { return it }
        }
        configured?.ipAddress?.takeIf { it.isNotBlank() }?.let { ip ->
            candidates.singleOrNull { it.ipAddress == ip }?.let { return it }
        }
        configured?.name?.takeIf { it.isNotBlank() }?.let { name ->
            return candidates.singleOrNull { it.name.equals(name, ignoreCase = true) }
        }

        return null
    }
}
