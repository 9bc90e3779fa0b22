/*
 * Drives MainActivity through Robolectric. Each test launches the screen, presses its controls and
 * checks the toasts, dialogs, history list, saved printer profile and the bytes that printer
 * received at printerAddress. launch records every controller so that closeScreens can end each
 * screen after the test. The toast, dialog and history helpers read the latest Robolectric shadow
 * state, and awaitToast and idleUntil poll while the main looper runs, because probing, printing
 * and scanning finish asynchronously. The last tests call PersonalGiftTicketRenderer,
 * XprinterPrinterProfile and PrinterPresentation directly to pin down message validation, brand
 * text, bitmap sizes and printer display names.
 */
package com.zallaro.printservice

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The home screen's jobs, run through its controls against the printer stand-in. */
class MainActivityTest : RobolectricRig() {
    override val printerAddress = "127.0.0.20"

    /**
     * Every controller this test created, including ones whose setup threw, because they are added
     * before setup() runs.
     */
    private val launched = mutableListOf<ActivityController<MainActivity>>()

    /**
     * Uses the default launch intent when none is given; the also block runs before setup, so even
     * a screen that fails to start is closed afterwards.
     */
    private fun launch(intent: Intent? = null): MainActivity =
        (if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
        else Robolectric.buildActivity(MainActivity::class.java, intent)).also { launched += it }.setup().get()

    /** Ends the screen's work while the printer still answers, so no late probe looks for it over UDP. */
    @After
    fun closeScreens() {
        // Lifecycle steps run in the platform's order: pause, then stop, then destroy.
        launched.forEach { it.pause().stop().destroy() }
        // The sleep blocks the test thread itself, giving background threads time to finish before
        // the next test or teardown.
        Thread.sleep(300)
    }

    /**
     * Null when no toast has been shown yet.
     */
    private fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /**
     * The failure message shows both the expected toast and the last toast actually seen.
     */
    private fun awaitToast(text: String) = assertTrue("toast '$text', got '${toast()}'", idleUntil { toast() == text })

    /**
     * Null both when no dialog was shown and when the latest dialog is not an AlertDialog.
     */
    private fun shownDialog(): AlertDialog? = ShadowDialog.getLatestDialog() as? AlertDialog

