/*
 * Drives PrinterSetupActivity through Robolectric, reaching each control by its visible text or
 * hint or by reading private fields. Helpers walk the view tree from the window's decor view to
 * find buttons and fields, and view() reads a named private field by reflection. Each test saves a
 * printer profile if it needs one, opens the screen, presses a button or passes a trigger intent,
 * then waits with idleUntil until the status text, log, report views, toast or saved profile
 * change. Several tests point the screen at loopback addresses with no printer and check the
 * profile XprinterPrinterStore saved, including its source tag. closeScreen tears down only a
 * controller that a test actually opened.
 */
package com.zallaro.printservice

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket

/** The printer setup screen's jobs, each run from its button or trigger against the printer stand-in. */
class PrinterSetupActivityTest : RobolectricRig() {
    override val printerAddress = "127.0.0.30"
    private lateinit var controller: ActivityController<PrinterSetupActivity>
    /**
     * Reads the controller on every use, so it always refers to the screen opened by the latest
     * open() call.
     */
    private val activity get() = controller.get()

    @After
    fun closeScreen() {
        // Some tests may never open the screen, and reading an unset lateinit would throw.
        if (::controller.isInitialized) controller.pause().stop().destroy()
    }

    private fun open(intent: Intent? = null) {
        // A null intent gives the screen's default launch; a notification intent makes the screen
        // run a job as soon as it starts.
        controller = Robolectric.buildActivity(PrinterSetupActivity::class.java, intent).setup()
    }

    private inline fun <reified T> view(name: String): T =
        PrinterSetupActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(activity) as T

