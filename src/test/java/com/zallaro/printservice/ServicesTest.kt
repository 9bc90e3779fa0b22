package com.zallaro.printservice

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ParceledListSlice
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Icon
import android.os.ParcelFileDescriptor
import android.print.PrintJobId
import android.print.PrintJobInfo
import android.print.PrinterId
import android.print.PrinterInfo
import android.printservice.IPrintService
import android.printservice.IPrintServiceClient
import android.util.Base64
import androidx.preference.PreferenceManager
import com.google.firebase.FirebaseApp
import com.google.firebase.firestore.FirebaseFirestore
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import java.io.ByteArrayOutputStream
import java.io.FileOutputStream
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL
import java.security.cert.X509Certificate
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

class ServicesTest : BackendRig() {
    override val printerAddress = "127.0.0.40"
    /**
     * Every service controller a test builds is collected here, and destroyServices destroys them
     * after each test.
     */
    private val services = mutableListOf<ServiceController<out Service>>()
    /**
     * Saved when the test object is built, so a handler replaced by a test can be put back
     * afterwards.
     */
    private val defaultUncaughtHandler = Thread.getDefaultUncaughtExceptionHandler()

    /**
     * Holds what request() reads from a response: the status, the body, the server's first
     * certificate on HTTPS and the Access-Control-Allow-Methods header.
     */
    private class Answer(val code: Int, val body: String, val certificate: ByteArray? = null, val allow: String? = null)

    /**
     * The service is created and given one start command, as a startService call would do, and its
     * controller is recorded for teardown.
     */
    private fun <T : Service> start(cls: Class<T>): T =
        Robolectric.buildService(cls, Intent(app, cls)).create().startCommand(0, 1).also { services += it }.get()

    @After
    fun destroyServices() {
        // A web service stopped while it still makes its certificate would keep 8443 bound after it.
        if (services.any { it.get() is PrintWebService }) {
            // Waits until the HTTPS port accepts a connection before any service is destroyed.
            idleUntil { runCatching { Socket("127.0.0.1", PrintWebService.HTTPS_PORT).close() }.isSuccess }
        }
        services.forEach { it.destroy() }
        // Puts back the handler saved at construction, which
        // printServiceReportsTheSavedPrinterAndPrintsAQueuedJob replaces.
        Thread.setDefaultUncaughtExceptionHandler(defaultUncaughtHandler)
    }

    /** One request to the web API on localhost, retried while its server is still starting. */
    private fun call(method: String, path: String, body: String? = null, https: Boolean = false): Answer =
        offMain { request(method, path, body, https) }

