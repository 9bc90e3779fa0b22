/*
 * Resolves a printer's MAC address from its IP. It first sends traffic to the host with a TCP
 * connect to the configured port and a reachability probe. It then reads the kernel neighbour
 * table from /proc/net/arp, falls back to `ip neigh`, and finally asks XprinterUdpClient. Every
 * step catches its own failures, so the first normalized MAC found is returned and null means no
 * source yielded one.
 */
package com.zallaro.printservice

import android.content.Context
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import timber.log.Timber

object PrinterMacResolver {
    fun resolveForIp(
        context: Context,
        ipAddress: String,
        tcpPort: Int = PrinterPortConfig.getTcpPort(context),
        timeoutMs: Int = 1200
    ): String? {
        // A blank IP returns null before any network or process work is started.
        if (ipAddress.isBlank()) return null

        // Touch the host so the kernel neighbour table gets an entry for it
        runCatching {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(ipAddress, tcpPort), timeoutMs)
            }
        }
        // The isReachable result is ignored because only the traffic matters; a refused or
        // timed-out probe doesn't stop the lookup.
        runCatching { InetAddress.getByName(ipAddress).isReachable(timeoutMs) }

        readProcArp(ipAddress)?.let { return it }
        readIpNeigh(ipAddress)?.let { return it }

        runCatching {
            XprinterUdpClient(context).discoverByIp(ipAddress, 2200)?.macAddress
        }.getOrNull()?.let { return it }

        return null
    }

    private fun readProcArp(ipAddress: String): String? = runCatching {
        File("/proc/net/arp")
            .takeIf { it.exists() }
            ?.readLines()
            ?.drop(1)
            ?.firstNotNullOfOrNull { line ->
                val parts = line.trim().split(Regex("\\s+"))
                if (parts.size >= 4 && parts[0] == ipAddress) normalizeMac(parts[3]) else null
            }
    }.onFailure { Timber.w(it, "Unable to read /proc/net/arp") }.getOrNull()

    private fun readIpNeigh(ipAddress: String): String? = runCatching {
        val process = ProcessBuilder("ip", "neigh", "show", ipAddress)
            .redirectErrorStream(true)
            .start()
        // The whole output is read before waitFor, with stderr merged into it, so the child can't
        // stall on an unread pipe.
        val output = process.inputStream.bufferedReader().use { it.readText() }
        process.waitFor()
        // Only the colon-separated 17-character form after "lladdr" is captured.
        Regex("lladdr\\s+([0-9a-fA-F:]{17})")
            .find(output)
            ?.groupValues
            ?.getOrNull(1)
            ?.let(::normalizeMac)
    }.onFailure { Timber.w(it, "Unable to run ip neigh") }.getOrNull()

    /**
     * For example, " aa-bb-cc-dd-ee-ff" becomes "AA:BB:CC:DD:EE:FF". Any other shape yields null,
     * and so does the all-zero address that incomplete ARP entries show.
     */
    private fun normalizeMac(value: String?): String? =
        value?.trim()
            ?.uppercase()
            ?.replace("-", ":")
            ?.takeIf { it.matches(Regex("^([0-9A-F]{2}:){5}[0-9A-F]{2}$")) && it != "00:00:00:00:00:00" }
}
