/*
 * Keeps process-wide counters of printer reachability checks. recordCheck feeds them, and
 * getReport returns them as a map snapshot. Both are synchronized on the object, so an update and
 * a report never interleave. getReport reads "selected_printer" from the preferences given to
 * init; before init it reports the printer as not configured with an empty IP. Uptime counts from
 * serviceStartMs, which is set when the object is first initialized in the process and is never
 * reset here.
 */
package com.zallaro.printservice

import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import timber.log.Timber

/**
 * Monitor della raggiungibilità della stampante.
 *
 * Tiene traccia di:
 * - Connessioni riuscite/fallite consecutive
 * - Timestamp ultimo successo/fallimento
 * - Ultimo momento in cui la stampante era online
 */
object PrinterMonitor {

    // ── Configurazione ────────────────────────────────────────────────────
    private const val MAX_CONSECUTIVE_FAILURES = 5

    // ── Stato interno ─────────────────────────────────────────────────────
    @Volatile private var consecutiveFailures: Int = 0
    @Volatile private var totalChecks: Int = 0
    @Volatile private var totalFailures: Int = 0
    @Volatile private var lastSuccessCheckMs: Long = 0L
    @Volatile private var lastFailureCheckMs: Long = 0L
    @Volatile private var lastFailureReason: String? = null
    /**
     * It is only written together with lastSuccessCheckMs in recordCheck, so the two always hold
     * the same value.
     */
    @Volatile private var lastOnlineCheckMs: Long = 0L  // ultima volta che è stata online
    @Volatile private var serviceStartMs: Long = System.currentTimeMillis()

    // ── Date formatter ────────────────────────────────────────────────────
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ITALY)

    // ── SharedPreferences ─────────────────────────────────────────────────
    private var prefs: SharedPreferences? = null

    /**
     * Only stores the reference; a later call replaces it.
     */
    fun init(prefs: SharedPreferences) {
        this.prefs = prefs
    }

    // ── Operazioni principali ─────────────────────────────────────────────

    /**
     * Registra il risultato di un check di raggiungibilità.
     * Se [connected] = true, resetta i fallimenti consecutivi.
     */
    @Synchronized
    fun recordCheck(connected: Boolean, errorMessage: String? = null) {
        totalChecks++
        val now = System.currentTimeMillis()
        // dateFormat is one shared SimpleDateFormat, and it is only used inside these synchronized
        // methods.
        val timestamp = dateFormat.format(Date(now))

        if (connected) {
            // The old streak is kept only so the log line can show it going to 0.
            val previous = consecutiveFailures
            consecutiveFailures = 0
            lastSuccessCheckMs = now
            lastOnlineCheckMs = now
            lastFailureReason = null

            Timber.d(
                "🟢 Monitor [$timestamp] OK — consec_failures=$previous→0 elapsed=${elapsed(now - serviceStartMs)}"
            )
        } else {
            consecutiveFailures++
            totalFailures++
            lastFailureCheckMs = now
            // A null message is stored as "unknown", while the warning log shows "TCP connect
            // fallito" instead.
            lastFailureReason = errorMessage ?: "unknown"

            Timber.w(
                "🔴 Monitor [$timestamp] FAILURE #$consecutiveFailures/$MAX_CONSECUTIVE_FAILURES — " +
                    "${errorMessage ?: "TCP connect fallito"} — elapsed=${elapsed(now - serviceStartMs)}"
            )

            // The test is == rather than >=, so the offline error is logged once per streak, on
            // the fifth consecutive failure. Later failures only log warnings until a success
            // resets the count to 0.
            if (consecutiveFailures == MAX_CONSECUTIVE_FAILURES) {
                Timber.e(
                    "🚨 Monitor: $MAX_CONSECUTIVE_FAILURES check consecutivi falliti — stampante OFFLINE — " +
                        "ultimo errore: ${errorMessage ?: "sconosciuto"}"
                )
            }
        }
    }

    /** Report riassuntivo dello stato del monitor */
    @Synchronized
    fun getReport(): Map<String, Any?> {
        val now = System.currentTimeMillis()
        return mapOf(
            "configured" to (prefs?.getString("selected_printer", null) != null),
            "printer_ip" to (prefs?.getString("selected_printer", null) ?: ""),
            "consecutive_failures" to consecutiveFailures,
            "total_checks" to totalChecks,
            "total_failures" to totalFailures,
            "success_rate" to if (totalChecks > 0)
                (((totalChecks - totalFailures).toDouble() / totalChecks) * 100) else 100.0,
            "last_success" to if (lastSuccessCheckMs > 0L)
                dateFormat.format(Date(lastSuccessCheckMs)) else "mai",
            "last_failure" to if (lastFailureCheckMs > 0L)
                dateFormat.format(Date(lastFailureCheckMs)) else "mai",
            "last_failure_reason" to (lastFailureReason ?: "nessuno"),
            "last_online" to if (lastOnlineCheckMs > 0L)
                dateFormat.format(Date(lastOnlineCheckMs)) else "mai",
            "uptime_ms" to (now - serviceStartMs),
            "uptime_human" to elapsed(now - serviceStartMs),
            "monitoring_since" to dateFormat.format(Date(serviceStartMs))
        )
    }

    /**
     * Whole seconds are shown below a minute and minutes plus seconds below an hour; past that,
     * seconds are dropped. For example, 125000 ms gives "2m 5s" and 3725000 ms gives "1h 2m".
     */
    private fun elapsed(ms: Long): String {
        val s = ms / 1000
        return when {
            s < 60 -> "${s}s"
            s < 3600 -> "${s / 60}m ${s % 60}s"
            else -> "${s / 3600}h ${(s % 3600) / 60}m"
        }
    }
}
