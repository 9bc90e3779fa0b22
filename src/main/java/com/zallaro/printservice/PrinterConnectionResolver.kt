/*
 * Opens a LAN connection to the saved printer and, when that fails, finds the printer again over
 * UDP and retries at its new address. connect loads the configured profile and tries TCP at the
 * saved address first. Only if that fails does it run UDP discovery and let
 * PrinterCandidateSelector pick a match. If the match is at a different IP, connect saves the
 * moved profile and then reopens. Every outcome is a Resolution whose failureReason is blank only
 * when a connection was returned.
 */
package com.zallaro.printservice

import android.content.Context
import timber.log.Timber

/**
 * Opens a connection to the saved printer. When its address no longer answers, the printer is
 * looked for over UDP, its new address is saved and the connection is opened there.
 */
object PrinterConnectionResolver {
    /**
     * Outcome of connect. connection is non-null only on success. profile is the profile tried
     * last, or null when none is configured. detail is a readable message and failureReason a
     * fixed key. profileUpdated is true whenever the moved profile was saved, even if the retry
     * then failed.
     */
    data class Resolution(
        val connection: LanPrinterConnection? = null,
        val profile: XprinterPrinterProfile? = null,
        val detail: String = "",
        val failureReason: String = "",
        val recoveredViaUdp: Boolean = false,
        val profileUpdated: Boolean = false
    )

    fun connect(context: Context, timeoutMs: Int): Resolution {
        val saved = XprinterPrinterStore.loadConfigured(context)
            ?: return Resolution(detail = "Stampante non configurata", failureReason = "printer_not_configured")
        open(context, saved, timeoutMs)?.let {
            return Resolution(it, saved, "Connessa a ${saved.ipAddress}:${saved.tcpPort}")
        }

        /**
         * An exception during discovery is logged and treated as no candidates, so it ends as
         * printer_unreachable instead of propagating.
         */
        val candidates = runCatching { XprinterUdpClient(context).discover() }
            .onFailure { Timber.w(it, "Ricerca UDP della stampante fallita") }
            .getOrDefault(emptyList())
        val found = PrinterCandidateSelector.pickProfile(saved, candidates)
            ?: return Resolution(
                profile = saved,
                detail = "TCP ${saved.ipAddress}:${saved.tcpPort} non raggiungibile, stampante non trovata via UDP",
                failureReason = "printer_unreachable"
            )
        /**
         * A match at the saved IP means the printer answers UDP but not TCP, so retrying the same
         * address cannot help and nothing is saved.
         */
        if (found.ipAddress == saved.ipAddress) {
            return Resolution(
                profile = saved,
                detail = "Stampante visibile via UDP su ${saved.ipAddress} ma TCP ${saved.tcpPort} non raggiungibile",
                failureReason = "printer_unreachable"
            )
        }

        /**
         * Only address, MAC and source change; port, name and network settings come from the saved
         * profile. A blank discovered MAC keeps the saved one.
         */
        val moved = saved.copy(
            ipAddress = found.ipAddress,
            macAddress = found.macAddress.ifBlank { saved.macAddress },
            source = found.source
        )
        /**
         * Saved before the retry, so the new address persists even when TCP to it also fails.
         */
        XprinterPrinterStore.save(context, moved)
        Timber.i("Stampante ritrovata via UDP: %s -> %s", saved.ipAddress, moved.ipAddress)
        val connection = open(context, moved, timeoutMs)
        return Resolution(
            connection = connection,
            profile = moved,
            detail = if (connection != null) {
                "Stampante ritrovata via UDP su ${moved.ipAddress}"
            } else {
                "Stampante ritrovata via UDP su ${moved.ipAddress} ma TCP non raggiungibile"
            },
            failureReason = if (connection != null) "" else "printer_unreachable",
            recoveredViaUdp = connection != null,
            profileUpdated = true
        )
    }

    /**
     * Returns the connection only when its connect() reports success; a failed instance is
     * dropped.
     */
    private fun open(context: Context, profile: XprinterPrinterProfile, timeoutMs: Int): LanPrinterConnection? =
        LanPrinterConnection(profile.ipAddress, profile.tcpPort, timeoutMs, context).takeIf { it.connect() }
}