    private fun request(method: String, path: String, body: String?, https: Boolean): Answer {
        // A refused connection means the server is not listening yet. It is retried every 100 ms,
        // and after 10 s the last ConnectException is thrown.
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            val conn = URL(if (https) "https://127.0.0.1:8443$path" else "http://127.0.0.1:8080$path").openConnection() as HttpURLConnection
            if (conn is HttpsURLConnection) {
                // Accepts whatever certificate the service presents, and any host name, so that
                // the test can compare that certificate with the one kept in preferences.
                conn.sslSocketFactory = SSLContext.getInstance("TLS").apply { init(null, arrayOf(TrustAll), null) }.socketFactory
                conn.setHostnameVerifier { _, _ -> true }
            }
            conn.requestMethod = method
            try {
                if (body != null) {
                    conn.doOutput = true
                    conn.outputStream.use { it.write(body.toByteArray()) }
                }
                val code = conn.responseCode
                // The DER encoding of the first certificate in the server's chain, or null over
                // plain HTTP.
                val certificate = (conn as? HttpsURLConnection)?.serverCertificates?.first()?.encoded
                // Error statuses keep their body in the error stream, so 404 and 503 answers can
                // be read too. A missing stream gives an empty body.
                val text = (if (code < 400) conn.inputStream else conn.errorStream)?.use { it.reader().readText() }.orEmpty()
                return Answer(code, text, certificate, conn.getHeaderField("Access-Control-Allow-Methods"))
            } catch (e: ConnectException) {
                if (System.currentTimeMillis() > deadline) throw e
                Thread.sleep(100)
            }
        }
    }

    /**
     * Accepts every chain and names no issuers. It is used only for the localhost HTTPS calls
     * above.
     */
    private object TrustAll : X509TrustManager {
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }

    /** How many bitmaps the printer stand-in has received. */
    private fun bitmaps() = Regex("BITMAP").findAll(printer.receivedText()).count()

    /** A PDF with a filled box on each page, as PDFBox-Android writes it. */
    private fun pdf(pages: Int = 1): ByteArray = PDDocument().use { doc ->
        repeat(pages) {
            // The page is 144 by 216 points with one filled rectangle, so each page renders to a
            // non-blank bitmap.
            val page = PDPage(PDRectangle(144f, 216f)).also(doc::addPage)
            PDPageContentStream(doc, page).use { it.addRect(20f, 20f, 100f, 60f); it.fill() }
        }
        ByteArrayOutputStream().also(doc::save).toByteArray()
    }

    @Test
    fun webApiPrintsALabelAndAnswersItsRoutes() {
        savePrinter()
        start(PrintWebService::class.java)
        // One JSON body carries the label text, the barcode and the subtitle.
        val print = call("POST", "/print", """{"text":"Ordine W1","barcode":"ZW1","subtitle":"Rose rosse"}""")
        assertEquals(200, print.code)
        // The text arrives in quotes, as in a TSPL TEXT command.
        assertTrue(printer.awaitText("\"Ordine W1\""))
        assertTrue(printer.receivedText().contains("\"ZW1\"") && printer.receivedText().contains("\"Rose rosse\""))
        val pdfB64 = Base64.encodeToString(pdf(), Base64.NO_WRAP)
        // The Base64 PDF is accepted with a data URI prefix in front of it, and it prints as a
        // bitmap.
        assertEquals(200, call("POST", "/print", """{"pdf_base64":"data:application/pdf;base64,$pdfB64"}""").code)
        assertTrue(printer.awaitText("BITMAP"))

        val status = JSONObject(call("GET", "/status").body)
        assertEquals(printerAddress, status.getString("printer_ip"))
        // At least 2, because both prints above succeeded.
        assertTrue(status.getInt("success_count") >= 2)
        assertTrue(call("GET", "/history").body.contains("Ordine W1"))
        assertTrue(call("GET", "/api").body.contains("/print"))
        assertTrue(call("GET", "/").body.contains("<html"))
        val missing = call("GET", "/nope")
        assertEquals(404, missing.code)
        // The 404 body is JSON that echoes the path it did not know.
        assertEquals("/nope", JSONObject(missing.body).getString("path"))
        val options = call("OPTIONS", "/print")
        assertEquals(204, options.code)
        // The preflight answers 204 with no body and lists the allowed methods.
        assertEquals("POST, GET, OPTIONS", options.allow)
        // A request line without a space gets its connection closed.
        offMain {
            Socket("127.0.0.1", PrintWebService.WEB_PORT).use {
                it.soTimeout = 5000
                it.getOutputStream().write("HELLO\r\n".toByteArray())
                // A read of -1 means the server closed the socket without sending anything back.
                assertEquals(-1, it.getInputStream().read())
            }
        }
    }

    @Test
    fun webPrintRefusesWithoutPrinterOrContent() {
        start(PrintWebService::class.java)
        // No printer is saved yet, so the service refuses with 503 before it reads the content.
        assertEquals(503, call("POST", "/print", """{"text":"Senza stampante"}""").code)
        savePrinter()
        assertEquals(400, call("POST", "/print", """{"text":""}""").code)
        // A body that is not JSON gives 500 rather than 400.
        assertEquals(500, call("POST", "/print", "not json").code)
        assertTrue(printer.jobs.none { String(it, Charsets.ISO_8859_1).contains("PRINT") })
    }

    @Test
    fun httpsApiServesTheCertificateItKeeps() {
        start(PrintWebService::class.java)
        val first = call("GET", "/status", https = true)
        assertEquals(200, first.code)
        // The service keeps the certificate it serves in preferences, as Base64 with no line
        // breaks.
        val kept = PreferenceManager.getDefaultSharedPreferences(app).getString("https_certificate", null)
        assertEquals(kept, Base64.encodeToString(first.certificate, Base64.NO_WRAP))
        // The first controller is taken out of services here, so teardown does not destroy it
        // twice.
        services.removeAt(0).destroy()
        start(PrintWebService::class.java)
        // The second service serves the same certificate, so the kept one is reused, not made
        // again.
        assertTrue(first.certificate!!.contentEquals(call("GET", "/status", https = true).certificate))
    }

    @Test
    fun healthCheckRecordsThePrinterSendsHeartbeatAndOffersVerify() {
        savePrinter()
        backend.registerDevice(deviceCode, "partner-w3")
        offMain { DeviceSessionManager.ensureAuthenticated(app) }
        // The check count before the service starts, to show below that the health check added at
        // least one.
        val checks = PrinterMonitor.getReport()["total_checks"] as Int
        val running = shadowOf(start(PrintWebService::class.java)).lastForegroundNotification
        assertEquals("Servizio di stampa attivo", running.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Tapping the running notification opens the setup activity, with a reason that names the
        // web service.
        val settings = shadowOf(running.contentIntent).savedIntent
        assertEquals(PrinterSetupActivity::class.java.name, settings.component!!.className)
        assertEquals("web_service", settings.getStringExtra(AppNotificationIntents.EXTRA_REASON))
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Reads the text of the notification with id 1002, which the health check updates.
        fun text() = manager.getNotification(1002)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()
        assertTrue(idleUntil { text() == "Stampante connessa" })

        assertEquals(0, PrinterMonitor.getReport()["consecutive_failures"])
        assertTrue(PrinterMonitor.getReport()["total_checks"] as Int > checks)
        // Exactly one heartbeat with this reason, and it reports the printer as reachable.
        val beat = backend.heartbeats.single { it.getString("reason") == "web_health_check" }
        assertTrue(beat.getBoolean("printerReachable"))
        // The status notification carries one action, which opens MainActivity with the
        // verify_connection action.
        val action = manager.getNotification(1002).actions.single()
        assertEquals("Verifica", action.title)
        val intent = shadowOf(action.actionIntent).savedIntent
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertEquals("verify_connection", intent.action)
    }

    private fun pngBase64(): String {
        // A 64 by 32 all-black image, so it prints as a non-empty bitmap.
        val bitmap = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) }
        val png = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // Base64.DEFAULT breaks lines every 76 characters, so the queue service must decode Base64
        // that contains line breaks.
        return Base64.encodeToString(png, Base64.DEFAULT)
    }

    /**
     * The job goes to the named Firestore database "soundydb" and is addressed to this device with
     * status pending. Keys in data are added last, so they would override these two.
     */
    private fun queueJob(id: String, data: Map<String, Any>) =
        FirebaseFirestore.getInstance(FirebaseApp.getInstance(), "soundydb").collection("print_jobs_v1").document(id)
            .also { it.set(mapOf("deviceCodes" to listOf(deviceCode), "status" to "pending") + data) }

    @Test
    fun remoteQueuePrintsAFirestoreJobAndMarksItPrinted() {
        savePrinter()
        backend.registerDevice(deviceCode, "partner-q1")
        start(PrintQueueService::class.java)
        val job = queueJob("q1-$deviceCode", mapOf("orderNumber" to "41", "pages_png" to listOf(pngBase64())))
        // The service marks a finished job by setting its status to "printed".
        assertTrue(idleUntil { job.get().result.data?.get("status") == "printed" })
        assertTrue(printer.receivedText().contains("BITMAP"))

        // A start command while a job prints does not print that job a second time.
        val long = queueJob("q1-long-$deviceCode", mapOf("pages_png" to List(120) { pngBase64() }))
        // More than the one bitmap from the first job, so the long job has started.
        assertTrue(idleUntil { bitmaps() > 1 })
        services.last().startCommand(0, 2)
        assertTrue(idleUntil { long.get().result.data?.get("status") == "printed" })
        // Gives a repeated print up to 3 s to show before the count is checked.
        idleUntil(3000) { bitmaps() > 121 }
        // 1 page from the first job plus 120 from this one, so no page was printed twice.
        assertEquals(121, bitmaps())
    }

    @Test
    fun remoteQueueMarksUnprintableJobsAsErrors() {
        savePrinter()
        backend.registerDevice(deviceCode, "partner-q1e")
        start(PrintQueueService::class.java)
        // A job with no page data is rejected with "Dati di stampa mancanti".
        val empty = queueJob("q1-empty-$deviceCode", emptyMap())
        // Eight zero bytes are valid Base64 but not an image, which gives "Bitmap vuota pagina 1".
        val broken = queueJob("q1-broken-$deviceCode", mapOf("pages_png" to listOf(Base64.encodeToString(ByteArray(8), Base64.DEFAULT))))
        assertTrue(idleUntil { listOf(empty, broken).all { it.get().result.data?.get("status") == "error" } })
        assertEquals("Dati di stampa mancanti", empty.get().result.data!!["errorMessage"])
        assertEquals("Bitmap vuota pagina 1", broken.get().result.data!!["errorMessage"])
        // Neither rejected job sent a bitmap to the printer.
        assertTrue(printer.jobs.none { String(it, Charsets.ISO_8859_1).contains("BITMAP") })
    }

    /** The print spooler's side of the print service binder. */
    private class Spooler(var document: ByteArray) : IPrintServiceClient.Stub() {
        /**
         * Both lists are written from binder and worker threads while the test reads them, hence
         * the copy-on-write lists.
         */
        val printers = CopyOnWriteArrayList<PrinterInfo>()
        val states = CopyOnWriteArrayList<Int>()
        override fun getPrintJobInfos(): List<PrintJobInfo> = emptyList()
        override fun getPrintJobInfo(printJobId: PrintJobId?): PrintJobInfo? = null
        /**
         * Each state the service reports is recorded in order, so the test can check the sequence.
         */
        override fun setPrintJobState(printJobId: PrintJobId?, state: Int, error: String?) = states.add(state)
        override fun setPrintJobTag(printJobId: PrintJobId?, tag: String?) = true
        /**
         * Writes the whole current document into the descriptor the service reads the job from.
         */
        override fun writePrintJobData(fd: ParcelFileDescriptor, printJobId: PrintJobId?) =
            FileOutputStream(fd.fileDescriptor).write(document)
        override fun setProgress(printJobId: PrintJobId?, progress: Float) {}
        override fun setStatus(printJobId: PrintJobId?, status: CharSequence?) {}
        override fun setStatusRes(printJobId: PrintJobId?, res: Int, appPackageName: CharSequence?) {}
        @Suppress("UNCHECKED_CAST")
        override fun onPrintersAdded(printers: ParceledListSlice<*>) { this.printers += printers.list as List<PrinterInfo> }
        override fun onPrintersRemoved(printers: ParceledListSlice<*>?) {}
        override fun onCustomPrinterIconLoaded(printerId: PrinterId?, icon: Icon?) {}
    }

    @Test
    fun printServiceReportsTheSavedPrinterAndPrintsAQueuedJob() {
        // What the service's worker threads throw; on a device it ends the app's process.
        val uncaught = CopyOnWriteArrayList<Throwable>()
        // Collects exceptions from the service's worker threads instead of letting them end the
        // test run.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught += e }
        savePrinter()
        val spooler = Spooler(pdf())
        // Only created, not started: the print service is reached through the binder from onBind,
        // as the system would reach it.
        val controller = Robolectric.buildService(ZallaroPrintService::class.java).create().also { services += it }
        val binder = IPrintService.Stub.asInterface(controller.get().onBind(Intent()))
        binder.setClient(spooler)
        binder.createPrinterDiscoverySession()
        binder.startPrinterDiscovery(ArrayList())
        assertTrue(idleUntil { spooler.printers.isNotEmpty() })
        assertEquals(printer.state.name, spooler.printers.single().name)
        // The discovered printer takes the saved printer's name, and its local id is the saved IP
        // address.
        assertEquals(printerAddress, spooler.printers.single().id.localId)

        // Builds a fresh queued job with a new PrintJobId each time it is called.
        fun job() = PrintJobInfo().apply { id = PrintJobId(); label = "A1"; state = PrintJobInfo.STATE_QUEUED }
        binder.onPrintJobQueued(job())
        assertTrue(idleUntil { PrintJobInfo.STATE_COMPLETED in spooler.states })
        // The job reported exactly STARTED then COMPLETED, with no other state in between.
        assertEquals(listOf(PrintJobInfo.STATE_STARTED, PrintJobInfo.STATE_COMPLETED), spooler.states)
        assertTrue(printer.receivedText().contains("BITMAP"))
        // The cancel request here is for a new job that was never queued, and it is still reported
        // to the spooler as CANCELED.
        binder.requestCancelPrintJob(job())
        assertTrue(idleUntil { PrintJobInfo.STATE_CANCELED in spooler.states })

        // A job cancelled while it prints sends no further page.
        spooler.document = pdf(pages = 20)
        val long = job()
        binder.onPrintJobQueued(long)
        // More than the one bitmap from the first job, so the 20-page job is printing.
        assertTrue(idleUntil { bitmaps() > 1 })
        binder.requestCancelPrintJob(long)
        // Reaching 21 bitmaps (1 plus all 20 pages) within 3 s would mean the cancel did not stop
        // the job.
        assertFalse(idleUntil(3000) { bitmaps() == 21 })
        // No worker thread threw an exception during the whole test.
        assertEquals(emptyList<Throwable>(), uncaught)
    }
}
