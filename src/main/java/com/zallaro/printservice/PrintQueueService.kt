/*
 * Runs as a foreground service that watches Firestore for pending print jobs addressed to this
 * device and prints them on a LAN printer. Each start authenticates the device session, then
 * either registers a snapshot listener plus a periodic printer-presence loop, or clears both and
 * shows why the queue is inactive. Each newly added job runs in its own coroutine on serviceScope:
 * it checks the stored printer, connects through the recovery coordinator, converts pages to TSPL
 * and sends them one by one. At the end it writes "printed" or "error" back to the job document,
 * which drops it from the pending query. All progress is shown by replacing a single notification.
 */
package com.zallaro.printservice

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.BitmapFactory
import android.os.Build
import android.os.IBinder
import android.util.Base64

import androidx.core.app.NotificationCompat

import com.google.firebase.FirebaseApp
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.rendering.ImageType
import com.tom_roush.pdfbox.rendering.PDFRenderer

import java.io.ByteArrayInputStream
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * Servizio che ascolta la coda di stampa su Firestore in tempo reale.
 * Quando arriva un job pending, ne decodifica le pagine (PNG o PDF),
 * le converte in TSPL e le stampa via LAN.
 */
class PrintQueueService : Service() {

    /**
     * All notification states share NOTIFICATION_ID, so each update replaces the foreground
     * notification instead of adding another; the presence interval works out to 120000 ms, two
     * minutes.
     */
    companion object {
        private const val CHANNEL_ID = "zallaro_queue_channel"
        private const val NOTIFICATION_ID = 1003
        /** Time between presence syncs. */
        private const val PRINTER_PRESENCE_INTERVAL_MS = 2 * 60_000L
    }

    /**
     * SupervisorJob keeps one failing job or presence loop from cancelling its siblings.
     * Dispatchers.IO suits the blocking socket, Base64 and PDF rendering work done in processJob.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val firestoreListeners = mutableListOf<ListenerRegistration>()
    /**
     * Concurrent set of document ids being printed: the snapshot callback adds ids and job
     * coroutines on the IO pool remove them, so plain HashSet access would race.
     */
    private val jobsInProgress = ConcurrentHashMap.newKeySet<String>()
    /**
     * Handle of the presence loop, checked by startPrinterPresenceSync so only one loop runs at a
     * time.
     */
    private var printerPresenceJob: Job? = null

    /**
     * Lazily opens the Firestore database with the given id on the default FirebaseApp; both
     * listener and job updates go through this same instance.
     */
    private val db: FirebaseFirestore by lazy {
        FirebaseFirestore.getInstance(FirebaseApp.getInstance(), "soundydb")
    }

    override fun onCreate() {
        super.onCreate()
        DeviceIdentity.ensureStableDeviceId(this)
        // PDFBox on Android needs its resources loaded before PDDocument.load, which the legacy
        // PDF pipeline calls.
        PDFBoxResourceLoader.init(applicationContext)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * May run many times for one instance; repeated calls stay idempotent because startListening
     * clears old listeners first and the presence loop refuses to start twice. START_STICKY asks
     * the system to recreate the service after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        createNotificationChannel()
        startForegroundNotification()
        refreshDeviceSessionAndListen()
        return START_STICKY
    }

    override fun onDestroy() {
        // The presence loop and Firestore listener stop first so no new jobs are launched;
        // cancelling the scope then cancels any job still printing.
        printerPresenceJob?.cancel()
        clearListeners()
        serviceScope.cancel()
        super.onDestroy()
    }

    // ── Notifica Foreground ───────────────────────────────────────

