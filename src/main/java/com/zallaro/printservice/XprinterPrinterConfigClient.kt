/*
 * Reads and writes a label printer's configuration over TCP using plain-text diagnostic and
 * setting commands. A read sends an interface command and then one report command per field code:
 * first over one shared socket, then over one socket per field, then through LanPrinterConnection,
 * with an extra pass for critical fields. Each reply is reduced to printable ASCII, cut down to
 * one value per code, and parsed into a configuration with range checks. A write builds a command
 * list from an update, sends it raw with an SDK fallback, waits, reads back, and compares against
 * tolerances. The object holds only immutable lookup tables, and every network call opens and
 * closes its own socket or connection.
 */
package com.zallaro.printservice

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.Locale
import kotlin.math.abs
import timber.log.Timber

/**
 * The calls share no mutable state. Every method that touches the network blocks the calling
 * thread with socket I/O and Thread.sleep, so on Android it has to run off the main thread.
 */
object XprinterPrinterConfigClient {
    /**
     * Pause after each command write when sending configuration, on both the raw socket path and
     * the SDK path.
     */
    private const val CONFIG_COMMAND_SETTLE_MS = 240L
    /**
     * Pause between connecting and writing the first configuration command, on both send paths.
     */
    private const val CONFIG_CONNECT_SETTLE_MS = 160L
    /**
     * Connect timeout for every raw socket and every LanPrinterConnection this object opens.
     */
    private const val CONNECT_TIMEOUT_MS = 2500
    const val DEFAULT_CODEPAGE = "UTF-8"
    const val DEFAULT_DENSITY = 3.0f
    const val DEFAULT_DIRECTION = 1
    private const val DEFAULT_DPI = 203.0f
    const val DEFAULT_GAP_INCH = 0.125f
    /**
     * Matches DEFAULT_HEIGHT_MM converted to inches: 150 / 25.4 = 5.905512.
     */
    const val DEFAULT_HEIGHT_INCH = 5.905512f
    const val DEFAULT_HEIGHT_MM = 150.0f
    const val DEFAULT_POST_PRINT_ACTION = "TEAR"
    const val DEFAULT_SENSOR_MODE = "GAP"
    const val DEFAULT_SPEED_INCH = 6.0f
    /**
     * Matches DEFAULT_WIDTH_MM converted to inches: 100 / 25.4 = 3.937008.
     */
    const val DEFAULT_WIDTH_INCH = 3.937008f
    const val DEFAULT_WIDTH_MM = 100.0f
    /**
     * Written before every report query: as its own write on raw sockets, and as a prefix joined
     * to the query string on the SDK path.
     */
    private const val DIAGNOSTIC_INTERFACE_COMMAND = "DIGNOSTIC DIGINTERFACE NET\r\n"
    const val MILLIMETERS_PER_INCH = 25.4f
    /**
     * Default read timeout for readReportFields. Also used for raw configuration sends and for raw
     * diagnostic replies.
     */
    private const val READ_TIMEOUT_MS = 1500
    /**
     * How many misses in a row the sequenced read allows, while it still has no value, before it
     * gives up on the socket and lets the caller try a new one.
     */
    private const val SEQUENCED_EMPTY_ABORT_AFTER = 3
    /**
     * Per-field read budget on the shared socket. Fields in sensorSeriesFields get 1000 ms
     * instead.
     */
    private const val SEQUENCED_READ_TIMEOUT_MS = 700
    /**
     * Quiet time after the last received byte that ends a reply on the shared socket. It is
     * shorter than SETTLE_WINDOW_MS, which keeps the per-field loop fast.
     */
    private const val SEQUENCED_SETTLE_WINDOW_MS = 120
    /**
     * Quiet window used by the per-field socket reads and by raw diagnostic replies.
     */
    private const val SETTLE_WINDOW_MS = 220

    // Fields whose readback is retried when the first pass misses them.
    private val criticalReadbackFields: Set<String> = setOf(
        "REPSPEED",
        "REPDENSITY",
        "REPPAPERWIDTH",
        "REPPAPERHEIGHT",
        "REPSENSORMODE",
        "REPGAPSIZE",
        "REPGAPOFFSET",
        "REPPRINTOUT",
        "REPREFERENCEX",
        "REPREFERENCEY",
        "REPDIRCTION",
        "REPOFFSET",
        "REPCODEPAGE"
    )

    /**
     * Ordered request list for readFullDiagnosticReport. REPCUTTERCOUNTER appears twice;
     * readReportFields and reportCommands both apply distinct, so it is queried only once.
     */
    val fullDiagnosticReportFields: List<String> = listOf(
        "REPVER",
        "REPSERIAL",
        "REPCHECKSUM",
        "REPMILAGE",
        "REPCUTTERCOUNTER",
        "",
        "REPSPEED",
        "REPDSPEED",
        "",
        "REPDENSITY",
        "REPDENSITYBASE",
        "REPPAPERWIDTH",
        "REPPAPERHEIGHT",
        "REPSENSORMODE",
        "REPGAPSIZE",
        "REPGAPOFFSET",
        "REPDIRCTION",
        "REPCODEPAGE",
        "REPCOUNTRY",
        "REPHEAD",
        "REPGAPSENSOR",
        "REPBLINESENSOR",
        "REPGAPINTEN",
        "REPBLINEINTEN",
        "REPCONINTEN",
        "REPPRINTOUT",
        "REPCUTTERPIECE",
        "REPCUTTERCOUNTER",
        "REPDCUTTEREQUIPPED",
        "REPREPRINT",
        "REPMAXLENGTH",
        "REPRIBBON",
        "REPMIRROR",
        "REPSHIFT",
        "REPSHIFTBASE",
        "REPSHIFTX",
        "REPSHIFTXBASE",
        "REPOFFSET",
        "REPOFFSETBASE",
        "REPREFERENCEX",
        "REPREFERENCEY",
        "REPDCOLUMNOFFSET",
        "REPDROWOFFSET",
        "REPDPRESENTSENSOR",
        "REPZPRINTMODE",
        "REPZFEEDPOWERUP",
        "REPZFEEDHEADCLOSE",
        "REPZLABELSHIFT",
        "REPMACADDR",
        "REPCONFIGIP",
        "REPGATEWAY",
        "REPIPMASK"
    )

    /**
     * Display labels for the diagnostic tool. extractReportValue also uses a code's label to find
     * and strip the line that carries the value.
     */
    private val diagnosticToolLabels: Map<String, String> = mapOf(
        "REPVER" to "Version",
        "REPSERIAL" to "Serial NO",
        "REPCHECKSUM" to "Check Sum",
        "REPMILAGE" to "Mileage",
        "REPCUTTERCOUNTER" to "Cutting Counter",
        "" to "DPI",
        "REPSPEED" to "Speed",
        "REPDSPEED" to "D Speed",
        "" to "Z Speed",
        "REPDENSITY" to "Density",
        "REPDENSITYBASE" to "Density Base",
        "REPPAPERWIDTH" to "Paper Width",
        "REPPAPERHEIGHT" to "Paper Height",
        "REPSENSORMODE" to "Media Sensor",
        "REPGAPSIZE" to "Gap",
        "REPGAPOFFSET" to "Gap Offset",
        "REPPRINTOUT" to "Post-Print Action",
        "REPCUTTERPIECE" to "Cut Piece",
        "REPREFERENCEX" to "Reference X",
        "REPREFERENCEY" to "Reference Y",
        "REPDIRCTION" to "Direction",
        "REPMIRROR" to "Mirror",
        "REPOFFSET" to "Offset",
        "REPSHIFT" to "Shift Y",
        "REPSHIFTX" to "Shift X",
        "REPRIBBON" to "Ribbon",
        "REPCODEPAGE" to "Code Page",
        "REPCOUNTRY" to "Country Code",
        "REPHEAD" to "Head-up Sensor",
        "REPREPRINT" to "Reprint After Error",
        "REPMAXLENGTH" to "Maximum Length",
        "REPGAPINTEN" to "Gap Inten",
        "REPBLINEINTEN" to "Bline Inten",
        "REPCONINTEN" to "Continuous Inten",
        "REPGAPSENSOR" to "Gap Sensor",
        "REPBLINESENSOR" to "Bline Sensor"
    )

