/*
 * Finds and configures network printers over UDP: discovery broadcasts a fixed packet and parses
 * 116-byte replies, reads send two query packets, and writes send 1064-byte stage packets followed
 * by a finalize packet. Every exchange runs on a socket from createBoundSocket, closed by use.
 * sendPacket sends on a fixed port, receivePacket filters replies by length and deadline, and the
 * two transact helpers also check the sender and, for queries, the reply opcode. After writing,
 * the suspend apply methods call discover repeatedly until a printer with the same MAC answers or
 * their verify timeout runs out. Companion functions limit names to 15 printable ASCII chars and
 * build random setup names.
 */
package com.zallaro.printservice

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import androidx.preference.PreferenceManager
import kotlinx.coroutines.delay
import timber.log.Timber
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.util.Locale
import kotlin.random.Random

/**
 * Holds only the Context, used for network lookup, socket binding, preferences and the TCP check,
 * so one instance can serve many calls; each call makes its own socket.
 */
class XprinterUdpClient(
    private val context: Context,
) {
    /**
     * sent is true only after every write stage was acknowledged, and verified only when a later
     * discovery or TCP connect confirmed the change; detail holds the message shown to the user.
     */
    data class NetworkConfigResult(
        val sent: Boolean,
        val verified: Boolean,
        val resolvedProfile: XprinterPrinterProfile? = null,
        val detail: String = "",
    )

    /**
     * receivePacket trims data to the datagram length, so length always equals data.size.
     */
    private data class ReceivedPacket(
        val address: InetAddress,
        val data: ByteArray,
        val length: Int,
    )

    /**
     * Runs the given number of attempts (at least one), each broadcasting to every target and then
     * listening for an equal share of timeoutMs.
     */
    fun discover(timeoutMs: Int = 2500, attempts: Int = 3): List<XprinterPrinterProfile> {
        /**
         * Keyed by MAC, or by IP when MAC is blank, so a printer answering several attempts
         * appears once; later replies replace earlier ones but keep the first-seen order.
         */
        val responses = linkedMapOf<String, XprinterPrinterProfile>()
        /**
         * A socket failure yields an empty list rather than an exception.
         */
        val socket = createBoundSocket() ?: return emptyList()
        val targets = broadcastTargets()

        socket.use { udpSocket ->
            repeat(attempts.coerceAtLeast(1)) {
                targets.forEach { target ->
                    sendPacket(udpSocket, target, DISCOVER_PACKET)
                }
                // With the defaults, 2500 / 3 = 833 ms per attempt, so the total is about
                // timeoutMs plus the 120 ms pauses.
                val deadline = System.currentTimeMillis() + (timeoutMs / attempts.coerceAtLeast(1))
                while (System.currentTimeMillis() < deadline) {
                    // Only 116-byte datagrams are taken; null means this attempt's window ran out
                    // or the socket failed.
                    val packet = receivePacket(udpSocket, deadline, setOf(DISCOVER_REPLY_SIZE)) ?: break
                    // Replies that fail the marker or field checks are skipped without ending the
                    // attempt.
                    val profile = parseDiscoveryPacket(packet.data, packet.length) ?: continue
                    responses[profile.macAddress.ifBlank { profile.ipAddress }] = profile
                }
                // No pause after the final attempt.
                if (it < attempts - 1) {
                    Thread.sleep(120)
                }
            }
        }

        return responses.values.toList()
    }

    /**
     * An input that is not six hex pairs returns null without any network traffic;
     * "aa-bb-cc-dd-ee-ff" becomes "AA:BB:CC:DD:EE:FF", which matches the uppercase MAC that
     * discovery produces.
     */
    fun discoverByMac(macAddress: String, timeoutMs: Int = 3000): XprinterPrinterProfile? {
        val normalizedMac = normalizeMac(macAddress) ?: return null
        return discover(timeoutMs = timeoutMs, attempts = 2)
            .firstOrNull { it.macAddress.equals(normalizedMac, ignoreCase = true) }
    }

    fun discoverByIp(ipAddress: String, timeoutMs: Int = 3000): XprinterPrinterProfile? {
        val normalizedIp = ipAddress.trim()
        if (normalizedIp.isEmpty()) {
            return null
        }

        return discover(timeoutMs = timeoutMs, attempts = 2)
            .firstOrNull { it.ipAddress == normalizedIp }
    }

    /**
     * Needs both a valid MAC and a current IP; the 0x04 query must answer or the result is null,
     * while the 0x05 query is optional and only feeds the DHCP guess.
     */
    fun readNetworkConfig(currentProfile: XprinterPrinterProfile): XprinterPrinterProfile? {
        val currentIp = currentProfile.ipAddress.trim()
        // The MAC bytes are embedded in every query, so without them no request can be built.
        val macBytes = parseMacBytes(currentProfile.macAddress) ?: return null
        if (currentIp.isEmpty()) {
            return null
        }

        val socket = createBoundSocket() ?: return null
        return socket.use { udpSocket ->
            val networkPacket = transactConfigPacket(
                socket = udpSocket,
                targetIp = currentIp,
                packet = configQueryPacket(macBytes, 0x04),
                expectedReplyOpcode = 0x04,
                timeoutMs = 1400,
            ) ?: return null

            // A null reply here is tolerated; DHCP then falls back to the value already in
            // currentProfile.
            val selectionPacket = transactConfigPacket(
                socket = udpSocket,
                targetIp = currentIp,
                packet = configQueryPacket(macBytes, 0x05),
                expectedReplyOpcode = 0x05,
                timeoutMs = 1400,
            )

            // IP, mask and gateway sit at offsets 69, 73 and 77 of the config reply
            val ipAddress = bytesToIp(networkPacket, 69)
            val subnetMask = bytesToIp(networkPacket, 73)
            val gateway = bytesToIp(networkPacket, 77)
            // The last-used address at offset 944 is read only when the reply is at least 948
            // bytes long; otherwise it is an empty string.
            val lastUsedIp = selectionPacket?.takeIf { it.size >= 948 }?.let { bytesToIp(it, 944) }.orEmpty()
            // Uses inferDhcp only when the selection reply arrived.
            val dhcp = selectionPacket?.let { inferDhcp(it, ipAddress, lastUsedIp) } ?: currentProfile.dhcp

            // Any blank parsed field keeps the value already in the profile; the other profile
            // fields, such as name and port, are copied unchanged.
            currentProfile.copy(
                ipAddress = ipAddress.ifBlank { currentProfile.ipAddress },
                subnetMask = subnetMask.ifBlank { currentProfile.subnetMask },
                gateway = gateway.ifBlank { currentProfile.gateway },
                dhcp = dhcp,
                source = "udp-network",
            )
        }
    }

    /**
     * Sequence: query 0x04 and 0x05 as a handshake, then stage 0x05 (DHCP flag), stage 0x04
     * (addresses), and finalize, each of which must be acknowledged. After that it polls for the
     * printer to confirm the result.
     */
    suspend fun applyNetworkConfig(
        currentProfile: XprinterPrinterProfile,
        newIp: String,
        mask: String,
        gateway: String,
        dhcp: Boolean,
        verifyTimeoutMs: Long = 12000L,
    ): NetworkConfigResult {
        val currentIp = currentProfile.ipAddress.trim()
        val macBytes = parseMacBytes(currentProfile.macAddress)
            ?: return NetworkConfigResult(false, false, detail = "MAC non valido")
        if (currentIp.isEmpty()) {
            return NetworkConfigResult(false, false, detail = "IP corrente non disponibile")
        }

        // The socket is created before the addresses are checked, so the early return below must
        // close it itself because it is not inside use yet.
        val socket = createBoundSocket()
            ?: return NetworkConfigResult(false, false, detail = "Socket UDP non disponibile")

        // Parsed even in DHCP mode, where the results are not used.
        val newIpBytes = parseIpBytes(newIp)
        val newMaskBytes = parseIpBytes(mask)
        val newGatewayBytes = parseIpBytes(gateway)
        // In DHCP mode invalid address strings are accepted, since no address bytes are written.
        if (!dhcp && (newIpBytes == null || newMaskBytes == null || newGatewayBytes == null)) {
            socket.close()
            return NetworkConfigResult(false, false, detail = "IP, mask o gateway non validi")
        }

        socket.use { udpSocket ->
            val networkReply = transactConfigPacket(
                socket = udpSocket,
                targetIp = currentIp,
                packet = configQueryPacket(macBytes, 0x04),
                expectedReplyOpcode = 0x04,
                timeoutMs = 1400,
            )

            val selectionReply = transactConfigPacket(
                socket = udpSocket,
                targetIp = currentIp,
                packet = configQueryPacket(macBytes, 0x05),
                expectedReplyOpcode = 0x05,
                timeoutMs = 1400,
            )
            // Both query replies must arrive before anything is written, so a printer that is
            // unreachable or has a different MAC is never partly configured.
            if (networkReply == null || selectionReply == null) {
                return NetworkConfigResult(false, false, detail = "Handshake UDP non riuscito")
            }

            // Byte 34 carries the stage opcode
            val dhcpPacket = configStagePacket(macBytes).apply {
                this[34] = 0x05
                if (dhcp) {
                    // Writes 0x80 at 942, the same byte and value that inferDhcp reads as DHCP on;
                    // in static mode the byte stays zero.
                    this[942] = 0x80.toByte()
                }
            }
            // Any 34-byte datagram from the printer's IP counts as the acknowledgement; its
            // content is not inspected.
            transactStagePacket(udpSocket, currentIp, dhcpPacket, timeoutMs = 1500)
                ?: return NetworkConfigResult(false, false, detail = "Nessuna risposta allo stage DHCP")

            val networkPacket = configStagePacket(macBytes).apply {
                this[34] = 0x04
                if (!dhcp) {
                    // The addresses go to offsets 69, 73 and 77, the same offsets
                    // readNetworkConfig reads; the !! values are non-null here because the earlier
                    // check returns when !dhcp and any of them is null. In DHCP mode these bytes
                    // stay zero.
                    System.arraycopy(newIpBytes!!, 0, this, 69, newIpBytes.size)
                    System.arraycopy(newMaskBytes!!, 0, this, 73, newMaskBytes.size)
                    System.arraycopy(newGatewayBytes!!, 0, this, 77, newGatewayBytes.size)
                }
            }
            transactStagePacket(udpSocket, currentIp, networkPacket, timeoutMs = 1500)
                ?: return NetworkConfigResult(false, false, detail = "Nessuna risposta allo stage IP")

            val finalizePacket = configStagePacket(macBytes).apply {
                // The finalize stage is still sent to the old IP, since the printer has not
                // switched yet.
                this[34] = CONFIG_FINALIZE_OPCODE.toByte()
            }
            transactStagePacket(udpSocket, currentIp, finalizePacket, timeoutMs = 1200)
                ?: return NetworkConfigResult(false, false, detail = "Nessuna conferma finale")
        }

        // Each round waits 1 s and then spends about 1.8 s in discover, so the default 12000 ms
        // allows about four rounds.
        val verifyStartedAt = System.currentTimeMillis()
        while (System.currentTimeMillis() - verifyStartedAt < verifyTimeoutMs) {
            delay(1000)
            val discovered = discover(timeoutMs = 1800, attempts = 2)
                .firstOrNull { it.macAddress.equals(currentProfile.macAddress, ignoreCase = true) }
            if (discovered != null) {
                // Under DHCP the IP comes from discovery; mask and gateway keep the profile's
                // values and use the arguments only when those are blank.
                val resolvedProfile = if (dhcp) {
                    discovered.copy(
                        subnetMask = currentProfile.subnetMask.ifBlank { mask },
                        gateway = currentProfile.gateway.ifBlank { gateway },
                        dhcp = true,
                        source = "udp-config",
                    )
                } else {
                    // In static mode the profile takes the requested values, even if discovery
                    // reported another IP; verified below reports that case.
                    discovered.copy(
                        ipAddress = newIp,
                        subnetMask = mask,
                        gateway = gateway,
                        dhcp = false,
                        source = "udp-config",
                    )
                }
                // DHCP counts as verified as soon as the MAC reappears; static needs the
                // discovered IP to equal newIp exactly as a string.
                val verified = if (dhcp) true else discovered.ipAddress == newIp
                return NetworkConfigResult(
                    sent = true,
                    verified = verified,
                    resolvedProfile = resolvedProfile,
                    detail = if (verified) {
                        "Configurazione verificata"
                    } else {
                        "La stampante ha risposto ma con IP ${discovered.ipAddress}"
                    },
                )
            }

            // When discovery gets no answer in static mode, a TCP connect to the new IP on the
            // profile's port is accepted as proof.
            if (!dhcp && canReachTcp(newIp, currentProfile.tcpPort)) {
                return NetworkConfigResult(
                    sent = true,
                    verified = true,
                    resolvedProfile = currentProfile.copy(
                        ipAddress = newIp,
                        subnetMask = mask,
                        gateway = gateway,
                        dhcp = false,
                        source = "udp-config",
                    ),
                    detail = "TCP verificato sul nuovo IP",
                )
            }
            if (System.currentTimeMillis() - verifyStartedAt >= verifyTimeoutMs) {
                break
            }
        }

        // No resolvedProfile is returned here, so callers keep their old profile.
        return NetworkConfigResult(
            sent = true,
            verified = false,
            detail = "Configurazione inviata ma non ancora verificata",
        )
    }

    /**
     * Unlike applyNetworkConfig, it sends no query handshake: it sends only the name stage and
     * finalize, then polls discovery for the new name.
     */
    suspend fun applyPrinterName(
        currentProfile: XprinterPrinterProfile,
        rawName: String,
        verifyTimeoutMs: Long = 8000L,
    ): NetworkConfigResult {
        // Sanitizing can leave an empty string, for example a name made only of spaces, which is
        // rejected before any socket is opened.
        val normalizedName = sanitizeNetworkPrinterName(rawName)
        if (normalizedName.isBlank()) {
            return NetworkConfigResult(false, false, detail = "Nome stampante non valido")
        }

        val currentIp = currentProfile.ipAddress.trim()
        val macBytes = parseMacBytes(currentProfile.macAddress)
            ?: return NetworkConfigResult(false, false, detail = "MAC non valido")
        if (currentIp.isEmpty()) {
            return NetworkConfigResult(false, false, detail = "IP corrente non disponibile")
        }

        val socket = createBoundSocket()
            ?: return NetworkConfigResult(false, false, detail = "Socket UDP non disponibile")

        socket.use { udpSocket ->
            val namePacket = configStagePacket(macBytes).apply {
                this[34] = CONFIG_NAME_STAGE_OPCODE.toByte()
                // After sanitizing every char is in 0x20..0x7E, so each is one ASCII byte.
                val nameBytes = normalizedName.toByteArray(Charsets.US_ASCII)
                // The name goes at offset 176, at most 15 bytes; the rest of the zeroed packet
                // ends the string.
                System.arraycopy(nameBytes, 0, this, CONFIG_NAME_OFFSET, minOf(nameBytes.size, CONFIG_PRINTER_NAME_MAX))
            }
            transactStagePacket(udpSocket, currentIp, namePacket, timeoutMs = 1500)
                ?: return NetworkConfigResult(false, false, detail = "Nessuna risposta allo stage nome")

            // Thread.sleep blocks the calling thread for the pause between stages, unlike the
            // delay used in the loop below.
            Thread.sleep(1000)

            val finalizePacket = configStagePacket(macBytes).apply {
                this[34] = CONFIG_FINALIZE_OPCODE.toByte()
            }
            transactStagePacket(udpSocket, currentIp, finalizePacket, timeoutMs = 1200)
                ?: return NetworkConfigResult(false, false, detail = "Nessuna conferma finale nome")
        }

        val verifyStartedAt = System.currentTimeMillis()
        // Each round is a 900 ms delay plus about 1.8 s of discovery, so the default 8000 ms gives
        // about three rounds.
        while (System.currentTimeMillis() - verifyStartedAt < verifyTimeoutMs) {
            delay(900)
            val discovered = discover(timeoutMs = 1800, attempts = 2)
                .firstOrNull { it.macAddress.equals(currentProfile.macAddress, ignoreCase = true) }
            if (discovered != null) {
                // The discovered name comes from the 32-byte field at offset 84 with NULs removed
                // and trimmed.
                val actualName = discovered.name.trim()
                // Case-sensitive, so "zallaro" does not verify "Zallaro".
                val verified = actualName.equals(normalizedName, ignoreCase = false)
                // Built from currentProfile, taking only IP, MAC and name from discovery, so the
                // other fields such as DHCP and mask stay as they were.
                val resolvedProfile = currentProfile.copy(
                    ipAddress = discovered.ipAddress.ifBlank { currentProfile.ipAddress },
                    macAddress = discovered.macAddress.ifBlank { currentProfile.macAddress },
                    name = actualName.ifBlank { normalizedName },
                    source = "udp-name-config",
                )
                return NetworkConfigResult(
                    sent = true,
                    verified = verified,
                    resolvedProfile = resolvedProfile,
                    detail = if (verified) {
                        "Nome stampante verificato"
                    } else {
                        "La stampante ha risposto con nome $actualName"
                    },
                )
            }
            if (System.currentTimeMillis() - verifyStartedAt >= verifyTimeoutMs) {
                break
            }
        }

        // Even unverified, the profile carries the name that was sent, so the caller can show it.
        return NetworkConfigResult(
            sent = true,
            verified = false,
            resolvedProfile = currentProfile.copy(name = normalizedName, source = "udp-name-config"),
            detail = "Nome inviato ma non ancora verificato via discover",
        )
    }

    /**
     * Sends one query and waits for a 1064-byte reply from the same IP whose byte 34 equals the
     * expected opcode. 34-byte acknowledgements pass receivePacket but are skipped here by the
     * length check.
     */
    private fun transactConfigPacket(
        socket: DatagramSocket,
        targetIp: String,
        packet: ByteArray,
        expectedReplyOpcode: Int,
        timeoutMs: Int,
    ): ByteArray? {
        val address = InetAddress.getByName(targetIp)
        if (!sendPacket(socket, address, packet)) {
            return null
        }

        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            val received = receivePacket(
                socket = socket,
                deadlineMs = deadline,
                acceptedLengths = setOf(CONFIG_PACKET_SIZE, ACK_PACKET_SIZE),
            ) ?: break
            // Compares the sender's dotted string with targetIp, so replies from other hosts are
            // dropped, and so are any shorter than 36 bytes, which is too short to hold byte 34.
            if (received.address.hostAddress != targetIp || received.length < 36) {
                continue
            }

            val responseOpcode = received.data[34].toInt() and 0xFF
            if (received.length == CONFIG_PACKET_SIZE && responseOpcode == expectedReplyOpcode) {
                // Returns a copy, so the caller owns the array.
                return received.data.copyOf(received.length)
            }
        }
        return null
    }

    /**
     * Sends one stage packet and returns the first 34-byte datagram from targetIp; null means send
     * failure or no such reply before the timeout.
     */
    private fun transactStagePacket(
        socket: DatagramSocket,
        targetIp: String,
        packet: ByteArray,
        timeoutMs: Int,
    ): ByteArray? {
        val address = InetAddress.getByName(targetIp)
        if (!sendPacket(socket, address, packet)) {
            return null
        }

        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            val received = receivePacket(
                socket = socket,
                deadlineMs = deadline,
                acceptedLengths = setOf(ACK_PACKET_SIZE),
            ) ?: break
            if (received.address.hostAddress == targetIp) {
                return received.data.copyOf(received.length)
            }
        }
        return null
    }

    /**
     * Created unbound with DatagramSocket(null) so reuseAddress, broadcast and the Wi-Fi network
     * binding are set before bind, which uses an ephemeral port.
     */
    private fun createBoundSocket(): DatagramSocket? {
        var socket: DatagramSocket? = null
        return try {
            DatagramSocket(null).also { socket = it }.apply {
                reuseAddress = true
                broadcast = true
                // When a Wi-Fi network is found the socket is tied to it, so broadcasts leave
                // through Wi-Fi even if another network is the default.
                LanPrinterConnection.getWifiNetwork(context)?.bindSocket(this)
                bind(InetSocketAddress(0))
            }
        } catch (exception: Exception) {
            // Closes the half-built socket on any failure; the caller then gets null.
            socket?.close()
            Timber.w(exception, "UDP socket bind failed")
            null
        }
    }

    /**
     * Every datagram goes to UDP_PORT; failures are logged and reported as false, never thrown.
     */
    private fun sendPacket(
        socket: DatagramSocket,
        target: InetAddress,
        payload: ByteArray,
    ): Boolean {
        return try {
            socket.send(DatagramPacket(payload, payload.size, target, UDP_PORT))
            true
        } catch (exception: Exception) {
            Timber.w(exception, "UDP send failed to %s", target.hostAddress)
            false
        }
    }

    /**
     * Waits for a datagram whose length is in acceptedLengths, returning null at the deadline or
     * on a non-timeout error.
     */
    private fun receivePacket(
        socket: DatagramSocket,
        deadlineMs: Long,
        acceptedLengths: Set<Int>,
    ): ReceivedPacket? {
        while (System.currentTimeMillis() < deadlineMs) {
            // Each receive waits min(max(remaining, 80), 350) ms: 1000 ms left gives 350, 30 ms
            // left gives 80, so a call can run up to about 80 ms past the deadline.
            val remaining = (deadlineMs - System.currentTimeMillis()).toInt().coerceAtLeast(80)
            try {
                socket.soTimeout = remaining.coerceAtMost(350)
                // Datagrams longer than 1064 bytes are truncated to the buffer size.
                val buffer = ByteArray(CONFIG_PACKET_SIZE)
                val packet = DatagramPacket(buffer, buffer.size)
                socket.receive(packet)
                // Datagrams with other lengths are dropped and the loop keeps waiting.
                if (packet.length in acceptedLengths) {
                    return ReceivedPacket(
                        address = packet.address,
                        data = packet.data.copyOf(packet.length),
                        length = packet.length,
                    )
                }
            } catch (_: SocketTimeoutException) {
                // A timeout only ends the wait once the deadline has passed; otherwise it loops
                // with a new, shorter timeout.
                if (System.currentTimeMillis() >= deadlineMs) {
                    break
                }
            } catch (exception: Exception) {
                Timber.w(exception, "UDP receive failed")
                break
            }
        }
        return null
    }

    /**
     * Requires at least 116 bytes and fixed byte values at offsets 1 and 11, then reads the MAC at
     * 22..27 as uppercase colon hex, the IP at 44 and the name at 84.
     */
    private fun parseDiscoveryPacket(data: ByteArray, length: Int): XprinterPrinterProfile? {
        if (length < DISCOVER_REPLY_SIZE) {
            return null
        }
        if ((data[1].toInt() and 0xFF) != 0x20 || (data[11].toInt() and 0xFF) != 0x54) {
            return null
        }

        val macAddress = data.copyOfRange(22, 28)
            .joinToString(":") { byte -> "%02X".format(byte.toInt() and 0xFF) }
        val ipAddress = bytesToIp(data, 44)
        val name = parseCString(data, 84, 32)
        // An all-zero MAC is treated as no printer.
        if (ipAddress.isBlank() || macAddress == "00:00:00:00:00:00") {
            return null
        }
        return XprinterPrinterProfile(
            ipAddress = ipAddress,
            macAddress = macAddress,
            name = name,
            source = "udp-discovery",
        )
    }

    private fun inferDhcp(reply: ByteArray, currentIp: String, lastUsedIp: String): Boolean {
        val dhcpFlag = reply.getOrNull(942)?.toInt()?.and(0xFF) ?: 0
        val stageFlag = reply.getOrNull(948)?.toInt()?.and(0xFF) ?: 0
        return when {
            dhcpFlag == 0x80 || stageFlag == 0x04 -> true
            dhcpFlag == 0 && stageFlag == 0 -> false
            currentIp.isBlank() && lastUsedIp.isNotBlank() && lastUsedIp != "0.0.0.0" -> true
            else -> false
        }
    }

    /**
     * Uses the directed broadcast of each IPv4 Wi-Fi address, plus the address in the
     * "udp_broadcast_address" preference (255.255.255.255 by default). The set removes duplicates.
     */
    private fun broadcastTargets(): List<InetAddress> {
        val targets = linkedSetOf<InetAddress>()
        val linkProperties = wifiLinkProperties()
        linkProperties?.linkAddresses?.forEach { linkAddress ->
            val inetAddress = linkAddress.address
            if (inetAddress is Inet4Address && !inetAddress.isLoopbackAddress) {
                val prefix = linkAddress.prefixLength
                if (prefix in 1..32) {
                    val mask = if (prefix == 32) -1 else (-1 shl (32 - prefix))
                    val address = ipv4ToInt(inetAddress.address) or mask.inv()
                    targets.add(InetAddress.getByAddress(intToIpv4(address)))
                }
            }
        }
        targets.add(
            InetAddress.getByName(
                PreferenceManager.getDefaultSharedPreferences(context)
                    .getString(PREF_BROADCAST_ADDRESS, DEFAULT_BROADCAST_ADDRESS)
                    ?.trim()
                    .orEmpty()
                    .ifBlank { DEFAULT_BROADCAST_ADDRESS }
            )
        )
        return targets.toList()
    }

    private fun wifiLinkProperties(): LinkProperties? {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Prefers the Wi-Fi network used for socket binding, else the active network; with
        // neither, only the preference address is used.
        val network = LanPrinterConnection.getWifiNetwork(context) ?: manager.activeNetwork ?: return null
        return manager.getLinkProperties(network)
    }

    /**
     * Returns the result of connect(); use closes the client afterwards whatever the result.
     */
    private fun canReachTcp(ipAddress: String, port: Int): Boolean {
        val client = XprinterTcpClient(context, ipAddress, port)
        client.use { tcpClient ->
            return tcpClient.connect()
        }
    }

    /**
     * Yields six bytes; "FF" becomes -1 as a signed byte.
     */
    private fun parseMacBytes(macAddress: String): ByteArray? {
        val normalized = normalizeMac(macAddress) ?: return null
        return try {
            normalized.split(":")
                .map { it.toInt(16).toByte() }
                .toByteArray()
        } catch (_: Exception) {
            null
        }
    }

    private fun parseIpBytes(ipAddress: String): ByteArray? {
        // Returns null unless there are exactly four parts and each one is an Int from 0 to 255.
        val parts = ipAddress.trim().split(".")
        if (parts.size != 4) {
            return null
        }
        return try {
            // A failing require throws IllegalArgumentException and a non-numeric part throws
            // NumberFormatException; both end as null.
            require(parts.all { it.toInt() in 0..255 })
            byteArrayOf(
                parts[0].toInt().toByte(),
                parts[1].toInt().toByte(),
                parts[2].toInt().toByte(),
                parts[3].toInt().toByte(),
            )
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Builds a 34-byte query with the opcode at index 32; the six 0xFF bytes at 22..27 are
     * overwritten by the MAC.
     */
    private fun configQueryPacket(macBytes: ByteArray, opcode: Int): ByteArray {
        return byteArrayOf(
            0x00, 0x20, 0x00, 0x01, 0x00, 0x01, 0x08, 0x02,
            0x00, 0x03, 0x00, 0x02, 0x00, 0x03, 0x00, 0x00,
            0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte(),
            0xFF.toByte(), 0xFF.toByte(), 0x00, 0x00, 0x00, 0x00,
            opcode.toByte(), 0x00,
        ).also {
            // The printer MAC goes at offset 22
            System.arraycopy(macBytes, 0, it, 22, minOf(macBytes.size, 6))
        }
    }

    /**
     * Returns a zeroed 1064-byte packet with the 28-byte header and the MAC at 22; callers then
     * set byte 34 and their fields.
     */
    private fun configStagePacket(macBytes: ByteArray): ByteArray {
        return ByteArray(CONFIG_PACKET_SIZE).also {
            System.arraycopy(CONFIG_STAGE_HEADER, 0, it, 0, CONFIG_STAGE_HEADER.size)
            System.arraycopy(macBytes, 0, it, 22, minOf(macBytes.size, 6))
        }
    }

    /**
     * Only colon or dash separators are accepted, so "AABBCCDDEEFF" is rejected.
     */
    private fun normalizeMac(macAddress: String): String? {
        val normalized = macAddress.trim().uppercase().replace("-", ":")
        return if (normalized.matches(Regex("^([0-9A-F]{2}:){5}[0-9A-F]{2}$"))) {
            normalized
        } else {
            null
        }
    }

    /**
     * Reads four unsigned bytes, so 0xC0 gives "192", not "-64"; returns an empty string when
     * fewer than four bytes remain.
     */
    private fun bytesToIp(data: ByteArray, offset: Int): String {
        if (data.size < offset + 4) {
            return ""
        }
        return (0..3).joinToString(".") { idx ->
            (data[offset + idx].toInt() and 0xFF).toString()
        }
    }

    /**
     * Removes every NUL, not only the trailing ones, so bytes "ABC\0\0x" give "ABCx".
     */
    private fun parseCString(data: ByteArray, offset: Int, length: Int): String {
        if (data.size < offset + length) {
            return ""
        }
        return data.copyOfRange(offset, offset + length)
            .toString(Charsets.US_ASCII)
            .replace("\u0000", "")
            .trim()
    }

    private fun ipv4ToInt(bytes: ByteArray): Int {
        return ((bytes[0].toInt() and 0xFF) shl 24) or
            ((bytes[1].toInt() and 0xFF) shl 16) or
            ((bytes[2].toInt() and 0xFF) shl 8) or
            (bytes[3].toInt() and 0xFF)
    }

    /**
     * Inverse of ipv4ToInt, high byte first.
     */
    private fun intToIpv4(value: Int): ByteArray {
        return byteArrayOf(
            ((value shr 24) and 0xFF).toByte(),
            ((value shr 16) and 0xFF).toByte(),
            ((value shr 8) and 0xFF).toByte(),
            (value and 0xFF).toByte(),
        )
    }

    companion object {
        private const val UDP_PORT = 22368
        /**
         * Public so other code can read and write the same preference key.
         */
        const val PREF_BROADCAST_ADDRESS = "udp_broadcast_address"
        const val DEFAULT_BROADCAST_ADDRESS = "255.255.255.255"
        private const val DISCOVER_REPLY_SIZE = 116
        private const val CONFIG_PACKET_SIZE = 1064
        private const val ACK_PACKET_SIZE = 34
        private const val CONFIG_NAME_OFFSET = 176
        /**
         * Limits both the sanitized name length and the bytes copied into the name stage.
         */
        private const val CONFIG_PRINTER_NAME_MAX = 15
        private const val CONFIG_NAME_STAGE_OPCODE = 0x00
        private const val CONFIG_FINALIZE_OPCODE = 0x07
        /**
         * 36 chars, so three picks give 36^3 = 46656 possible suffixes.
         */
        private val SETUP_NAME_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray()
        private val ZALLARO_SETUP_NAME_REGEX = Regex("^Zallaro STP[0-9A-Z]{3}$")

        /**
         * Maps each char outside 0x20..0x7E, including tabs, to '-', then collapses runs of
         * spaces, cuts to 15 and trims. "Café  Bar" becomes "Caf- Bar".
         */
        fun sanitizeNetworkPrinterName(rawName: String): String {
            return rawName.trim()
                .map { char ->
                    if (char.code in 0x20..0x7E) {
                        char
                    } else {
                        '-'
                    }
                }
                .joinToString("")
                .replace(Regex("\\s+"), " ")
                .take(CONFIG_PRINTER_NAME_MAX)
                .trim()
        }

        /**
         * "Zallaro STP" plus 3 chars is 14 chars, so sanitizing keeps it whole and it matches
         * ZALLARO_SETUP_NAME_REGEX.
         */
        fun generateZallaroSetupPrinterName(random: Random = Random.Default): String {
            // Draws three chars from SETUP_NAME_CHARS using the given Random, so tests can pass a
            // seeded one.
            val suffix = buildString {
                repeat(3) {
                    append(SETUP_NAME_CHARS[random.nextInt(SETUP_NAME_CHARS.size)])
                }
            }
            return sanitizeNetworkPrinterName("Zallaro STP$suffix")
        }

        /**
         * Keeps a valid setup name or a custom name; blank or generic names such as "Printer" or
         * "xp-420b" get a new generated setup name.
         */
        fun resolveZallaroSetupPrinterName(
            rawName: String,
            random: Random = Random.Default,
        ): String {
            val sanitized = sanitizeNetworkPrinterName(rawName)
            return when {
                sanitized.isZallaroSetupName() -> sanitized
                sanitized.isCustomPrinterName() -> sanitized
                else -> generateZallaroSetupPrinterName(random)
            }
        }

        /**
         * Case-sensitive, with exactly three chars from 0-9 or A-Z after the prefix.
         */
        private fun String.isZallaroSetupName(): Boolean {
            return ZALLARO_SETUP_NAME_REGEX.matches(this)
        }

        /**
         * The listed names and any name starting with "XP-" count as generic, compared in
         * uppercase with Locale.US.
         */
        private fun String.isCustomPrinterName(): Boolean {
            val normalized = uppercase(Locale.US)
            return isNotBlank() &&
                normalized != "ZALLARO" &&
                normalized != "ZALLARO PRINTER" &&
                normalized != "PRINTER" &&
                normalized != "XPRINTER" &&
                normalized != "XP-420B" &&
                !normalized.startsWith("XP-")
        }

        /**
         * The 32-byte broadcast sent by discover, unchanged on every send.
         */
        private val DISCOVER_PACKET = byteArrayOf(
            0x00, 0x20, 0x00, 0x01, 0x00, 0x01, 0x08, 0x00,
            0x00, 0x02, 0x00, 0x00, 0x00, 0x06, 0x00, 0x00,
            0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte(),
            0xFF.toByte(), 0xFF.toByte(), 0x00, 0x00, 0x00, 0x00,
        )

        /**
         * The 28 bytes copied to the start of each stage packet by configStagePacket, before the
         * MAC overwrites 22..27.
         */
        private val CONFIG_STAGE_HEADER = byteArrayOf(
            0x00, 0x20, 0x00, 0x01, 0x00, 0x01, 0x08, 0x02,
            0x00, 0x04, 0x04, 0x08, 0x00, 0x02, 0x00, 0x00,
            0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte(),
            0xFF.toByte(), 0xFF.toByte(),
        )
    }
}
