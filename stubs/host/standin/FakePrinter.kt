// Stand-in for the Xprinter label printer on the LAN (a device, not rebuilt): a plain JVM fake that
// listens on TCP (9100 or the port given) and UDP 22368 at a loopback address of this machine,
// keeps every TSPL job it receives and answers the app's queries from the state it keeps.
package standin

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class FakePrinter(
    address: String = "127.0.0.1",
    val tcpPort: Int = 9100,
    mac: String = "02:5A:50:" + address.split(".").takeLast(3).joinToString(":") { "%02X".format(it.toInt()) },
) : Closeable {
    /** Everything the printer reports; tests may read or set it (guard with synchronized(state) when needed). */
    class State(var ip: String, var mac: String) {
        @Volatile var status = 0 // ESC ! ? answer: 0 ready, 0x01 head open, 0x04 no paper, 0x10 pause, 0x20 printing
        var name = "XP-420B"
        var mask = "255.0.0.0"
        var gateway = "127.0.0.1"
        var dhcp = false
        var model = "XP-420B"
        var firmware = "V2.1.8"
        var serial = "ZSP" + mac.replace(":", "").takeLast(6)
        var checksum = "5A3C91E0"
        var codepage = "850"
        var country = "001"
        var dramKb = 8192
        var flashKb = 4096
        val files = CopyOnWriteArrayList<String>()
        var widthMm = 100f
        var heightMm = 150f
        var gapMm = 3f
        var gapOffsetMm = 0f
        var sensor = "GAP"
        var speed = 4f
        var density = 8f
        var direction = 1
        var mirror = 0
        var referenceX = 0
        var referenceY = 0
        var offsetDots = 0
        /** SET commands by key, e.g. TEAR -> ON, CUTTER -> 1. */
        val settings = linkedMapOf("TEAR" to "ON", "PEEL" to "OFF", "CUTTER" to "OFF", "HEAD" to "ON", "RIBBON" to "OFF", "REPRINT" to "ON")
        var soundCount = 0
        var labelsPrinted = 0
        var printedMm = 0.0
        var cutterCounter = 0
        /** Report codes without a command of their own (sensor readings, bases, ...). */
        val extra = linkedMapOf(
            "REPDSPEED" to "3", "REPDENSITYBASE" to "8", "REPMAXLENGTH" to "10 inch", "REPSHIFT" to "0", "REPSHIFTBASE" to "0",
            "REPSHIFTX" to "0", "REPSHIFTXBASE" to "0", "REPOFFSETBASE" to "0", "REPGAPINTEN" to "6", "REPBLINEINTEN" to "6",
            "REPCONINTEN" to "6", "REPGAPSENSOR" to "(188,37),(186,39)", "REPBLINESENSOR" to "(60,12),(58,13)",
            "REPDCUTTEREQUIPPED" to "NO", "REPDCOLUMNOFFSET" to "0", "REPDROWOFFSET" to "0", "REPDPRESENTSENSOR" to "NO",
            "REPZPRINTMODE" to "TEAR", "REPZFEEDPOWERUP" to "OFF", "REPZFEEDHEADCLOSE" to "OFF", "REPZLABELSHIFT" to "0",
        )

        val mileageM: Int get() = (printedMm / 1000).toInt()
        val postPrintAction: String get() = when {
            settings["CUTTER"] != "OFF" -> "CUTTER"
            settings["PEEL"] == "ON" -> "PEEL"
            settings["TEAR"] == "ON" -> "TEAR"
            else -> "OFF"
        }

        fun report(code: String): String? = when (code) {
            "REPVER" -> firmware
            "REPSERIAL" -> serial
            "REPCHECKSUM" -> checksum
            "REPMILAGE" -> "$mileageM m"
            "REPCUTTERCOUNTER" -> "$cutterCounter"
            "REPSPEED" -> num(speed)
            "REPDENSITY" -> num(density)
            "REPPAPERWIDTH" -> num(widthMm) + " mm"
            "REPPAPERHEIGHT" -> num(heightMm) + " mm"
            "REPSENSORMODE" -> sensor
            "REPGAPSIZE" -> num(gapMm / 25.4f) + " inch"
            "REPGAPOFFSET" -> num(gapOffsetMm / 25.4f) + " inch"
            "REPPRINTOUT" -> postPrintAction
            "REPCUTTERPIECE" -> settings["CUTTER"]?.toIntOrNull()?.toString() ?: "0"
            "REPREFERENCEX" -> "$referenceX"
            "REPREFERENCEY" -> "$referenceY"
            "REPDIRCTION" -> "$direction"
            "REPMIRROR" -> "$mirror"
            "REPOFFSET" -> "$offsetDots"
            "REPRIBBON" -> settings["RIBBON"]
            "REPCODEPAGE" -> codepage
            "REPCOUNTRY" -> country
            "REPHEAD" -> settings["HEAD"]
            "REPREPRINT" -> settings["REPRINT"]
            "REPMACADDR" -> mac
            "REPCONFIGIP" -> ip
            "REPGATEWAY" -> gateway
            "REPIPMASK" -> mask
            else -> extra[code]
        }
    }

    val state = State(address, mac.uppercase(Locale.US))
    private val jobBuffers = CopyOnWriteArrayList<ByteArrayOutputStream>()
    @Volatile private var closed = false
    @Volatile private var boundIp = address
    @Volatile private var server: ServerSocket? = null
    @Volatile private var udp: DatagramSocket? = null
    // UDP stages wait here until the finalize stage (0x07) applies them.
    private var pendingName: String? = null
    private var pendingDhcp: Boolean? = null
    private var pendingNet: List<String>? = null

    /** Bytes of each TCP connection that were not queries, one job per connection, in arrival order. */
    val jobs: List<ByteArray> get() = jobBuffers.map { synchronized(it) { it.toByteArray() } }.filter { it.isNotEmpty() }

    /** Every job as text (ISO-8859-1, so bitmap bytes map one to one). */
    fun receivedText(): String = jobs.joinToString("") { String(it, Charsets.ISO_8859_1) }

    fun awaitText(part: String, timeoutMs: Long = 10_000): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            if (receivedText().contains(part)) return true
            Thread.sleep(25)
        }
        return receivedText().contains(part)
    }

    private val loops = mutableListOf<Thread>()

    fun start(): FakePrinter {
        bindTo(boundIp)
        loops += thread(isDaemon = true, name = "fake-printer-tcp") { acceptLoop() }
        loops += thread(isDaemon = true, name = "fake-printer-udp") { udpLoop() }
        return this
    }

    /** Returns once both loops have left their sockets, so the address can be bound again at once. */
    override fun close() {
        closed = true
        runCatching { server?.close() }
        runCatching { udp?.close() }
        loops.forEach { it.join(3000) }
    }

    /** Opens both sockets on ip first, then drops the old ones, so a failed move keeps the printer where it was. */
    private fun bindTo(ip: String) {
        val address = InetAddress.getByName(ip)
        val newServer = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(address, tcpPort)) }
        val newUdp = try {
            DatagramSocket(InetSocketAddress(address, UDP_PORT))
        } catch (e: IOException) {
            newServer.close()
            throw e
        }
        val oldServer = server
        val oldUdp = udp
        server = newServer
        udp = newUdp
        boundIp = ip
        runCatching { oldServer?.close() }
        runCatching { oldUdp?.close() }
    }

    /** A device moves to its new address; here only a loopback one can be taken. */
    private fun followAddressChange() {
        val ip = state.ip
        if (ip == boundIp || !ip.startsWith("127.") || closed) return
        runCatching { bindTo(ip) }.onFailure { System.err.println("FakePrinter: cannot move to $ip: $it") }
    }

    private fun acceptLoop() {
        while (!closed) {
            val current = server ?: break
            try {
                val socket = current.accept()
                thread(isDaemon = true, name = "fake-printer-conn") { serve(socket) }
            } catch (_: IOException) {
                // closed by close() or by a move to a new address
            }
        }
    }

    private fun serve(socket: Socket) {
        val job = ByteArrayOutputStream().also { jobBuffers += it }
        val conn = Connection(job, socket.getOutputStream())
        socket.use {
            val input = it.getInputStream()
            val chunk = ByteArray(16 * 1024)
            var pending = ByteArray(0)
            while (true) {
                val count = try { input.read(chunk) } catch (_: IOException) { -1 }
                if (count < 0) break
                pending += chunk.copyOf(count)
                val used = conn.consume(pending)
                pending = pending.copyOfRange(used, pending.size)
            }
            // An unterminated last command is still part of what was sent.
            conn.append(pending, 0, pending.size)
        }
    }

    private inner class Connection(val job: ByteArrayOutputStream, val out: OutputStream) {
        private var binaryLeft = 0L

        fun append(data: ByteArray, from: Int, to: Int) {
            if (to > from) synchronized(job) { job.write(data, from, to - from) }
        }

        private fun reply(text: String) = reply(text.toByteArray(Charsets.ISO_8859_1))

        private fun reply(bytes: ByteArray) {
            runCatching { out.write(bytes); out.flush() }
        }

        /** Handles every complete command at the start of data and returns how many bytes it used. */
        fun consume(data: ByteArray): Int {
            var pos = 0
            while (pos < data.size) {
                if (binaryLeft > 0) {
                    val take = minOf(binaryLeft, (data.size - pos).toLong()).toInt()
                    append(data, pos, pos + take)
                    binaryLeft -= take
                    pos += take
                    continue
                }
                val b = data[pos].toInt() and 0xFF
                if (b == 0x18) { pos++; continue } // CAN: abort, nothing is kept
                if (b == 0x1B) {
                    if (data.size - pos < 3) break
                    if (data[pos + 1] == '!'.code.toByte() && data[pos + 2] == '?'.code.toByte()) {
                        reply(byteArrayOf(state.status.toByte()))
                        pos += 3
                    } else {
                        append(data, pos, pos + 1)
                        pos++
                    }
                    continue
                }
                val lineEnd = data.indexOf('\n'.code.toByte(), pos)
                if (b == '~'.code && data.size - pos >= 3 && data[pos + 1] == '!'.code.toByte()) {
                    answerTilde(data[pos + 2].toInt().toChar())
                    pos += 3
                    while (pos < data.size && (data[pos] == '\r'.code.toByte() || data[pos] == '\n'.code.toByte())) pos++
                    continue
                }
                val head = String(data, pos, minOf(data.size - pos, 64), Charsets.ISO_8859_1)
                if (head.startsWith("BITMAP", ignoreCase = true)) {
                    val commas = head.indices.filter { head[it] == ',' }
                    val newline = head.indexOf('\n').let { if (it < 0) Int.MAX_VALUE else it }
                    if (commas.size >= 5 && commas[4] < newline) {
                        val fields = head.substring(6, commas[4]).split(",").map { it.trim().toLongOrNull() ?: 0L }
                        append(data, pos, pos + commas[4] + 1)
                        binaryLeft = fields[2] * fields[3]
                        pos += commas[4] + 1
                        continue
                    }
                    if (newline == Int.MAX_VALUE) break
                }
                if (lineEnd < 0) break
                val line = String(data, pos, lineEnd - pos, Charsets.ISO_8859_1).trim()
                if (line.startsWith("DIGNOSTIC", ignoreCase = true)) {
                    answerDiagnostic(line)
                } else {
                    append(data, pos, lineEnd + 1)
                    synchronized(state) { apply(line) }
                }
                pos = lineEnd + 1
            }
            return pos
        }

        private fun ByteArray.indexOf(value: Byte, from: Int): Int {
            for (i in from until size) if (this[i] == value) return i
            return -1
        }

        private fun answerTilde(query: Char) = synchronized(state) {
            when (query) {
                'T' -> reply("${state.model}\r")
                'I' -> reply("${state.codepage},${state.country}\r")
                'A' -> reply("DRAM:${state.dramKb}\rFLASH:${state.flashKb}\r")
                '@' -> reply("${state.mileageM}\r")
                'F' -> reply(state.files.joinToString("") { "$it\r" } + "\u001A")
                else -> Unit
            }
        }

        private fun answerDiagnostic(line: String) {
            val parts = line.split(Regex("\\s+"))
            if (parts.getOrNull(1).equals("DIGREPORT", ignoreCase = true)) {
                val code = parts.getOrNull(2).orEmpty().uppercase(Locale.US)
                synchronized(state) { state.report(code) }?.let { reply("$code: $it\r\n") }
            }
        }
    }

    /** Applies a TSPL configuration, print or NET command to the state. */
    private fun apply(line: String) {
        val word = line.substringBefore(' ').uppercase(Locale.US)
        val args = line.substringAfter(' ', "").split(",").map { it.trim() }
        val s = state
        when (word) {
            "SIZE" -> { toMm(args.getOrNull(0))?.let { s.widthMm = it }; toMm(args.getOrNull(1))?.let { s.heightMm = it } }
            "GAP", "BLINE" -> {
                val gap = toMm(args.getOrNull(0)) ?: return
                s.gapMm = gap
                s.gapOffsetMm = toMm(args.getOrNull(1)) ?: 0f
                s.sensor = if (word == "BLINE") "BLINE" else if (gap == 0f) "CONTINUOUS" else "GAP"
            }
            "SPEED" -> number(args[0])?.let { s.speed = it }
            "DENSITY" -> number(args[0])?.let { s.density = it }
            "DIRECTION" -> { number(args[0])?.let { s.direction = it.toInt() }; number(args.getOrNull(1))?.let { s.mirror = it.toInt() } }
            "REFERENCE" -> { number(args[0])?.let { s.referenceX = it.toInt() }; number(args.getOrNull(1))?.let { s.referenceY = it.toInt() } }
            "OFFSET" -> toMm(args[0])?.let { s.offsetDots = Math.round(it * DOTS_PER_MM) }
            "CODEPAGE" -> args[0].takeIf { it.isNotBlank() }?.let { s.codepage = it }
            "COUNTRY" -> args[0].takeIf { it.isNotBlank() }?.let { s.country = it }
            "SET" -> line.split(Regex("\\s+")).takeIf { it.size >= 3 }?.let { s.settings[it[1].uppercase(Locale.US)] = it[2].uppercase(Locale.US) }
            "SOUND" -> s.soundCount++
            "PRINT" -> {
                // Only counters change here; on a TSPL printer PRINT m,n feeds m label sets of n
                // copies each, which this stub counts as m times n labels without printing
                // anything.
                val labels = (number(args[0])?.toInt() ?: 1) * (number(args.getOrNull(1))?.toInt() ?: 1)
                s.labelsPrinted += labels
                s.printedMm += labels * (s.heightMm + s.gapMm).toDouble()
                if (s.settings["CUTTER"] != "OFF") s.cutterCounter += labels
            }
            "NET" -> {
                val quoted = Regex("\"([^\"]*)\"").findAll(line).map { it.groupValues[1] }.toList()
                when (line.split(Regex("\\s+")).getOrNull(1)?.uppercase(Locale.US)) {
                    "DHCP" -> s.dhcp = true
                    "IP" -> if (quoted.size >= 3) { s.ip = quoted[0]; s.mask = quoted[1]; s.gateway = quoted[2]; s.dhcp = false }
                    "NAME" -> quoted.firstOrNull()?.let { s.name = it }
                }
                followAddressChange()
            }
        }
    }

    private fun udpLoop() {
        val buffer = ByteArray(2048)
        while (!closed) {
            val socket = udp ?: break
            val packet = DatagramPacket(buffer, buffer.size)
            try {
                socket.receive(packet)
            } catch (_: IOException) {
                continue // closed by close() or by a move to a new address
            }
            val data = packet.data.copyOf(packet.length)
            val (answer, finalized) = synchronized(state) { handleUdp(data) }
            if (answer != null) runCatching { socket.send(DatagramPacket(answer, answer.size, packet.socketAddress)) }
            if (finalized) synchronized(state) { followAddressChange() }
        }
    }

    /** Returns the reply, if any, and whether a finalize stage was applied. */
    private fun handleUdp(data: ByteArray): Pair<ByteArray?, Boolean> {
        if (data.size < HEADER_SIZE || data[1] != 0x20.toByte()) return null to false
        val target = data.copyOfRange(22, 28)
        if (!target.all { it == 0xFF.toByte() } && !target.contentEquals(macBytes())) return null to false
        return when (((data[8].toInt() and 0xFF) shl 8) or (data[9].toInt() and 0xFF)) {
            CMD_DISCOVER -> packet(data, DISCOVER_REPLY_SIZE).also {
                putIp(it, 44, state.ip)
                putText(it, 84, state.name, 32)
            } to false
            CMD_QUERY -> if (data.size > 32) configBlock(data, data[32].toInt() and 0xFF) to false else null to false
            CMD_STAGE -> if (data.size > 34) stage(data) else null to false
            else -> null to false
        }
    }

    /** The 1064-byte block a 0x04 (network), 0x05 (selection) or 0x00 (name) query reads, opcode at 34. */
    private fun configBlock(request: ByteArray, opcode: Int): ByteArray? {
        val block = packet(request, CONFIG_PACKET_SIZE)
        block[34] = opcode.toByte()
        when (opcode) {
            0x00 -> putText(block, NAME_OFFSET, state.name, NAME_FIELD)
            0x04 -> { putIp(block, 69, state.ip); putIp(block, 73, state.mask); putIp(block, 77, state.gateway) }
            0x05 -> {
                if (state.dhcp) { block[942] = 0x80.toByte(); block[948] = 0x04 }
                putIp(block, 944, state.ip)
            }
            else -> return null
        }
        return block
    }

    /** Keeps a stage until the finalize stage applies it; each stage gets a 34-byte acknowledgement. */
    private fun stage(data: ByteArray): Pair<ByteArray?, Boolean> {
        if (data.size < CONFIG_PACKET_SIZE) return null to false
        val opcode = data[34].toInt() and 0xFF
        var finalized = false
        when (opcode) {
            0x00 -> pendingName = String(data, NAME_OFFSET, NAME_FIELD, Charsets.US_ASCII).substringBefore('\u0000').trim()
            0x04 -> pendingNet = listOf(69, 73, 77).map { off -> (0..3).joinToString(".") { "${data[off + it].toInt() and 0xFF}" } }
            0x05 -> pendingDhcp = (data[942].toInt() and 0xFF) == 0x80
            0x07 -> {
                pendingName?.takeIf { it.isNotEmpty() }?.let { state.name = it }
                pendingDhcp?.let { state.dhcp = it }
                pendingNet?.takeIf { !state.dhcp && it[0] != "0.0.0.0" }?.let { state.ip = it[0]; state.mask = it[1]; state.gateway = it[2] }
                pendingName = null; pendingDhcp = null; pendingNet = null
                finalized = true
            }
            else -> return null to false
        }
        return packet(data, ACK_PACKET_SIZE).also { it[32] = opcode.toByte() } to finalized
    }

    /** A reply of size bytes: the request's header with the payload length at 10..11 and this printer's MAC at 22. */
    private fun packet(request: ByteArray, size: Int): ByteArray = ByteArray(size).also {
        System.arraycopy(request, 0, it, 0, HEADER_SIZE)
        it[10] = ((size - HEADER_SIZE) shr 8).toByte()
        it[11] = (size - HEADER_SIZE).toByte()
        System.arraycopy(macBytes(), 0, it, 22, 6)
    }

    private fun macBytes(): ByteArray = state.mac.split(":").map { it.toInt(16).toByte() }.toByteArray()

    private fun putIp(target: ByteArray, offset: Int, ip: String) {
        val parts = ip.split(".").mapNotNull { it.toIntOrNull() }
        if (parts.size == 4) parts.forEachIndexed { i, v -> target[offset + i] = v.toByte() }
    }

    private fun putText(target: ByteArray, offset: Int, text: String, max: Int) {
        val bytes = text.toByteArray(Charsets.US_ASCII)
        System.arraycopy(bytes, 0, target, offset, minOf(bytes.size, max - 1))
    }

    private companion object {
        const val UDP_PORT = 22368
        const val HEADER_SIZE = 32
        const val DISCOVER_REPLY_SIZE = 116
        const val CONFIG_PACKET_SIZE = 1064
        const val ACK_PACKET_SIZE = 34
        const val NAME_OFFSET = 176
        const val NAME_FIELD = 16
        const val CMD_DISCOVER = 0x02
        const val CMD_QUERY = 0x03
        const val CMD_STAGE = 0x04
        const val DOTS_PER_MM = 8f

        fun number(value: String?): Float? = value?.let { Regex("-?\\d+(\\.\\d+)?").find(it)?.value?.toFloatOrNull() }

        /** TSPL sizes: "mm" and "dot" as written, a bare number in inches. */
        fun toMm(value: String?): Float? {
            val n = number(value) ?: return null
            val unit = value!!.lowercase(Locale.US)
            return when {
                "mm" in unit -> n
                "dot" in unit -> n / DOTS_PER_MM
                else -> n * 25.4f
            }
        }

        fun num(value: Float): String = String.format(Locale.US, "%.3f", value).trimEnd('0').trimEnd('.')
    }
}