    /**
     * Holds the same thirteen codes as criticalReadbackFields. Here it only sets the editable flag
     * on each DiagnosticToolField.
     */
    private val diagnosticToolEditableCodes: Set<String> = setOf(
        "REPSPEED",
        "REPDENSITY",
        "REPPAPERWIDTH",
        "REPPAPERHEIGHT",
        "REPSENSORMODE",
        "REPGAPSIZE",
        "REPGAPOFFSET",
        "REPPRINTOUT",
        "REPREFERENCEX",
        "REPREFERENCEY",
        "REPDIRCTION",
        "REPOFFSET",
        "REPCODEPAGE"
    )

    /**
     * Object properties initialise in declaration order. diagnosticToolLabels and
     * diagnosticToolEditableCodes must therefore stay above this list, or the map call would see
     * them uninitialised. A code with no label uses the code itself as its label.
     */
    val diagnosticToolCommonFields: List<DiagnosticToolField> = listOf(
        "REPVER",
        "REPSERIAL",
        "REPCHECKSUM",
        "REPMILAGE",
        "REPCUTTERCOUNTER",
        "",
        "REPSPEED",
        "REPDSPEED",
        "",
        "REPDENSITY",
        "REPDENSITYBASE",
        "REPPAPERWIDTH",
        "REPPAPERHEIGHT",
        "REPSENSORMODE",
        "REPGAPSIZE",
        "REPGAPOFFSET",
        "REPPRINTOUT",
        "REPCUTTERPIECE",
        "REPREFERENCEX",
        "REPREFERENCEY",
        "REPDIRCTION",
        "REPMIRROR",
        "REPOFFSET",
        "REPOFFSETBASE",
        "REPSHIFT",
        "REPSHIFTBASE",
        "REPSHIFTX",
        "REPSHIFTXBASE",
        "REPRIBBON",
        "REPCODEPAGE",
        "REPCOUNTRY",
        "REPHEAD",
        "REPREPRINT",
        "REPMAXLENGTH",
        "REPGAPINTEN",
        "REPBLINEINTEN",
        "REPCONINTEN",
        "REPGAPSENSOR",
        "REPBLINESENSOR"
    ).map { code ->
        DiagnosticToolField(code, diagnosticToolLabels[code] ?: code, code in diagnosticToolEditableCodes)
    }

    /**
     * Field order for readConfiguration. sequencedReportFieldCodes is derived from it, so adding a
     * code here also makes that code eligible for the single-socket read.
     */
    val printerConfigurationFields: List<String> = diagnosticToolCommonFields.map { it.code }

    // Requests made up only of these codes can be read over a single socket.
    private val sequencedReportFieldCodes: Set<String> = printerConfigurationFields.toSet()

    /**
     * These codes can return several values. They get a longer timeout on the shared socket, and
     * batched or tuple parsing joins their values with commas instead of keeping one.
     */
    private val sensorSeriesFields: Set<String> = setOf("REPGAPSENSOR", "REPBLINESENSOR")

    /**
     * One prebuilt query per distinct code. Every lookup elsewhere falls back to building the same
     * string for codes missing from the map, so unknown codes can still be queried.
     */
    private val reportCommands: Map<String, String> = fullDiagnosticReportFields
        .distinct()
        .associateWith { code -> "DIGNOSTIC DIGREPORT $code\r\n" }

    /**
     * Exposes the private interface command so tests can assert the exact bytes sent.
     */
    internal fun diagnosticInterfaceCommandForTest(): String = DIAGNOSTIC_INTERFACE_COMMAND

    /**
     * Forces paper size and gap to the defaults but carries over gap offset, sensor mode, speed,
     * density, direction and post-print action from current when present. A blank string in
     * current counts as absent. Reference and offset are not passed, so they take whatever
     * defaults the update type declares.
     */
    fun defaultZallaroUpdate(
        current: XprinterPrinterConfiguration? = null,
        codepage: String = current?.codepage?.takeIf { it.isNotBlank() } ?: DEFAULT_CODEPAGE
    ): XprinterPrinterConfigUpdate =
        XprinterPrinterConfigUpdate(
            paperWidthInch = DEFAULT_WIDTH_INCH,
            paperHeightInch = DEFAULT_HEIGHT_INCH,
            gapInch = DEFAULT_GAP_INCH,
            gapOffsetInch = current?.gapOffsetInch ?: 0f,
            sensorMode = current?.sensorMode?.takeIf { it.isNotBlank() } ?: DEFAULT_SENSOR_MODE,
            speedInch = current?.speedInch ?: DEFAULT_SPEED_INCH,
            density = current?.density ?: DEFAULT_DENSITY,
            direction = current?.direction ?: DEFAULT_DIRECTION,
            codepage = codepage,
            postPrintAction = current?.postPrintAction?.takeIf { it.isNotBlank() } ?: DEFAULT_POST_PRINT_ACTION
        )

    /**
     * Kept only as an alias; it forwards both arguments unchanged.
     */
    @Deprecated("Use defaultZallaroUpdate", ReplaceWith("defaultZallaroUpdate(current, codepage)"))
    fun default4x6Update(
        current: XprinterPrinterConfiguration? = null,
        codepage: String = current?.codepage?.takeIf { it.isNotBlank() } ?: DEFAULT_CODEPAGE
    ): XprinterPrinterConfigUpdate = defaultZallaroUpdate(current, codepage)

    /**
     * Unlike defaultZallaroUpdate, this ignores any current configuration. Every value is fixed,
     * including reference 0,0 and an offset of 0 dots.
     */
    fun zallaroSetupUpdate(): XprinterPrinterConfigUpdate =
        XprinterPrinterConfigUpdate(
            paperWidthInch = DEFAULT_WIDTH_INCH,
            paperHeightInch = DEFAULT_HEIGHT_INCH,
            gapInch = DEFAULT_GAP_INCH,
            gapOffsetInch = 0f,
            sensorMode = DEFAULT_SENSOR_MODE,
            speedInch = DEFAULT_SPEED_INCH,
            density = DEFAULT_DENSITY,
            direction = DEFAULT_DIRECTION,
            codepage = DEFAULT_CODEPAGE,
            postPrintAction = DEFAULT_POST_PRINT_ACTION,
            referenceX = 0,
            referenceY = 0,
            offsetDots = 0
        )

    /**
     * A second alias with the same forwarding as default4x6Update.
     */
    @Deprecated("Use defaultZallaroUpdate", ReplaceWith("defaultZallaroUpdate(current, codepage)"))
    fun default100x150Update(
        current: XprinterPrinterConfiguration? = null,
        codepage: String = current?.codepage?.takeIf { it.isNotBlank() } ?: DEFAULT_CODEPAGE
    ): XprinterPrinterConfigUpdate = defaultZallaroUpdate(current, codepage)

    /**
     * Returns null only when no field came back at all. A partial read still produces a
     * configuration, with null or empty values for the missing fields.
     */
    fun readConfiguration(context: Context, ipAddress: String, port: Int): XprinterPrinterConfiguration? {
        val rawValues = readReportFields(context, ipAddress, port, printerConfigurationFields, READ_TIMEOUT_MS)
        if (rawValues.isEmpty()) return null
        return parseReportValues(rawValues)
    }

    /**
     * Uses a 1200 ms per-read timeout instead of READ_TIMEOUT_MS. The result can include codes the
     * list never asked for, when one reply decodes as a compact full report.
     */
    fun readFullDiagnosticReport(context: Context, ipAddress: String, port: Int): Map<String, String> =
        readReportFields(context, ipAddress, port, fullDiagnosticReportFields, 1200)

