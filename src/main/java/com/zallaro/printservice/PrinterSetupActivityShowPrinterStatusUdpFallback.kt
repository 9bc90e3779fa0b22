/*
 * Handles a failed TCP connection. If UDP discovery found the printer, that profile is saved and
 * shown with the requested port and source "udp-recovery". Otherwise a plain connection error is
 * shown.
 */
package com.zallaro.printservice

import android.graphics.Color
import android.widget.TextView
import timber.log.Timber

internal fun PrinterSetupActivity.showPrinterStatusUdpFallback(
    udpMatch: XprinterPrinterProfile?,
    tvStatus: TextView?,
    port: Int,
    ip: String
) {
    if (udpMatch != null) {
        toast("TCP non risponde, ma la stampante e' visibile via UDP")
        tvStatus?.text = "TROVATA VIA UDP\nTCP NON RAGGIUNGIBILE"
        tvStatus?.setTextColor(Color.parseColor("#FF9F0A"))
        // The UDP port is replaced by the TCP port the user tried. The same adjusted copy is then
        // built again for the two UI updates below.
        XprinterPrinterStore.save(this, udpMatch.copy(tcpPort = port, source = "udp-recovery"))
        populateNetworkFields(udpMatch.copy(tcpPort = port, source = "udp-recovery"))
        updateNetworkInfoViews(udpMatch.copy(tcpPort = port, source = "udp-recovery"))
        appendLog("Stato: TCP fallito, ma UDP vede ${udpMatch.macAddress} ${udpMatch.ipAddress}. Usa Applica rete per recuperare.")
    } else {
        toast("Connessione fallita")
        tvStatus?.text = "ERRORE CONNESSIONE"
    }
    // This warning is logged in both branches, with a flag telling whether a UDP match existed.
    Timber.w("STATUS connect failed ip=%s port=%s udpMatch=%s", ip, port, udpMatch != null)
}
