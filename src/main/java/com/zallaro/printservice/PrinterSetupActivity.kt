/*
 * Builds the printer setup and diagnostic screen in code and wires each button to a job. A button
 * either acts on the main thread (dialogs) or launches a suspend job on Dispatchers.IO through
 * ioButton. That job reads the fields, calls a TCP, UDP, TSPL or configuration client, and
 * switches to Dispatchers.Main to hand the result to a display helper. The saved
 * XprinterPrinterStore profile is the shared state: onCreate fills the fields from it,
 * currentProfile overlays the on-screen IP, port and MAC, and name changes and printer selection
 * write it back. onCreate must create every view before populateNetworkFields or any trigger runs,
 * since the fields are lateinit.
 */
package com.zallaro.printservice

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.zallaro.printservice.databinding.DialogSetIpBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Printer setup and diagnostic screen. R has no layout for it, so its views are built in code.
 * The jobs run on Dispatchers.IO and switch to the main thread for the views; appendLog and toast
 * may be called from either.
 */
class PrinterSetupActivity : AppCompatActivity() {

    /**
     * lifecycleScope, so every launched job is cancelled when the activity is destroyed.
     */
    internal val scope: CoroutineScope get() = lifecycleScope
    /**
     * Only read here as a copy taken when the selection dialog opens, so the dialog's list cannot
     * change under it.
     */
    internal val discoveredDevices = mutableListOf<XprinterPrinterProfile>()
    /**
     * Base for configUpdateFromFields. Blank or unparsable fields fall back to
     * defaultZallaroUpdate of this value, which is null until a configuration has been stored
     * here.
     */
    internal var lastPrinterConfiguration: XprinterPrinterConfiguration? = null
    /**
     * Keyed by TSPL info name in insertion order; onCreate fills it with one gray "--" value view
     * per key.
     */
    internal val reportViews = linkedMapOf<String, TextView>()
    // In the order of populatePrinterConfigFields and configUpdateFromFields.
    private val configFields = mutableListOf<EditText>()

    /**
     * Root vertical layout. Every view helper appends to it, so on-screen order is exactly the
     * call order in onCreate.
     */
    private lateinit var content: LinearLayout
    private lateinit var etIp: EditText
    private lateinit var etPort: EditText
    internal lateinit var etMask: EditText
    internal lateinit var etGateway: EditText
    private lateinit var etMac: EditText
    private lateinit var cbDhcp: CheckBox
    private lateinit var etName: EditText
    private lateinit var etRawCommand: EditText
    private lateinit var tvNetworkInfo: TextView
    private lateinit var tvDiscovered: TextView
    /**
     * Written by the status path both for the TSPL reply and for plain TCP reachability.
     */
    internal lateinit var tvStatus: TextView
    internal lateinit var tvPrinterConfiguration: TextView
    internal lateinit var tvFullDiagnosticReport: TextView
    private lateinit var tvGuide: TextView
    private lateinit var tvLog: TextView

    /** The TCP port typed on screen, else the saved one. */
    internal val printerPort: Int
        get() = etPort.text.toString().trim().toIntOrNull()?.takeIf { it in 1..65535 } ?: PrinterPortConfig.getTcpPort(this)

