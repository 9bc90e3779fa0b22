/*
 * Blocking TCP client for the printer's raw port. connect opens a single socket lazily, send and
 * the query methods reuse it, and close releases it. send and queryRaw call connect first, so
 * callers may skip it. The socket comes from the Wi-Fi network's factory when LanPrinterConnection
 * finds one, else it is a plain Socket. queryRaw does the work for queryAscii and
 * sendAndReadAscii, which only decode, trim and null-check its bytes.
 */
package com.zallaro.printservice

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import timber.log.Timber

/**
 * Raw TCP client to the printer, opened on the Wi-Fi network's socket factory where there is one.
 * Every call blocks, so callers stay off the main thread.
 */
class XprinterTcpClient(
    private val context: Context,
    private val ipAddress: String,
    private val port: Int,
    private val timeout: Int = 3000
) : Closeable {

    /**
     * Set only after a successful connect and cleared by close; isConnected reads it.
     */
    private var socket: Socket? = null

    /** Connects once; later calls return true while the socket stays open. */
    fun connect(): Boolean {
        if (isConnected()) return true
        // If getting the network or creating the socket throws or yields null, a plain Socket is
        // used.
        val newSocket = runCatching { LanPrinterConnection.getWifiNetwork(context)?.socketFactory?.createSocket() }
            .getOrNull() ?: Socket()
        return try {
            newSocket.tcpNoDelay = true
            newSocket.connect(InetSocketAddress(ipAddress, port), timeout)
            // Set after connecting so later reads time out at the same limit; queryRaw overrides
            // it per read.
            newSocket.soTimeout = timeout
            socket = newSocket
            true
        } catch (e: Exception) {
            Timber.w(e, "TCP connect fallito a %s:%s", ipAddress, port)
            // The socket that failed to connect is closed here and never stored.
            runCatching { newSocket.close() }
            false
        }
    }

    fun isConnected(): Boolean = socket?.let { it.isConnected && !it.isClosed } == true

    fun send(data: ByteArray): Boolean {
        if (!connect()) return false
        return try {
            // socket!! holds because connect just returned true.
            socket!!.getOutputStream().apply { write(data); flush() }
            Timber.d("TX RAW %s bytes", data.size)
            true
        } catch (e: Exception) {
            Timber.e(e, "Errore send RAW a %s:%s", ipAddress, port)
            false
        }
    }

    fun send(command: String): Boolean = sendAscii(command)

    fun sendAscii(command: String): Boolean = send(command.toByteArray(Charsets.US_ASCII))

    /** Sends one command and returns the trimmed reply, or null when nothing came back. */
    fun sendAndReadAscii(command: String, readTimeoutMs: Int): String? =
        queryAscii(listOf(command), readTimeoutMs, idleGapMs = 200, initialTimeoutMs = 0L, commandGapMs = 0L)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }

    /**
     * Decodes queryRaw's bytes as US-ASCII; a null result passes through.
     */
    fun queryAscii(
        commands: List<String>,
        totalTimeoutMs: Int,
        idleGapMs: Int,
        initialTimeoutMs: Long,
        commandGapMs: Long
    ): String? = queryRaw(commands, totalTimeoutMs, idleGapMs, initialTimeoutMs, commandGapMs)
        ?.toString(Charsets.US_ASCII)

    /**
     * Waits initialTimeoutMs and drops stale input, sends the commands commandGapMs apart, then
     * reads until idleGapMs pass without a byte or totalTimeoutMs runs out. Null when no reply.
     */
    fun queryRaw(
        commands: List<String>,
        totalTimeoutMs: Int,
        idleGapMs: Int,
        initialTimeoutMs: Long,
        commandGapMs: Long
    ): ByteArray? {
        if (!connect()) return null
        return try {
            val activeSocket = socket!!
            val input = activeSocket.getInputStream()
            val buffer = ByteArray(1024)
            // Sleeps initialTimeoutMs (zero from sendAndReadAscii), then discards input already
            // buffered, so a leftover reply is not read as this one's.
            Thread.sleep(initialTimeoutMs)
            while (input.available() > 0) input.read(buffer, 0, minOf(input.available(), buffer.size))
            // commandGapMs is slept only between commands, never before the first.
            commands.forEachIndexed { index, command ->
                if (index > 0) Thread.sleep(commandGapMs)
                activeSocket.getOutputStream().apply { write(command.toByteArray(Charsets.US_ASCII)); flush() }
            }
            val output = ByteArrayOutputStream()
            val deadline = System.currentTimeMillis() + totalTimeoutMs
            // Stays 0 until data arrives. The idle check needs output.size() > 0, so before the
            // first byte only the deadline ends the wait.
            var lastByteAt = 0L
            while (true) {
                val now = System.currentTimeMillis()
                if (now >= deadline || (output.size() > 0 && now - lastByteAt >= idleGapMs)) break
                // Each read waits the smaller of the remaining time and idleGapMs, at least 1 ms
                // since a soTimeout of 0 would block without limit. With 4900 ms left and
                // idleGapMs 200 it waits 200.
                activeSocket.soTimeout = minOf(deadline - now, idleGapMs.toLong()).toInt().coerceAtLeast(1)
                // A read timeout just loops back to recheck the deadline and idle gap.
                val count = try { input.read(buffer) } catch (_: SocketTimeoutException) { continue }
                // -1 means the printer closed the stream; bytes received so far are returned.
                if (count < 0) break
                output.write(buffer, 0, count)
                lastByteAt = System.currentTimeMillis()
            }
            // Empty output becomes null, as does any exception below.
            output.toByteArray().takeIf { it.isNotEmpty() }
        } catch (e: Exception) {
            Timber.w(e, "Query TCP fallita a %s:%s", ipAddress, port)
            null
        }
    }

    override fun close() {
        runCatching { socket?.close() }
        socket = null
    }
}
