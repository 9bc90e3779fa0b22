/*
 * Keeps the Android print spooler's printer list in step with the single printer saved in the
 * app's SharedPreferences. The session registers itself as a preference listener when built and
 * unregisters in onDestroy. Discovery start, validation, state-tracking start and changes to the
 * IP or name keys all call reportSavedPrinter. That method drops entries under other IPs and
 * re-adds the saved printer with fixed label capabilities, so repeated calls simply refresh the
 * same entry.
 */
package com.zallaro.printservice

import android.content.SharedPreferences
import android.print.PrintAttributes
import android.print.PrinterCapabilitiesInfo
import android.print.PrinterId
import android.print.PrinterInfo
import android.printservice.PrinterDiscoverySession

import timber.log.Timber

/**
 * Sessione di Discovery Stampanti.
 */
class ZallaroPrinterDiscoverySession(
    private val service: ZallaroPrintService,
    private val preferences: SharedPreferences
) : PrinterDiscoverySession(), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Changes to other keys are ignored and do not trigger a report.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // Qualsiasi modifica a queste chiavi forza l'aggiornamento immediato della lista
        if (key == "selected_printer" || key == "printer_name") {
            reportSavedPrinter()
        }
    }

    /**
     * The listener is active from construction until onDestroy.
     */
    init {
        // Registra l'ascoltatore sulle preferenze
        preferences.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onStartPrinterDiscovery(priorityList: MutableList<PrinterId>) {
        Timber.d("onStartPrinterDiscovery: Android System sta cercando stampanti!")
        // Reporta subito la stampanti salvate.
        reportSavedPrinter()
    }

    override fun onStopPrinterDiscovery() {
        Timber.d("onStopPrinterDiscovery: Ricerca fermata dal sistema.")
    }

    /**
     * The requested IDs are not checked individually; the saved printer is simply reported again.
     */
    override fun onValidatePrinters(printerIds: MutableList<PrinterId>) {
        Timber.d("onValidatePrinters: Il sistema vuole validare le stampanti.")
        reportSavedPrinter()
    }

    override fun onStartPrinterStateTracking(printerId: PrinterId) {
        Timber.d("onStartPrinterStateTracking per: ${printerId.localId}")
        reportSavedPrinter()
    }

    /**
     * No per-printer tracking state is kept, so there is nothing to stop.
     */
    override fun onStopPrinterStateTracking(printerId: PrinterId) {}

    /**
     * After this, preference changes no longer reach this session.
     */
    override fun onDestroy() {
        // Pulizia: deregistriamo l'ascoltatore per evitare memory leak
        preferences.unregisterOnSharedPreferenceChangeListener(this)
        Timber.d("DiscoverySession distrutta")
    }

    /**
     * Costruisce l'oggetto PrinterInfo dal database SharedPreferences e lo spinge al sistema.
     */
    private fun reportSavedPrinter() {
        // Any exception while building or reporting is logged here and never propagates into the
        // system callback.
        try {
            // An empty default stands for no printer configured.
            val ip = preferences.getString("selected_printer", "")
            // Printers reported earlier under another IP are removed; with no saved IP nothing is
            // added.
            removePrinters(printers.map { it.id }.filter { it.localId != ip })
            // generatePrinterId uses the IP as the local id, so the removal filter above keys on
            // it. Media size is in thousandths of an inch: 100 mm ÷ 25.4 × 1000 ≈ 3937 and 150 mm
            // gives 5906. Only 203 dpi, monochrome and zero margins are offered, and the status is
            // reported as idle without contacting the printer.
            if (!ip.isNullOrEmpty()) {
                // The default name is used when the key is missing or holds null.
                val name = preferences.getString("printer_name", "Zallaro Printer") ?: "Zallaro Printer"

                // Generiamo l'ID
                val printerId = service.generatePrinterId(ip)

                // Costruiamo le capacità di stampa
                val capabilities = PrinterCapabilitiesInfo.Builder(printerId)
                    .addMediaSize(
                        PrintAttributes.MediaSize(
                            "100x150", "Etichetta 100x150 mm",
                            3937, 5906
                        ),
                        true
                    )
                    .addResolution(
                        PrintAttributes.Resolution(
                            "203dpi", "203 DPI",
                            203, 203
                        ),
                        true
                    )
                    .setColorModes(PrintAttributes.COLOR_MODE_MONOCHROME, PrintAttributes.COLOR_MODE_MONOCHROME)
                    .setMinMargins(PrintAttributes.Margins(0, 0, 0, 0))
                    .build()

                // Definiamo la stampante
                val printer = PrinterInfo.Builder(printerId, name, PrinterInfo.STATUS_IDLE)
                    .setDescription("IP: $ip")
                    .setCapabilities(capabilities)
                    .build()

                // Reportiamo allo spooler Android
                addPrinters(listOf(printer))
                Timber.d("Stampante aggiunta allo spooler di Android: $name ($ip)")
            } else {
                Timber.w("Nessuna stampante configurata nell'app.")
            }
        } catch (e: Exception) {
            Timber.e(e, "Errore durante il report allo spooler")
        }
    }
}