    /**
     * Gathers report values in up to four passes: raw, then SDK for missing fields, then raw and
     * SDK again for critical fields still missing, using a longer timeout. It then turns each
     * reply into a value and drops blanks.
     */
    fun readReportFields(
        context: Context,
        ipAddress: String,
        port: Int,
        fields: List<String>,
        readTimeoutMs: Int = READ_TIMEOUT_MS
    ): Map<String, String> {
        // Normalising before dedupe means " repspeed" and "REPSPEED" become a single request.
        // Locale.US keeps uppercasing independent of the device language.
        val requestedFields = fields
            .map { it.trim().uppercase(Locale.US) }
            .filter { it.isNotBlank() }
            .distinct()

        // Insertion order follows the request order. Later passes only query fields that are
        // absent, so they never overwrite a value already read.
        val values = LinkedHashMap<String, String>()
        values.putAll(queryReportValuesRaw(context, ipAddress, port, requestedFields, readTimeoutMs))

        var missingFields = requestedFields.filter { !values.containsKey(it) }
        // When every requested code can use the sequenced socket (as with readConfiguration), only
        // critical fields get the SDK pass. For example, if REPMILAGE and REPSPEED are both
        // missing, only REPSPEED is retried. Mixed requests retry every missing field.
        if (requestedFields.isNotEmpty() && requestedFields.all { it in sequencedReportFieldCodes }) {
            missingFields = missingFields.filter { it in criticalReadbackFields }
        }
        if (missingFields.isNotEmpty()) {
            values.putAll(queryReportValuesViaSdk(context, ipAddress, port, missingFields, readTimeoutMs))
        }

        val missingCriticalFields = requestedFields
            .filter { it in criticalReadbackFields }
            .filter { !values.containsKey(it) }
        if (missingCriticalFields.isNotEmpty()) {
            // Second chance with 800 ms more read time, for example 1500 ms becomes 2300 ms, spent
            // only on critical fields that both earlier passes missed.
            val retryTimeoutMs = readTimeoutMs + 800
            values.putAll(queryReportValuesRaw(context, ipAddress, port, missingCriticalFields, retryTimeoutMs))
            val stillMissing = missingCriticalFields.filter { !values.containsKey(it) }
            if (stillMissing.isNotEmpty()) {
                values.putAll(queryReportValuesViaSdk(context, ipAddress, port, stillMissing, retryTimeoutMs))
            }
        }

        // Any single reply that decodes as a compact full report fills in many codes at once. Only
        // the first such reply is used.
        val decodedFullReport = values.values
            .asSequence()
            .map { decodeCompactDiagnosticReport(it) }
            .firstOrNull { it.isNotEmpty() }
            .orEmpty()

        // Map.plus lets the decoded full-report values replace the per-code extractions for the
        // same keys. Codes whose final value is blank are left out rather than returned as empty
        // strings.
        return values
            .mapValues { (code, response) -> extractReportValue(code, response) }
            .plus(decodedFullReport)
            .filterValues { it.isNotBlank() }
    }

    /**
     * Sends the commands, blocks for settleDelayMs, reads the configuration back and checks it
     * against update. sent reports delivery and verified reports a clean comparison. The mismatch
     * and detail texts are user-facing Italian strings.
     */
    fun applyAndVerify(
        context: Context,
        ipAddress: String,
        port: Int,
        update: XprinterPrinterConfigUpdate,
        commands: List<String> = buildApplyCommands(update),
        settleDelayMs: Long = 2_000L
    ): XprinterPrinterConfigApplyResult {
        // A send counts as successful once the raw or SDK path writes every command without error.
        // The printer acknowledging anything is not part of that check.
        val sent = sendCommands(context, ipAddress, port, commands)
        if (!sent) {
            return XprinterPrinterConfigApplyResult(
                sent = false,
                verified = false,
                readback = null,
                mismatches = listOf("Invio TCP fallito"),
                detail = "La stampante non ha accettato la connessione TCP"
            )
        }

        // Gives the printer time to apply the settings before it is queried. A shorter delay risks
        // reading the old values and reporting false mismatches.
        Thread.sleep(settleDelayMs)
        // A readback that throws is logged and treated as no readback, so this method returns a
        // result instead of propagating the exception.
        val readback = runCatching { readConfiguration(context, ipAddress, port) }
            .onFailure { Timber.w(it, "Printer config readback failed from %s:%s", ipAddress, port) }
            .getOrNull()
        if (readback == null || !readback.hasPrinterConfigurationValues()) {
            return XprinterPrinterConfigApplyResult(
                sent = true,
                verified = false,
                readback = readback,
                mismatches = listOf("Lettura Printer Configuration non disponibile dopo l'invio"),
                detail = "Comandi inviati, ma la stampante non ha restituito i valori DIGREPORT"
            )
        }

        // verified is true only when verify produced no messages at all, including no "not read"
        // messages.
        val mismatches = verify(update, readback)
        return XprinterPrinterConfigApplyResult(
            sent = true,
            verified = mismatches.isEmpty(),
            readback = readback,
            mismatches = mismatches,
            detail = if (mismatches.isEmpty()) {
                "Configurazione inviata e verificata"
            } else {
                "Configurazione inviata, ma alcuni valori letti non coincidono"
            }
        )
    }

    /**
     * Same raw-then-SDK delivery as applyAndVerify, with no readback and no verification.
     */
    fun applyCommandsOnly(context: Context, ipAddress: String, port: Int, commands: List<String>): Boolean =
        sendCommands(context, ipAddress, port, commands)

    /**
     * Command order: SIZE, sensor mode, SPEED, DENSITY, DIRECTION, REFERENCE, OFFSET in dots, the
     * optional CODEPAGE, then the post-print SET lines. Direction is clamped to 0..1, so a
     * direction of 5 is sent as "DIRECTION 1,0". CODEPAGE is sent only when the trimmed codepage
     * is not blank.
     */
    fun buildApplyCommands(update: XprinterPrinterConfigUpdate): List<String> {
        val codepage = update.codepage.trim()
        return buildList {
            add("")
            add(formatSizeCommand(update.paperWidthInch, update.paperHeightInch))
            addAll(buildSensorModeSetCommands(update.sensorMode, update.gapInch, update.gapOffsetInch))
            add("SPEED ${formatNumber(update.speedInch)}\r\n")
            add("DENSITY ${formatNumber(update.density)}\r\n")
            add("DIRECTION ${update.direction.coerceIn(0, 1)},0\r\n")
            add("REFERENCE ${update.referenceX},${update.referenceY}\r\n")
            add("OFFSET ${update.offsetDots} dot\r\n")
            if (codepage.isNotBlank()) {
                add("CODEPAGE $codepage\r\n")
            }
            addAll(buildPostPrintActionCommands(update.postPrintAction))
            add("")
        }
    }

    fun buildZallaroSetupCommands(): List<String> =
        buildList {
            // Drops the final entry of the apply list so the extra SET lines come before a new
            // final entry. This keeps both lists' framing the same.
            addAll(buildApplyCommands(zallaroSetupUpdate()).dropLast(1))
            add("SET TEAR OFF\r\n")
            add("SET PEEL OFF\r\n")
            add("SET CUTTER OFF\r\n")
            add("SET TEAR ON\r\n")
            // These lines repeat the TEAR post-print sequence that buildApplyCommands already
            // added, then add SENSOR_REF AUTO, which no update field controls.
            add("SET SENSOR_REF AUTO\r\n")
            add("")
        }

    /**
     * Public form of the sensor-mode mapping, with an optional gap offset. Continuous mode ignores
     * both gap values and sends "GAP 0,0". Any unrecognised or blank mode, including AUTO, falls
     * through to a GAP command.
     */
    fun buildSensorModeCommands(mode: String, gapInch: Float, gapOffsetInch: Float = 0f): List<String> =
        when (mode.trim().uppercase(Locale.US)) {
            "CONTINUO", "CONTINUOUS" -> listOf("GAP 0,0\r\n")
            "BLACK MARK", "BLACKMARK", "BLINE" ->
                listOf("BLINE ${formatNumber(gapInch)},${formatNumber(gapOffsetInch)}\r\n")

            else ->
                listOf("GAP ${formatNumber(gapInch)},${formatNumber(gapOffsetInch)}\r\n")
        }

    /**
     * The copy buildApplyCommands calls. Its mapping is identical to buildSensorModeCommands but
     * it requires the gap offset.
     */
    private fun buildSensorModeSetCommands(mode: String, gapInch: Float, gapOffsetInch: Float): List<String> =
        when (mode.trim().uppercase(Locale.US)) {
            "CONTINUO", "CONTINUOUS" -> listOf("GAP 0,0\r\n")
            "BLACK MARK", "BLACKMARK", "BLINE" ->
                listOf("BLINE ${formatNumber(gapInch)},${formatNumber(gapOffsetInch)}\r\n")

            else ->
                listOf("GAP ${formatNumber(gapInch)},${formatNumber(gapOffsetInch)}\r\n")
        }

    /**
     * Each branch switches the other modes off before enabling one. Input is normalised first, so
     * "1", "t" and "tear" all reach the default TEAR branch, and so does any unrecognised or blank
     * value. CUTTER mode is enabled with "SET CUTTER 1" rather than ON.
     */
    fun buildPostPrintActionCommands(action: String): List<String> =
        when (normalizePostPrintAction(action).uppercase(Locale.US)) {
            "PEEL" ->
                listOf("SET TEAR OFF\r\n", "SET CUTTER OFF\r\n", "SET PEEL ON\r\n")

            "CUTTER" ->
                listOf("SET TEAR OFF\r\n", "SET PEEL OFF\r\n", "SET CUTTER 1\r\n")

            "OFF" ->
                listOf("SET TEAR OFF\r\n", "SET PEEL OFF\r\n", "SET CUTTER OFF\r\n")

            else ->
                listOf("SET TEAR OFF\r\n", "SET PEEL OFF\r\n", "SET CUTTER OFF\r\n", "SET TEAR ON\r\n")
        }