    /**
     * Depth-first search that tests each node before its children and returns the first match in
     * child order, or null when nothing matches.
     */
    private fun <T : View> find(match: (View) -> Boolean, from: View = activity.window.decorView): T? {
        @Suppress("UNCHECKED_CAST")
        if (match(from)) return from as T
        return (from as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find<T>(match, group.getChildAt(it)) } }
    }

    /**
     * Matches the button's exact text; if no button matches, the !! throws.
     */
    private fun click(title: String) = find<Button>({ it is Button && it.text.toString() == title })!!.performClick()
    /**
     * Fields are found by their hint text, not by their id.
     */
    private fun field(hint: String) = find<EditText>({ it is EditText && it.hint?.toString() == hint })!!
    private fun log() = view<TextView>("tvLog").text.toString()
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()
    private fun saved() = XprinterPrinterStore.loadConfigured(app)
    private fun dialog() = ShadowDialog.getLatestDialog() as? AlertDialog

    @Test
    fun statusShowsTheTsplStatusCodeReadOn9100() {
        savePrinter()
        // Status code 0x04 is shown as "CARTA ESAURITA", and the raw code is written to the log as
        // "[code=4]".
        printer.state.status = 0x04
        open()
        click("Stato stampante")
        assertTrue(idleUntil { activity.tvStatus.text.toString() == "CARTA ESAURITA" })
        assertTrue(log().contains("[code=4]"))
    }

    @Test
    fun otherPortChecksReachabilityAndFailedTcpFallsBackToUdp() {
        savePrinter()
        open()
        // 9101 is not the printer's port, so this status check only tests whether TCP reaches that
        // port.
        field("Porta TCP").setText("9101")
        // The port is reachable only while this socket is bound; after use closes it, the same
        // check reports it unreachable.
        ServerSocket().use { server ->
            server.bind(InetSocketAddress(InetAddress.getByName(printerAddress), 9101))
            click("Stato stampante")
            assertTrue(idleUntil { activity.tvStatus.text.toString() == "TCP raggiungibile sulla porta 9101" })
        }
        click("Stato stampante")
        assertTrue(idleUntil { activity.tvStatus.text.toString() == "TCP non raggiungibile sulla porta 9101" })

        // The printer moved: the address on screen answers no TCP, but UDP still sees the saved MAC.
        field("IP").setText("127.0.0.39")
        field("Porta TCP").setText("9100")
        click("Stato stampante")
        assertTrue(idleUntil { activity.tvStatus.text.startsWith("TROVATA VIA UDP") })
        assertEquals(printerAddress, saved()!!.ipAddress)
        assertEquals("udp-recovery", saved()!!.source)
    }

    @Test
    fun udpDiscoveryListsThePrinterAndSavesTheChosenOne() {
        open()
        click("Cerca stampanti UDP")
        assertTrue(idleUntil { dialog()?.isShowing == true })
        // The discovery list is dismissed first, then reopened by "Scegli stampante" to pick a
        // printer.
        dialog()!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        click("Scegli stampante")
        // The list click passes no row view and picks the first printer.
        dialog()!!.listView.performItemClick(null, 0, 0)
        assertTrue(idleUntil { saved() != null })
        assertEquals(printerAddress, saved()!!.ipAddress)
        assertEquals(printer.state.mac, saved()!!.macAddress)
        assertEquals(printer.state.name, saved()!!.name)
        assertTrue(view<TextView>("tvDiscovered").text.startsWith("Stampante salvata"))
    }

    @Test
    fun readsTheNetworkConfigOverUdpIntoTheProfile() {
        savePrinter()
        // The mask and gateway are changed on the printer, and the UDP read must bring them into
        // both the profile and the mask field.
        printer.state.mask = "255.255.0.0"
        printer.state.gateway = "127.0.0.254"
        open()
        click("Leggi rete UDP")
        assertTrue(idleUntil { saved()?.subnetMask == "255.255.0.0" })
        assertEquals("127.0.0.254", saved()!!.gateway)
        assertEquals("255.255.0.0", activity.etMask.text.toString())
        assertTrue(log().contains("UDP netInfo: ip=$printerAddress"))
    }

    /**
     * Fills the network dialog and turns DHCP off before confirming, so the static values are
     * applied.
     */
    private fun applyNetwork(ip: String, mask: String, gateway: String) {
        click("Applica rete")
        val dialog = dialog()!!
        dialog.findViewById<EditText>(R.id.et_ip)!!.setText(ip)
        dialog.findViewById<EditText>(R.id.et_subnet)!!.setText(mask)
        dialog.findViewById<EditText>(R.id.et_gateway)!!.setText(gateway)
        dialog.findViewById<CompoundButton>(R.id.sw_dhcp)!!.isChecked = false
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun appliesAStaticAddressOverTcpAndSavesItOnceVerified() {
        savePrinter()
        XprinterPrinterStore.prefs(app).edit().putString(XprinterUdpClient.PREF_BROADCAST_ADDRESS, "127.0.0.31").commit()
        open()
        applyNetwork("127.0.0.31", "255.255.255.0", "127.0.0.1")
        // Applying the change and verifying it can take several round trips, so up to 30 seconds
        // is allowed.
        assertTrue(idleUntil(30_000) { saved()?.ipAddress == "127.0.0.31" })
        // The address, mask and gateway are sent quoted, in that order, in one NET IP command.
        assertTrue(printer.receivedText().contains("NET IP \"127.0.0.31\",\"255.255.255.0\",\"127.0.0.1\""))
        assertEquals("127.0.0.31", printer.state.ip)
        assertEquals("255.255.255.0", saved()!!.subnetMask)
        assertEquals("diagnostic-tcp", saved()!!.source)
        assertEquals("Configurazione rete applicata e verificata", toast())
    }

    @Test
    fun whenTcpFailsTheChangeGoesOverUdpToThePrinterFoundByMac() {
        XprinterPrinterStore.save(app, XprinterPrinterProfile("127.0.0.39", 9100, printer.state.mac))
        open()
        applyNetwork("127.0.0.32", "255.0.0.0", "127.0.0.1")
        assertTrue(idleUntil(30_000) { saved()?.ipAddress == "127.0.0.32" })
        assertEquals("127.0.0.32", printer.state.ip)
        assertEquals("diagnostic-udp-fallback", saved()!!.source)
        // The log names the MAC used and the address where UDP found the printer.
        assertTrue(log().contains("fallback UDP con MAC=${printer.state.mac} IP=$printerAddress"))
    }

    @Test
    fun officialInfoFillsTheReportAndFileListIsLogged() {
        savePrinter()
        printer.state.files += "LOGO.BMP"
        open()
        click("Info ufficiali")
        assertTrue(idleUntil { activity.reportViews["MODEL"]!!.text.toString() == "XP-420B" })
        // Only the part of the code page before the first comma is compared.
        assertEquals("850", activity.reportViews["CODEPAGE"]!!.text.toString().substringBefore(','))
        click("Lista file")
        assertTrue(idleUntil { log().contains("  LOGO.BMP") })
        assertEquals("Trovati 1 file", toast())
    }

    @Test
    fun resolvesTheMacOfTheAddressOnScreen() {
        // The profile is saved with an empty MAC, so the MAC must come from the address on screen.
        savePrinter(mac = "")
        open()
        click("Risolvi MAC")
        assertTrue(idleUntil { saved()?.macAddress == printer.state.mac })
        assertEquals(printer.state.mac, field("MAC").text.toString())
        assertEquals("MAC risolto: ${printer.state.mac}", toast())
    }

    @Test
    fun getReportsTheUnreadableReportAndSetStillSendsTheFields() {
        savePrinter()
        open()
        click("Get Printer Configuration")
        assertTrue(idleUntil { activity.tvPrinterConfiguration.text.isNotEmpty() })
        // The printer gives no DIGREPORT answer, so Get reports that nothing was read.
        assertTrue(activity.tvPrinterConfiguration.text.startsWith("Nessuna risposta DIGREPORT"))
        assertEquals("Printer Configuration non letta", toast())

        field("Direzione (0/1)").setText("0")
        field("Reference X (dot)").setText("24")
        field("Reference Y (dot)").setText("16")
        click("Set Printer Configuration")
        assertTrue(idleUntil(30_000) { activity.tvPrinterConfiguration.text.startsWith("Inviato") })
        // The fields are sent but not verified, yet the printer takes the direction and reference
        // values.
        assertTrue(activity.tvPrinterConfiguration.text.startsWith("Inviato: si  Verificato: no"))
        assertEquals(24, printer.state.referenceX)
        assertEquals(16, printer.state.referenceY)
        assertEquals(0, printer.state.direction)
        assertEquals("Set non verificato", toast())
        // Continuous media is set with GAP 0,0, so the zero gap it reads back is no mismatch.
        val continuous = XprinterPrinterConfiguration(sensorMode = "CONTINUOUS", gapInch = 0f)
        // verify returns mismatch messages; for continuous media, none of them concerns the gap.
        assertTrue(XprinterPrinterConfigClient.verify(XprinterPrinterConfigClient.defaultZallaroUpdate(continuous), continuous).none { it.startsWith("Gap") })
    }

    @Test
    fun fullDiagnosticReportsTheFailureWithoutCrashing() {
        savePrinter()
        open()
        click("Diagnostica completa")
        assertTrue(idleUntil(30_000) { activity.tvFullDiagnosticReport.text.isNotEmpty() })
        // Full diagnostics read no DIGREPORT values and report that as text, without crashing.
        assertEquals("Nessun valore DIGREPORT letto", activity.tvFullDiagnosticReport.text.toString())
        assertEquals("Report diagnostico non letto", toast())
    }

    @Test
    fun rawDiagnosticCommandLogsThePrintersAnswer() {
        savePrinter()
        open()
        field("Comando raw (es. DIGNOSTIC DIGREPORT REPSPEED)").setText("DIGNOSTIC DIGREPORT REPSPEED")
        click("Invia comando")
        assertTrue(idleUntil { log().contains("RX:") })
        // The printer's answer is logged after "RX:".
        assertTrue(log().contains("RX: REPSPEED: 4"))
        assertEquals("Comando raw: inviato", toast())
    }

    @Test
    fun aRawCommandThatConsumesLabelsIsBlocked() {
        savePrinter()
        open()
        // SELFTEST consumes labels, so the screen blocks it and never sends it.
        field("Comando raw (es. DIGNOSTIC DIGREPORT REPSPEED)").setText("SELFTEST")
        click("Invia comando")
        assertTrue(idleUntil { log().contains("Comando raw: sent=false") })
        assertTrue(log().contains("Comando bloccato: consuma etichette"))
        assertFalse(printer.receivedText().contains("SELFTEST"))
    }

    @Test
    fun postPrintPresetsAndSoundTestReachThePrinter() {
        savePrinter()
        open()
        // Each preset button is paired with the post-print mode the printer must end up in.
        listOf("Cutter" to "CUTTER", "Peel ON" to "PEEL", "Tear ON" to "TEAR", "Cutter OFF" to "OFF").forEach { (button, mode) ->
            click(button)
            // The button name is used as the failure message, so a failing preset names itself.
            assertTrue(button, idleUntil { toast() == "$button: OK" && printer.state.postPrintAction == mode })
        }
        click("Test suono")
        // The sound test plays exactly one sound.
        assertTrue(idleUntil { printer.state.soundCount == 1 && toast() == "Test suono: OK" })

        field("IP").setText("127.0.0.39")
        click("Test suono")
        assertTrue(idleUntil { toast() == "Test suono: connessione fallita" })
    }

    @Test
    fun zallaroSetupSendsItsCommandsAndNamesThePrinter() {
        savePrinter()
        open()
        click("Setup Zallaro")
        // Setup sends many commands and ends with the naming step, so up to 40 seconds is allowed.
        assertTrue(idleUntil(40_000) { log().contains("Setup Zallaro nome reale") })
        assertTrue(printer.receivedText().contains("SET SENSOR_REF AUTO"))
        assertEquals("TEAR", printer.state.postPrintAction)
        // The printer is named "Zallaro STP" followed by three digits or capital letters, and the
        // same name is saved in the profile.
        assertTrue(printer.state.name.matches(Regex("Zallaro STP[0-9A-Z]{3}")))
        assertEquals(printer.state.name, saved()!!.name)
        assertTrue(activity.tvPrinterConfiguration.text.startsWith("Setup Zallaro"))
        assertEquals("Setup Zallaro non verificato", toast())
    }

    @Test
    fun savesThePrintersNameOverUdp() {
        savePrinter()
        open()
        field("Nome stampante").setText("Banco Nord")
        click("Salva nome stampante")
        // The name goes over UDP, so up to 20 seconds is allowed.
        assertTrue(idleUntil(20_000) { saved()?.name == "Banco Nord" })
        assertEquals("Banco Nord", printer.state.name)
        assertEquals("Nome reale stampante aggiornato", toast())
    }

    @Test
    fun guideButtonShowsAndHidesTheGuide() {
        open()
        val guide = view<TextView>("tvGuide")
        // The same button shows the guide and then hides it.
        click("Guida")
        assertEquals(View.VISIBLE, guide.visibility)
        click("Guida")
        assertEquals(View.GONE, guide.visibility)
    }

    @Test
    fun triggerFromANotificationRunsItsJob() {
        savePrinter()
        // The saved intent from the notification's PendingIntent carries the "status" job and the
        // "printer_offline" reason; opening the screen with it runs the job and logs both.
        open(shadowOf(AppNotificationIntents.printerSetupPendingIntent(app, "status", "printer_offline")).savedIntent)
        assertTrue(idleUntil { activity.tvStatus.text.toString() == "PRONTA" })
        assertTrue(log().contains("Automation: status (printer_offline)"))
    }
}
