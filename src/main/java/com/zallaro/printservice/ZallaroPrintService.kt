/*
 * Receives Android print jobs as PDFs and sends each page to the configured printer over a
 * connection. onPrintJobQueued checks for a configured profile and document data, starts the job,
 * then launches a coroutine on the IO scope. That coroutine connects, renders each page at 203
 * DPI, formats it with formatBitmapTSPL and sends it, reporting fail or complete on the main
 * thread. runningJobs maps job ids to their coroutines so a cancel request can stop one, and
 * onDestroy cancels the whole scope.
 */
package com.zallaro.printservice

import android.content.SharedPreferences
import android.print.PrintJobId
import android.printservice.PrintJob
import android.printservice.PrintService
import android.printservice.PrinterDiscoverySession
import androidx.preference.PreferenceManager
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.rendering.ImageType
import com.tom_roush.pdfbox.rendering.PDFRenderer
import java.io.FileInputStream
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * ZallaroPrintService — Android Printing Subsystem Integration
 *
 * Integra il sistema nativo di stampa Android nell'app Flòrame.
 * Ogni pagina del PDF ricevuto viene renderizzata e inviata alla stampante
 * configurata tramite la connessione LAN.
 */
class ZallaroPrintService : PrintService() {

    /**
     * SupervisorJob keeps one failing print coroutine from cancelling the scope and the other
     * jobs, and Dispatchers.IO hosts the blocking connect, render and send work.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private lateinit var preferences: SharedPreferences
    private var discoverySession: ZallaroPrinterDiscoverySession? = null
    /**
     * This is a concurrent map because entries are added on the service thread and removed by
     * completion handlers on worker threads.
     */
    private val runningJobs = ConcurrentHashMap<PrintJobId, Job>()

    companion object {
        const val PREF_PRINTER_MODE = "printer_mode"
        const val PREF_PRINTER_SOURCE = "printer_source"
        const val PREF_SELECTED_PRINTER = "selected_printer"
        const val PREF_PRINTER_NAME = "printer_name"
        const val PREF_PRINTER_MAC = "printer_mac"
        const val PREF_PRINTER_DHCP = "printer_dhcp"
        const val PREF_PRINTER_MASK = "printer_mask"
        const val PREF_PRINTER_GATEWAY = "printer_gateway"
        const val PREF_PRINTER_TCP_PORT = "printer_tcp_port"
        const val PREF_PAPER_WIDTH = "paper_width"
        const val PREF_PRINT_SPEED = "print_speed"
    }

    override fun onCreate() {
        super.onCreate()
        // A debug tree is planted only when none exists yet, so creating the service again in the
        // same process does not duplicate log output.
        if (Timber.treeCount == 0) {
            Timber.plant(Timber.DebugTree())
        }
        preferences = PreferenceManager.getDefaultSharedPreferences(this)
        // PDFBox must be initialised before PDDocument.load runs inside a print coroutine.
        PDFBoxResourceLoader.init(applicationContext)
        Timber.d("ZallaroPrintService avviato")
    }

    override fun onCreatePrinterDiscoverySession(): PrinterDiscoverySession {
        Timber.d("Creazione PrinterDiscoverySession")
        val session = ZallaroPrinterDiscoverySession(this, preferences)
        // The session is kept so onDestroy can end it.
        discoverySession = session
        return session
    }