    /**
     * The values are normalised the same way the commands are: direction clamped to 0..1, codepage
     * trimmed, sensor mode and post-print action normalised. A saved map therefore rebuilds the
     * same commands. Insertion order is fixed.
     */
    fun saveableFields(update: XprinterPrinterConfigUpdate): Map<String, String> =
        linkedMapOf(
            "paperWidthInch" to formatNumber(update.paperWidthInch),
            "paperHeightInch" to formatNumber(update.paperHeightInch),
            "gapInch" to formatNumber(update.gapInch),
            "gapOffsetInch" to formatNumber(update.gapOffsetInch),
            "sensorMode" to normalizeSensorMode(update.sensorMode),
            "speedInch" to formatNumber(update.speedInch),
            "density" to formatNumber(update.density),
            "direction" to update.direction.coerceIn(0, 1).toString(),
            "codepage" to update.codepage.trim(),
            "postPrintAction" to normalizePostPrintAction(update.postPrintAction),
            "referenceX" to update.referenceX.toString(),
            "referenceY" to update.referenceY.toString(),
            "offsetDots" to update.offsetDots.toString()
        )

    /**
     * Matching is case-insensitive and ignores surrounding whitespace. PRINT must stand alone or
     * be followed by a space. The other names are plain prefixes, so " selftest " and "GAPDETECTX"
     * are both blocked.
     */
    fun isPaperConsumingCommand(command: String): Boolean {
        val normalized = command.trim().uppercase(Locale.US)
        return normalized.startsWith("PRINT ") ||
            normalized == "PRINT" ||
            normalized.startsWith("FORMFEED") ||
            normalized.startsWith("SELFTEST") ||
            normalized.startsWith("GAPDETECT") ||
            normalized.startsWith("BLINEDETECT") ||
            normalized.startsWith("AUTODETECT")
    }

    /**
     * Sends user-typed lines for diagnostics. An empty input sends nothing. One paper-consuming
     * line blocks the whole batch before any byte is written. Otherwise the raw socket is tried
     * first and the SDK is used as a fallback.
     */
    fun sendRawDiagnosticCommand(
        context: Context,
        ipAddress: String,
        port: Int,
        rawCommand: String,
        readResponse: Boolean
    ): XprinterRawDiagnosticResult {
        val commands = normalizeRawCommands(rawCommand)
        if (commands.isEmpty()) {
            return XprinterRawDiagnosticResult(sent = false, detail = "")
        }
        // Every line is checked. A blocked command anywhere in the batch blocks all of them, not
        // just the lines that follow it.
        val blocked = commands.firstOrNull(this::isPaperConsumingCommand)
        if (blocked != null) {
            return XprinterRawDiagnosticResult(
                sent = false,
                detail = "Comando bloccato: consuma etichette"
            )
        }
        val rawResult = sendRawDiagnosticCommandRaw(context, ipAddress, port, commands, readResponse)
        // Falls back only when the raw path both failed and returned nothing. A raw send that
        // succeeded without a reply is accepted as final.
        return if (rawResult.sent || rawResult.response.isNotBlank()) {
            rawResult
        } else {
            sendRawDiagnosticCommandViaSdk(context, ipAddress, port, commands, readResponse)
        }
    }

    /**
     * Turns the code-to-reply map into a typed configuration. Each numeric field is parsed and
     * then range-checked, so an out-of-range reading becomes null instead of being clamped. For
     * example, a direction outside 0..1 is treated as unread. rawValues keeps the extracted and
     * decoded values, not the original replies.
     */
    fun parseReportValues(rawValues: Map<String, String>): XprinterPrinterConfiguration {
        val decodedFullReport = rawValues.values
            .asSequence()
            .map { decodeCompactDiagnosticReport(it) }
            .firstOrNull { it.isNotEmpty() }
            .orEmpty()

        val values = rawValues
            .mapValues { (code, response) -> extractReportValue(code, response) }
            .plus(decodedFullReport)

        // Normalised once here so that verify compares normalised values on both sides.
        val codepage = normalizeCodepage(values["REPCODEPAGE"].orEmpty())

        return XprinterPrinterConfiguration(
            firmwareVersion = values["REPVER"].orEmpty(),
            serialNumber = values["REPSERIAL"].orEmpty(),
            checksum = values["REPCHECKSUM"].orEmpty(),
            mileage = values["REPMILAGE"].orEmpty(),
            cutterCounter = values["REPCUTTERCOUNTER"].orEmpty(),
            dpi = parseIntInRange(values[""], 100, 1_200),
            speedInch = parseFloatInRange(values["REPSPEED"], 0.5f, 20f),
            dSpeedInch = parseFloatInRange(values["REPDSPEED"], 0.5f, 20f),
            zSpeedInch = parseFloatInRange(values[""], 0.5f, 20f),
            density = parseFloatInRange(values["REPDENSITY"], 0f, 30f),
            densityBase = parseFloatInRange(values["REPDENSITYBASE"], 0f, 30f),
            paperWidthInch = parseInchField(values["REPPAPERWIDTH"], 0.5f, 12f),
            paperHeightInch = parseInchField(values["REPPAPERHEIGHT"], 0.5f, 24f),
            sensorMode = normalizeSensorMode(values["REPSENSORMODE"].orEmpty()),
            gapInch = parseDotBackedInchField(values["REPGAPSIZE"], 0f, 1f),
            gapOffsetInch = parseDotBackedInchField(values["REPGAPOFFSET"], -1f, 1f),
            postPrintAction = normalizePostPrintAction(values["REPPRINTOUT"].orEmpty()),
            cutterPiece = parseIntInRange(values["REPCUTTERPIECE"], 0, 99_999),
            referenceX = parseIntInRange(values["REPREFERENCEX"], -9_999, 9_999),
            referenceY = parseIntInRange(values["REPREFERENCEY"], -9_999, 9_999),
            direction = parseIntInRange(values["REPDIRCTION"], 0, 1),
            mirror = values["REPMIRROR"].orEmpty(),
            offsetDots = parseIntInRange(values["REPOFFSET"], -9_999, 9_999),
            shift = parseFloatInRange(values["REPSHIFT"], -999f, 999f),
            shiftX = parseFloatInRange(values["REPSHIFTX"], -999f, 999f),
            ribbon = normalizeOnOff(values["REPRIBBON"].orEmpty()),
            codepage = codepage,
            countryCode = values["REPCOUNTRY"].orEmpty(),
            headSensor = normalizeOnOff(values["REPHEAD"].orEmpty()),
            reprintAfterError = normalizeOnOff(values["REPREPRINT"].orEmpty()),
            maxLengthInch = parseInchField(values["REPMAXLENGTH"], 0f, 100f),
            gapIntensity = parseIntInRange(values["REPGAPINTEN"], 0, 15),
            blineIntensity = parseIntInRange(values["REPBLINEINTEN"], 0, 15),
            continuousIntensity = parseIntInRange(values["REPCONINTEN"], 0, 15),
            gapSensor = values["REPGAPSENSOR"].orEmpty(),
            blineSensor = values["REPBLINESENSOR"].orEmpty(),
            rawValues = values
        )
    }