    private fun startForegroundNotification() {
        val notification = buildNotification(queueIdleNotification())

        // API 29+ richiede il foreground-service-type nella start API.
        @Suppress("NewApi")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From API 29 the service type is passed here; DATA_SYNC fits the Firestore-driven
            // work.
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    /**
     * Ongoing keeps the notification from being swiped away while the service runs; autoCancel
     * defaults to false in every state built here.
     */
    private fun buildNotification(state: QueueNotificationState): Notification {
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Zallaro Coda Stampa")
            .setContentText(state.text)
            .setSmallIcon(android.R.drawable.ic_menu_send)
            .setContentIntent(state.contentIntent)
            .setOnlyAlertOnce(true) // aggiorna testo senza suonare/vibrare a ogni stato
            .setAutoCancel(state.autoCancel)
            .setOngoing(true)
        state.actions.forEach { builder.addAction(it) }
        return builder.build()
    }

    /**
     * Notifying with the foreground NOTIFICATION_ID rewrites the existing notification in place.
     */
    private fun updateNotification(state: QueueNotificationState) {
        val nm = getSystemService(NotificationManager::class.java)
        nm.notify(NOTIFICATION_ID, buildNotification(state))
    }

    private fun queueIdleNotification(): QueueNotificationState =
        QueueNotificationState(
            text = "In attesa di stampe…",
            contentIntent = AppNotificationIntents.mainPendingIntent(
                context = this,
                reason = "queue_idle",
            )
        )

    private fun queueLinkPendingNotification(message: String): QueueNotificationState =
        QueueNotificationState(
            text = message,
            contentIntent = AppNotificationIntents.mainPendingIntent(
                context = this,
                reason = "device_link",
            )
        )

    private fun queueWorkingNotification(text: String): QueueNotificationState =
        QueueNotificationState(
            text = text,
            contentIntent = AppNotificationIntents.mainPendingIntent(
                context = this,
                reason = "printing",
            )
        )

    private fun queueNeedsSetupNotification(): QueueNotificationState =
        QueueNotificationState(
            text = "Serve configurare la stampante",
            contentIntent = AppNotificationIntents.printerSetupPendingIntent(
                context = this,
                trigger = "udp_discover",
                reason = "needs_setup",
            ),
            actions = listOf(
                AppNotificationIntents.printerSetupAction(
                    context = this,
                    title = "Configura",
                    trigger = "udp_discover",
                    reason = "needs_setup",
                )
            )
        )

    /**
     * With a non-null ipAddress the text becomes "Stampante non trovata (" plus the address plus
     * ")"; with null it is just "Stampante non trovata".
     */
    private fun queueRecoveryFailedNotification(ipAddress: String?): QueueNotificationState =
        QueueNotificationState(
            text = "Stampante non trovata${ipAddress?.let { " ($it)" } ?: ""}",
            contentIntent = AppNotificationIntents.printerSetupPendingIntent(
                context = this,
                trigger = "udp_discover",
                reason = "recovery_failed",
            ),
            actions = listOf(
                AppNotificationIntents.printerSetupAction(
                    context = this,
                    title = "Cerca stampante",
                    trigger = "udp_discover",
                    reason = "recovery_failed",
                ),
                AppNotificationIntents.mainAction(
                    context = this,
                    title = "Verifica",
                    action = "verify_connection",
                    reason = "recovery_failed",
                ),
            )
        )

    /**
     * For orderNumber "123" processJob passes "#123", giving "#123 stampato".
     */
    private fun queueSuccessNotification(label: String): QueueNotificationState =
        QueueNotificationState(
            text = "$label stampato",
            contentIntent = AppNotificationIntents.mainPendingIntent(
                context = this,
                reason = "print_success",
            ),
        )

    private fun queueErrorNotification(text: String): QueueNotificationState =
        QueueNotificationState(
            text = text,
            contentIntent = AppNotificationIntents.mainPendingIntent(
                context = this,
                action = "verify_connection",
                reason = "print_error",
            ),
            actions = listOf(
                AppNotificationIntents.mainAction(
                    context = this,
                    title = "Verifica",
                    action = "verify_connection",
                    reason = "print_error",
                ),
                AppNotificationIntents.printerSetupAction(
                    context = this,
                    title = "Gestione",
                    trigger = "udp_discover",
                    reason = "print_error",
                ),
            )
        )

    /**
     * Immutable description of one notification; refreshDeviceSessionAndListen uses copy to reuse
     * the idle intent with different text.
     */
    private data class QueueNotificationState(
        val text: String,
        val contentIntent: PendingIntent,
        val actions: List<NotificationCompat.Action> = emptyList(),
        val autoCancel: Boolean = false,
    )

    // ── Ascolto Firestore ─────────────────────────────────────────

    private fun refreshDeviceSessionAndListen() {
        // ensureAuthenticated is suspending, so the session check runs inside the service scope
        // and the listener is only registered once its result is known.
        serviceScope.launch {
            val snapshot = DeviceSessionManager.ensureAuthenticated(this@PrintQueueService)
            when (snapshot.state) {
                DeviceSessionManager.State.LINKED -> {
                    Timber.d("PrintQueueService: deviceCode collegato=%s", snapshot.deviceCode)
                    // Same intent as the idle state, only the text changes to show the queue is
                    // live.
                    updateNotification(queueIdleNotification().copy(text = "Pronto · coda attiva"))
                    startListening(snapshot.deviceCode)
                    startPrinterPresenceSync(snapshot)
                }
                DeviceSessionManager.State.NOT_LINKED,
                DeviceSessionManager.State.DISABLED -> {
                    Timber.w(
                        "PrintQueueService: deviceCode non disponibile state=%s deviceCode=%s",
                        snapshot.state,
                        snapshot.deviceCode,
                    )
                    // Without a linked device there is no deviceCode to query on, so any earlier
                    // listener and presence loop are dropped.
                    clearListeners()
                    stopPrinterPresenceSync()
                    updateNotification(queueLinkPendingNotification(snapshot.message))
                }
                DeviceSessionManager.State.NETWORK_ERROR,
                DeviceSessionManager.State.AUTH_ERROR,
                DeviceSessionManager.State.UNKNOWN -> {
                    Timber.w("PrintQueueService: sessione non pronta state=%s", snapshot.state)
                    clearListeners()
                    stopPrinterPresenceSync()
                    // The session message becomes the notification text, with actions to verify
                    // the connection or open printer setup.
                    updateNotification(queueErrorNotification(snapshot.message))
                }
            }
        }
    }

    private fun startPrinterPresenceSync(initialSnapshot: DeviceSessionManager.Snapshot) {
        // A second LINKED start while the loop is alive keeps the existing loop and its snapshot.
        if (printerPresenceJob?.isActive == true) {
            return
        }
        printerPresenceJob = serviceScope.launch {
            var snapshot = initialSnapshot
            while (isActive) {
                try {
                    // Only an unlinked snapshot is refreshed; the result is kept in snapshot for
                    // the next round, so later rounds reuse it once it is linked.
                    if (!snapshot.isLinked) {
                        snapshot = DeviceSessionManager.ensureAuthenticated(this@PrintQueueService)
                    }
                    syncPrinterPresence(snapshot, "periodic")
                } catch (e: Exception) {
                    // Failures are logged and the loop goes on to the next interval.
                    Timber.w(e, "PrintQueueService: presenza stampante non aggiornata")
                }
                // The delay is outside the try, so cancellation by stopPrinterPresenceSync or
                // onDestroy ends the loop here.
                delay(PRINTER_PRESENCE_INTERVAL_MS)
            }
        }
    }

    private fun stopPrinterPresenceSync() {
        printerPresenceJob?.cancel()
        printerPresenceJob = null
    }

    /**
     * The snapshot default is read when called, so callers inside processJob get the current
     * session. Passing a probe reuses an earlier check instead of probing the printer again.
     */
    private fun syncPrinterPresence(
        snapshot: DeviceSessionManager.Snapshot = DeviceSessionManager.getSnapshot(this),
        reason: String,
        probe: PrinterRecoveryCoordinator.Result? = null,
    ) {
        val result = probe ?: PrinterRecoveryCoordinator.probe(this, 4500)
        PrinterMonitor.recordCheck(
            connected = result.reachable,
            errorMessage = result.detail.ifBlank { result.userMessage },
        )
        DevicePrinterStatusClient.sync(
            context = this,
            snapshot = snapshot,
            probe = result,
            reason = reason,
        )
    }

    /**
     * startListening and clearListeners synchronize on the same instance monitor, so registering
     * and clearing listeners never interleave.
     */
    @Synchronized
    private fun startListening(deviceCode: String) {
        // Clearing first guarantees at most one live listener after repeated LINKED starts.
        clearListeners()
        if (deviceCode.isBlank()) return

        // Only documents listing this deviceCode in deviceCodes and still "pending" are delivered,
        // including those already waiting when the listener attaches, which arrive as ADDED in the
        // first snapshot.
        val listener = db.collection("print_jobs_v1")
            .whereArrayContains("deviceCodes", deviceCode)
            .whereEqualTo("status", "pending")
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    // No job is started for an error event; the queue stays idle until
                    // refreshDeviceSessionAndListen registers a listener again.
                    Timber.e(error, "PrintQueueService: errore listener Firestore")
                    updateNotification(queueErrorNotification("Errore ascolto coda di stampa"))
                    return@addSnapshotListener
                }

                // Only ADDED changes start a job. The query keeps only "pending" documents, so
                // once completeJob sets "printed" or "error" the document leaves the result set as
                // a REMOVED change and is not printed again. Each added job runs in its own
                // coroutine, so several jobs can print at the same time over separate connections.
                // A job still printing when a restarted listener reports it again is skipped.
                snapshot?.documentChanges
                    ?.filter { it.type == DocumentChange.Type.ADDED && jobsInProgress.add(it.document.id) }
                    ?.forEach { change ->
                        serviceScope.launch {
                            try {
                                processJob(change.document.id, change.document.data)
                            } finally {
                                // finally frees the id even when processJob throws or is
                                // cancelled, so the same document can be picked up again if it is
                                // reported as added later.
                                jobsInProgress.remove(change.document.id)
                            }
                        }
                    }
            }