    /**
     * Read fresh on each use; a blank field yields an empty IP.
     */
    private val printerIp: String get() = etIp.text.toString().trim()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 32) }
        setContentView(ScrollView(this).apply { addView(content) })

        label("Stampante")
        tvNetworkInfo = text("Nessuna stampante configurata")
        etIp = field("IP")
        etPort = field("Porta TCP", InputType.TYPE_CLASS_NUMBER)
        etMask = field("Subnet mask")
        etGateway = field("Gateway")
        etMac = field("MAC")
        cbDhcp = CheckBox(this).apply { text = "DHCP" }.also(content::addView)
        etName = field("Nome stampante")
        tvStatus = text("Stato: --")
        ioButton("Stato stampante") { readPrinterStatus() }
        button("Risolvi MAC") { scope.launch(Dispatchers.IO) { resolveMacForIp(this@PrinterSetupActivity, printerIp, etMac) } }
        button("Salva nome stampante") { scope.launch(Dispatchers.IO) { savePrinterName() } }

        label("Rete (UDP)")
        tvDiscovered = text("")
        // A new DiscoverAction is built and invoked on each click, writing its results to
        // tvDiscovered.
        button("Cerca stampanti UDP") { DiscoverAction(this, tvDiscovered)() }
        // Passes a snapshot of discoveredDevices; before any discovery the dialog lists nothing.
        button("Scegli stampante") { showDiscoveredPrinterSelectionDialog(discoveredDevices.toList(), tvDiscovered) }
        ioButton("Leggi rete UDP") { readNetworkConfigUdp(currentProfile()) }
        button("Applica rete") { showSetIpDialog() }

        label("Info ufficiali TSPL")
        // Each key gets its own row: a label and a value view, the latter stored in reportViews
        // under the same key.
        listOf("MODEL", "CODEPAGE", "DRAM", "FLASH", "MILEAGE").forEach { key ->
            val row = LinearLayout(this).also(content::addView)
            row.addView(TextView(this).apply { text = "$key: " })
            reportViews[key] = TextView(this).apply { text = "--"; setTextColor(Color.GRAY) }.also(row::addView)
        }
        ioButton("Info ufficiali") { readOfficialPrinterInfo() }
        ioButton("Lista file") { readOfficialFileList() }

        label("Printer Configuration")
        // Adds 13 fields to configFields. This order is the index order used by
        // configUpdateFromFields (values[0] to values[12]) and by the zip in
        // populatePrinterConfigFields, so inserting or moving one label shifts every mapping.
        listOf(
            "Larghezza (inch)", "Altezza (inch)", "Gap (inch)", "Gap offset (inch)", "Sensore (GAP/BLINE/CONTINUOUS)",
            "Velocita' (inch/s)", "Densita'", "Direzione (0/1)", "Codepage", "Post-print (TEAR/PEEL/CUTTER/OFF)",
            "Reference X (dot)", "Reference Y (dot)", "Offset (dot)"
        ).forEach { configFields += field(it) }
        ioButton("Get Printer Configuration") { readPrinterConfiguration() }
        button("Set Printer Configuration") {
            // The fields are read on the main thread before the IO job starts, so the job works on
            // a fixed update.
            val update = configUpdateFromFields()
            scope.launch(Dispatchers.IO) { applyPrinterConfiguration(update) }
        }
        ioButton("Setup Zallaro") { runZallaroSetup() }
        tvPrinterConfiguration = text("")

        label("Post-print e test")
        // Each passes the action's invoke as the (XprinterTcpClient) -> Boolean that runTcpCommand
        // calls only after a successful connect.
        ioButton("Cutter") { runTcpCommand("Cutter", PrintConfigCutter1Action::invoke) }
        ioButton("Cutter OFF") { runTcpCommand("Cutter OFF", PrintConfigCutterOffAction::invoke) }
        ioButton("Peel ON") { runTcpCommand("Peel ON", PrintConfigPeelOnAction::invoke) }
        ioButton("Tear ON") { runTcpCommand("Tear ON", PrintConfigTearOnAction::invoke) }
        ioButton("Test suono") { runTcpCommand("Test suono", SoundTestAction::invoke) }

        label("Diagnostica")
        ioButton("Diagnostica completa") { readFullDiagnostic() }
        tvFullDiagnosticReport = text("")
        etRawCommand = field("Comando raw (es. DIGNOSTIC DIGREPORT REPSPEED)")
        ioButton("Invia comando") { sendRawCommand() }

        tvGuide = TextView(this)
        button("Guida") { GuideToggleAction(tvGuide)() }
        tvGuide.text = "1. Cerca la stampante via UDP e scegli quella corretta.\n" +
            "2. Verifica lo stato: sulla porta 9100 si legge lo stato TSPL.\n" +
            "3. Get legge la configurazione, Set la applica e la verifica.\n" +
            "4. Applica rete cambia IP, mask, gateway o DHCP; senza TCP usa UDP."
        // Hidden until the Guida button toggles it.
        tvGuide.visibility = View.GONE
        content.addView(tvGuide)
        label("Log")
        tvLog = text("")

        // The stored port is set first. populateNetworkFields then overwrites it with the
        // profile's port when a printer is configured.
        etPort.setText(PrinterPortConfig.getTcpPort(this).toString())
        XprinterPrinterStore.loadConfigured(this)?.let {
            populateNetworkFields(it)
            updateNetworkInfoViews(it)
        }
        // Runs only on first creation, so a recreated activity does not rerun the trigger;
        // onNewIntent handles triggers that arrive later.
        if (savedInstanceState == null) handleTrigger(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent pointing at the newest intent before its trigger runs.
        setIntent(intent)
        handleTrigger(intent)
    }

    /** A notification opens this screen with a trigger (udp_discover, status, ...) to run. */
    private fun handleTrigger(intent: Intent?) {
        // A null intent, a missing extra or a blank trigger returns here without logging.
        val trigger = intent?.getStringExtra(AppNotificationIntents.EXTRA_TRIGGER)?.takeIf { it.isNotBlank() } ?: return
        appendLog("Automation: $trigger (${intent.getStringExtra(AppNotificationIntents.EXTRA_REASON).orEmpty()})")
        scope.launch(Dispatchers.IO) { handleAutomationIntent(trigger) }
    }

    private fun label(title: String) =
        text(title).apply { textSize = 18f; setPadding(0, 32, 0, 8) }

    /**
     * Every text view is selectable, so status, reports and the log can be copied.
     */
    private fun text(initial: String) =
        TextView(this).apply { text = initial; setTextIsSelectable(true) }.also(content::addView)

    private fun field(hint: String, type: Int = InputType.TYPE_CLASS_TEXT) =
        EditText(this).apply { this.hint = hint; inputType = type; isSingleLine = true }.also(content::addView)

    private fun button(title: String, onClick: () -> Unit) =
        Button(this).apply { text = title; setOnClickListener { onClick() } }.also(content::addView)

    /**
     * Launches the suspend job on Dispatchers.IO in the activity scope; the job itself switches to
     * Main for view updates.
     */
    private fun ioButton(title: String, job: suspend () -> Unit) =
        button(title) { scope.launch(Dispatchers.IO) { job() } }

    internal fun appendLog(line: String) {
        Timber.i("SETUP_LOG %s", line)
        // Logs at once on the calling thread and posts the view append to the UI thread, so IO
        // jobs may call it.
        runOnUiThread { tvLog.append("$line\n") }
    }

    internal fun toast(message: String) {
        // Posted to the UI thread so background jobs can call it.
        runOnUiThread { Toast.makeText(this, message, Toast.LENGTH_SHORT).show() }
    }

    /**
     * Overwrites every network field, including blank MAC and name, with the profile's values.
     */
    internal fun populateNetworkFields(profile: XprinterPrinterProfile) {
        etIp.setText(profile.ipAddress)
        etPort.setText(profile.tcpPort.toString())
        etMask.setText(profile.subnetMask)
        etGateway.setText(profile.gateway)
        etMac.setText(profile.macAddress)
        cbDhcp.isChecked = profile.dhcp
        etName.setText(profile.name)
    }

    internal fun updateNetworkInfoViews(profile: XprinterPrinterProfile) {
        // Three lines: display name, selection label, then mask, gateway and DHCP, with blank mask
        // or gateway shown as "--".
        tvNetworkInfo.text = profile.displayName() + "\n" + PrinterPresentation.profileSelectionLabel(profile) +
            "\nMask ${profile.subnetMask.ifBlank { "--" }}  Gateway ${profile.gateway.ifBlank { "--" }}  DHCP ${if (profile.dhcp) "si" else "no"}"
    }

    /** The saved printer with the address, port and MAC on screen. */
    internal fun currentProfile(): XprinterPrinterProfile {
        val saved = XprinterPrinterStore.loadConfigured(this)
        // With no saved profile, a new profile is built from the on-screen IP. Either way the
        // on-screen IP and port win, and a blank MAC field keeps the saved MAC, or stays blank
        // when nothing is saved.
        return (saved ?: XprinterPrinterProfile(printerIp)).copy(
            ipAddress = printerIp,
            tcpPort = printerPort,
            macAddress = etMac.text.toString().trim().ifBlank { saved?.macAddress.orEmpty() }
        )
    }

    /** Blocking: a blank MAC is looked up from the IP, as the UDP config commands need it. */
    private fun currentProfileWithMac(): XprinterPrinterProfile {
        val current = currentProfile()
        // The lookup runs only when currentProfile has no MAC; a null result leaves the MAC blank.
        return current.copy(macAddress = current.macAddress.ifBlank {
            PrinterMacResolver.resolveForIp(this, current.ipAddress, current.tcpPort).orEmpty()
        })
    }

    internal fun syncPrinterStatus(reason: String) {
        // Launches on IO itself, so callers on the main thread do not block.
        scope.launch(Dispatchers.IO) { DevicePrinterStatusClient.sync(this@PrinterSetupActivity, reason = reason) }
    }

    /** TSPL status on 9100 (UDP fallback when TCP fails); on any other port only TCP reachability. */
    internal suspend fun readPrinterStatus() {
        // IP and port are captured once, so the log, the probe and the display all use the same
        // pair.
        val ip = printerIp
        val port = printerPort
        appendLog("Stato: verifica $ip:$port")
        // Only the default TCP port gets the TSPL status read; any other port is checked for TCP
        // connect alone.
        if (port == PrinterPortConfig.DEFAULT_TCP_PORT) {
            readTsplStatus(ip, port, tvStatus)
            return
        }
        // use closes the client right after the single connect probe.
        val reachable = XprinterTcpClient(this, ip, port).use { it.connect() }
        withContext(Dispatchers.Main) { showPrinterStatusReachability(reachable, port, tvStatus, ip) }
    }

    /**
     * Matches exact values only, with Int.MIN_VALUE mapped to no reply. An unlisted combination
     * such as 0x09 falls to else and prints ERRORE STAMPANTE (0x09).
     */
    internal fun describePrinterStatus(code: Int): String = when (code) {
        Int.MIN_VALUE -> "NESSUNA RISPOSTA"
        0x00 -> "PRONTA"
        0x01 -> "TESTINA APERTA"
        0x02 -> "CARTA INCEPPATA"
        0x03 -> "CARTA INCEPPATA, TESTINA APERTA"
        0x04 -> "CARTA ESAURITA"
        0x05 -> "CARTA ESAURITA, TESTINA APERTA"
        0x08 -> "RIBBON ESAURITO"
        0x10 -> "IN PAUSA"
        0x20 -> "IN STAMPA"
        else -> "ERRORE STAMPANTE (0x%02X)".format(code)
    }

    /** Blocking: the printer seen over UDP with the saved MAC, else at this IP. */
    internal fun findUdpVisibleProfile(
        ip: String,
        mac: String = XprinterPrinterStore.loadConfigured(this)?.macAddress.orEmpty()
    ): XprinterPrinterProfile? {
        val udp = XprinterUdpClient(this)
        // Tries the saved MAC first. A blank MAC, or no answer for it, falls back to a lookup by
        // IP, so the worst case waits through both 2200 ms lookups.
        return mac.takeIf { it.isNotBlank() }?.let { udp.discoverByMac(it, timeoutMs = 2_200) }
            ?: udp.discoverByIp(ip, timeoutMs = 2_200)
    }

    /** Blocking: the printer to reconfigure over UDP, at its current address or already at the target. */
    internal fun resolveUdpConfigProfile(current: XprinterPrinterProfile, targetIp: String, tcpPort: Int): XprinterPrinterProfile? =
        (findUdpVisibleProfile(current.ipAddress, current.macAddress) ?: XprinterUdpClient(this).discoverByIp(targetIp, timeoutMs = 2_200))
            ?.copy(tcpPort = tcpPort)

    internal suspend fun runUdpDiscover() {
        appendLog("UDP discover avviato...")
        // Blocks for the whole discovery before switching to Main to show what was found.
        val found = XprinterUdpClient(this).discover(2500, 3)
        withContext(Dispatchers.Main) { showUdpDiscoverResults(found) }
    }

    internal fun showDiscoveredPrinterSelectionDialog(devices: List<XprinterPrinterProfile>, resultList: TextView?) {
        // Labels are built from the same list the click indexes, so which maps straight to
        // devices.
        AlertDialog.Builder(this, R.style.AppDialogTheme)
            .setTitle("Scegli stampante")
            .setItems(devices.map { PrinterPresentation.profileSelectionLabel(it) }.toTypedArray()) { _, which ->
                // UDP discovery carries no TCP port, so the port on screen is kept.
                val saved = devices[which].copy(tcpPort = printerPort)
                // Persisted before the handler updates the views, so both see the saved profile.
                XprinterPrinterStore.save(this, saved)
                ShowDiscoveredPrinterSelectionDialogSaveHandler(this, resultList)(saved)
            }
            .setNegativeButton("Annulla", null)
            .show()
    }

    /**
     * Numbered from 1 with a blank line between entries; two devices give "1. A", a blank line,
     * then "2. B".
     */
    internal fun formatDiscoveredPrinterList(devices: List<XprinterPrinterProfile>): String =
        devices.mapIndexed { index, device -> "${index + 1}. ${PrinterPresentation.profileSelectionLabel(device)}" }
            .joinToString("\n\n")

    private fun showSetIpDialog() {
        // The dialog is prefilled from the screen fields, not from the saved profile.
        val dialog = DialogSetIpBinding.inflate(layoutInflater)
        dialog.etIp.setText(printerIp)
        dialog.etSubnet.setText(etMask.text)
        dialog.etGateway.setText(etGateway.text)
        dialog.swDhcp.isChecked = cbDhcp.isChecked
        AlertDialog.Builder(this, R.style.AppDialogTheme)
            .setTitle("Applica rete")
            .setView(dialog.root)
            .setPositiveButton("Applica") { _, _ ->
                val current = currentProfile()
                // All dialog values are read and trimmed in the click callback on Main. IP, mask
                // and gateway are passed along even when DHCP is checked.
                val targetIp = dialog.etIp.text.toString().trim()
                val mask = dialog.etSubnet.text.toString().trim()
                val gateway = dialog.etGateway.text.toString().trim()
                val dhcp = dialog.swDhcp.isChecked
                appendLog("Applica rete: ${current.ipAddress} -> ${if (dhcp) "DHCP" else "$targetIp $mask $gateway"}")
                scope.launch(Dispatchers.IO) {
                    applyNetworkTcp(dhcp, targetIp, mask, gateway, current.ipAddress, current.tcpPort, current)
                }
            }
            .setNegativeButton("Annulla", null)
            .show()
    }

    /**
     * Same shape as the other read jobs: capture IP and port, run the blocking read on IO, then
     * show the result on Main with the same values.
     */
    internal suspend fun readOfficialPrinterInfo() {
        val ip = printerIp
        val port = printerPort
        val info = XprinterOfficialTspl.readOfficialInfo(this, ip, port)
        withContext(Dispatchers.Main) { showOfficialPrinterInfo(info, ip, port) }
    }

    internal suspend fun readOfficialFileList() {
        val ip = printerIp
        val port = printerPort
        val files = XprinterOfficialTspl.readFileList(this, ip, port)
        withContext(Dispatchers.Main) { showOfficialFileList(files, ip, port) }
    }

    internal suspend fun resolveMacForCurrentIp() {
        val ip = printerIp
        // A null MAC is handed to saveResolvedMac unchanged, together with the IP it was looked up
        // for.
        val mac = PrinterMacResolver.resolveForIp(this, ip, printerPort)
        withContext(Dispatchers.Main) { saveResolvedMac(mac, ip) }
    }

    private suspend fun readPrinterConfiguration() {
        val ip = printerIp
        val port = printerPort
        // A DIGREPORT parse failure reads as no reply.
        val config = runCatching { XprinterPrinterConfigClient.readConfiguration(this, ip, port) }
            .onFailure { appendLog("Printer Configuration: errore lettura DIGREPORT: $it") }
            .getOrNull()
        withContext(Dispatchers.Main) { showPrinterConfiguration(config, ip, port) }
    }

    private fun configUpdateFromFields(): XprinterPrinterConfigUpdate {
        // Defaults derive from the last stored configuration, or from null when none is stored.
        val defaults = XprinterPrinterConfigClient.defaultZallaroUpdate(lastPrinterConfiguration)
        // Trimmed text of each field, indexed in the order of onCreate's list.
        val values = configFields.map { it.text.toString().trim() }
        // A number that fails to parse, such as blank or "3,5" with a comma, takes the default;
        // text settings take the default only when blank. Width "4" with an empty height gives 4.0
        // and defaults.paperHeightInch.
        return XprinterPrinterConfigUpdate(
            paperWidthInch = values[0].toFloatOrNull() ?: defaults.paperWidthInch,
            paperHeightInch = values[1].toFloatOrNull() ?: defaults.paperHeightInch,
            gapInch = values[2].toFloatOrNull() ?: defaults.gapInch,
            gapOffsetInch = values[3].toFloatOrNull() ?: defaults.gapOffsetInch,
            sensorMode = values[4].ifBlank { defaults.sensorMode },
            speedInch = values[5].toFloatOrNull() ?: defaults.speedInch,
            density = values[6].toFloatOrNull() ?: defaults.density,
            direction = values[7].toIntOrNull() ?: defaults.direction,
            codepage = values[8].ifBlank { defaults.codepage },
            postPrintAction = values[9].ifBlank { defaults.postPrintAction },
            referenceX = values[10].toIntOrNull() ?: defaults.referenceX,
            referenceY = values[11].toIntOrNull() ?: defaults.referenceY,
            offsetDots = values[12].toIntOrNull() ?: defaults.offsetDots
        )
    }

    internal fun populatePrinterConfigFields(config: XprinterPrinterConfiguration) {
        // zip pairs the 13 values with the 13 fields in order. A null or blank value leaves the
        // field's current text instead of clearing it.
        listOf(
            config.paperWidthInch, config.paperHeightInch, config.gapInch, config.gapOffsetInch, config.sensorMode,
            config.speedInch, config.density, config.direction, config.codepage, config.postPrintAction,
            config.referenceX, config.referenceY, config.offsetDots
        ).zip(configFields).forEach { (value, field) ->
            if (value != null && value.toString().isNotBlank()) field.setText(value.toString())
        }
    }

    private suspend fun applyPrinterConfiguration(update: XprinterPrinterConfigUpdate) {
        val ip = printerIp
        val port = printerPort
        // applyAndVerify reports an unreadable DIGREPORT readback as not verified.
        val result = XprinterPrinterConfigClient.applyAndVerify(this, ip, port, update)
        withContext(Dispatchers.Main) { showPrinterConfigApplyResult(result, ip, port) }
    }

    private suspend fun runZallaroSetup() {
        // Does the blocking MAC lookup here when neither the field nor the saved profile has one.
        val profile = currentProfileWithMac()
        // Passes the setup update together with the explicit setup command list from
        // buildZallaroSetupCommands.
        val applyResult = XprinterPrinterConfigClient.applyAndVerify(
            this, profile.ipAddress, profile.tcpPort,
            XprinterPrinterConfigClient.zallaroSetupUpdate(),
            XprinterPrinterConfigClient.buildZallaroSetupCommands()
        )
        // Without a MAC the name step cannot run over UDP and is left out.
        val nameResult = profile.takeIf { it.macAddress.isNotBlank() }?.let {
            // The name to set comes from resolveZallaroSetupPrinterName applied to the profile's
            // current name.
            XprinterUdpClient(this).applyPrinterName(it, XprinterUdpClient.resolveZallaroSetupPrinterName(it.name))
        }
        withContext(Dispatchers.Main) {
            // nameResult is null when the name step was skipped for lack of a MAC.
            applyZallaroPrinterSetupCompletion(applyResult, nameResult, profile, profile.ipAddress, profile.tcpPort)
        }
    }

    private suspend fun savePrinterName() {
        val name = etName.text.toString().trim()
        val profile = currentProfileWithMac()
        val result = XprinterUdpClient(this).applyPrinterName(profile, name)
        withContext(Dispatchers.Main) { applyPrinterNameFromConfig(profile, result, showToast = true) }
    }

    internal fun applyPrinterNameResultToUi(
        profile: XprinterPrinterProfile,
        result: XprinterUdpClient.NetworkConfigResult,
        showToast: Boolean,
        logPrefix: String
    ) {
        val resolved = result.resolvedProfile
        // Not sent, not verified or no resolved profile all count as failure: nothing is saved and
        // the fields stay as they were.
        if (!result.sent || !result.verified || resolved == null) {
            if (showToast) toast("Nome non verificato")
            appendLog("$logPrefix: sent=${result.sent} verified=${result.verified} detail=${result.detail}")
            return
        }
        // Identity from the printer's answer; port and network settings from the profile used.
        val updated = resolved.copy(
            tcpPort = profile.tcpPort,
            subnetMask = profile.subnetMask,
            gateway = profile.gateway,
            dhcp = profile.dhcp,
            source = "diagnostic-name-config"
        )
        // Saved before the fields and info view are refreshed, so the store and the screen agree.
        XprinterPrinterStore.save(this, updated)
        populateNetworkFields(updated)
        updateNetworkInfoViews(updated)
        if (showToast) toast("Nome reale stampante aggiornato")
        appendLog("$logPrefix: ${updated.name} MAC=${updated.macAddress} IP=${updated.ipAddress} verificato")
        // The status sync is reached only after a verified name change.
        syncPrinterStatus("diagnostic_printer_name_config")
    }

    private suspend fun readFullDiagnostic() {
        val ip = printerIp
        val port = printerPort
        // A DIGREPORT parse failure reads as an empty report.
        val report = runCatching { XprinterPrinterConfigClient.readFullDiagnosticReport(this, ip, port) }
            .onFailure { appendLog("Diagnostica completa: errore lettura DIGREPORT: $it") }
            .getOrDefault(emptyMap())
        withContext(Dispatchers.Main) { showFullPrinterDiagnostic(report, ip, port) }
    }

    private suspend fun sendRawCommand() {
        // Not trimmed, unlike the other fields: the command is sent exactly as typed.
        val command = etRawCommand.text.toString()
        // Any exception becomes a not-sent result carrying the exception text, so the display path
        // stays the same.
        val result = runCatching {
            XprinterPrinterConfigClient.sendRawDiagnosticCommand(this, printerIp, printerPort, command, readResponse = true)
        }.getOrElse { XprinterRawDiagnosticResult(sent = false, detail = it.toString()) }
        withContext(Dispatchers.Main) { showRawDiagnosticResult(result, "Comando raw", null) }
    }

    private suspend fun runTcpCommand(label: String, action: (XprinterTcpClient) -> Boolean) {
        // use closes the client after the action, whether connect or the action failed.
        XprinterTcpClient(this, printerIp, printerPort).use { client ->
            if (!client.connect()) {
                withContext(Dispatchers.Main) { runTcpCommandFailedToast(label) }
            } else {
                // The action runs on the IO thread with the connected client, and its Boolean
                // picks the result toast.
                val ok = action(client)
                withContext(Dispatchers.Main) { runTcpCommandResultToast(ok, label) }
            }
        }
    }

    /**
     * Pairs each label with its value and drops any entry that is null or blank. firmwareVersion
     * "V1" with a null serialNumber gives "Version: V1" and no Serial NO line.
     */
    internal fun formatPrinterConfiguration(config: XprinterPrinterConfiguration): String = listOf(
        "Version" to config.firmwareVersion, "Serial NO" to config.serialNumber, "Check Sum" to config.checksum,
        "Mileage" to config.mileage, "Cutting Counter" to config.cutterCounter, "DPI" to config.dpi,
        "Paper Width (inch)" to config.paperWidthInch, "Paper Height (inch)" to config.paperHeightInch,
        "Media Sensor" to config.sensorMode, "Gap (inch)" to config.gapInch, "Gap Offset (inch)" to config.gapOffsetInch,
        "Speed (inch/s)" to config.speedInch, "D Speed" to config.dSpeedInch, "Z Speed" to config.zSpeedInch,
        "Density" to config.density, "Density Base" to config.densityBase, "Direction" to config.direction,
        "Mirror" to config.mirror, "Code Page" to config.codepage, "Country Code" to config.countryCode,
        "Post-Print Action" to config.postPrintAction, "Cut Piece" to config.cutterPiece,
        "Reference X" to config.referenceX, "Reference Y" to config.referenceY, "Offset (dot)" to config.offsetDots,
        "Shift Y" to config.shift, "Shift X" to config.shiftX, "Ribbon" to config.ribbon,
        "Head-up Sensor" to config.headSensor, "Reprint After Error" to config.reprintAfterError,
        "Maximum Length (inch)" to config.maxLengthInch, "Gap Inten" to config.gapIntensity,
        "Bline Inten" to config.blineIntensity, "Continuous Inten" to config.continuousIntensity,
        "Gap Sensor" to config.gapSensor, "Bline Sensor" to config.blineSensor
    ).filter { (_, value) -> value != null && value.toString().isNotBlank() }
        .joinToString("\n") { (label, value) -> "$label: $value" }

    /**
     * A single-line summary; unlike formatPrinterConfiguration it keeps null values, which print
     * as "null".
     */
    internal fun compactPrinterConfiguration(config: XprinterPrinterConfiguration): String =
        "size=${config.paperWidthInch}x${config.paperHeightInch}in sensor=${config.sensorMode} gap=${config.gapInch}/${config.gapOffsetInch}in " +
            "speed=${config.speedInch} density=${config.density} dir=${config.direction} codepage=${config.codepage} " +
            "post=${config.postPrintAction} ref=${config.referenceX},${config.referenceY} offset=${config.offsetDots}"

    /**
     * A header line with sent and verified, then the detail, one "- " line per mismatch, and the
     * readback block when there is one.
     */
    internal fun formatPrinterConfigApplyResult(result: XprinterPrinterConfigApplyResult): String = buildString {
        append("Inviato: ${if (result.sent) "si" else "no"}  Verificato: ${if (result.verified) "si" else "no"}\n")
        append(result.detail)
        result.mismatches.forEach { append("\n- $it") }
        result.readback?.let { append("\n\nLetto:\n" + formatPrinterConfiguration(it)) }
    }

    /**
     * One line per entry, in the map's iteration order.
     */
    internal fun formatDiagnosticReport(report: Map<String, String>): String =
        report.entries.joinToString("\n") { formatDiagnosticReportEntry(it) }
}