    /**
     * Returns user-facing messages; an empty list means the readback matches. Width and height
     * tolerate 0.12 inch, gap and gap offset 0.04, speed and density 0.25. Direction, reference
     * and offset must match exactly. Codepage and post-print action are compared only when both
     * sides are known.
     */
    fun verify(
        update: XprinterPrinterConfigUpdate,
        readback: XprinterPrinterConfiguration
    ): List<String> = buildList {
        checkFloat("Larghezza", update.paperWidthInch, readback.paperWidthInch, 0.12f, "inch")
        checkPaperHeight(update.paperHeightInch, readback.paperHeightInch, readback.gapInch)
        // A blank requested mode is checked as GAP, matching the GAP fallback in the command
        // builder. An AUTO request accepts any sensor mode the printer reports.
        val expectedSensor = normalizeSensorMode(update.sensorMode).ifBlank { "GAP" }
        val readSensor = normalizeSensorMode(readback.sensorMode)
        if (readSensor.isBlank()) {
            add("Media Sensor non letto")
        } else if (expectedSensor != "AUTO" && expectedSensor != readSensor) {
            add("Media Sensor atteso $expectedSensor, letto $readSensor")
        }
        // Black-mark mode skips the gap check. Continuous mode expects a gap of 0, so a readback
        // of 0.03 inch passes within the 0.04 tolerance.
        if (expectedSensor != "BLINE") {
            checkFloat("Gap", if (expectedSensor == "CONTINUOUS") 0f else update.gapInch, readback.gapInch, 0.04f, "inch")
        }
        // Gap offset is compared only in GAP mode. This includes the blank-mode case, which was
        // mapped to GAP above.
        if (expectedSensor == "GAP") {
            checkFloat("Gap Offset", update.gapOffsetInch, readback.gapOffsetInch, 0.04f, "inch")
        }
        checkFloat("Speed", update.speedInch, readback.speedInch, 0.25f, "inch/s")
        checkFloat("Density", update.density, readback.density, 0.25f, "")
        // The expected value is clamped the same way buildApplyCommands clamps it, so a requested
        // 5 is compared against 1.
        if (readback.direction == null) {
            add("Direzione non letta")
        } else if (readback.direction != update.direction.coerceIn(0, 1)) {
            add("Direzione attesa ${update.direction.coerceIn(0, 1)}, letta ${readback.direction}")
        }
        val expectedCodepage = normalizeCodepage(update.codepage)
        val actualCodepage = normalizeCodepage(readback.codepage)
        // An unread codepage is silently accepted, unlike the numeric fields, which report "non
        // letto" when missing.
        if (expectedCodepage.isNotBlank() && actualCodepage.isNotBlank() && expectedCodepage != actualCodepage) {
            add("Codepage attesa $expectedCodepage, letta $actualCodepage")
        }
        checkInt("Reference X", update.referenceX, readback.referenceX)
        checkInt("Reference Y", update.referenceY, readback.referenceY)
        checkInt("Offset", update.offsetDots, readback.offsetDots)
        val expectedPostPrint = normalizePostPrintAction(update.postPrintAction)
        val actualPostPrint = normalizePostPrintAction(readback.postPrintAction)
        if (expectedPostPrint.isNotBlank() && actualPostPrint.isNotBlank() && expectedPostPrint != actualPostPrint) {
            add("Post-print atteso $expectedPostPrint, letto $actualPostPrint")
        }
    }

    fun formatNumber(value: Float): String =
        String.format(Locale.US, "", value)
            .trimEnd('0')
            .trimEnd(*charArrayOf())
            .ifBlank { "0" }

    fun formatSizeNumber(value: Float): String =
        String.format(Locale.US, "", value)

    fun formatMillimeterNumber(value: Float): String =
        String.format(Locale.US, "", value)
            .trimEnd('0')
            .trimEnd(*charArrayOf())
            .ifBlank { "0" }

    /**
     * Width and height are converted from inches to millimetres before formatting. The defaults
     * 3.937008 × 25.4 and 5.905512 × 25.4 come to about 100 and 150.
     */
    fun formatSizeCommand(widthInch: Float, heightInch: Float, lineEnding: String = "\r\n"): String =
        "SIZE " + formatMillimeterNumber(widthInch * MILLIMETERS_PER_INCH) + "" +
            formatMillimeterNumber(heightInch * MILLIMETERS_PER_INCH) + "" + lineEnding

    /**
     * Uses the single-socket read when every code can use it: up to two attempts with a 240 ms
     * pause, and the first non-empty result is returned even if it is partial. Otherwise, or if
     * both attempts return nothing, each field gets its own socket. The sequenced path uses its
     * own timeouts and ignores readTimeoutMs.
     */
    private fun queryReportValuesRaw(
        context: Context,
        ipAddress: String,
        port: Int,
        fields: List<String>,
        readTimeoutMs: Int
    ): Map<String, String> {
        if (fields.isNotEmpty() && fields.all { it in sequencedReportFieldCodes }) {
            repeat(2) { attempt ->
                val sequenced = queryReportValuesRawSequenced(context, ipAddress, port, fields)
                // A partial map is returned as-is. Filling in the missing fields is left to
                // readReportFields' later passes.
                if (!sequenced.isNullOrEmpty()) return sequenced
                // The pause comes only between the two attempts, not after the second one.
                if (attempt == 0) Thread.sleep(240)
            }
        }

        // Each field gets fresh sockets with up to three tries and a 60 ms gap before the next
        // field, so a long field list can take several seconds.
        return buildMap {
            fields.forEach { code ->
                val response = querySingleReportValueRawWithRetry(context, ipAddress, port, code, readTimeoutMs)
                if (response != null) put(code, response)
                Thread.sleep(60)
            }
        }
    }

    /**
     * Reads many fields over one connection: it drains stale bytes, sends the interface command,
     * drains that command's reply, then writes each report query and reads its answer in turn. It
     * returns null when no socket can be created or any step throws. It can also return an empty
     * map after an early abort.
     */
    private fun queryReportValuesRawSequenced(
        context: Context,
        ipAddress: String,
        port: Int,
        fields: List<String>
    ): Map<String, String>? {
        val socket = createSocket(context) ?: return null
        val startedAt = System.currentTimeMillis()
        return try {
            socket.tcpNoDelay = true
            socket.connect(InetSocketAddress(ipAddress, port), CONNECT_TIMEOUT_MS)
            socket.soTimeout = SEQUENCED_READ_TIMEOUT_MS
            val input = socket.getInputStream()
            val output = socket.getOutputStream()
            // Clears bytes already waiting on the new connection so they are not taken as the
            // first field's answer.
            drainInput(input)
            output.write(DIAGNOSTIC_INTERFACE_COMMAND.toByteArray(Charsets.US_ASCII))
            output.flush()
            Thread.sleep(90)
            // Throws away whatever answered the interface command within 90 ms. Bytes that arrive
            // later can still land in the first field's reply.
            drainInput(input)

            val values = LinkedHashMap<String, String>()
            var consecutiveEmpty = 0
            for (code in fields) {
                val command = reportCommands[code] ?: "DIGNOSTIC DIGREPORT $code\r\n"
                output.write(command.toByteArray(Charsets.US_ASCII))
                output.flush()
                val timeout = if (code in sensorSeriesFields) 1_000 else SEQUENCED_READ_TIMEOUT_MS
                // A reply that is empty after sanitising counts as a miss, the same as a timeout.
                val response = readAvailable(input, socket, timeout, SEQUENCED_SETTLE_WINDOW_MS)
                    ?.let(::sanitizeAscii)
                    ?.takeIf { it.isNotBlank() }
                if (response != null) values[code] = response
                // The miss counter resets on every hit. The loop aborts only while nothing has
                // been read yet, so the first three misses in a row end it with an empty map. Once
                // any value is in, misses never stop the loop.
                if (code in values) {
                    consecutiveEmpty = 0
                } else {
                    consecutiveEmpty += 1
                    if (values.isEmpty() && consecutiveEmpty >= SEQUENCED_EMPTY_ABORT_AFTER) {
                        Timber.w("Printer config sequenced query got no initial fields from %s:%s; retrying on a new socket", ipAddress, port)
                        break
                    }
                }
                // Short gap between queries on the shared socket.
                Thread.sleep(35)
            }
            Timber.i(
                "Printer config sequenced query read %s/%s fields in %sms",
                values.size,
                fields.size,
                System.currentTimeMillis() - startedAt
            )
            values
        } catch (error: Exception) {
            Timber.w(error, "Printer config sequenced query failed to %s:%s", ipAddress, port)
            null
        } finally {
            // Closed in every outcome, and errors from close are ignored so they cannot replace
            // the result.
            runCatching { socket.close() }
        }
    }

    /**
     * Up to three attempts, with waits of 180 ms and then 300 ms between them. A blank reply
     * counts as a failure, and after the third attempt the field is reported as missing with null.
     */
    private fun querySingleReportValueRawWithRetry(
        context: Context,
        ipAddress: String,
        port: Int,
        field: String,
        readTimeoutMs: Int
    ): String? {
        repeat(3) { attempt ->
            val response = querySingleReportValueRaw(context, ipAddress, port, field, readTimeoutMs)
            if (!response.isNullOrBlank()) return response
            if (attempt < 2) Thread.sleep(180L + (attempt * 120L))
        }
        return null
    }

