/*
 * Runs a started, foreground Android service that serves a small JSON and HTML printing API on two
 * fixed ports, one plain HTTP and one TLS, and prints text labels or PDFs to the configured LAN
 * printer. onStartCommand posts the ongoing notification and then launches, in serviceScope, the
 * two accept loops and a periodic printer health check. It launches each one only when its Job is
 * missing or no longer active, so repeated start commands do not open duplicate listeners. Each
 * accepted socket is passed in its own coroutine to handleClientConnection, while the internal
 * handlers below build replies and write them through send or sendCors. prefs is assigned in
 * onCreate and read by the handlers, and onDestroy cancels the scope and closes both listening
 * sockets.
 */
package com.zallaro.printservice

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.util.Base64
import androidx.core.app.NotificationCompat
import androidx.preference.PreferenceManager
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.rendering.ImageType
import com.tom_roush.pdfbox.rendering.PDFRenderer
import java.io.ByteArrayInputStream
import java.io.PrintWriter
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLServerSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

/**
 * Binding is not offered (onBind returns null), so the service lives only through start commands,
 * and START_STICKY asks the system to recreate it after it is killed.
 */
class PrintWebService : Service() {

    /**
     * Listener for the plain HTTP port. startHttpServer replaces it on each run after closing the
     * previous one, and onDestroy closes it so that a blocked accept() returns with an exception.
     */
    private var serverSocket: ServerSocket? = null
    /**
     * TLS listener, managed the same way as serverSocket by startHttpsServer and onDestroy.
     */
    private var sslServerSocket: SSLServerSocket? = null
    /**
     * All background work runs on the IO dispatcher under a SupervisorJob, so a failure of one
     * directly launched job (HTTP loop, HTTPS loop, health check) does not cancel the other two.
     * The scope is cancelled only in onDestroy.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * onStartCommand keeps this handle and launches a new health loop only when the handle is null
     * or inactive.
     */
    private var healthCheckJob: Job? = null
    /**
     * Handle of the coroutine running startHttpServer. Because that method catches its own
     * exceptions, a failed bind leaves the job completed, and the next start command launches it
     * again.
     */
    private var httpServerJob: Job? = null
    /**
     * Same role as httpServerJob, for startHttpsServer.
     */
    private var httpsServerJob: Job? = null

    /**
     * Assigned in onCreate. Android calls onCreate before onStartCommand, so the handlers reached
     * from the accept loops always see it set.
     */
    private lateinit var prefs: SharedPreferences

    companion object {
        /**
         * Used for the bind and in the JSON from handleStatus and handleApiDocs. The HTML page in
         * sendHtml also writes 8080 literally in several places, so those places do not follow
         * this constant.
         */
        const val WEB_PORT = 8080
        /**
         * Bound by startHttpsServer only. Neither the status JSON nor the API docs report it.
         */
        const val HTTPS_PORT = 8443
        /**
         * Must match the ID passed to createNotificationChannel and to every
         * NotificationCompat.Builder here, or the notification is posted to a channel that does
         * not exist.
         */
        private const val CHANNEL_ID = "zallaro_web_channel"
        /**
         * A single ID is shared by startForeground and updateNotification, so every health-check
         * update replaces the foreground notification in place instead of adding a new one.
         */
        private const val NOTIFICATION_ID = 1002
        /**
         * The pause runs after each check finishes, so the real period is the probe time plus 45
         * s. For example, an unreachable printer that uses the full 5 s probe gives roughly 50 s
         * between starts.
         */
        private const val HEALTH_CHECK_INTERVAL_MS = 45_000L
        /**
         * Probe timeout for the health check only. handlePrint passes its own 10 000 ms to
         * PrinterRecoveryCoordinator.connect.
         */
        private const val PRINTER_PROBE_TIMEOUT_MS = 5_000
        /**
         * Returned by appVersion when the package lookup throws or yields a null or blank
         * versionName.
         */
        private const val FALLBACK_APP_VERSION = "1.6.34"
    }

    /**
     * The order matters. Label preferences are repaired before the default SharedPreferences are
     * read and handed to PrinterMonitor, and PrintHistory is ready before any request can log to
     * it.
     */
    override fun onCreate() {
        super.onCreate()
        EscPosFormatter.repairDefaultLabelPreferences(this)
        prefs = PreferenceManager.getDefaultSharedPreferences(this)
        PrintHistory.init(this)
        PrinterMonitor.init(prefs)
        // PDFBox on Android must be initialised with a context before PDDocument.load is used in
        // handlePrint.
        PDFBoxResourceLoader.init(applicationContext)
    }

    /**
     * Returning null rejects bindService clients. The service is controlled only with start and
     * stop.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Runs on every start request, including the restart that START_STICKY triggers with a null
     * intent. The intent is never read, so that case takes the same path.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The channel is created again on each call. Creating a channel whose ID already exists
        // leaves it unchanged apart from name and description, so repeating it does no harm.
        createNotificationChannel()
        // The first notification has no action buttons. The health check replaces it within
        // moments, because its loop runs a check before its first delay.
        val notification = buildNotification(
            WebNotificationState(
                text = "Servizio di stampa attivo",
                contentIntent = AppNotificationIntents.settingsPendingIntent(this, "web_service")
            )
        )
        // From Android Q on, startForeground takes a service type. The data-sync type passed here
        // has to match the type declared for this service in the manifest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        // The field is copied to a local so the null check and the isActive check apply to one
        // stable value that the compiler can smart-cast.
        val currentHttpServerJob = httpServerJob
        // A new loop starts only when none exists or the old one ended, for example after a bind
        // failure that startHttpServer caught and logged.
        if (currentHttpServerJob == null || !currentHttpServerJob.isActive) {
            httpServerJob = serviceScope.launch { startHttpServer() }
        }
        val currentHttpsServerJob = httpsServerJob
        if (currentHttpsServerJob == null || !currentHttpsServerJob.isActive) {
            httpsServerJob = serviceScope.launch { startHttpsServer() }
        }
        // Avvia health-check periodico stampante (ogni 45s)
        val currentHealthCheckJob = healthCheckJob
        if (currentHealthCheckJob == null || !currentHealthCheckJob.isActive) {
            // startHealthCheck launches immediately and returns the Job, which is stored so later
            // start commands can see that it is still running.
            healthCheckJob = startHealthCheck()
        }
        // START_STICKY lets the system recreate the service and call onStartCommand again, which
        // restarts all three loops through the null-Job path.
        return START_STICKY
    }

    /**
     * withContext opens a scope whose children are the per-client coroutines launched below, so
     * this call returns only after the loop exits and every open connection has finished. Any
     * exception from socket setup or accept() is caught and logged, which ends the loop and
     * completes httpServerJob.
     */
    private suspend fun startHttpServer() = withContext(Dispatchers.IO) {
        try {
            // Closes a listener left by an earlier run before a new one takes the port.
            serverSocket?.close()
            serverSocket = ServerSocket()
            // SO_REUSEADDR only takes effect if it is set before bind. That is why the socket is
            // created unbound and bound on the next line, which lets a restart reclaim the port
            // while old connections are still in TIME_WAIT.
            serverSocket?.reuseAddress = true
            // Binding with only a port listens on the wildcard address, so the API is reachable on
            // every interface of the device.
            serverSocket?.bind(InetSocketAddress(WEB_PORT))
            Timber.d("Web API HTTP avviata su porta %d", WEB_PORT)
            // Cancellation is checked only between accepts. A blocked accept() is ended by
            // onDestroy closing the socket, which throws a SocketException into the catch below.
            while (isActive) {
                // accept() does not return null. The elvis break applies only if the field has
                // become null.
                val socket = serverSocket?.accept() ?: break
                // Every connection gets its own coroutine, so a slow client does not hold up
                // accepting the next one.
                launch { handleClient(socket) }
            }
        } catch (e: Exception) {
            Timber.e(e, "Errore server HTTP")
        }
    }