    override fun onPrintJobQueued(printJob: PrintJob) {
        Timber.d("Job di stampa in coda: ${printJob.info.label}")

        // 1. Verifica la stampante locale tramite lo store unificato
        val profile = XprinterPrinterStore.loadConfigured(this)
        // This fails early, before the job is started or any connection is opened.
        if (profile == null) {
            Timber.w("Nessuna stampante selezionata")
            printJob.fail("Stampante non configurata")
            return
        }
        
        // 2. Ottieni il file PDF in formato stream da Android
        val fileDescriptor = printJob.document.data
        if (fileDescriptor == null) {
            Timber.e("Nessun dato del documento PDF disponibile")
            printJob.fail("Dati documento assenti")
            return
        }
        
        // The job is marked started before any connection attempt, so later offline or send
        // failures are reported on a started job.
        printJob.start()
        
        val job = serviceScope.launch {
            try {
                val recovery = PrinterRecoveryCoordinator.connect(this@ZallaroPrintService, timeoutMs = 10_000)
                val connection = recovery.connection
                if (connection == null) {
                    // The address from the recovered profile is preferred, falling back to the one
                    // loaded before launch, and is used only for the log line.
                    val ip = recovery.profile?.ipAddress ?: profile.ipAddress
                    Timber.e("Stampante offline: %s (%s)", ip, recovery.detail)
                    withContext(Dispatchers.Main) {
                        // A blank user message is replaced by a generic offline text.
                        val message = recovery.userMessage.ifBlank { "Stampante Offline" }
                        printJob.fail(message)
                    }
                    return@launch
                }
                if (recovery.recoveredAutomatically) {
                    Timber.i("PrintService auto-recovery riuscito: %s", recovery.detail)
                }
                try {
                    // 3. Carica il PDF
                    FileInputStream(fileDescriptor.fileDescriptor).use { fis ->
                        PDDocument.load(fis).use { document ->
                            val renderer = PDFRenderer(document)
                            
                            // 4. Formatter ESC/POS
                            val formatter = EscPosFormatter(applicationContext)

                            // Pages are handled in order, with one render and one send each. For a
                            // 3-page document, indices 0, 1 and 2 are sent, and a failure at index
                            // 1 reports page 2 of 3.
                            for (pageIndex in 0 until document.numberOfPages) {
                                // A cancelled job stops here and prints no further page.
                                ensureActive()
                                // Rendering della pagina PDF in immagine
                                val bitmap = renderer.renderImageWithDPI(
                                    pageIndex,
                                    203f,
                                    ImageType.RGB
                                )
                                
                                // Genera i comandi TSPL della bitmap per stampanti termiche
                                val payload = formatter.formatBitmapTSPL(bitmap)
                                
                                // Invia i comandi
                                if (!connection.send(payload)) {
                                    // Printing stops at the first failed send, pages already sent
                                    // stay printed, and the inner finally still disconnects.
                                    withContext(Dispatchers.Main) {
                                        printJob.fail("Errore invio pagina ${pageIndex + 1} di ${document.numberOfPages}")
                                    }
                                    return@launch
                                }
                            }
                        }
                    }
                    
                    withContext(Dispatchers.Main) {
                        printJob.complete()
                    }
                    Timber.d("Stampa nativa Android completata con successo!")
                } finally {
                    // This runs after success, a failed send or an exception, so the connection is
                    // released before the outer catch reports.
                    connection.disconnect()
                }
            } catch (e: Exception) {
                Timber.e(e, "Errore nella stampa nativa Android")
                withContext(Dispatchers.Main) { printJob.fail("Errore di rendering: ${e.message}") }
            } finally {
                // The descriptor is closed here, after all reading, whatever the outcome of the
                // coroutine.
                fileDescriptor.close()
            }
        }
        // The handler runs on the worker that ends the job, where PrintJob.getId() throws.
        val jobId = printJob.id
        // The job is registered after launch. If it has already finished, invokeOnCompletion runs
        // the handler at once and the entry is removed.
        runningJobs[jobId] = job
        // The two-argument remove deletes the entry only while it still maps to this same
        // coroutine.
        job.invokeOnCompletion { runningJobs.remove(jobId, job) }
    }

    override fun onRequestCancelPrintJob(printJob: PrintJob) {
        Timber.d("Annullamento job richiesto: ${printJob.info.label}")
        // A job that already finished has no entry, so only the PrintJob itself is cancelled.
        runningJobs.remove(printJob.id)?.cancel()
        printJob.cancel()
    }

    override fun onDestroy() {
        super.onDestroy()
        discoverySession?.onDestroy()
        // Cancelling the scope stops every coroutine still printing.
        serviceScope.cancel()
        Timber.d("ZallaroPrintService distrutto")
    }
}