    /**
     * One field per connection: drain, send the interface command, wait 80 ms, send the query,
     * read until the reply settles. Returns null on any exception or socket failure. It can return
     * an empty string after sanitising, which the retry wrapper treats as a miss.
     */
    private fun querySingleReportValueRaw(
        context: Context,
        ipAddress: String,
        port: Int,
        field: String,
        readTimeoutMs: Int
    ): String? {
        val socket = createSocket(context) ?: return null
        return try {
            socket.tcpNoDelay = true
            socket.connect(InetSocketAddress(ipAddress, port), CONNECT_TIMEOUT_MS)
            // Only the initial value; readAvailable sets soTimeout again before every read.
            socket.soTimeout = readTimeoutMs
            val input = socket.getInputStream()
            val output = socket.getOutputStream()
            drainInput(input)

            val query = reportCommands[field] ?: "DIGNOSTIC DIGREPORT $field\r\n"
            output.write(DIAGNOSTIC_INTERFACE_COMMAND.toByteArray(Charsets.US_ASCII))
            output.flush()
            Thread.sleep(80)
            output.write(query.toByteArray(Charsets.US_ASCII))
            output.flush()
            readAvailable(input, socket, readTimeoutMs, SETTLE_WINDOW_MS)
                ?.let(::sanitizeAscii)
        } catch (error: Exception) {
            Timber.w(error, "Printer config query failed for %s to %s:%s", field, ipAddress, port)
            null
        } finally {
            runCatching { socket.close() }
        }
    }

    /**
     * The || short-circuits, so the SDK path runs only when the raw path failed to connect or
     * threw while writing.
     */
    private fun sendCommands(context: Context, ipAddress: String, port: Int, commands: List<String>): Boolean =
        sendCommandsRaw(context, ipAddress, port, commands) ||
            sendCommandsViaSdk(context, ipAddress, port, commands)

    /**
     * Writes each command with a 240 ms pause after it and never reads the socket. A GAP-mode,
     * TEAR update with a codepage builds 14 entries, which adds about 3.4 s of pauses on top of
     * the 160 ms connect settle.
     */
    private fun sendCommandsRaw(context: Context, ipAddress: String, port: Int, commands: List<String>): Boolean {
        val socket = createSocket(context) ?: return false
        return try {
            socket.tcpNoDelay = true
            socket.connect(InetSocketAddress(ipAddress, port), CONNECT_TIMEOUT_MS)
            socket.soTimeout = READ_TIMEOUT_MS
            val output = socket.getOutputStream()
            Thread.sleep(CONFIG_CONNECT_SETTLE_MS)
            commands.forEach { command ->
                output.write(command.toByteArray(Charsets.US_ASCII))
                output.flush()
                Thread.sleep(CONFIG_COMMAND_SETTLE_MS)
            }
            true
        } catch (error: Exception) {
            Timber.w(error, "Printer config send failed to %s:%s", ipAddress, port)
            false
        } finally {
            runCatching { socket.close() }
        }
    }

