/*
 * Opens a LAN link to a label printer at a given IP and sends it bytes over one of two paths: the
 * vendor SDK device when the effective port is the default, or an XprinterTcpClient for any other
 * port. connect() picks the path and stores either connection or rawClient together with the
 * _connected flag. send and sendAndRead use rawClient whenever it is set and otherwise fall back
 * to the SDK device. disconnect clears both handles and the flag, and hardReconnect and
 * wakeUpSequence both run disconnect before connect.
 */
package com.zallaro.printservice

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

import net.posprinter.IDeviceConnection
import net.posprinter.POSConnect

import timber.log.Timber

/**
 * Connessione LAN verso stampante Xprinter.
 *
 * Porta 9100: SDK.
 * Altre porte: raw TCP.
 */
class LanPrinterConnection(
    val ipAddress: String,
    val port: Int = PrinterPortConfig.DEFAULT_TCP_PORT,
    val timeout: Int = 5000,
    private val context: Context? = null
) {

    /**
     * SDK device handle, set only after a successful connect on the default port and cleared by
     * disconnect.
     */
    private var connection: IDeviceConnection? = null
    private var rawClient: XprinterTcpClient? = null
    /**
     * Set by either successful connect path and cleared only by disconnect; isConnected also
     * checks the handles.
     */
    private var _connected: Boolean = false

    /**
     * An explicit non-default constructor port always wins. With the default port, the port stored
     * through PrinterPortConfig is used when a context was given; e.g. port=9100 with a stored
     * 9101 yields 9101, which sends connect down the raw path.
     */
    private fun effectivePort(): Int {
        if (port != PrinterPortConfig.DEFAULT_TCP_PORT) return port
        val ctx = context ?: return port
        return PrinterPortConfig.getTcpPort(ctx)
    }

    /**
     * Connessione sincrona LAN: SDK sulla porta 9100, raw TCP altrimenti.
     */
    fun connect(): Boolean {
        val targetPort = effectivePort()
        // Any port other than the default skips the SDK entirely.
        if (targetPort != PrinterPortConfig.DEFAULT_TCP_PORT) return connectRaw()
        return try {
            val dev = POSConnect.createDevice(3)
            // Blocks until the SDK reports the result; the callback only logs.
            val ok = dev.connectSync(ipAddress) { code, info, msg ->
                Timber.d("SDK connect callback: code=$code info=$info msg=$msg")
            }
            if (ok) {
                try {
                    // Sends the abort byte to drop any unfinished job, then pauses briefly before
                    // real commands. A failure here is only logged and does not fail the connect.
                    dev.sendSync(byteArrayOf(TSPL_ABORT_BYTE.toByte()))
                    Thread.sleep(TSPL_ABORT_SETTLE_MS)
                } catch (e: Exception) {
                    Timber.w(e, "SDK abortPendingTsplJob failed")
                }
                connection = dev
                _connected = true
                Timber.d("SDK connesso a $ipAddress:${effectivePort()}")
            } else {
                Timber.e("SDK connect fallito per $ipAddress:${effectivePort()}")
            }
            ok
        } catch (e: Exception) {
            Timber.e(e, "Errore connect SDK a $ipAddress:${effectivePort()}")
            false
        }
    }

    /**
     * Falls back to the SDK's app context when none was given. A client that fails to connect is
     * closed and not kept, and any exception yields false.
     */
    private fun connectRaw(): Boolean = try {
        val ctx = context ?: POSConnect.getAppCtx()
        val targetPort = effectivePort()
        val client = XprinterTcpClient(ctx, ipAddress, targetPort, timeout)
        val ok = client.connect()
        if (ok) {
            rawClient = client
            _connected = true
            Timber.d("RAW connesso a $ipAddress:${effectivePort()}")
        } else {
            client.close()
        }
        ok
    } catch (e: Exception) {
        Timber.e(e, "Errore connect RAW a $ipAddress:${effectivePort()}")
        false
    }

    /**
     * On the SDK path a non-null handle counts as connected; on the raw path the client is also
     * asked for its own state.
     */
    fun isConnected(): Boolean =
        _connected && (connection != null || rawClient?.isConnected() == true)

    /** Invia bytes via raw client o SDK. */
    fun send(data: ByteArray): Boolean {
        // The raw client takes priority whenever present and its result is returned as is.
        rawClient?.let { return it.send(data) }
        val dev = connection ?: return false
        return try {
            // 3 = SEND_FAIL
            if (dev.sendSync(data) != 3) {
                Timber.d("TX ${data.size} bytes")
                true
            } else {
                Timber.e("sendSync SEND_FAIL")
                false
            }
        } catch (e: Exception) {
            Timber.e(e, "Errore send SDK")
            false
        }
    }

    /** Invia stringa ASCII. */
    fun send(command: String): Boolean =
        send(command.toByteArray(Charsets.US_ASCII))

    /**
     * Invia e legge risposta.
     * SDK: readSync con timeout.
     */
    fun sendAndRead(command: String, readTimeoutMs: Int = timeout): String? {
        rawClient?.let { return it.sendAndReadAscii(command, readTimeoutMs) }

        val dev = connection ?: return null
        return try {
            val bytes = command.toByteArray(Charsets.US_ASCII)
            // 3 = SEND_FAIL
            if (dev.sendSync(bytes) == 3) {
                Timber.e("sendAndRead: SEND_FAIL per '$command'")
                return null
            }
            Timber.d("TX: ${command.trim()}")
            // Waits up to readTimeoutMs. A null or empty reply returns null, the same as a send
            // failure, so callers cannot tell the two apart.
            val resp = dev.readSync(readTimeoutMs)
            if (resp == null || resp.isEmpty()) {
                Timber.d("RX: (vuoto) per '${command.trim()}'")
                return null
            }
            // The reply is decoded as ASCII and trimmed; only its first 200 characters are logged.
            val response = resp.toString(Charsets.US_ASCII).trim()
            Timber.d("RX (${response.length} chars): ${response.take(200)}")
            response
        } catch (e: Exception) {
            Timber.e(e, "Errore sendAndRead SDK")
            null
        }
    }

    /**
     * Each close is tried on its own, so a failing SDK close still lets the raw client close. The
     * finally clears both handles and the flag even if a close throws.
     */
    fun disconnect() {
        try { connection?.closeSync() } catch (e: Exception) { Timber.e(e, "Errore closeSync") }
        try { rawClient?.close() } catch (e: Exception) { Timber.e(e, "Errore close RAW") }
        finally {
            connection = null
            rawClient = null
            _connected = false
            Timber.d("Disconnesso da $ipAddress:${effectivePort()}")
        }
    }

    /** IDeviceConnection SDK; null se connesso via raw. */
    fun sdkConnection(): IDeviceConnection? = connection

    /**
     * Sends only the abort byte over whichever path is open; returns false when neither handle is
     * set.
     */
    fun resetPrinterState(): Boolean {
        return send(byteArrayOf(TSPL_ABORT_BYTE.toByte()))
    }

    /**
     * Tears down, pauses 300 ms, then connects again, re-evaluating the effective port.
     */
    @Throws(InterruptedException::class)
    fun hardReconnect(): Boolean {
        disconnect()
        Thread.sleep(300L)
        return connect()
    }

    /**
     * Reconnects, then sends each command built from the default update, 150 ms apart. It returns
     * false at the first failed send, leaving the connection open with the earlier commands
     * already sent.
     */
    fun wakeUpSequence(): Boolean {
        return try {
            disconnect()
            Thread.sleep(500)
            if (!connect()) return false
            for (cmd in XprinterPrinterConfigClient.buildApplyCommands(
                XprinterPrinterConfigClient.defaultZallaroUpdate()
            )) {
                val sent = send(cmd)
                Thread.sleep(150)
                if (!sent) return false
            }
            true
        } catch (e: Exception) {
            Timber.e(e, "wakeUpSequence fallita")
            false
        }
    }

    companion object {
        /** Byte TSPL per abortire un job in corso. */
        private const val TSPL_ABORT_BYTE = 24
        private const val TSPL_ABORT_SETTLE_MS = 60L

        /**
         * Returns the first network whose capabilities report Wi-Fi transport, in the order
         * allNetworks yields, or null if none does.
         */
        fun getWifiNetwork(context: Context): Network? {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            return manager.allNetworks.firstOrNull { network ->
                manager.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
            }
        }
    }
}
