/*
 * Runs the home screen. onCreate inflates the views, initialises the print history, starts the web
 * and queue foreground services, fills the cards and wires every button. Slow work runs in
 * coroutines on the activity's lifecycle scope, mostly on Dispatchers.IO, and results come back
 * through withContext(Dispatchers.Main). The test-print, PDF and gift-ticket paths follow one
 * sequence: get a connection from PrinterRecoveryCoordinator, send TSPL bytes from
 * EscPosFormatter, disconnect, add a history record, then report. The gift-ticket preview is
 * debounced, and the last bitmap is cached under a key built from the inputs.
 */
package com.zallaro.printservice

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.rendering.ImageType
import com.tom_roush.pdfbox.rendering.PDFRenderer
import com.zallaro.printservice.databinding.ActivityMainBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Home screen: device card, saved printer and its status, PDF print, personal gift ticket and
 * print history. Starts the web and queue services.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate. Any access before that throws.
     */
    internal lateinit var binding: ActivityMainBinding
    /**
     * lifecycleScope cancels its coroutines when the activity is destroyed, so a print launched
     * here stops with the screen.
     */
    internal val scope: CoroutineScope get() = lifecycleScope

    /**
     * Holds the last preview bitmap. personalTicketPreviewKey holds the inputs it was rendered
     * from, and an empty key means no valid preview exists.
     */
    internal var personalTicketPreviewBitmap: Bitmap? = null
    internal var personalTicketPreviewKey = ""
    /**
     * Kept so each edit can cancel the pending delayed render before starting a new one.
     */
    private var personalTicketPreviewJob: Job? = null
    /**
     * Starts with the defaults and is replaced once the remote settings load in onCreate.
     */
    private var labelSettings = DeviceLabelSettingsClient.Settings()

    /**
     * OpenDocument returns null when the picker is cancelled, and only a chosen file starts a
     * print.
     */
    private val pickPdf = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let(::printPdf)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Must run before updateHistory below reads the records.
        PrintHistory.init(this)
        // Both services are started as foreground services, so the platform expects each to call
        // startForeground soon after starting.
        ContextCompat.startForegroundService(this, Intent(this, PrintWebService::class.java))
        ContextCompat.startForegroundService(this, Intent(this, PrintQueueService::class.java))

        // Shows the stored session at once. The coroutine further down refreshes it after the
        // label settings load.
        showDeviceSession(DeviceSessionManager.getSnapshot(this))
        binding.etPrinterNameHome.setText(XprinterPrinterStore.loadConfigured(this)?.name.orEmpty())
        updateStatus()
        updateHistory()

        binding.btnVerify.setOnClickListener { verifyConnection() }
        // The test print has no button of its own: it hangs on the verify button.
        binding.btnVerify.setOnLongClickListener { testPrint(); true }
        // Refuses to open the file picker until a printer is saved.
        binding.btnPrintPdf.setOnClickListener {
            if (XprinterPrinterStore.loadConfigured(this) == null) showPrinterNotConfigured(this)
            else pickPdf.launch(arrayOf("application/pdf"))
        }
        binding.btnSavePrinterNameHome.setOnClickListener { savePrinterName() }
        binding.btnZallaroSetupHome.setOnClickListener { startZallaroSetup() }
        binding.btnScanWifi.setOnClickListener { scanNetwork() }
        binding.btnPrinterSetup.setOnClickListener { startActivity(Intent(this, PrinterSetupActivity::class.java)) }
        binding.btnCopyDeviceId.setOnClickListener {
            getSystemService(ClipboardManager::class.java)
                .setPrimaryClip(ClipData.newPlainText("deviceCode", binding.tvDeviceId.text))
            Toast.makeText(this, "Codice copiato", Toast.LENGTH_SHORT).show()
        }
        // The session check suspends on the main dispatcher, and the card shows whatever snapshot
        // it returns.
        binding.btnPartnerHub.setOnClickListener {
            scope.launch { showDeviceSession(DeviceSessionManager.ensureAuthenticated(this@MainActivity)) }
        }
        binding.btnInfo.setOnClickListener { showInfo() }
        binding.btnNavDevice.setOnClickListener { scrollToCard(binding.deviceCard) }
        binding.btnNavPrinter.setOnClickListener { scrollToCard(binding.printerCard) }
        binding.btnNavPdf.setOnClickListener { scrollToCard(binding.actionsCard) }
        binding.btnNavTicket.setOnClickListener { scrollToCard(binding.personalTicketCard) }
        binding.btnNavHistory.setOnClickListener { scrollToCard(binding.historyCard) }

        // The seek bar progress values are used directly as font sizes, so these maxima cap the
        // message size at 72 and the signature size at 40.
        binding.seekPersonalTicketMessageSize.max = 72
        binding.seekPersonalTicketSignatureSize.max = 40
        // Runs before the text and seek listeners are attached, so filling the fields starts no
        // preview. The explicit onPersonalTicketChanged call below renders the first one.
        applyLabelSettings(labelSettings)
        listOf(binding.etPersonalTicketMessage, binding.etPersonalTicketSignatureBrand, binding.etPersonalTicketSignatureExtra)
            .forEach { it.doAfterTextChanged { onPersonalTicketChanged() } }
        val sizeListener = object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) = onPersonalTicketChanged()
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        }
        binding.seekPersonalTicketMessageSize.setOnSeekBarChangeListener(sizeListener)
        binding.seekPersonalTicketSignatureSize.setOnSeekBarChangeListener(sizeListener)
        onPersonalTicketChanged()
        binding.btnPersonalTicketPreviewFullscreen.setOnClickListener { openPersonalTicketPreview() }
        binding.btnPersonalTicketPrint.setOnClickListener { printPersonalTicket() }
        binding.btnPersonalTicketClear.setOnClickListener { binding.etPersonalTicketMessage.setText("") }
        binding.btnPersonalTicketResetSizes.setOnClickListener { resetPersonalTicketSizes() }
        scope.launch {
            // By now the listeners are attached, so applying the loaded settings changes the
            // fields and schedules a new preview.
            applyLabelSettings(DeviceLabelSettingsClient.load(this@MainActivity))
            showDeviceSession(DeviceSessionManager.getSnapshot(this@MainActivity))
        }

        // The launching intent is handled here. onNewIntent covers an intent that reaches the
        // already running activity.
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        // Notifications ask for a connection check through this action.
        if (intent?.action == "verify_connection") verifyConnection()
    }

    internal fun updatePrinterSummary() {
        val profile = XprinterPrinterStore.loadConfigured(this)
        binding.statusPrinter.text = profile?.displayName() ?: "Nessuna stampante"
        binding.tvPrinterDetails.text = profile?.let {
            "IP ${it.ipAddress}:${it.tcpPort}" + if (it.macAddress.isNotBlank()) "\nMAC ${it.macAddress}" else ""
        } ?: "Configura la stampante con Cerca in rete"
    }

    internal fun updateStatus() {
        updatePrinterSummary()
        checkPrinterStatus()
    }

    internal fun checkPrinterStatus() {
        // The probe runs on IO. refreshPrinterInfo switches to Main to show the result.
        scope.launch(Dispatchers.IO) { refreshPrinterInfo(this@MainActivity) }
    }

    internal fun updateHistory() {
        val records = PrintHistory.getAll()
        binding.tvNoHistory.visibility = if (records.isEmpty()) View.VISIBLE else View.GONE
        // The list is rebuilt on each call, and clearing it first prevents duplicate rows.
        binding.llHistoryContainer.removeAllViews()
        records.forEach { record ->
            binding.llHistoryContainer.addView(TextView(this).apply {
                text = "${if (record.success) "✓" else "✗"} ${PrintHistory.formatTimestamp(record.timestamp)}  " +
                    "${record.type} · ${record.source}\n${record.details}"
            })
        }
    }

    private fun addHistory(type: String, details: String, success: Boolean, pages: Int = 1) {
        // Every record from this screen has the source "app" and a page count of 1 unless the
        // caller passes one.
        PrintHistory.add(this, PrintRecord(System.currentTimeMillis(), type, "app", details, success, pages))
    }

    private fun showDeviceSession(snapshot: DeviceSessionManager.Snapshot) {
        binding.tvDeviceId.text = snapshot.deviceCode
        binding.tvDeviceStatus.text = snapshot.message
        // ARGB colours: green when the device is linked, red otherwise.
        binding.deviceLinkIcon.setBackgroundColor(if (snapshot.isLinked) 0xFF30D158.toInt() else 0xFFFF453A.toInt())
    }

    private fun verifyConnection() {
        scope.launch(Dispatchers.IO) {
            val result = PrinterRecoveryCoordinator.probe(this@MainActivity)
            // When no printer profile is saved, the target shown is an empty string.
            val target = result.profile?.let { "${it.ipAddress}:${it.tcpPort}" }.orEmpty()
            withContext(Dispatchers.Main) { showVerifyConnectionResult(result, result.reachable, target) }
        }
    }

    private fun testPrint() {
        scope.launch(Dispatchers.IO) {
            // connect may return a profile without a connection, and the profile is still used to
            // name the target in the failure message.
            val recovery = PrinterRecoveryCoordinator.connect(this@MainActivity)
            val target = recovery.profile?.let { "${it.ipAddress}:${it.tcpPort}" }.orEmpty()
            val connection = recovery.connection
            if (connection == null) {
                addHistory("test", "Stampante non trovata: $target", false)
                withContext(Dispatchers.Main) { showTestPrintNotFound(recovery, target) }
                return@launch
            }
            // The test label has a fixed title, no barcode, the printer's address as subtitle, and
            // one copy.
            val sent = connection.send(EscPosFormatter(this@MainActivity).formatLabel4x6TSPL("Test Zallaro", null, target, 1))
            // The connection is closed whether or not the send succeeded.
            connection.disconnect()
            addHistory("test", target, sent)
            withContext(Dispatchers.Main) { showTestPrintResult(recovery, sent) }
        }
    }

    private fun printPdf(uri: Uri) {
        scope.launch(Dispatchers.IO) {
            try {
                // A throwing openInputStream and a null stream both count as a file that cannot be
                // opened.
                val input = runCatching { contentResolver.openInputStream(uri) }.getOrNull()
                if (input == null) {
                    withContext(Dispatchers.Main) { showPdfOpenFailed(this@MainActivity) }
                    return@launch
                }
                // PDFBox on Android needs its resource loader initialised before a document is
                // loaded.
                PDFBoxResourceLoader.init(applicationContext)
                PDDocument.load(input).use { document ->
                    val pageCount = document.numberOfPages
                    // The printer is contacted only after the document loads, so the failure
                    // record can carry the page count.
                    val recovery = PrinterRecoveryCoordinator.connect(this@MainActivity)
                    val connection = recovery.connection
                    if (connection == null) {
                        val ip = recovery.profile?.ipAddress.orEmpty()
                        addHistory("pdf", "Stampante non trovata: $ip", false, pageCount)
                        withContext(Dispatchers.Main) { printPdfFailureToast(recovery, ip) }
                        return@launch
                    }
                    withContext(Dispatchers.Main) { printPdfSendingToast(pageCount) }
                    val renderer = PDFRenderer(document)
                    val formatter = EscPosFormatter(this@MainActivity)
                    // Pages go one by one; the first one the printer refuses stops the job.
                    val failed = (0 until pageCount).firstOrNull { page ->
                        !connection.send(formatter.formatBitmapTSPL(renderer.renderImageWithDPI(page, 203f, ImageType.RGB), copies = 1))
                    }?.plus(1)
                    connection.disconnect()
                    // The record keeps the full page count even when the job stopped early.
                    addHistory("pdf", if (failed == null) "$pageCount pagine" else "Errore invio pagina $failed", failed == null, pageCount)
                    withContext(Dispatchers.Main) { printPdfOutcomeToast(recovery, failed, pageCount) }
                }
            } catch (e: Exception) {
                Timber.e(e, "Stampa PDF fallita")
                addHistory("pdf", "Errore: ${e.message}", false)
                withContext(Dispatchers.Main) { printPdfErrorToast(e) }
            }
        }
    }

    private fun savePrinterName() {
        // The elvis return ends the method after the not-configured message when no printer is
        // saved.
        val stored = XprinterPrinterStore.loadConfigured(this) ?: return showPrinterNotConfigured(this)
        val profile = stored.copy(name = binding.etPrinterNameHome.text.toString().trim())
        XprinterPrinterStore.save(this, profile)
        updatePrinterSummary()
        // The button is not re-enabled in this method. It stays disabled while the update runs in
        // the background.
        binding.btnSavePrinterNameHome.isEnabled = false
        scope.launch(Dispatchers.IO) {
            // The new name is saved locally first, then sent to the printer on IO.
            runPrinterNameUpdate(this@MainActivity, profile, profile.name, showToast = true)
            printerNameSync()
        }
    }

    private fun startZallaroSetup() {
        val stored = XprinterPrinterStore.loadConfigured(this) ?: return showPrinterNotConfigured(this)
        // A blank field keeps the stored name instead of sending an empty one.
        val setupProfile = stored.copy(name = binding.etPrinterNameHome.text.toString().trim().ifBlank { stored.name })
        binding.btnZallaroSetupHome.isEnabled = false
        binding.btnZallaroSetupHome.text = "Setup in corso..."
        scope.launch(Dispatchers.IO) { zallaroSetupFromHome(setupProfile) }
    }

    internal suspend fun applyZallaroSetupPrinterName(setupProfile: XprinterPrinterProfile): XprinterUdpClient.NetworkConfigResult? {
        // Looks up the MAC only when the profile has none.
        val mac = setupProfile.macAddress.ifBlank {
            PrinterMacResolver.resolveForIp(this, setupProfile.ipAddress, setupProfile.tcpPort).orEmpty()
        }
        // Without a MAC nothing is sent, and the caller receives null.
        if (mac.isBlank()) return null
        return XprinterUdpClient(this).applyPrinterName(setupProfile.copy(macAddress = mac), setupProfile.name)
    }

    private fun scanNetwork() {
        // The collector fills this list. The completion callback reads it once discovery ends.
        val found = mutableListOf<NetworkPrinter>()
        binding.btnScanWifi.isEnabled = false
        Toast.makeText(this, "Ricerca stampanti in rete...", Toast.LENGTH_SHORT).show()
        NetworkPrinterDiscovery(this).discoverPrinters(onPrinterFound = WifiScanPrinterCollector(found)) {
            binding.btnScanWifi.isEnabled = true
            if (found.isEmpty()) {
                Toast.makeText(this, "Nessuna stampante trovata", Toast.LENGTH_SHORT).show()
                return@discoverPrinters
            }
            AlertDialog.Builder(this, R.style.AppDialogTheme)
                .setTitle("Seleziona stampante")
                .setItems(found.map(PrinterPresentation::networkPrinterSelectionLabel).toTypedArray()) { _, which ->
                    val printer = found[which]
                    // The whole network profile is saved before the name field is filled and the
                    // follow-up action runs.
                    XprinterPrinterStore.save(
                        this,
                        XprinterPrinterProfile(
                            printer.ipAddress, printer.port, printer.macAddress, printer.subnetMask,
                            printer.gateway, printer.dhcp, printer.name, printer.source
                        )
                    )
                    binding.etPrinterNameHome.setText(printer.name)
                    ManualPrinterSelectedAction(this, printer).invoke()
                }
                .show()
        }
    }

    private fun applyLabelSettings(settings: DeviceLabelSettingsClient.Settings) {
        labelSettings = settings
        binding.etPersonalTicketSignatureBrand.setText(PersonalGiftTicketRenderer.buildPartnerBrandText(settings.partnerName))
        binding.etPersonalTicketSignatureExtra.setText(settings.brandSecondaryText)
        // Setting the progress values fires the seek listeners, which schedule a new preview.
        resetPersonalTicketSizes()
    }

    private fun resetPersonalTicketSizes() {
        // SeekBar clamps progress to 0..max, so a loaded base font of 80 shows as 72.
        binding.seekPersonalTicketMessageSize.progress = labelSettings.giftMessageBaseFont
        binding.seekPersonalTicketSignatureSize.progress = labelSettings.brandPrimaryFontSize
    }

    /**
     * Reads every widget on the main thread, so the render that follows can run elsewhere with a
     * fixed snapshot.
     */
    private fun personalTicketOptions() = PersonalGiftTicketRenderer.RenderOptions(
        giftMessageBaseFont = binding.seekPersonalTicketMessageSize.progress,
        brandPrimaryText = binding.etPersonalTicketSignatureBrand.text.toString(),
        brandPrimaryFontSize = binding.seekPersonalTicketSignatureSize.progress,
        brandSecondaryText = binding.etPersonalTicketSignatureExtra.text.toString(),
        brandSecondaryFontSize = labelSettings.brandSecondaryFontSize,
        typeface = labelSettings.giftMessageTypeface
    )

    /**
     * The five inputs are joined with "|". An equal key means the cached preview still matches.
     */
    internal fun buildPersonalTicketPreviewKey(): String = listOf(
        binding.etPersonalTicketMessage.text.toString(),
        binding.etPersonalTicketSignatureBrand.text.toString(),
        binding.etPersonalTicketSignatureExtra.text.toString(),
        binding.seekPersonalTicketMessageSize.progress,
        binding.seekPersonalTicketSignatureSize.progress
    ).joinToString("|")

    private fun onPersonalTicketChanged() {
        binding.tvPersonalTicketCounter.text =
            "${binding.etPersonalTicketMessage.text.length}/${PersonalGiftTicketRenderer.MESSAGE_MAX_LENGTH}"
        binding.tvPersonalTicketMessageSize.text = "Dimensione messaggio: ${binding.seekPersonalTicketMessageSize.progress}"
        binding.tvPersonalTicketSignatureSize.text = "Dimensione firma: ${binding.seekPersonalTicketSignatureSize.progress}"
        // Each change restarts the wait, so only the last edit of a burst renders.
        personalTicketPreviewJob?.cancel()
        // Waits 400 ms. Typing keeps cancelling the job, so rendering happens after the last
        // keystroke.
        personalTicketPreviewJob = scope.launch { schedulePersonalTicketPreview(400L) }
    }

    internal suspend fun renderPersonalTicketPreview() {
        val message = binding.etPersonalTicketMessage.text.toString()
        val key = buildPersonalTicketPreviewKey()
        // A blank message clears both the bitmap and the key, so the next non-blank message always
        // renders.
        if (message.isBlank()) {
            personalTicketPreviewBitmap = null
            personalTicketPreviewKey = ""
            binding.ivPersonalTicketPreview.setImageDrawable(null)
            binding.tvPersonalTicketPreviewHint.visibility = View.VISIBLE
            return
        }
        if (key == personalTicketPreviewKey) return
        val options = personalTicketOptions()
        // The drawing happens on Dispatchers.Default. A failed render keeps the previous preview
        // and key.
        val bitmap = runCatching {
            withContext(Dispatchers.Default) { renderPersonalTicketBitmap(message, options) }
        }.getOrNull() ?: return
        personalTicketPreviewBitmap = bitmap
        personalTicketPreviewKey = key
        binding.ivPersonalTicketPreview.setImageBitmap(bitmap)
        binding.tvPersonalTicketPreviewHint.visibility = View.GONE
    }

    private fun openPersonalTicketPreview() {
        val key = buildPersonalTicketPreviewKey()
        val cached = personalTicketPreviewBitmap
        // Reuses the cached bitmap only when it was rendered from the current inputs. Otherwise it
        // renders before showing.
        if (cached != null && key == personalTicketPreviewKey) return showPersonalTicketPreviewDialog(cached)
        val message = binding.etPersonalTicketMessage.text.toString()
        val options = personalTicketOptions()
        scope.launch { showPersonalTicketPreview(this@MainActivity, key, message, options) }
    }

    internal fun showPersonalTicketPreviewDialog(bitmap: Bitmap) {
        // A full-screen dialog whose image dismisses it on tap.
        Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen).apply {
            setContentView(ImageView(this@MainActivity).apply {
                setImageBitmap(bitmap)
                setOnClickListener { dismiss() }
            })
            show()
        }
    }

    internal fun setPersonalTicketBusy(busy: Boolean) {
        binding.btnPersonalTicketPrint.isEnabled = !busy
        binding.btnPersonalTicketClear.isEnabled = !busy
    }

    private fun printPersonalTicket() {
        val message = binding.etPersonalTicketMessage.text.toString()
        val options = personalTicketOptions()
        // Disables the print and clear buttons until this print finishes.
        setPersonalTicketBusy(true)
        scope.launch(Dispatchers.IO) {
            try {
                // Rendering happens before connecting, so a render error reaches the catch without
                // opening a connection.
                val bitmap = PersonalGiftTicketRenderer.render(message, options)
                val recovery = PrinterRecoveryCoordinator.connect(this@MainActivity)
                val connection = recovery.connection
                if (connection == null) {
                    val ip = recovery.profile?.ipAddress.orEmpty()
                    addHistory("ticket", "Stampante non trovata: $ip", false)
                    withContext(Dispatchers.Main) { personalTicketNotFoundToast(recovery, ip) }
                    return@launch
                }
                val ok = connection.send(EscPosFormatter(this@MainActivity).formatBitmapTSPL(bitmap, copies = 1))
                connection.disconnect()
                // The history details keep the first 40 characters of the trimmed message.
                addHistory("ticket", message.trim().take(40), ok)
                withContext(Dispatchers.Main) { personalTicketResultToast(recovery, ok) }
            } catch (e: Exception) {
                Timber.e(e, "Stampa biglietto fallita")
                addHistory("ticket", "Errore: ${e.message}", false)
                withContext(Dispatchers.Main) { personalTicketErrorToast(e) }
            }
        }
    }

    private fun scrollToCard(card: View) {
        val rect = Rect()
        // Converting an empty rect from the card into the scroll view's coordinates gives the
        // card's top within the scrolled content.
        binding.rootScroll.offsetDescendantRectToMyCoords(card, rect)
        binding.rootScroll.smoothScrollTo(0, rect.top)
    }

    private fun showInfo() {
        // A missing package info or a null versionName shows as an empty version.
        val version = runCatching { packageManager.getPackageInfo(packageName, 0).versionName }.getOrNull().orEmpty()
        AlertDialog.Builder(this, R.style.AppDialogTheme)
            .setTitle(R.string.app_name)
            .setMessage(
                "Versione $version\nCodice dispositivo: ${binding.tvDeviceId.text}\n" +
                    "API web: porta ${PrintWebService.WEB_PORT} (HTTP), ${PrintWebService.HTTPS_PORT} (HTTPS)"
            )
            .setPositiveButton("OK", null)
            .show()
    }
}

/**
 * Probes the saved printer off the main thread and shows the answer in the status pill.
 */
internal suspend fun refreshPrinterInfo(activity: MainActivity) {
    // Runs on the caller's dispatcher, IO when launched from checkPrinterStatus. Only the view
    // update switches to Main.
    val probe = PrinterRecoveryCoordinator.probe(activity)
    withContext(Dispatchers.Main) { showPrinterStatus(activity, probe, probe.reachable) }
}