    /**
     * Uses one SDK connection for all fields. Each query is sent together with the interface
     * command as a single string. A failed connect returns an empty map. An exception partway
     * through discards the values already read, because the map is built inside the try.
     */
    private fun queryReportValuesViaSdk(
        context: Context,
        ipAddress: String,
        port: Int,
        fields: List<String>,
        readTimeoutMs: Int
    ): Map<String, String> {
        val connection = LanPrinterConnection(ipAddress, port, CONNECT_TIMEOUT_MS, context)
        if (!connection.connect()) return emptyMap()

        return try {
            buildMap {
                fields.forEach { code ->
                    val query = reportCommands[code] ?: "DIGNOSTIC DIGREPORT $code\r\n"
                    connection.sendAndRead("$DIAGNOSTIC_INTERFACE_COMMAND$query", readTimeoutMs)
                        ?.takeIf { it.isNotBlank() }
                        ?.let { put(code, it) }
                    Thread.sleep(35)
                }
            }
        } catch (error: Exception) {
            Timber.w(error, "Printer config SDK read fallback failed")
            emptyMap()
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Writes the commands with 90 ms between them, then waits 180 ms and reads once if asked.
     * Unlike the report queries, it sends no interface command and drains nothing first. sent is
     * true whenever the writes succeeded, even if no reply came.
     */
    private fun sendRawDiagnosticCommandRaw(
        context: Context,
        ipAddress: String,
        port: Int,
        commands: List<String>,
        readResponse: Boolean
    ): XprinterRawDiagnosticResult {
        val socket = createSocket(context)
            ?: return XprinterRawDiagnosticResult(sent = false, detail = "Socket TCP non disponibile")
        return try {
            socket.tcpNoDelay = true
            socket.connect(InetSocketAddress(ipAddress, port), CONNECT_TIMEOUT_MS)
            socket.soTimeout = READ_TIMEOUT_MS
            val input = socket.getInputStream()
            val output = socket.getOutputStream()
            commands.forEach { command ->
                output.write(command.toByteArray(Charsets.US_ASCII))
                output.flush()
                Thread.sleep(90)
            }
            val response = if (readResponse) {
                Thread.sleep(180)
                readAvailable(input, socket, READ_TIMEOUT_MS, SETTLE_WINDOW_MS)?.let(::sanitizeAscii).orEmpty()
            } else {
                ""
            }
            XprinterRawDiagnosticResult(
                sent = true,
                response = response,
                detail = when {
                    !readResponse -> "Comando inviato"
                    response.isBlank() -> "Comando inviato, nessuna risposta"
                    else -> "Comando inviato"
                }
            )
        } catch (error: Exception) {
            Timber.w(error, "Raw diagnostic command failed to %s:%s", ipAddress, port)
            XprinterRawDiagnosticResult(sent = false, detail = error.message.orEmpty())
        } finally {
            runCatching { socket.close() }
        }
    }

    /**
     * When a reply is wanted, each command goes through sendAndRead and the non-null replies are
     * joined with newlines. In that mode sent stays true whatever comes back. Without a reply,
     * every command is still attempted, and sent becomes false if any single send failed.
     */
    private fun sendRawDiagnosticCommandViaSdk(
        context: Context,
        ipAddress: String,
        port: Int,
        commands: List<String>,
        readResponse: Boolean
    ): XprinterRawDiagnosticResult {
        val connection = LanPrinterConnection(ipAddress, port, CONNECT_TIMEOUT_MS, context)
        if (!connection.connect()) {
            return XprinterRawDiagnosticResult(sent = false, detail = "Connessione SDK fallita")
        }
        return try {
            val response = StringBuilder()
            var sent = true
            commands.forEach { command ->
                if (readResponse) {
                    connection.sendAndRead(command, READ_TIMEOUT_MS)
                        ?.let {
                            if (response.isNotEmpty()) response.append('\n')
                            response.append(it)
                        }
                } else {
                    // send is evaluated before the && so an earlier failure does not skip the
                    // later commands.
                    sent = connection.send(command) && sent
                }
                Thread.sleep(90)
            }
            val responseText = response.toString().trim()
            XprinterRawDiagnosticResult(
                sent = sent,
                response = responseText,
                detail = when {
                    !readResponse -> "Comando inviato"
                    response.isBlank() -> "Comando inviato, nessuna risposta"
                    else -> "Comando inviato"
                }
            )
        } catch (error: Exception) {
            Timber.w(error, "Raw diagnostic command SDK fallback failed")
            XprinterRawDiagnosticResult(sent = false, detail = error.message.orEmpty())
        } finally {
            connection.disconnect()
        }
    }

    /**
     * all stops at the first failed send, so the remaining commands are not sent. The 240 ms pause
     * still happens after the failed one.
     */
    private fun sendCommandsViaSdk(context: Context, ipAddress: String, port: Int, commands: List<String>): Boolean {
        val connection = LanPrinterConnection(ipAddress, port, CONNECT_TIMEOUT_MS, context)
        if (!connection.connect()) return false
        return try {
            Thread.sleep(CONFIG_CONNECT_SETTLE_MS)
            commands.all {
                val sent = connection.send(it)
                Thread.sleep(CONFIG_COMMAND_SETTLE_MS)
                sent
            }
        } catch (error: Exception) {
            Timber.w(error, "Printer config SDK send fallback failed")
            false
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Prefers the socket factory of the network returned by LanPrinterConnection.getWifiNetwork,
     * which binds the socket to that network. Otherwise it falls back to a default Socket. The
     * socket comes back unconnected, and any creation error gives null.
     */
    private fun createSocket(context: Context): Socket? =
        try {
            LanPrinterConnection.getWifiNetwork(context)?.socketFactory?.createSocket() ?: Socket()
        } catch (error: Exception) {
            Timber.w(error, "Printer config socket creation failed")
            null
        }

    /**
     * Collects bytes until the stream ends, the total timeout passes, or a reply has been quiet
     * for settleWindowMs. With a 700 ms budget, a 120 ms window and bytes at 50 ms, the next read
     * times out near 170 ms, the 120 ms of quiet ends the loop, and the early return saves most of
     * the budget. Returns null when nothing arrived.
     */
    private fun readAvailable(
        input: InputStream,
        socket: Socket,
        readTimeoutMs: Int,
        settleWindowMs: Int
    ): ByteArray? {
        val output = ByteArrayOutputStream()
        val startedAt = System.currentTimeMillis()
        var lastByteAt = startedAt
        val buffer = ByteArray(1024)
        while ((System.currentTimeMillis() - startedAt) < readTimeoutMs) {
            val remainingTimeout = (readTimeoutMs - (System.currentTimeMillis() - startedAt))
                .toInt()
                .coerceAtLeast(80)
            try {
                // Each read blocks for at most the settle window, with both values floored at 80
                // ms. Because of that floor, the last read can run up to 80 ms past readTimeoutMs.
                socket.soTimeout = minOf(remainingTimeout, settleWindowMs.coerceAtLeast(80))
                val count = input.read(buffer)
                if (count > 0) {
                    output.write(buffer, 0, count)
                    lastByteAt = System.currentTimeMillis()
                } else if (count < 0) {
                    break
                }
            } catch (_: SocketTimeoutException) {
                // A timeout before any byte arrives is not final; the loop keeps waiting until the
                // total budget runs out.
                val hasResponse = output.size() > 0
                val settled = hasResponse && (System.currentTimeMillis() - lastByteAt) >= settleWindowMs
                if (settled) break
            }
        }
        return output.toByteArray().takeIf { it.isNotEmpty() }
    }

    /**
     * Reads only what available() reports, without blocking. Bytes that are still in transit stay
     * in the stream for the next read.
     */
    private fun drainInput(input: InputStream) {
        val buffer = ByteArray(512)
        while (input.available() > 0) {
            input.read(buffer, 0, minOf(input.available(), buffer.size))
        }
    }

    /**
     * Keeps carriage return, line feed, tab and printable ASCII 32..126, and drops every other
     * byte. For example, bytes 0, 'O', 'K', 13, 10 become "OK" after the final trim.
     */
    private fun sanitizeAscii(bytes: ByteArray): String {
        val output = StringBuilder(bytes.size)
        bytes.forEach { byte ->
            val code = byte.toInt() and 0xFF
            when {
                code == 0 -> Unit
                code == 26 -> Unit
                code == 13 || code == 10 || code == 9 -> output.append(code.toChar())
                code in 32..126 -> output.append(code.toChar())
                else -> Unit
            }
        }
        return output.toString().trim()
    }

    /**
     * Converts CRLF and lone CR to LF, then splits into lines and drops blank lines. Because each
     * piece is trimmed first, every command ends up with CRLF appended.
     */
    private fun normalizeRawCommands(rawCommand: String): List<String> =
        rawCommand
            .replace("\r\n", "\n")
            .replace('\r', '\n')
            .split(*charArrayOf())
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .map { command -> if (command.endsWith("\n")) command else "$command\r\n" }

    /**
     * Test hook for the private batched parser.
     */
    internal fun parseBatchedReportValuesForTest(fields: List<String>, raw: String): Map<String, String> =
        parseBatchedReportValues(fields, raw)

    /**
     * Assigns a flat list of reported values to fields by position. For example, values ["", "6",
     * "", "10"] with fields [REPSPEED, REPDENSITY] start at index 1, give REPSPEED "6", skip the
     * blank, and give REPDENSITY "10". Fields left over after the values run out are absent.
     */
    private fun parseBatchedReportValues(fields: List<String>, raw: String): Map<String, String> {
        val values = Regex("")
            .findAll(raw)
            .map { it.groupValues[1] }
            .toList()
        if (values.isEmpty()) return emptyMap()

        val byField = LinkedHashMap<String, String>()
        // A blank first value is treated as a leading separator and skipped.
        var index = if (values.firstOrNull().isNullOrBlank()) 1 else 0

        fields.forEach { field ->
            val code = field.trim().uppercase(Locale.US)
            if (index >= values.size) return@forEach
            if (code in sensorSeriesFields) {
                val sensorValues = mutableListOf<String>()
                // A blank entry ends the series and is consumed with it.
                while (index < values.size) {
                    val value = values[index]
                    index += 1
                    if (value.isBlank()) break
                    sensorValues += value
                }
                // A series with no values is left out. The blank that ended it has already been
                // consumed, so the next field starts after it.
                if (sensorValues.isNotEmpty()) byField[code] = sensorValues.joinToString(",")
                return@forEach
            }
            // Blank separators between single-value fields are skipped, so extra blank lines do
            // not shift the later fields.
            while (index < values.size && values[index].isBlank()) {
                index += 1
            }
            if (index < values.size) {
                val value = values[index].takeIf { it.isNotBlank() }
                index += 1
                if (value != null) byField[code] = value
            }
        }
        return byField
    }

    private fun extractReportValue(field: String, raw: String): String {
        val code = field.trim().uppercase(Locale.US)
        val plain = raw
            .replace("", "")
            .replace("", "")
            .split(*charArrayOf())
            .map { it.trim() }
            .filter { it.isNotBlank() }

        // Finds the last line that echoes a report command for this code. The value is expected
        // after that line, which ignores any earlier exchange mixed into the same reply.
        val exchangeStart = plain.indexOfLast { line ->
            line.contains("DIGREPORT", ignoreCase = true) && line.contains(code, ignoreCase = true)
        }
        val body = if (exchangeStart >= 0) plain.drop(exchangeStart + 1) else plain
        // Picks a line by preference: one starting with the code or its label; otherwise the first
        // line that is not a command echo; otherwise any line in the whole reply starting with the
        // code. If none match, it uses an empty string.
        val labelled = body.firstOrNull { line ->
            line.startsWith(code, ignoreCase = true) ||
                line.startsWith(diagnosticToolLabels[code].orEmpty(), ignoreCase = true)
        } ?: body.firstOrNull { line ->
            line.isNotBlank() &&
                !line.startsWith("DIGNOSTIC", ignoreCase = true) &&
                !line.contains("DIGREPORT", ignoreCase = true)
        } ?: plain.firstOrNull { it.startsWith(code, ignoreCase = true) }.orEmpty()

        // Strips the code and then the label from the front, so only the value part is left for
        // the patterns below.
        val label = diagnosticToolLabels[code].orEmpty()
        val cleaned = labelled
            .removePrefix(code)
            .let { value -> if (label.isBlank()) value else value.removePrefix(label) }
            .trim()
            .trimStart(*charArrayOf())

        val tupleValues = Regex("")
            .findAll(cleaned)
            .map { it.groupValues[1].trim() }
            .filter { value -> value.startsWith("(") && value.endsWith(")") && value.contains(",") }
            .toList()
        // Only tuple-shaped matches such as "(a,b)" are kept. Sensor series fields join all of
        // them with commas, and other fields keep the last one.
        if (tupleValues.isNotEmpty()) {
            return if (code in sensorSeriesFields) tupleValues.joinToString(",") else tupleValues.last()
        }

        Regex("")
            .find(cleaned)
            ?.takeIf { code !in sensorSeriesFields }
            ?.let { return it.groupValues[1].trim() }

        Regex("")
            .matchEntire(cleaned)
            ?.groupValues
            ?.getOrNull(1)
            ?.let { return it.trim() }

        // Last resort: the text after the first colon, then after the first equals sign, each
        // applied only when that separator is present.
        return cleaned.substringAfter(":", cleaned).substringAfter("=", cleaned).trim().trimEnd(*charArrayOf())
    }

    /**
     * Treats a reply as a whole diagnostic dump when it yields at least eight values and the first
     * one mentions Version. It then maps the values to codes by position. zip stops at the shorter
     * list, so extra values are ignored and short dumps leave the trailing codes absent. Both
     * sensor series codes are not in the order, so this decoder never sets them.
     */
    internal fun decodeCompactDiagnosticReport(raw: String): Map<String, String> {
        val values = Regex("")
            .findAll(raw)
            .map { it.groupValues[1].trim() }
            .toList()
        if (values.size < 8) return emptyMap()

        if (!values.first().contains("Version", ignoreCase = true)) return emptyMap()
        return listOf(
            "REPVER",
            "REPSERIAL",
            "REPCHECKSUM",
            "REPMILAGE",
            "REPCUTTERCOUNTER",
            "",
            "REPSPEED",
            "REPDSPEED",
            "",
            "REPDENSITY",
            "REPDENSITYBASE",
            "REPPAPERWIDTH",
            "REPPAPERHEIGHT",
            "REPSENSORMODE",
            "REPGAPSIZE",
            "REPGAPOFFSET",
            "REPPRINTOUT",
            "REPCUTTERPIECE",
            "REPREFERENCEX",
            "REPREFERENCEY",
            "REPDIRCTION",
            "REPMIRROR",
            "REPOFFSET",
            "REPOFFSETBASE",
            "REPSHIFT",
            "REPSHIFTBASE",
            "REPSHIFTX",
            "REPSHIFTXBASE",
            "REPRIBBON",
            "REPCODEPAGE",
            "REPCOUNTRY",
            "REPHEAD",
            "REPREPRINT",
            "REPMAXLENGTH",
            "REPGAPINTEN",
            "REPBLINEINTEN",
            "REPCONINTEN"
        ).zip(values).toMap()
    }

    /**
     * One row of the diagnostic tool: the report code, its display label, and whether the value
     * may be edited.
     */
    data class DiagnosticToolField(
        val code: String,
        val label: String,
        val editable: Boolean = false
    )

    /**
     * Commas in the matched text are turned into dots before conversion, so decimal commas are
     * accepted. No match or unparsable text gives null.
     */
    private fun parseFloat(raw: String?): Float? =
        Regex("")
            .find(raw ?: "")
            ?.value
            ?.replace(',', '.')
            ?.toFloatOrNull()

    private fun parseInt(raw: String?): Int? =
        Regex("")
            .find(raw ?: "")
            ?.value
            ?.toIntOrNull()

    /**
     * Both bounds are inclusive. A value outside them becomes null instead of being clamped.
     */
    private fun parseFloatInRange(raw: String?, min: Float, max: Float): Float? =
        parseFloat(raw)?.takeIf { min <= it && it <= max }

    private fun parseIntInRange(raw: String?, min: Int, max: Int): Int? =
        parseInt(raw)?.takeIf { it in min..max }

    /**
     * A value marked "mm" is converted to inches. An unmarked value above both max and 20 is
     * treated as dots at the assumed 203 dpi, regardless of the printer's reported DPI. For
     * example, a parsed 812 with max 12 becomes 812 / 203 = 4.0 inches. The range is checked after
     * conversion.
     */
    private fun parseInchField(raw: String?, min: Float, max: Float): Float? {
        val rawValue = parseFloat(raw) ?: return null
        val normalized = when {
            (raw ?: "").lowercase(Locale.US).contains("mm") -> rawValue / MILLIMETERS_PER_INCH
            rawValue > max && rawValue > 20f -> rawValue / DEFAULT_DPI
            else -> rawValue
        }
        return normalized.takeIf { min <= it && it <= max }
    }

    /**
     * Text mentioning inch, or a number with a decimal point or comma, is taken as inches. A bare
     * integer is taken as dots at 203 dpi, so 25 becomes about 0.123 inch. The range is checked
     * after conversion.
     */
    private fun parseDotBackedInchField(raw: String?, min: Float, max: Float): Float? {
        val rawValue = parseFloat(raw) ?: return null
        val lowered = (raw ?: "").lowercase(Locale.US)
        val numericToken = Regex("").find(lowered)?.value.orEmpty()
        val normalized = when {
            lowered.contains("inch") || lowered.contains("") -> rawValue
            numericToken.contains(".") || numericToken.contains(",") -> rawValue
            else -> rawValue / DEFAULT_DPI
        }
        return normalized.takeIf { min <= it && it <= max }
    }

    private fun normalizeSensorMode(raw: String): String {
        val value = raw.trim()
        val upper = value.uppercase(Locale.US)
        // Digit codes 0, 1 and 2 map to GAP, BLINE and CONTINUOUS. Words are matched by substring,
        // with black mark checked before continuous and gap. Anything else is returned trimmed, in
        // its original case.
        return when {
            upper.isBlank() -> ""
            upper == "0" || upper == "" -> "GAP"
            upper == "1" || upper == "" -> "BLINE"
            upper == "2" -> "CONTINUOUS"
            upper.contains("BLACK") || upper.contains("BLINE") -> "BLINE"
            upper.contains("CONT") -> "CONTINUOUS"
            upper.contains("GAP") -> "GAP"
            else -> value
        }
    }

    /**
     * Digit codes, single letters and words map to OFF, TEAR, PEEL or CUTTER. An unknown value is
     * returned trimmed in its original case, and buildPostPrintActionCommands then sends TEAR for
     * it.
     */
    private fun normalizePostPrintAction(raw: String): String {
        val value = raw.trim()
        return when (value.uppercase(Locale.US)) {
            "0", "OFF", "NONE" -> "OFF"
            "1", "T", "TEAR" -> "TEAR"
            "2", "P", "PEEL" -> "PEEL"
            "3", "C", "CUTTER", "CUT" -> "CUTTER"
            else -> value
        }
    }

    private fun normalizeOnOff(raw: String): String {
        val value = raw.trim()
        // Recognised off spellings collapse to OFF. A value that matches neither list is returned
        // trimmed, as it was.
        return when (value.uppercase(Locale.US)) {
            "0", "OFF", "NO", "N", "FALSE" -> "OFF"
            "1", "ON", "YES", "Y", "TRUE" -> ""
            else -> value
        }
    }

    private fun normalizeCodepage(raw: String): String {
        val value = raw.trim()
        if (value.isBlank()) return ""

        // The first recognisable code page in the text wins, uppercased. For example, "ISO 8859-1
        // Latin" gives "8859-1", "utf-8" gives "UTF-8", and "1252" gives "1252".
        Regex("UTF-8|8859-\\d+|12\\d{2}|[0-9]{3}", RegexOption.IGNORE_CASE)
            .find(value)
            ?.value
            ?.let { return it.uppercase(Locale.US) }

        // If no code page is recognised, the first token before a comma or space is used,
        // uppercased. For example, "Latin1, x" gives "LATIN1".
        return value
            .substringBefore(",")
            .substringBefore(" ")
            .trim()
            .uppercase(Locale.US)
    }

    /**
     * A missing readback adds a "non letto" message. A difference strictly greater than the
     * tolerance adds an expected-versus-read message. For example, expected 3.937 and read 4.0
     * differ by 0.063, which passes the 0.12 width tolerance.
     */
    private fun MutableList<String>.checkFloat(
        label: String,
        expected: Float,
        actual: Float?,
        tolerance: Float,
        unit: String
    ) {
        if (actual == null) {
            add("$label non letto")
            return
        }
        if (abs(expected - actual) > tolerance) {
            val unitSuffix = if (unit.isBlank()) "" else " $unit"
            add("$label attesa ${formatNumber(expected)}$unitSuffix, letta ${formatNumber(actual)}$unitSuffix")
        }
    }

    /**
     * A missing value adds a "non letto" message; otherwise any difference is reported.
     */
    private fun MutableList<String>.checkInt(label: String, expected: Int, actual: Int?) {
        if (actual == null) {
            add("$label non letto")
            return
        }
        if (expected != actual) add("$label atteso $expected, letto $actual")
    }

    /**
     * The height also passes when the height plus the gap matches. For example, expected 5.9055
     * with a reported 5.78 and a gap of 0.125 adds up to 5.905, which is within 0.12.
     */
    private fun MutableList<String>.checkPaperHeight(expected: Float, actual: Float?, gap: Float?) {
        if (actual == null) {
            add("Altezza non letta")
            return
        }
        val directMatch = abs(expected - actual) <= 0.12f
        val gapSeparatedMatch = gap != null && abs(expected - (actual + gap)) <= 0.12f
        if (!directMatch && !gapSeparatedMatch) {
            add("Altezza attesa ${formatNumber(expected)} inch, letta ${formatNumber(actual)} inch")
        }
    }
}