    /**
     * Reads the history rows from top to bottom; every child is cast to TextView, so any other row
     * view would make this throw.
     */
    private fun historyTexts(activity: MainActivity) = activity.binding.llHistoryContainer.let { list ->
        (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
    }

    @Test
    fun startShowsDeviceCardPrinterHistoryAndStartsServices() {
        savePrinter()
        // History is initialised before add, and the record is added before launch so the screen
        // shows it on start.
        PrintHistory.init(app)
        PrintHistory.add(app, PrintRecord(System.currentTimeMillis(), "web", "api", "Etichetta di prova", true))
        val activity = launch()
        val b = activity.binding

        assertEquals(DeviceIdentity.getStableDeviceId(app), b.tvDeviceId.text.toString())
        assertTrue(idleUntil { b.tvDeviceStatus.text.toString() == DeviceSessionManager.getSnapshot(app).message })
        // The printer pill shows the model plus the MAC's last five characters without the colon,
        // e.g. "AA:BB:CC:DD:EE:FF" gives "EE:FF", then "EEFF".
        assertEquals("XP-420B · " + printer.state.mac.takeLast(5).replace(":", ""), b.statusPrinter.text.toString())
        assertEquals("IP $printerAddress:9100\nMAC ${printer.state.mac}", b.tvPrinterDetails.text.toString())
        assertTrue(historyTexts(activity).first().endsWith("web · api\nEtichetta di prova"))
        assertEquals(View.GONE, b.tvNoHistory.visibility)
        // The sequence stops when nextStartedService returns null, so it collects every service
        // started, in order.
        val started = generateSequence { shadowOf(app).nextStartedService }.map { it.component!!.className }.toList()
        // Exactly these two services, the web service first and the queue service second.
        assertEquals(listOf(PrintWebService::class.java.name, PrintQueueService::class.java.name), started)
        assertTrue(idleUntil { b.statusConnection.text == "Connessa" })
    }

    @Test
    fun verifyFromNotificationThenButtonReportsReachability() {
        savePrinter()
        // A launch intent with the "verify_connection" action starts a reachability probe without
        // any button press.
        val activity = launch(Intent(app, MainActivity::class.java).setAction("verify_connection"))
        awaitToast("Stampante raggiungibile!")

        // The printer goes away: the button's probe reports it, and the status pill follows.
        printer.close()
        activity.binding.btnVerify.performClick()
        awaitToast("Stampante non raggiungibile: $printerAddress:9100")
        assertTrue(idleUntil { activity.binding.statusConnection.text == "Non raggiungibile" })
    }

    @Test
    fun longClickOnVerifySendsTestLabel() {
        savePrinter()
        val activity = launch()
        // performLongClick returns true only when a long-click listener handled the press.
        assertTrue(activity.binding.btnVerify.performLongClick())
        awaitToast("Stampa di test inviata!")
        // The test label contains the printer's address and port in quotes, and its job ends with
        // PRINT 1.
        assertTrue(printer.awaitText("\"$printerAddress:9100\"\r\nPRINT 1"))
        assertTrue(printer.receivedText().contains("TEXT 24,24,\"4\",0,2,2,\"Test Zallaro\""))
    }

    private fun pdfFile(pages: Int): File {
        // PDFBox on Android needs its resources loaded before a document is built.
        PDFBoxResourceLoader.init(app)
        // Every call writes the same cache file, replacing the previous one.
        val file = File(app.cacheDir, "labels.pdf")
        PDDocument().use { doc ->
            repeat(pages) { doc.addPage(PDPage(PDRectangle(144f, 216f))) }
            doc.save(file)
        }
        return file
    }

    private fun pickPdf(activity: MainActivity, uri: Uri) {
        activity.binding.btnPrintPdf.performClick()
        // Takes the document-picker request the button started; it must be an ACTION_OPEN_DOCUMENT
        // intent.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        // Returns RESULT_OK with the file's Uri, as if the user had picked it.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun printPdfSendsEachPageAsBitmap() {
        savePrinter()
        val activity = launch()
        pickPdf(activity, Uri.fromFile(pdfFile(2)))
        awaitToast("PDF inviato! (2 pagine)")
        // Exactly one BITMAP command is sent per page, so two pages give two.
        assertTrue(idleUntil { Regex("BITMAP ").findAll(printer.receivedText()).count() == 2 })
        assertTrue(historyTexts(activity).first().contains("pdf · app\n2 pagine"))
    }

    @Test
    fun printPdfReportsMissingPrinterUnreadableAndInvalidFiles() {
        // No printer is saved yet, so the button refuses with a toast and opens no picker.
        val activity = launch()
        activity.binding.btnPrintPdf.performClick()
        assertEquals("Configura prima la stampante con Cerca in rete", toast())
        assertNull(shadowOf(activity).nextStartedActivityForResult)

        savePrinter()
        // A file that does not exist cannot be opened, which gives a different toast from a file
        // that exists but is invalid.
        pickPdf(activity, Uri.fromFile(File(app.cacheDir, "missing.pdf")))
        awaitToast("Impossibile aprire il PDF")
        // A file that is not a PDF fails during parsing; the error toast starts with "Errore: "
        // and the failure goes into history marked ✗.
        val notPdf = File(app.cacheDir, "note.pdf").apply { writeText("not a pdf") }
        pickPdf(activity, Uri.fromFile(notPdf))
        assertTrue(idleUntil { toast()?.startsWith("Errore: ") == true })
        assertTrue(historyTexts(activity).first().contains("✗"))
        // Neither failure sent a bitmap to the printer.
        assertTrue(printer.jobs.none { String(it, Charsets.ISO_8859_1).contains("BITMAP") })
    }

    @Test
    fun personalTicketPreviewsAndPrintsBitmap() {
        savePrinter()
        val activity = launch()
        val b = activity.binding
        b.etPersonalTicketMessage.setText("Buon compleanno!")
        // "Buon compleanno!" is 16 characters, and the counter shows the length over
        // MESSAGE_MAX_LENGTH.
        assertEquals("16/${PersonalGiftTicketRenderer.MESSAGE_MAX_LENGTH}", b.tvPersonalTicketCounter.text.toString())
        // The preview is drawn asynchronously; once it is there, the hint is hidden.
        assertTrue(idleUntil { b.ivPersonalTicketPreview.drawable != null })
        assertEquals(View.GONE, b.tvPersonalTicketPreviewHint.visibility)
        b.btnPersonalTicketPreviewFullscreen.performClick()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        // A size moved away from the default is put back by the reset button.
        b.seekPersonalTicketMessageSize.progress = 30
        b.btnPersonalTicketResetSizes.performClick()
        assertEquals(PersonalGiftTicketRenderer.GIFT_MESSAGE_BASE_FONT, b.seekPersonalTicketMessageSize.progress)

        b.btnPersonalTicketPrint.performClick()
        awaitToast("Biglietto inviato!")
        assertTrue(printer.awaitText("BITMAP "))
        // A successful print clears the message and enables the button again.
        assertEquals("", b.etPersonalTicketMessage.text.toString())
        assertTrue(b.btnPersonalTicketPrint.isEnabled)
    }

    @Test
    fun saveNameSetsPrinterNameOverUdp() {
        savePrinter()
        val activity = launch()
        activity.binding.etPrinterNameHome.setText("Banco2")
        activity.binding.btnSavePrinterNameHome.performClick()
        awaitToast("Nome reale stampante aggiornato")
        // The new name reached the printer itself, not only the saved profile.
        assertEquals("Banco2", printer.state.name)
        val saved = XprinterPrinterStore.loadConfigured(app)!!
        // The saved profile is tagged with "home-name-config" as its source.
        assertEquals("Banco2" to "home-name-config", saved.name to saved.source)
        assertTrue(activity.binding.btnSavePrinterNameHome.isEnabled)
        assertEquals("Banco2", activity.binding.statusPrinter.text.toString())
    }

    @Test
    fun zallaroSetupFromHomeSendsSetupAndReportsUnverifiedReadback() {
        savePrinter()
        val activity = launch()
        activity.binding.etPrinterNameHome.setText("Cassa1")
        activity.binding.btnZallaroSetupHome.performClick()
        // The button's label changes at once, right after the click, while setup runs.
        assertEquals("Setup in corso...", activity.binding.btnZallaroSetupHome.text.toString())
        // Setup sends several steps and then reads them back, so it is given up to 30 seconds.
        assertTrue(idleUntil(30_000) { shownDialog()?.isShowing == true })
        val message = shownDialog()!!.findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertTrue(message, message.startsWith("Comandi inviati, ma la lettura di verifica non coincide"))
        assertTrue(printer.receivedText().contains("SET TEAR ON"))
        assertTrue(activity.binding.btnZallaroSetupHome.isEnabled)
        // The name step is verified on its own and kept even though the readback was not.
        val saved = XprinterPrinterStore.loadConfigured(app)!!
        // The printer and the saved profile both carry the new name, with source
        // "home-name-config"... tagged "home-zallaro-setup-name".
        assertEquals(listOf("Cassa1", "Cassa1", "home-zallaro-setup-name"), listOf(printer.state.name, saved.name, saved.source))
    }

    @Test
    fun scanNetworkSavesChosenPrinter() {
        val activity = launch()
        activity.binding.btnScanWifi.performClick()
        assertTrue(idleUntil { shownDialog()?.isShowing == true })
        val list = shownDialog()!!.listView
        // The click needs a real row view from the adapter; the first row is the only printer
        // found.
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        // The result of this wait is not asserted here; the exact toast is checked after the
        // profile.
        idleUntil { toast()?.startsWith("Stampante selezionata") == true }

        val saved = XprinterPrinterStore.loadConfigured(app)!!
        // The profile saved from the scan keeps the printer's address, MAC and model name.
        assertEquals(listOf(printerAddress, printer.state.mac, "XP-420B"), listOf(saved.ipAddress, saved.macAddress, saved.name))
        assertEquals("Stampante selezionata: ${saved.displayName()}", toast())
        assertTrue(activity.binding.btnScanWifi.isEnabled)
        assertEquals("IP $printerAddress:9100\nMAC ${printer.state.mac}", activity.binding.tvPrinterDetails.text.toString())
    }

    @Test
    fun printerSetupButtonOpensSetupScreen() {
        val activity = launch()
        activity.binding.btnPrinterSetup.performClick()
        // The setup screen is started with a plain startActivity, not one that waits for a result.
        assertEquals(PrinterSetupActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun historyListGetsEachPrintOnTop() {
        val activity = launch()
        val before = historyTexts(activity).size
        // No printer yet: the test print fails and says so, and the list shows the failure first.
        activity.binding.btnVerify.performLongClick()
        awaitToast("Serve configurare la stampante")
        // The failure adds exactly one row, and that row is placed first.
        assertEquals(before + 1, historyTexts(activity).size)
        assertTrue(historyTexts(activity).first().let { it.startsWith("✗") && it.contains("test · app") })
        assertEquals(View.GONE, activity.binding.tvNoHistory.visibility)
    }

    @Test
    fun navButtonsScrollToCardsAndInfoShowsDialog() {
        val activity = launch()
        val b = activity.binding
        // The smooth scroll moves on each frame drawn; here the test draws the frames.
        val settle = { repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); b.rootScroll.computeScroll() } }
        b.btnNavHistory.performClick()
        settle()
        val atHistory = b.rootScroll.scrollY
        // The history card lies below the top, so scrolling to it moves the view down.
        assertTrue(atHistory > 0)
        b.btnNavDevice.performClick()
        settle()
        // The device card lies above the history card.
        assertTrue(b.rootScroll.scrollY < atHistory)

        b.btnInfo.performClick()
        val message = shownDialog()!!.findViewById<TextView>(android.R.id.message)!!.text.toString()
        // The info dialog shows the app version, the same device code as the device card, and the
        // port 8080.
        assertTrue(message, message.startsWith("Versione 1.6.34\n") && message.contains("Codice dispositivo: ${b.tvDeviceId.text}") && message.contains("8080"))
    }

    @Test
    fun personalTicketRulesAndBlankMessageError() {
        val activity = launch()
        // With an empty message, printing fails with an error toast, a ✗ history row, and the
        // button enabled again.
        activity.binding.btnPersonalTicketPrint.performClick()
        awaitToast("Errore: Inserisci un messaggio da stampare")
        assertTrue(activity.binding.btnPersonalTicketPrint.isEnabled)
        assertTrue(historyTexts(activity).first().let { it.startsWith("✗") && it.contains("ticket · app") })

        // Validation trims whitespace at both ends and turns "\r\n" into "\n".
        assertEquals("a\nb", PersonalGiftTicketRenderer.validateMessage("  a\r\nb  "))
        // A message of exactly MESSAGE_MAX_LENGTH characters passes without throwing.
        PersonalGiftTicketRenderer.validateMessage("x".repeat(PersonalGiftTicketRenderer.MESSAGE_MAX_LENGTH))
        // A 1001-character message is rejected by throwing an exception.
        assertTrue(runCatching { PersonalGiftTicketRenderer.validateMessage("x".repeat(1001)) }.isFailure)
        // A hyphenated id becomes words, with its first letter capitalised, after "zallaro.ai x ".
        assertEquals("zallaro.ai x Da tavola", PersonalGiftTicketRenderer.buildPartnerBrandText("da-tavola"))
        // Inner runs of whitespace become single spaces, and the ends are trimmed.
        assertEquals("zallaro.ai x Bar Roma", PersonalGiftTicketRenderer.buildPartnerBrandText(" Bar  Roma\n"))
        // A blank partner gives the bare "zallaro.ai".
        assertEquals("zallaro.ai", PersonalGiftTicketRenderer.buildPartnerBrandText(""))
        val label = PersonalGiftTicketRenderer.render("Ciao")
        // The printed label is 800 wide by 1200 high, and the landscape preview swaps these sizes.
        assertEquals(800 to 1200, label.width to label.height)
        val preview = PersonalGiftTicketRenderer.renderLandscapePreview("Ciao")
        assertEquals(1200 to 800, preview.width to preview.height)
    }

    @Test
    fun printerNamesReplaceGenericOnesWithModelAndMacOrIp() {
        val mac = "AA:BB:CC:DD:EE:FF"
        // Four name cases: the model name, a generic name, the IP itself with spaces around it,
        // and a custom name with spaces around it.
        val names = listOf("XP-420B", "xprinter office", " $printerAddress ", "  Banco ").map {
            XprinterPrinterProfile(printerAddress, macAddress = mac, name = it).displayName()
        }
        // The first three are replaced by the model plus the MAC's last four hex digits; the
        // custom name is only trimmed.
        assertEquals(listOf("XP-420B · EEFF", "XP-420B · EEFF", "XP-420B · EEFF", "Banco"), names)
        // With no MAC, the model is followed by the IP.
        assertEquals("XP-240B · $printerAddress",
            PrinterPresentation.networkPrinterName(NetworkPrinter(printerAddress, model = "XP-240B")))
        // A blank name is shown as not transmitted, followed by the address, port, MAC and the
        // udp-discovery source.
        assertEquals("Nome reale UDP: non trasmesso\nIP $printerAddress:9100  MAC $mac\nSorgente: udp-discovery",
            PrinterPresentation.networkPrinterSelectionLabel(NetworkPrinter(printerAddress, name = " ", macAddress = mac)))
    }
}