    /**
     * The SSL context comes from CertHelper using prefs, and it is obtained before the old
     * listener is closed. If this step throws, the catch logs the error, the job ends, and a later
     * start command retries.
     */
    private suspend fun startHttpsServer() = withContext(Dispatchers.IO) {
        try {
            val sslContext = CertHelper.getOrCreateSslContext(prefs)
            val factory = sslContext.serverSocketFactory
            sslServerSocket?.close()
            // The factory gives an unbound socket, so reuseAddress can be set before bind, in the
            // same order as the HTTP listener.
            sslServerSocket = (factory.createServerSocket() as SSLServerSocket).apply {
                reuseAddress = true
                bind(InetSocketAddress(HTTPS_PORT))
            }
            Timber.d("Web API HTTPS avviata su porta %d", HTTPS_PORT)
            while (isActive) {
                // accept() returns an SSLSocket whose TLS handshake begins on its first read or
                // write, which happens inside handleClient and not in this loop.
                val socket = sslServerSocket?.accept() ?: break
                launch { handleClient(socket) }
            }
        } catch (e: Exception) {
            Timber.e(e, "Errore server HTTPS")
        }
    }

    /**
     * The first check runs immediately and each later one runs after HEALTH_CHECK_INTERVAL_MS.
     * delay is cancellable, so cancelling serviceScope in onDestroy stops the loop while it waits.
     */
    private fun startHealthCheck(): Job = serviceScope.launch {
        while (isActive) {
            checkAndUpdatePrinterStatus()
            delay(HEALTH_CHECK_INTERVAL_MS)
        }
    }

    /**
     * Works out one of three notification states and then always posts it. No printer is saved: a
     * setup prompt. The probe succeeds: "connected" or "recovered". The probe fails: "not found"
     * with the target IP. Only the configured branches sync DevicePrinterStatusClient and record a
     * result in PrinterMonitor.
     */
    private suspend fun checkAndUpdatePrinterStatus() {
        // A null result from loadConfigured means no printer profile is stored. No probe is
        // attempted in that case.
        val notificationState = if (XprinterPrinterStore.loadConfigured(this) == null) {
            WebNotificationState(
                text = "Serve configurare la stampante",
                contentIntent = AppNotificationIntents.printerSetupPendingIntent(this, "udp_discover", "needs_setup"),
                actions = listOf(
                    AppNotificationIntents.printerSetupAction(this, "Configura", "udp_discover", "needs_setup")
                )
            )
        } else {
            // The probe waits up to PRINTER_PROBE_TIMEOUT_MS. Its reachable,
            // recoveredAutomatically, detail and profile fields choose the notification text,
            // intent reason and monitor entry below.
            val snapshot = PrinterRecoveryCoordinator.probe(this, PRINTER_PROBE_TIMEOUT_MS)
            // The probe result is reported for every check of a configured printer, successful or
            // not, before the notification changes.
            DevicePrinterStatusClient.sync(this, probe = snapshot, reason = "web_health_check")
            // A reachable printer resets the failure streak kept by PrinterMonitor through
            // recordCheck(true).
            if (snapshot.reachable) {
                PrinterMonitor.recordCheck(true)
                // recoveredAutomatically is true when the probe reached the printer only after
                // recovery. It switches both the notification text and the "recovered" or
                // "connected" reason carried by the intent and the action.
                if (snapshot.recoveredAutomatically) {
                    Timber.i("Health-check auto-recovery riuscito: %s", snapshot.detail)
                }
                WebNotificationState(
                    text = if (snapshot.recoveredAutomatically) "Stampante ritrovata automaticamente" else "Stampante connessa",
                    contentIntent = AppNotificationIntents.mainPendingIntent(
                        context = this,
                        action = "verify_connection",
                        reason = if (snapshot.recoveredAutomatically) "recovered" else "connected"
                    ),
                    actions = listOf(
                        AppNotificationIntents.mainAction(
                            context = this,
                            title = "Verifica",
                            action = "verify_connection",
                            reason = if (snapshot.recoveredAutomatically) "recovered" else "connected"
                        )
                    )
                )
            } else {
                // The IP shown falls back in order: probe profile, then the selected_printer
                // preference, then "?". For example, with no profile and no stored preference the
                // text reads "Stampante non trovata (?)".
                val ip = snapshot.profile?.ipAddress
                    ?: prefs.getString("selected_printer", null)
                    ?: "?"
                // A blank probe detail is replaced with a fixed reason, so PrinterMonitor never
                // stores an empty failure reason.
                PrinterMonitor.recordCheck(false, snapshot.detail.ifBlank { "TCP connect fallito" })
                // In the failure state the notification has two buttons: a discovery action that
                // opens printer setup, and a verification action on the main screen.
                WebNotificationState(
                    text = "Stampante non trovata ($ip)",
                    contentIntent = AppNotificationIntents.printerSetupPendingIntent(this, "udp_discover", "recovery_failed"),
                    actions = listOf(
                        AppNotificationIntents.printerSetupAction(this, "Cerca", "udp_discover", "recovery_failed"),
                        AppNotificationIntents.mainAction(
                            context = this,
                            title = "Verifica",
                            action = "verify_connection",
                            reason = "recovery_failed"
                        )
                    )
                )
            }
        }
        // Every path reaches this call, so the notification always reflects the latest check.
        updateNotification(notificationState)
    }

    /**
     * Every notification posted by the service, initial or updated, is built here. Minimum
     * priority and secret visibility keep it quiet and hidden on the lock screen. setOnlyAlertOnce
     * stops the 45 s updates from alerting again, and setOngoing stops the user from swiping it
     * away.
     */
    private fun buildNotification(state: WebNotificationState): Notification {
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("🖨️ Zallaro")
            .setContentText(state.text)
            .setSmallIcon(android.R.drawable.ic_menu_share)
            .setContentIntent(state.contentIntent)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setVisibility(NotificationCompat.VISIBILITY_SECRET)
            .setOnlyAlertOnce(true)
            .setOngoing(true)

        // Actions are added in list order, so the first entry in the state's list is the first
        // button shown.
        state.actions.forEach(builder::addAction)

        return builder.build()
    }

    /**
     * notify with NOTIFICATION_ID replaces the notification that startForeground posted, so the
     * service stays in the foreground with the new text.
     */
    private fun updateNotification(state: WebNotificationState) {
        val manager = getSystemService(NotificationManager::class.java)
        manager.notify(NOTIFICATION_ID, buildNotification(state))
    }

    /**
     * The socket is handed to handleClientConnection, with this service as the first argument, on
     * the IO dispatcher. This method is internal, so code outside the class within the module can
     * call it as well as the accept loops.
     */
    internal suspend fun handleClient(socket: Socket) = withContext(Dispatchers.IO) {
        handleClientConnection(this@PrintWebService, socket)
    }

