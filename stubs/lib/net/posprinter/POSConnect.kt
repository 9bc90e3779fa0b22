// Stand-in for the printer maker's LAN SDK (net.posprinter), which no registry serves: only the
// members LanPrinterConnection and ReadPrinterStatusTask call, over a plain TCP socket to port 9100.
package net.posprinter

import android.app.ActivityThread
import android.content.Context
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException

/** Reports the outcome of connectSync: a POSConnect.CONNECT_* code, the address and a message. */
fun interface IConnectListener {
    fun onStatus(code: Int, info: String, msg: String)
}

/** Receives the printer's status byte (0..255). */
fun interface IStatusCallback {
    fun receive(status: Int)
}

interface IDeviceConnection {
    fun connectSync(address: String, listener: IConnectListener): Boolean
    /** Returns POSConnect.SEND_SUCCESS or POSConnect.SEND_FAIL. */
    fun sendSync(data: ByteArray): Int
    /** Waits up to timeoutMs for a reply and returns it, or null when none came. */
    fun readSync(timeoutMs: Int): ByteArray?
    fun closeSync()
}

object POSConnect {
    const val DEVICE_TYPE_ETHERNET = 3
    const val CONNECT_SUCCESS = 1
    const val CONNECT_FAIL = 2
    const val SEND_SUCCESS = 2
    const val SEND_FAIL = 3

    fun createDevice(type: Int): IDeviceConnection {
        require(type == DEVICE_TYPE_ETHERNET) { "Only Ethernet devices are supported" }
        return EthernetConnection()
    }

    /** The application context of the running process. */
    fun getAppCtx(): Context = ActivityThread.currentApplication()
}

private class EthernetConnection : IDeviceConnection {
    private var socket: Socket? = null

    override fun connectSync(address: String, listener: IConnectListener): Boolean = try {
        socket = Socket().apply { connect(InetSocketAddress(address, PORT), CONNECT_TIMEOUT_MS) }
        listener.onStatus(POSConnect.CONNECT_SUCCESS, address, "connected")
        true
    } catch (e: Exception) {
        listener.onStatus(POSConnect.CONNECT_FAIL, address, e.message.orEmpty())
        false
    }

    override fun sendSync(data: ByteArray): Int {
        val s = socket ?: return POSConnect.SEND_FAIL
        return try {
            s.getOutputStream().apply { write(data); flush() }
            POSConnect.SEND_SUCCESS
        } catch (e: Exception) {
            POSConnect.SEND_FAIL
        }
    }

    override fun readSync(timeoutMs: Int): ByteArray? {
        val s = socket ?: return null
        val input = s.getInputStream()
        val buffer = ByteArray(4096)
        val reply = ByteArrayOutputStream()
        try {
            s.soTimeout = timeoutMs
            var n = input.read(buffer)
            while (n > 0) {
                reply.write(buffer, 0, n)
                // The reply is complete once the printer stays quiet for READ_GAP_MS.
                s.soTimeout = READ_GAP_MS
                n = input.read(buffer)
            }
        } catch (e: SocketTimeoutException) {
            // Timeout: return what arrived.
        }
        return reply.toByteArray().takeIf { it.isNotEmpty() }
    }

    override fun closeSync() {
        socket?.close()
        socket = null
    }

    companion object {
        const val PORT = 9100
        const val CONNECT_TIMEOUT_MS = 5000
        const val READ_GAP_MS = 200
    }
}

/** TSPL commands over a connection made by POSConnect. */
class TSPLPrinter(private val connection: IDeviceConnection?) {

    /**
     * Sends the TSPL status query (ESC ! ?) and, on a background thread, hands the status byte
     * to the callback once it arrives within timeoutMs; without a reply the callback is not called.
     */
    fun printerStatus(timeoutMs: Int, callback: IStatusCallback) {
        val conn = connection ?: return
        Thread {
            if (conn.sendSync(STATUS_QUERY) == POSConnect.SEND_FAIL) return@Thread
            val reply = runCatching { conn.readSync(timeoutMs) }.getOrNull() ?: return@Thread
            callback.receive(reply[0].toInt() and 0xFF)
        }.start()
    }

    private companion object {
        val STATUS_QUERY = byteArrayOf(0x1B, 0x21, 0x3F)
    }
}
