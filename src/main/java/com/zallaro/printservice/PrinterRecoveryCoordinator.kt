/*
 * Sorts a printer connection attempt into one of four outcomes, each with an Italian detail text,
 * a user message and a notification reason tag. connect stops at NEEDS_SETUP when no profile is
 * stored, otherwise asks PrinterConnectionResolver and classifies its answer. probe runs connect
 * and closes any connection it opened. No state is kept between calls.
 */
package com.zallaro.printservice

import android.content.Context

object PrinterRecoveryCoordinator {
    enum class Outcome {
        CONNECTED,
        RECOVERED,
        NEEDS_SETUP,
        HARD_FAILURE
    }

    data class Result(
        val outcome: Outcome,
        val connection: LanPrinterConnection? = null,
        val profile: XprinterPrinterProfile? = null,
        val detail: String = "",
        val userMessage: String = "",
        val notificationReason: String = "",
        val recoveredAutomatically: Boolean = false,
        val profileUpdated: Boolean = false
    ) {
        /**
         * True whenever a connection is held or the outcome is CONNECTED or RECOVERED, so a probe
         * result, whose connection is cleared, still reads as reachable for those outcomes.
         */
        val reachable: Boolean
            get() = connection != null || outcome == Outcome.CONNECTED || outcome == Outcome.RECOVERED
    }

    fun connect(context: Context, timeoutMs: Int = 5000): Result {
        val storedProfile = XprinterPrinterStore.loadConfigured(context)
            ?: return Result(
                outcome = Outcome.NEEDS_SETUP,
                detail = "Stampante non configurata",
                userMessage = "Serve configurare la stampante",
                notificationReason = "needs_setup"
            )

        val resolved = PrinterConnectionResolver.connect(context, timeoutMs)
        // Falls back to the stored profile when the resolver returns none, so every result below
        // carries a profile.
        val resolvedProfile = resolved.profile ?: storedProfile
        return when {
            resolved.connection != null -> {
                // Either a UDP rediscovery or a profile change counts as automatic recovery;
                // recoveredViaUdp false with profileUpdated true still gives RECOVERED.
                val recoveredAutomatically = resolved.recoveredViaUdp || resolved.profileUpdated
                Result(
                    outcome = if (recoveredAutomatically) Outcome.RECOVERED else Outcome.CONNECTED,
                    connection = resolved.connection,
                    profile = resolvedProfile,
                    detail = resolved.detail.ifBlank { if (recoveredAutomatically) "Stampante ritrovata automaticamente" else "Stampante pronta" },
                    userMessage = if (recoveredAutomatically) "Stampante ritrovata automaticamente" else "Stampante pronta",
                    notificationReason = if (recoveredAutomatically) "recovered" else "connected",
                    recoveredAutomatically = recoveredAutomatically,
                    profileUpdated = resolved.profileUpdated
                )
            }

            // Only this exact reason maps to NEEDS_SETUP; any other reason, null included, falls
            // through to HARD_FAILURE.
            resolved.failureReason == "printer_not_configured" -> Result(
                outcome = Outcome.NEEDS_SETUP,
                profile = resolvedProfile,
                detail = resolved.detail.ifBlank { "Stampante non raggiungibile" },
                userMessage = "Serve configurare la stampante",
                notificationReason = "needs_setup",
                profileUpdated = resolved.profileUpdated
            )

            else -> Result(
                outcome = Outcome.HARD_FAILURE,
                profile = resolvedProfile,
                detail = resolved.detail.ifBlank { "Stampante non raggiungibile" },
                userMessage = "Non trovo la stampante. Apro la ricerca guidata.",
                notificationReason = "recovery_failed",
                profileUpdated = resolved.profileUpdated
            )
        }
    }

    fun probe(context: Context, timeoutMs: Int = 5000): Result {
        val result = connect(context, timeoutMs)
        // Callers of connect own the returned connection; probe closes it and clears it in the
        // copy, returning status only.
        result.connection?.disconnect()
        return result.copy(connection = null)
    }
}