    /**
     * API 33 and later need the PackageInfoFlags overload, and older releases only have the
     * int-flags overload. runCatching turns a failed lookup into null, and null or blank then
     * becomes FALLBACK_APP_VERSION.
     */
    private fun appVersion(): String {
        return runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(
                    packageName,
                    PackageManager.PackageInfoFlags.of(0)
                ).versionName
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(packageName, 0).versionName
            }
        }.getOrNull().orEmpty().ifBlank { FALLBACK_APP_VERSION }
    }

    /**
     * Treats a missing key, an explicit JSON null and an empty string all as null. Any other value
     * is turned into its string form, so {"barcode":123} yields "123".
     */
    private fun JSONObject.optNullableString(name: String): String? {
        return if (isNull(name)) null else optString(name).takeIf { it.isNotEmpty() }
    }

    /**
     * Builds the /status-style JSON from preferences, history and PrinterMonitor.
     * printer_configured is true only when the selected_printer preference is non-empty, which is
     * a separate source from the profile that handlePrint loads from XprinterPrinterStore.
     */
    internal fun handleStatus(out: PrintWriter) {
        val ip = prefs.getString("selected_printer", null)
        val printerName = prefs.getString("printer_name", "Non impostata")
        // A missing preference falls back to the default string "100", and a value that does not
        // parse falls back to 100 through toIntOrNull. For example, "abc" becomes 100. The same
        // rule applies to height and gap.
        val widthMm = prefs.getString("custom_width_mm", "100")?.toIntOrNull() ?: 100
        val heightMm = prefs.getString("custom_height_mm", "150")?.toIntOrNull() ?: 150
        val gapMm = prefs.getString("custom_gap_mm", "3")?.toIntOrNull() ?: 3

        val total = PrintHistory.getTotalCount()
        val success = PrintHistory.getSuccessCount()
        // The first element of getAll is reported as the last print. When the history is empty,
        // last_print_time becomes "mai".
        val lastPrint = PrintHistory.getAll().firstOrNull()
        val monitor = PrinterMonitor.getReport()

        val json = JSONObject().apply {
            put("printer_ip", ip ?: "")
            put("printer_name", printerName)
            put("printer_configured", !ip.isNullOrEmpty())
            put("mode", "tspl")
            put("label_width_mm", widthMm)
            put("label_height_mm", heightMm)
            put("label_gap_mm", gapMm)
            put("device_ip", getDeviceIp())
            put("web_port", WEB_PORT)
            put("total_prints", total)
            put("success_count", success)
            // Integer percentage truncated toward zero. For example, 2 successes out of 3 gives
            // 66.67, reported as 66. With no prints the value is 0, so no division by zero takes
            // place.
            put("success_rate", if (total > 0) (success.toDouble() / total * 100).toInt() else 0)
            put("last_print_time", lastPrint?.let { PrintHistory.formatTimestamp(it.timestamp) } ?: "mai")
            put("app_version", appVersion())
            // Dati salute stampante da PrinterMonitor
            put("monitor_consecutive_failures", monitor["consecutive_failures"])
            put("monitor_total_checks", monitor["total_checks"])
            put("monitor_total_failures", monitor["total_failures"])
            put("monitor_success_rate", monitor["success_rate"])
            put("monitor_last_success", monitor["last_success"])
            put("monitor_last_failure", monitor["last_failure"])
            put("monitor_last_failure_reason", monitor["last_failure_reason"])
            put("monitor_last_online", monitor["last_online"])
            put("monitor_uptime", monitor["uptime_human"])
            put("monitoring_since", monitor["monitoring_since"])
        }.toString()

        send(out, "200 OK", "application/json", json)
    }

    /**
     * Returns the record array from PrintHistory together with the total and success counters.
     * Those counters are read separately from the array.
     */
    internal fun handleHistory(out: PrintWriter) {
        val json = JSONObject().apply {
            put("records", PrintHistory.toJsonArray())
            put("total", PrintHistory.getTotalCount())
            put("success_count", PrintHistory.getSuccessCount())
        }.toString()

        send(out, "200 OK", "application/json", json)
    }

    /**
     * Returns a fixed JSON description of the endpoints. base_url is built from the current device
     * IP and WEB_PORT only. The copies range (1-10) and the dpi default (203) in the text match
     * what handlePrint applies.
     */
    internal fun handleApiDocs(out: PrintWriter) {
        val docs = JSONObject().apply {
            put("version", appVersion())
            put("base_url", "http://${getDeviceIp()}:$WEB_PORT")
            put("endpoints", JSONArray().apply {
                put(JSONObject().apply {
                    put("method", "POST"); put("path", "/print")
                    put("description", "Stampa etichetta o PDF")
                    put("body", JSONObject().apply {
                        put("text",        "Testo principale (stringa)")
                        put("barcode",     "Codice a barre opzionale")
                        put("subtitle",    "Sottotitolo opzionale")
                        put("pdf_url",     "URL PDF da stampare")
                        put("pdf_base64",  "PDF in base64 (data URI)")
                        put("mode",        "TSPL fisso per Xprinter")
                        put("copies",      "Numero copie (1-10, default 1)")
                        put("dpi",         "DPI rendering PDF (default 203)")
                    })
                })
                put(JSONObject().apply {
                    put("method", "GET"); put("path", "/status")
                    put("description", "Stato stampante e statistiche")
                })
                put(JSONObject().apply {
                    put("method", "GET"); put("path", "/history")
                    put("description", "Cronologia stampe (ultimi 50)")
                })
                put(JSONObject().apply {
                    put("method", "GET"); put("path", "/api")
                    put("description", "Documentazione API (questo endpoint)")
                })
            })
        }.toString()
        send(out, "200 OK", "application/json", docs)
    }

    /**
     * Parses the JSON body, loads the saved printer profile, opens a connection with automatic
     * recovery, then prints either a rendered PDF or a text/barcode label. Every return after the
     * connection opens calls disconnect first. Failures to send call
     * DevicePrinterStatusClient.sync with an adjusted probe, and every outcome after the
     * connection opens except the two invalid-input replies is logged to PrintHistory. Unexpected
     * exceptions, including a malformed body, reach the catch at the end and produce a 500.
     */
    internal suspend fun handlePrint(out: PrintWriter, body: String) {
        // The ms value in the success reply is measured from here, so it includes connecting,
        // downloading or decoding, rendering and sending.
        val startMs = System.currentTimeMillis()
        // Declared outside the try so the catch block can still release a connection that was
        // opened before the failure.
        var conn: LanPrinterConnection? = null
        try {
            // JSONObject throws JSONException for an empty or malformed body, which the outer
            // catch answers with 500.
            val json     = JSONObject(body)
            val text     = json.optString("text", "")
            val barcode  = json.optNullableString("barcode")
            val subtitle = json.optNullableString("subtitle")
            val pdfUrl   = json.optNullableString("pdf_url")
            val pdfB64   = json.optNullableString("pdf_base64")
            // Clamped to 1..10. For example, 0 becomes 1 and 25 becomes 10. optInt returns the
            // fallback 1 when the key is missing or cannot be read as a number.
            val copies   = json.optInt("copies", 1).coerceIn(1, 10)
            // Rendering DPI is clamped to 100..600. For example, 72 becomes 100, 1200 becomes 600,
            // and a missing value becomes 203.
            val dpi      = json.optDouble("dpi", 203.0).toFloat().coerceIn(100f, 600f)

            // With no saved profile the request stops before any network work. The profile is used
            // later only as the fallback IP in the unreachable message.
            val profile = XprinterPrinterStore.loadConfigured(this@PrintWebService) ?: run {
                // Reports the missing printer without a probe, because no connection was
                // attempted.
                DevicePrinterStatusClient.sync(this@PrintWebService, reason = "web_print_without_printer")
                logHistory("web", "error", "IP non configurato", false)
                send(out, "503 Service Unavailable", "application/json",
                    "{\"success\":false,\"error\":\"Stampante non configurata nell'app\"}")
                return
            }

            // Uses a 10 s connect budget, twice the health-check probe. The returned probe carries
            // both the connection (null when unreachable) and the status fields used in the sync
            // and messages below.
            val activeProbe = PrinterRecoveryCoordinator.connect(this@PrintWebService, 10_000)
            conn = activeProbe.connection
            // When the connection is null the request ends with 503. Because the run block
            // returns, conn is smart-cast to non-null for the rest of the method.
            conn ?: run {
                DevicePrinterStatusClient.sync(
                    context = this@PrintWebService,
                    probe = activeProbe,
                    reason = "web_printer_unreachable"
                )
                // Prefers the IP of the profile the recovery actually tried over the saved
                // profile, since recovery may have moved to another address.
                val targetIp = activeProbe.profile?.ipAddress ?: profile.ipAddress
                logHistory("web", "error", "Stampante offline ($targetIp)", false)
                // The coordinator's userMessage is used as the error text when it is not blank.
                // Otherwise a generic message with the target IP is built.
                val message = activeProbe.userMessage.ifBlank { "Stampante non raggiungibile: $targetIp" }
                send(out, "503 Service Unavailable", "application/json",
                    "{\"success\":false,\"error\":\"$message\"}")
                return
            }
            if (activeProbe.recoveredAutomatically) {
                Timber.i("handlePrint auto-recovery riuscito: %s", activeProbe.detail)
            }

            // A new formatter is built per request with this service as its context.
            val fmt = EscPosFormatter(this@PrintWebService)
            // A val without an initialiser. Each branch below assigns it exactly once before the
            // success reply, and the compiler enforces this.
            val totalPages: Int

            // PDF input takes precedence: if either PDF field is non-empty, text, barcode and
            // subtitle are ignored. Within the PDF path, pdf_base64 wins over pdf_url when both
            // are given.
            if (!pdfB64.isNullOrEmpty() || !pdfUrl.isNullOrEmpty()) {
                val inputStream = try {
                    when {
                        !pdfB64.isNullOrEmpty() -> {
                            // substringAfter returns the whole string when the marker is absent,
                            // so both "data:application/pdf;base64,AAAA" (which becomes "AAAA")
                            // and bare base64 are accepted. Invalid base64 makes Base64.decode
                            // throw, which the catch below answers with 400.
                            val b64 = pdfB64.substringAfter("base64,")
                            ByteArrayInputStream(Base64.decode(b64, Base64.DEFAULT))
                        }
                        pdfUrl != null -> {
                            // A fresh client is built per download, with a 15 s connect timeout
                            // and a 30 s read timeout.
                            val client = OkHttpClient.Builder()
                                .connectTimeout(15, TimeUnit.SECONDS)
                                .readTimeout(30, TimeUnit.SECONDS)
                                .build()
                            // execute() blocks, so it runs on the IO dispatcher. A malformed URL
                            // makes Request.Builder.url throw, which becomes a 400 reply through
                            // the catch below.
                            withContext(Dispatchers.IO) {
                                client.newCall(Request.Builder().url(pdfUrl).build()).execute()
                            }.use { resp ->
                                if (!resp.isSuccessful) throw IllegalArgumentException("HTTP ${resp.code}")
                                // The body is read fully into memory before use closes the
                                // response, so the stream stays valid afterwards. A missing body
                                // yields null, which is handled by the empty-PDF check below.
                                resp.body?.bytes()?.let { ByteArrayInputStream(it) }
                            }
                        }
                        else -> throw IllegalArgumentException("URL PDF mancante")
                    }
                } catch (e: Exception) {
                    // The printer connection is released before the 400 reply, because the catch
                    // path returns without reaching the common disconnect.
                    conn.disconnect()
                    logHistory("web", "pdf", "Errore caricamento: ${e.message}", false)
                    send(out, "400 Bad Request", "application/json",
                        JSONObject().put("success", false).put("error", "Errore caricamento PDF: ${e.message}").toString())
                    return
                }

                // A null stream here means the download returned no body. The reply is 400 without
                // a history entry.
                if (inputStream == null) {
                    conn.disconnect()
                    send(out, "400 Bad Request", "application/json",
                        "{\"success\":false,\"error\":\"PDF vuoto o non leggibile\"}")
                    return
                }

                // use closes the document even when a page send returns early. A stream that is
                // not a valid PDF makes load throw, and the outer catch answers with 500.
                PDDocument.load(inputStream).use { doc ->
                    val r = PDFRenderer(doc)
                    totalPages = doc.numberOfPages
                    for (pg in 0 until totalPages) {
                        // Each page is rendered at the requested DPI. For example, a 100 mm wide
                        // page at 203 DPI gives a bitmap about 799 px wide (100 / 25.4 * 203).
                        val bmp  = r.renderImageWithDPI(pg, dpi, ImageType.RGB)
                        // Pages are formatted and sent one at a time, and the copies count is
                        // passed to the formatter with every page, not applied by repeating sends.
                        val data = fmt.formatBitmapTSPL(bmp, copies)
                        // Stops at the first failed page, and pages already sent stay printed. pg
                        // is zero-based, so the messages add 1: a failure on the first page reads
                        // "pagina 1".
                        if (!conn.send(data)) {
                            conn.disconnect()
                            DevicePrinterStatusClient.sync(
                                context = this@PrintWebService,
                                probe = activeProbe.copy(
                                    detail = "Errore invio pagina ${pg + 1} di $totalPages"
                                ),
                                reason = "web_print_error"
                            )
                            logHistory("web", "pdf", "Errore invio pagina ${pg + 1}", false)
                            send(out, "503 Service Unavailable", "application/json",
                                "{\"success\":false,\"error\":\"Errore invio pagina ${pg + 1} di $totalPages alla stampante\"}")
                            return
                        }
                    }
                }
                // Builds the Italian singular or plural. For example, 1 page and 1 copy gives "1
                // pagina, 1 copia", and 3 pages and 2 copies gives "3 pagine, 2 copie".
                logHistory("web", "pdf",
                    "$totalPages pag${if (totalPages > 1) "ine" else "ina"}, $copies cop${if (copies > 1) "ie" else "ia"}",
                    true, totalPages, copies)

            } else {
                // A label needs text or a barcode, and a subtitle alone is rejected. This check
                // runs after the connection is opened, so an empty request still returns 503 first
                // when the printer is unreachable.
                if (text.isEmpty() && barcode.isNullOrEmpty()) {
                    conn.disconnect()
                    send(out, "400 Bad Request", "application/json",
                        "{\"success\":false,\"error\":\"Parametri mancanti: text, barcode, pdf_url o pdf_base64 richiesti\"}")
                    return
                }

                // The whole label, copies included, goes out in a single send, and its Boolean
                // result decides success.
                val ok = conn.send(
                    fmt.formatLabel4x6TSPL(text, barcode, subtitle, copies)
                )
                if (!ok) {
                    conn.disconnect()
                    DevicePrinterStatusClient.sync(
                        context = this@PrintWebService,
                        probe = activeProbe.copy(
                            detail = "Errore invio dati alla stampante"
                        ),
                        reason = "web_print_error"
                    )
                    // Only the first 20 characters of the text go into the failure entry, and 30
                    // go into the success entry below.
                    logHistory("web", "text", "Errore invio: ${text.take(20)}", false)
                    send(out, "503 Service Unavailable", "application/json",
                        "{\"success\":false,\"error\":\"Errore invio dati alla stampante\"}")
                    return
                }
                totalPages = 1
                // Logged with type "text" even when a barcode was included. pages is left at its
                // default of 1.
                logHistory("web", "text", text.take(30), true, copies = copies)
            }

            // Shared success tail for both branches: release the printer, report the successful
            // probe, then reply with pages, copies and elapsed milliseconds.
            conn.disconnect()
            DevicePrinterStatusClient.sync(
                context = this@PrintWebService,
                probe = activeProbe,
                reason = "web_print_success"
            )
            val elapsed = System.currentTimeMillis() - startMs
            send(out, "200 OK", "application/json",
                "{\"success\":true,\"pages\":$totalPages,\"copies\":$copies,\"ms\":$elapsed}")

        } catch (e: Exception) {
            // conn is still null when the failure happened before connect, such as a JSON parse
            // error, so the safe call skips disconnect.
            conn?.disconnect()
            Timber.e(e, "Errore handlePrint")
            logHistory("web", "error", e.message ?: "unknown", false)
            send(out, "500 Internal Server Error", "application/json",
                "{\"success\":false,\"error\":\"${e.message?.replace("\"", "\\\"")}\"}")
        }
    }

    /**
     * Serves the single-page web UI. The device IP, app version, printer IP and printer name are
     * filled in on the server at request time. The page's own script then calls /status, /history
     * and /print with an empty BASE, so it talks back to whichever origin and port served it.
     */
    internal fun sendHtml(out: PrintWriter) {
        val ip      = getDeviceIp()
        val version = appVersion()
        // An empty value is shown in the page as "Non configurata" in the printer IP row.
        val printerIp = prefs.getString("selected_printer", "") ?: ""
        val printerName = prefs.getString("printer_name", "Non impostata")
        // A Kotlin raw string, so every $ followed by a letter or a brace in the HTML, CSS or
        // JavaScript is treated as a template. The regex /\/$/ in the snippet stays literal only
        // because its $ is followed by a slash.
        val html = """<!DOCTYPE html>
<html lang="it">
<head>
<meta charset="UTF-8">
<meta name="viewport" content="width=device-width, initial-scale=1.0">
<title>Zallaro Web API</title>
<link rel="preconnect" href="https://fonts.googleapis.com">
<link href="https://fonts.googleapis.com/css2?family=Nunito:wght@400;500;600;700;800;900&display=swap" rel="stylesheet">
<style>
  *{box-sizing:border-box;margin:0;padding:0}
  :root{
    --rose:#FF2D78;--rose2:#E8185F;--rose-soft:#FF6B9D;--rose-pale:#FFE4EF;--rose-faint:#FFF5F9;
    --green:#28CD41;--red:#FF3B30;--orange:#FF9F0A;--blue:#007AFF;
    --text:#1D1D1F;--text2:#6E6E73;--text3:#AEAEB2;
    --glass:rgba(255,255,255,0.72);--glass-b:rgba(255,255,255,0.88);
    --shadow:0 4px 28px rgba(255,45,120,0.09),0 1px 0 rgba(255,255,255,0.9) inset;
    --r:20px;--r-sm:13px
  }
  body{font-family:'Nunito',-apple-system,BlinkMacSystemFont,sans-serif;background:#FEF2F6;color:var(--text);min-height:100vh;overflow-x:hidden}

  /* ── Animated background ── */
  .bg{position:fixed;inset:0;z-index:-1;overflow:hidden;background:linear-gradient(155deg,#FFF0F5 0%,#FFFFFF 48%,#F9EEFF 100%)}
  .blob{position:absolute;border-radius:50%;filter:blur(90px);pointer-events:none}
  .b1{width:520px;height:520px;background:radial-gradient(circle,rgba(255,160,200,.65) 0%,rgba(255,100,160,.4) 55%,transparent 100%);top:-130px;left:-160px;animation:fl1 14s ease-in-out infinite}
  .b2{width:420px;height:420px;background:radial-gradient(circle,rgba(255,200,225,.7) 0%,rgba(255,140,190,.4) 55%,transparent 100%);top:45%;right:-130px;animation:fl2 18s ease-in-out infinite}
  .b3{width:380px;height:380px;background:radial-gradient(circle,rgba(255,220,238,.75) 0%,rgba(255,170,210,.4) 55%,transparent 100%);bottom:-90px;left:28%;animation:fl3 11s ease-in-out infinite}
  @keyframes fl1{0%,100%{transform:translate(0,0) scale(1)}50%{transform:translate(36px,28px) scale(1.07)}}
  @keyframes fl2{0%,100%{transform:translate(0,0) scale(1)}50%{transform:translate(-28px,-38px) scale(1.06)}}
  @keyframes fl3{0%,100%{transform:translate(0,0) scale(1)}50%{transform:translate(22px,-18px) scale(1.09)}}

  /* ── Header ── */
  .header{background:linear-gradient(130deg,#FF2D78 0%,#FF7EAD 55%,#FFB3CE 100%);padding:28px 22px 22px;border-radius:0 0 32px 32px;position:relative;overflow:hidden;box-shadow:0 8px 36px rgba(255,45,120,.28)}
  .header::after{content:'';position:absolute;inset:0;background:linear-gradient(135deg,rgba(255,255,255,.18) 0%,transparent 55%);border-radius:inherit;pointer-events:none}
  .hbrand{display:flex;align-items:center;gap:11px}
  .hlogo{width:40px;height:40px;background:rgba(255,255,255,.25);backdrop-filter:blur(12px);border:1.5px solid rgba(255,255,255,.5);border-radius:12px;display:flex;align-items:center;justify-content:center;font-size:22px;flex-shrink:0}
  .header h1{font-size:20px;font-weight:900;color:#fff;letter-spacing:-.3px}
  .header h1 span{font-weight:500;opacity:.85}
  .hsub{font-size:11.5px;color:rgba(255,255,255,.88);margin-top:10px;font-weight:600;letter-spacing:.01em}
  .status-pill{display:inline-flex;align-items:center;gap:7px;background:rgba(255,255,255,.2);backdrop-filter:blur(14px);border:1px solid rgba(255,255,255,.38);border-radius:24px;padding:6px 15px;margin-top:13px;font-size:12px;color:#fff;font-weight:700}
  .dot{width:7px;height:7px;border-radius:50%;background:#30D158;box-shadow:0 0 7px #30D158;flex-shrink:0}
  .dot.offline{background:#FF453A;box-shadow:0 0 7px #FF453A}

  /* ── Tab bar ── */
  .tabs{display:flex;background:rgba(255,255,255,.78);backdrop-filter:blur(22px);-webkit-backdrop-filter:blur(22px);border-bottom:1px solid rgba(255,45,120,.1);position:sticky;top:0;z-index:99;overflow-x:auto;scrollbar-width:none}
  .tabs::-webkit-scrollbar{display:none}
  .tab{padding:15px 22px;cursor:pointer;font-size:13px;font-weight:800;color:var(--text2);border-bottom:2.5px solid transparent;white-space:nowrap;transition:color .2s,border-color .2s;letter-spacing:.01em}
  .tab.active{color:var(--rose);border-bottom-color:var(--rose)}
  .tab:hover:not(.active){color:var(--rose-soft)}

  /* ── Layout ── */
  .content{padding:16px;max-width:600px;margin:0 auto}
  .panel{display:none;animation:fu .22s ease}
  .panel.active{display:block}
  @keyframes fu{from{opacity:0;transform:translateY(7px)}to{opacity:1;transform:translateY(0)}}

  /* ── Glass card ── */
  .card{background:var(--glass);backdrop-filter:blur(26px);-webkit-backdrop-filter:blur(26px);border:1px solid var(--glass-b);border-radius:var(--r);padding:20px;margin-bottom:14px;box-shadow:var(--shadow)}
  .card-title{font-size:10px;font-weight:800;color:var(--text2);letter-spacing:.13em;text-transform:uppercase;margin-bottom:16px}

  /* ── Stats ── */
  .row{display:flex;gap:10px}
  .stat{flex:1;background:linear-gradient(135deg,rgba(255,45,120,.06) 0%,rgba(255,107,157,.04) 100%);border:1px solid rgba(255,45,120,.1);border-radius:var(--r-sm);padding:15px 10px;text-align:center}
  .stat-val{font-size:24px;font-weight:900;color:var(--rose);line-height:1}
  .stat-lbl{font-size:10px;color:var(--text2);margin-top:5px;font-weight:700;letter-spacing:.04em;text-transform:uppercase}

  /* ── Info rows ── */
  .info-row{display:flex;justify-content:space-between;align-items:center;padding:11px 0;border-bottom:1px solid rgba(0,0,0,.05)}
  .info-row:last-child{border-bottom:none}
  .info-lbl{font-size:13px;color:var(--text2);font-weight:600}
  .info-val{font-size:13px;color:var(--text);font-weight:700;text-align:right;max-width:62%}
  .url-tag{color:var(--rose);font-weight:700;background:rgba(255,45,120,.08);padding:3px 9px;border-radius:7px;font-size:12px;word-break:break-all}

  /* ── Badges ── */
  .badge{display:inline-block;padding:3px 11px;border-radius:24px;font-size:11px;font-weight:800;letter-spacing:.04em}
  .badge-green{background:rgba(40,205,65,.1);color:#1A7A32;border:1px solid rgba(40,205,65,.28)}
  .badge-red{background:rgba(255,59,48,.08);color:#BF2418;border:1px solid rgba(255,59,48,.22)}
  .badge-pink{background:rgba(255,45,120,.1);color:var(--rose);border:1px solid rgba(255,45,120,.22)}

  /* ── Form ── */
  label{display:block;font-size:12px;color:var(--text2);margin-bottom:7px;margin-top:16px;font-weight:700;letter-spacing:.02em}
  label:first-child{margin-top:0}
  input,select,textarea{width:100%;background:rgba(255,255,255,.85);border:1.5px solid rgba(0,0,0,.08);border-radius:var(--r-sm);padding:12px 14px;color:var(--text);font-size:14px;font-weight:500;outline:none;transition:border-color .2s,box-shadow .2s,background .2s;font-family:inherit}
  input:focus,select:focus,textarea:focus{border-color:var(--rose);box-shadow:0 0 0 4px rgba(255,45,120,.1);background:rgba(255,255,255,.97)}
  select option{background:#fff}

  /* ── Buttons ── */
  .btn{width:100%;padding:15px;background:linear-gradient(135deg,var(--rose) 0%,var(--rose2) 100%);border:none;border-radius:15px;color:#fff;font-size:15px;font-weight:800;font-family:inherit;cursor:pointer;margin-top:18px;transition:transform .15s,box-shadow .15s,opacity .15s;box-shadow:0 4px 18px rgba(255,45,120,.38);letter-spacing:.01em}
  .btn:hover:not(:disabled){transform:translateY(-1.5px);box-shadow:0 7px 26px rgba(255,45,120,.46)}
  .btn:active{transform:translateY(0);box-shadow:0 2px 8px rgba(255,45,120,.3)}
  .btn:disabled{opacity:.5;cursor:not-allowed;transform:none;box-shadow:none}
  .btn-secondary{background:rgba(255,255,255,.82);border:1.5px solid rgba(0,0,0,.09);color:var(--text);box-shadow:0 2px 10px rgba(0,0,0,.07)}
  .btn-secondary:hover:not(:disabled){background:#fff;box-shadow:0 4px 18px rgba(0,0,0,.11)}
  .btn-sm{padding:7px 14px;width:auto;border-radius:10px;font-size:12px;margin:0;box-shadow:none}
  .btn-sm:hover{transform:none !important;box-shadow:none !important}

  /* ── Result ── */
  .result{margin-top:14px;padding:13px 16px;border-radius:13px;font-size:13px;display:none;font-weight:700}
  .result.ok{background:rgba(40,205,65,.09);border:1px solid rgba(40,205,65,.28);color:#1A7A32}
  .result.err{background:rgba(255,59,48,.07);border:1px solid rgba(255,59,48,.22);color:#BF2418}

  /* ── History ── */
  .history-item{display:flex;align-items:center;gap:12px;padding:12px 0;border-bottom:1px solid rgba(0,0,0,.05)}
  .history-item:last-child{border-bottom:none}
  .hist-icon{width:36px;height:36px;border-radius:11px;flex-shrink:0;background:var(--rose-pale);display:flex;align-items:center;justify-content:center;font-size:17px}
  .hist-info{flex:1;min-width:0}
  .hist-title{font-size:13px;font-weight:700;overflow:hidden;text-overflow:ellipsis;white-space:nowrap}
  .hist-sub{font-size:11px;color:var(--text2);margin-top:2px;font-weight:500}
  .hist-status{font-size:11px;font-weight:800;flex-shrink:0;padding:3px 9px;border-radius:9px}
  .hist-ok{background:rgba(40,205,65,.1);color:#1A7A32}
  .hist-err{background:rgba(255,59,48,.09);color:#BF2418}
  .empty{text-align:center;padding:44px 20px;color:var(--text3);font-size:13px;font-weight:700}

  /* ── Code blocks ── */
  .code-block{background:rgba(16,8,24,.9);backdrop-filter:blur(8px);border:1px solid rgba(255,255,255,.07);border-radius:var(--r-sm);padding:16px;font-size:12px;font-family:'SF Mono','Fira Code',monospace;color:#FFAACF;overflow-x:auto;margin-top:10px;white-space:pre-wrap;line-height:1.65}

  /* ── Endpoints ── */
  .endpoint{background:rgba(255,255,255,.5);border:1px solid rgba(255,45,120,.09);border-radius:var(--r-sm);padding:15px;margin-bottom:10px}
  .ep-header{display:flex;align-items:center;gap:8px;margin-bottom:7px}
  .method{font-size:11px;font-weight:800;padding:3px 9px;border-radius:7px;letter-spacing:.05em}
  .method-post{background:rgba(255,159,10,.12);color:#965A00}
  .method-get{background:rgba(0,122,255,.1);color:#0055C8}
  .ep-path{font-size:13px;font-weight:800;font-family:monospace;color:var(--rose)}
  .ep-desc{font-size:12px;color:var(--text2);margin-bottom:8px;font-weight:600}
  .copy-btn{float:right;padding:5px 12px;background:rgba(255,255,255,.75);border:1px solid rgba(0,0,0,.08);border-radius:8px;color:var(--text2);font-size:11px;font-weight:700;font-family:inherit;cursor:pointer;transition:all .15s}
  .copy-btn:hover{color:var(--rose);border-color:rgba(255,45,120,.28);background:rgba(255,45,120,.05)}

  /* ── Misc ── */
  .field-row{display:flex;gap:10px}
  .field-row>*{flex:1}
</style>
</head>
<body>

<div class="bg"><div class="blob b1"></div><div class="blob b2"></div><div class="blob b3"></div></div>

<div class="header">
  <div class="hbrand">
    <div class="hlogo">🌸</div>
    <h1>Zallaro <span>Print</span></h1>
  </div>
  <div class="hsub">$ip &nbsp;·&nbsp; porta 8080 &nbsp;·&nbsp; v$version</div>
  <div class="status-pill"><div class="dot" id="status-dot"></div><span id="status-text">Verifica...</span></div>
</div>

<div class="tabs">
  <div class="tab active" onclick="showTab('dashboard')">Dashboard</div>
  <div class="tab" onclick="showTab('print')">Stampa</div>
  <div class="tab" onclick="showTab('history')">Cronologia</div>
  <div class="tab" onclick="showTab('api')">API Docs</div>
</div>

<div class="content">

<!-- ── DASHBOARD ── -->
<div id="tab-dashboard" class="panel active">

  <div class="card">
    <div class="card-title">Statistiche</div>
    <div class="row">
      <div class="stat">
        <div class="stat-val" id="stat-total">—</div>
        <div class="stat-lbl">Stampe</div>
      </div>
      <div class="stat">
        <div class="stat-val" id="stat-rate">—</div>
        <div class="stat-lbl">Successo</div>
      </div>
      <div class="stat" style="flex:1.5">
        <div class="stat-val" style="font-size:13px;padding-top:5px;line-height:1.3" id="stat-last">—</div>
        <div class="stat-lbl">Ultima stampa</div>
      </div>
    </div>
  </div>

  <div class="card">
    <div class="card-title">Stampante</div>
    <div class="info-row"><span class="info-lbl">Nome</span><span class="info-val" id="d-name">${printerName.orEmpty()}</span></div>
    <div class="info-row"><span class="info-lbl">Indirizzo IP</span><span class="info-val" id="d-ip">${if (printerIp.isEmpty()) "Non configurata" else printerIp}</span></div>
    <div class="info-row"><span class="info-lbl">Modalit&agrave;</span><span class="info-val"><span class="badge badge-pink" id="d-mode">TSPL</span></span></div>
    <div class="info-row"><span class="info-lbl">Connessione</span><span class="info-val" id="d-conn">—</span></div>
  </div>

  <div class="card">
    <div class="card-title">Dispositivo</div>
    <div class="info-row"><span class="info-lbl">IP dispositivo</span><span class="info-val">$ip</span></div>
    <div class="info-row"><span class="info-lbl">Web API</span><span class="info-val"><span class="url-tag">http://$ip:8080</span></span></div>
    <div class="info-row"><span class="info-lbl">Versione</span><span class="info-val">v$version</span></div>
  </div>

  <button class="btn btn-secondary" onclick="refreshStatus()">↻&nbsp; Aggiorna stato</button>
</div>

<!-- ── STAMPA ── -->
<div id="tab-print" class="panel">
  <div class="card">
    <div class="card-title">Nuova stampa</div>
    <label style="margin-top:0">Tipo di stampa</label>
    <select id="print-type" onchange="updatePrintFields()">
      <option value="text">Etichetta testuale</option>
      <option value="barcode">Testo + Codice a barre</option>
      <option value="pdf_url">PDF da URL</option>
      <option value="pdf_local">PDF da file locale</option>
    </select>
    <div id="field-text">
      <label>Testo principale</label>
      <input type="text" id="in-text" placeholder="Es. Ordine #12345, Prodotto X..." value="Test Zallaro Web API">
    </div>
    <div id="field-barcode" style="display:none">
      <label>Testo principale</label>
      <input type="text" id="in-text-bc" placeholder="Testo etichetta" value="Prodotto">
      <label>Codice a barre</label>
      <input type="text" id="in-barcode" placeholder="Es. 1234567890">
      <label>Sottotitolo (opzionale)</label>
      <input type="text" id="in-subtitle" placeholder="Prezzo, SKU, note...">
    </div>
    <div id="field-pdf-url" style="display:none">
      <label>URL del PDF</label>
      <input type="url" id="in-pdf-url" placeholder="https://example.com/etichetta.pdf">
    </div>
    <div id="field-pdf-local" style="display:none">
      <label>Seleziona file PDF</label>
      <input type="file" id="in-pdf-file" accept="application/pdf">
    </div>
    <div class="field-row" style="margin-top:4px">
      <div>
        <label>Modalit&agrave; stampa</label>
        <input id="in-mode" value="tspl" disabled>
      </div>
      <div>
        <label>Copie</label>
        <input type="number" id="in-copies" value="1" min="1" max="10">
      </div>
    </div>
    <button class="btn" id="print-btn" onclick="doPrint()">🖨&nbsp; Stampa</button>
    <div class="result" id="print-result"></div>
  </div>
</div>

<!-- ── CRONOLOGIA ── -->
<div id="tab-history" class="panel">
  <div class="card">
    <div class="card-title" style="display:flex;justify-content:space-between;align-items:center;margin-bottom:16px">
      <span>Ultime stampe</span>
      <button class="btn-sm btn-secondary copy-btn" style="float:none" onclick="loadHistory()">↻ Aggiorna</button>
    </div>
    <div id="history-list"><div class="empty">Caricamento...</div></div>
  </div>
</div>

<!-- ════════ API DOCS ════════ -->
<div id="tab-api" class="panel">

  <div class="card">
    <div class="card-title">Integrazione rapida</div>
    <p style="font-size:12px;color:var(--text2);margin-bottom:10px">Snippet adattivo: ogni utente configura il proprio URL (salvato in localStorage del browser):</p>
    <button class="copy-btn" onclick="copySnippet()" style="float:right;margin-bottom:6px">Copia</button>
    <div class="code-block" id="js-snippet">// Zallaro Print - snippet adattivo
async function zallaroPrint(payload) {
  let base = localStorage.getItem('zallaroPrintUrl');
  if (!base) {
    try {
      const probe = await fetch('http://' + window.location.hostname + ':8080/status',
        {signal: AbortSignal.timeout(2000)});
      if (probe.ok) base = 'http://' + window.location.hostname + ':8080';
    } catch(_) {}
    if (!base) {
      base = prompt('URL server di stampa Zallaro (es. http://192.168.1.10:8080):');
      if (!base) return {success: false, error: 'Server non configurato'};
    }
    localStorage.setItem('zallaroPrintUrl', base.replace(/\/$/, ''));
    base = localStorage.getItem('zallaroPrintUrl');
  }
  const res = await fetch(base + '/print', {
    method: 'POST',
    headers: {'Content-Type': 'application/json'},
    body: JSON.stringify(payload)
  });
  return await res.json();
}
// Reset: localStorage.removeItem('zallaroPrintUrl');
// URL questo server: http://$ip:8080

// Esempio testo:
await zallaroPrint({ text: 'Ordine #123', barcode: '9780201379624' });

// Esempio PDF:
await zallaroPrint({ pdf_url: 'https://tuo-sito.it/label.pdf', copies: 2 });</div>
  </div>

  <div class="endpoint">
    <div class="ep-header"><span class="method method-post">POST</span><span class="ep-path">/print</span></div>
    <div class="ep-desc">Stampa etichetta testuale o PDF</div>
    <div class="code-block">{"text":"Testo","barcode":"123","subtitle":"...",
 "pdf_url":"https://...","pdf_base64":"data:...",
 "mode":"tspl","copies":1,"dpi":203}</div>
  </div>
  <div class="endpoint">
    <div class="ep-header"><span class="method method-get">GET</span><span class="ep-path">/status</span></div>
    <div class="ep-desc">Stato sistema, statistiche, info stampante</div>
    <div class="code-block">curl http://$ip:8080/status</div>
  </div>
  <div class="endpoint">
    <div class="ep-header"><span class="method method-get">GET</span><span class="ep-path">/history</span></div>
    <div class="ep-desc">Cronologia ultime 50 stampe</div>
    <div class="code-block">curl http://$ip:8080/history</div>
  </div>
  <div class="endpoint">
    <div class="ep-header"><span class="method method-get">GET</span><span class="ep-path">/api</span></div>
    <div class="ep-desc">Documentazione completa in JSON</div>
    <div class="code-block">curl http://$ip:8080/api</div>
  </div>

</div>
</div><!-- .content -->

<script>
const BASE = '';

function showTab(id) {
  document.querySelectorAll('.panel').forEach(p => p.classList.remove('active'));
  document.querySelectorAll('.tab').forEach(t => t.classList.remove('active'));
  document.getElementById('tab-' + id).classList.add('active');
  event.currentTarget.classList.add('active');
  if (id === 'history') loadHistory();
  if (id === 'dashboard') refreshStatus();
}

function updatePrintFields() {
  const type = document.getElementById('print-type').value;
  document.getElementById('field-text').style.display = type === 'text' ? 'block' : 'none';
  document.getElementById('field-barcode').style.display = type === 'barcode' ? 'block' : 'none';
  document.getElementById('field-pdf-url').style.display = type === 'pdf_url' ? 'block' : 'none';
  document.getElementById('field-pdf-local').style.display = type === 'pdf_local' ? 'block' : 'none';
}

async function refreshStatus() {
  try {
    const s = await (await fetch(BASE + '/status')).json();
    document.getElementById('stat-total').textContent = s.total_prints || '0';
    document.getElementById('stat-rate').textContent = s.total_prints > 0 ? s.success_rate + '%' : '—';
    document.getElementById('stat-last').textContent = s.last_print_time || 'mai';
    document.getElementById('d-name').textContent = s.printer_name || '—';
    document.getElementById('d-ip').textContent = s.printer_ip || 'Non configurata';
    document.getElementById('d-mode').textContent = (s.mode || 'tspl').toUpperCase();
    document.getElementById('d-conn').innerHTML = s.printer_configured
      ? '<span class="badge badge-green">Configurata</span>'
      : '<span class="badge badge-red">Non configurata</span>';
    const dot = document.getElementById('status-dot');
    const txt = document.getElementById('status-text');
    if (s.printer_configured) {
      dot.classList.remove('offline'); txt.textContent = s.printer_name + ' · ' + s.printer_ip;
    } else {
      dot.classList.add('offline'); txt.textContent = 'Stampante non configurata';
    }
  } catch(e) {
    document.getElementById('status-text').textContent = 'Errore connessione';
    document.getElementById('status-dot').classList.add('offline');
  }
}

function esc(s) {
  const d = document.createElement('div');
  d.textContent = String(s);
  return d.innerHTML;
}

async function loadHistory() {
  const el = document.getElementById('history-list');
  try {
    const d = await (await fetch(BASE + '/history')).json();
    if (!d.records || d.records.length === 0) {
      el.innerHTML = '<div class="empty">Nessuna stampa registrata</div>'; return;
    }
    const icons = {pdf:'📄',text:'✏️',test:'🧪',barcode:'▊',zpl:'🏷',escpos:'🖨',error:'⚠️'};
    el.innerHTML = d.records.slice(0,30).map(r => {
      const icon = icons[r.type] || '📌';
      const src = r.source === 'web' ? 'web' : 'app';
      const pages = r.pages > 1 ? ' · ' + r.pages + ' pag' : '';
      const copies = r.copies > 1 ? ' · ' + r.copies + ' cop' : '';
      const sc = r.success ? 'hist-ok' : 'hist-err';
      return '<div class="history-item">' +
        '<div class="hist-icon">' + icon + '</div>' +
        '<div class="hist-info">' +
          '<div class="hist-title">' + esc(r.details) + '</div>' +
          '<div class="hist-sub">' + r.time + ' · ' + src + pages + copies + '</div>' +
        '</div>' +
        '<div class="hist-status ' + sc + '">' + (r.success ? 'OK' : 'ERR') + '</div>' +
      '</div>';
    }).join('');
  } catch(e) {
    el.innerHTML = '<div class="empty">Errore caricamento</div>';
  }
}

async function doPrint() {
  const btn = document.getElementById('print-btn');
  const res = document.getElementById('print-result');
  const type = document.getElementById('print-type').value;
  const copies = parseInt(document.getElementById('in-copies').value) || 1;
  const mode = document.getElementById('in-mode').value;
  btn.disabled = true; btn.textContent = 'Stampa in corso...';
  res.style.display = 'none';

  try {
    const payload = { copies };
    if (mode) payload.mode = mode;

    if (type === 'text') {
      payload.text = document.getElementById('in-text').value;
    } else if (type === 'barcode') {
      payload.text = document.getElementById('in-text-bc').value;
      payload.barcode = document.getElementById('in-barcode').value;
      const sub = document.getElementById('in-subtitle').value;
      if (sub) payload.subtitle = sub;
    } else if (type === 'pdf_url') {
      payload.pdf_url = document.getElementById('in-pdf-url').value;
    } else if (type === 'pdf_local') {
      const file = document.getElementById('in-pdf-file').files[0];
      if (!file) throw new Error('Seleziona un file PDF');
      payload.pdf_base64 = await new Promise(r => { const fr = new FileReader(); fr.onload = () => r(fr.result); fr.readAsDataURL(file); });
    }

    const resp = await fetch(BASE + '/print', {
      method:'POST', headers:{'Content-Type':'application/json'}, body: JSON.stringify(payload)
    });
    const json = await resp.json();
    if (json.success) {
      res.className = 'result ok';
      res.textContent = '✓ Stampato! ' + (json.pages > 1 ? json.pages + ' pag · ' : '') + json.copies + ' cop. · ' + json.ms + 'ms';
      refreshStatus();
    } else {
      res.className = 'result err';
      res.textContent = '✕ ' + (json.error || 'Errore sconosciuto');
    }
    res.style.display = 'block';
  } catch(e) {
    res.className = 'result err';
    res.textContent = '✕ ' + e.message;
    res.style.display = 'block';
  } finally {
    btn.disabled = false; btn.textContent = '🖨\u00a0 Stampa';
  }
}

function copySnippet() {
  navigator.clipboard && navigator.clipboard.writeText(document.getElementById('js-snippet').textContent)
    .then(() => { const b = event.currentTarget; b.textContent = '✓ Copiato!'; setTimeout(() => b.textContent = 'Copia snippet', 2000); });
}

refreshStatus();
</script>
</body>
</html>"""

        // The page is sent with the same headers as the JSON replies, including no-cache, so each
        // visit reflects the current IP and printer settings.
        send(out, "200 OK", "text/html", html)
    }

    /**
     * Wraps PrintHistory.add with the current wall-clock time. pages and copies default to 1 for
     * text and error entries.
     */
    private fun logHistory(
        source: String,
        type: String,
        details: String,
        success: Boolean,
        pages: Int = 1,
        copies: Int = 1
    ) {
        PrintHistory.add(
            this,
            PrintRecord(
                timestamp = System.currentTimeMillis(),
                type = type,
                source = source,
                details = details,
                success = success,
                pages = pages,
                copies = copies
            )
        )
    }

    private fun getDeviceIp(): String {
        return runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val linkProperties = connectivityManager.getLinkProperties(connectivityManager.activeNetwork)
                linkProperties?.linkAddresses
                    ?.firstOrNull { it.address is Inet4Address }
                    ?.address
                    ?.hostAddress
            } else {
                @Suppress("DEPRECATION")
                val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                // WifiManager gives the IPv4 address as an int whose low byte is the first octet.
                // For example, 0x0A01A8C0 is split into C0, A8, 01, 0A and becomes 192.168.1.10.
                // Zero means no address, so null is returned.
                val ip = wm.connectionInfo.ipAddress
                if (ip == 0) null else InetAddress.getByAddress(
                    byteArrayOf(
                        (ip and 0xff).toByte(),
                        (ip shr 8 and 0xff).toByte(),
                        (ip shr 16 and 0xff).toByte(),
                        (ip shr 24 and 0xff).toByte()
                    )
                ).hostAddress
            }
        }.getOrNull() ?: "0.0.0.0"
    }

    /**
     * Reply to a CORS preflight: 204 with no body, any origin, and only the listed methods and
     * headers allowed. A 204 carries no Content-Length, and the blank line ends the headers.
     */
    internal fun sendCors(out: PrintWriter) {
        out.print("HTTP/1.1 204 No Content\r\n")
        out.print("Access-Control-Allow-Origin: *\r\n")
        out.print("Access-Control-Allow-Methods: POST, GET, OPTIONS\r\n")
        out.print("Access-Control-Allow-Headers: Content-Type, Authorization\r\n")
        out.print("\r\n")
        out.flush()
    }

    /**
     * Writes a complete HTTP/1.1 reply. Content-Length counts UTF-8 bytes, not characters, so "à"
     * counts as 2. The header matches what is sent only if out encodes in UTF-8. Every reply
     * carries Access-Control-Allow-Origin: * so browser pages on other origins can read it.
     */
    internal fun send(out: PrintWriter, status: String, type: String, body: String) {
        val bodyBytes = body.toByteArray(Charsets.UTF_8)
        out.print("HTTP/1.1 $status\r\n")
        out.print("Content-Type: $type; charset=utf-8\r\n")
        out.print("Access-Control-Allow-Origin: *\r\n")
        out.print("Cache-Control: no-cache\r\n")
        out.print("Content-Length: ${bodyBytes.size}\r\n")
        out.print("\r\n")
        out.print(body)
        out.flush()
    }

    /**
     * The scope is cancelled first so loops see isActive false. The sockets are then closed
     * because cancellation alone cannot end a thread blocked in accept(), while closing makes
     * accept() throw into the servers' catch blocks.
     */
    override fun onDestroy() {
        super.onDestroy()
        serviceScope.cancel()
        serverSocket?.close()
        sslServerSocket?.close()
    }

    /**
     * Minimum importance, no badge, no sound and secret lock-screen visibility match the quiet
     * builder settings. If a channel with this ID already exists, this call does not change its
     * importance or sound.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Zallaro Web API",
            NotificationManager.IMPORTANCE_MIN
        ).apply {
            description = "Server HTTP per stampa web"
            setShowBadge(false)
            setSound(null, null)
            lockscreenVisibility = Notification.VISIBILITY_SECRET
        }
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    /**
     * Everything that differs between notification states: the line of text, the tap target and
     * the action buttons, which default to none for the initial notification.
     */
    private data class WebNotificationState(
        val text: String,
        val contentIntent: PendingIntent,
        val actions: List<NotificationCompat.Action> = emptyList()
    )

}