        firestoreListeners.add(listener)
        Timber.d("PrintQueueService: ascolto print_jobs_v1 deviceCodes contiene %s", deviceCode)
    }

    @Synchronized
    private fun clearListeners() {
        firestoreListeners.forEach { it.remove() }
        firestoreListeners.clear()
    }

    // ── Elabora un job di stampa ──────────────────────────────────

    private suspend fun processJob(jobId: String, data: Map<String, Any>) {
        // Works through the job in a fixed order: configured printer, connection, PNG pages, then
        // legacy PDF. Every exit path calls completeJob exactly once and disconnects any open
        // connection.
        Timber.d("PrintQueueService: elaborazione job %s", jobId)
        updateNotification(queueWorkingNotification("Sto preparando la stampa…"))

        // A missing or non-string orderNumber gives "", and the success text then uses the first 8
        // characters of jobId.
        val orderNumber = data["orderNumber"] as? String ?: ""
        // Declared outside the try so the catch block can still close a connection opened before
        // an exception.
        var connection: LanPrinterConnection? = null

        try {
            val configured = XprinterPrinterStore.loadConfigured(this)
            // No stored printer: the job is failed at once without trying the network, and the
            // setup notification offers the configure action.
            if (configured == null) {
                Timber.e("PrintQueueService: IP stampante non configurato")
                updateNotification(queueNeedsSetupNotification())
                DevicePrinterStatusClient.sync(
                    context = this,
                    reason = "print_without_printer",
                )
                completeJob(jobId, false, "Stampante non configurata")
                return
            }

            updateNotification(queueWorkingNotification("Sto cercando la stampante…"))
            // The recovery result carries the connection, or the reason there is none, and is
            // reused as the presence probe so the printer is not checked twice.
            val recovery = PrinterRecoveryCoordinator.connect(this, timeoutMs = 10_000)
            connection = recovery.connection
            val conn = connection ?: run {
                // The address from the recovery profile wins over the stored one, since recovery
                // may have found the printer elsewhere.
                val printerIp = recovery.profile?.ipAddress ?: configured.ipAddress
                Timber.e("PrintQueueService: stampante non raggiungibile: %s (%s)", printerIp, recovery.detail)
                updateNotification(
                    if (recovery.outcome == PrinterRecoveryCoordinator.Outcome.NEEDS_SETUP) {
                        queueNeedsSetupNotification()
                    } else {
                        queueRecoveryFailedNotification(printerIp)
                    }
                )
                syncPrinterPresence(reason = "print_printer_unreachable", probe = recovery)
                completeJob(
                    jobId,
                    false,
                    recovery.userMessage.ifBlank { "Stampante non raggiungibile: $printerIp" }
                )
                return
            }

            if (recovery.recoveredAutomatically) {
                Timber.i("PrintQueueService: auto-recovery riuscito prima della stampa: %s", recovery.detail)
                updateNotification(queueWorkingNotification("Stampante ritrovata automaticamente, invio stampa…"))
            } else {
                updateNotification(queueWorkingNotification("Stampa in corso…"))
            }
            syncPrinterPresence(reason = "before_print", probe = recovery)
            val formatter = EscPosFormatter(this)

            // ── Pipeline A: pages_png ─────────────────
            val pagesPng = data["pages_png"] as? List<*>
            // pages_png takes priority: when it is a non-empty list, pdf_base64 is ignored. An
            // empty or missing list falls through to the PDF pipeline.
            if (!pagesPng.isNullOrEmpty()) {
                Timber.d("PrintQueueService: pipeline PNG - %s pagine", pagesPng.size)
                pagesPng.forEachIndexed { index, item ->
                    val b64  = item as String
                    val png  = Base64.decode(b64, Base64.DEFAULT)
                    // decodeByteArray returns null for bytes it cannot decode, which is handled as
                    // an empty page below.
                    val bitmap = BitmapFactory.decodeByteArray(png, 0, png.size)
                    if (bitmap == null || bitmap.width <= 0 || bitmap.height <= 0) {
                        conn.disconnect()
                        Timber.e("PrintQueueService: bitmap vuota pagina %s per job %s", index + 1, jobId)
                        completeJob(jobId, false, "Bitmap vuota pagina ${index + 1}")
                        return
                    }
                    // Each page becomes its own TSPL payload with one copy and is sent before the
                    // next page is decoded, so only one bitmap is held at a time.
                    val bytes = formatter.formatBitmapTSPL(bitmap, copies = 1)
                    Timber.d("PrintQueueService: PNG pagina %s - bitmap=%sx%s tsplBytes=%s",
                        index + 1, bitmap.width, bitmap.height, bytes.size)
                    // Pages already sent stay printed. For example, if page 2 of 3 fails, page 1
                    // is on paper and the job records "Errore invio pagina 2 di 3 alla stampante".
                    if (!conn.send(bytes)) {
                        conn.disconnect()
                        Timber.e("PrintQueueService: invio pagina %s/%s fallito per job %s",
                            index + 1, pagesPng.size, jobId)
                        updateNotification(queueErrorNotification("Errore stampa pagina ${index + 1}/${pagesPng.size}"))
                        completeJob(jobId, false, "Errore invio pagina ${index + 1} di ${pagesPng.size} alla stampante")
                        return
                    }
                }
                conn.disconnect()
                Timber.d("PrintQueueService: job %s stampato via PNG (%s pagine)", jobId, pagesPng.size)
                updateNotification(queueSuccessNotification(if (orderNumber.isNotEmpty()) "#$orderNumber" else jobId.take(8)))
                // No probe is passed here, so a fresh printer check is made after printing.
                syncPrinterPresence(reason = "after_print_success")
                completeJob(jobId, true)
                return
            }

            // ── Pipeline B: pdf_base64 (legacy) ───────────────
            val pdfBase64 = data["pdf_base64"] as? String
            // A job with neither an image list nor a PDF string is failed without printing
            // anything.
            if (pdfBase64 == null) {
                Timber.e("PrintQueueService: né pages_png né pdf_base64 nel job %s", jobId)
                conn.disconnect()
                completeJob(jobId, false, "Dati di stampa mancanti")
                return
            }
            Timber.d("PrintQueueService: pipeline PDF legacy per job %s", jobId)
            // use closes the PDF document on every exit, including the early returns inside
            // repeat, which return from processJob itself.
            PDDocument.load(ByteArrayInputStream(Base64.decode(pdfBase64, Base64.DEFAULT))).use { document ->
                val renderer = PDFRenderer(document)
                val pageCount = document.numberOfPages
                repeat(pageCount) { pageIndex ->
                    val bitmap = renderer.renderImageWithDPI(pageIndex, 203f, ImageType.RGB)
                    if (bitmap.width <= 0 || bitmap.height <= 0) {
                        conn.disconnect()
                        Timber.e("PrintQueueService: bitmap vuota pagina %s per job %s", pageIndex + 1, jobId)
                        completeJob(jobId, false, "Bitmap vuota pagina ${pageIndex + 1}")
                        // The non-local return leaves processJob while use still closes the
                        // document.
                        return
                    }
                    val bytes = formatter.formatBitmapTSPL(bitmap, copies = 1)
                    Timber.d("PrintQueueService: PDF pagina %s - bitmap=%sx%s tsplBytes=%s",
                        pageIndex + 1, bitmap.width, bitmap.height, bytes.size)
                    if (!conn.send(bytes)) {
                        conn.disconnect()
                        Timber.e("PrintQueueService: invio pagina %s/%s fallito per job %s",
                            pageIndex + 1, pageCount, jobId)
                        updateNotification(queueErrorNotification("Errore stampa pagina ${pageIndex + 1}/$pageCount"))
                        completeJob(jobId, false, "Errore invio pagina ${pageIndex + 1} di $pageCount alla stampante")
                        return
                    }
                }
                conn.disconnect()
                Timber.d("PrintQueueService: job %s stampato via PDF (%s pagine)", jobId, pageCount)
                updateNotification(queueSuccessNotification(if (orderNumber.isNotEmpty()) "#$orderNumber" else jobId.take(8)))
                syncPrinterPresence(reason = "after_print_success")
                completeJob(jobId, true)
            }

        } catch (e: Exception) {
            connection?.disconnect()
            Timber.e(e, "PrintQueueService: errore stampa job %s", jobId)
            // The notification shows at most 40 characters of the exception message; completeJob
            // stores up to 500.
            updateNotification(queueErrorNotification("Errore stampa: ${e.message?.take(40) ?: ""}"))
            completeJob(jobId, false, e.message ?: "Errore sconosciuto")
        }
    }

    // ── Aggiorna stato job ────────────────────

    private fun completeJob(jobId: String, success: Boolean, errorMessage: String = "") {
        // Moving status away from "pending" removes the document from the listener's query, so it
        // is not printed again; completedAt uses the client clock.
        val updates = mutableMapOf<String, Any>(
            "status"      to if (success) "printed" else "error",
            "completedAt" to Timestamp.now()
        )
        // errorMessage is written only on failure with non-blank text, capped at 500 characters;
        // successful jobs get status and completedAt only.
        if (!success && errorMessage.isNotBlank()) {
            updates["errorMessage"] = errorMessage.take(500)
        }
        // The update is asynchronous and its outcome is only logged; processJob returns without
        // waiting, so a failed write leaves the document pending.
        db.collection("print_jobs_v1").document(jobId)
            .update(updates)
            .addOnSuccessListener {
                Timber.d("PrintQueueService: job %s -> %s", jobId, updates["status"])
            }
            .addOnFailureListener { e ->
                Timber.e(e, "PrintQueueService: errore update job %s", jobId)
            }
    }

    private fun deleteJob(jobId: String) {
        db.collection("print_jobs_v1").document(jobId)
            .delete()
            .addOnSuccessListener {
                Timber.d("PrintQueueService: job %s eliminato", jobId)
            }
            .addOnFailureListener { e ->
                Timber.e(e, "PrintQueueService: errore eliminazione job %s", jobId)
            }
    }

    // ── Notifiche ─────────────────────────────────────────────────

    private fun createNotificationChannel() {
        // Runs on every start; for an existing channel id the call only updates the name and
        // description. IMPORTANCE_LOW keeps the frequent status changes silent.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Zallaro Coda Stampa",
            NotificationManager.IMPORTANCE_LOW  // silenzioso, non mostra suono
        ).apply {
            description = "Notifiche per la coda di stampa Firestore"
        }
        getSystemService(NotificationManager::class.java)
            .createNotificationChannel(channel)
    }
}
